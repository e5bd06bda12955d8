/*
 * Stand-in for one client connection to the UC server's WebSocket /ucrm/cmd.ws (client:
 * WebConnectionImpl). Text frames both ways are Base64 of the JSON XORed with the shared key
 * (Codec). Commands are dispatched in arrival order to the actions the features registered; every
 * action runs under the State monitor. After login.auth the session belongs to one employee; a
 * second client (or a second device of the same employee) is another Session.
 */
package stubserver;

import org.eclipse.jetty.websocket.api.Callback;
import org.json.JSONException;
import org.json.JSONObject;

public class Session implements org.eclipse.jetty.websocket.api.Session.Listener.AutoDemanding {
  private static final String TAG = "Session";

  final StubServer server;
  private org.eclipse.jetty.websocket.api.Session ws;
  /** Set by login.auth; null before login and after logout. */
  Long employeeId;
  /** login.auth para: device name, unique id, app type, SIP user, ... */
  JSONObject loginPara;
  String sessionId;
  /** accessKey of the login reply; HTTP uploads name the session by it. */
  String accessKey;
  /** Accept-Language of the handshake, e.g. "en-US". */
  String language;
  volatile long lastSent = System.currentTimeMillis();

  Session(StubServer server, String language) {
    this.server = server;
    this.language = language;
  }

  public boolean isLoggedIn() {
    return employeeId != null;
  }

  public Long employeeId() {
    return employeeId;
  }

  public JSONObject loginPara() {
    return loginPara;
  }

  public String deviceUniqueId() {
    return loginPara == null ? "" : loginPara.optString("deviceUniqueId", "");
  }

  @Override
  public void onWebSocketOpen(org.eclipse.jetty.websocket.api.Session session) {
    this.ws = session;
    server.sessionOpened(this);
    StubServer.log(TAG, "open " + session.getRemoteSocketAddress());
  }

  @Override
  public void onWebSocketText(String payload) {
    String text;
    JSONObject msg;
    try {
      text = server.codec.decode(payload);
      msg = new JSONObject(text);
    } catch (Exception e) {
      StubServer.log(TAG, "undecodable frame dropped: " + e);
      return;
    }
    String cmd = msg.optString("cmd", "");
    JSONObject para = msg.optJSONObject("para");
    if (para == null) {
      para = new JSONObject();
    }
    if (!"hb".equals(cmd) && !"shbr".equals(cmd)) {
      StubServer.log(TAG, "<- " + (employeeId == null ? "-" : employeeId) + " " + abbreviate(text));
    }
    Request req = new Request(this, cmd, para, server.state.now());
    try {
      synchronized (server.state) {
        StubServer.Registered a = server.actions.get(cmd);
        if (a == null) {
          StubServer.log(TAG, "unknown command " + cmd);
          req.fail(-1, "unknown command " + cmd);
        } else if (a.needsLogin && employeeId == null) {
          req.fail(-1, "not logged in");
        } else {
          a.action.handle(req);
        }
      }
    } catch (Exception e) {
      StubServer.log(TAG, cmd + " failed: " + e);
      e.printStackTrace();
      try {
        if (!req.answered()) {
          req.fail(-1, String.valueOf(e.getMessage()));
        }
      } catch (JSONException ignored) {
        // nothing more to tell the client
      }
    }
  }

  @Override
  public void onWebSocketClose(int statusCode, String reason, Callback callback) {
    StubServer.log(TAG, "closed " + statusCode + " " + reason + " user " + employeeId);
    server.sessionClosed(this);
    callback.succeed();
  }

  @Override
  public void onWebSocketError(Throwable cause) {
    StubServer.log(TAG, "error " + cause);
  }

  /** Sends one message (reply or event) to this client. */
  public synchronized void send(JSONObject msg) {
    org.eclipse.jetty.websocket.api.Session s = ws;
    if (s == null || !s.isOpen()) {
      return;
    }
    String type = msg.optString("type");
    if (!"hbr".equals(type) && !"shb".equals(type)) {
      StubServer.log(TAG, "-> " + (employeeId == null ? "-" : employeeId) + " " + abbreviate(msg.toString()));
    }
    lastSent = System.currentTimeMillis();
    s.sendText(server.codec.encode(msg.toString()), Callback.NOOP);
  }

  /** Sends a pushed message: {"type":type,"data":data}. */
  public void event(String type, Object data) throws JSONException {
    JSONObject msg = new JSONObject();
    msg.put("type", type);
    if (data != null) {
      msg.put("data", data);
    }
    send(msg);
  }

  /** Closes the connection (after a forced logout). */
  public void close() {
    org.eclipse.jetty.websocket.api.Session s = ws;
    if (s != null) {
      s.close(1000, "closed by server", Callback.NOOP);
    }
  }

  /** Log form: passwords masked, long messages cut. */
  private static String abbreviate(String s) {
    s = s.replaceAll("\"(password|voicePassword)\":\"[^\"]*\"", "\"$1\":\"***\"");
    return s.length() > 600 ? s.substring(0, 600) + "...(" + s.length() + ")" : s;
  }
}
