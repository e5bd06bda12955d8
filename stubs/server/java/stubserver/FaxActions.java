/*
 * Stand-in for the UC server's fax service and the PBX's fax line (client: FaxTransferConnection
 * GET /ucrm/fax/checkFax and multipart POST /ucrm/fax/submitFax, WebAgent fax.*, FaxDocRoom,
 * FaxHistoryEntryPanel, DataChangeEventManager FAX_DOC). Seed section "fax": the employees' fax
 * numbers and their fax documents. A submitted fax is "sent" a moment later: to an employee's fax
 * number it arrives as that employee's incoming fax (FAX_DOC INS to his sessions); to any other
 * number of digits it succeeds; anything else fails. The file is kept as uploaded and served back
 * over HTTPS (no conversion: the PDF view exists only for PDFs).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaxActions implements Feature {
  private static final String TAG = "FaxActions";
  /** Fax status codes (client: FaxUtil): 0 queued, 2 sending, 5 failed, 6 sent, 8 cancelled. */
  static final int QUEUED = 0;
  static final int SENDING = 2;
  static final int FAILED = 5;
  static final int SENT = 6;
  static final int CANCELLED = 8;

  private StubServer server;
  /** fax documents by id; private "ownerId", "fileKey" */
  private final Map<Long, JSONObject> docs = new TreeMap<Long, JSONObject>();
  /** {id, ownerId, time} */
  private final List<JSONObject> deleted = new ArrayList<JSONObject>();
  /** file bytes by key */
  private final Map<String, byte[]> files = new HashMap<String, byte[]>();
  /** employee id → his fax number */
  private final Map<Long, String> faxNumbers = new LinkedHashMap<Long, String>();
  private long sendDelayMs;
  private ScheduledExecutorService timer;

  @Override
  public void install(StubServer server) {
    this.server = server;
    try {
      load(server.state());
    } catch (Exception e) {
      throw new IllegalStateException("fax seed: " + e, e);
    }
    timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "stub-fax-line");
      t.setDaemon(true);
      return t;
    });
    server.action("fax.listFaxDoc", this::list);
    server.action("fax.getDeletedFaxDocList", this::deletedList);
    server.action("fax.updateReadStatus", this::markRead);
    server.action("fax.deleteFaxDoc", this::delete);
    server.action("fax.resendFaxDoc", this::resend);
    server.action("fax.cancelFaxDoc", this::cancel);
    server.route("/ucrm/fax/checkFax", this::checkFax);
    server.route("/ucrm/fax/submitFax", this::submitFax);
    server.route("/ucrm/fax/download", this::download);
  }

  private void load(State state) throws Exception {
    JSONObject sec = state.seed().optJSONObject("fax");
    if (sec == null) {
      sec = new JSONObject();
    }
    sendDelayMs = sec.optLong("sendSeconds", 3) * 1000;
    for (JSONObject n : State.list(sec, "numbers")) {
      faxNumbers.put(n.getLong("employeeId"), n.getString("number"));
    }
    long now = state.now();
    for (JSONObject d : State.list(sec, "docs")) {
      byte[] bytes = state.readResource(d.getString("file"));
      String name = d.optString("fileName", d.getString("file").replaceAll(".*/", ""));
      long created = now - (long) (d.optDouble("hoursAgo", 1) * 3600000L);
      JSONObject doc = newDoc(d.getLong("ownerId"), d.optInt("direction", 0), d.getString("phoneNumber"),
          d.optLong("siteId", 1), bytes, name, created);
      docs.remove(doc.getLong("id"));
      doc.put("id", d.getLong("id"));
      doc.put("status", d.optInt("status", SENT));
      doc.put("readFlag", d.optBoolean("readFlag", doc.getInt("direction") == 1));
      doc.put("faxPages", d.optInt("faxPages", 1));
      State.copyKeys(d, doc, "errorCode", "faxErrorDescr");
      docs.put(doc.getLong("id"), doc);
    }
  }

  /** A fax document (7.11); the file is kept under a key and served by /ucrm/fax/download. */
  private JSONObject newDoc(long ownerId, int direction, String number, long siteId, byte[] bytes, String fileName,
      long created) throws JSONException {
    State state = server.state();
    long id = state.newId();
    String key = "f" + id;
    files.put(key, bytes);
    JSONObject doc = new JSONObject();
    doc.put("id", id);
    doc.put("ownerId", ownerId);
    doc.put("fileKey", key);
    doc.put("direction", direction);
    doc.put("phoneNumber", number);
    doc.put("createTime", created);
    doc.put("lastUpdateTime", state.now());
    doc.put("siteId", siteId);
    doc.put("readFlag", direction == 1);
    doc.put("status", direction == 1 ? QUEUED : SENT);
    doc.put("originalFileName", fileName);
    doc.put("originalFileSize", (long) bytes.length);
    doc.put("encodingType", "");
    doc.put("errorCode", 0);
    doc.put("faxPages", 0);
    doc.put("faxErrorDescr", "");
    doc.put("faxTimeSpent", 0L);
    doc.put("faxRetryCount", 0);
    docs.put(id, doc);
    return doc;
  }

  /** The client's view: download paths under /ucrm (the client keeps the part from /ucrm on). */
  private JSONObject view(JSONObject doc) throws JSONException {
    JSONObject v = State.without(doc, "ownerId", "fileKey");
    String base = "https://" + server.hostPort() + "/ucrm/fax/download?id=" + doc.getLong("id");
    long size = doc.getLong("originalFileSize");
    v.put("originalDownloadPath", base + "&kind=original");
    v.put("filePath", base + "&kind=fax");
    v.put("fileSize", size);
    if (doc.getString("originalFileName").toLowerCase().endsWith(".pdf")) {
      v.put("pdfFilePath", base + "&kind=pdf");
      v.put("pdfFileSize", size);
    } else {
      v.put("pdfFileSize", 0L);
    }
    return v;
  }

  private void touch(JSONObject doc) throws JSONException {
    doc.put("lastUpdateTime", server.state().now());
  }

  // ---- lists and marks ----

  private void list(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (JSONObject d : docs.values()) {
      if (d.getLong("ownerId") == req.userId() && (ts < 0 || d.getLong("lastUpdateTime") > ts)) {
        out.put(view(d));
      }
    }
    req.ok(out);
  }

  private void deletedList(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (JSONObject d : deleted) {
      if (d.getLong("ownerId") == req.userId() && (ts < 0 || d.getLong("time") > ts)) {
        out.put(d.getLong("id"));
      }
    }
    req.ok(out);
  }

  /** The user's documents among para.ids; null (and the failure answered) when there is none. */
  private List<JSONObject> own(Request req) throws Exception {
    List<JSONObject> out = new ArrayList<JSONObject>();
    for (long id : State.parseIds(req.para.optString("ids", ""))) {
      JSONObject d = docs.get(id);
      if (d != null && d.getLong("ownerId") == req.userId()) {
        out.add(d);
      }
    }
    if (out.isEmpty()) {
      req.fail(-1, "fax not found");
      return null;
    }
    return out;
  }

  private List<Session> othersOf(Request req) {
    List<Session> others = new ArrayList<Session>(server.sessionsOf(req.userId()));
    others.remove(req.session);
    return others;
  }

  private void markRead(Request req) throws Exception {
    List<JSONObject> mine = own(req);
    if (mine == null) {
      return;
    }
    for (JSONObject d : mine) {
      d.put("readFlag", true);
      touch(d);
    }
    req.ok(null);
    server.sendDataChange(othersOf(req), "FAX_DOC", "UPD", req.para.optString("ids"), null);
  }

  private void delete(Request req) throws Exception {
    List<JSONObject> mine = own(req);
    if (mine == null) {
      return;
    }
    List<String> ids = new ArrayList<String>();
    for (JSONObject d : mine) {
      if (d.getInt("direction") == 1 && isSending(d)) {
        continue;
      }
      docs.remove(d.getLong("id"));
      files.remove(d.getString("fileKey"));
      deleted.add(new JSONObject().put("id", d.getLong("id")).put("ownerId", req.userId()).put("time", req.state().now()));
      ids.add(String.valueOf(d.getLong("id")));
    }
    if (ids.isEmpty()) {
      req.fail(-2, "a fax being sent cannot be deleted");
      return;
    }
    req.ok(null);
    server.sendDataChange(othersOf(req), "FAX_DOC", "DEL", String.join(",", ids), null);
  }

  static boolean isSending(JSONObject d) throws JSONException {
    int s = d.getInt("status");
    return s != 3 && s != FAILED && s != SENT && s != CANCELLED;
  }

  private void resend(Request req) throws Exception {
    List<JSONObject> mine = own(req);
    if (mine == null) {
      return;
    }
    for (JSONObject d : mine) {
      if (d.getInt("direction") != 1 || isSending(d)) {
        req.fail(-2, "only a finished outgoing fax can be resent");
        return;
      }
    }
    req.ok(null);
    for (JSONObject d : mine) {
      d.put("faxRetryCount", d.getInt("faxRetryCount") + 1);
      d.put("errorCode", 0);
      d.put("faxErrorDescr", "");
      queue(d);
    }
  }

  private void cancel(Request req) throws Exception {
    List<JSONObject> mine = own(req);
    if (mine == null) {
      return;
    }
    for (JSONObject d : mine) {
      if (d.getInt("direction") != 1 || !isSending(d)) {
        req.fail(-2, "only a fax being sent can be cancelled");
        return;
      }
    }
    for (JSONObject d : mine) {
      d.put("status", CANCELLED);
      touch(d);
    }
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "FAX_DOC", "UPD", req.para.optString("ids"), null);
  }

  // ---- the fax line ----

  /** Queues an outgoing fax: sending now, done after the send delay. */
  private void queue(JSONObject doc) throws JSONException {
    doc.put("status", SENDING);
    touch(doc);
    long owner = doc.getLong("ownerId");
    server.sendDataChange(server.sessionsOf(owner), "FAX_DOC", "UPD", String.valueOf(doc.getLong("id")), null);
    long started = server.state().now();
    timer.schedule(() -> {
      synchronized (server.state()) {
        try {
          finish(doc, started);
        } catch (Exception e) {
          StubServer.log(TAG, "fax " + doc.optLong("id") + ": " + e);
        }
      }
    }, sendDelayMs, TimeUnit.MILLISECONDS);
  }

  private void finish(JSONObject doc, long started) throws JSONException {
    if (!docs.containsKey(doc.getLong("id")) || doc.getInt("status") != SENDING) {
      return;
    }
    State state = server.state();
    String number = doc.getString("phoneNumber");
    Long receiver = null;
    for (Map.Entry<Long, String> e : faxNumbers.entrySet()) {
      if (e.getValue().equals(number)) {
        receiver = e.getKey();
      }
    }
    if (receiver != null || number.matches("\\d{3,}")) {
      doc.put("status", SENT);
      doc.put("faxPages", Math.max(1, doc.getLong("originalFileSize") / 50000 + 1));
      doc.put("faxTimeSpent", (state.now() - started) / 1000);
    } else {
      doc.put("status", FAILED);
      doc.put("errorCode", 1);
      doc.put("faxErrorDescr", "no answer from " + number);
    }
    touch(doc);
    long owner = doc.getLong("ownerId");
    server.sendDataChange(server.sessionsOf(owner), "FAX_DOC", "UPD", String.valueOf(doc.getLong("id")), null);
    StubServer.log(TAG, "fax " + doc.getLong("id") + " to " + number + ": status " + doc.getInt("status"));
    if (receiver != null) {
      String from = faxNumbers.getOrDefault(owner, state.employee(owner).optString("ext"));
      JSONObject in = newDoc(receiver, 0, from, doc.getLong("siteId"), files.get(doc.getString("fileKey")),
          doc.getString("originalFileName"), state.now());
      in.put("faxPages", doc.getInt("faxPages"));
      in.put("readFlag", false);
      server.sendDataChange(server.sessionsOf(receiver), "FAX_DOC", "INS", String.valueOf(in.getLong("id")), null);
      StubServer.log(TAG, "incoming fax " + in.getLong("id") + " for employee " + receiver);
    }
  }

  // ---- HTTPS ----

  private Session session(HttpCall call, Map<String, String> form) throws Exception {
    String key = form != null && form.containsKey("accessKey") ? form.get("accessKey") : call.param("accessKey");
    LoginActions login = server.feature(LoginActions.class);
    return login == null ? null : login.sessionByAccessKey(key);
  }

  private boolean checkFax(HttpCall call) throws Exception {
    synchronized (server.state()) {
      if (session(call, null) == null) {
        call.sendText(403, "not logged in");
        return true;
      }
    }
    call.sendText(200, "OK");
    return true;
  }

  private boolean submitFax(HttpCall call) throws Exception {
    if (!"POST".equals(call.method())) {
      return false;
    }
    Map<String, String> form = new HashMap<String, String>();
    Map<String, String> fileNames = new HashMap<String, String>();
    Map<String, byte[]> parts = multipart(call, form, fileNames);
    JSONObject r = new JSONObject();
    synchronized (server.state()) {
      State state = server.state();
      Session s = session(call, form);
      JSONObject emp = s == null ? null : state.employee(s.employeeId());
      byte[] file = parts.get("upload");
      String name = fileNames.getOrDefault("upload", "");
      String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
      JSONArray allowed = state.settings.optJSONArray("faxAllowedFileTypes");
      JSONObject perm = state.settings.optJSONObject("permission");
      long siteId = ConferenceActions.parseLong(form.getOrDefault("siteId", ""), -1);
      String number = form.getOrDefault("phoneNumber", "").trim();
      if (emp == null || !String.valueOf(emp.getLong("id")).equals(form.get("employeeId"))) {
        r.put("returnCode", -1).put("returnInfo", "not logged in");
      } else if (perm != null && !perm.optBoolean("faxEnabled", true)) {
        r.put("returnCode", -500).put("returnInfo", "no fax permission");
      } else if (number.isEmpty()) {
        r.put("returnCode", -2).put("returnInfo", "empty fax number");
      } else if (file == null || file.length == 0) {
        r.put("returnCode", -3).put("returnInfo", "no file");
      } else if (allowed != null && !listed(allowed, ext)) {
        r.put("returnCode", -4).put("returnInfo", "file type " + ext + " not allowed");
      } else if (siteId > 0 && !mySite(state, emp, siteId)) {
        // -1: no PBX site chosen (the client chooses one only with the Voice licence): the user's own
        r.put("returnCode", -5).put("returnInfo", "not the user's site");
      } else {
        JSONObject doc = newDoc(emp.getLong("id"), 1, number, siteId > 0 ? siteId : emp.optLong("siteId", -1), file, name,
            state.now());
        if (form.containsKey("encodingType")) {
          doc.put("encodingType", form.get("encodingType"));
        }
        r.put("returnCode", 0);
        StubServer.log(TAG, "fax " + doc.getLong("id") + " from " + emp.getString("account") + " to " + number
            + " (" + name + ", " + file.length + " bytes)");
        server.sendDataChange(server.sessionsOf(emp.getLong("id")), "FAX_DOC", "INS", String.valueOf(doc.getLong("id")), null);
        queue(doc);
      }
    }
    call.sendJson(r);
    return true;
  }

  private static boolean listed(JSONArray a, String v) throws JSONException {
    for (int i = 0; i < a.length(); i++) {
      if (a.getString(i).equalsIgnoreCase(v)) {
        return true;
      }
    }
    return false;
  }

  static boolean mySite(State state, JSONObject emp, long siteId) throws JSONException {
    JSONArray mine = DirectoryActions.mySiteList(state, emp);
    for (int i = 0; i < mine.length(); i++) {
      if (mine.getJSONObject(i).getLong("id") == siteId) {
        return true;
      }
    }
    return false;
  }

  private boolean download(HttpCall call) throws Exception {
    byte[] bytes;
    String name;
    synchronized (server.state()) {
      JSONObject d = docs.get(ConferenceActions.parseLong(String.valueOf(call.param("id")), -1));
      if (d == null) {
        return false;
      }
      bytes = files.get(d.getString("fileKey"));
      name = d.getString("originalFileName").toLowerCase();
    }
    String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
        : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : name.endsWith(".gif") ? "image/gif"
        : name.endsWith(".tif") || name.endsWith(".tiff") ? "image/tiff" : name.endsWith(".txt") ? "text/plain"
        : "application/octet-stream";
    call.send(200, type, bytes);
    return true;
  }

  /**
   * Reads a multipart/form-data body: text fields into form, file parts' names into fileNames;
   * returns every part's bytes by field name.
   */
  static Map<String, byte[]> multipart(HttpCall call, Map<String, String> form, Map<String, String> fileNames)
      throws Exception {
    Map<String, byte[]> parts = new HashMap<String, byte[]>();
    String ct = call.header("Content-Type");
    int bi = ct == null ? -1 : ct.indexOf("boundary=");
    if (bi < 0) {
      return parts;
    }
    String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
    byte[] body = call.body();
    byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delim, 0);
    while (pos >= 0) {
      int start = pos + delim.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
        break;
      }
      start += 2;
      int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      int next = indexOf(body, delim, start);
      if (headerEnd < 0 || next < 0) {
        break;
      }
      String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
      byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
      String name = attr(headers, "name");
      String fileName = attr(headers, "filename");
      if (name != null) {
        parts.put(name, data);
        if (fileName != null) {
          fileNames.put(name, fileName);
        } else {
          form.put(name, new String(data, StandardCharsets.UTF_8));
        }
      }
      pos = next;
    }
    return parts;
  }

  private static String attr(String headers, String key) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
    return m.find() ? m.group(1) : null;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
