/*
 * Drives a fully started client logged in against the stub server and checks three things in
 * order: pictures cached on disk, the incremental sync after a reconnect, and marks made offline
 * that are sent once the server is back. Tests change the stub server's data through reflection on
 * its private maps and lists, so the client's next request sees the changed data. Each test relies
 * on the one before: test 2 needs the first login's data, and test 3 needs a connected client it
 * can take offline. All sync work runs in background tasks, so checks poll with waitFor.
 */
package com.torbeto.mobile.ezuc.manager;

import static com.torbeto.testsupport.ClientHarness.field;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.loggedIn;
import static com.torbeto.testsupport.ClientHarness.mouseClick;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.bulletin.BulletinArea;
import com.torbeto.ezuc.client.bulletin.BulletinDetailPanel;
import com.torbeto.ezuc.client.bulletin.BulletinEntryPanel;
import com.torbeto.ezuc.client.bulletin.BulletinPanel;
import com.torbeto.ezuc.client.contacthistory.ContactHistoryEntryPanel;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.bean.RemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBDeletedJidContact;
import com.torbeto.mobile.ezuc.db.UCDBDept;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.testsupport.ClientHarness;
import com.torbeto.testsupport.ListTabs;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.web.WebView;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import stubserver.BulletinActions;
import stubserver.FaxActions;
import stubserver.Session;
import stubserver.State;
import stubserver.VoiceMailActions;

/**
 * Data kept in step with the server as alice's client does it from its start: photos
 * and the company logo cached under ~/ucChatClient, the incremental sync at the next login
 * bringing in what changed on the server meanwhile, and marks made offline sent at the next login.
 * One started client; the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(150)
class DataSyncJobsTest {

  /**
   * Server id of the logged-in employee; used as the owner of new groups and contacts and to find
   * this user's sessions.
   */
  private static final long ALICE = 1;
  /**
   * Most waits allow 30 s; the reconnect waits allow 60 s.
   */
  private static final long WAIT = 30000;
  private static Context ctx;
  private static MainPanel main;
  /**
   * Server domain, used to build the jids of other users and locations.
   */
  private static String domain;

  @BeforeAll
  static void start() {
    // Starts the client and logs in once for the whole class; the 150 s class timeout applies to
    // each test.
    main = ClientHarness.startLoggedIn("alice", "alice123");
    ctx = UCChatClient.context;
    domain = ClientHarness.server().state().domain();
  }

  @Test
  @Order(1)
  void photosAndLogoDownloadedAndCachedInTheAppFolder() {
    // The cache folder sits at a fixed place under the user's home directory and is checked
    // directly on disk.
    File photoRoot = new File(new File(System.getProperty("user.home"), "ucChatClient"), "photo");
    // The photo is fetched in the background, so the test polls until it exists before reading it
    // as an image.
    waitFor("bob's photo cached", WAIT, () -> FileUtil.existJidSmallPhoto("bob@" + domain));
    assertNotNull(FileUtil.readJidSmallPhoto("bob@" + domain), "cached photo readable as an image");
    waitFor("company logo cached", WAIT, () -> FileUtil.readLogoBigPhoto() != null);
    // At least two cached files are expected under the folder once both the photo and the logo are
    // present.
    assertTrue(photoRoot.isDirectory() && photoRoot.list().length >= 2, "files under " + photoRoot);
    // frank has no photo on the server: nothing is cached for him
    assertFalse(FileUtil.existJidSmallPhoto("frank@" + domain));
  }

  // ---- incremental sync ----

  @SuppressWarnings("unchecked")
  private static <T> Map<Long, T> map(Object owner, String name) {
    // Reads a private field of a stub server object by name; the cast is unchecked, so the
    // caller's element type must match what the server stores, and changes to the returned map
    // reach the server directly.
    return (Map<Long, T>) field(owner, name, Map.class);
  }

  @SuppressWarnings("unchecked")
  private static List<JSONObject> list(Object owner, String name) {
    // Same as map, for list fields whose elements are JSON objects.
    return (List<JSONObject>) field(owner, name, List.class);
  }

  private static boolean hasDevice(String deviceId) {
    // Only the device list under key 1 is searched; it gives false while that key has no devices
    // yet.
    List<Device> devices = DeviceManager.getDeviceInfos(ctx).get(1L);
    return devices != null && devices.stream().anyMatch(d -> deviceId.equals(d.getDeviceId()));
  }

  /**
   * Initial sync at the first login, then, while alice's client is connected, the server's data
   * changes (as other users and the administrator change it); the connection drops and the login
   * that follows brings every change in by the incremental keys.
   */
  @Test
  @Order(2)
  void initialSyncThenIncrementalSyncBringsServerChanges() throws Exception {
    // initial sync
    waitFor("employees", WAIT, () -> UCDBContact.getContactByJid(ctx, "david@" + domain) != null);
    // Each wait names one kind of data, so a timeout says which part of the initial sync did not
    // arrive.
    waitFor("departments", WAIT, () -> UCDBDept.isDeptExist(ctx, 4));
    waitFor("locations", WAIT, () -> UCDBContact.getContactByJid(ctx, "loc103@location." + domain) != null);
    waitFor("sites and outbound prefixes", WAIT, () -> UCDBSite.existSiteById(ctx, 2) && UCDBSite.existOutboundPrefixById(ctx, 2));
    waitFor("groups and external contacts", WAIT, () -> UCDBGroup.isGroupExist(ctx, "My favorites")
        && UCDBExternalContact.getExternalContactById(ctx, 502) != null);
    waitFor("departed employees", WAIT, () -> UCDBDeletedJidContact.existDeletedJidContact(ctx, "olivia@" + domain));
    waitFor("bulletins, faxes, voicemail", WAIT, () -> UCDBBulletin.getBulletinHeader(ctx, 402) != null
        && UCDBFaxDoc.isFaxDocExist(ctx, 701) && UCDBVoiceMsg.getVoiceItem(ctx, 801L, 0) != null);
    waitFor("devices", WAIT, () -> hasDevice("1001_sp"));

    // the first full pass keys the next pass at the server's time + 5 s: change the data after that
    State state = ClientHarness.server().state();
    // The employee list's incremental key as stored after the first pass.
    long key = com.torbeto.mobile.ezuc.util.PreferencesUtil.getTimeStamp(ctx, "employee.getEmployeeList.TimeStamp.20200730");
    // A change stamped at a time not past this key would not count as newer than the key, so the
    // server clock must pass it before anything is changed.
    waitFor("server clock past the employee key", 15000, () -> state.now() > key);
    // Every change is made while holding the state's monitor and is stamped with one time t, read
    // once.
    synchronized (state) {
      long t = state.now();
      JSONObject bob = state.employeeByAccount("bob");
      bob.put("dispName", "Bob Wang-Li");
      // Touching the employee marks it as changed for the incremental employee list.
      state.touchEmployee(bob);
      map(state, "departments").put(5L, new JSONObject().put("id", 5).put("name", "Marketing").put("parentId", 1)
          .put("descr", "Marketing").put("displayType", 0).put("departmentIdPath", "1/5")
          .put("departmentNamePath", "Demo Company/Marketing"));
      map(state, "locations").put(104L, new JSONObject().put("id", 104).put("dispName", "Warehouse")
          .put("departmentNamePath", "location").put("ext", "1095").put("extList", new JSONArray().put("_1095"))
          .put("siteId", 1).put("jid", "loc104@location." + domain).put("lastUpdateTime", t));
      map(state, "sites").put(3L, new JSONObject().put("id", 3).put("name", "Osaka Branch").put("prefix", "7")
          .put("outboundPrefix", "9"));
      // Copying through toString gives a separate JSON object, so the new id and site leave prefix
      // 1 unchanged; the fax and voice copies below work the same way.
      JSONObject prefix = new JSONObject(map(state, "outboundPrefixes").get(1L).toString());
      map(state, "outboundPrefixes").put(9L, prefix.put("id", 9).put("siteId", 3).put("name", "Osaka Local"));
      map(state, "groups").put(5901L, new JSONObject().put("id", 5901).put("ownerId", ALICE).put("name", "Project X")
          .put("lastUpdateTime", t).put("members", new JSONArray().put(new JSONObject().put("memberId", "2").put("type", "EMPLOYEE"))));
      map(state, "contacts").put(5902L, new JSONObject().put("id", 5902).put("ownerId", ALICE).put("name", "Nina Park")
          .put("company", "Initech").put("lastUpdateTime", t)
          .put("telephones", new JSONArray().put(new JSONObject().put("type", "MOBILE").put("number", "0911555777"))));
      // The contact is removed and also recorded as deleted at t, so the incremental pass can
      // report the deletion.
      map(state, "contacts").remove(502L);
      list(state, "deletedContacts").add(new JSONObject().put("id", 502).put("ownerId", ALICE).put("time", t));
      list(state, "deletedJids").add(new JSONObject().put("jid", "oscar@" + domain).put("removed", false)
          .put("surName", "Ho").put("givenName", "Oscar").put("otherName", "").put("time", t));
      // Bulletins live in a server feature object rather than in the shared state; the seed holds
      // the subject, and publishTime is a private primitive field set through reflection so the
      // bulletin counts as changed at t.
      Object b402 = map(ClientHarness.server().feature(BulletinActions.class), "bulletins").get(402L);
      field(b402, "seed", JSONObject.class).put("subject", "New expense policy (revised)");
      java.lang.reflect.Field publish = b402.getClass().getDeclaredField("publishTime");
      publish.setAccessible(true);
      publish.setLong(b402, t);
      Map<Long, JSONObject> faxes = map(ClientHarness.server().feature(FaxActions.class), "docs");
      // New fax 7999 and voicemail 8999 are copies of 701 and 801 with a new id and last update
      // time t.
      faxes.put(7999L, new JSONObject(faxes.get(701L).toString()).put("id", 7999).put("lastUpdateTime", t));
      Map<Long, JSONObject> voice = map(ClientHarness.server().feature(VoiceMailActions.class), "items");
      voice.put(8999L, new JSONObject(voice.get(801L).toString()).put("id", 8999).put("lastUpdateTime", t));
      // The new device goes into the nested deviceInfos array of the first entry in the employee's
      // device list.
      state.employee(ALICE).getJSONArray("deviceInfos").getJSONObject(0).getJSONArray("deviceInfos")
          .put(new JSONObject().put("deviceId", "1001_new").put("deviceType", 0).put("registerFlag", false)
              .put("ringInFlag", true).put("ringOutFlag", true).put("descr", "New desk phone"));
    }

    // the connection drops; the client reconnects and logs in again
    for (Session s : ClientHarness.server().sessionsOf(ALICE)) {
      // Closing every session of this user drops the connection; the client is expected to
      // reconnect with no action from the test.
      s.close();
    }
    // Waiting for the logout first makes sure the login checked next is a new one and not the old
    // connection.
    waitFor("connection dropped", WAIT, () -> !WebAgent.isLogin);
    // A reconnect can take longer than a sync, so this wait is longer.
    waitFor("logged in again", 60000, () -> WebAgent.isLogin && loggedIn("alice"));

    // Each wait below checks one change made above, so a failure names the kind of data the
    // incremental pass missed.
    waitFor("changed employee", WAIT, () -> {
      LiteContact c = UCDBContact.getContactByJid(ctx, "bob@" + domain);
      return c != null && "Bob Wang-Li".equals(c.getDispName());
    });
    waitFor("new department", WAIT, () -> UCDBDept.isDeptExist(ctx, 5));
    waitFor("new location", WAIT, () -> UCDBContact.getContactByJid(ctx, "loc104@location." + domain) != null);
    waitFor("new site", WAIT, () -> UCDBSite.existSiteById(ctx, 3));
    waitFor("new outbound prefix", WAIT, () -> UCDBSite.existOutboundPrefixById(ctx, 9));
    waitFor("new group", WAIT, () -> UCDBGroup.isGroupExist(ctx, "Project X"));
    waitFor("new external contact", WAIT, () -> UCDBExternalContact.getExternalContactById(ctx, 5902) != null);
    waitFor("deleted external contact gone", WAIT, () -> UCDBExternalContact.getExternalContactById(ctx, 502) == null);
    waitFor("departed employee known", WAIT, () -> UCDBDeletedJidContact.existDeletedJidContact(ctx, "oscar@" + domain));
    waitFor("changed bulletin", WAIT,
        () -> "New expense policy (revised)".equals(UCDBBulletin.getBulletinHeader(ctx, 402).getSubject()));
    waitFor("new fax", WAIT, () -> UCDBFaxDoc.isFaxDocExist(ctx, 7999));
    waitFor("new voicemail", WAIT, () -> UCDBVoiceMsg.getVoiceItem(ctx, 8999L, 0) != null);
    waitFor("new device", WAIT, () -> hasDevice("1001_new"));
  }

  // ---- marks made offline ----

  private static BulletinEntryPanel bulletinRow(BulletinPanel panel, long id) {
    // Gives null while the panel shows no row for that bulletin, so callers can poll for it inside
    // waitFor.
    return find(panel, BulletinEntryPanel.class, e -> e.getBulletinId() == id);
  }

  private static BulletinArea bulletinPage() {
    // The detail panel exists only once a bulletin is opened, and the page is read from its
    // private bulletinArea field.
    BulletinDetailPanel d = find(main, BulletinDetailPanel.class, x -> true);
    return d == null ? null : field(d, "bulletinArea", BulletinArea.class);
  }

  /** Runs a script on the shown bulletin page (JavaFX thread) and returns its result as text. */
  private static String onPage(String script) {
    // An empty result means "not yet" to polling callers: no page, a script error, or no answer
    // within 10 s.
    BulletinArea a = bulletinPage();
    if (a == null) {
      return "";
    }
    CompletableFuture<String> out = new CompletableFuture<>();
    // The WebView engine must be used on the JavaFX application thread, so the script is queued
    // there and the caller waits on the future.
    Platform.runLater(() -> {
      try {
        out.complete(String.valueOf(field(a, "webView", WebView.class).getEngine().executeScript(script)));
      } catch (Throwable t) {
        out.complete("");
      }
    });
    try {
      return out.get(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      return "";
    }
  }

  private static boolean pending(int type, long id) {
    List<RemoteMark> marks = UCDBRemoteMark.getRemoteMarkNotFinishList(ctx, type);
    // Ids are compared by value after unboxing, and marks with no id are skipped; a null list
    // counts as no pending mark.
    return marks != null && marks.stream().anyMatch(m -> m.getId() != null && m.getId() == id);
  }

  private static ContactHistoryEntryPanel historyRow(String chatId) {
    // Gives null while the history list has no row for that chat.
    return find(main, ContactHistoryEntryPanel.class, r -> chatId.equals(r.getChatId()));
  }

  /**
   * With the server gone, alice reads one bulletin, marks another and deletes her chat history with
   * david; each is kept as a pending mark. When the server is back, the login sends them all.
   */
  @Test
  @Order(3)
  void offlineReadMarkAndDeleteAreSentAtTheNextLogin() throws Exception {
    String david = "david@" + domain;
    // Stopping the server takes the client offline, so the actions below can only be stored
    // locally.
    ClientHarness.stopServer();
    waitFor("offline", WAIT, () -> !WebAgent.isLogin);

    ListTabs.showTab(main, "tab_bulletin");
    BulletinPanel bulletins = field(main, "bulletinPanel", BulletinPanel.class);
    waitFor("bulletins shown", WAIT, () -> bulletinRow(bulletins, 404) != null && bulletinRow(bulletins, 401) != null);
    // Opening bulletin 404 reads it, and the read is kept as a type 0 mark.
    mouseClick(bulletinRow(bulletins, 404));
    waitFor("read kept as pending mark", WAIT, () -> pending(0, 404));
    mouseClick(bulletinRow(bulletins, 401));
    // The mark control is inside the bulletin's web page, so the test waits until the page has it
    // and clicks it by script; the mark is kept as type 4.
    waitFor("bulletin 401 page", WAIT, () -> onPage("document.getElementById('bulletinMarkImg') != null").equals("true"));
    onPage("document.getElementById('bulletinMarkImg').click()");
    waitFor("mark kept as pending mark", WAIT, () -> pending(4, 401));

    ListTabs.showTab(main, "tab_uclist");
    waitFor("david's history row", WAIT, () -> historyRow(david) != null);
    // Captured before the delete, because these event ids are what must be sent later; each is
    // expected as a type 8 mark.
    Set<Long> davidEvents = UCDBMessage.findMsgsEventIdList(ctx, david);
    assertTrue(davidEvents != null && !davidEvents.isEmpty(), "david's chat has events");
    ListTabs.rightClick(historyRow(david));
    ListTabs.chooseInShownMenu("common_btn_delete");
    ListTabs.answer("common_notice_delete_confirm", JOptionPane.OK_OPTION);
    waitFor("delete kept as pending mark", WAIT, () -> davidEvents.stream().allMatch(id -> pending(8, id)));

    List<String> sent = new CopyOnWriteArrayList<>();
    // The interceptors go in after the restart; each records the command and its parameters, then
    // passes the request on so the server still handles it.
    ClientHarness.restartServer();
    for (String cmd : new String[] { "bulletin.makeBulletinAsRead", "bulletin.makeBulletinAsMark", "chat.deleteChatEvent" }) {
      ClientHarness.interceptAction(cmd, original -> req -> {
        sent.add(cmd + " " + req.para);
        original.handle(req);
      });
    }
    waitFor("logged in again", 60000, () -> WebAgent.isLogin && loggedIn("alice"));
    // The read must name bulletin 404, and the mark must name 401.
    waitFor("read sent", WAIT, () -> sent.stream().anyMatch(s -> s.startsWith("bulletin.makeBulletinAsRead") && s.contains("404")));
    waitFor("mark sent", WAIT, () -> sent.stream().anyMatch(s -> s.startsWith("bulletin.makeBulletinAsMark") && s.contains("401")));
    // One delete request is expected to carry all of the chat's event ids.
    waitFor("delete sent", WAIT, () -> sent.stream().anyMatch(s -> s.startsWith("chat.deleteChatEvent")
        && davidEvents.stream().allMatch(id -> s.contains(String.valueOf(id)))));
    // Checked on the Swing event thread; the row must not come back after the sync that follows
    // the login.
    assertTrue(onEdt(() -> historyRow(david) == null), "the deleted history stays deleted");
  }
}
