/*
 * Stand-in for the UC server's phone side and for the PBX behind it (client: WebAgent
 * employee.getSipAccount / updateLoginSite / updateLoginSip / makeCall / hangupCall, phone.*,
 * device.*; WebConnectionListener.sipAccountResult, PhoneAgent.onTwoStepTransfer / onInvite*,
 * DataChangeEventManager CALL_PARKED, OutboundFilterDialog, FreeSeatingSelectionDialog). The SIP
 * account it hands out points at this machine (127.0.0.1 by default) and at the registrar
 * SipRegistrar, through which the SIP stand-in stubs/pjsua2 places the soft phone's calls. Call
 * control acts on those calls there (park and transfer end the user's calls, three-way and
 * conference invites move them onto the bridge); desk-phone calls are not placed: it checks what it
 * can, answers as the client reads it and sends the events the client expects. Seed section
 * "phone": SIP server, parking lots, black lists and free seats. Free seating binds a desk phone
 * only under the Voice licence, which this server does not grant: a seat request is refused.
 */
package stubserver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneActions implements Feature {
  private static final String TAG = "PhoneActions";
  /** Ring time of the stand-in PBX before a call counts as not answered (seconds). */
  static final int RING_SECONDS = 5;

  private StubServer server;
  private JSONObject sip;
  /** SIP passwords handed out, by SIP user name */
  private final Map<String, String> sipPasswords = new HashMap<String, String>();
  /** per session: loginSiteId, loginSip */
  private final Map<Session, JSONObject> sessionPhone = new HashMap<Session, JSONObject>();
  /** {number, reason, updateUserDispName, lastUpdateTime} by number */
  private final Map<String, JSONObject> outboundBlacklist = new LinkedHashMap<String, JSONObject>();
  private final Map<String, JSONObject> inboundBlacklist = new LinkedHashMap<String, JSONObject>();
  /** hard-phone calls by apiCallRefId */
  private final Map<String, JSONObject> calls = new LinkedHashMap<String, JSONObject>();
  /** free seats: {deviceId, label, siteId, ownerId?} */
  private final List<JSONObject> seats = new ArrayList<JSONObject>();
  private int nextParkingSpace;
  private int parkingFirst;
  private int parkingLast;
  private int outboundCheckDays;

  @Override
  public void install(StubServer server) {
    this.server = server;
    try {
      load(server.state());
    } catch (Exception e) {
      throw new IllegalStateException("phone seed: " + e, e);
    }
    server.action("employee.getSipAccount", this::sipAccount);
    server.action("employee.updateLoginSite", this::updateLoginSite);
    server.action("employee.updateLoginSip", this::updateLoginSip);
    server.action("phone.checkRecentCallRecords", this::checkRecentCallRecords);
    server.action("phone.addPhoneNumToOutboundBlackList", req -> addToBlacklist(req, outboundBlacklist));
    server.action("phone.addPhoneNumToBlackList", req -> addToBlacklist(req, inboundBlacklist));
    server.action("phone.makeTwoStepTransfer", this::twoStepTransfer);
    server.action("phone.parkCall", this::parkCall);
    server.action("phone.makeThreeWayCalling", this::threeWayCalling);
    server.action("phone.makeInviteConference", this::inviteConference);
    server.action("employee.makeCall", this::makeCall);
    server.action("employee.hangupCall", this::hangupCall);
    server.action("device.fetchFreeSeatingList", this::freeSeatingList);
    server.action("device.requestFreeSeating", this::requestFreeSeating);
    server.action("device.cancelFreeSeating", this::cancelFreeSeating);
    LoginActions login = server.feature(LoginActions.class);
    if (login != null) {
      login.addSessionEnd((s, empId) -> sessionPhone.remove(s));
    }
  }

  private void load(State state) throws JSONException {
    JSONObject sec = state.seed().optJSONObject("phone");
    if (sec == null) {
      sec = new JSONObject();
    }
    sip = sec.optJSONObject("sip") != null ? sec.getJSONObject("sip") : new JSONObject();
    parkingFirst = sec.optInt("parkingFirst", 6201);
    parkingLast = sec.optInt("parkingLast", 6220);
    nextParkingSpace = parkingFirst;
    outboundCheckDays = sec.optInt("outboundCheckDays", 30);
    long now = state.now();
    for (int k = 0; k < 2; k++) {
      Map<String, JSONObject> list = k == 0 ? outboundBlacklist : inboundBlacklist;
      for (JSONObject b : State.list(sec, k == 0 ? "outboundBlacklist" : "inboundBlacklist")) {
        JSONObject by = state.employee(b.optLong("updateUserId", 0));
        list.put(b.getString("number"), entry(b.getString("number"), b.optString("reason"),
            by == null ? "admin" : by.optString("dispName"), now - b.optLong("daysAgo", 1) * 86400000L));
      }
    }
    for (JSONObject s : State.list(sec, "freeSeats")) {
      seats.add(s);
    }
  }

  private static JSONObject entry(String number, String reason, String by, long time) throws JSONException {
    JSONObject e = new JSONObject();
    e.put("number", number);
    e.put("reason", reason);
    e.put("updateUserDispName", by);
    e.put("lastUpdateTime", String.valueOf(time));
    return e;
  }

  // ---- SIP account and site ----

  /** The user's SIP user name on a site: his soft-phone device there, else his extension. */
  static String sipUserName(JSONObject emp, long siteId) throws JSONException {
    for (JSONObject site : State.list(emp, "deviceInfos")) {
      if (site.optLong("siteId") == siteId) {
        for (JSONObject d : State.list(site, "deviceInfos")) {
          if (d.optInt("deviceType", 0) != 0) {
            return d.getString("deviceId");
          }
        }
      }
    }
    return emp.optString("ext");
  }

  private boolean mySite(Request req, long siteId) throws JSONException {
    return FaxActions.mySite(req.state(), req.user(), siteId);
  }

  private JSONObject phoneOf(Session s) {
    return sessionPhone.computeIfAbsent(s, k -> new JSONObject());
  }

  private void sipAccount(Request req) throws Exception {
    long siteId = ConferenceActions.parseLong(req.para.optString("siteId"), -1);
    if (!mySite(req, siteId)) {
      req.fail(-1, "site " + siteId + " is not one of the user's sites");
      return;
    }
    String user = sipUserName(req.user(), siteId);
    String password = sipPasswords.computeIfAbsent(user, k -> UUID.randomUUID().toString().substring(0, 12));
    String host = sip.optString("server", InetAddress.getLoopbackAddress().getHostAddress());
    JSONObject d = new JSONObject();
    d.put("userName", user);
    d.put("password", password);
    d.put("server", host);
    d.put("externalIp", sip.optString("externalIp", host));
    d.put("port", sip.optLong("port", 5060));
    d.put("tlsPort", server.feature(SipRegistrar.class).port());
    if (sip.has("externalPort")) {
      d.put("externalPort", sip.getLong("externalPort"));
    }
    req.ok(null);
    req.session.event("SipAccountInfoEvent", d);
    StubServer.log(TAG, "SIP account " + user + "@" + host + " for employee " + req.userId());
  }

  private void updateLoginSite(Request req) throws Exception {
    long siteId = ConferenceActions.parseLong(req.para.optString("loginSiteId"), -1);
    if (!mySite(req, siteId)) {
      req.fail(-1, "site " + siteId + " is not one of the user's sites");
      return;
    }
    phoneOf(req.session).put("loginSiteId", siteId);
    req.ok(null);
  }

  private void updateLoginSip(Request req) throws Exception {
    String loginSip = req.para.optString("loginSip", "");
    boolean mine = false;
    JSONArray sites = DirectoryActions.mySiteList(req.state(), req.user());
    for (int i = 0; i < sites.length(); i++) {
      mine |= loginSip.equals(sipUserName(req.user(), sites.getJSONObject(i).getLong("id")));
    }
    if (!mine) {
      req.fail(-1, "not the user's SIP account");
      return;
    }
    phoneOf(req.session).put("loginSip", loginSip);
    req.ok(null);
  }

  /** The SIP user the session registered (else the user's SIP user on his site). */
  String loginSip(Session s) throws JSONException {
    JSONObject p = sessionPhone.get(s);
    if (p != null && p.has("loginSip")) {
      return p.getString("loginSip");
    }
    JSONObject emp = server.state().employee(s.employeeId);
    return sipUserName(emp, emp.optLong("siteId", 1));
  }

  // ---- outbound filter and black lists ----

  private void checkRecentCallRecords(Request req) throws Exception {
    String number = req.para.optString("phoneNum", "").trim();
    if (number.isEmpty()) {
      req.fail(-2, "empty number");
      return;
    }
    JSONObject d = new JSONObject();
    JSONObject black = outboundBlacklist.get(number);
    if (black != null) {
      d.put("blackList", State.copy(black));
    }
    VoiceMailActions voice = server.feature(VoiceMailActions.class);
    JSONArray recent = voice == null ? new JSONArray()
        : voice.recentCallsTo(number, req.state().now() - outboundCheckDays * 86400000L);
    d.put("contactRecordSize", recent.length());
    d.put("contactRecords", recent);
    req.ok(d);
  }

  private void addToBlacklist(Request req, Map<String, JSONObject> list) throws Exception {
    String number = req.para.optString("phoneNum", "").trim();
    String reason = req.para.optString("reason", "").trim();
    JSONObject perm = req.state().settings.optJSONObject("permission");
    JSONObject own = req.user().optJSONObject("permission");
    boolean allowed = own != null && own.has("addToInboundBlacklist") ? own.optBoolean("addToInboundBlacklist")
        : perm == null || perm.optBoolean("addToInboundBlacklist", true);
    if (list == inboundBlacklist && !allowed) {
      req.fail(-500, "no permission");
    } else if (number.isEmpty()) {
      req.fail(-2, "empty number");
    } else if (reason.isEmpty()) {
      req.fail(-3, "empty reason");
    } else if (reason.length() > 100) {
      req.fail(-4, "reason too long");
    } else if (list.containsKey(number)) {
      req.fail(-5, "number exists");
    } else {
      list.put(number, entry(number, reason, req.user().optString("dispName"), req.state().now()));
      req.ok(new JSONObject().put("blockNumber", number));
      StubServer.log(TAG, (list == inboundBlacklist ? "inbound" : "outbound") + " black list + " + number);
    }
  }

  // ---- call control ----

  private static boolean hasCallIds(JSONObject p, String... keys) {
    for (String k : keys) {
      if (p.optString(k, "").isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /** The PBX joins the far ends of the user's two calls and ends his calls. */
  private void twoStepTransfer(Request req) throws Exception {
    if (!hasCallIds(req.para, "sipCallId1", "sipCallId2")
        || req.para.getString("sipCallId1").equals(req.para.getString("sipCallId2"))) {
      req.fail(-1, "two different calls needed");
      return;
    }
    req.ok(null);
    server.feature(SipRegistrar.class).transfer(loginSip(req.session), req.para.getString("sipCallId1"), req.para.getString("sipCallId2"));
  }

  /** The call goes to the next free parking space and leaves the user's phone; his sessions get CALL_PARKED. */
  private void parkCall(Request req) throws Exception {
    if (!hasCallIds(req.para, "sipCallId1")) {
      req.fail(-1, "no call");
      return;
    }
    int space = nextParkingSpace;
    nextParkingSpace = nextParkingSpace >= parkingLast ? parkingFirst : nextParkingSpace + 1;
    req.ok(null);
    SipRegistrar sip = server.feature(SipRegistrar.class);
    JSONObject party = sip.party(req.para.getString("sipCallId1"));
    JSONObject extra = new JSONObject();
    extra.put("deviceId", loginSip(req.session));
    extra.put("parkingSpace", String.valueOf(space));
    if (party != null) {
      extra.put("callerIdNum", party.getString("number"));
      extra.put("callerIdName", party.getString("name"));
    }
    server.sendDataChange(server.sessionsOf(req.userId()), "CALL_PARKED", "", "empid_" + req.userId(), extra);
    sip.takeAway(loginSip(req.session), req.para.getString("sipCallId1"));
  }

  /** Room event extra: sipCallId?, roomId, roomName, roomNo, chatRoomId (all strings). */
  private JSONObject roomExtra(ConferenceActions.Room r, String sipCallId) throws JSONException {
    JSONObject extra = new JSONObject();
    if (sipCallId != null && !sipCallId.isEmpty()) {
      extra.put("sipCallId", sipCallId);
    }
    extra.put("roomId", String.valueOf(r.roomId));
    extra.put("roomName", r.name);
    extra.put("roomNo", r.roomNo);
    extra.put("chatRoomId", r.chatRoomId);
    return extra;
  }

  private long siteOf(Session s, JSONObject emp) {
    JSONObject p = sessionPhone.get(s);
    return p != null && p.has("loginSiteId") ? p.optLong("loginSiteId") : emp.optLong("siteId", 1);
  }

  /**
   * The user's calls and the named parties (jids "a,b") meet in the dynamic conference room of
   * the chat room (a new one when none is given): THREE_WAY_CALLING to the user, MeetMe joins to
   * the room; his first call moves onto the bridge, the far ends of both calls join it, his second
   * call ends.
   */
  private void threeWayCalling(Request req) throws Exception {
    ConferenceActions conf = server.feature(ConferenceActions.class);
    List<String> jids = State.parseList(req.para.optString("jids", ""));
    if (conf == null || (jids.isEmpty() && !hasCallIds(req.para, "sipCallId1", "sipCallId2"))) {
      req.fail(-1, "no parties");
      return;
    }
    JSONObject me = req.user();
    String chatRoomId = req.para.optString("chatRoomId", "");
    ConferenceActions.Room r = conf.dynamicRoom(chatRoomId, me.optString("dispName") + " 3-way", siteOf(req.session, me), req.userId());
    req.ok(null);
    String sipCallId = req.para.optString("sipCallId1", null);
    server.sendDataChange(server.sessionsOf(req.userId()), "THREE_WAY_CALLING", "", String.valueOf(r.roomId), roomExtra(r, sipCallId));
    JSONObject u = conf.joinVoice(r, me, sipCallId, "SIP/" + loginSip(req.session) + "-" + Long.toHexString(req.time & 0xffffff));
    SipRegistrar sip = server.feature(SipRegistrar.class);
    List<Long> joined = new ArrayList<Long>(List.of(req.userId()));
    joined.add(sip.toRoom(r, sipCallId, u));
    joined.add(sip.toRoom(r, req.para.optString("sipCallId2", null), null));
    for (String jid : jids) {
      JSONObject emp = req.state().employeeByJid(jid);
      if (emp != null && !joined.contains(emp.getLong("id"))) {
        r.chatMembers.add(emp.getLong("id"));
        conf.joinVoice(r, emp, null, "SIP/" + sipUserName(emp, emp.optLong("siteId", 1)) + "-" + Long.toHexString(req.state().now() & 0xffffff));
      } else if (emp == null && jid.endsWith("@phonenumber")) {
        conf.joinNumber(r, jid.substring(0, jid.indexOf('@')), null);
      }
    }
  }

  /** The user's call is moved into the chat room's conference with its far end: INVITE_CONFERENCE and the MeetMe joins. */
  private void inviteConference(Request req) throws Exception {
    ConferenceActions conf = server.feature(ConferenceActions.class);
    String chatRoomId = req.para.optString("chatRoomId", "");
    if (conf == null || chatRoomId.isEmpty()) {
      req.fail(-1, "no chat room");
      return;
    }
    JSONObject me = req.user();
    ConferenceActions.Room r = conf.roomOfChat(chatRoomId);
    if (r == null) {
      r = conf.dynamicRoom(chatRoomId, "", siteOf(req.session, me), req.userId());
    }
    if (r.locked && !conf.isAdmin(r, req.userId())) {
      req.fail(-2, "room is locked");
      return;
    }
    req.ok(null);
    String sipCallId = req.para.optString("sipCallId1", null);
    server.sendDataChange(server.sessionsOf(req.userId()), "INVITE_CONFERENCE", "", String.valueOf(r.roomId), roomExtra(r, sipCallId));
    r.chatMembers.add(req.userId());
    JSONObject u = conf.joinVoice(r, me, sipCallId, "SIP/" + loginSip(req.session) + "-" + Long.toHexString(req.time & 0xffffff));
    server.feature(SipRegistrar.class).toRoom(r, sipCallId, u);
  }

  // ---- hard phone ----

  /** The user's devices on a site (deviceInfos). */
  private static List<String> devicesOf(JSONObject emp, long siteId) throws JSONException {
    List<String> out = new ArrayList<String>();
    for (JSONObject site : State.list(emp, "deviceInfos")) {
      if (site.optLong("siteId") == siteId) {
        for (JSONObject d : State.list(site, "deviceInfos")) {
          out.add(d.getString("deviceId"));
        }
      }
    }
    return out;
  }

  /**
   * The PBX rings the user's devices and then the destination (a number, an extension, an
   * employee or a meet-me room). Nobody answers here except the conference bridge; the call ends
   * with employee.hangupCall.
   */
  private void makeCall(Request req) throws Exception {
    State state = req.state();
    JSONObject me = req.user();
    long mySiteId = ConferenceActions.parseLong(req.para.optString("mySiteId"), -1);
    List<String> devices = State.parseList(req.para.optString("callerDeviceIds", ""));
    List<String> mine = devicesOf(me, mySiteId);
    if (devices.isEmpty() || !mine.containsAll(devices)) {
      req.fail(-1, "caller device not found");
      return;
    }
    JSONObject callee = null;
    String dest = req.para.optString("destNumber", "").trim();
    if (req.para.has("calleeEmplopyeeId")) {
      callee = state.employee(req.para.optLong("calleeEmplopyeeId", -1));
      if (callee == null) {
        req.fail(-2, "employee not found");
        return;
      }
      dest = callee.optString("ext");
    } else if (dest.isEmpty()) {
      req.fail(-2, "empty number");
      return;
    } else {
      callee = state.employeeByExt(dest);
    }
    JSONObject call = new JSONObject();
    String ref = "call-" + state.newId();
    call.put("ref", ref);
    call.put("callerId", req.userId());
    call.put("siteId", mySiteId);
    call.put("dest", dest);
    call.put("start", state.now());
    if (callee != null) {
      call.put("calleeId", callee.getLong("id"));
    }
    if (outboundBlacklist.containsKey(dest)) {
      VoiceMailActions voice = server.feature(VoiceMailActions.class);
      if (voice != null) {
        voice.callEnded(me, mySiteId, dest, null, state.now(), 0, VoiceMailActions.IN_BLOCK_LIST);
      }
      req.fail(-3, "number " + dest + " is in the outbound black list");
      return;
    }
    ConferenceActions conf = server.feature(ConferenceActions.class);
    ConferenceActions.Room room = conf == null ? null : conf.roomByDialNumber(dest);
    if (room != null && room.locked && !conf.isAdmin(room, req.userId())) {
      req.fail(-4, "conference room " + room.roomNo + " is locked");
      return;
    }
    calls.put(ref, call);
    req.ok(new JSONObject().put("apiCallRefId", ref));
    if (room != null) {
      call.put("roomId", room.roomId);
      JSONObject u = conf.joinVoice(room, me, null, "SIP/" + devices.get(0) + "-" + Long.toHexString(state.now() & 0xffffff));
      call.put("userNo", u.getString("userNo"));
    }
    StubServer.log(TAG, "hard-phone call " + ref + " " + devices + " -> " + dest);
  }

  private void hangupCall(Request req) throws Exception {
    JSONObject call = calls.get(req.para.optString("callRefId", ""));
    if (call == null || call.getLong("callerId") != req.userId()) {
      req.fail(-1, "no such call");
      return;
    }
    calls.remove(call.getString("ref"));
    req.ok(null);
    if (call.has("roomId")) {
      server.feature(ConferenceActions.class).leaveUser(call.getLong("roomId"), call.getString("userNo"));
      return;
    }
    VoiceMailActions voice = server.feature(VoiceMailActions.class);
    if (voice != null) {
      JSONObject callee = call.has("calleeId") ? req.state().employee(call.getLong("calleeId")) : null;
      int result = callee != null && req.state().now() - call.getLong("start") > RING_SECONDS * 1000L
          ? VoiceMailActions.NO_ANSWERED : VoiceMailActions.CANCELED_CALLER_HANGUP;
      voice.callEnded(req.user(), call.getLong("siteId"), call.getString("dest"), callee, call.getLong("start"),
          RING_SECONDS, result);
    }
  }

  // ---- free seating ----

  private void freeSeatingList(Request req) throws Exception {
    long siteId = req.para.optLong("mySiteId", -1);
    JSONArray list = new JSONArray();
    for (JSONObject s : seats) {
      if (s.optLong("siteId", 1) != siteId) {
        continue;
      }
      JSONObject o = new JSONObject().put("deviceId", s.getString("deviceId"));
      if (s.has("label")) {
        o.put("label", s.getString("label"));
      }
      if (s.has("ownerId")) {
        JSONObject owner = req.state().employee(s.getLong("ownerId"));
        o.put("ownerId", s.getLong("ownerId"));
        o.put("ownerDispName", owner == null ? "" : owner.optString("dispName"));
      }
      list.put(o);
    }
    req.ok(new JSONObject().put("freeSeatingSize", list.length()).put("freeSeatingList", list));
  }

  private void requestFreeSeating(Request req) throws Exception {
    long siteId = req.para.optLong("mySiteId", -1);
    String deviceId = req.para.optString("deviceId", "");
    JSONObject seat = null;
    for (JSONObject s : seats) {
      if (s.optLong("siteId", 1) == siteId && s.getString("deviceId").equals(deviceId)) {
        seat = s;
      }
    }
    if (seat == null) {
      req.fail(-1, "no such seat");
    } else {
      // a seat is bound only under the Voice licence, which this server does not grant
      req.fail(-5, "no licence");
    }
  }

  private void cancelFreeSeating(Request req) throws Exception {
    long siteId = req.para.optLong("mySiteId", -1);
    boolean had = false;
    for (JSONObject s : seats) {
      if (s.optLong("ownerId", -1) == req.userId() && s.optLong("siteId", 1) == siteId) {
        s.remove("ownerId");
        had = true;
      }
    }
    if (!had) {
      req.fail(-1, "no seat held");
      return;
    }
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "DEVICE_INFO", "UPD", "", null);
  }
}
