/*
 * Stand-in for the UC server's database (tenant, address book, personal data): seeded from one JSON
 * data file (stubserver/seed.json on the classpath, or a file given to StubServer), then kept in
 * memory only. Shapes follow what the client reads. All access happens under
 * the State monitor: Session runs every action inside synchronized (state).
 *
 * Other parts of the server read their own seed sections through seed() and keep their own data.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
  /** Keys of a seeded employee record that stay on the server (never part of a LiteContact). */
  static final String[] EMPLOYEE_PRIVATE_KEYS = { "password", "photo", "departmentId", "phoneStatus",
      "voiceConfig", "deviceInfos", "addressBookScope", "mySiteIds", "permission", "groups", "contacts" };

  /** Licences the client checks (PreferencesUtil.saveLicenceInfo). The stand-in grants none. */
  static final String[] LICENCES = { "Voice", "Conference", "Recording", "VideoCall", "OutboundCallBlocked" };

  private final JSONObject seed;
  private final String dataDir;
  private long lastTime;
  private long nextId = 1000;

  final JSONObject tenant;
  final Map<Long, JSONObject> employees = new TreeMap<Long, JSONObject>();
  final Map<Long, JSONObject> departments = new TreeMap<Long, JSONObject>();
  final Map<Long, JSONObject> locations = new TreeMap<Long, JSONObject>();
  final Map<Long, JSONObject> sites = new TreeMap<Long, JSONObject>();
  final Map<Long, JSONObject> outboundPrefixes = new TreeMap<Long, JSONObject>();
  /** external contacts by id; each holds private "ownerId" */
  final Map<Long, JSONObject> contacts = new TreeMap<Long, JSONObject>();
  /** {id, ownerId, time} */
  final List<JSONObject> deletedContacts = new ArrayList<JSONObject>();
  /** groups by id; each holds private "ownerId" */
  final Map<Long, JSONObject> groups = new TreeMap<Long, JSONObject>();
  /** {id, ownerId, time} */
  final List<JSONObject> deletedGroups = new ArrayList<JSONObject>();
  /** {jid, removed, surName, givenName, otherName, time} */
  final List<JSONObject> deletedJids = new ArrayList<JSONObject>();
  final JSONArray voiceLanguages;
  final JSONObject settings;
  /** image bytes by key: "employee/<id>", "contact/<id>", "tenant", "skin/background", "skin/logo" */
  final Map<String, byte[]> photos = new TreeMap<String, byte[]>();

  public State(JSONObject seed, String dataDir) throws JSONException, IOException {
    this.seed = seed;
    this.dataDir = dataDir;
    this.lastTime = System.currentTimeMillis();
    long t = now();

    tenant = seed.getJSONObject("tenant");
    settings = seed.optJSONObject("settings") != null ? seed.getJSONObject("settings") : new JSONObject();
    voiceLanguages = seed.optJSONArray("voiceLanguages") != null ? seed.getJSONArray("voiceLanguages") : new JSONArray();
    if (tenant.has("logo")) {
      photos.put("tenant", readResource(tenant.getString("logo")));
    }
    tenant.put("photoTime", t);
    JSONObject skin = tenant.optJSONObject("skin");
    if (skin != null) {
      if (skin.has("background")) {
        photos.put("skin/background", readResource(skin.getString("background")));
      }
      if (skin.has("logo")) {
        photos.put("skin/logo", readResource(skin.getString("logo")));
      }
    }

    for (JSONObject d : list(seed, "departments")) {
      departments.put(d.getLong("id"), d);
    }
    for (JSONObject d : departments.values()) {
      d.put("departmentIdPath", departmentPath(d.getLong("id"), false));
      d.put("departmentNamePath", departmentPath(d.getLong("id"), true));
    }
    for (JSONObject s : list(seed, "sites")) {
      sites.put(s.getLong("id"), s);
    }
    for (JSONObject p : list(seed, "outboundPrefixes")) {
      outboundPrefixes.put(p.getLong("id"), p);
    }
    for (JSONObject l : list(seed, "locations")) {
      if (!l.has("jid")) {
        l.put("jid", "loc" + l.getLong("id") + "@location." + domain());
      }
      l.put("lastUpdateTime", t);
      locations.put(l.getLong("id"), l);
    }
    for (JSONObject d : list(seed, "deletedEmployees")) {
      d.put("removed", false); // the client: removed = taken back from the deleted list
      d.put("time", t);
      deletedJids.add(d);
    }
    for (JSONObject e : list(seed, "employees")) {
      long id = e.getLong("id");
      if (!e.has("jid")) {
        e.put("jid", e.getString("account") + "@" + domain());
      }
      if (e.has("departmentId")) {
        e.put("departmentIdPath", departmentPath(e.getLong("departmentId"), false));
        e.put("departmentNamePath", departmentPath(e.getLong("departmentId"), true));
      }
      if (e.has("photo")) {
        photos.put("employee/" + id, readResource(e.getString("photo")));
        e.put("photoFlag", true);
        e.put("personalPhotoTimestamp", t);
      }
      e.put("lastUpdateTime", t);
      employees.put(id, e);

      for (JSONObject c : list(e, "contacts")) {
        putContact(id, c, t);
      }
      boolean hasFavorites = false;
      boolean hasRooms = false;
      for (JSONObject g : list(e, "groups")) {
        hasFavorites |= "My favorites".equals(g.optString("name"));
        hasRooms |= "My chat rooms".equals(g.optString("name"));
        putGroup(id, g, t);
      }
      // every user has the two groups the client's favourite functions work on
      if (!hasFavorites) {
        putGroup(id, new JSONObject().put("name", "My favorites").put("members", new JSONArray()), t);
      }
      if (!hasRooms) {
        putGroup(id, new JSONObject().put("name", "My chat rooms").put("members", new JSONArray()), t);
      }
      if (!e.has("voiceConfig")) {
        e.put("voiceConfig", new JSONObject());
      }
      if (!e.has("deviceInfos")) {
        e.put("deviceInfos", new JSONArray());
      }
      JSONObject scope = e.optJSONObject("addressBookScope");
      if (scope == null) {
        scope = new JSONObject().put("wholeCompany", true);
        e.put("addressBookScope", scope);
      }
      scope.put("addressBookUpdateTime", t);
    }
  }

  /** Loads the seed from a file path, or from the classpath resource stubserver/seed.json when null. */
  public static State load(String dataFile) throws IOException, JSONException {
    if (dataFile != null) {
      Path p = Path.of(dataFile);
      String text = Files.readString(p, StandardCharsets.UTF_8);
      Path dir = p.toAbsolutePath().getParent();
      return new State(new JSONObject(text), dir.toString());
    }
    InputStream in = State.class.getResourceAsStream("/stubserver/seed.json");
    if (in == null) {
      throw new IOException("stubserver/seed.json not on the classpath");
    }
    try (InputStream is = in) {
      return new State(new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8)), null);
    }
  }

  /** The whole seed, for the later parts' own sections. */
  public JSONObject seed() {
    return seed;
  }

  /** Strictly increasing server time in ms: every change and every reply gets its own tick. */
  public synchronized long now() {
    long t = System.currentTimeMillis();
    lastTime = t > lastTime ? t : lastTime + 1;
    return lastTime;
  }

  public synchronized long newId() {
    return ++nextId;
  }

  public String domain() {
    return tenant.optString("domain", "torbeto.com");
  }

  /** Reads a file named in the seed: next to the data file, else under stubserver/ on the classpath. */
  public byte[] readResource(String name) throws IOException {
    if (dataDir != null) {
      Path p = Path.of(dataDir, name);
      if (Files.exists(p)) {
        return Files.readAllBytes(p);
      }
    }
    InputStream in = State.class.getResourceAsStream("/stubserver/" + name);
    if (in == null) {
      throw new IOException("missing data file " + name);
    }
    try (InputStream is = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      is.transferTo(out);
      return out.toByteArray();
    }
  }

  static List<JSONObject> list(JSONObject obj, String key) throws JSONException {
    List<JSONObject> out = new ArrayList<JSONObject>();
    JSONArray a = obj.optJSONArray(key);
    for (int i = 0; a != null && i < a.length(); i++) {
      out.add(a.getJSONObject(i));
    }
    return out;
  }

  static JSONObject copy(JSONObject o) throws JSONException {
    return new JSONObject(o.toString());
  }

  static JSONObject without(JSONObject o, String... keys) throws JSONException {
    JSONObject c = copy(o);
    for (String k : keys) {
      c.remove(k);
    }
    return c;
  }

  /** "1/2/5" or "Company/Sales/East" from the root down to the department. */
  String departmentPath(long deptId, boolean names) throws JSONException {
    StringBuilder sb = new StringBuilder();
    JSONObject d = departments.get(deptId);
    int guard = 0;
    while (d != null && guard++ < 50) {
      String part = names ? d.getString("name") : String.valueOf(d.getLong("id"));
      sb.insert(0, sb.length() == 0 ? part : part + "/");
      d = d.has("parentId") ? departments.get(d.getLong("parentId")) : null;
    }
    return sb.toString();
  }

  // ---- employees ----

  public JSONObject employee(long id) {
    return employees.get(id);
  }

  public JSONObject employeeByAccount(String account) throws JSONException {
    for (JSONObject e : employees.values()) {
      if (e.getString("account").equalsIgnoreCase(account)) {
        return e;
      }
    }
    return null;
  }

  public JSONObject employeeByJid(String jid) throws JSONException {
    for (JSONObject e : employees.values()) {
      if (e.getString("jid").equalsIgnoreCase(jid)) {
        return e;
      }
    }
    return null;
  }

  public JSONObject employeeByExt(String ext) {
    for (JSONObject e : employees.values()) {
      if (ext.equals(e.optString("ext"))) {
        return e;
      }
    }
    return null;
  }

  /** The LiteContact the client receives (7.1). */
  public JSONObject liteContact(JSONObject e) throws JSONException {
    return without(e, EMPLOYEE_PRIVATE_KEYS);
  }

  /** Marks an employee changed (incremental paging picks it up) and returns the new time. */
  public long touchEmployee(JSONObject e) throws JSONException {
    long t = now();
    e.put("lastUpdateTime", t);
    return t;
  }

  /** The user's address-book scope object as the client reads it (4.1). */
  public JSONObject scopeOf(long empId) throws JSONException {
    return copy(employees.get(empId).getJSONObject("addressBookScope"));
  }

  /** Whether the viewer's address book holds the employee (the viewer always sees himself). */
  public boolean inScope(long viewerId, long empId) throws JSONException {
    if (viewerId == empId) {
      return true;
    }
    JSONObject scope = employees.get(viewerId).getJSONObject("addressBookScope");
    if (scope.optBoolean("wholeCompany", true)) {
      return true;
    }
    return contains(scope.optJSONArray("scopeEmployeeIdList"), empId)
        || contains(scope.optJSONArray("extraEmployeeIdList"), empId);
  }

  static boolean contains(JSONArray a, long v) throws JSONException {
    for (int i = 0; a != null && i < a.length(); i++) {
      if (a.getLong(i) == v) {
        return true;
      }
    }
    return false;
  }

  public String phoneStatusOf(JSONObject e) {
    return e.optString("phoneStatus", "OFF_LINE");
  }

  // ---- external contacts and groups ----

  JSONObject putContact(long ownerId, JSONObject c, long t) throws JSONException, IOException {
    long id = c.has("id") ? c.getLong("id") : newId();
    c.put("id", id);
    c.put("ownerId", ownerId);
    c.put("lastUpdateTime", t);
    if (c.has("photo")) {
      photos.put("contact/" + id, readResource(c.getString("photo")));
      c.remove("photo");
      c.put("photoFlag", true);
      c.put("personalPhotoTimestamp", t);
    }
    if (nextId < id) {
      nextId = id;
    }
    contacts.put(id, c);
    return c;
  }

  JSONObject putGroup(long ownerId, JSONObject g, long t) throws JSONException {
    long id = g.has("id") ? g.getLong("id") : newId();
    g.put("id", id);
    g.put("ownerId", ownerId);
    g.put("lastUpdateTime", t);
    if (!g.has("members")) {
      g.put("members", new JSONArray());
    }
    if (nextId < id) {
      nextId = id;
    }
    groups.put(id, g);
    return g;
  }

  /** The given objects changed after the time stamp (-1 = all), with private keys dropped. */
  static JSONArray changedSince(Iterable<JSONObject> items, long timeStamp, String... privateKeys) throws JSONException {
    JSONArray out = new JSONArray();
    for (JSONObject o : items) {
      if (timeStamp < 0 || o.optLong("lastUpdateTime", 0) > timeStamp) {
        out.put(without(o, privateKeys));
      }
    }
    return out;
  }

  /** Ids (as strings, as the client reads them) of deleted entries of the owner after the time stamp. */
  static JSONArray deletedSince(List<JSONObject> deleted, long ownerId, long timeStamp) throws JSONException {
    JSONArray out = new JSONArray();
    for (JSONObject d : deleted) {
      if (d.getLong("ownerId") == ownerId && (timeStamp < 0 || d.getLong("time") > timeStamp)) {
        out.put(String.valueOf(d.getLong("id")));
      }
    }
    return out;
  }

  static List<Long> parseIds(String ids) {
    List<Long> out = new ArrayList<Long>();
    if (ids == null) {
      return out;
    }
    for (String s : ids.split(",")) {
      s = s.trim();
      if (!s.isEmpty()) {
        try {
          out.add(Long.parseLong(s));
        } catch (NumberFormatException e) {
          // not an id: skipped
        }
      }
    }
    return out;
  }

  static List<String> parseList(String items) {
    List<String> out = new ArrayList<String>();
    if (items != null) {
      for (String s : items.split(",")) {
        if (!s.trim().isEmpty()) {
          out.add(s.trim());
        }
      }
    }
    return out;
  }

  /** Copies the listed keys present in src into dst. */
  static void copyKeys(JSONObject src, JSONObject dst, String... keys) throws JSONException {
    for (String k : keys) {
      if (src.has(k)) {
        dst.put(k, src.get(k));
      }
    }
  }

  static Iterable<String> keys(JSONObject o) {
    List<String> out = new ArrayList<String>();
    Iterator<?> it = o.keys();
    while (it.hasNext()) {
      out.add(String.valueOf(it.next()));
    }
    return out;
  }
}
