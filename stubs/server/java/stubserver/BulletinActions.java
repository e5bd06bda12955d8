/*
 * Stand-in for the UC server's bulletin board (client: WebAgent bulletin.*, BulletinManager,
 * SyncBulletinDetailsTask, GetBulletinSubjectPhotoTask, BulletinArea). Bulletins come from the seed
 * section "bulletin" (files named there are read like every seed file); each employee's read and
 * mark state and the read counts live here. Subject photos and attachments are served over HTTPS
 * under /ucrm/bulletin/.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulletinActions implements Feature {

  /** One bulletin and who read and marked it. */
  static final class Bulletin {
    JSONObject seed;
    long id;
    long start;
    long publishTime;
    /** 0 = in force, else when it was withdrawn */
    long suppressTime;
    long readCountTime;
    /** null = the whole company */
    Set<Long> scope;
    Set<Long> readers = new LinkedHashSet<Long>();
    Set<Long> markers = new LinkedHashSet<Long>();
    byte[] subjectPhoto;
    List<JSONObject> files = new ArrayList<JSONObject>();
    List<byte[]> fileBytes = new ArrayList<byte[]>();
  }

  private StubServer server;
  private final Map<Long, Bulletin> bulletins = new TreeMap<Long, Bulletin>();

  @Override
  public void install(StubServer server) {
    this.server = server;
    try {
      load(server.state());
    } catch (Exception e) {
      throw new IllegalStateException("bulletin seed: " + e, e);
    }
    server.action("bulletin.getPublishBulletinList", this::publishList);
    server.action("bulletin.getSuppressBulletinList", this::suppressList);
    server.action("bulletin.getBulletinInfo", this::info);
    server.action("bulletin.makeBulletinAsRead", this::markRead);
    server.action("bulletin.makeBulletinAsMark", this::mark);
    server.action("bulletin.getReadCountList", this::readCounts);
    server.route("/ucrm/bulletin/subjectPhoto", this::subjectPhoto);
    server.route("/ucrm/bulletin/attachment", this::attachment);
  }

  private void load(State state) throws Exception {
    JSONObject sec = state.seed().optJSONObject("bulletin");
    if (sec == null) {
      sec = new JSONObject();
    }
    long now = state.now();
    for (JSONObject s : State.list(sec, "bulletins")) {
      Bulletin b = new Bulletin();
      b.seed = s;
      b.id = s.getLong("id");
      b.start = now - (long) (s.optDouble("daysAgo", 1) * 86400000L);
      b.publishTime = now;
      b.readCountTime = now;
      b.suppressTime = s.optBoolean("suppressed", false) ? now : 0;
      JSONArray scope = s.optJSONArray("scopeEmployeeIds");
      if (scope != null) {
        b.scope = new LinkedHashSet<Long>();
        for (int i = 0; i < scope.length(); i++) {
          b.scope.add(scope.getLong(i));
        }
      }
      JSONArray readBy = s.optJSONArray("readBy");
      for (int i = 0; readBy != null && i < readBy.length(); i++) {
        b.readers.add(readBy.getLong(i));
      }
      if (s.has("subjectPhoto")) {
        b.subjectPhoto = state.readResource(s.getString("subjectPhoto"));
      }
      int index = 0;
      for (JSONObject f : State.list(s, "files")) {
        byte[] bytes = state.readResource(f.getString("file"));
        b.fileBytes.add(bytes);
        b.files.add(new JSONObject().put("index", index++).put("fileName", f.getString("fileName")).put("size", (long) bytes.length));
      }
      bulletins.put(b.id, b);
    }
  }

  private boolean visible(Bulletin b, long empId) {
    return b.scope == null || b.scope.contains(empId);
  }

  private Bulletin bulletin(Request req) throws Exception {
    Bulletin b = bulletins.get(req.para.optLong("bulletinId", -1));
    if (b == null || !visible(b, req.userId()) || b.suppressTime != 0) {
      req.fail(-1, "bulletin not found");
      return null;
    }
    return b;
  }

  // ---- lists ----

  private void publishList(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (Bulletin b : bulletins.values()) {
      if (visible(b, req.userId()) && b.suppressTime == 0 && (ts < 0 || b.publishTime > ts)) {
        JSONObject h = new JSONObject();
        h.put("id", b.id);
        h.put("typeName", b.seed.optString("typeName"));
        h.put("subject", b.seed.optString("subject"));
        h.put("summary", b.seed.optString("summary"));
        h.put("start", b.start);
        h.put("read", b.readers.contains(req.userId()));
        h.put("mark", b.markers.contains(req.userId()));
        out.put(h);
      }
    }
    req.ok(out);
  }

  private void suppressList(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (Bulletin b : bulletins.values()) {
      if (visible(b, req.userId()) && b.suppressTime != 0 && (ts < 0 || b.suppressTime > ts)) {
        out.put(b.id);
      }
    }
    req.ok(out);
  }

  private void readCounts(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray out = new JSONArray();
    for (Bulletin b : bulletins.values()) {
      if (visible(b, req.userId()) && b.suppressTime == 0 && (ts < 0 || b.readCountTime > ts)) {
        out.put(new JSONObject().put("id", b.id).put("count", b.readers.size()));
      }
    }
    req.ok(out);
  }

  // ---- detail and files ----

  private String base() {
    return "https://" + server.hostPort() + "/ucrm/bulletin/";
  }

  private void info(Request req) throws Exception {
    Bulletin b = bulletin(req);
    if (b == null) {
      return;
    }
    JSONObject d = new JSONObject();
    d.put("id", b.id);
    d.put("content", b.seed.optString("content"));
    d.put("count", b.readers.size());
    if (b.subjectPhoto != null) {
      d.put("subjectPhoto", base() + "subjectPhoto?bulletinId=" + b.id);
    }
    JSONArray files = new JSONArray();
    for (JSONObject f : b.files) {
      files.put(State.copy(f).put("url", base() + "attachment?bulletinId=" + b.id + "&index=" + f.getInt("index")));
    }
    d.put("files", files);
    req.ok(d);
  }

  private Bulletin httpBulletin(HttpCall call) throws Exception {
    Bulletin b = bulletins.get(ConferenceActions.parseLong(String.valueOf(call.param("bulletinId")), -1));
    return b == null || b.suppressTime != 0 ? null : b;
  }

  private boolean subjectPhoto(HttpCall call) throws Exception {
    byte[] img;
    synchronized (server.state()) {
      Bulletin b = httpBulletin(call);
      img = b == null ? null : b.subjectPhoto;
    }
    if (img == null) {
      return false;
    }
    call.sendImage(img);
    return true;
  }

  private boolean attachment(HttpCall call) throws Exception {
    byte[] bytes;
    String name;
    synchronized (server.state()) {
      Bulletin b = httpBulletin(call);
      int index = (int) ConferenceActions.parseLong(String.valueOf(call.param("index")), -1);
      if (b == null || index < 0 || index >= b.files.size()) {
        return false;
      }
      bytes = b.fileBytes.get(index);
      name = b.files.get(index).getString("fileName");
    }
    String n = name.toLowerCase();
    String type = n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".png") ? "image/png"
        : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".txt") ? "text/plain;charset=UTF-8"
        : "application/octet-stream";
    call.send(200, type, bytes);
    return true;
  }

  // ---- read and mark ----

  private List<Session> othersOf(Request req) {
    List<Session> others = new ArrayList<Session>(server.sessionsOf(req.userId()));
    others.remove(req.session);
    return others;
  }

  private void markRead(Request req) throws Exception {
    Bulletin b = bulletin(req);
    if (b == null) {
      return;
    }
    boolean first = b.readers.add(req.userId());
    req.ok(null);
    if (!first) {
      return;
    }
    b.readCountTime = req.state().now();
    server.sendDataChange(othersOf(req), "BULLETIN_READ", "UPD", String.valueOf(b.id), null);
    List<Session> seeing = new ArrayList<Session>();
    for (Session s : server.loggedIn()) {
      if (visible(b, s.employeeId())) {
        seeing.add(s);
      }
    }
    server.sendDataChange(seeing, "BULLETIN_READ_COUNT", "UPD", String.valueOf(b.id),
        new JSONObject().put("readCount", b.readers.size()));
  }

  private void mark(Request req) throws Exception {
    Bulletin b = bulletin(req);
    if (b == null) {
      return;
    }
    boolean marked = req.para.optBoolean("marked", false);
    if (marked) {
      b.markers.add(req.userId());
    } else {
      b.markers.remove(req.userId());
    }
    req.ok(null);
    server.sendDataChange(othersOf(req), "BULLETIN_MARK", "UPD", String.valueOf(b.id), new JSONObject().put("marked", marked));
  }
}
