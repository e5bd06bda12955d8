/*
 * Stand-in for the UC server's chat messaging (client: ChatMsgQueueController, ChatSendMsgTask,
 * ChatSendFileTask, WebAgent chat.*, ChatEventManager, DataChangeEventManager). A sent text, file
 * or location is stored once per receiver and reaches every session of every receiver (room members
 * too) and the sender's other sessions as ChatEvents, with the status events the client shows
 * (sent, delivered, seen) and reader counts; read and played marks, recalls, deletes and
 * notification filters change the stored state and tell the parties. The offline marks a client
 * sends after login are these same actions.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActions implements Feature {
  private static final String TAG = "ChatActions";
  /** Send fields that go into the message's props as given. */
  static final String[] PROP_KEYS = { "duration", "title", "latitude", "longitude", "refPacketId", "mimeType" };

  private StubServer server;

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.action("chat.sendTextMsg", req -> send(req, false, false));
    server.action("multiChat.sendRoomTextMsg", req -> send(req, false, false));
    server.action("chat.sendMultiTextMsg", req -> send(req, true, false));
    server.action("chat.sendFileMsg", req -> send(req, false, true));
    server.action("multiChat.sendRoomFileMsg", req -> send(req, false, true));
    server.action("chat.sendMultiFileMsg", req -> send(req, true, true));
    server.action("chat.makeChatEventRead", this::makeRead);
    server.action("chat.makeChatEventPlayed", this::makePlayed);
    server.action("chat.sendMsgDisplayedNotification", this::displayed);
    server.action("chat.getUnreadChatEvenIdList", this::unreadIds);
    server.action("chat.getPlayedChatEvenIdList", this::playedIds);
    server.action("chat.getChatMessageReaderInfoByTimeStamp", this::readerInfo);
    server.action("chat.getReaderTime", this::readerTime);
    server.action("chat.recallChatMsg", this::recall);
    server.action("chat.getRecallInfoByTimeStamp", this::recallInfo);
    server.action("chat.deleteChatEvent", this::deleteByIds);
    server.action("chat.deleteChatEventByRoomJid", this::deleteByRoom);
    server.action("chat.deleteChatEventByUserJid", this::deleteByUser);
    server.action("chat.addChatRoomFilter", req -> filter(req, true));
    server.action("chat.removeChatRoomFilter", req -> filter(req, false));
    server.action("chat.getChatRoomFilterList", this::filterList);
  }

  // ---- sending ----

  /** The employees a message to the jid reaches (the sender excluded); null when it cannot go there. */
  static Set<Long> receiversOf(ChatStore st, long senderId, String jid) throws JSONException {
    Set<Long> out = new LinkedHashSet<Long>();
    if (jid.startsWith("chatroom_")) {
      ChatStore.Room r = st.roomOf(jid, senderId);
      if (r == null) {
        return null;
      }
      out.addAll(r.members);
    } else if (jid.startsWith("conferenceroom_")) {
      ConferenceActions conf = st.server().feature(ConferenceActions.class);
      ConferenceActions.Room r = conf == null ? null : conf.roomOfChat(jid);
      if (r == null || !r.chatMembers.contains(senderId)) {
        return null;
      }
      out.addAll(r.chatMembers);
    } else {
      Long id = st.empIdOf(jid);
      if (id == null) {
        return null;
      }
      out.add(id);
    }
    out.remove(senderId);
    return out;
  }

  /**
   * Stores one message from the sender to the jid (employee or room) with the sender's and the
   * receivers' events (kept in msg.unsent until published). Throws IllegalArgumentException when
   * the jid takes no message from this sender.
   */
  static ChatStore.Msg store(ChatStore st, long senderId, String packetId, String jid, JSONObject para,
      boolean file, long time) throws JSONException {
    Set<Long> receivers = receiversOf(st, senderId, jid);
    CustomerActions customers = st.server().feature(CustomerActions.class);
    if (receivers == null && !file && customers != null
        && customers.agentMessage(senderId, jid, para.optInt("type", 0), para.optString("content", ""))) {
      // an agent's message to the customer of his open case goes into the customer's log
      receivers = new LinkedHashSet<Long>();
    }
    if (receivers == null) {
      throw new IllegalArgumentException("cannot send to " + jid);
    }
    ChatStore.Msg m = new ChatStore.Msg();
    m.packetId = packetId;
    m.senderId = senderId;
    m.senderJid = st.jidOf(senderId);
    m.targetJid = jid;
    m.room = jid.startsWith("chatroom_") || jid.startsWith("conferenceroom_");
    m.file = file;
    m.type = para.optInt("type", file ? 2 : 0);
    m.time = time;

    JSONObject props = new JSONObject();
    props.put("message_type", m.type);
    State.copyKeys(para, props, PROP_KEYS);
    // the common part of every event of this message
    JSONObject body = new JSONObject();
    body.put("packetId", packetId);
    body.put("timestamp", time);
    if (file) {
      body.put("fileName", para.optString("fileName", "file"));
      body.put("fileSize", para.optLong("fileSize", 0));
      body.put("fileContent", para.optString("fileContent", "nodata"));
      if (para.has("fileDownloadURL")) {
        body.put("fileDownloadURL", para.getString("fileDownloadURL"));
      }
      if (!para.optString("fileExtraInfo", "").isEmpty()) {
        body.put("text", para.getString("fileExtraInfo"));
      }
    } else {
      String content = para.optString("content", "");
      String text = content;
      if (para.optBoolean("base64Encode", false)) {
        props.put("org_msg", content);
        try {
          text = new String(Base64.getMimeDecoder().decode(content), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
          text = content;
        }
      }
      body.put("text", text);
    }
    body.put("props", props);

    st.messages.put(packetId, m);
    String kind = file ? "File" : "Text";
    if (m.room) {
      JSONObject own = State.copy(body).put("roomJid", jid);
      ChatStore.Ev sync = st.add(senderId, "syncRoom" + kind + "MsgSent", own, true, m, time);
      sync.senderCopy = true;
      m.senderEvent = sync;
      m.unsent.add(sync);
      JSONObject asMember = State.copy(own).put("participantJid", m.senderJid);
      m.unsent.add(st.add(senderId, "notifyRoom" + kind + "MsgReceived", asMember, true, m, time));
      for (long r : receivers) {
        ChatStore.Ev ev = st.add(r, "notifyRoom" + kind + "MsgReceived", State.copy(asMember), false, m, time);
        m.receiverEvents.put(r, ev);
        m.unsent.add(ev);
      }
    } else {
      JSONObject own = State.copy(body).put("receiverJid", jid);
      if (!file) {
        // a sent text reads "content" where a received one reads "text"
        own.put("content", own.remove("text"));
      }
      ChatStore.Ev sync = st.add(senderId, "sync" + kind + "MsgSent", own, true, m, time);
      sync.senderCopy = true;
      m.senderEvent = sync;
      m.unsent.add(sync);
      for (long r : receivers) {
        JSONObject in = State.copy(body).put("fromJid", m.senderJid);
        ChatStore.Ev ev = st.add(r, "notify" + kind + "MsgReceived", in, false, m, time);
        m.receiverEvents.put(r, ev);
        m.unsent.add(ev);
      }
    }
    return m;
  }

  /** Sends the events a store made; a 1:1 message a receiver's client got live is delivered. */
  static void publish(ChatStore st, ChatStore.Msg m) throws JSONException {
    boolean reached = false;
    for (ChatStore.Ev ev : m.unsent) {
      boolean got = st.push(ev);
      reached |= got && m.receiverEvents.get(ev.owner) == ev;
    }
    m.unsent.clear();
    if (reached) {
      st.delivered(m);
    }
  }

  private void send(Request req, boolean multi, boolean file) throws Exception {
    ChatStore st = ChatStore.of(server);
    JSONObject p = req.para;
    // (packetId, jid) of every receiver
    List<String[]> targets = new ArrayList<String[]>();
    if (multi) {
      JSONArray info = p.optJSONArray("receiverInfo");
      for (int i = 0; info != null && i < info.length(); i++) {
        JSONObject o = info.getJSONObject(i);
        targets.add(new String[] { o.getString("packetId"), o.getString("receiverJid") });
      }
    } else {
      String jid = p.has("roomJid") ? p.getString("roomJid") : p.optString("receiverJid", "");
      targets.add(new String[] { p.optString("packetId", ""), jid });
    }
    long me = req.userId();
    List<ChatStore.Msg> sent = new ArrayList<ChatStore.Msg>();
    List<String[]> failed = new ArrayList<String[]>();
    JSONArray result = new JSONArray();
    for (String[] t : targets) {
      ChatStore.Msg m = st.messages.get(t[0]);
      if (m != null && m.senderId == me) {
        // the client's resend of a message already stored: same answer, nothing new
        result.put(new JSONObject().put("packetId", t[0]).put("chatEventId", m.senderEvent.id));
        sent.add(m);
        continue;
      }
      if (t[0].isEmpty() || m != null) {
        failed.add(new String[] { t[0], t[1], "bad packetId" });
        continue;
      }
      try {
        m = store(st, me, t[0], t[1], p, file, req.state().now());
        result.put(new JSONObject().put("packetId", t[0]).put("chatEventId", m.senderEvent.id));
        sent.add(m);
      } catch (IllegalArgumentException e) {
        failed.add(new String[] { t[0], t[1], e.getMessage() });
      }
    }
    if (sent.isEmpty()) {
      req.fail(-1, failed.isEmpty() ? "no receiver" : failed.get(0)[2]);
      return;
    }
    if (multi) {
      req.ok(result);
    } else {
      req.ok(sent.get(0).senderEvent.id);
    }
    String kind = file ? "File" : "Text";
    for (String[] f : failed) {
      boolean room = f[1].startsWith("chatroom_") || f[1].startsWith("conferenceroom_");
      JSONObject d = new JSONObject().put("packetId", f[0]).put(room ? "roomJid" : "receiverJid", f[1]).put("errorMsg", f[2]);
      ChatStore.pushNow(req.session, room ? (file ? "sendRoomFMsgFailed" : "sendRoomTextMsgFailed") : "send" + kind + "MsgFailed", d);
    }
    for (ChatStore.Msg m : sent) {
      JSONObject d = new JSONObject().put("packetId", m.packetId).put(m.room ? "roomJid" : "receiverJid", m.targetJid);
      ChatStore.pushNow(req.session, m.room ? "sendRoom" + kind + "MsgSucceed" : "send" + kind + "MsgSucceed", d);
      publish(st, m);
    }
    StubServer.log(TAG, req.userId() + " sent " + sent.size() + " message(s), " + failed.size() + " failed");
  }

  // ---- read, played, displayed ----

  static List<Long> ids(JSONObject para) {
    List<Long> ids = State.parseIds(para.optString("chatEventIds", ""));
    if (para.has("chatEventId")) {
      ids.add(para.optLong("chatEventId"));
    }
    return ids;
  }

  private static String join(List<Long> ids) {
    StringBuilder sb = new StringBuilder();
    for (long id : ids) {
      sb.append(sb.length() == 0 ? "" : ",").append(id);
    }
    return sb.toString();
  }

  private void makeRead(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    List<Long> ids = ids(req.para);
    req.ok(null);
    st.markRead(req.userId(), ids);
    server.sendDataChange(server.sessionsOf(req.userId()), "CHAT_EVENT_READ", "UPD", join(ids), null);
  }

  private void makePlayed(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    List<Long> ids = ids(req.para);
    long t = req.state().now();
    for (long id : ids) {
      ChatStore.Ev ev = st.event(req.userId(), id);
      if (ev != null && !ev.played) {
        ev.played = true;
        ev.playedTime = t;
      }
    }
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "CHAT_EVENT_PLAYED", "UPD", join(ids), null);
  }

  /** {fromJid, packetId}: the user saw that message (as reading its event). */
  private void displayed(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    ChatStore.Msg m = st.messages.get(req.para.optString("packetId", ""));
    ChatStore.Ev ev = m == null ? null : m.receiverEvents.get(req.userId());
    req.ok(null);
    if (ev != null && !ev.deleted) {
      st.markRead(req.userId(), List.of(ev.id));
      server.sendDataChange(server.sessionsOf(req.userId()), "CHAT_EVENT_READ", "UPD", String.valueOf(ev.id), null);
    }
  }

  private void unreadIds(Request req) throws Exception {
    JSONArray out = new JSONArray();
    for (ChatStore.Ev ev : ChatStore.of(server).stream(req.userId()).values()) {
      if (!ev.deleted && !ev.read && (ev.msg == null || !ev.msg.recalled)) {
        out.put(ev.id);
      }
    }
    req.ok(out);
  }

  private void playedIds(Request req) throws Exception {
    long since = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (ChatStore.Ev ev : ChatStore.of(server).stream(req.userId()).values()) {
      if (!ev.deleted && ev.playedTime > 0 && ev.playedTime > since) {
        out.put(ev.id);
      }
    }
    req.ok(out);
  }

  // ---- readers ----

  private void readerInfo(Request req) throws Exception {
    long since = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (ChatStore.Msg m : ChatStore.of(server).messages.values()) {
      if (m.senderId == req.userId() && m.readerChangeTime > 0 && m.readerChangeTime > since) {
        out.put(new JSONObject().put("packetId", m.packetId).put("readerCount", m.readers.size())
            .put("readerList", m.readerList()));
      }
    }
    req.ok(out);
  }

  private void readerTime(Request req) throws Exception {
    ChatStore.Msg m = ChatStore.of(server).messages.get(req.para.optString("packetId", ""));
    if (m == null || (m.senderId != req.userId() && !m.receiverEvents.containsKey(req.userId()))) {
      req.fail(1, "no such message");
      return;
    }
    long after = State.parseIds(req.para.optString("readLogId", "0")).isEmpty() ? 0
        : State.parseIds(req.para.optString("readLogId", "0")).get(0);
    int size = req.para.optInt("pageSize", 300);
    JSONArray out = new JSONArray();
    for (long[] log : m.readLog) {
      if (log[0] > after && out.length() < size) {
        out.put(new JSONObject().put("id", log[0]).put("readerEmployeeId", log[1]).put("readerTime", log[2]));
      }
    }
    req.ok(out);
  }

  // ---- recall ----

  private void recall(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    ChatStore.Msg m = st.messages.get(req.para.optString("packetId", ""));
    if (m == null || m.senderId != req.userId()) {
      req.fail(1, "no such message");
      return;
    }
    JSONObject fi = req.state().settings.optJSONObject("functionInfo");
    int deadlineMin = fi == null ? 0 : fi.optInt("recallDeadline", 0);
    long now = req.state().now();
    if (deadlineMin > 0 && now - m.time > deadlineMin * 60000L) {
      req.fail(2, "recall deadline passed");
      return;
    }
    if (!m.recalled) {
      m.recalled = true;
      m.recallTime = now;
    }
    req.ok(null);
    Set<Long> parties = new TreeSet<Long>(m.receiverEvents.keySet());
    parties.add(m.senderId);
    for (long id : parties) {
      server.sendDataChange(server.sessionsOf(id), "CHAT_MSG_RECALL", "UPD", m.packetId, null);
    }
    StubServer.log(TAG, req.userId() + " recalled " + m.packetId);
  }

  private void recallInfo(Request req) throws Exception {
    long since = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (ChatStore.Msg m : ChatStore.of(server).messages.values()) {
      if (m.recalled && m.recallTime > since
          && (m.senderId == req.userId() || m.receiverEvents.containsKey(req.userId()))) {
        out.put(new JSONObject().put("packetId", m.packetId));
      }
    }
    req.ok(out);
  }

  // ---- delete ----

  private void deleteByIds(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    List<Long> ids = State.parseIds(req.para.optString("chatEventIds", ""));
    List<Long> done = new ArrayList<Long>();
    for (long id : ids) {
      ChatStore.Ev ev = st.event(req.userId(), id);
      if (ev != null) {
        ev.deleted = true;
        done.add(id);
      }
    }
    req.ok(null);
    if (!done.isEmpty()) {
      st.addAndPush(req.userId(), "deleteChatEvent", new JSONObject().put("chatEventIds", join(done)), true, null);
    }
  }

  private void deleteByRoom(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String roomJid = req.para.optString("roomJid", "");
    int n = 0;
    for (ChatStore.Ev ev : st.stream(req.userId()).values()) {
      if (!ev.deleted && roomJid.equals(ev.data.optString("roomJid", null)) && !ev.source.equals("deleteChatEvent")) {
        ev.deleted = true;
        n++;
      }
    }
    req.ok(null);
    st.addAndPush(req.userId(), "deleteChatEvent", new JSONObject().put("roomJid", roomJid), true, null);
    StubServer.log(TAG, req.userId() + " deleted " + n + " events of " + roomJid);
  }

  private void deleteByUser(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String userJid = req.para.optString("userJid", "");
    String myJid = st.jidOf(req.userId());
    long t = req.state().now();
    int n = 0;
    for (ChatStore.Ev ev : st.stream(req.userId()).values()) {
      ChatStore.Msg m = ev.msg;
      if (!ev.deleted && m != null && !m.room
          && ((m.senderJid.equalsIgnoreCase(myJid) && m.targetJid.equalsIgnoreCase(userJid))
              || (m.senderJid.equalsIgnoreCase(userJid) && m.targetJid.equalsIgnoreCase(myJid)))) {
        ev.deleted = true;
        n++;
      }
    }
    req.ok(null);
    st.addAndPush(req.userId(), "deleteChatEvent", new JSONObject().put("userJid", userJid).put("timestamp", t), true, null);
    StubServer.log(TAG, req.userId() + " deleted " + n + " events with " + userJid);
  }

  // ---- notification filters ----

  private void filter(Request req, boolean add) throws Exception {
    ChatStore st = ChatStore.of(server);
    String jid = req.para.optString("Jid", "");
    if (jid.isEmpty()) {
      req.fail(1, "no Jid");
      return;
    }
    Set<String> set = st.filters.get(req.userId());
    if (set == null) {
      set = new TreeSet<String>();
      st.filters.put(req.userId(), set);
    }
    boolean changed = add ? set.add(jid) : set.remove(jid);
    req.ok(null);
    if (changed) {
      // the acting session too: the client stores the filter from this event only
      server.sendDataChange(server.sessionsOf(req.userId()), "APNS_CHAT_ROOM_FILTER", add ? "INS" : "DEL", jid, null);
    }
  }

  private void filterList(Request req) throws Exception {
    Set<String> set = ChatStore.of(server).filters.get(req.userId());
    req.ok(new JSONArray(set == null ? new ArrayList<String>() : set));
  }
}
