package com.torbeto.ezuc.client.bulletin;

import static com.torbeto.testsupport.ClientHarness.click;
import static com.torbeto.testsupport.ClientHarness.field;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.mouseClick;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.main.SelectChatroomDialog;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;
import com.torbeto.testsupport.ListTabs;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.web.WebView;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Bulletins as alice sees them against the stand-in server: the list with its filter
 * (all / unread first / marked first) and search, reading one (marked read on the server), its detail page with
 * content, attachment and mark, and the slips shown there. One started client.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class BulletinJobsTest {

  private static final long CLOSED = 401;
  private static final long EXPENSES = 402;
  private static final long WITHDRAWN = 403;
  private static final long TARGETS = 404;

  private static MainPanel main;
  private static BulletinPanel bulletins;
  /** command and bulletin id of each bulletin.makeBulletinAs* request alice's client sent */
  private static final List<String> marks = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void start() {
    for (String cmd : new String[] { "bulletin.makeBulletinAsRead", "bulletin.makeBulletinAsMark" }) {
      ClientHarness.interceptAction(cmd, original -> req -> {
        marks.add(cmd + " " + req.para);
        original.handle(req);
      });
    }
    main = ListTabs.start("alice", "alice123");
    ListTabs.showTab(main, "tab_bulletin");
    bulletins = field(main, "bulletinPanel", BulletinPanel.class);
    waitFor("bulletins shown", 10000, bulletins::isShowing);
  }

  @AfterEach
  void allAndNoSearch() {
    search("");
  }

  // ---- helpers ----

  private static List<Long> ids() {
    return onEdt(() -> {
      List<Long> out = new ArrayList<>();
      for (Component c : field(bulletins, "panelContentEntries", Container.class).getComponents()) {
        if (c instanceof BulletinEntryPanel) {
          out.add(((BulletinEntryPanel) c).getBulletinId());
        }
      }
      return out;
    });
  }

  private static BulletinEntryPanel row(long id) {
    return find(bulletins, BulletinEntryPanel.class, e -> e.getBulletinId() == id);
  }

  private static boolean bold(long id) {
    return onEdt(() -> field(row(id), "lblSubject", JLabel.class).getFont().isBold());
  }

  private static void search(String key) {
    JTextField txt = field(field(bulletins, "sfHistory", SearchField.class), "txtSearch", JTextField.class);
    onEdt(() -> txt.setText(key));
  }

  private static void filter(String labelKey) {
    mouseClick(find(bulletins, JLabel.class, l -> text("common_btn_sorting").equals(l.getToolTipText())));
    waitFor("filter popup", 10000, () -> field(bulletins, "popupSortingMode", Component.class) != null
        && field(bulletins, "popupSortingMode", Component.class).isShowing());
    Container popup = field(bulletins, "popupSortingMode", Container.class);
    click(find(popup, JButton.class, b -> text(labelKey).equals(b.getText())));
  }

  private static BulletinArea area() {
    BulletinDetailPanel d = find(main, BulletinDetailPanel.class, x -> true);
    return d == null ? null : field(d, "bulletinArea", BulletinArea.class);
  }

  /** Runs on the JavaFX thread against the shown bulletin page. */
  private static <T> T onPage(Function<Document, T> f) throws Exception {
    BulletinArea a = area();
    CompletableFuture<T> out = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        out.complete(f.apply(field(a, "webView", WebView.class).getEngine().getDocument()));
      } catch (Throwable t) {
        out.completeExceptionally(t);
      }
    });
    return out.get(10, TimeUnit.SECONDS);
  }

  private static String pageText(String elementId) {
    try {
      return onPage(doc -> doc == null || doc.getElementById(elementId) == null ? "" : doc.getElementById(elementId).getTextContent());
    } catch (Exception e) {
      return "";
    }
  }

  /** A click on a page element, as the user's click reaches the page's listeners. */
  private static void clickOnPage(String elementId) throws Exception {
    onPage(doc -> {
      WebView v = field(area(), "webView", WebView.class);
      v.getEngine().executeScript("document.getElementById('" + elementId + "').click();");
      return null;
    });
  }

  private static void open(long id) {
    mouseClick(row(id));
    waitFor("bulletin " + id + " page", 30000, () -> area() != null
        && pageText("bulletinSubject").equals(UCDBBulletin.getBulletinHeader(UCChatClient.context, id).getSubject()));
  }

  // ---- jobs ----

  @Test
  @Order(1)
  void listNewestFirstUnreadInBoldWithoutTheWithdrawnOne() {
    waitFor("bulletins listed", 30000, () -> ids().containsAll(List.of(TARGETS, CLOSED, EXPENSES)));
    assertEquals(List.of(TARGETS, CLOSED, EXPENSES), ids(), "newest first, the withdrawn one left out");
    assertTrue(bold(TARGETS) && bold(CLOSED), "unread in bold");
    assertTrue(!bold(EXPENSES), "read in plain");
    assertTrue(!ids().contains(WITHDRAWN));
  }

  @Test
  @Order(2)
  void searchBySubject() {
    waitFor("bulletins listed", 30000, () -> ids().size() == 3);
    search("expense");
    waitFor("found by subject", 10000, () -> ids().equals(List.of(EXPENSES)));
    search("no such words");
    waitFor("nothing found", 10000, () -> ids().isEmpty());
  }

  @Test
  @Order(3)
  void openingMarksReadAndTheUnreadOrderPutsUnreadFirst() {
    waitFor("bulletins listed", 30000, () -> ids().size() == 3);
    open(TARGETS);
    waitFor("read locally", 10000, () -> !bold(TARGETS));
    waitFor("read on the server", 10000, () -> marks.stream().anyMatch(m -> m.startsWith("bulletin.makeBulletinAsRead") && m.contains("404")));

    // "unread" lists the unread first, each part newest first
    filter("bulletin_unread");
    waitFor("unread first", 10000, () -> ids().equals(List.of(CLOSED, TARGETS, EXPENSES)));
    assertEquals(1, PreferencesUtil.getBulletinMenuSelection(UCChatClient.context));
    filter("bulletin_time");
    waitFor("newest first", 10000, () -> ids().equals(List.of(TARGETS, CLOSED, EXPENSES)));
    assertEquals(0, PreferencesUtil.getBulletinMenuSelection(UCChatClient.context));
  }

  @Test
  @Order(4)
  void detailWithContentAttachmentAndMark() throws Exception {
    waitFor("bulletins listed", 30000, () -> ids().size() == 3);
    open(CLOSED);
    waitFor("content", 20000, () -> pageText("bulletinContent").contains("January 1st"));
    waitFor("attachment", 20000, () -> pageText("bulletin_attachment_name_0").contains("holiday-schedule.txt"));

    clickOnPage("bulletinMarkImg");
    waitFor("marked", 10000, () -> UCDBBulletin.getBulletinHeader(UCChatClient.context, CLOSED).isMark());
    waitFor("marked on the server", 10000, () -> marks.stream().anyMatch(m -> m.startsWith("bulletin.makeBulletinAsMark") && m.contains("401")));
    // "marked" lists the marked first
    filter("bulletin_mark");
    waitFor("marked first", 10000, () -> ids().equals(List.of(CLOSED, TARGETS, EXPENSES)));
    assertEquals(2, PreferencesUtil.getBulletinMenuSelection(UCChatClient.context));
    filter("bulletin_time");
    waitFor("newest first", 10000, () -> ids().equals(List.of(TARGETS, CLOSED, EXPENSES)));

    // Save as, taken as suggested (Return in the GTK chooser), keeps the name's extension
    File dir = Files.createTempDirectory("saveas").toFile();
    PreferencesUtil.setChatLastSaveDir(UCChatClient.context, dir.getPath());
    Platform.runLater(() -> field(area(), "webView", WebView.class).getEngine().executeScript("document.getElementById('btnSave_0').click();"));
    new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--classname", "^java$", "windowfocus", "--sync", "key", "Return")
        .inheritIO().start().waitFor(20, TimeUnit.SECONDS);
    waitFor("saved with its extension", 20000, () -> new File(dir, "holiday-schedule.txt").isFile());
  }

  // ---- slips ----

  @Test
  @Order(5)
  void slip_detailArrivingLateIsConvertedLikeTheFirstLoad() throws Exception {
    waitFor("bulletins listed", 30000, () -> ids().size() == 3);
    open(EXPENSES);
    // the detail comes again from the server (SyncBulletinDetailsTask's path), now with a link
    LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(UCChatClient.context, EXPENSES);
    detail.setContent("Summary at https://intranet.example/expenses today");
    UCDBBulletin.saveBulletinDetails(UCChatClient.context, detail);
    BroadcastUtil.sendBulletinDetailReadyEvent(UCChatClient.context, EXPENSES);
    waitFor("new content", 20000, () -> pageText("bulletinContent").contains("today"));
    String link = onPage(doc -> {
      org.w3c.dom.NodeList as = doc.getElementById("bulletinContent").getElementsByTagName("a");
      return as.getLength() == 0 ? null : ((Element) as.item(0)).getAttribute("urlToOpen");
    });
    assertEquals("https://intranet.example/expenses", link, "the link is a link, as on the first load");
  }

  @Test
  @Order(6)
  void slip_forwardWithNothingSelectedIsRefused() throws Exception {
    waitFor("bulletins listed", 30000, () -> ids().size() == 3);
    open(CLOSED);
    waitFor("attachment", 20000, () -> pageText("bulletin_attachment_name_0").contains("holiday-schedule.txt"));
    clickOnPage("btnForward_0");
    waitFor("forward dialog", 10000, () -> ClientHarness.window(SelectChatroomDialog.class) != null);
    SelectChatroomDialog d = ClientHarness.window(SelectChatroomDialog.class);
    click(field(d, "btnConfirm", JButton.class));
    ListTabs.answer("chatroom_select_members", JOptionPane.OK_OPTION);
    assertTrue(d.isShowing(), "the dialog stays for a choice");
    click(field(d, "btnCancel", JButton.class));
    waitFor("dialog closed", 10000, () -> !d.isShowing());
    assertNull(onEdt(() -> field(area(), "downloadFileTaskMap", java.util.Map.class).isEmpty() ? null : "download"),
        "nothing downloaded for no target");
  }
}
