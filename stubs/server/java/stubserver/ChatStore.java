/*
 * Stand-in for the UC server's chat store (client: WebConnectionListener / ChatEventManager): every
 * user's own stream of ChatEvents with server-made ids, the messages they refer to (senders,
 * receivers, readers, recalls) and the chat rooms. ChatActions, HistoryActions, RoomActions and
 * FileRoutes work on this one store; it reads the seed section "chat" (rooms and earlier messages,
 * made through the same paths as live ones) at start. All access happens under the State monitor,
 * like every action.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatStore implements Feature {
  private static final String TAG = "ChatStore";
  /** A lite history page leaves out file thumbnails and voice content longer than this (lazy). */
  static final int LITE_LIMIT = 512;

  /** One ChatEvent in one user's stream. */
  static final class Ev {
    long id;
    long owner;
    String source;
    JSONObject data;
    boolean read;
    boolean played;
    long time;
    long playedTime;
    boolean deleted;
    /** the message this event carries or reports on, or null */
    Msg msg;
    /** the sender's own sync copy: the view adds chatEventId, readerCount and readerList */
    boolean senderCopy;
  }

  /** One sent message (one packet id) and what happened to it. */
  static final class Msg {
    String packetId;
    long senderId;
    String senderJid;
    /** receiver employee jid, or room jid */
    String targetJid;
    boolean room;
    boolean file;
    int type;
    long time;
    boolean delivered;
    boolean recalled;
    long recallTime;
    /** reader employee id → read time, in reading order */
    final Map<Long, Long> readers = new LinkedHashMap<Long, Long>();
    /** {logId, readerId, time} */
    final List<long[]> readLog = new ArrayList<long[]>();
    long readerChangeTime;
    /** receiver employee id → his event of this message */
    final Map<Long, Ev> receiverEvents = new LinkedHashMap<Long, Ev>();
    /** the sender's event whose id the send reply gave */
    Ev senderEvent;
    /** events made by the send, in stream order, until they are sent */
    final List<Ev> unsent = new ArrayList<Ev>();

    String readerList() {
      StringBuilder sb = new StringBuilder();
      for (Long id : readers.keySet()) {
        sb.append(sb.length() == 0 ? "" : ",").append(id);
      }
      return sb.toString();
    }
  }

  /** One chat room ("chatroom_..."). */
  static final class Room {
    String jid;
    String subject;
    long ownerId;
    final Set<Long> members = new LinkedHashSet<Long>();
    /** former member → time he left (getRooms tells him to drop the room) */
    final Map<Long, Long> left = new LinkedHashMap<Long, Long>();
    long updateTime;
    boolean removed;
  }

  private StubServer server;
  private State state;
  private long nextEventId = 100000;
  private long nextReadLogId = 1;
  private long nextRoomNo = 1;
  final Map<Long, TreeMap<Long, Ev>> streams = new TreeMap<Long, TreeMap<Long, Ev>>();
  final Map<String, Msg> messages = new LinkedHashMap<String, Msg>();
  final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
  /** employee id → room jids whose notifications he turned off */
  final Map<Long, Set<String>> filters = new TreeMap<Long, Set<String>>();
  /** employee id → oldest chat event id his client keeps (employee.updateOldestChatEventId) */
  final Map<Long, Long> oldestKept = new TreeMap<Long, Long>();

  @Override
  public void install(StubServer server) {
    this.server = server;
    this.state = server.state();
    try {
      seed(state.seed().optJSONObject("chat"));
    } catch (Exception e) {
      throw new IllegalStateException("seed section chat: " + e, e);
    }
  }

  StubServer server() {
    return server;
  }

  /** The store of a running server. */
  static ChatStore of(StubServer server) {
    return server.feature(ChatStore.class);
  }

  // ---- people ----

  String jidOf(long empId) throws JSONException {
    JSONObject e = state.employee(empId);
    return e == null ? null : e.getString("jid");
  }

  /** Employee id of an employee jid, or null. */
  Long empIdOf(String jid) throws JSONException {
    if (jid == null) {
      return null;
    }
    JSONObject e = state.employeeByJid(jid);
    return e == null ? null : e.getLong("id");
  }

  // ---- events ----

  TreeMap<Long, Ev> stream(long owner) {
    TreeMap<Long, Ev> s = streams.get(owner);
    if (s == null) {
      s = new TreeMap<Long, Ev>();
      streams.put(owner, s);
    }
    return s;
  }

  /** Stores a new event in the owner's stream (not yet sent). */
  Ev add(long owner, String source, JSONObject data, boolean read, Msg msg, long time) {
    Ev ev = new Ev();
    ev.id = ++nextEventId;
    ev.owner = owner;
    ev.source = source;
    ev.data = data;
    ev.read = read;
    ev.played = read;
    ev.time = time;
    ev.msg = msg;
    stream(owner).put(ev.id, ev);
    return ev;
  }

  /** Stores the event and sends it to every session of its owner. */
  Ev addAndPush(long owner, String source, JSONObject data, boolean read, Msg msg) throws JSONException {
    Ev ev = add(owner, source, data, read, msg, state.now());
    push(ev);
    return ev;
  }

  /** Sends a stored event to every session of its owner; true when one got it. */
  boolean push(Ev ev) throws JSONException {
    List<Session> to = server.sessionsOf(ev.owner);
    JSONObject v = view(ev, false);
    for (Session s : to) {
      s.event("ChatEvent", v);
    }
    return !to.isEmpty();
  }

  /** An event not kept (id -1, processed at once by the client), to one session. */
  static void pushNow(Session s, String source, JSONObject data) throws JSONException {
    if (s == null) {
      return;
    }
    JSONObject v = new JSONObject();
    v.put("id", -1);
    v.put("source", source);
    v.put("read", true);
    v.put("data", data);
    s.event("ChatEvent", v);
  }

  /** The ChatEvent object (5.1) of a stored event; lite leaves big contents out (lazy). */
  JSONObject view(Ev ev, boolean lite) throws JSONException {
    JSONObject v = new JSONObject();
    v.put("id", ev.id);
    v.put("source", ev.source);
    v.put("read", ev.read);
    v.put("played", ev.played);
    JSONObject d = State.copy(ev.data);
    if (lite) {
      String fc = d.optString("fileContent", "");
      if (fc.length() > LITE_LIMIT) {
        d.remove("fileContent");
      }
      JSONObject props = d.optJSONObject("props");
      int type = props == null ? 0 : props.optInt("message_type", 0);
      if ((type == 1 || type == 6) && d.optString("text", "").length() > LITE_LIMIT) {
        d.remove("text");
      }
      if ((type == 1 || type == 6) && d.optString("content", "").length() > LITE_LIMIT) {
        d.remove("content");
      }
    }
    v.put("data", d);
    if (ev.senderCopy && ev.msg != null) {
      v.put("chatEventId", ev.id);
      v.put("readerCount", ev.msg.readers.size());
      v.put("readerList", ev.msg.readerList());
    }
    return v;
  }

  /** The owner's kept events after the id, oldest first, at most max; recalled messages left out. */
  List<Ev> eventsAfter(long owner, long afterId, int max) {
    List<Ev> out = new ArrayList<Ev>();
    for (Ev ev : stream(owner).tailMap(afterId, false).values()) {
      if (out.size() >= max) {
        break;
      }
      if (!ev.deleted && (ev.msg == null || !ev.msg.recalled)) {
        out.add(ev);
      }
    }
    return out;
  }

  Ev event(long owner, long id) {
    Ev ev = stream(owner).get(id);
    return ev == null || ev.deleted ? null : ev;
  }

  // ---- message state shared by the actions ----

  /** The message reached a client of a 1:1 receiver: the sender hears "delivered" once. */
  void delivered(Msg m) throws JSONException {
    if (m.room || m.delivered || m.recalled) {
      return;
    }
    m.delivered = true;
    JSONObject d = new JSONObject().put("packetId", m.packetId).put("receiverJid", m.targetJid);
    addAndPush(m.senderId, "notifyMsgDelivered", d, true, m);
  }

  /** A receiver read the message: reader list, read log, and the sender is told. */
  void readBy(Msg m, long readerId) throws JSONException {
    if (m.readers.containsKey(readerId) || readerId == m.senderId) {
      return;
    }
    long t = state.now();
    m.readers.put(readerId, t);
    m.readLog.add(new long[] { nextReadLogId++, readerId, t });
    m.readerChangeTime = t;
    if (!m.room) {
      delivered(m);
      JSONObject d = new JSONObject().put("packetId", m.packetId).put("receiverJid", m.targetJid).put("timestamp", t);
      addAndPush(m.senderId, "notifyMsgDisplayed", d, true, m);
    }
    JSONObject extra = new JSONObject().put("readerCount", m.readers.size()).put("readerList", m.readerList());
    server.sendDataChange(server.sessionsOf(m.senderId), "CHAT_READER_COUNT", "UPD", m.packetId, extra);
  }

  /** Marks the owner's events read; a message's receiver copy counts its reader. */
  void markRead(long owner, List<Long> ids) throws JSONException {
    for (long id : ids) {
      Ev ev = event(owner, id);
      if (ev == null) {
        continue;
      }
      ev.read = true;
      if (ev.msg != null && ev.msg.receiverEvents.get(owner) == ev) {
        readBy(ev.msg, owner);
      }
    }
  }

  // ---- rooms ----

  String newRoomJid() {
    return "chatroom_" + (nextRoomNo++) + "@conference." + state.domain();
  }

  /** A room the employee belongs to, or null. */
  Room roomOf(String jid, long empId) {
    Room r = rooms.get(jid);
    return r != null && !r.removed && r.members.contains(empId) ? r : null;
  }

  /** RoomMember objects (7.9) of the room. */
  JSONArray members(Room r) throws JSONException {
    JSONArray out = new JSONArray();
    for (long id : r.members) {
      JSONObject e = state.employee(id);
      if (e != null) {
        out.put(new JSONObject().put("jid", e.getString("jid")).put("nickName", e.optString("dispName", e.getString("account")))
            .put("affiliation", id == r.ownerId ? "owner" : "member"));
      }
    }
    return out;
  }

  JSONArray memberJids(Iterable<Long> ids) throws JSONException {
    JSONArray out = new JSONArray();
    for (long id : ids) {
      String jid = jidOf(id);
      if (jid != null) {
        out.put(jid);
      }
    }
    return out;
  }

  // ---- seed ----

  /** Plain text → the Base64 content the client sends for text types. */
  static String encode(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private void seed(JSONObject chat) throws Exception {
    if (chat == null) {
      return;
    }
    long now = System.currentTimeMillis();
    Map<String, String> roomJids = new TreeMap<String, String>();
    for (JSONObject r : State.list(chat, "rooms")) {
      JSONObject owner = state.employeeByAccount(r.getString("owner"));
      List<String> jids = new ArrayList<String>();
      JSONArray ms = r.getJSONArray("members");
      for (int i = 0; i < ms.length(); i++) {
        jids.add(state.employeeByAccount(ms.getString(i)).getString("jid"));
      }
      Room room = RoomActions.create(this, owner.getLong("id"), r.getString("subject"), jids, null, null,
          now - r.optLong("minutesAgo", 0) * 60000L);
      roomJids.put(r.getString("key"), room.jid);
    }
    for (JSONObject m : State.list(chat, "messages")) {
      JSONObject from = state.employeeByAccount(m.getString("from"));
      String to = m.has("room") ? roomJids.get(m.getString("room")) : state.employeeByAccount(m.getString("to")).getString("jid");
      JSONObject para = new JSONObject();
      para.put("content", encode(m.getString("text")));
      para.put("type", 0);
      para.put("base64Encode", true);
      String packetId = "seed" + (messages.size() + 1);
      Msg msg = ChatActions.store(this, from.getLong("id"), packetId, to, para, false,
          now - m.optLong("minutesAgo", 0) * 60000L);
      if (msg != null && m.optBoolean("read", false)) {
        for (Map.Entry<Long, Ev> e : msg.receiverEvents.entrySet()) {
          markRead(e.getKey(), List.of(e.getValue().id));
        }
      }
    }
    StubServer.log(TAG, rooms.size() + " chat rooms, " + messages.size() + " messages seeded");
  }
}
