/*
 * Stand-in for the UC server's group chat rooms (client: WebAgent multiChat.*, ChatEventManager,
 * ChatRoomManager.userAdd/memberAdd/userRemoved/memberRemoved, UpdateSingleChatRoomInfoTask):
 * create with subject and members, invite, remove (kick), exit, rename, room info and member lists,
 * and the rooms changed since a time. Every change is a ChatEvent in each member's stream, so live
 * sessions and later history syncs see the same thing. A room leaves the "My chat rooms" /
 * favourites groups of whoever is no longer in it. Exit and remove also reach the chats of meet-me
 * rooms ("conferenceroom_..."), which ConferenceActions keeps.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomActions implements Feature {
  private static final String TAG = "RoomActions";

  private StubServer server;

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.action("multiChat.createChatRoom", this::createRoom);
    server.action("multiChat.inviteRoomParticipants", this::invite);
    server.action("multiChat.removeRoomMembers", this::remove);
    server.action("multiChat.exitRoom", this::exit);
    server.action("multiChat.changeRoomSubject", this::rename);
    server.action("multiChat.getOneRoomNew", this::oneRoom);
    server.action("multiChat.getRoomMembersNew", this::roomMembers);
    server.action("multiChat.getRooms", this::changedRooms);
  }

  /** Employee ids of the jids (unknown jids left out). */
  static Set<Long> idsOf(ChatStore st, List<String> jids) throws JSONException {
    Set<Long> out = new LinkedHashSet<Long>();
    for (String j : jids) {
      Long id = st.empIdOf(j);
      if (id != null) {
        out.add(id);
      }
    }
    return out;
  }

  static List<String> strings(JSONArray a) throws JSONException {
    List<String> out = new ArrayList<String>();
    for (int i = 0; a != null && i < a.length(); i++) {
      out.add(a.getString(i));
    }
    return out;
  }

  /**
   * Makes a room of the owner and the participants and tells every member (the owner's own
   * sessions learn it through notifyRoomUserAdded by himself). requester/requestId: the creating
   * session, which first gets createChatRoomSucceed.
   */
  static ChatStore.Room create(ChatStore st, long ownerId, String subject, List<String> participantJids,
      Session requester, String requestId) throws JSONException {
    return create(st, ownerId, subject, participantJids, requester, requestId, st.server().state().now());
  }

  /** As above, made at the given time (seeded rooms). */
  static ChatStore.Room create(ChatStore st, long ownerId, String subject, List<String> participantJids,
      Session requester, String requestId, long time) throws JSONException {
    ChatStore.Room r = new ChatStore.Room();
    r.jid = st.newRoomJid();
    r.subject = subject;
    r.ownerId = ownerId;
    r.members.add(ownerId);
    r.members.addAll(idsOf(st, participantJids));
    r.updateTime = time;
    st.rooms.put(r.jid, r);
    String ownerJid = st.jidOf(ownerId);
    JSONArray all = st.memberJids(r.members);
    if (requester != null) {
      JSONObject d = new JSONObject().put("requestId", requestId).put("roomJid", r.jid).put("roomSubject", subject)
          .put("participantJids", all);
      ChatStore.pushNow(requester, "createChatRoomSucceed", d);
    }
    for (long m : r.members) {
      JSONObject d = new JSONObject().put("roomJid", r.jid).put("affiliation", m == ownerId ? "owner" : "member")
          .put("byServer", false).put("roomMemberJids", all).put("actorJid", ownerJid)
          .put("timestamp", r.updateTime).put("roomSubject", subject);
      st.push(st.add(m, "notifyRoomUserAdded", d, m == ownerId, null, time));
    }
    StubServer.log(TAG, "room " + r.jid + " \"" + subject + "\" members " + r.members);
    return r;
  }

  private void createRoom(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String requestId = req.para.optString("requestId", "");
    String subject = req.para.optString("subject", "");
    List<String> jids = strings(req.para.optJSONArray("participantJids"));
    if (idsOf(st, jids).isEmpty()) {
      req.ok(null);
      JSONObject d = new JSONObject().put("roomJid", "").put("subject", subject).put("participantJid", new JSONArray(jids))
          .put("errorMsg", "no participant");
      ChatStore.pushNow(req.session, "createChatRoomFailed", d);
      return;
    }
    req.ok(null);
    create(st, req.userId(), subject, jids, req.session, requestId);
  }

  private void invite(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String roomJid = req.para.optString("roomJid", "");
    List<String> jids = strings(req.para.optJSONArray("participantJids"));
    ChatStore.Room r = st.roomOf(roomJid, req.userId());
    Set<Long> added = idsOf(st, jids);
    if (r != null) {
      added.removeAll(r.members);
    }
    req.ok(null);
    if (r == null || added.isEmpty()) {
      JSONObject d = new JSONObject().put("roomJid", roomJid).put("participantJids", new JSONArray(jids))
          .put("errorMsg", r == null ? "not a member" : "already members");
      ChatStore.pushNow(req.session, "inviteRoomParticipantsFailed", d);
      return;
    }
    Set<Long> before = new LinkedHashSet<Long>(r.members);
    r.members.addAll(added);
    for (long a : added) {
      r.left.remove(a);
    }
    long t = req.state().now();
    r.updateTime = t;
    String actorJid = st.jidOf(req.userId());
    JSONArray all = st.memberJids(r.members);
    JSONArray addedJids = st.memberJids(added);
    ChatStore.pushNow(req.session, "inviteRoomParticipantsSucceed",
        new JSONObject().put("roomJid", roomJid).put("participantJids", addedJids));
    for (long m : before) {
      JSONObject d = new JSONObject().put("roomJid", roomJid).put("affiliation", "member").put("byServer", false)
          .put("memberJids", addedJids).put("actorJid", actorJid).put("timestamp", t);
      st.addAndPush(m, "notifyRoomMemberAdded", d, m == req.userId(), null);
    }
    for (long m : added) {
      JSONObject d = new JSONObject().put("roomJid", roomJid).put("affiliation", "member").put("byServer", false)
          .put("roomMemberJids", all).put("actorJid", actorJid).put("timestamp", t).put("roomSubject", r.subject);
      st.addAndPush(m, "notifyRoomUserAdded", d, false, null);
    }
    StubServer.log(TAG, req.userId() + " invited " + added + " to " + roomJid);
  }

  /** Takes members out of the room: they hear notifyRoomUserRemoved, the rest notifyRoomMemberRemoved. */
  private void takeOut(ChatStore st, ChatStore.Room r, Set<Long> gone, long actorId, String reason) throws Exception {
    long t = st.server().state().now();
    r.members.removeAll(gone);
    for (long g : gone) {
      r.left.put(g, t);
    }
    r.updateTime = t;
    tellRemoved(st, r.jid, r.members, gone, actorId, reason, t);
    if (r.members.isEmpty()) {
      r.removed = true;
    } else if (gone.contains(r.ownerId)) {
      r.ownerId = r.members.iterator().next();
    }
  }

  /** The events of takeOut, to the members gone and to those left, once the room no longer holds the gone. */
  private void tellRemoved(ChatStore st, String roomJid, Set<Long> members, Set<Long> gone, long actorId, String reason,
      long t) throws Exception {
    String actorJid = st.jidOf(actorId);
    JSONArray goneJids = st.memberJids(gone);
    for (long g : gone) {
      if (g == actorId) {
        st.addAndPush(g, "exitRoomSucceed", new JSONObject().put("roomJid", roomJid), true, null);
      } else {
        JSONObject d = new JSONObject().put("history", false).put("actorJid", actorJid).put("roomJid", roomJid)
            .put("reason", reason).put("timestamp", t).put("byServer", false);
        st.addAndPush(g, "notifyRoomUserRemoved", d, false, null);
      }
      dropFromGroups(g, roomJid);
    }
    for (long m : members) {
      JSONObject d = new JSONObject().put("actorJid", actorJid).put("roomJid", roomJid).put("memberJids", goneJids)
          .put("reason", reason).put("timestamp", t).put("byServer", false);
      st.addAndPush(m, "notifyRoomMemberRemoved", d, m == actorId, null);
    }
  }

  /** The meet-me room whose chat ("conferenceroom_...") the user is in (ConferenceActions keeps these), or null. */
  private ConferenceActions.Room confRoomOf(String roomJid, long empId) {
    ConferenceActions conf = server.feature(ConferenceActions.class);
    ConferenceActions.Room c = conf == null ? null : conf.roomOfChat(roomJid);
    return c != null && c.chatMembers.contains(empId) ? c : null;
  }

  /** As takeOut, for the chat of a meet-me room; the room's CR change refreshes everyone's meeting-room list. */
  private void takeOutOfConference(ChatStore st, ConferenceActions.Room c, Set<Long> gone, long actorId, String reason)
      throws Exception {
    c.chatMembers.removeAll(gone);
    tellRemoved(st, c.chatRoomId, c.chatMembers, gone, actorId, reason, st.server().state().now());
    server.feature(ConferenceActions.class).roomChanged(c);
    StubServer.log(TAG, actorId + " took " + gone + " out of " + c.chatRoomId + " (" + reason + ")");
  }

  /** The room is no longer in the user's groups ("My chat rooms", favourites). */
  private void dropFromGroups(long empId, String roomJid) throws JSONException {
    State state = server.state();
    for (JSONObject g : state.groups.values()) {
      if (g.getLong("ownerId") != empId) {
        continue;
      }
      JSONArray ms = g.getJSONArray("members");
      JSONArray kept = new JSONArray();
      for (int i = 0; i < ms.length(); i++) {
        if (!roomJid.equals(ms.getJSONObject(i).optString("memberId"))) {
          kept.put(ms.getJSONObject(i));
        }
      }
      if (kept.length() != ms.length()) {
        g.put("members", kept);
        g.put("lastUpdateTime", state.now());
        server.sendDataChange(server.sessionsOf(empId), "GROUP", "UPD", String.valueOf(g.getLong("id")), null);
      }
    }
  }

  private void remove(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String roomJid = req.para.optString("roomJid", "");
    ChatStore.Room r = st.roomOf(roomJid, req.userId());
    Set<Long> gone = idsOf(st, strings(req.para.optJSONArray("memberJids")));
    ConferenceActions.Room c = r == null ? confRoomOf(roomJid, req.userId()) : null;
    if (c != null) {
      gone.retainAll(c.chatMembers);
      boolean admin = server.feature(ConferenceActions.class).isAdmin(c, req.userId());
      if (!gone.isEmpty() && (admin || gone.equals(Set.of(req.userId())))) {
        req.ok(null);
        ChatStore.pushNow(req.session, "removeRoomMembersSucceed", new JSONObject().put("roomJid", roomJid));
        takeOutOfConference(st, c, gone, req.userId(), "kick");
        return;
      }
    }
    if (r != null) {
      gone.retainAll(r.members);
    }
    if (r == null || r.ownerId != req.userId() || gone.isEmpty()) {
      req.fail(1, r == null ? "not a member" : r.ownerId != req.userId() ? "only the owner removes members" : "no such member");
      ChatStore.pushNow(req.session, "removeRoomMembersFailed", new JSONObject().put("roomJid", roomJid));
      return;
    }
    req.ok(null);
    ChatStore.pushNow(req.session, "removeRoomMembersSucceed", new JSONObject().put("roomJid", roomJid));
    takeOut(st, r, gone, req.userId(), "kick");
    StubServer.log(TAG, req.userId() + " removed " + gone + " from " + roomJid);
  }

  private void exit(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String roomJid = req.para.optString("roomJid", "");
    ChatStore.Room r = st.roomOf(roomJid, req.userId());
    ConferenceActions.Room c = r == null ? confRoomOf(roomJid, req.userId()) : null;
    req.ok(null);
    if (c != null) {
      takeOutOfConference(st, c, Set.of(req.userId()), req.userId(), "exit");
      return;
    }
    if (r == null) {
      ChatStore.pushNow(req.session, "exitRoomNotExist", new JSONObject().put("roomJid", roomJid));
      return;
    }
    Set<Long> me = new LinkedHashSet<Long>();
    me.add(req.userId());
    takeOut(st, r, me, req.userId(), "exit");
    StubServer.log(TAG, req.userId() + " left " + roomJid);
  }

  private void rename(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String roomJid = req.para.optString("roomJid", "");
    String subject = req.para.optString("subject", "").trim();
    ChatStore.Room r = st.roomOf(roomJid, req.userId());
    if (r == null || subject.isEmpty()) {
      req.fail(1, r == null ? "not a member" : "empty subject");
      ChatStore.pushNow(req.session, "changeRoomSubjectFailed", new JSONObject().put("roomJid", roomJid));
      return;
    }
    r.subject = subject;
    r.updateTime = req.state().now();
    req.ok(null);
    String actorJid = st.jidOf(req.userId());
    for (long m : r.members) {
      if (m == req.userId()) {
        st.addAndPush(m, "changeRoomSubjectSucceed", new JSONObject().put("subject", subject).put("roomJid", roomJid), true, null);
      } else {
        JSONObject d = new JSONObject().put("subject", subject).put("roomJid", roomJid).put("byParticipantJid", actorJid);
        st.addAndPush(m, "notifyRoomSubjectUpdated", d, true, null);
      }
    }
  }

  /**
   * {roomJid, forSync?}: {roomJid, subject, members}; without "members" (room gone, or not his)
   * the client drops the room. Conference-room chats answer from the conference service.
   */
  private void oneRoom(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String roomJid = req.para.optString("roomJid", "");
    JSONObject d = new JSONObject().put("roomJid", roomJid);
    ChatStore.Room r = st.rooms.get(roomJid);
    if (r != null && !r.removed) {
      d.put("subject", r.subject);
      if (r.members.contains(req.userId())) {
        d.put("members", st.members(r));
      }
    } else if (roomJid.startsWith("conferenceroom_") && server.feature(ConferenceActions.class) != null) {
      ConferenceActions.Room c = server.feature(ConferenceActions.class).roomOfChat(roomJid);
      if (c != null) {
        d.put("subject", c.name);
        JSONArray ms = new JSONArray();
        for (long id : c.chatMembers) {
          JSONObject e = req.state().employee(id);
          if (e != null) {
            ms.put(new JSONObject().put("jid", e.getString("jid")).put("nickName", e.optString("dispName"))
                .put("affiliation", "member"));
          }
        }
        d.put("members", ms);
      }
    }
    req.ok(d);
  }

  /** (api < 2) the members come as the ChatEvent getRoomMembersSucceedNew. */
  private void roomMembers(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    String roomJid = req.para.optString("roomJid", "");
    ChatStore.Room r = st.roomOf(roomJid, req.userId());
    req.ok(null);
    if (r == null) {
      ChatStore.pushNow(req.session, "getRoomMembersFailedNew", new JSONObject().put("roomJid", roomJid));
    } else {
      ChatStore.pushNow(req.session, "getRoomMembersSucceedNew",
          new JSONObject().put("roomJid", roomJid).put("owners", st.members(r)));
    }
  }

  /** {timeStamp}: jids of the user's rooms changed since, and of rooms he left since. */
  private void changedRooms(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    long since = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (ChatStore.Room r : st.rooms.values()) {
      boolean mine = r.members.contains(req.userId()) && r.updateTime > since;
      Long left = r.left.get(req.userId());
      if (mine || (left != null && left > since)) {
        out.put(r.jid);
      }
    }
    req.ok(out);
  }
}
