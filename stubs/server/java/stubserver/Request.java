/*
 * Part of the stand-in UC server: one command a client sent over the WebSocket
 * ({"cmd":..,"para":{..}}, client: ActionObj) and its answer, the reply envelope the client's
 * CommandResultHandler reads:
 * {"type":cmd,"rc":{returnCode,returnInfo,returnTimeStamp},"para":echo,"data":..}.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
  public final Session session;
  public final String cmd;
  public final JSONObject para;
  /** Server time taken before the action read any state; sent back as rc.returnTimeStamp. */
  public final long time;
  private boolean answered;

  Request(Session session, String cmd, JSONObject para, long time) {
    this.session = session;
    this.cmd = cmd;
    this.para = para;
    this.time = time;
  }

  public StubServer server() {
    return session.server;
  }

  public State state() {
    return session.server.state;
  }

  /** The logged-in user's employee id. */
  public long userId() {
    return session.employeeId;
  }

  /** The logged-in user's employee record (server side, with private keys). */
  public JSONObject user() {
    return state().employee(session.employeeId);
  }

  public boolean answered() {
    return answered;
  }

  public void ok(Object data) throws JSONException {
    reply(0, null, data);
  }

  public void fail(int returnCode, String returnInfo) throws JSONException {
    reply(returnCode, returnInfo, null);
  }

  /** Sends the reply; data null leaves "data" out (the client never gets JSON null). */
  public void reply(int returnCode, String returnInfo, Object data) throws JSONException {
    reply(cmd, returnCode, returnInfo, data);
  }

  /** As reply, under another type (e.g. hb is answered by hbr). */
  public void reply(String type, int returnCode, String returnInfo, Object data) throws JSONException {
    answered = true;
    JSONObject rc = new JSONObject();
    rc.put("returnCode", returnCode);
    if (returnInfo != null) {
      rc.put("returnInfo", returnInfo);
    }
    rc.put("returnTimeStamp", time);
    JSONObject msg = new JSONObject();
    msg.put("type", type);
    msg.put("rc", rc);
    msg.put("para", echo());
    if (data != null) {
      msg.put("data", data);
    }
    session.send(msg);
  }

  /** The request's para, less what the client marked with paraNoReturn ("1" = all of it). */
  JSONObject echo() throws JSONException {
    String noReturn = para.optString("paraNoReturn", "");
    if ("1".equals(noReturn)) {
      return new JSONObject();
    }
    JSONObject e = State.copy(para);
    for (String k : State.parseList(noReturn)) {
      e.remove(k);
    }
    return e;
  }
}
