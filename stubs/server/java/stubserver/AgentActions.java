/*
 * Stand-in for the UC server's contact-centre (ACD) agent service (client: WebAgent agent.login /
 * agent.logout / agent.changeState, AgentStateDialog, WebConnectionListener.handleLoginResult,
 * DataChangeEventManager AGENT_STATE_CHANGED / QUEUE_STATE_CHANGED). Seed section "agent": skills
 * (queues), aux reasons and the agents with their media roles and queue levels. An agent's state
 * lives here; every session of the agent is told of a change. The queues' waiting requests are the
 * social customers waiting for an agent (CustomerActions).
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every seeded agent's live contact-centre state in memory and serves the agent.login,
 * agent.logout and agent.changeState commands against it. install loads the seed, registers the
 * commands and, when LoginActions is installed, adds agent fields to the login reply and logs an
 * agent out when his last session ends. Each state change is pushed as AGENT_STATE_CHANGED, and
 * queues entered or left as QUEUE_STATE_CHANGED UPD or DEL. Queue counts come from CustomerActions
 * when it is installed, and a CHAT login or a move to READY calls its assignWaiting.
 */
public class AgentActions implements Feature {
  private static final String TAG = "AgentActions";

  /** One agent's role and live state. */
  static final class Agent {
    long employeeId;
    /** "PHONE", "CHAT" or "PHONE,CHAT" */
    String role;
    /** [{skillId, skillName, level}] */
    JSONArray queueLevels = new JSONArray();
    /**
     * Login sets "AUX", changeState switches between "AUX" and "READY", and every logout path
     * returns it here with empty mediaTypes and selectedSkills.
     */
    String state = "LOGOUT";
    /**
     * Non-null only in AUX with a reason; when null the auxReasonId key is left out of the JSON
     * sent to clients.
     */
    Long auxReasonId;
    Set<String> mediaTypes = new LinkedHashSet<String>();
    Set<Long> selectedSkills = new LinkedHashSet<Long>();
  }

  /**
   * Set by install; the commands and queue lookups all go through it, so install must run before
   * any command arrives.
   */
  private StubServer server;
  /** skill id → skill name */
  private final Map<Long, String> skills = new LinkedHashMap<Long, String>();
  private JSONArray auxReasons = new JSONArray();
  private final Map<Long, Agent> agents = new LinkedHashMap<Long, Agent>();
  /**
   * Load time, reported as requestTime of a queue whose oldest waiting time is 0, i.e. one with no
   * waiting customer.
   */
  private long queueSince;

  @Override
  public void install(StubServer server) {
    this.server = server;
    // A malformed seed, such as a skill without skillId, stops install instead of leaving a partly
    // loaded agent list.
    try {
      load(server.state());
    } catch (Exception e) {
      throw new IllegalStateException("agent seed: " + e, e);
    }
    server.action("agent.login", this::login);
    server.action("agent.logout", this::logout);
    server.action("agent.changeState", this::changeState);
    LoginActions login = server.feature(LoginActions.class);
    if (login != null) {
      login.addLoginExtra(this::loginExtra);
      login.addSessionEnd(this::sessionEnded);
    }
  }

  private void load(State state) throws JSONException {
    // A missing section means no skills, no aux reasons and no agents, so every agent command then
    // fails with -3 or -4.
    JSONObject sec = state.seed().optJSONObject("agent");
    if (sec == null) {
      sec = new JSONObject();
    }
    queueSince = state.now();
    for (JSONObject s : State.list(sec, "skills")) {
      skills.put(s.getLong("skillId"), s.getString("skillName"));
    }
    if (sec.optJSONArray("auxReasons") != null) {
      auxReasons = sec.getJSONArray("auxReasons");
    }
    for (JSONObject a : State.list(sec, "agents")) {
      Agent agent = new Agent();
      agent.employeeId = a.getLong("employeeId");
      // Without a role in the seed the agent may log in with PHONE, CHAT or both.
      agent.role = a.optString("role", "PHONE,CHAT");
      for (JSONObject q : State.list(a, "queueLevels")) {
        long id = q.getLong("skillId");
        // Skills are loaded first so names resolve here; an unlisted skill 7 is named "Queue 7",
        // and a missing level counts as 1.
        agent.queueLevels.put(new JSONObject().put("skillId", id).put("skillName", skills.getOrDefault(id, "Queue " + id))
            .put("level", q.optInt("level", 1)));
      }
      // A repeated employeeId replaces the earlier agent entry.
      agents.put(agent.employeeId, agent);
    }
  }

  public boolean isAgentLoggedIn(long empId, String mediaType) {
    Agent a = agents.get(empId);
    // An unknown employee or a logged-out agent gives false; the media type must match exactly,
    // e.g. "CHAT".
    return a != null && !"LOGOUT".equals(a.state) && a.mediaTypes.contains(mediaType);
  }

  /** Agents logged in with CHAT and serving the skill (any skill when skillId is null), ready ones first. */
  public List<Long> chatAgentsFor(Long skillId) {
    List<Long> ready = new ArrayList<Long>();
    List<Long> other = new ArrayList<Long>();
    for (Agent a : agents.values()) {
      // Example: A in AUX and B in READY, both logged in with CHAT and serving skill 3, give [B,
      // A]; seed order is kept within each group.
      if (!"LOGOUT".equals(a.state) && a.mediaTypes.contains("CHAT")
          && (skillId == null || a.selectedSkills.contains(skillId))) {
        ("READY".equals(a.state) ? ready : other).add(a.employeeId);
      }
    }
    ready.addAll(other);
    return ready;
  }

  /**
   * Ids go to clients as strings, e.g. 12 becomes "12".
   */
  private static JSONArray strings(Set<Long> ids) {
    JSONArray a = new JSONArray();
    for (long id : ids) {
      a.put(String.valueOf(id));
    }
    return a;
  }

  /** Queue status objects {skillId, skillName, requestSize, requestTime, currentTime}. */
  private JSONObject queueStatus(long skillId) throws JSONException {
    CustomerActions customers = server.feature(CustomerActions.class);
    // Without CustomerActions a queue reports 0 waiting and requestTime queueSince.
    int waiting = customers == null ? 0 : customers.waitingFor(skillId);
    long oldest = customers == null ? 0 : customers.oldestWaitingSince(skillId);
    JSONObject q = new JSONObject();
    q.put("skillId", skillId);
    q.put("skillName", skills.getOrDefault(skillId, "Queue " + skillId));
    q.put("requestSize", waiting);
    q.put("requestTime", oldest > 0 ? oldest : queueSince);
    q.put("currentTime", server.state().now());
    return q;
  }

  private void loginExtra(Session s, JSONObject emp, JSONObject data) throws Exception {
    // Employees without an agent entry get no agent keys in their login data.
    Agent a = agents.get(emp.getLong("id"));
    if (a == null) {
      return;
    }
    data.put("agentRole", a.role);
    data.put("agentState", a.state);
    if (a.auxReasonId != null) {
      data.put("auxReasonId", a.auxReasonId);
    }
    data.put("agentLoginMediaTypes", String.join(",", a.mediaTypes));
    data.put("queueLevels", a.queueLevels);
    data.put("auxReasons", auxReasons);
    // Queue status is added only for a logged-in agent, one entry per selected skill.
    if (!"LOGOUT".equals(a.state)) {
      JSONArray qs = new JSONArray();
      for (long id : a.selectedSkills) {
        qs.put(queueStatus(id));
      }
      data.put("queueStatus", qs);
    }
  }

  private void sendState(Agent a) throws JSONException {
    JSONObject extra = new JSONObject();
    extra.put("agentState", a.state);
    if (a.auxReasonId != null) {
      extra.put("auxReasonId", a.auxReasonId);
    }
    extra.put("selectedSkills", strings(a.selectedSkills));
    extra.put("agentLoginMediaTypes", String.join(",", a.mediaTypes));
    // Goes to all of the agent's sessions, not only the one that sent the command.
    server.sendDataChange(server.sessionsOf(a.employeeId), "AGENT_STATE_CHANGED", "UPD", String.valueOf(a.employeeId), extra);
  }

  /** QUEUE_STATE_CHANGED UPD of one queue to the logged-in agents serving it. */
  public void queueChanged(long skillId) throws JSONException {
    JSONObject q = queueStatus(skillId);
    // Only logged-in agents that selected this skill are told; others never see its count.
    for (Agent a : agents.values()) {
      if (!"LOGOUT".equals(a.state) && a.selectedSkills.contains(skillId)) {
        server.sendDataChange(server.sessionsOf(a.employeeId), "QUEUE_STATE_CHANGED", "UPD", String.valueOf(skillId), q);
      }
    }
  }

  private void login(Request req) throws Exception {
    Agent a = agents.get(req.userId());
    if (a == null) {
      req.fail(-3, "no agent role");
      return;
    }
    List<String> media = State.parseList(req.para.optString("mediaTypes", ""));
    List<String> roles = State.parseList(a.role);
    // Each requested media type must appear in the role; e.g. role "PHONE" with a CHAT request
    // fails with -2, as does an empty request.
    if (media.isEmpty() || !roles.containsAll(media)) {
      req.fail(-2, "missing or not allowed media types");
      return;
    }
    // A user without onDutyFlag counts as on duty.
    if (!req.user().optBoolean("onDutyFlag", true)) {
      req.fail(-7, "employee off duty");
      return;
    }
    Set<Long> selected = new LinkedHashSet<Long>();
    // Requested ids outside the agent's queueLevels are dropped; login fails with -9 only when
    // none remain. Without skillIds every queue of the agent is selected.
    if (req.para.has("skillIds")) {
      for (long id : State.parseIds(req.para.optString("skillIds"))) {
        for (int i = 0; i < a.queueLevels.length(); i++) {
          if (a.queueLevels.getJSONObject(i).getLong("skillId") == id) {
            selected.add(id);
          }
        }
      }
      if (selected.isEmpty()) {
        req.fail(-9, "no skill selected");
        return;
      }
    } else {
      for (int i = 0; i < a.queueLevels.length(); i++) {
        selected.add(a.queueLevels.getJSONObject(i).getLong("skillId"));
      }
    }
    a.mediaTypes = new LinkedHashSet<String>(media);
    a.selectedSkills = selected;
    // Login always lands in AUX without a reason, also when the agent was already logged in.
    a.state = "AUX";
    a.auxReasonId = null;
    // The ok reply goes out before the state and queue pushes.
    req.ok(null);
    StubServer.log(TAG, "agent " + a.employeeId + " logged in " + a.mediaTypes + " skills " + selected);
    sendState(a);
    for (long id : selected) {
      queueChanged(id);
    }
    CustomerActions customers = server.feature(CustomerActions.class);
    if (customers != null && a.mediaTypes.contains("CHAT")) {
      customers.assignWaiting();
    }
  }

  private void doLogout(Agent a) throws JSONException {
    // The old set is kept because the fields are cleared below and one DEL must still go out per
    // queue left.
    Set<Long> skillsLeft = a.selectedSkills;
    a.state = "LOGOUT";
    a.auxReasonId = null;
    a.mediaTypes = new LinkedHashSet<String>();
    a.selectedSkills = new LinkedHashSet<Long>();
    sendState(a);
    for (long id : skillsLeft) {
      server.sendDataChange(server.sessionsOf(a.employeeId), "QUEUE_STATE_CHANGED", "DEL", String.valueOf(id),
          new JSONObject().put("skillId", id));
    }
  }

  private void logout(Request req) throws Exception {
    Agent a = agents.get(req.userId());
    // Logging out twice fails with -4 instead of sending the pushes again.
    if (a == null || "LOGOUT".equals(a.state)) {
      req.fail(-4, "not logged in");
      return;
    }
    req.ok(null);
    doLogout(a);
  }

  private void changeState(Request req) throws Exception {
    Agent a = agents.get(req.userId());
    if (a == null || "LOGOUT".equals(a.state)) {
      req.fail(-4, "not logged in");
      return;
    }
    String code = req.para.optString("actionCode", "");
    if ("READY".equals(code)) {
      a.state = "READY";
      a.auxReasonId = null;
    } else if ("AUX".equals(code)) {
      // AUX without auxReasonId is accepted with no reason; a given id must equal the "id" of one
      // seeded aux reason, else -6.
      Long reason = req.para.has("auxReasonId") ? req.para.optLong("auxReasonId") : null;
      boolean known = reason == null;
      for (int i = 0; reason != null && i < auxReasons.length(); i++) {
        known |= auxReasons.getJSONObject(i).optLong("id") == reason;
      }
      if (!known) {
        req.fail(-6, "unknown aux reason");
        return;
      }
      a.state = "AUX";
      a.auxReasonId = reason;
    } else {
      req.fail(-5, "action must be AUX or READY");
      return;
    }
    req.ok(null);
    sendState(a);
    // Only a move to READY triggers assignment of waiting customers.
    if ("READY".equals(a.state)) {
      CustomerActions customers = server.feature(CustomerActions.class);
      if (customers != null) {
        customers.assignWaiting();
      }
    }
  }

  /** The agent's last session ended: he leaves the queues. */
  private void sessionEnded(Session s, long empId) throws Exception {
    Agent a = agents.get(empId);
    if (a == null || "LOGOUT".equals(a.state)) {
      return;
    }
    // The ending session may still be listed; any other session keeps the agent logged in.
    for (Session other : server.sessionsOf(empId)) {
      if (other != s) {
        return;
      }
    }
    doLogout(a);
  }
}
