/*
 * Drives one client instance through its start, its login window and its main shell against the
 * harness server, with each test relying on the state the previous one left behind. start() writes
 * an old-format preference file and seeded defaults before launch, and keeps the login window it
 * opens in the static login field, which the helpers search by component type and predicate. Tests
 * 1–9 work before any session: preference migration, form checks, the enterprise-number dialog,
 * password reset, a refused login and a hung one. Test 10 logs in, tests 11–12 use main-menu tools
 * and test 13 logs out. Tests 14–15 then work on the login window that the harness reports after
 * logout.
 */
package com.torbeto.ezuc.client;

import static com.torbeto.testsupport.ClientHarness.click;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.findByText;
import static com.torbeto.testsupport.ClientHarness.loggedIn;
import static com.torbeto.testsupport.ClientHarness.mouseClick;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.setText;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static com.torbeto.testsupport.ClientHarness.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.contacthistory.ContactHistoryEntryPanel;
import com.torbeto.ezuc.client.login.EnterpriseNoDialog;
import com.torbeto.ezuc.client.login.ForgotPasswordDialog;
import com.torbeto.ezuc.client.login.LoginPanel;
import com.torbeto.ezuc.client.login.LoginWindow;
import com.torbeto.ezuc.client.main.AboutPanel;
import com.torbeto.ezuc.client.main.DatabaseFrame;
import com.torbeto.ezuc.client.main.EnterpriseInfoPanel;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.LoginMsgUtil;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;

import java.awt.Container;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * Start and shell, from a first start with no session: the login window and its dialogs, a login
 * into the main window, the main menu's overlays and tools, and the logout. One started client,
 * the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class StartLoginJobsTest {

  /**
   * The client's data folder under the user's home directory. The test writes the old preference
   * file here and later checks for the migrated file.
   */
  private static final File HOME = new File(System.getProperty("user.home"), "ucChatClient");
  /**
   * Written before the client starts. Test 2 expects it to be gone once the start has taken it
   * over.
   */
  private static File oldPrefs = new File(HOME, "uc-chatclient.properties");
  /**
   * The login window returned at start, used by tests 1–9 and by the helpers. After logout, tests
   * fetch the current login window from ClientHarness.loginWindow() instead.
   */
  private static LoginWindow login;

  @BeforeAll
  static void start() throws Exception {
    // Touches the harness server first, so it exists before the defaults are seeded and the client
    // is started against it.
    ClientHarness.server();
    // a preference file of an older version, plain text: the start must take it over
    HOME.mkdirs();
    // Holds only the login id, which test 2 expects to find both as the stored login id and in the
    // account field.
    Files.writeString(oldPrefs.toPath(), "WEB_LOGIN_ID=alice\n");
    ClientHarness.seedDefaults();
    PreferencesUtil.setMultipleApplicationInstance(false); // a second launch is told to this one
    // With no remembered session this ends at the login window rather than the loading screen, as
    // test 1 asserts.
    login = ClientHarness.startToLoginWindow();
  }

  /**
   * The login status message is the first visible label whose text starts with "<html>". Returns
   * null while none is shown.
   */
  private static JLabel message() {
    return find(login, JLabel.class, l -> l.getText() != null && l.getText().startsWith("<html>") && l.isVisible());
  }

  /**
   * Polls for up to ms milliseconds. Both a missing label and a label with other text count as not
   * yet. The check uses contains rather than equals because the shown text is wrapped in HTML.
   */
  private static void waitMessage(String expected, long ms) {
    waitFor("login message '" + expected + "'", ms, () -> {
      JLabel m = message();
      return m != null && m.getText().contains(expected);
    });
  }

  /**
   * The filter excludes JPasswordField because it extends JTextField and would otherwise match as
   * well.
   */
  private static JTextField accountField() {
    return find(login, JTextField.class, f -> !(f instanceof JPasswordField));
  }

  private static JPasswordField passwordField() {
    return find(login, JPasswordField.class, f -> true);
  }

  @Test
  @Order(1)
  void startLoadsPreferencesCreatesDatabasesAndShowsLoginWindow() {
    assertTrue(login.isShowing());
    // Exact schema versions the start is expected to have recorded for the two local databases.
    assertEquals(167, PreferencesUtil.getUCDatabaseVersion());
    assertEquals(2, PreferencesUtil.getUserDatabaseVersion());
    // list() gives null when the folder does not exist, hence the null check before the length.
    String[] dbFiles = FileUtil.getDatabaseDir().list();
    assertTrue(dbFiles != null && dbFiles.length > 0, "database files under ~/ucChatClient/db");
    // no remembered session: the login window, not the loading screen
    assertFalse(onEdt(() -> UCChatClient.getInstance().isShowing()));
  }

  @Test
  @Order(2)
  void rule_oldPreferenceFileIsMigrated() {
    // The old file name is gone and the new preference file exists, so the data was moved rather
    // than copied.
    assertFalse(oldPrefs.exists(), "old preference file removed");
    assertTrue(new File(HOME, "ucpref.properties").exists());
    assertEquals("alice", PreferencesUtil.getLoginID(UCChatClient.context));
    assertEquals("alice", onEdt(() -> accountField().getText()));
  }

  @Test
  @Order(3)
  void rule_emptyAccountFieldShowsItsMessage() {
    // An empty account must stop the login before any request is sent. The field is refilled with
    // alice afterwards because later tests assume it.
    setText(accountField(), "");
    click(findByText(login, JButton.class, text("login_btn_login")));
    waitMessage(text("login_validation_account_empty"), 5000);
    // WebAgent.isLogin staying false shows that no login went through.
    assertFalse(WebAgent.isLogin);
    setText(accountField(), "alice");
  }

  /**
   * The enterprise button reads the configure text when nothing is set, or the modify text
   * formatted with the current value. Formatting the modify text with "" and trimming it gives a
   * prefix that matches for any value, for example after test 5 stores "demo".
   */
  private static EnterpriseNoDialog openEnterpriseDialog() {
    JButton b = find(login, JButton.class, x -> x.getText() != null
        && (x.getText().equals(text("login_label_configure_enterprise_no"))
            || x.getText().startsWith(String.format(text("login_label_modify_enterprise_no"), "").trim())));
    assertNotNull(b, "enterprise button on the login window");
    click(b);
    // Returns the dialog found after waiting for it to open. The check itself runs later, so
    // callers wait for its outcome.
    waitFor("enterprise dialog", 5000, () -> window(EnterpriseNoDialog.class) != null);
    return window(EnterpriseNoDialog.class);
  }

  /**
   * Fills the dialog's first text field and presses OK, which starts the server check.
   */
  private static void confirmEnterprise(EnterpriseNoDialog d, String value) {
    setText(find(d, JTextField.class, f -> true), value);
    click(findByText(d, JButton.class, text("common_btn_ok")));
  }

  @Test
  @Order(4)
  void rule_unknownEnterpriseNumberIsRejected() {
    EnterpriseNoDialog d = openEnterpriseDialog();
    confirmEnterprise(d, "nosuch");
    // Waits up to 15 seconds for the server's answer to show as the failure label inside the
    // still-open dialog.
    waitFor("rejection message", 15000, () -> findByText(d, JLabel.class, text("login_enterprise_no_failed")) != null);
    // A rejected number leaves the stored enterprise number empty.
    assertEquals("", PreferencesUtil.getEnterpriseNo(UCChatClient.context));
    // The rejection keeps the dialog open, so it is cancelled here. Otherwise the next
    // openEnterpriseDialog would find this stale window.
    click(findByText(d, JButton.class, text("common_btn_cancel")));
    waitFor("dialog closed", 5000, () -> window(EnterpriseNoDialog.class) == null);
  }

  @Test
  @Order(5)
  void setEnterpriseNumberFetchesServerAuthOptionAndSkin() throws Exception {
    EnterpriseNoDialog d = openEnterpriseDialog();
    confirmEnterprise(d, "demo");
    waitFor("dialog closed after verification", 20000, () -> window(EnterpriseNoDialog.class) == null);
    assertTrue(d.isCheckCompleted());
    assertEquals("demo", PreferencesUtil.getEnterpriseNo(UCChatClient.context));
    // The server's answer for "demo" is stored as strings: the loopback host and the harness port.
    assertEquals("127.0.0.1", PreferencesUtil.getString(UCChatClient.context, PreferencesUtil.WEB_HOST, ""));
    assertEquals(String.valueOf(ClientHarness.port()),
        PreferencesUtil.getString(UCChatClient.context, PreferencesUtil.UCRM_EXTERNAL_PORT, ""));
    assertNotNull(PreferencesUtil.getAuthOption(UCChatClient.context), "auth option fetched");
    assertNotNull(FileUtil.readRegistrationBackgtoundFile(), "login background (skin) downloaded");
    // The button now carries the modify label formatted with "demo".
    assertNotNull(findByText(login, JButton.class, String.format(text("login_label_modify_enterprise_no"), "demo")));

    // the login window's next skin check keeps the server's update time of the skin, not the client's clock
    long skinTime = ClientHarness.server().state().seed().getJSONObject("tenant").getLong("photoTime");
    // Triggers the skin check directly instead of waiting for the window to run it on its own.
    find(login, LoginPanel.class, p -> true).checkBackground();
    waitFor("server's skin time stored", 20000,
        () -> PreferencesUtil.getTenantAppBackgroundTime(UCChatClient.context).longValue() == skinTime);
  }

  @Test
  @Order(6)
  void serverAddressWithPortSelectsIpModeAndBack() {
    EnterpriseNoDialog d = openEnterpriseDialog();
    // The server address includes a port, per the test name, and is expected to switch the stored
    // mode to IP.
    confirmEnterprise(d, ClientHarness.serverAddress());
    waitFor("dialog closed after the address check", 20000, () -> window(EnterpriseNoDialog.class) == null);
    assertTrue(d.isCheckCompleted());
    assertEquals("MODE_ENT_IP", PreferencesUtil.getEnterpriseNoMode(UCChatClient.context));
    assertEquals(ClientHarness.serverAddress(), PreferencesUtil.getEnterpriseIp(UCChatClient.context));
    assertNotNull(findByText(login, JButton.class,
        String.format(text("login_label_modify_enterprise_no"), ClientHarness.serverAddress())));
    // and back to the enterprise number
    EnterpriseNoDialog d2 = openEnterpriseDialog();
    // Switching back to "demo" restores the number mode. Test 11 relies on this when it expects
    // "demo" in the server info.
    confirmEnterprise(d2, "demo");
    waitFor("dialog closed", 20000, () -> window(EnterpriseNoDialog.class) == null);
    assertEquals("MODE_ENT_NO", PreferencesUtil.getEnterpriseNoMode(UCChatClient.context));
  }

  @Test
  @Order(7)
  void forgotPasswordSendsTheResetRequest() throws Exception {
    // The forgot-password link is a JLabel, so it needs a mouse click rather than a button press.
    JLabel link = findByText(login, JLabel.class, text("login_label_forgot_pwd"));
    mouseClick(link);
    waitFor("forgot password dialog", 5000, () -> window(ForgotPasswordDialog.class) != null);
    ForgotPasswordDialog d = window(ForgotPasswordDialog.class);
    JTextField account = find(d, JTextField.class, f -> true);
    // The dialog opens pre-filled with the account from the login field.
    assertEquals("alice", onEdt(() -> account.getText()));
    JButton ok = findByText(d, JButton.class, text("common_btn_ok"));
    // a refusal shows the server's reason, an unreachable server says so; both allow a retry
    setText(account, "nosuch");
    click(ok);
    // "account not found" is the server's reason shown verbatim. The wait also requires OK to be
    // enabled again, meaning a retry is possible.
    waitFor("refusal shown", 15000, () -> findByText(d, JLabel.class, "account not found") != null && ok.isEnabled());
    // Stopping the server makes the next request fail to connect. The restart sits in finally so
    // later tests still have a server if the wait fails.
    ClientHarness.stopServer();
    try {
      click(ok);
      // The unreachable-server text is formatted with the application name, as the dialog shows
      // it.
      String fail = String.format(text("network_server_connect_fail_try_later"), I18NUtil.getAppName());
      waitFor("unreachable shown", 15000, () -> findByText(d, JLabel.class, fail) != null && ok.isEnabled());
    } finally {
      ClientHarness.restartServer();
    }
    setText(account, "alice");
    click(ok);
    waitFor("dialog closed", 15000, () -> window(ForgotPasswordDialog.class) == null);
    assertTrue(d.isCheckCompleted());
    // On success the dialog closes and the login window shows the request-sent notice.
    waitMessage(text("login_reset_pwd_request_sent"), 5000);
  }

  @Test
  @Order(8)
  void rule_wrongPasswordShowsTheServersReason() {
    setText(accountField(), "alice");
    setText(passwordField(), "wrong");
    click(findByText(login, JButton.class, text("login_btn_login")));
    // Waits for the text LoginMsgUtil gives for code 6 to appear in the login message.
    waitMessage(LoginMsgUtil.getLoginMsg(6), 20000);
    // loggedIn asks the harness whether the server holds a session for alice.
    assertFalse(loggedIn("alice"));
    assertTrue(onEdt(() -> passwordField().isEnabled()), "fields unlocked for another try");
  }

  @Test
  @Order(9)
  @Timeout(150)
  void rule_hungLoginTimesOutAfterAMinute() {
    // While hang is true, the intercepted login.auth handler drops each request unanswered, so the
    // client waits for a reply that never comes.
    AtomicBoolean hang = new AtomicBoolean(true);
    // Once hang is false, requests reach the original handler again. Test 10 depends on that when
    // it logs in.
    ClientHarness.interceptAction("login.auth", original -> req -> {
      if (!hang.get()) {
        original.handle(req);
      }
    });
    try {
      setText(passwordField(), "alice123");
      click(findByText(login, JButton.class, text("login_btn_login")));
      // First the in-progress notice, then up to 90 seconds for the timeout notice. The method's
      // 150-second @Timeout gives room for this beyond the class's 120.
      waitMessage(text("login_notice_server_loginning"), 20000);
      waitMessage(text("login_notice_timeout"), 90000);
      assertFalse(WebAgent.isLogin);
      // the timeout logs out; a new login is taken only once that connection is closed
      waitFor("connection closed", 10000, () -> !WebAgent.getInstance().isConnected());
    } finally {
      // Set in finally so later logins are answered even if a wait above failed.
      hang.set(false);
    }
  }

  @Test
  @Order(10)
  void loginShowsLoadingThenMainWindowWithSyncedData() {
    setText(accountField(), "alice");
    setText(passwordField(), "alice123");
    click(findByText(login, JButton.class, text("login_btn_login")));
    // Waits for the main window and returns its MainPanel.
    MainPanel main = ClientHarness.waitMainWindow("alice");
    assertNotNull(main);
    assertFalse(onEdt(() -> login.isShowing()), "login window closed");
    // the company directory came down into the local database
    waitFor("bob in the local directory", 20000,
        () -> ContactManager.getJidByLoginAccount(UCChatClient.context, "bob") != null);
    // the synced chat history is listed on the history tab, not "No history"
    waitFor("bob's history row", 30000, () -> ClientHarness.find(main, ContactHistoryEntryPanel.class,
        r -> "bob@torbeto.com".equals(r.getChatId())) != null);
  }

  /**
   * Opens the main menu entry whose text comes from the given resource key.
   */
  private static void menu(String key) {
    ClientHarness.mainMenu(key);
  }

  /**
   * The main frame's glass pane, where the about and server-info panels are shown as overlays.
   */
  private static Container glass() {
    return (Container) UCChatClient.getInstance().getGlassPane();
  }

  @Test
  @Order(11)
  void aboutAndServerInfoOverlays() {
    menu("setting_label_about");
    waitFor("about panel in the glass pane", 5000, () -> find(glass(), AboutPanel.class, p -> true) != null);
    // Hides the about overlay so the next menu item puts its panel into an empty glass pane.
    onEdt(() -> UCChatClient.getInstance().hideGlassPanel());
    menu("fun_title_server_info");
    waitFor("server info panel naming the enterprise number", 5000, () -> {
      EnterpriseInfoPanel info = find(glass(), EnterpriseInfoPanel.class, p -> true);
      // "demo" is the enterprise number left set by test 6.
      return info != null && findByText(info, JLabel.class, "demo") != null;
    });
    onEdt(() -> UCChatClient.getInstance().hideGlassPanel());
  }

  @Test
  @Order(12)
  void localDatabaseViewer() {
    menu("setting_label_database");
    waitFor("database viewer", 10000, () -> window(DatabaseFrame.class) != null);
    DatabaseFrame f = window(DatabaseFrame.class);
    // The table list fills in after the frame opens, so the wait is for a combo box with at least
    // one item.
    waitFor("tables listed", 10000,
        () -> find(f, javax.swing.JComboBox.class, c -> c.getItemCount() > 0) != null);
    javax.swing.JComboBox<?> tables = find(f, javax.swing.JComboBox.class, c -> c.getItemCount() > 0);
    // Selecting the CONTACT table is expected to fill the SQL field with its select-all query,
    // which is checked next.
    onEdt(() -> tables.setSelectedItem("CONTACT"));
    JTextField sql = find(f, JTextField.class, t -> true);
    assertEquals("select * from CONTACT", onEdt(() -> sql.getText()).trim());
    // postActionEvent fires the field's action, the same as pressing Enter, which runs the query.
    onEdt(sql::postActionEvent);
    waitFor("contact rows shown", 10000,
        () -> find(f, javax.swing.JTable.class, t -> t.getRowCount() > 0 && t.getColumnCount() > 0) != null);
    // Disposed so later window() lookups do not find this frame.
    onEdt(f::dispose);
  }

  @Test
  @Order(13)
  void logoutFromMenuBackToLoginWindow() {
    // Logout asks for confirmation in a JOptionPane dialog, which confirmDialog locates.
    menu("login_btn_logout");
    waitFor("logout confirmation", 5000, () -> confirmDialog() != null);
    JDialog confirm = confirmDialog();
    // The OK label comes from UIManager because JOptionPane takes its button texts from the look
    // and feel.
    click(findByText(confirm, JButton.class, UIManagerText("OptionPane.okButtonText")));
    waitFor("login window back", 20000, () -> ClientHarness.loginWindow() != null);
    waitFor("server session ended", 10000, () -> !loggedIn("alice"));
    // Logging out from the menu clears the remain-logged-in preference.
    assertFalse(PreferencesUtil.isRemainLoggedIn(UCChatClient.context));
    assertFalse(onEdt(() -> UCChatClient.getInstance().isShowing()));
  }

  @Test
  @Order(14)
  void secondLaunchAtTheLoginWindowBringsTheLoginWindowForward() throws Exception {
    LoginWindow w = ClientHarness.loginWindow();
    // The window is hidden first, so its showing state below can only come from the message sent
    // by the second launch.
    onEdt(() -> w.setVisible(false));
    // what a second launch sends to the running one (ApplicationInstanceManager.registerInstance)
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), ApplicationInstanceManager.SINGLE_INSTANCE_NETWORK_SOCKET)) {
      // The shared key followed by a newline, written to the single-instance port on loopback.
      // Start() turned multiple instances off so that port is listened on.
      s.getOutputStream().write((ApplicationInstanceManager.SINGLE_INSTANCE_SHARED_KEY + "\n").getBytes());
    }
    // onEdt is nested inside the poll so each read of isShowing happens on the event thread.
    waitFor("login window forward", 10000, () -> onEdt(() -> w.isShowing()));
    // Only the login window comes forward; the main frame stays hidden.
    assertFalse(onEdt(() -> UCChatClient.getInstance().isShowing()), "no empty main window");
  }

  @Test
  @Order(15)
  void loginFromALoginWindowPartlyOffTheScreenShowsTheMainWindow() {
    LoginWindow w = ClientHarness.loginWindow();
    assertNotNull(w);
    // half of the window left of the screen: no screen holds all of it
    onEdt(() -> w.setLocation(-w.getWidth() / 2, w.getY()));
    setText(find(w, JTextField.class, f -> !(f instanceof JPasswordField)), "alice");
    setText(find(w, JPasswordField.class, f -> true), "alice123");
    click(findByText(w, JButton.class, text("login_btn_login")));
    assertNotNull(ClientHarness.waitMainWindow("alice"));
    assertTrue(onEdt(() -> UCChatClient.getInstance().isShowing()));
  }

  /**
   * Scans every open window for a showing JDialog that contains a JOptionPane, on the event
   * thread. Returns null when there is none, so it can be polled.
   */
  private static JDialog confirmDialog() {
    return onEdt(() -> {
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, p -> true) != null) {
          return (JDialog) w;
        }
      }
      return null;
    });
  }

  /**
   * The look-and-feel text for a UIManager key. May be null if the look and feel defines none.
   */
  private static String UIManagerText(String key) {
    return javax.swing.UIManager.getString(key);
  }
}
