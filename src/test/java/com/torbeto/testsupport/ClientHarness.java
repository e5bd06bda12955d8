/*
 * Keeps one StubServer and one started client per JVM in static state, and supplies the waits,
 * lookups and clicks tests need to drive the Swing client from the test thread. Calls run in a
 * fixed order: server() first, which wipes the client home and sets the JVM trust store, then the
 * preference seeding, then runMain once, then waits such as waitMainWindow. Every read of Swing
 * state goes through onEdt. Private state of the program and of the server is reached by
 * reflection on field names, so a renamed field shows up as an IllegalStateException.
 */
package com.torbeto.testsupport;

import static org.junit.jupiter.api.Assertions.fail;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.login.LoginWindow;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.update.UpdateDialog;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import stubserver.Action;
import stubserver.StubServer;

/**
 * Runs the client from its own start (UCChatClient.main) against the stand-in server, once per test
 * JVM (surefire forks one JVM per test class). The first use deletes ~/ucChatClient (user.home is
 * target/home), starts stubserver.StubServer on a free loopback port and trusts its certificate.
 *
 * <p>Use: {@code startLoggedIn("alice", "alice123")} (remembered session, waits for MainPanel, the
 * server's session and the first chat sync) or {@code startToLoginWindow()}; PreferencesUtil setters
 * may run between {@code seedDefaults()} / {@code seedRememberedLogin(..)} and {@code runMain()}.
 * UI: {@code find/findByText/window/click/mouseClick/setText/mainMenu/waitFor/onEdt}; server:
 * {@code server()}, {@code loggedIn(account)}, {@code interceptAction(cmd, ..)}, {@code
 * stopServer()/restartServer()}; {@code trapExit()} keeps the JVM when the program exits.
 */
public final class ClientHarness {

  /**
   * Each wait of a start gets its own 60 s. waitMainWindow chains up to four of them, so a full
   * start may take several times this.
   */
  public static final long START_TIMEOUT_MS = 60000;
  /** How long a call on the event thread may take before the test fails with its stack. */
  private static final long EDT_TIMEOUT_S = 30;

  /**
   * Read and replaced only inside synchronized methods of the class, except through port().
   */
  private static StubServer server;
  private static int serverPort;
  /**
   * seeded and started are once-per-JVM flags: seeding runs once, and a second runMain throws.
   */
  private static boolean seeded;
  private static boolean started;
  /**
   * These three are volatile because other threads write or read them: the thread that calls
   * System.exit, and the thread that delivers the UPGRADE_REQUIRED broadcast.
   */
  private static volatile Integer trappedExit;
  private static volatile boolean versionChecked;
  private static volatile boolean exitArmed;

  private ClientHarness() {
  }

  // ---- server and preferences ----

  /** The stand-in server of this JVM (started on first use, with a fresh client home). */
  public static synchronized StubServer server() {
    if (server == null) {
      try {
        // The wipe happens only when the server is first created, before PreferencesUtil.load can
        // read a file left by an earlier run.
        deleteTree(new File(System.getProperty("user.home"), "ucChatClient").toPath());
        // The trust-store properties take a file path, so the keystore resource is copied to a
        // temporary file. They must be set before the JVM builds its default SSL context, which
        // reads them once.
        Path trust = Files.createTempFile("stubserver", ".p12");
        try (var in = StubServer.class.getResourceAsStream(StubServer.KEYSTORE)) {
          Files.copy(in, trust, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", StubServer.KEYSTORE_PASSWORD);
        // Port 0 lets the server take a free port; the real one is read back after start.
        server = new StubServer(null, 0, null);
        server.start();
        serverPort = server.port();
      } catch (Exception e) {
        throw new IllegalStateException("stand-in server did not start", e);
      }
    }
    return server;
  }

  /** Stops the stand-in server (the client sees its connection drop and cannot reconnect). */
  public static synchronized void stopServer() throws Exception {
    // Goes through server(), so calling this before any other use would first start a server.
    server().stop();
  }

  /** A new stand-in server (fresh seed state) on the same port as before. */
  public static synchronized void restartServer() throws Exception {
    // Reuses the old port because the seeded preferences already hold serverAddress() with that
    // port.
    server = new StubServer(null, serverPort, null);
    server.start();
  }

  public static int port() {
    // Makes sure a server has started, so serverPort is set.
    server();
    return serverPort;
  }

  /** "127.0.0.1:port", as typed in the enterprise dialog's IP mode. */
  public static String serverAddress() {
    return "127.0.0.1:" + port();
  }

  /**
   * Loads the preferences through the program (PreferencesUtil.load) and sets what every test run
   * needs: more than one instance allowed (tests of other JVMs may run at once), a free port for
   * the local HTTP API and the stand-in as the directory service (enterprise number "demo"). Further PreferencesUtil setters may follow before a start.
   */
  public static synchronized void seedDefaults() {
    // server() must run before load, because it deletes the home that load reads.
    server();
    if (!seeded) {
      seeded = true;
      PreferencesUtil.load();
      PreferencesUtil.setMultipleApplicationInstance(true);
      // The API port is picked now and stored; nothing holds it open until the client binds it.
      PreferencesUtil.setApiHttpServerPort(freePort());
      // the directory service (update check, enterprise number) is the stand-in too
      PreferencesUtil.putString(UCChatClient.context, PreferencesUtil.SERVERIPLIST, "[\"" + serverAddress() + "\"]");
      PreferencesUtil.save();
    }
  }

  /** IP mode with the stand-in's address (what EnterpriseNoDialog stores after VerifyEnterpriseIpTask). */
  public static void seedServerAddress() {
    // Calls seedDefaults every time, which is harmless because seeding runs only once.
    seedDefaults();
    PreferencesUtil.setEnterpriseNoMode(UCChatClient.context, "MODE_ENT_IP");
    PreferencesUtil.setEnterpriseIp(UCChatClient.context, serverAddress());
    PreferencesUtil.putString(UCChatClient.context, PreferencesUtil.WEB_HOST, "127.0.0.1");
    PreferencesUtil.putString(UCChatClient.context, PreferencesUtil.UCRM_EXTERNAL_IP, "127.0.0.1");
    PreferencesUtil.putString(UCChatClient.context, PreferencesUtil.UCRM_EXTERNAL_PORT, String.valueOf(port()));
  }

  /** A remembered session: saved account and password, "remain logged in" (LoginPanel/readyToRunStep1). */
  public static void seedRememberedLogin(String account, String password) {
    seedServerAddress();
    PreferencesUtil.setLoginInfo(UCChatClient.context, account, password);
    PreferencesUtil.setLoginRetype(UCChatClient.context, false);
    PreferencesUtil.setRemainLoggedIn(UCChatClient.context);
  }

  // ---- starting the program ----

  /** Runs UCChatClient.main and waits for the login window. */
  public static LoginWindow startToLoginWindow() {
    seedDefaults();
    runMain();
    waitFor("login window shown", START_TIMEOUT_MS, () -> loginWindow() != null);
    return loginWindow();
  }

  /**
   * Seeds a remembered session of the account, runs UCChatClient.main and waits until the main
   * window shows MainPanel, the server has the session and the first chat sync has ended (then
   * answers the start's update offer with "later").
   */
  public static MainPanel startLoggedIn(String account, String password) {
    // Seeding must end before runMain, which reads the stored preferences.
    seedRememberedLogin(account, password);
    runMain();
    return waitMainWindow(account);
  }

  /** Waits until the main window shows MainPanel with the account logged in and synced. */
  public static MainPanel waitMainWindow(String account) {
    waitFor("main window shown", START_TIMEOUT_MS, ClientHarness::mainWindowShown);
    waitFor(account + " logged in (client)", START_TIMEOUT_MS, () -> WebAgent.isLogin);
    waitFor(account + " logged in (server)", START_TIMEOUT_MS, () -> loggedIn(account));
    // Without the command the sync flag would never be set, and this wait would only time out
    // after a minute.
    if (serverHas("chat.getChatEventBeginTime")) {
      waitFor("first chat sync ended", START_TIMEOUT_MS, () -> PreferencesUtil.isSyncOldChatEventDone(UCChatClient.context));
    } else {
      System.err.println("ClientHarness: the stand-in server has no chat.getChatEventBeginTime: chat sync not awaited");
    }
    closeStartupUpdateOffer();
    return UCChatClient.getInstance().getMainPanel();
  }

  /**
   * The main window's quiet version check offers a newer version of the stand-in's update list in a
   * modal dialog: waits for the check (at most 10 s) and answers "later", so tests start alike.
   */
  public static void closeStartupUpdateOffer() {
    long end = System.currentTimeMillis() + 10000;
    // versionChecked is set by the receiver that runMain registers. The loop gives up after 10 s
    // without failing, because a missing dialog is acceptable.
    while (!versionChecked && System.currentTimeMillis() < end) {
      sleep(100);
    }
    // Gives the dialog time to appear after the broadcast, since window() only finds windows that
    // are showing.
    sleep(300);
    UpdateDialog d = window(UpdateDialog.class);
    if (d != null) {
      AbstractButton later = findByText(d, AbstractButton.class, text("common_btn_version_update_later"));
      if (later != null) {
        click(later);
        waitFor("update offer closed", 5000, () -> window(UpdateDialog.class) == null);
      }
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Restores the interrupt flag and returns early, so the caller's timing loop still ends by
      // its deadline.
      Thread.currentThread().interrupt();
    }
  }

  /** Runs UCChatClient.main once (after the seeding); the caller waits for what it expects. */
  public static synchronized void runMain() {
    if (started) {
      throw new IllegalStateException("UCChatClient.main runs once per JVM");
    }
    started = true;
    // the main window checks for a new version once it is shown (UPGRADE_REQUIRED either way)
    IntentFilter f = new IntentFilter();
    // Registered before main, so a broadcast sent during the start cannot come before the receiver
    // exists.
    f.addAction("ezuc.intent.action.event.UPGRADE_REQUIRED");
    UCChatClient.context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        versionChecked = true;
      }
    }, f);
    UCChatClient.main(new String[0]);
  }

  // ---- state of the program ----

  /** The login window, if shown. */
  public static LoginWindow loginWindow() {
    return onEdt(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof LoginWindow && w.isShowing()) {
          return (LoginWindow) w;
        }
      }
      return null;
    });
  }

  public static boolean mainWindowShown() {
    return onEdt(() -> {
      UCChatClient c = UCChatClient.getInstance();
      // Showing alone is not enough: the content pane must already be the main panel, and that
      // panel must have finished initialising.
      return c.isShowing() && c.getContentPane() == c.getMainPanel() && !c.getMainPanel().isInitialing();
    });
  }

  /** Whether the stand-in server has a logged-in session of the account. */
  public static boolean loggedIn(String account) {
    try {
      // Holds the state's monitor across the employee lookup and the session check.
      synchronized (server().state()) {
        var emp = server().state().employeeByAccount(account);
        // Sessions are keyed by the employee's numeric id, not by the account name.
        return emp != null && !server().sessionsOf(emp.getLong("id")).isEmpty();
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The text of an i18n key, as the program shows it. */
  public static String text(String key) {
    return I18NUtil.getString(key);
  }

  /** Whether the stand-in server answers the command. */
  public static boolean serverHas(String cmd) {
    return actionTable().containsKey(cmd);
  }

  private static java.util.Map<?, ?> actionTable() {
    try {
      // Reads StubServer's private actions map; a missing field becomes an IllegalStateException.
      Field f = StubServer.class.getDeclaredField("actions");
      f.setAccessible(true);
      return (java.util.Map<?, ?>) f.get(server());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Replaces a server command with one that may call the original (e.g. to hang or fail it). The
   * original is read from the server's own table.
   */
  public static void interceptAction(String cmd, java.util.function.Function<Action, Action> wrap) {
    try {
      // A registration entry holds the handler in its action field and the login requirement in
      // needsLogin; both are read so the replacement keeps the original's login rule.
      Object reg = actionTable().get(cmd);
      Action original = null;
      // For a command the server lacks, original stays null and the replacement is registered as
      // needing a login, so wrap must accept a null original.
      boolean needsLogin = true;
      if (reg != null) {
        Field a = reg.getClass().getDeclaredField("action");
        a.setAccessible(true);
        original = (Action) a.get(reg);
        Field n = reg.getClass().getDeclaredField("needsLogin");
        n.setAccessible(true);
        needsLogin = n.getBoolean(reg);
      }
      Action replaced = wrap.apply(original);
      if (needsLogin) {
        server().action(cmd, replaced);
      } else {
        server().openAction(cmd, replaced);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- exit ----

  /**
   * Catches the program's next System.exit (UCChatClient.exit, ...) instead of ending the test JVM;
   * the test runner's own exit passes. Java 17 still allows a SecurityManager to be set at run time.
   */
  @SuppressWarnings({ "removal", "deprecation" })
  public static void trapExit() {
    // Each call arms exactly one trap. The manager itself is installed only on the first call, and
    // later calls only re-arm it.
    trappedExit = null;
    exitArmed = true;
    if (System.getSecurityManager() == null) {
      System.setSecurityManager(new SecurityManager() {
        // Both checkPermission overrides allow everything, so the manager affects nothing but
        // exit.
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkPermission(java.security.Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
          // exitArmed is cleared before throwing, so only the first program exit after trapExit is
          // trapped, and later ones go through.
          if (exitArmed && fromProgram()) {
            exitArmed = false;
            trappedExit = status;
            throw new SecurityException("exit " + status + " trapped by the test");
          }
        }
      });
    }
  }

  /** Whether the program's code (not the test runner's) asks for the exit. */
  private static boolean fromProgram() {
    for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
      // Walks the whole stack of the exiting thread. Any frame from the program's packages outside
      // testsupport counts, however deep it is.
      if (e.getClassName().startsWith("com.torbeto.") && !e.getClassName().startsWith("com.torbeto.testsupport.")) {
        return true;
      }
    }
    return false;
  }

  /** The status of the trapped System.exit, or null if none happened. */
  public static Integer trappedExit() {
    return trappedExit;
  }

  // ---- UI helpers ----

  /** Runs on the event thread and returns the result. */
  public static <T> T onEdt(Callable<T> c) {
    // Already on the event thread, the callable runs directly. Queuing it and then waiting on the
    // same thread would block until the timeout.
    if (SwingUtilities.isEventDispatchThread()) {
      try {
        return c.call();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(c);
    SwingUtilities.invokeLater(task);
    try {
      // After EDT_TIMEOUT_S the event thread's stack is printed before failing, so a hang shows
      // what the UI was busy with.
      return task.get(EDT_TIMEOUT_S, java.util.concurrent.TimeUnit.SECONDS);
    } catch (java.util.concurrent.TimeoutException e) {
      dumpEventThread();
      throw new IllegalStateException("event thread busy for " + EDT_TIMEOUT_S + " s", e);
    } catch (java.util.concurrent.ExecutionException e) {
      // Rethrows with the callable's own exception as the cause instead of the ExecutionException
      // wrapper.
      throw new IllegalStateException(e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  public static void onEdt(Runnable r) {
    // Adapts the Runnable to the Callable form, returning null.
    onEdt(() -> {
      r.run();
      return null;
    });
  }

  /** Polls the condition on the event thread every 100 ms; fails (with a screenshot) at the deadline. */
  public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      // The condition is checked before the deadline, so a condition that becomes true at the last
      // poll still passes. fail throws an AssertionError, which also ends the loop.
      if (onEdt(() -> condition.getAsBoolean())) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        screenshot(what);
        dumpEventThread();
        fail("timed out after " + timeoutMs + " ms waiting for: " + what);
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        fail("interrupted waiting for: " + what);
      }
    }
  }

  /** The showing windows of a type (dialogs, frames). */
  public static <T extends Window> T window(Class<T> type) {
    // Returns the first showing window of the type, or null.
    return onEdt(() -> {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) {
          return type.cast(w);
        }
      }
      return null;
    });
  }

  /** The first showing component of the type under root that matches. */
  public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
    List<T> all = findAll(root, type, match);
    // Collects every match and takes the first in depth-first pre-order, parent before children.
    return all.isEmpty() ? null : all.get(0);
  }

  public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> match) {
    return onEdt(() -> {
      List<T> out = new ArrayList<>();
      collect(root, type, match, out);
      return out;
    });
  }

  private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> match, List<T> out) {
    // A component that is not showing is skipped together with its whole subtree.
    if (c == null || !c.isShowing()) {
      return;
    }
    if (type.isInstance(c) && match.test(type.cast(c))) {
      out.add(type.cast(c));
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        collect(child, type, match, out);
      }
    }
  }

  /** A showing button or label whose text contains the given text. */
  public static <T extends Component> T findByText(Container root, Class<T> type, String text) {
    // Matches any component type whose textOf is non-null and contains the text, text components
    // included. An empty search text matches the first component that has any text.
    return find(root, type, c -> text.equals(textOf(c)) || (textOf(c) != null && textOf(c).contains(text)));
  }

  /** The text of a button, label or text component; null for others. */
  public static String textOf(Component c) {
    if (c instanceof AbstractButton) {
      return ((AbstractButton) c).getText();
    }
    if (c instanceof JLabel) {
      return ((JLabel) c).getText();
    }
    if (c instanceof JTextComponent) {
      return ((JTextComponent) c).getText();
    }
    return null;
  }

  /** Clicks later on the event thread (the click may open a modal dialog). */
  public static void click(AbstractButton b) {
    // Queued instead of awaited, so a modal dialog opened by the click cannot block the test
    // thread.
    SwingUtilities.invokeLater(b::doClick);
  }

  /** Sends press, release and click of the left button to a component (labels used as buttons). */
  public static void mouseClick(Component c) {
    SwingUtilities.invokeLater(() -> {
      long now = System.currentTimeMillis();
      // Every event aims at the component's centre and shares one timestamp, with click count 1 on
      // BUTTON1. They go straight to dispatchEvent, so nothing depends on where the real pointer
      // is.
      int x = c.getWidth() / 2;
      int y = c.getHeight() / 2;
      for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
        c.dispatchEvent(new MouseEvent(c, id, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
      }
    });
  }

  public static void setText(JTextComponent field, String text) {
    onEdt(() -> field.setText(text));
  }

  /** Opens the main window's menu (its menu button) and clicks the item with the key's text. */
  public static void mainMenu(String key) {
    MainPanel main = UCChatClient.getInstance().getMainPanel();
    // MainPanel keeps both the menu button and the menu in private fields, read here by name.
    JLabel btnMenu = field(main, "btnMenu", JLabel.class);
    javax.swing.JPopupMenu menu = field(main, "mainMenu", javax.swing.JPopupMenu.class);
    mouseClick(btnMenu);
    // The item is searched only once the menu shows, because collect skips components that are not
    // showing.
    waitFor("main menu open", 5000, menu::isShowing);
    javax.swing.JMenuItem item = findByText(menu, javax.swing.JMenuItem.class, text(key));
    if (item == null) {
      fail("no menu item " + key);
    }
    click(item);
  }

  /** Prints the event thread's and the JavaFX thread's stacks (what the UI is busy with when a wait fails). */
  public static void dumpEventThread() {
    for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      // Threads are chosen by name prefix; each stack is printed to stderr.
      if (e.getKey().getName().startsWith("AWT-EventQueue") || e.getKey().getName().startsWith("JavaFX Application")) {
        System.err.println("stack of " + e.getKey().getName() + ":");
        for (StackTraceElement el : e.getValue()) {
          System.err.println("\tat " + el);
        }
      }
    }
  }

  /** Saves the screen under target/screenshots (name cleaned), for a failed wait. */
  public static void screenshot(String name) {
    try {
      Rectangle r = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
      File dir = new File("target/screenshots");
      dir.mkdirs();
      // Each run of characters other than letters, digits, "_" and "-" becomes "_". For example
      // "main window shown" is saved as main_window_shown.png.
      File f = new File(dir, name.replaceAll("[^A-Za-z0-9_-]+", "_") + ".png");
      ImageIO.write(new Robot().createScreenCapture(r), "png", f);
      System.err.println("screenshot: " + f.getAbsolutePath());
    } catch (Exception e) {
      System.err.println("no screenshot: " + e);
    }
  }

  /** A private field of a program object (for state the program keeps in no reachable component). */
  public static <T> T field(Object owner, String name, Class<T> type) {
    try {
      Class<?> c = owner.getClass();
      // Searches the class and then each superclass, so fields declared in a parent class are
      // found too.
      while (c != null) {
        try {
          Field f = c.getDeclaredField(name);
          f.setAccessible(true);
          // A wrong type throws ClassCastException, which is not wrapped.
          return type.cast(f.get(owner));
        } catch (NoSuchFieldException e) {
          c = c.getSuperclass();
        }
      }
      throw new NoSuchFieldException(name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static int freePort() {
    // The OS picks a free port, and the socket closes on return, so the port is free but not
    // reserved.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) {
      return;
    }
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order sorts children before their parents, so each directory is empty when it is
      // deleted.
      s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
    }
  }
}
