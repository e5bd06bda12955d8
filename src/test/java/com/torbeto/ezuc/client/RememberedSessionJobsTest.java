/*
 * Runs one client started with bob's remembered login through ordered checks of the shell around
 * the chat views. The start step seeds preferences for a maximized last run with a stored size and
 * divider, and turns off multiple instances. It also keeps the MainPanel for later lookups. Tests
 * then check the restored geometry and that moves are stored back, and feed events in through
 * broadcasts or server session events. Further tests call the local HTTP API on its configured
 * port, launch a second JVM against the same home directory, stop and restart the server to time
 * reconnects, and trap exit around the update download.
 */
package com.torbeto.ezuc.client;

import static com.torbeto.testsupport.ClientHarness.click;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.findByText;
import static com.torbeto.testsupport.ClientHarness.loggedIn;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static com.torbeto.testsupport.ClientHarness.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.component.ToastPanel;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.main.PopupNotificationWindow;
import com.torbeto.ezuc.client.update.UpdateDialog;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;

import java.awt.Rectangle;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * Start and shell with a remembered session (bob): the start reconnects by itself, the window
 * keeps its place, the shell's services (toasts, local HTTP API, tray action, single instance),
 * the reconnect after a dropped connection and the update check. One started client, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class RememberedSessionJobsTest {

  /**
   * Set once in start and shared by the ordered tests for split-pane and opened-room lookups.
   */
  private static MainPanel main;

  @BeforeAll
  static void start() {
    ClientHarness.seedDefaults();
    // this class alone checks the single-instance guard
    PreferencesUtil.setMultipleApplicationInstance(false);
    // last run: maximized over a stored size (the start restores 90 % of it), own divider
    PreferencesUtil.setWindowBounds(UCChatClient.context, "0.0,0.0,1280.0,1000.0");
    PreferencesUtil.setMaxWindows(UCChatClient.context, true);
    PreferencesUtil.setDividerLocation(UCChatClient.context, 300);
    main = ClientHarness.startLoggedIn("bob", "bob123");
  }

  private static UCChatClient frame() {
    return UCChatClient.getInstance();
  }

  @Test
  @Order(1)
  void rememberedSessionLogsInByItselfAtStart() {
    assertTrue(loggedIn("bob"));
    assertTrue(WebAgent.isLogin);
    assertNull(ClientHarness.loginWindow(), "no login window for a remembered session");
  }

  @Test
  @Order(2)
  void windowPlaceAndDividerRestoredAndStored() {
    // maximized last time: 90 % of the stored bounds, centred in them; the flag is consumed
    Rectangle b = onEdt(() -> frame().getBounds());
    // 90 % of 1280 x 1000 gives 1152 x 900. Centring inside the stored box leaves (1280 - 1152) /
    // 2 = 64 and (1000 - 900) / 2 = 50, with one pixel of slack for rounding.
    assertEquals(new java.awt.Dimension(1152, 900), b.getSize());
    assertTrue(Math.abs(b.x - 64) <= 1 && Math.abs(b.y - 50) <= 1, "centred in the stored bounds: " + b);
    assertFalse(PreferencesUtil.isMaxWindows(UCChatClient.context));
    JSplitPane split = find(main, JSplitPane.class, s -> true);
    assertEquals(300, onEdt(() -> split.getDividerLocation()));

    onEdt(() -> frame().setLocation(40, 30));
    // Stored bounds are an x,y,width,height string of doubles, so only the new x and y prefix is
    // compared.
    waitFor("moved place stored", 5000,
        () -> String.valueOf(PreferencesUtil.getWindowBounds(UCChatClient.context)).startsWith("40.0,30.0,"));
    onEdt(() -> split.setDividerLocation(320));
    waitFor("divider stored", 5000, () -> PreferencesUtil.getDividerLocation(UCChatClient.context) == 320);
  }

  private static ToastPanel toast() {
    // Toasts live on the frame's layered pane; this is null until one is shown.
    return find(frame().getLayeredPane(), ToastPanel.class, t -> true);
  }

  @Test
  @Order(3)
  void toastWhenLeavingARoomFails() {
    // the sender of the failed room exit (WebConnectionListener) puts the room under "roomJID"
    BroadcastUtil.sendChatRoomExitFailedEvent(UCChatClient.context, "chatroom_t1@torbeto.com", "room is locked");
    // Both the toast and the reason text inside it are awaited, so an unrelated toast does not
    // satisfy the check.
    waitFor("error toast", 5000, () -> toast() != null
        && findByText(toast(), JLabel.class, "room is locked") != null);
  }

  private static HttpResponse<String> api(String pathAndQuery) throws Exception {
    // The port comes from preferences, and the request goes to the loopback address only. A fresh
    // HttpClient per call keeps no state between tests.
    int port = PreferencesUtil.getApiHttpServerPort();
    HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).GET().build();
    return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
  }

  @Test
  @Order(4)
  void localHttpApiPopsUpARoom() throws Exception {
    waitFor("local HTTP API up", 10000, () -> frame().isHttpServerReady());
    ChatRoomInfo room = new ChatRoomInfo();
    room.setChatRoomId("chatroom_t1@torbeto.com");
    room.setSubject("Release Team");
    room.setType(1);
    // Written straight into the local database so the API's lookup by name has a room to match.
    UCDBChatRoom.addChatRoom(UCChatClient.context, room);

    // A name matching no room gets a plain-text refusal. The partial name Release then matches the
    // subject Release Team.
    assertEquals("failed, room not found!", api("/popupRoom?name=Nobody").body());
    HttpResponse<String> ok = api("/popupRoom?name=Release");
    assertEquals(200, ok.statusCode());
    assertEquals("ok", ok.body());
    // The opening is checked through the MainPanel kept at start.
    waitFor("room opened in the main window", 10000, () -> main.isChatroomOpened("chatroom_t1@torbeto.com"));
  }

  @Test
  @Order(5)
  void rule_localHttpDialoutNeedsTheVoiceLicence() throws Exception {
    // the stand-in server grants no Voice licence: the API refuses before any call is tried
    HttpResponse<String> r = api("/dialout?number=1002");
    // A 403 with a text reason marks a refused licence check, distinct from the 200 and "ok" of
    // the popup call.
    assertEquals(403, r.statusCode());
    assertEquals("failed, no voice license", r.body());
  }

  @Test
  @Order(6)
  void trayBringsTheHiddenWindowToFront() {
    // SystemTray is not supported under Xvfb; the tray icon's left click runs handleMoveToFront
    onEdt(() -> frame().setVisible(false));
    SwingUtilities.invokeLater(() -> frame().handleMoveToFront());
    waitFor("window shown again", 10000, () -> frame().isShowing());
  }

  @Test
  @Order(7)
  void newMessagePopupWhileTheWindowIsAway() throws Exception {
    onEdt(() -> frame().setVisible(false)); // in the tray: not in the foreground
    var server = ClientHarness.server();
    // Holds the server state's lock while reading bob's id, allocating the event id and delivering
    // the event.
    synchronized (server.state()) {
      long bobId = server.state().employeeByAccount("bob").getLong("id");
      String carol = "carol@" + server.state().domain();
      JSONObject data = new JSONObject().put("fromJid", carol).put("packetId", UUID.randomUUID().toString())
          .put("text", "lunch at noon?").put("timestamp", server.state().now()).put("props", new JSONObject());
      JSONObject ev = new JSONObject().put("id", server.state().newId()).put("source", "notifyTextMsgReceived")
          .put("read", false).put("data", data);
      // Sent to every open session of bob, so whichever connection the client holds receives it.
      for (stubserver.Session s : server.sessionsOf(bobId)) {
        s.event("ChatEvent", ev);
      }
    }
    waitFor("popup with the message", 15000, () -> {
      PopupNotificationWindow w = window(PopupNotificationWindow.class);
      // The popup is a separate window, and its text component must show the message body.
      return w != null && findByText(w, javax.swing.text.JTextComponent.class, "lunch at noon?") != null;
    });
    SwingUtilities.invokeLater(() -> frame().handleMoveToFront());
    waitFor("window back", 10000, () -> frame().isShowing());
  }

  @Test
  @Order(8)
  void secondLaunchBringsTheFirstWindowToFront() throws Exception {
    onEdt(() -> frame().setVisible(false)); // minimized to the tray
    List<String> cmd = new ArrayList<>();
    // The second launch reuses this JVM's binary, classpath and home directory, so it reads the
    // same preferences with the single-instance guard off.
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add("-Duser.home=" + System.getProperty("user.home"));
    cmd.add("-Djdk.gtk.version=3");
    cmd.add(UCChatClient.class.getName());
    Process second = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(new File("target/second-launch.log")).start();
    try {
      // The second process must end within 60 s with status 0, and the first window must then show
      // again. destroyForcibly in finally leaves no process behind after a failed wait.
      assertTrue(second.waitFor(60, TimeUnit.SECONDS), "second launch ends by itself");
    } finally {
      second.destroyForcibly();
    }
    assertEquals(0, second.exitValue());
    waitFor("first window shown again", 10000, () -> frame().isShowing());
  }

  @Test
  @Order(9)
  @Timeout(150)
  void reconnectsAfterTheConnectionDropsWithGrowingBackoff() throws Exception {
    ConnectionAgent agent = ConnectionAgent.getInstance();
    // expectedConnectionTime is the epoch millisecond of the next scheduled connect. Each new
    // value seen is one scheduled attempt, and its distance from now is that attempt's wait.
    long seen = agent.expectedConnectionTime;
    ClientHarness.stopServer();
    // the connects the agent schedules while the server is away: (1 + 5 n) s, + 0 or 0.5 s
    List<Long> delays = new ArrayList<>();
    long end = System.currentTimeMillis() + 40000;
    // Polls every 20 ms for at most 40 s. Three attempts with waits near 1, 6 and 11 s fit with
    // time to spare.
    while (delays.size() < 3 && System.currentTimeMillis() < end) {
      long t = agent.expectedConnectionTime;
      if (t != seen && t > 0) {
        delays.add(t - System.currentTimeMillis());
        seen = t;
      }
      Thread.sleep(20);
    }
    assertEquals(3, delays.size(), "three reconnect attempts scheduled: " + delays);
    // From (1 + 5 n) s, n = 0, 1 and 2 give 1000, 6000 and 11000 ms. Each upper limit allows the
    // extra 0.5 s, and each lower limit allows about 300 ms of polling lag.
    assertTrue(delays.get(0) > 700 && delays.get(0) <= 1500, "first wait ~1 s: " + delays);
    assertTrue(delays.get(1) > 5700 && delays.get(1) <= 6500, "second wait ~6 s: " + delays);
    assertTrue(delays.get(2) > 10700 && delays.get(2) <= 11500, "third wait ~11 s: " + delays);

    ClientHarness.restartServer();
    // Both the server's session and the client's login flag must show bob logged in again.
    waitFor("logged in again", 60000, () -> loggedIn("bob") && WebAgent.isLogin);
  }

  @Test
  @Order(10)
  @Timeout(150)
  void checkForANewVersionAndDownloadIt() {
    // after the download the program starts the installer and exits: keep this JVM
    ClientHarness.trapExit();
    ClientHarness.mainMenu("setting_about_check_version");
    waitFor("update dialog", 10000, () -> window(UpdateDialog.class) != null);
    UpdateDialog d = window(UpdateDialog.class);
    JButton now = findByTextWait(d, text("common_btn_version_update"));
    click(now);
    // The download target is update.dmg under the update root, and any non-zero length counts as
    // downloaded.
    File dmg = new File(FileUtil.getUpdateRoot(false), "update.dmg");
    waitFor("installer downloaded", 60000, () -> dmg.length() > 0);
    // installing needs the program's own jar; from target/classes it stops there (no exit)
  }

  private static JButton findByTextWait(UpdateDialog d, String label) {
    // The update button appears only once the dialog offers a newer version, so it is polled for
    // up to 20 s.
    waitFor("new version offered", 20000, () -> findByText(d, JButton.class, label) != null);
    return findByText(d, JButton.class, label);
  }
}
