/*
 * Stand-in for the UC server's login service: login.auth / logout.auth / heartbeat over the
 * WebSocket (client: WebConnectionImpl._login, WebConnectionListener.loginResult/handleLoginResult)
 * and the HTTPS pages of the login window: /index.jsp (IP mode and the in-office probe),
 * /ucrm/authOption, /ucrm/skin/*, forgot password and the company logo. Licences: the stand-in
 * grants none; the login reply and the LICENSE event say so.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActions implements Feature {
  private static final String TAG = "LoginActions";

  /** Lets another feature add its fields to a successful login reply (agent state, ...). */
  public interface LoginExtra {
    void fill(Session session, JSONObject employee, JSONObject data) throws Exception;
  }

  /** Told when a logged-in session ends (logout or lost connection), under the State monitor. */
  public interface SessionEnd {
    void ended(Session session, long employeeId) throws Exception;
  }

  private final List<LoginExtra> loginExtras = new ArrayList<LoginExtra>();
  private final List<SessionEnd> sessionEnds = new ArrayList<SessionEnd>();
  private StubServer server;
  private int sessionCounter;

  public void addLoginExtra(LoginExtra e) {
    loginExtras.add(e);
  }

  public void addSessionEnd(SessionEnd e) {
    sessionEnds.add(e);
  }

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.openAction("login.auth", this::login);
    server.openAction("hb", req -> req.reply("hbr", 0, null, null));
    server.openAction("shbr", req -> { });
    server.action("logout.auth", this::logout);
    server.action("employee.getCompanyName", req -> req.ok(new JSONObject().put("companyName", companyName(req.state()))));

    server.route("/index.jsp", this::indexPage);
    server.route("/ucrm/authOption/fetchAuthOption", this::authOption);
    server.route("/ucrm/skin/config", this::skinConfig);
    server.route("/ucrm/skin/getBackground", call -> image(call, "skin/background"));
    server.route("/ucrm/skin/getLogo", call -> image(call, "skin/logo"));
    server.route("/ucrm/mobileEmployeeAction/forgotPassword", this::forgotPassword);
    server.route("/ucrm/tenant/showPhoto", this::tenantLogo);
    server.route("/ucrm/tenant/showBigPhoto", this::tenantLogo);
  }

  static String companyName(State state) {
    return state.tenant.optString("companyName", state.tenant.optString("name"));
  }

  /** The licence list as the client reads it (strings "true"/"false"): every licence not granted. */
  public static JSONArray licenceList() throws JSONException {
    JSONObject l = new JSONObject();
    for (String name : State.LICENCES) {
      l.put(name, "false");
    }
    return new JSONArray().put(l);
  }

  /** The LICENSE data-change event with the current (not granted) licences. */
  public void sendLicenceEvent(Session s) throws JSONException {
    JSONObject extra = new JSONObject();
    extra.put("myLicenseList", licenceList());
    extra.put("outboundFilterEnabled", server.state.settings.optBoolean("outboundFilterEnabled", false));
    server.sendDataChange(List.of(s), "LICENSE", "UPD", "", extra);
  }

  private void login(Request req) throws Exception {
    State state = req.state();
    JSONObject p = req.para;
    String enterpriseNo = p.optString("enterpriseNo", "");
    if (!enterpriseNo.isEmpty() && !enterpriseNo.equalsIgnoreCase(state.tenant.getString("no"))) {
      req.fail(2, "enterprise not exist");
      return;
    }
    JSONObject emp = state.employeeByAccount(p.optString("username", ""));
    if (emp == null) {
      req.fail(1, "account auth failed");
      return;
    }
    if (!p.has("password")) {
      // no Kerberos realm here: a token cannot be checked
      req.fail(90, "auth failed");
      return;
    }
    if (!emp.getString("password").equals(p.getString("password"))) {
      req.fail(6, "password auth failed");
      return;
    }
    if (emp.optBoolean("disabled", false)) {
      req.fail(3, "account disabled");
      return;
    }
    if (emp.optBoolean("locked", false)) {
      req.fail(4, "account locked");
      return;
    }
    long empId = emp.getLong("id");
    Session s = req.session;
    if (s.employeeId != null && s.employeeId != empId) {
      endSession(s);
    }
    s.employeeId = empId;
    s.loginPara = State.copy(p);
    s.loginPara.remove("password");
    s.loginPara.remove("kerberosToken");
    String kept = p.optString("loginLogId", "");
    s.sessionId = kept.isEmpty() ? "ls" + (++sessionCounter) + "_" + UUID.randomUUID().toString().substring(0, 8) : kept;
    s.accessKey = UUID.randomUUID().toString().replace("-", "");

    JSONObject data = new JSONObject();
    data.put("result", "OK");
    data.put("sessionId", s.sessionId);
    data.put("loginLogId", s.sessionId);
    data.put("userProfile", state.liteContact(emp));
    data.put("companyName", companyName(state));
    data.put("tenantId", state.tenant.getLong("id"));
    data.put("accessKey", s.accessKey);
    data.put("serverVersion", state.tenant.optString("serverVersion", "UCSERVER_TENANT 8.1.0 build 5"));
    data.put("api", state.tenant.optString("api", "31"));
    // tenant-wide settings (booleans, limits, functionInfo, ...) exactly as seeded
    for (String k : State.keys(state.settings)) {
      if (!"permission".equals(k)) {
        data.put(k, state.settings.get(k));
      }
    }
    JSONObject permission = state.settings.optJSONObject("permission") != null
        ? State.copy(state.settings.getJSONObject("permission")) : new JSONObject();
    JSONObject own = emp.optJSONObject("permission");
    if (own != null) {
      for (String k : State.keys(own)) {
        permission.put(k, own.get(k));
      }
    }
    data.put("permission", permission);
    data.put("myLicenseList", licenceList());
    data.put("mySiteList", DirectoryActions.mySiteList(state, emp));
    data.put("addressbookScope", state.scopeOf(empId));
    data.put("tenantPhotoTime", state.tenant.getLong("photoTime"));
    for (LoginExtra e : loginExtras) {
      e.fill(s, emp, data);
    }
    req.ok(data);
    StubServer.log(TAG, emp.getString("account") + " logged in, device " + s.deviceUniqueId());

    sendLicenceEvent(s);
    List<Session> others = new ArrayList<Session>(server.sessionsOf(empId));
    others.remove(s);
    server.sendDataChange(others, "MOBILE_DEVICE", "LOGIN", s.deviceUniqueId(), null);
  }

  private void logout(Request req) throws Exception {
    req.ok(new JSONObject().put("result", "OK"));
    endSession(req.session);
  }

  /** Called when a connection closes. */
  void sessionEnded(Session s) {
    try {
      endSession(s);
    } catch (Exception e) {
      StubServer.log(TAG, "session end: " + e);
    }
  }

  private void endSession(Session s) throws Exception {
    Long empId = s.employeeId;
    if (empId == null) {
      return;
    }
    s.employeeId = null;
    for (SessionEnd e : sessionEnds) {
      e.ended(s, empId);
    }
    server.sendDataChange(server.sessionsOf(empId), "MOBILE_DEVICE", "LOGOUT", s.deviceUniqueId(), null);
  }

  /** The session a client's HTTP upload names by its access key, or null. */
  public Session sessionByAccessKey(String accessKey) {
    for (Session s : server.loggedIn()) {
      if (accessKey != null && accessKey.equals(s.accessKey)) {
        return s;
      }
    }
    return null;
  }

  // ---- HTTPS pages of the login window ----

  private boolean indexPage(HttpCall call) {
    if (!"/index.jsp".equals(call.path)) {
      return false;
    }
    call.sendText(200, "<html><head><title>" + companyName(server.state)
        + "</title></head><body><a href=\"/ucrm/\">/ucrm</a></body></html>");
    return true;
  }

  /** A given enterprise number must be this tenant's. */
  private boolean knownTenant(HttpCall call) throws Exception {
    String no = call.param("enterpriseNo");
    no = no == null ? null : java.net.URLDecoder.decode(no, java.nio.charset.StandardCharsets.UTF_8);
    return no == null || no.isEmpty() || no.equalsIgnoreCase(server.state.tenant.getString("no"));
  }

  private boolean authOption(HttpCall call) throws Exception {
    JSONObject r = new JSONObject();
    synchronized (server.state) {
      if (knownTenant(call)) {
        r.put("returnCode", 0);
        r.put("authOption", server.state.settings.optInt("authOption", 0));
      } else {
        r.put("returnCode", 2);
      }
    }
    call.sendJson(r);
    return true;
  }

  private boolean skinConfig(HttpCall call) throws Exception {
    JSONObject skin = server.state.tenant.optJSONObject("skin");
    if (skin == null || !knownTenant(call)) {
      return false;
    }
    JSONObject r = new JSONObject();
    r.put("returnCode", 0);
    r.put("bgType", skin.optInt("bgType", 1));
    r.put("lastUpdateTime", server.state.tenant.getLong("photoTime"));
    call.sendJson(r);
    return true;
  }

  private boolean image(HttpCall call, String key) throws Exception {
    byte[] img;
    synchronized (server.state) {
      img = knownTenant(call) ? server.state.photos.get(key) : null;
    }
    if (img == null) {
      return false;
    }
    call.sendImage(img);
    return true;
  }

  private boolean tenantLogo(HttpCall call) throws Exception {
    String id = call.param("tenantId");
    if (id == null || !id.equals(String.valueOf(server.state.tenant.getLong("id")))) {
      return false;
    }
    return image(call, "tenant");
  }

  /**
   * Answers {"rc":{returnCode, returnInfo}}: 0 when the account exists (the reset mail is "sent"),
   * else a refusal: -1 with the reason.
   */
  private boolean forgotPassword(HttpCall call) throws Exception {
    String account = call.param("account");
    JSONObject rc = new JSONObject();
    synchronized (server.state) {
      String no = UcdsRoutes.tenantNo(call);
      JSONObject emp = account == null ? null : server.state.employeeByAccount(account);
      if (no != null && !no.isEmpty() && !no.equalsIgnoreCase(server.state.tenant.getString("no"))) {
        rc.put("returnCode", -1).put("returnInfo", "enterprise not exist");
      } else if (emp == null) {
        rc.put("returnCode", -1).put("returnInfo", "account not found");
      } else if (emp.optString("email", "").isEmpty()) {
        rc.put("returnCode", -1).put("returnInfo", "no e-mail address");
      } else {
        rc.put("returnCode", 0).put("returnInfo", "OK");
        // No mail is sent here: this log line stands in for the reset mail that the real service
        // sends to the employee's address, and the reply still reports success.
        StubServer.log(TAG, "password reset mail for " + account + " to " + emp.getString("email"));
      }
    }
    call.sendJson(new JSONObject().put("rc", rc));
    return true;
  }
}
