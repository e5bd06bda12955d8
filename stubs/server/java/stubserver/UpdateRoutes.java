/*
 * Stand-in for the directory service's (UCDS) application update service (client: UpdateDialog,
 * VersionCheckHelper, GetDownloadUrlTask, CommonUtil.doHttpRequest): POST
 * /ucds/mobileAppVersion/getAvailableVersion names the newest version above the client's
 * appVersionCode (read from the obfuscated timeStampx form field), POST
 * /ucds/mobileAppVersion/download?file=<platform> redirects to the installer, which GET
 * /ucds/mobileAppVersion/file/<platform> serves. Versions and installer files come from the seed
 * section "update".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRoutes implements Feature {
  private static final String TAG = "UpdateRoutes";
  /** installer keys of a version's "files" and the reply fields naming them */
  private static final String[][] PLATFORMS = { { "windows", "downloadUrl", "fileSize" },
      { "mac", "downloadUrlForMac", "fileSizeForMac" }, { "arm64", "downloadUrlForArm64", "fileSizeForArm64" } };

  private StubServer server;
  private JSONArray versions = new JSONArray();

  @Override
  public void install(StubServer server) {
    this.server = server;
    JSONObject sec = server.state().seed().optJSONObject("update");
    if (sec != null && sec.optJSONArray("versions") != null) {
      versions = sec.optJSONArray("versions");
    }
    server.route("/ucds/mobileAppVersion/getAvailableVersion", this::available);
    server.route("/ucds/mobileAppVersion/download", this::redirect);
    server.route("/ucds/mobileAppVersion/file/", this::file);
  }

  /** The newest version above the client's, or null. */
  private JSONObject newest(int clientCode) throws JSONException {
    JSONObject best = null;
    for (int i = 0; i < versions.length(); i++) {
      JSONObject v = versions.getJSONObject(i);
      if (v.getInt("versionCode") > clientCode && (best == null || v.getInt("versionCode") > best.getInt("versionCode"))) {
        best = v;
      }
    }
    return best;
  }

  private boolean available(HttpCall call) throws Exception {
    JSONObject r = new JSONObject();
    int clientCode;
    try {
      clientCode = new JSONObject(server.codec().decode(call.param("timeStampx"))).optInt("appVersionCode", 0);
    } catch (Exception e) {
      r.put("returnCode", -1).put("returnInfo", "bad request");
      call.sendJson(r);
      return true;
    }
    String lang = call.param("changeLogLanguage");
    String host = "https://" + hostPort(call);
    JSONArray data = new JSONArray();
    synchronized (server.state()) {
      JSONObject v = newest(clientCode);
      if (v != null) {
        JSONObject o = new JSONObject();
        o.put("versionName", v.getString("versionName"));
        o.put("versionCode", v.getInt("versionCode"));
        o.put("releaseDate", v.getString("releaseDate"));
        JSONObject files = v.optJSONObject("files");
        for (String[] p : PLATFORMS) {
          if (files != null && files.has(p[0])) {
            o.put(p[1], host + "/ucds/mobileAppVersion/download?version=" + v.getInt("versionCode") + "&file=" + p[0]);
            o.put(p[2], String.valueOf(server.state().readResource(files.getString(p[0])).length));
          }
        }
        for (String l : new String[] { "En", "Tw", "Cn" }) {
          if (v.has("changeLog" + l)) {
            o.put("changeLog" + l, v.getString("changeLog" + l));
          }
        }
        data.put(o);
      }
    }
    StubServer.log(TAG, "version check from code " + clientCode + " (" + lang + "): " + data.length() + " newer");
    call.sendJson(r.put("returnCode", 0).put("returnData", data));
    return true;
  }

  private static String hostPort(HttpCall call) {
    String h = call.serverName();
    return (h.contains(":") ? "[" + h + "]" : h) + ":" + call.serverPort();
  }

  private JSONObject version(String code) throws JSONException {
    for (int i = 0; i < versions.length(); i++) {
      if (String.valueOf(versions.getJSONObject(i).getInt("versionCode")).equals(code)) {
        return versions.getJSONObject(i);
      }
    }
    return null;
  }

  private boolean redirect(HttpCall call) throws Exception {
    String platform = call.param("file");
    JSONObject v = version(call.param("version"));
    if (v == null || v.optJSONObject("files") == null || platform == null || !v.getJSONObject("files").has(platform)) {
      return false;
    }
    call.redirect("https://" + hostPort(call) + "/ucds/mobileAppVersion/file/" + platform + "?version=" + v.getInt("versionCode"));
    return true;
  }

  private boolean file(HttpCall call) throws Exception {
    String platform = call.path.substring("/ucds/mobileAppVersion/file/".length());
    JSONObject v = version(call.param("version"));
    if (v == null || v.optJSONObject("files") == null || !v.getJSONObject("files").has(platform)) {
      return false;
    }
    byte[] bytes = server.state().readResource(v.getJSONObject("files").getString(platform));
    call.send(200, "application/octet-stream", bytes);
    return true;
  }
}
