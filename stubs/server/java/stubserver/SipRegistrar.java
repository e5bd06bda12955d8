/*
 * Stand-in for the PBX's SIP side that the soft phones reach: registrar and call routing (client:
 * SipPhoneService's registrar "sip:<realm>:<tlsPort>;transport=tls", SipAccount / SipCall through
 * the pjsua2 stand-in stubs/pjsua2). It listens on the SIP account's TLS port (seed
 * "phone.sip.tlsPort", 5061; a free port when that one is taken: PhoneActions hands out the real
 * one) and speaks the pjsua2 stand-in's line protocol instead of SIP over TLS. From a phone:
 * "REGISTER <user> <transportPort> <expiry>" (answered "200 REGISTER <expiry>" or "404 REGISTER"),
 * "INVITE <Call-ID> <number>", "200 <Call-ID>" (it answered a call), "BYE <Call-ID>". To a phone:
 * "INVITE <number> <BL_INFO>" (a call for it, answered "180 Ringing <Call-ID>"), "180 <Call-ID>"
 * (the callee rings), "200 <Call-ID>" (the callee answered), "BYE <Call-ID>". A meet-me number
 * joins the room's bridge (ConferenceActions); the extension of another registered phone rings it;
 * the far end of any other number answers (the pjsua2 stand-in's timing), and the call leaves a
 * call record when it ends (VoiceMailActions). PhoneActions' call control (park, transfer,
 * three-way, conference invite) and ConferenceActions' kicks end or move calls here.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SipRegistrar implements Feature {
  private static final String TAG = "SipRegistrar";

  /** One phone's connection and the SIP user registered on it. */
  static final class Phone {
    final PrintWriter out;
    String user;
    JSONObject emp;
    long siteId;
    /** calls sent to the phone, waiting for its "180 Ringing <Call-ID>" */
    final LinkedList<Leg> ringing = new LinkedList<Leg>();

    Phone(PrintWriter out) {
      this.out = out;
    }

    void send(String line) {
      out.print(line + "\r\n");
      out.flush();
    }
  }

  /** One call between a phone and the PBX. */
  static final class Leg {
    Phone phone;
    String callId;
    boolean outgoing;
    /** the other party's number: the dialled one, or the caller's extension */
    String number;
    long start;
    /** when the far end answered, 0 not yet */
    long answered;
    /** the other phone's leg, when the PBX joined two phones */
    Leg peer;
    /** a call to a number the far end answered: recorded when it ends */
    boolean record;
    Long roomId;
    String userNo;
  }

  private StubServer server;
  private ServerSocket listener;
  /** phones by registered SIP user */
  private final Map<String, Phone> registered = new HashMap<String, Phone>();
  /** calls by Call-ID */
  private final Map<String, Leg> legs = new HashMap<String, Leg>();

  @Override
  public void install(StubServer server) {
    this.server = server;
    JSONObject sip = server.state().seed().optJSONObject("phone");
    sip = sip == null ? null : sip.optJSONObject("sip");
    int port = sip == null ? 5061 : sip.optInt("tlsPort", 5061);
    try {
      InetAddress host = InetAddress.getByName(server.host());
      try {
        listener = new ServerSocket(port, 50, host);
      } catch (IOException e) {
        listener = new ServerSocket(0, 50, host);
      }
    } catch (IOException e) {
      throw new IllegalStateException("SIP registrar: " + e, e);
    }
    Thread t = new Thread(this::accept, "stub-sip-registrar");
    t.setDaemon(true);
    t.start();
    StubServer.log(TAG, "SIP registrar (pjsua2 stand-in line protocol) on " + server.host() + ":" + port());
  }

  int port() {
    return listener.getLocalPort();
  }

  void close() {
    try {
      listener.close();
    } catch (IOException ignore) {
    }
  }

  private void accept() {
    while (!listener.isClosed()) {
      try {
        Socket s = listener.accept();
        Thread t = new Thread(() -> serve(s), "stub-sip-phone");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void serve(Socket socket) {
    Phone p = null;
    try (Socket s = socket;
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
      p = new Phone(new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null) {
        synchronized (server.state()) {
          line(p, line.trim().split("\\s+"));
        }
      }
    } catch (IOException | JSONException | RuntimeException e) {
      StubServer.log(TAG, "phone connection: " + e);
    }
    if (p == null) {
      return;
    }
    synchronized (server.state()) {
      registered.remove(p.user, p);
      for (Leg l : new ArrayList<Leg>(legs.values())) {
        if (l.phone == p) {
          try {
            end(l, false);
          } catch (JSONException e) {
            StubServer.log(TAG, "call end: " + e);
          }
        }
      }
    }
  }

  /**
   * Each message is one whitespace-split text line, not a SIP request with a start line, headers
   * and a body. A line of fewer than two words, or one with an unknown first word, is dropped with
   * no reply, where a SIP server answers an unknown method with an error status.
   */
  private void line(Phone p, String[] a) throws JSONException {
    if (a.length < 2) {
      return;
    }
    if ("REGISTER".equals(a[0]) && a.length > 3) {
      register(p, a[1], Long.parseLong(a[3]));
    } else if ("INVITE".equals(a[0]) && a.length > 2) {
      invite(p, a[1], a[2]);
    } else if ("180".equals(a[0]) && a.length > 2) {
      // the phone rings a call sent to it
      Leg in = p.ringing.poll();
      if (in != null) {
        in.callId = a[2];
        legs.put(in.callId, in);
        if (in.peer == null) {
          end(in, true);
        }
      }
    } else if ("200".equals(a[0])) {
      Leg in = legs.get(a[1]);
      if (in != null && in.peer != null && in.answered == 0) {
        in.answered = in.peer.answered = server.state().now();
        in.peer.phone.send("200 " + in.peer.callId);
      }
    } else if ("BYE".equals(a[0])) {
      end(legs.get(a[1]), false);
    } else if (a[0].matches("[3-6]\\d\\d")) {
      // the phone could not take a call sent to it
      Leg in = p.ringing.poll();
      if (in != null && in.peer != null) {
        end(in.peer, true);
      }
    }
  }

  /**
   * REGISTER here carries no credentials and gets no authentication challenge: any user name that
   * matches an employee's SIP user name or extension is accepted.
   */
  private void register(Phone p, String user, long expiry) throws JSONException {
    for (JSONObject e : server.state().employees.values()) {
      for (JSONObject site : State.list(e, "deviceInfos")) {
        if (p.emp == null && user.equals(PhoneActions.sipUserName(e, site.optLong("siteId")))) {
          p.emp = e;
          p.siteId = site.optLong("siteId");
        }
      }
      if (p.emp == null && user.equals(e.optString("ext"))) {
        p.emp = e;
        p.siteId = e.optLong("siteId", 1);
      }
    }
    if (p.emp == null) {
      p.send("404 REGISTER");
      return;
    }
    p.user = user;
    if (expiry > 0) {
      registered.put(user, p);
    } else {
      registered.remove(user, p);
    }
    p.send("200 REGISTER " + expiry);
    StubServer.log(TAG, (expiry > 0 ? "registered " : "unregistered ") + user);
  }

  private void invite(Phone p, String callId, String number) throws JSONException {
    if (p.emp == null) {
      p.send("BYE " + callId);
      return;
    }
    Leg leg = new Leg();
    leg.phone = p;
    leg.callId = callId;
    leg.outgoing = true;
    leg.number = number;
    leg.start = server.state().now();
    legs.put(callId, leg);
    StubServer.log(TAG, p.user + " calls " + number + " (" + callId + ")");
    ConferenceActions conf = server.feature(ConferenceActions.class);
    ConferenceActions.Room room = conf == null ? null : conf.roomByDialNumber(number);
    if (room != null) {
      if (room.locked && !conf.isAdmin(room, p.emp.getLong("id"))) {
        end(leg, true);
        return;
      }
      JSONObject u = conf.joinVoice(room, p.emp, callId, channel(p.user));
      leg.roomId = room.roomId;
      leg.userNo = u.getString("userNo");
      return;
    }
    JSONObject callee = server.state().employeeByExt(number);
    Phone to = null;
    for (Phone q : registered.values()) {
      if (q != p && (q.user.equals(number) || q.emp == callee)) {
        to = q;
      }
    }
    if (to == null) {
      leg.answered = leg.start + 1000;
      leg.record = true;
      return;
    }
    Leg in = new Leg();
    in.phone = to;
    in.number = p.emp.optString("ext");
    in.start = leg.start;
    in.peer = leg;
    leg.peer = in;
    to.ringing.add(in);
    to.send("INVITE " + in.number + " BL_CALLER_TYPE=EMPLOYEE&BL_CALLER_DBID=" + p.emp.getLong("id")
        + "&BL_CALLER_EXT=" + in.number + "&BL_CALLER_SITE=" + p.siteId);
    p.send("180 " + callId);
  }

  private String channel(String user) {
    return "SIP/" + user + "-" + Long.toHexString(server.state().now() & 0xffffff);
  }

  /** The employee at the far end of a call: the joined phone's, or the one whose extension was dialled; else null. */
  private JSONObject farEmployee(Leg leg) {
    return leg.peer != null ? leg.peer.phone.emp : server.state().employeeByExt(leg.number);
  }

  /** A call ends: the phone is told (tell), the bridge left, the joined phone's call ended, the call recorded. */
  private void end(Leg leg, boolean tell) throws JSONException {
    if (leg == null || (leg.callId != null && legs.remove(leg.callId) != leg)) {
      return;
    }
    if (tell && leg.callId != null) {
      leg.phone.send("BYE " + leg.callId);
    }
    if (leg.roomId != null) {
      server.feature(ConferenceActions.class).leaveUser(leg.roomId, leg.userNo);
    }
    Leg peer = leg.peer;
    Leg out = leg.outgoing ? leg : peer;
    VoiceMailActions voice = server.feature(VoiceMailActions.class);
    if (voice != null && out != null && out.outgoing && (out.record || out.peer != null)) {
      long now = server.state().now();
      boolean answered = out.answered > 0 && out.answered <= now;
      int ringSec = (int) (((answered ? out.answered : now) - out.start) / 1000);
      // an employee callee is named only for a call not answered (he missed it)
      voice.callEnded(out.phone.emp, out.phone.siteId, out.number, answered ? null : farEmployee(out), out.start, ringSec,
          answered ? VoiceMailActions.ANSWERED : VoiceMailActions.CANCELED_CALLER_HANGUP);
    }
    if (peer != null) {
      peer.peer = null;
      leg.peer = null;
      end(peer, true);
    }
  }

  // ---- for the PBX's call control (PhoneActions, ConferenceActions) ----

  /** The other party of a call: {number, name}, or null when the PBX does not know the call. */
  JSONObject party(String callId) throws JSONException {
    Leg leg = legs.get(callId);
    if (leg == null) {
      return null;
    }
    JSONObject emp = farEmployee(leg);
    JSONObject o = new JSONObject();
    o.put("number", emp != null ? emp.optString("ext") : leg.number);
    o.put("name", emp != null ? emp.optString("dispName") : leg.number);
    return o;
  }

  /** The PBX takes the call away from the user's phone (park, transfer): the phone gets BYE, the other party stays. */
  void takeAway(String user, String callId) throws JSONException {
    Leg leg = legs.get(callId);
    if (leg == null) {
      Phone p = registered.get(user);
      if (p != null) {
        p.send("BYE " + callId);
      }
      return;
    }
    if (leg.peer != null) {
      leg.peer.peer = null;
      leg.peer = null;
    }
    end(leg, true);
  }

  /**
   * Attended transfer: the far ends of the user's two calls are joined, a phone among them gets
   * TWO_STEP_TRANSFER naming its new party, the user's calls end.
   */
  void transfer(String user, String callId1, String callId2) throws JSONException {
    Leg a = legs.get(callId1);
    Leg b = legs.get(callId2);
    if (a != null && b != null) {
      transferred(a.peer, b);
      transferred(b.peer, a);
    }
    if (a != null && b != null && a.peer != null && b.peer != null) {
      Leg pa = a.peer;
      Leg pb = b.peer;
      pa.peer = pb;
      pb.peer = pa;
      a.peer = null;
      b.peer = null;
    }
    takeAway(user, callId1);
    takeAway(user, callId2);
  }

  /** Tells a phone whose call was transferred who the far end of the user's other call is. */
  private void transferred(Leg far, Leg other) throws JSONException {
    if (far == null) {
      return;
    }
    JSONObject emp = farEmployee(other);
    JSONObject extra = new JSONObject().put("sipCallId", far.callId);
    if (emp != null) {
      extra.put("callerType", "EMPLOYEE");
      extra.put("callerExt", emp.optString("ext"));
      extra.put("callerDbId", String.valueOf(emp.getLong("id")));
      extra.put("callerName", emp.optString("dispName"));
    } else {
      extra.put("callerType", "TRUNK");
      extra.put("callerExt", other.number);
    }
    long id = far.phone.emp.getLong("id");
    server.sendDataChange(server.sessionsOf(id), "TWO_STEP_TRANSFER", "", "empid_" + id, extra);
  }

  /**
   * The far end of the user's call (a joined phone's call or the answering number) moves into the
   * room; the user's call stays on the bridge as his member u, or ends without u. Returns the far
   * end's employee id, or null.
   */
  Long toRoom(ConferenceActions.Room r, String callId, JSONObject u) throws JSONException {
    Leg leg = callId == null ? null : legs.get(callId);
    if (leg == null) {
      return null;
    }
    ConferenceActions conf = server.feature(ConferenceActions.class);
    Leg far = leg.peer;
    JSONObject emp = farEmployee(leg);
    leg.peer = null;
    leg.record = false;
    if (far != null) {
      far.peer = null;
      far.roomId = r.roomId;
      far.userNo = conf.joinVoice(r, emp, far.callId, channel(far.phone.user)).getString("userNo");
      r.chatMembers.add(emp.getLong("id"));
    } else if (emp != null) {
      conf.joinVoice(r, emp, null, channel(leg.number));
    } else {
      conf.joinNumber(r, leg.number, null);
    }
    if (u != null) {
      leg.roomId = r.roomId;
      leg.userNo = u.getString("userNo");
    } else {
      end(leg, true);
    }
    return emp == null ? null : emp.getLong("id");
  }

  /** A caller put off the bridge (kick): his phone's call ends. */
  void kicked(long roomId, String userNo) throws JSONException {
    for (Leg l : new ArrayList<Leg>(legs.values())) {
      if (l.roomId != null && l.roomId == roomId && userNo.equals(l.userNo)) {
        l.roomId = null;
        end(l, true);
      }
    }
  }
}
