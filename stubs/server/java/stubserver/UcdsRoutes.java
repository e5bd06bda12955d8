/*
 * Stand-in for the directory service (UCDS) the client asks which server serves an enterprise
 * number: POST /ucds/mobileTenant/verifyNo (client: VerifyEnterpriseNoTask,
 * CommonUtil.doHttpRequest). It runs in the same program as the server and names this server (the
 * host and port the request came in on) as the company's server and as the directory list.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UcdsRoutes implements Feature {
  private static final String TAG = "UcdsRoutes";
  private StubServer server;

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.route("/ucds/mobileTenant/verifyNo", this::verifyNo);
  }

  /** The form's tenant number is URL-encoded before form encoding: undo both. */
  static String tenantNo(HttpCall call) throws Exception {
    String no = call.param("tenantNo");
    if (no == null) {
      no = call.param("enterpriseNo");
    }
    return no == null ? null : URLDecoder.decode(no, StandardCharsets.UTF_8).trim();
  }

  /** timeStampx: the obfuscated JSON {ts, rnd, tenantNo, ..., checkSum = sum of rnd's chars mod 10}. */
  boolean validStamp(HttpCall call) throws Exception {
    String x = call.param("timeStampx");
    if (x == null) {
      return false;
    }
    try {
      JSONObject jo = new JSONObject(server.codec.decode(x));
      String rnd = jo.getString("rnd");
      int sum = 0;
      for (int i = 0; i < rnd.length(); i++) {
        sum += rnd.charAt(i);
      }
      return jo.getInt("checkSum") == sum % 10;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean verifyNo(HttpCall call) throws Exception {
    JSONObject r = new JSONObject();
    String no = tenantNo(call);
    if (!validStamp(call)) {
      r.put("returnCode", -1);
      r.put("returnInfo", "bad request");
    } else {
      synchronized (server.state) {
        JSONObject t = server.state.tenant;
        if (no == null || !no.equalsIgnoreCase(t.getString("no"))) {
          r.put("returnCode", 1);
          r.put("returnInfo", "enterprise number not found");
        } else {
          String host = call.serverName();
          int port = call.serverPort();
          SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          JSONObject d = new JSONObject();
          d.put("id", t.getLong("id"));
          d.put("no", t.getString("no"));
          d.put("name", t.optString("name"));
          d.put("createTime", t.optString("createTime", f.format(new Date(0))));
          d.put("lastUpdateTime", f.format(new Date(t.getLong("photoTime"))));
          d.put("ucrmServerIp", host);
          d.put("ucrmServerExternalIp", host);
          d.put("ucrmServerExternalPort", port);
          d.put("serverIpList", new JSONArray().put((host.contains(":") ? "[" + host + "]" : host) + ":" + port));
          r.put("returnCode", 0);
          r.put("returnData", d);
        }
      }
    }
    StubServer.log(TAG, "verifyNo " + no + " -> " + r.optInt("returnCode"));
    call.sendJson(r);
    return true;
  }
}
