/*
 * Drives one client started as emma through the first-start history import and then the close
 * policies. The tests are ordered, and each builds on the window and preference state the previous
 * one leaves. The start step wraps the oldest-chat-event action to record the days the client asks
 * for, so the import test can compare them with the number typed in. It answers the old-chat fetch
 * with an empty list when the server lacks that action. Later tests post WINDOW_CLOSING directly
 * and watch the stored ClosePolicy; the last one traps the program exit so the JVM survives.
 */
package com.torbeto.ezuc.client;

import static com.torbeto.testsupport.ClientHarness.click;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.findByText;
import static com.torbeto.testsupport.ClientHarness.loggedIn;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.setText;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.contacthistory.ContactHistoryEntryPanel;
import com.torbeto.ezuc.client.main.ChooseDataImportDayPanel;
import com.torbeto.ezuc.client.main.ChooseDataImportPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;

import java.awt.Container;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * Start and shell, first start of emma, whose chat history (seed) reaches back 20 days: the history
 * import choice, then closing the main window under each close policy. One started client.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class CloseAndHistoryImportJobsTest {

  /**
   * Holds the days value of the latest intercepted request. -99 means no request has arrived, so
   * an import that never asks fails the comparison with 12.
   */
  private static final AtomicLong askedDays = new AtomicLong(-99);

  @BeforeAll
  static void start() {
    ClientHarness.seedRememberedLogin("emma", "emma123");
    // The wrapper keeps the server's own handler when one exists and only adds the recording.
    // Without one, it answers 0 as the oldest event id.
    ClientHarness.interceptAction("employee.calculateOldestChatEventId", original -> req -> {
      askedDays.set(req.para.getLong("days"));
      if (original != null) {
        original.handle(req);
      } else {
        req.ok(0L);
      }
    });
    // Registered only when the server lacks the action, so an existing handler is never replaced.
    // The empty array gives the import nothing to fetch.
    if (!ClientHarness.serverHas("chat.getOldChatEventLite")) {
      ClientHarness.interceptAction("chat.getOldChatEventLite", original -> req -> req.ok(new JSONArray()));
    }
    ClientHarness.runMain();
    waitFor("main window shown", ClientHarness.START_TIMEOUT_MS, ClientHarness::mainWindowShown);
    ClientHarness.closeStartupUpdateOffer();
  }

  private static UCChatClient frame() {
    return UCChatClient.getInstance();
  }

  private static Container glass() {
    // The import choice, day panel, progress bar and close-policy question are all looked up on
    // the frame's glass pane.
    return (Container) frame().getGlassPane();
  }

  @Test
  @Order(1)
  void chooseHowManyDaysOfHistoryThenImportWithProgress() {
    waitFor("history import choice", 30000, () -> find(glass(), ChooseDataImportPanel.class, p -> true) != null);
    JList<?> options = find(glass(), JList.class, l -> true);
    // none, choose days, 14 days, all (21 days)
    assertEquals(4, onEdt(() -> options.getModel().getSize()));
    // "choose the number of days" replaces the choice; its Cancel brings the choice back alone
    click(findByText(chooseDays(), JButton.class, text("common_btn_cancel")));
    // Both conditions matter: the day panel must be gone and the choice panel back, not merely one
    // of them.
    waitFor("choice alone again", 5000, () -> find(glass(), ChooseDataImportDayPanel.class, p -> true) == null
        && find(glass(), ChooseDataImportPanel.class, p -> true) != null);
    ChooseDataImportDayPanel days = chooseDays();
    setText(find(days, JTextField.class, f -> true), "12");
    click(findByText(days, JButton.class, text("common_btn_ok")));
    waitFor("import progress shown", 10000, () -> find(glass(), JProgressBar.class, p -> true) != null);
    // Completion is read from the stored preference rather than the UI. The days check follows it,
    // so the intercepted request has certainly arrived by then.
    waitFor("history synced", 30000, () -> PreferencesUtil.isSyncOldChatEventDone(UCChatClient.context));
    assertEquals(12, askedDays.get());
    waitFor("progress hidden", 10000, () -> !glass().isVisible());
    // the 10-day-old message with grace came in
    waitFor("grace's history row", 10000, () -> find(frame(), ContactHistoryEntryPanel.class,
        r -> "grace@torbeto.com".equals(r.getChatId())) != null);
    assertTrue(loggedIn("emma"));
  }

  private static ChooseDataImportDayPanel chooseDays() {
    ChooseDataImportPanel choice = find(glass(), ChooseDataImportPanel.class, p -> true);
    // Index 1 is the choose-days entry, in the order of the four options asserted above.
    onEdt(() -> find(choice, JList.class, l -> true).setSelectedIndex(1));
    click(findByText(choice, JButton.class, text("common_btn_ok")));
    waitFor("day panel alone", 5000, () -> find(glass(), ChooseDataImportDayPanel.class, p -> true) != null
        && find(glass(), ChooseDataImportPanel.class, p -> true) == null);
    return find(glass(), ChooseDataImportDayPanel.class, p -> true);
  }

  private static void closeWindow() {
    // Dispatching WINDOW_CLOSING on the EDT runs the frame's window-closing handling without any
    // native window manager involved.
    onEdt(() -> frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING)));
  }

  @Test
  @Order(2)
  void closeAsksWhenNoPolicyIsStoredAndNamesTheCloseChoice() {
    // Depends on test 1 having stored no policy during this fresh start.
    assertNull(PreferencesUtil.getClosePolicy(), "nothing stored at the first start");
    closeWindow();
    waitFor("close policy question", 5000, () -> find(glass(), ClosePolicyPanel.class, p -> true) != null);
    ClosePolicyPanel ask = find(glass(), ClosePolicyPanel.class, p -> true);
    // slip mended: the "close" choice has its own label, not the question's title
    String close = String.format(text("setting_label_close_policy_close"), I18NUtil.getAppName());
    assertNotNull(findByText(ask, JRadioButton.class, close), "close choice labelled " + close);
    // minimize is preselected and "remember" checked
    click(findByText(ask, JButton.class, text("common_btn_ok")));
    waitFor("policy stored", 5000, () -> PreferencesUtil.getClosePolicy() == PreferencesUtil.ClosePolicy.minimize);
    assertTrue(loggedIn("emma"), "minimize keeps the session");
  }

  @Test
  @Order(3)
  void closeWithMinimizePolicyHidesTheWindow() {
    // The window may still be hidden from an earlier step. handleMoveToFront is queued on the EDT
    // and its effect awaited before closing.
    SwingUtilities.invokeLater(() -> frame().handleMoveToFront());
    waitFor("window shown", 10000, () -> frame().isShowing());
    closeWindow();
    // Under minimize the frame only stops showing, and the server session stays open.
    waitFor("window hidden", 5000, () -> !frame().isShowing());
    assertTrue(loggedIn("emma"));
    SwingUtilities.invokeLater(() -> frame().handleMoveToFront());
    waitFor("window shown again", 10000, () -> frame().isShowing());
  }

  @Test
  @Order(4)
  @Timeout(60)
  void closeWithTheClosePolicyLogsOutAndExits() {
    PreferencesUtil.setClosePolicy(PreferencesUtil.ClosePolicy.close);
    // Trapped before closing so the exit status is captured instead of ending the test JVM; 0 is
    // required.
    ClientHarness.trapExit();
    closeWindow();
    waitFor("program exit", 20000, () -> ClientHarness.trappedExit() != null);
    assertEquals(0, ClientHarness.trappedExit());
    waitFor("server session ended", 10000, () -> !loggedIn("emma"));
    // "close" keeps the remembered session for the next start
    assertTrue(PreferencesUtil.isRemainLoggedIn(UCChatClient.context));
  }
}
