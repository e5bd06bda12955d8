/*
 * Stand-in for the UC server's company directory: employees (full and incremental paging, by ids,
 * by jids), address-book scope, deleted people, departments, locations, phone status of employees
 * and locations, PBX sites and outbound prefixes, and employee photos over HTTPS (client: WebAgent
 * employee.*, ContactManager, GetContactDataTask, AddressBookScopeManager). Every answer is read
 * from State; changes are told to the other sessions by DataChangeEvents (EMP,
 * ADDRESS_BOOK_SCOPE_CHANGED, EMP_PHONE_STATUS, ...).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryActions implements Feature {
  private StubServer server;

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.action("employee.getAddressBookScope", req -> req.ok(req.state().scopeOf(req.userId())));
    server.action("employee.getEmployeeListByPage", this::employeePage);
    server.action("employee.getEmployeeListByIds", this::employeesByIds);
    server.action("employee.getEmployeeByJids", this::employeesByJids);
    server.action("employee.addExtraAddressBookByJids", req -> changeExtra(req, true));
    server.action("employee.removeExtraAddressBookByJids", req -> changeExtra(req, false));
    server.action("employee.getDeletedJidList", this::deletedJids);
    server.action("employee.getAllDepartmentList", this::departments);
    server.action("employee.getLocation", this::locations);
    server.action("employee.getPhoneStatusWithType", this::employeePhoneStatus);
    server.action("employee.getLocationPhoneStatusWithType", this::locationPhoneStatus);
    server.action("employee.matchEmployeeByOutgoingPhoneNo", this::matchByPhone);
    server.action("employee.matchEmployeeByIncomingPhoneNo", this::matchByPhone);
    server.action("employee.getMySiteList", req -> req.ok(mySiteList(req.state(), req.user())));
    server.action("employee.getAllSiteList", this::allSites);
    server.action("employee.getOutboundPrefixList", this::outboundPrefixes);
    server.action("employee.updateOutboundPrefix", this::updateOutboundPrefix);

    server.route("/ucrm/employee/showPhoto", this::photo);
    server.route("/ucrm/employee/showBigPhoto", this::photo);
  }

  // ---- helpers other features use ----

  /** The sites the employee may use: {id, name} (his own site and any "mySiteIds"). */
  public static JSONArray mySiteList(State state, JSONObject emp) throws JSONException {
    List<Long> ids = new ArrayList<Long>();
    if (emp.has("siteId")) {
      ids.add(emp.getLong("siteId"));
    }
    JSONArray extra = emp.optJSONArray("mySiteIds");
    for (int i = 0; extra != null && i < extra.length(); i++) {
      if (!ids.contains(extra.getLong(i))) {
        ids.add(extra.getLong(i));
      }
    }
    JSONArray out = new JSONArray();
    for (long id : ids) {
      JSONObject s = state.sites.get(id);
      if (s != null) {
        out.put(new JSONObject().put("id", id).put("name", s.getString("name")));
      }
    }
    return out;
  }

  /** Marks the employee changed and tells every session that sees him (EMP UPD). */
  public static void employeeChanged(StubServer server, JSONObject emp) throws JSONException {
    server.state.touchEmployee(emp);
    long id = emp.getLong("id");
    server.sendDataChange(server.sessionsSeeing(id), "EMP", "UPD", String.valueOf(id), null);
  }

  /** Sets an employee's phone status and tells the sessions that see him (EMP_PHONE_STATUS). */
  public static void setPhoneStatus(StubServer server, long empId, String phoneStatus) throws JSONException {
    JSONObject emp = server.state.employee(empId);
    if (emp == null || phoneStatus.equals(server.state.phoneStatusOf(emp))) {
      return;
    }
    emp.put("phoneStatus", phoneStatus);
    server.sendDataChange(server.sessionsSeeing(empId), "EMP_PHONE_STATUS", "UPD", String.valueOf(empId),
        new JSONObject().put("phoneStatus", phoneStatus));
  }

  /** Sets a location's phone status and tells every session (LOC_PHONE_STATUS). */
  public static void setLocationPhoneStatus(StubServer server, long locationId, String phoneStatus) throws JSONException {
    JSONObject loc = server.state.locations.get(locationId);
    if (loc == null || phoneStatus.equals(loc.optString("phoneStatus", "OFF_LINE"))) {
      return;
    }
    loc.put("phoneStatus", phoneStatus);
    server.sendDataChange(server.loggedIn(), "LOC_PHONE_STATUS", "UPD", loc.getString("jid"),
        new JSONObject().put("phoneStatus", phoneStatus));
  }

  // ---- employees ----

  /**
   * First sync {startId, pageSize}: by id after startId. Incremental {lastEmpId, timeStamp, pageSize}:
   * changed at or after timeStamp, ordered by (lastUpdateTime, id), after (timeStamp, lastEmpId).
   */
  private void employeePage(Request req) throws Exception {
    State state = req.state();
    int pageSize = req.para.optInt("pageSize", 100);
    List<JSONObject> rows = new ArrayList<JSONObject>();
    for (JSONObject e : state.employees.values()) {
      if (state.inScope(req.userId(), e.getLong("id"))) {
        rows.add(e);
      }
    }
    JSONArray out = new JSONArray();
    if (req.para.has("timeStamp")) {
      long ts = req.para.getLong("timeStamp");
      long lastId = req.para.optLong("lastEmpId", -1);
      rows.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("lastUpdateTime"))
          .thenComparingLong(e -> e.optLong("id")));
      for (JSONObject e : rows) {
        long lut = e.getLong("lastUpdateTime");
        if ((lut > ts || (lut == ts && e.getLong("id") > lastId)) && out.length() < pageSize) {
          out.put(state.liteContact(e));
        }
      }
    } else {
      long startId = req.para.optLong("startId", -1);
      for (JSONObject e : rows) {
        if (e.getLong("id") > startId && out.length() < pageSize) {
          out.put(state.liteContact(e));
        }
      }
    }
    req.ok(out);
  }

  private void employeesByIds(Request req) throws Exception {
    State state = req.state();
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (long id : State.parseIds(req.para.optString("ids"))) {
      JSONObject e = state.employee(id);
      if (e != null && (ts < 0 || e.getLong("lastUpdateTime") > ts)) {
        out.put(state.liteContact(e));
      }
    }
    req.ok(out);
  }

  private void employeesByJids(Request req) throws Exception {
    State state = req.state();
    JSONArray found = new JSONArray();
    JSONArray bad = new JSONArray();
    for (String jid : State.parseList(req.para.optString("jids"))) {
      JSONObject e = state.employeeByJid(jid);
      if (e == null) {
        bad.put(jid);
      } else {
        found.put(state.liteContact(e));
      }
    }
    req.ok(new JSONObject().put("contactList", found).put("badJidList", bad));
  }

  /** Adds or removes people of the user's "extra" address book; tells his sessions the new scope. */
  private void changeExtra(Request req, boolean add) throws Exception {
    State state = req.state();
    JSONObject scope = req.user().getJSONObject("addressBookScope");
    JSONArray extra = scope.optJSONArray("extraEmployeeIdList");
    if (extra == null) {
      extra = new JSONArray();
    }
    JSONArray bad = new JSONArray();
    JSONArray next = new JSONArray();
    List<Long> ids = new ArrayList<Long>();
    for (int i = 0; i < extra.length(); i++) {
      ids.add(extra.getLong(i));
    }
    for (String jid : State.parseList(req.para.optString("jids"))) {
      JSONObject e = state.employeeByJid(jid);
      if (e == null) {
        bad.put(jid);
      } else if (add && !ids.contains(e.getLong("id"))) {
        ids.add(e.getLong("id"));
      } else if (!add) {
        ids.remove(Long.valueOf(e.getLong("id")));
      }
    }
    for (long id : ids) {
      next.put(id);
    }
    scope.put("extraEmployeeIdList", next);
    scope.put("addressBookUpdateTime", state.now());
    req.ok(new JSONObject().put("badJidList", bad));
    server.sendDataChange(server.sessionsOf(req.userId()), "ADDRESS_BOOK_SCOPE_CHANGED", "UPD", "",
        new JSONObject().put("addressBookScope", state.scopeOf(req.userId())));
  }

  private void deletedJids(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (JSONObject d : req.state().deletedJids) {
      if (ts < 0 || d.getLong("time") > ts) {
        out.put(State.without(d, "time"));
      }
    }
    req.ok(out);
  }

  private void departments(Request req) throws Exception {
    JSONArray out = new JSONArray();
    for (JSONObject d : req.state().departments.values()) {
      out.put(State.copy(d));
    }
    req.ok(out);
  }

  private void locations(Request req) throws Exception {
    JSONArray out = new JSONArray();
    for (JSONObject l : req.state().locations.values()) {
      out.put(State.without(l, "phoneStatus"));
    }
    req.ok(out);
  }

  /** [{phoneStatus, ids "1,2"}], one entry per status. */
  private void employeePhoneStatus(Request req) throws Exception {
    State state = req.state();
    Map<String, List<String>> byStatus = new LinkedHashMap<String, List<String>>();
    for (JSONObject e : state.employees.values()) {
      if (state.inScope(req.userId(), e.getLong("id"))) {
        byStatus.computeIfAbsent(state.phoneStatusOf(e), k -> new ArrayList<String>()).add(String.valueOf(e.getLong("id")));
      }
    }
    req.ok(statusArray(byStatus));
  }

  private void locationPhoneStatus(Request req) throws Exception {
    Map<String, List<String>> byStatus = new LinkedHashMap<String, List<String>>();
    for (JSONObject l : req.state().locations.values()) {
      byStatus.computeIfAbsent(l.optString("phoneStatus", "OFF_LINE"), k -> new ArrayList<String>()).add(l.getString("jid"));
    }
    req.ok(statusArray(byStatus));
  }

  private static JSONArray statusArray(Map<String, List<String>> byStatus) throws JSONException {
    JSONArray out = new JSONArray();
    for (Map.Entry<String, List<String>> en : byStatus.entrySet()) {
      out.put(new JSONObject().put("phoneStatus", en.getKey()).put("ids", String.join(",", en.getValue())));
    }
    return out;
  }

  /** An employee whose extension (on that site) or one of whose phones is the number; else {}. */
  private void matchByPhone(Request req) throws Exception {
    State state = req.state();
    String number = req.para.optString("phoneNumber", "").trim();
    long siteId = req.para.optLong("siteId", -1);
    JSONObject match = null;
    for (JSONObject e : state.employees.values()) {
      if (number.isEmpty()) {
        break;
      }
      boolean sameSite = siteId < 0 || e.optLong("siteId", -1) == siteId;
      if (sameSite && number.equals(e.optString("ext"))) {
        match = e;
        break;
      }
      JSONArray phones = e.optJSONArray("telephones");
      for (int i = 0; phones != null && i < phones.length() && match == null; i++) {
        if (digits(number).equals(digits(phones.getJSONObject(i).optString("number")))) {
          match = e;
        }
      }
      if (match != null) {
        break;
      }
    }
    req.ok(match == null ? new JSONObject() : state.liteContact(match));
  }

  private static String digits(String s) {
    return s.replaceAll("[^0-9+]", "");
  }

  // ---- sites and outbound prefixes ----

  private void allSites(Request req) throws Exception {
    JSONArray out = new JSONArray();
    for (JSONObject s : req.state().sites.values()) {
      JSONObject o = new JSONObject();
      State.copyKeys(s, o, "id", "name", "prefix", "outboundPrefix");
      out.put(o);
    }
    req.ok(out);
  }

  private void outboundPrefixes(Request req) throws Exception {
    JSONArray out = new JSONArray();
    for (JSONObject p : req.state().outboundPrefixes.values()) {
      out.put(State.without(p, "siteOutboundPrefixId"));
    }
    req.ok(out);
  }

  /** The user picks his outbound prefix of one site; the choice lands in his profile. */
  private void updateOutboundPrefix(Request req) throws Exception {
    State state = req.state();
    JSONObject prefix = state.outboundPrefixes.get(req.para.optLong("outboundPrefixId", -1));
    JSONObject emp = req.user();
    if (prefix == null) {
      req.fail(-1, "no such outbound prefix");
      return;
    }
    boolean mySite = false;
    JSONArray sites = mySiteList(state, emp);
    for (int i = 0; i < sites.length(); i++) {
      mySite |= sites.getJSONObject(i).getLong("id") == prefix.getLong("siteId");
    }
    if (!mySite) {
      req.fail(-1, "outbound prefix of another site");
      return;
    }
    emp.put("outboundPrefixId", prefix.getLong("id"));
    JSONArray list = emp.optJSONArray("outboundPrefixList");
    JSONArray next = new JSONArray();
    for (int i = 0; list != null && i < list.length(); i++) {
      if (list.getJSONObject(i).optLong("siteId") != prefix.getLong("siteId")) {
        next.put(list.getJSONObject(i));
      }
    }
    next.put(new JSONObject().put("siteId", prefix.getLong("siteId")).put("outboundPrefixId", prefix.getLong("id"))
        .put("siteOutboundPrefixId", prefix.optLong("siteOutboundPrefixId", prefix.getLong("id"))));
    emp.put("outboundPrefixList", next);
    req.ok(null);
    employeeChanged(server, emp);
  }

  // ---- photos ----

  private boolean photo(HttpCall call) throws Exception {
    String id = call.param("employeeId");
    byte[] img;
    synchronized (server.state) {
      img = id == null ? null : server.state.photos.get("employee/" + id.trim());
    }
    if (img == null) {
      return false;
    }
    call.sendImage(img);
    return true;
  }
}
