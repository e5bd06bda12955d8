/*
 * Stand-in for the UC server's social customer service (WeChat / LINE / WebChat customers talking
 * to contact-centre agents) and its message channels (API users) (client: WebAgent customer.*,
 * personalCustomer.getSatisfactionSurveyList, apiUser.*, CustomerManager, WechatChatroom,
 * WechatCloseDialog, WechatTransferDialog, MessageChannelManager, photo tasks). Seed section
 * "social". A customer waiting in a queue (skill) is given to a chat agent when one logs in or
 * becomes ready (AgentActions); his waiting messages then reach the agent as chat events. Closing
 * the case and transferring it change the customer and tell the agents concerned.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerActions implements Feature {
  private static final String TAG = "CustomerActions";

  private StubServer server;
  /** customers by id: LiteCustomer keys plus private "skillId", "waiting", "waitingSince", "lastChange" */
  private final Map<Long, JSONObject> customers = new TreeMap<Long, JSONObject>();
  /** every message of every customer: {id, customerId, sessionId, type, sender, content, time} */
  private final List<JSONObject> messages = new ArrayList<JSONObject>();
  private JSONArray categories = new JSONArray();
  private JSONObject satisfaction = new JSONObject();
  /** API users by id: {id, name, jid, lastUpdateIcon, lastUpdateTime} */
  private final Map<Long, JSONObject> apiUsers = new TreeMap<Long, JSONObject>();
  private final List<JSONObject> deletedApiUsers = new ArrayList<JSONObject>();
  private long sessionMinutes;
  private int sessionCounter;

  @Override
  public void install(StubServer server) {
    this.server = server;
    try {
      load(server.state());
    } catch (Exception e) {
      throw new IllegalStateException("social seed: " + e, e);
    }
    server.action("customer.getCustomerInfo", this::info);
    server.action("customer.getCustomerInfoList", this::infoList);
    server.action("customer.updateCustomerLevel", this::updateLevel);
    server.action("customer.getCustomerHistoryLog", this::historyLog);
    server.action("customer.getServiceCategory", req -> req.ok(new JSONObject().put("categoryList", categories)));
    server.action("customer.serviceDone", this::serviceDone);
    server.action("customer.manualTransfer", this::manualTransfer);
    server.action("personalCustomer.getSatisfactionSurveyList", req -> req.ok(State.copy(satisfaction)));
    server.action("apiUser.getApiUserList", this::apiUserList);
    server.action("apiUser.getDeletedApiUserList", this::deletedApiUserList);
    server.route("/ucrm/customer/showBigPhoto", this::customerPhoto);
    server.route("/ucrm/customer/showPhoto", this::customerPhoto);
    server.route("/ucrm/apiUser/getIcon", this::apiUserIcon);
  }

  private void load(State state) throws Exception {
    JSONObject sec = state.seed().optJSONObject("social");
    if (sec == null) {
      sec = new JSONObject();
    }
    long now = state.now();
    sessionMinutes = sec.optLong("sessionMinutes", 30);
    if (sec.optJSONArray("serviceCategories") != null) {
      categories = sec.getJSONArray("serviceCategories");
    }
    if (sec.optJSONObject("satisfactionSurveys") != null) {
      satisfaction = sec.getJSONObject("satisfactionSurveys");
    }
    for (JSONObject c : State.list(sec, "customers")) {
      long id = c.getLong("id");
      JSONObject cu = new JSONObject();
      State.copyKeys(c, cu, "id", "account", "name", "nickname", "sex", "city", "province", "country", "language",
          "email", "mobile", "openId", "type", "level", "status", "servCode", "servName");
      cu.put("createTime",
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - c.optLong("daysKnown", 30) * 86400000L)));
      cu.put("lastAccessTime", String.valueOf(now));
      cu.put("lastUpdateTime", String.valueOf(now));
      cu.put("sessionClose", true);
      cu.put("transferred", false);
      cu.put("expireTime", 0L);
      cu.put("skillId", c.optLong("skillId", 0));
      cu.put("lastChange", now);
      if (c.has("photo")) {
        state.photos.put("customer/" + id, state.readResource(c.getString("photo")));
        cu.put("personalPhoto", true);
        cu.put("personalPhotoTime", now);
      } else {
        cu.put("personalPhoto", false);
        cu.put("personalPhotoTime", 0L);
      }
      customers.put(id, cu);
      for (JSONObject h : State.list(c, "history")) {
        String sid = "cs" + id + "-" + (++sessionCounter);
        for (JSONObject m : State.list(h, "messages")) {
          addMessage(cu, sid, m.optBoolean("fromCustomer", true) ? cu.getString("account") : h.optString("agent", ""),
              m.optInt("type", 0), m.getString("content"), now - m.optLong("minutesAgo", 1440) * 60000L);
        }
      }
      if (c.optBoolean("waiting", false)) {
        String sid = "cs" + id + "-" + (++sessionCounter);
        cu.put("sessionId", sid);
        cu.put("waiting", true);
        cu.put("waitingSince", now);
        for (JSONObject m : State.list(c, "pending")) {
          addMessage(cu, sid, cu.getString("account"), m.optInt("type", 0), m.getString("content"),
              now - m.optLong("minutesAgo", 1) * 60000L);
        }
      }
    }
    for (JSONObject a : State.list(sec, "apiUsers")) {
      long id = a.getLong("id");
      JSONObject u = new JSONObject();
      u.put("id", id);
      u.put("name", a.getString("name"));
      u.put("jid", a.optString("jid", "__api_user__" + id + "@apiuser." + state.domain()));
      if (a.has("icon")) {
        state.photos.put("apiUser/" + id, state.readResource(a.getString("icon")));
        u.put("lastUpdateIcon", now);
      } else {
        u.put("lastUpdateIcon", 0L);
      }
      u.put("lastUpdateTime", now);
      apiUsers.put(id, u);
    }
    for (JSONObject d : State.list(sec, "deletedApiUsers")) {
      deletedApiUsers.add(new JSONObject().put("id", d.getLong("id")).put("time", now));
    }
  }

  private JSONObject addMessage(JSONObject cu, String sessionId, String sender, int type, String content, long time)
      throws JSONException {
    JSONObject m = new JSONObject();
    m.put("id", server.state().newId());
    m.put("customerId", cu.getLong("id"));
    m.put("sessionId", sessionId);
    m.put("type", type);
    m.put("sender", sender);
    m.put("content", content);
    m.put("time", time);
    messages.add(m);
    return m;
  }

  String jidOf(JSONObject cu) throws JSONException {
    return cu.getString("account") + "@social." + server.state().domain();
  }

  private JSONObject byAccount(String account) throws JSONException {
    for (JSONObject c : customers.values()) {
      if (c.getString("account").equalsIgnoreCase(account)) {
        return c;
      }
    }
    return null;
  }

  /** LiteCustomer 7.14 as the client reads it. */
  private static JSONObject view(JSONObject cu) throws JSONException {
    return State.without(cu, "skillId", "waiting", "waitingSince", "lastChange");
  }

  private void touch(JSONObject cu) throws JSONException {
    long t = server.state().now();
    cu.put("lastChange", t);
    cu.put("lastUpdateTime", String.valueOf(t));
  }

  // ---- queue (AgentActions) ----

  public int waitingFor(long skillId) throws JSONException {
    int n = 0;
    for (JSONObject c : customers.values()) {
      if (c.optBoolean("waiting") && c.getLong("skillId") == skillId) {
        n++;
      }
    }
    return n;
  }

  public long oldestWaitingSince(long skillId) throws JSONException {
    long oldest = 0;
    for (JSONObject c : customers.values()) {
      if (c.optBoolean("waiting") && c.getLong("skillId") == skillId
          && (oldest == 0 || c.getLong("waitingSince") < oldest)) {
        oldest = c.getLong("waitingSince");
      }
    }
    return oldest;
  }

  /** Gives every waiting customer to a chat agent serving his queue, if one is logged in. */
  public void assignWaiting() throws JSONException {
    AgentActions agents = server.feature(AgentActions.class);
    if (agents == null) {
      return;
    }
    for (JSONObject c : customers.values()) {
      if (!c.optBoolean("waiting")) {
        continue;
      }
      List<Long> candidates = agents.chatAgentsFor(c.getLong("skillId") > 0 ? c.getLong("skillId") : null);
      if (candidates.isEmpty()) {
        continue;
      }
      JSONObject agent = server.state().employee(candidates.get(0));
      c.remove("waiting");
      c.remove("waitingSince");
      c.put("assigner", agent.getString("account"));
      c.put("sessionClose", false);
      c.put("transferred", false);
      c.put("expireTime", server.state().now() + sessionMinutes * 60000L);
      touch(c);
      StubServer.log(TAG, "customer " + c.getString("account") + " -> agent " + agent.getString("account"));
      sendChanged(c, agent.getLong("id"));
      deliverSession(c, agent.getLong("id"));
      if (c.getLong("skillId") > 0) {
        agents.queueChanged(c.getLong("skillId"));
      }
    }
  }

  /** The customer's messages of his open session reach the agent as received chat messages. */
  private void deliverSession(JSONObject c, long agentId) throws JSONException {
    String sid = c.optString("sessionId");
    for (JSONObject m : messages) {
      if (m.getLong("customerId") == c.getLong("id") && sid.equals(m.getString("sessionId"))
          && m.getString("sender").equals(c.getString("account"))) {
        JSONObject inner = new JSONObject();
        inner.put("fromJid", jidOf(c));
        inner.put("packetId", "social-" + m.getLong("id"));
        inner.put("text", m.getString("content"));
        inner.put("timestamp", m.getLong("time"));
        inner.put("props", new JSONObject().put("message_type", m.getInt("type")));
        VoiceMailActions.pushReceived(server, agentId, inner);
      }
    }
  }

  /**
   * An agent's chat message to a customer's jid (for the chat part): kept in the customer's
   * session log when the agent serves the customer's open case. False when the jid is no customer
   * of his open case (the message cannot go there).
   */
  public boolean agentMessage(long empId, String jid, int type, String content) throws JSONException {
    JSONObject agent = server.state().employee(empId);
    for (JSONObject c : customers.values()) {
      if (jidOf(c).equalsIgnoreCase(jid) || c.getString("account").equalsIgnoreCase(jid)) {
        if (agent == null || c.getBoolean("sessionClose") || !agent.getString("account").equalsIgnoreCase(c.optString("assigner"))) {
          return false;
        }
        addMessage(c, c.getString("sessionId"), agent.getString("account"), type, content, server.state().now());
        c.put("lastAccessTime", String.valueOf(server.state().now()));
        return true;
      }
    }
    return false;
  }

  /** SOCIAL_CUSTOMER_CHANGED to the given employees' sessions. */
  private void sendChanged(JSONObject c, long... empIds) throws JSONException {
    JSONObject extra = new JSONObject();
    extra.put("customerAccount", c.getString("account"));
    extra.put("expireTime", c.getLong("expireTime"));
    extra.put("transferred", c.getBoolean("transferred"));
    extra.put("sessionClose", c.getBoolean("sessionClose"));
    if (c.has("sessionId")) {
      extra.put("sessionId", c.getString("sessionId"));
    }
    if (c.has("assigner")) {
      extra.put("assigner", c.getString("assigner"));
    }
    extra.put("level", c.optInt("level"));
    extra.put("status", c.optInt("status"));
    extra.put("nickName", c.optString("nickname"));
    for (long id : empIds) {
      server.sendDataChange(server.sessionsOf(id), "SOCIAL_CUSTOMER_CHANGED", "UPD", String.valueOf(c.getLong("id")), extra);
    }
  }

  // ---- customer actions ----

  private void info(Request req) throws Exception {
    JSONObject c = byAccount(req.para.optString("customerAccount", ""));
    if (c == null) {
      req.fail(-1, "customer not found");
      return;
    }
    req.ok(view(c));
  }

  private void infoList(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (long id : State.parseIds(req.para.optString("customerIds", ""))) {
      JSONObject c = customers.get(id);
      if (c != null && (ts < 0 || c.getLong("lastChange") > ts)) {
        out.put(view(c));
      }
    }
    req.ok(out);
  }

  /** The customer, when the user is the agent serving him; else answers the failure. */
  private JSONObject served(Request req) throws Exception {
    JSONObject c = byAccount(req.para.optString("customerAccount", ""));
    if (c == null) {
      req.fail(-1, "customer not found");
      return null;
    }
    if (!req.user().getString("account").equalsIgnoreCase(c.optString("assigner"))) {
      req.fail(-2, "not the agent of this customer");
      return null;
    }
    return c;
  }

  private void updateLevel(Request req) throws Exception {
    JSONObject c = served(req);
    if (c == null) {
      return;
    }
    int level = req.para.optInt("level", -1);
    if (level < 0) {
      req.fail(-3, "bad level");
      return;
    }
    c.put("level", level);
    touch(c);
    req.ok(view(c));
    sendChanged(c, req.userId());
  }

  private void historyLog(Request req) throws Exception {
    JSONObject c = byAccount(req.para.optString("customerAccount", ""));
    if (c == null) {
      req.fail(-1, "customer not found");
      return;
    }
    String current = req.para.optString("sessionId", "");
    JSONArray out = new JSONArray();
    for (JSONObject m : messages) {
      if (m.getLong("customerId") == c.getLong("id") && !m.getString("sessionId").equals(current)) {
        out.put(State.without(m, "customerId"));
      }
    }
    req.ok(out);
  }

  private boolean knownCategory(long id) throws JSONException {
    for (int i = 0; i < categories.length(); i++) {
      if (categories.getJSONObject(i).getLong("id") == id) {
        return true;
      }
    }
    return false;
  }

  private void serviceDone(Request req) throws Exception {
    JSONObject c = served(req);
    if (c == null) {
      return;
    }
    if (c.getBoolean("sessionClose")) {
      req.fail(-3, "case already closed");
      return;
    }
    if (categories.length() > 0 && !knownCategory(req.para.optLong("categoryId", -1))) {
      req.fail(-4, "unknown service category");
      return;
    }
    c.put("sessionClose", true);
    c.put("expireTime", req.state().now());
    touch(c);
    req.ok(null);
    StubServer.log(TAG, "case of " + c.getString("account") + " closed by " + req.user().getString("account")
        + " category " + req.para.optLong("categoryId", -1) + ": " + req.para.optString("comment"));
    sendChanged(c, req.userId());
  }

  private void manualTransfer(Request req) throws Exception {
    JSONObject c = served(req);
    if (c == null) {
      return;
    }
    JSONObject to = req.state().employee(req.para.optLong("receiverId", -1));
    if (to == null || to.getLong("id") == req.userId()) {
      req.fail(-3, "no such receiver");
      return;
    }
    if (c.getBoolean("sessionClose")) {
      req.fail(-4, "case closed");
      return;
    }
    c.put("assigner", to.getString("account"));
    c.put("transferred", true);
    c.put("expireTime", req.state().now() + sessionMinutes * 60000L);
    touch(c);
    req.ok(null);
    StubServer.log(TAG, "customer " + c.getString("account") + " transferred to " + to.getString("account"));
    sendChanged(c, req.userId(), to.getLong("id"));
    deliverSession(c, to.getLong("id"));
  }

  private boolean customerPhoto(HttpCall call) throws Exception {
    byte[] img;
    synchronized (server.state()) {
      img = server.state().photos.get("customer/" + call.param("customerId"));
    }
    if (img == null) {
      return false;
    }
    call.sendImage(img);
    return true;
  }

  // ---- message channels (API users) ----

  private void apiUserList(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    req.ok(State.changedSince(apiUsers.values(), ts, "lastUpdateTime"));
  }

  private void deletedApiUserList(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (JSONObject d : deletedApiUsers) {
      if (ts < 0 || d.getLong("time") > ts) {
        out.put(d.getLong("id"));
      }
    }
    req.ok(out);
  }

  private boolean apiUserIcon(HttpCall call) throws Exception {
    byte[] img;
    synchronized (server.state()) {
      img = server.state().photos.get("apiUser/" + call.param("id"));
    }
    if (img == null) {
      return false;
    }
    call.sendImage(img);
    return true;
  }
}
