/*
 * Stand-in for the UC server's meet-me conference service and the PBX's conference bridge (client:
 * WebAgent meetme.* / conferenceRoom.*, MeetmeManager, ConferenceHelper,
 * MeetmeJoin/Leave/MuteTask). Static rooms come from the seed section "conference"; a chat room's
 * dynamic room is made on first use. Each room has its conference chat room ("conferenceroom_..."):
 * joining it (conferenceRoom.joinChatRoom) makes the user a member, and the members get the room's
 * MeetMe* events. Nobody really talks: the voice side (join, mute, kick) only changes the bridge's
 * state here and sends the events the client reads; a kicked soft phone's call is ended at the
 * registrar (SipRegistrar), whose dialled meet-me calls join here.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceActions implements Feature {
  private static final String TAG = "ConferenceActions";

  /** One meet-me room: what the client sees (LiteConferenceRoom 7.6) plus the bridge state. */
  static final class Room {
    long roomId;
    String type;
    String authType;
    String roomNo;
    String name;
    long siteId;
    String pin;
    String adminPin;
    String chatRoomId;
    long managerId;
    List<Long> chairmanIds = new ArrayList<Long>();
    /** MEMBER_COMPARE list: employee id → CHAIRMAN / MANAGER / MEMBER */
    Map<Long, String> memberRoles = new LinkedHashMap<Long, String>();
    /** employees in the room's chat */
    Set<Long> chatMembers = new LinkedHashSet<Long>();
    /** employees who proved the admin PIN */
    Set<Long> admins = new LinkedHashSet<Long>();
    /** employees who proved the member PIN */
    Set<Long> verified = new LinkedHashSet<Long>();
    boolean locked;
    boolean allMute;
    /** callers on the bridge by userNo (LiteConferenceUserStatus 7.7, all strings) */
    Map<String, JSONObject> users = new TreeMap<String, JSONObject>();
    int nextUserNo = 1;
    long lastUpdateTime;
  }

  private StubServer server;
  private final Map<Long, Room> rooms = new TreeMap<Long, Room>();
  private int nextDynamicNo;

  @Override
  public void install(StubServer server) {
    this.server = server;
    try {
      load(server.state());
    } catch (Exception e) {
      throw new IllegalStateException("conference seed: " + e, e);
    }
    server.action("meetme.listAllStaticConferenceRoom", this::listStatic);
    server.action("meetme.getOneConferenceRoom", this::getOne);
    server.action("meetme.listUserWs", this::listUsers);
    server.action("meetme.lock", req -> lock(req, true));
    server.action("meetme.unLock", req -> lock(req, false));
    server.action("meetme.muteAll", req -> muteAll(req, true));
    server.action("meetme.unMuteAll", req -> muteAll(req, false));
    server.action("meetme.muteUser", req -> muteUser(req, true));
    server.action("meetme.unMuteUser", req -> muteUser(req, false));
    server.action("meetme.kickUser", this::kickUser);
    server.action("meetme.kickAll", this::kickAll);
    server.action("conferenceRoom.verifyConferenceRoomPinCode", this::verifyPin);
    server.action("conferenceRoom.getMemberList", this::memberList);
    server.action("conferenceRoom.joinChatRoom", this::joinChatRoom);
    server.action("conferenceRoom.leaveConference", this::leaveConference);
    server.action("conferenceRoom.modifyConferenceRoomName", this::rename);
    server.action("conferenceRoom.findDynamicConfRoom", this::findDynamic);
    server.action("conferenceRoom.joinConference", this::joinConference);
  }

  private void load(State state) throws JSONException {
    JSONObject sec = state.seed().optJSONObject("conference");
    if (sec == null) {
      sec = new JSONObject();
    }
    nextDynamicNo = sec.optInt("dynamicRoomNoStart", 8800);
    long t = state.now();
    for (JSONObject r : State.list(sec, "rooms")) {
      Room room = new Room();
      room.roomId = r.getLong("roomId");
      room.type = r.optString("type", "STATIC");
      room.authType = r.optString("authType", "NONE");
      room.roomNo = r.getString("roomNo");
      room.name = r.getString("name");
      room.siteId = r.optLong("siteId", 1);
      room.pin = r.optString("pin", "");
      room.adminPin = r.optString("adminPin", "");
      room.chatRoomId = r.optString("chatRoomId", chatJid(state, room.roomId));
      room.managerId = r.optLong("managerId", 0);
      JSONArray ch = r.optJSONArray("chairmanIds");
      for (int i = 0; ch != null && i < ch.length(); i++) {
        room.chairmanIds.add(ch.getLong(i));
      }
      for (JSONObject m : State.list(r, "members")) {
        room.memberRoles.put(m.getLong("employeeId"), m.optString("role", "MEMBER"));
      }
      JSONArray cm = r.optJSONArray("chatMembers");
      for (int i = 0; cm != null && i < cm.length(); i++) {
        room.chatMembers.add(cm.getLong(i));
      }
      room.locked = r.optBoolean("locked", false);
      room.lastUpdateTime = t;
      rooms.put(room.roomId, room);
    }
  }

  static String chatJid(State state, long roomId) {
    return "conferenceroom_" + roomId + "@conference." + state.domain();
  }

  // ---- views ----

  /** LiteConferenceRoom as the client reads it; PINs stay on the server. */
  JSONObject view(Room r) throws JSONException {
    State state = server.state();
    JSONObject o = new JSONObject();
    o.put("roomId", r.roomId);
    o.put("type", r.type);
    o.put("authType", r.authType);
    o.put("roomNo", r.roomNo);
    o.put("name", r.name);
    JSONObject site = state.sites.get(r.siteId);
    o.put("siteName", site == null ? "" : site.optString("name"));
    o.put("chatRoomId", r.chatRoomId);
    o.put("managerId", r.managerId);
    JSONObject mgr = state.employee(r.managerId);
    o.put("managerName", mgr == null ? "" : mgr.optString("dispName"));
    o.put("chairmanIds", new JSONArray(r.chairmanIds));
    o.put("allMute", r.allMute);
    o.put("locked", r.locked);
    o.put("members", r.users.size());
    return o;
  }

  Room room(Request req) throws Exception {
    Room r = rooms.get(req.para.optLong("roomId", -1));
    if (r == null) {
      req.fail(-1, "conference room not found");
    }
    return r;
  }

  public Room roomOfChat(String chatRoomId) {
    for (Room r : rooms.values()) {
      if (r.chatRoomId.equals(chatRoomId)) {
        return r;
      }
    }
    return null;
  }

  /** The room a dialled number (meet-me prefix of a site + room number) reaches, or null. */
  public Room roomByDialNumber(String number) throws JSONException {
    State state = server.state();
    for (Room r : rooms.values()) {
      for (JSONObject p : state.outboundPrefixes.values()) {
        if (p.optLong("siteId") == r.siteId && number.equals(p.optString("meetmePrefix") + r.roomNo)) {
          return r;
        }
      }
      if (number.equals(state.settings.optString("meetmePrefix", "") + r.roomNo)) {
        return r;
      }
    }
    return null;
  }

  boolean isAdmin(Room r, long empId) {
    return r.managerId == empId || r.chairmanIds.contains(empId) || r.admins.contains(empId)
        || "CHAIRMAN".equals(r.memberRoles.get(empId)) || "MANAGER".equals(r.memberRoles.get(empId));
  }

  /** Tells every session a room changed (client: CR → meetme.getOneConferenceRoom). */
  void roomChanged(Room r) throws JSONException {
    r.lastUpdateTime = server.state().now();
    server.sendDataChange(server.loggedIn(), "CR", "UPD", String.valueOf(r.roomId), null);
  }

  /** The members of the chat room a dynamic room belongs to (ChatStore), if any. */
  private Set<Long> chatRoomMembers(Room r) {
    ChatStore store = ChatStore.of(server);
    ChatStore.Room cr = store == null ? null : store.rooms.get(r.chatRoomId);
    return cr == null || cr.removed ? new LinkedHashSet<Long>() : cr.members;
  }

  /** Sessions of the room's chat members and of the given extra employee. */
  List<Session> audience(Room r, Long extra) {
    Set<Long> ids = new LinkedHashSet<Long>(r.chatMembers);
    ids.addAll(chatRoomMembers(r));
    if (extra != null) {
      ids.add(extra);
    }
    List<Session> out = new ArrayList<Session>();
    for (long id : ids) {
      out.addAll(server.sessionsOf(id));
    }
    return out;
  }

  void send(List<Session> to, String type, JSONObject data) throws JSONException {
    for (Session s : to) {
      s.event(type, data);
    }
  }

  // ---- lists ----

  private void listStatic(Request req) throws Exception {
    JSONArray list = new JSONArray();
    for (Room r : rooms.values()) {
      if ("STATIC".equals(r.type)) {
        list.put(view(r));
      }
    }
    req.ok(new JSONObject().put("dataList", list));
  }

  private void getOne(Request req) throws Exception {
    Room r = room(req);
    if (r != null) {
      req.ok(view(r));
    }
  }

  private void listUsers(Request req) throws Exception {
    Room r = room(req);
    if (r == null) {
      return;
    }
    JSONArray users = new JSONArray();
    for (JSONObject u : r.users.values()) {
      users.put(State.copy(u));
    }
    JSONObject d = new JSONObject();
    d.put("roomId", r.roomId);
    d.put("conferenceUserStatus", users);
    d.put("parties", r.users.size());
    d.put("locked", r.locked);
    d.put("allMute", r.allMute);
    req.ok(d);
  }

  // ---- room control (admins only) ----

  private Room adminRoom(Request req) throws Exception {
    Room r = room(req);
    if (r != null && !isAdmin(r, req.userId())) {
      req.fail(-2, "not an administrator of the room");
      return null;
    }
    return r;
  }

  private void lock(Request req, boolean locked) throws Exception {
    Room r = adminRoom(req);
    if (r == null) {
      return;
    }
    r.locked = locked;
    req.ok(null);
    JSONObject ev = new JSONObject().put("meetMe", String.valueOf(r.roomId)).put("status", locked);
    send(server.loggedIn(), "MeetMeLockEvent", ev);
  }

  private void muteAll(Request req, boolean mute) throws Exception {
    Room r = adminRoom(req);
    if (r == null) {
      return;
    }
    r.allMute = mute;
    List<String> nos = new ArrayList<String>();
    for (JSONObject u : r.users.values()) {
      // the administrators keep their voice
      if (!mute || !"true".equals(u.optString("admin"))) {
        u.put("muted", String.valueOf(mute));
        nos.add(u.getString("userNo"));
      }
    }
    req.ok(null);
    sendMute(r, nos, mute);
  }

  private void muteUser(Request req, boolean mute) throws Exception {
    Room r = adminRoom(req);
    if (r == null) {
      return;
    }
    JSONObject u = r.users.get(req.para.optString("userNo"));
    if (u == null) {
      req.fail(-3, "no such caller in the room");
      return;
    }
    u.put("muted", String.valueOf(mute));
    req.ok(null);
    sendMute(r, List.of(u.getString("userNo")), mute);
  }

  private void sendMute(Room r, List<String> userNos, boolean mute) throws JSONException {
    JSONObject ev = new JSONObject();
    ev.put("chatRoomId", r.chatRoomId);
    ev.put("meetMe", String.valueOf(r.roomId));
    ev.put("status", String.valueOf(mute));
    ev.put("userNum", String.join(",", userNos));
    send(audience(r, null), "MeetMeMuteEvent", ev);
  }

  private void kickUser(Request req) throws Exception {
    Room r = adminRoom(req);
    if (r == null) {
      return;
    }
    JSONObject u = r.users.get(req.para.optString("userNo"));
    if (u == null) {
      req.fail(-3, "no such caller in the room");
      return;
    }
    req.ok(null);
    leaveVoice(r, u);
    server.feature(SipRegistrar.class).kicked(r.roomId, u.getString("userNo"));
  }

  private void kickAll(Request req) throws Exception {
    Room r = adminRoom(req);
    if (r == null) {
      return;
    }
    req.ok(null);
    endRoom(r);
  }

  /** Everyone leaves the bridge, then the room ends (kick all / end). */
  void endRoom(Room r) throws JSONException {
    for (JSONObject u : new ArrayList<JSONObject>(r.users.values())) {
      leaveVoice(r, u);
      server.feature(SipRegistrar.class).kicked(r.roomId, u.getString("userNo"));
    }
    r.allMute = false;
    JSONObject ev = new JSONObject().put("meetMe", String.valueOf(r.roomId)).put("chatRoomId", r.chatRoomId);
    send(audience(r, null), "MeetMeEndEvent", ev);
  }

  // ---- joining ----

  private void verifyPin(Request req) throws Exception {
    Room r = room(req);
    if (r == null) {
      return;
    }
    String pin = req.para.optString("pinCode", "");
    String result = "fail";
    if (!pin.isEmpty() && pin.equals(r.adminPin)) {
      result = "admin";
      r.admins.add(req.userId());
    } else if (!pin.isEmpty() && pin.equals(r.pin)) {
      result = "member";
      r.verified.add(req.userId());
    }
    req.ok(new JSONObject().put("result", result));
  }

  private void memberList(Request req) throws Exception {
    Room r = room(req);
    if (r == null) {
      return;
    }
    Map<Long, String> roles = new LinkedHashMap<Long, String>();
    if (r.managerId > 0) {
      roles.put(r.managerId, "MANAGER");
    }
    for (long id : r.chairmanIds) {
      roles.putIfAbsent(id, "CHAIRMAN");
    }
    for (Map.Entry<Long, String> e : r.memberRoles.entrySet()) {
      roles.putIfAbsent(e.getKey(), e.getValue());
    }
    JSONArray out = new JSONArray();
    for (Map.Entry<Long, String> e : roles.entrySet()) {
      out.put(new JSONObject().put("employeeId", e.getKey()).put("role", e.getValue()));
    }
    req.ok(out);
  }

  /** Whether the user may enter the room: NONE rooms are open; others need a role or the PIN check. */
  private boolean mayEnter(Room r, long empId) {
    if (isAdmin(r, empId) || r.chatMembers.contains(empId) || chatRoomMembers(r).contains(empId)) {
      return true;
    }
    if (r.locked) {
      return false;
    }
    if ("PIN_CODE".equals(r.authType)) {
      return r.verified.contains(empId);
    }
    if ("MEMBER_COMPARE".equals(r.authType)) {
      return r.memberRoles.containsKey(empId);
    }
    return true;
  }

  private void joinChatRoom(Request req) throws Exception {
    String chatRoomId = req.para.optString("chatRoomId", "");
    Room r = roomOfChat(chatRoomId);
    if (r == null) {
      req.fail(-1, "conference chat room not found");
      return;
    }
    if (!mayEnter(r, req.userId())) {
      req.fail(-2, r.locked ? "room is locked" : "not verified for the room");
      return;
    }
    req.ok(null);
    if (r.chatMembers.add(req.userId())) {
      StubServer.log(TAG, "employee " + req.userId() + " joined chat of room " + r.roomId);
      roomChanged(r);
    }
    for (Session s : server.sessionsOf(req.userId())) {
      server.sendDataChange(List.of(s), "JoinChatRoom", "INS", r.chatRoomId, null);
    }
  }

  private void leaveConference(Request req) throws Exception {
    Room r = room(req);
    if (r == null) {
      return;
    }
    long me = req.userId();
    req.ok(null);
    for (JSONObject u : new ArrayList<JSONObject>(r.users.values())) {
      if (String.valueOf(me).equals(u.optString("callerDbId"))) {
        leaveVoice(r, u);
      }
    }
    if (r.chatMembers.remove(me)) {
      roomChanged(r);
    }
    r.admins.remove(me);
    r.verified.remove(me);
  }

  private void rename(Request req) throws Exception {
    Room r = room(req);
    if (r == null) {
      return;
    }
    String name = req.para.optString("name", "").trim();
    if (name.isEmpty()) {
      req.fail(-2, "empty name");
      return;
    }
    if (!"DYNAMIC".equals(r.type) && !isAdmin(r, req.userId())) {
      req.fail(-3, "not an administrator of the room");
      return;
    }
    r.name = name;
    req.ok(null);
    roomChanged(r);
  }

  /** The dynamic room of a chat room, made on first use (the caller manages it). */
  public Room dynamicRoom(String chatRoomId, String name, long siteId, long creatorId) throws JSONException {
    Room r = roomOfChat(chatRoomId);
    if (r != null) {
      return r;
    }
    State state = server.state();
    r = new Room();
    r.roomId = state.newId();
    r.type = "DYNAMIC";
    r.authType = "NONE";
    r.roomNo = String.valueOf(nextDynamicNo++);
    r.name = name == null || name.isEmpty() ? "Conference " + r.roomNo : name;
    r.siteId = siteId > 0 ? siteId : 1;
    r.chatRoomId = chatRoomId == null || chatRoomId.isEmpty() ? chatJid(state, r.roomId) : chatRoomId;
    r.managerId = creatorId;
    r.chatMembers.add(creatorId);
    r.lastUpdateTime = state.now();
    rooms.put(r.roomId, r);
    StubServer.log(TAG, "dynamic room " + r.roomId + " (" + r.roomNo + ") for " + r.chatRoomId);
    return r;
  }

  private void findDynamic(Request req) throws Exception {
    String chatRoomId = req.para.optString("chatRoomId", "");
    if (chatRoomId.isEmpty()) {
      req.fail(-1, "no chat room");
      return;
    }
    Room r = dynamicRoom(chatRoomId, req.para.optString("name", ""), parseLong(req.para.optString("siteId"), 1), req.userId());
    r.chatMembers.add(req.userId());
    req.ok(new JSONObject().put("conferenceRoom", view(r)));
  }

  /** The PBX calls the user's devices back and puts the answered call into the chat room's conference. */
  private void joinConference(Request req) throws Exception {
    String chatRoomId = req.para.optString("chatRoomId", "");
    if (chatRoomId.isEmpty() || req.para.optString("callerDeviceIds", "").isEmpty()) {
      req.fail(-1, "missing chat room or device");
      return;
    }
    Room r = roomOfChat(chatRoomId);
    if (r == null) {
      r = dynamicRoom(chatRoomId, req.para.optString("name", ""), parseLong(req.para.optString("siteId"), 1), req.userId());
    }
    if (!mayEnter(r, req.userId())) {
      req.fail(-2, "room is locked");
      return;
    }
    r.chatMembers.add(req.userId());
    req.ok(null);
    String device = State.parseList(req.para.getString("callerDeviceIds")).get(0);
    joinVoice(r, req.user(), null, "SIP/" + device + "-" + Long.toHexString(server.state().now() & 0xffffff));
  }

  static long parseLong(String s, long def) {
    try {
      return Long.parseLong(s.trim());
    } catch (Exception e) {
      return def;
    }
  }

  // ---- the bridge ----

  /** An employee's call enters the room: MeetMeJoinEvent to the room's chat members and to him. */
  public JSONObject joinVoice(Room r, JSONObject emp, String sipCallId, String channel) throws JSONException {
    long empId = emp.getLong("id");
    JSONObject u = new JSONObject();
    String userNo = String.valueOf(r.nextUserNo++);
    u.put("userNo", userNo);
    u.put("callerIdNumber", emp.optString("ext"));
    u.put("callerIdNumberSite", String.valueOf(emp.optLong("siteId", r.siteId)));
    u.put("callerIdName", emp.optString("dispName"));
    u.put("channelName", channel);
    u.put("admin", String.valueOf(isAdmin(r, empId)));
    u.put("monitor", "false");
    u.put("muted", String.valueOf(r.allMute && !isAdmin(r, empId)));
    u.put("request", "false");
    u.put("talking", "false");
    u.put("joinedTime", String.valueOf(server.state().now()));
    u.put("callerDbId", String.valueOf(empId));
    u.put("callerType", "EMPLOYEE");
    u.put("callerJid", emp.getString("jid"));
    return join(r, u, sipCallId, empId);
  }

  /** A caller from outside (a phone number) enters the room. */
  public JSONObject joinNumber(Room r, String number, String sipCallId) throws JSONException {
    JSONObject u = new JSONObject();
    String userNo = String.valueOf(r.nextUserNo++);
    u.put("userNo", userNo);
    u.put("callerIdNumber", number);
    u.put("callerIdNumberSite", String.valueOf(r.siteId));
    u.put("callerIdName", number);
    u.put("channelName", "SIP/trunk-" + Long.toHexString(server.state().now() & 0xffffff));
    u.put("admin", "false");
    u.put("monitor", "false");
    u.put("muted", String.valueOf(r.allMute));
    u.put("request", "false");
    u.put("talking", "false");
    u.put("joinedTime", String.valueOf(server.state().now()));
    u.put("callerDbId", "");
    u.put("callerType", "TRUNK");
    u.put("callerJid", "");
    return join(r, u, sipCallId, null);
  }

  private JSONObject join(Room r, JSONObject u, String sipCallId, Long empId) throws JSONException {
    r.users.put(u.getString("userNo"), u);
    JSONObject ev = State.copy(u);
    ev.put("meetMe", String.valueOf(r.roomId));
    ev.put("chatRoomId", r.chatRoomId);
    ev.put("roomNo", r.roomNo);
    ev.put("roomName", r.name);
    ev.put("channel", u.getString("channelName"));
    if (sipCallId != null) {
      ev.put("sipCallId", sipCallId);
    }
    send(audience(r, empId), "MeetMeJoinEvent", ev);
    if ("STATIC".equals(r.type)) {
      roomChanged(r);
    }
    StubServer.log(TAG, u.optString("callerIdName") + " joined room " + r.roomId + " as " + u.getString("userNo"));
    return u;
  }

  /** A caller leaves the bridge: MeetMeLeaveEvent. */
  void leaveVoice(Room r, JSONObject u) throws JSONException {
    r.users.remove(u.getString("userNo"));
    JSONObject ev = new JSONObject();
    ev.put("callerType", u.getString("callerType"));
    ev.put("chatRoomId", r.chatRoomId);
    ev.put("meetMe", String.valueOf(r.roomId));
    ev.put("userNum", u.getString("userNo"));
    ev.put("callerIdNum", u.getString("callerIdNumber"));
    ev.put("callerIdNumberSite", u.getString("callerIdNumberSite"));
    if (!u.optString("callerJid").isEmpty()) {
      ev.put("callerJid", u.getString("callerJid"));
    }
    if (!u.optString("callerDbId").isEmpty()) {
      ev.put("callerDbId", u.getString("callerDbId"));
    }
    Long empId = u.optString("callerDbId").isEmpty() ? null : Long.valueOf(u.getString("callerDbId"));
    send(audience(r, empId), "MeetMeLeaveEvent", ev);
    if (r.users.isEmpty()) {
      r.allMute = false;
    }
    if ("STATIC".equals(r.type)) {
      roomChanged(r);
    }
  }

  /** One caller's call leaves the room (hang-up of a conference call). */
  public void leaveUser(long roomId, String userNo) throws JSONException {
    Room r = rooms.get(roomId);
    JSONObject u = r == null ? null : r.users.get(userNo);
    if (u != null) {
      leaveVoice(r, u);
    }
  }

  /** The client's view of a room, for the call-control events of PhoneActions. */
  public JSONObject roomView(Room r) throws JSONException {
    return view(r);
  }
}
