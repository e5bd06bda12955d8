/*
 * Drives the contact-history panel of one logged-in client through a fixed run of user actions and
 * checks rows, order, unread counts, search results, pins, drafts, deletion and the tab badge. The
 * client is started once in start(), and the static main and history fields carry it through every
 * test. @Order makes later tests build on what earlier ones left: test 6 deletes the david row,
 * and test 7 clears every chat row but the fax row, which test 8 then opens. Helpers read the
 * panel's private containers by field name, on the Swing event thread. Each test first waits for
 * the rows it needs because the history sync runs in the background.
 */
package com.torbeto.ezuc.client.contacthistory;

import static com.torbeto.testsupport.ClientHarness.field;
import static com.torbeto.testsupport.ClientHarness.mouseClick;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.roomimpl.FaxDocRoom;
import com.torbeto.ezuc.client.chat.roomimpl.FaxHistoryEntryPanel;
import com.torbeto.ezuc.client.chat.MessageInput;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.main.SelectContactDialog;
import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;
import com.torbeto.testsupport.ListTabs;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * Contact history as alice sees it after the first sync against the stand-in server:
 * the rows, search by name and by message content, pin on top, open, delete one history and clear
 * them all. One started client; the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class ContactHistoryJobsTest {

  private static final String BOB = "bob@torbeto.com";
  private static final String DAVID = "david@torbeto.com";
  /**
   * Chat id under which the fax group row is listed; it is matched through getChatId like any
   * other row.
   */
  private static final String FAX = "__FAX_DOC_GROUP__";

  /**
   * Shared by all ordered tests; assigned once in start() and never replaced.
   */
  private static MainPanel main;
  private static ContactHistoryPanel history;

  @BeforeAll
  static void start() {
    main = ClientHarness.startLoggedIn("alice", "alice123");
    // Reads the private field by name, so renaming contactHistoryPanel breaks every test in this
    // class.
    history = field(main, "contactHistoryPanel", ContactHistoryPanel.class);
    // Rows are not awaited here; each test waits for the rows it needs.
    waitFor("history shown", 10000, history::isShowing);
  }

  @AfterEach
  void clearSearch() {
    // Empties the search after every test, including a failed one, so the next test starts from
    // the full, unfiltered list.
    search("");
  }

  /**
   * Copies the named container's visible ContactHistoryEntryPanel children in component order, on
   * the event thread. Other child types and hidden rows are skipped, so the list matches what the
   * user sees after a filter.
   */
  private static List<ContactHistoryEntryPanel> rows(String panelName) {
    return onEdt(() -> {
      List<ContactHistoryEntryPanel> out = new ArrayList<>();
      for (Component c : field(history, panelName, Container.class).getComponents()) {
        if (c instanceof ContactHistoryEntryPanel && c.isVisible()) {
          out.add((ContactHistoryEntryPanel) c);
        }
      }
      return out;
    });
  }

  /**
   * Keeps component order, which the newest-first and pin checks compare through indexOf.
   */
  private static List<String> ids(String panelName) {
    List<String> out = new ArrayList<>();
    for (ContactHistoryEntryPanel r : rows(panelName)) {
      out.add(r.getChatId());
    }
    return out;
  }

  /**
   * Looks only in panelContentEntries, never in the search results. Returns null when the id is
   * absent, which the waits below use both as "not synced yet" and "deleted".
   */
  private static ContactHistoryEntryPanel row(String chatId) {
    for (ContactHistoryEntryPanel r : rows("panelContentEntries")) {
      if (chatId.equals(r.getChatId())) {
        return r;
      }
    }
    return null;
  }

  /**
   * Only sets the text of the search field's inner JTextField; the panel filters in response on
   * its own, so callers must wait for the result.
   */
  private static void search(String key) {
    JTextField txt = field(field(history, "sfHistory", SearchField.class), "txtSearch", JTextField.class);
    onEdt(() -> txt.setText(key));
  }

  @Test
  @Order(1)
  void historyRowsWithUnreadLastMessageAndFax() {
    // Waits for all three rows at once because sync fills them asynchronously; the lookups below
    // then cannot return null.
    waitFor("history rows", 30000, () -> row(BOB) != null && row(DAVID) != null && row(FAX) != null);
    ContactHistoryEntryPanel bob = row(BOB);
    ContactHistoryEntryPanel david = row(DAVID);
    assertEquals("Bob Wang", bob.getDisplayName());
    assertTrue(field(bob, "lblLastMsg", JTextPane.class).getText().contains("Thanks Bob"), "last message shown");
    assertEquals(0, bob.getUnreadMessageCount());
    assertEquals(1, david.getUnreadMessageCount(), "david's message is unread");
    assertEquals(text("fax_doc_label_external"), row(FAX).getDisplayName());
    assertEquals("Sales team", row("chatroom_1@conference.torbeto.com").getDisplayName(), "chat room row");
    assertEquals(2, row("wechat_oA1b2C3@social.torbeto.com").getUnreadMessageCount(), "customer row");
    assertEquals(1, row(FAX).getUnreadMessageCount(), "the received fax is unread");
    // newest activity first: david wrote after bob's chat
    List<String> order = ids("panelContentEntries");
    // indexOf gives -1 for a missing id, but the wait above ensures both are present; the list
    // string becomes the failure message.
    assertTrue(order.indexOf(DAVID) < order.indexOf(BOB), order.toString());
  }

  @Test
  @Order(2)
  void searchByNameAndByMessageContent() {
    waitFor("history rows", 30000, () -> row(BOB) != null);
    search("david");
    // A name search narrows panelContentEntries itself, down to exactly the one match.
    waitFor("david by name", 10000, () -> ids("panelContentEntries").equals(List.of(DAVID)));
    search("before lunch");
    // A content search fills the separate panelSearchEntries list instead, whose title label must
    // then be visible.
    waitFor("bob's chat by message content", 10000, () -> ids("panelSearchEntries").equals(List.of(BOB)));
    assertTrue(field(history, "panelSearchEntriesTitle", JLabel.class).isVisible());
    search("");
    // An empty key brings the fax row back and empties the search list again.
    waitFor("whole history again", 10000, () -> row(FAX) != null && ids("panelSearchEntries").isEmpty());
  }

  @Test
  @Order(3)
  void pinOnTopAndBack() {
    waitFor("history rows", 30000, () -> row(BOB) != null);
    ListTabs.rightClick(row(BOB));
    ListTabs.chooseInShownMenu("history_on_top");
    // A pinned row moves to index 0 ahead of newer activity.
    waitFor("bob on top", 10000, () -> ids("panelContentEntries").indexOf(BOB) == 0);

    // the fax row keeps its pin in the preferences
    ListTabs.rightClick(row(FAX));
    ListTabs.chooseInShownMenu("history_on_top");
    // At most index 1 because bob is pinned as well and either pinned row may come first. The pin
    // must also be stored in the preferences.
    waitFor("fax pinned", 10000, () -> PreferencesUtil.isFaxOnTop(UCChatClient.context)
        && ids("panelContentEntries").indexOf(FAX) <= 1);

    ListTabs.rightClick(row(BOB));
    ListTabs.chooseInShownMenu("history_cancel_on_top");
    ListTabs.rightClick(row(FAX));
    ListTabs.chooseInShownMenu("history_cancel_on_top");
    // With both pins removed, order falls back to time: david before bob, as in test 1.
    waitFor("order by time again", 10000, () -> !PreferencesUtil.isFaxOnTop(UCChatClient.context)
        && ids("panelContentEntries").indexOf(DAVID) < ids("panelContentEntries").indexOf(BOB));
  }

  @Test
  @Order(4)
  void openRowAndDraftShownInTheRow() {
    waitFor("history rows", 30000, () -> row(BOB) != null);
    mouseClick(row(BOB));
    // The always-true predicate makes find return the first MessageInput under main, which appears
    // once the room is open.
    waitFor("bob's chat open", 20000, () -> main.isChatroomOpened(BOB)
        && ClientHarness.find(main, MessageInput.class, x -> true) != null);
    MessageInput input = ClientHarness.find(main, MessageInput.class, x -> true);
    onEdt(() -> input.setText("see you at noon"));
    // The room is closed right after typing; the waits below then expect the row's last-message
    // text to start with the draft tag and hold the typed text.
    onEdt(() -> main.closeChatroom(BOB));
    // Built from the localized label, so the check holds in any language.
    String draft = "[" + text("chat_msg_type_draft") + "] ";
    // The row is looked up again on every poll rather than held across the wait.
    waitFor("draft in bob's row", 20000, () -> row(BOB) != null
        && field(row(BOB), "lblLastMsg", JTextPane.class).getText().startsWith(draft)
        && field(row(BOB), "lblLastMsg", JTextPane.class).getText().contains("see you at noon"));
  }

  @Test
  @Order(5)
  void newChatFromThePlusButton() {
    mouseClick(field(history, "btnAddChatroom", JLabel.class));
    waitFor("contact picker", 10000, () -> ClientHarness.window(SelectContactDialog.class) != null);
    SelectContactDialog d = ClientHarness.window(SelectContactDialog.class);
    @SuppressWarnings("unchecked")
    JList<LiteContact> list = field(d, "listContact", JList.class);
    onEdt(() -> {
      for (int i = 0; i < list.getModel().getSize(); i++) {
        // Selects the row whose jid matches; if carol is not in the model nothing is selected and
        // the final wait times out.
        if ("carol@torbeto.com".equals(list.getModel().getElementAt(i).getJid())) {
          list.setSelectedIndex(i);
        }
      }
    });
    ClientHarness.click(field(d, "btnConfirm", javax.swing.JButton.class));
    waitFor("chat with carol", 20000, () -> main.isChatroomOpened("carol@torbeto.com"));
  }

  @Test
  @Order(6)
  void deleteOneHistory() {
    // Only david's row is removed here; later tests rely on bob and the fax row instead.
    waitFor("history rows", 30000, () -> row(DAVID) != null);
    ListTabs.rightClick(row(DAVID));
    ListTabs.chooseInShownMenu("common_btn_delete");
    // Answers the confirmation dialog with OK; the row is gone only after that answer.
    ListTabs.answer("common_notice_delete_confirm", JOptionPane.OK_OPTION);
    waitFor("david's row gone", 20000, () -> row(DAVID) == null);
    // A null list and an empty list both count as no stored messages.
    assertTrue(UCDBMessage.findMsgsEventIdList(UCChatClient.context, DAVID) == null
        || UCDBMessage.findMsgsEventIdList(UCChatClient.context, DAVID).isEmpty(), "messages deleted");
    assertTrue(row(BOB) != null, "other rows stay");
  }

  @Test
  @Order(7)
  void clearAllHistoryFromTheMainMenu() {
    waitFor("history rows", 30000, () -> row(BOB) != null);
    mouseClick(field(main, "btnMenu", JLabel.class));
    ListTabs.choose(field(main, "mainMenu", javax.swing.JPopupMenu.class), "history_clear_all");
    ListTabs.answer("history_confirm_clear_all", JOptionPane.OK_OPTION);
    waitFor("chat rows gone", 20000, () -> row(BOB) == null);
    // Clearing all history keeps the fax row, which test 8 then uses.
    assertTrue(row(FAX) != null, "the fax row stays");
  }

  @Test
  @Order(8)
  void openingTheReceivedFaxTakesItOffTheTabCount() {
    // The fax row must show exactly one unread entry before it is opened.
    waitFor("fax row unread", 30000, () -> row(FAX) != null && row(FAX).getUnreadMessageCount() == 1);
    // The badge counts unread chat messages from the database plus one for the fax, e.g. 0 unread
    // chats in the database means the badge must show 1.
    waitFor("tab counts the fax", 20000, () -> badge() == ChatRoomManager.getNoReadMsgCount(UCChatClient.context) + 1);
    mouseClick(row(FAX));
    waitFor("fax room open", 20000, () -> main.getChatroom(FAX) instanceof FaxDocRoom);
    waitFor("received fax listed", 20000, () -> receivedFax() != null);
    // Clicking the entry's lblTiff label is what marks the fax read here.
    mouseClick(field(receivedFax(), "lblTiff", JLabel.class));
    waitFor("fax row read", 20000, () -> row(FAX).getUnreadMessageCount() == 0);
    // After reading, the badge must equal the database count alone, with the fax's 1 gone.
    waitFor("tab count without the fax", 20000, () -> badge() == ChatRoomManager.getNoReadMsgCount(UCChatClient.context));
  }

  /**
   * Walks the values of the fax room's private mRowMap on the event thread and returns the first
   * entry whose document direction is 0, or null if none. The cast assumes every value is a
   * FaxHistoryEntryPanel; with several matches, the map's iteration order picks one.
   */
  private static FaxHistoryEntryPanel receivedFax() {
    return onEdt(() -> {
      for (Object r : field(main.getChatroom(FAX), "mRowMap", java.util.Map.class).values()) {
        if (((FaxHistoryEntryPanel) r).getDoc().getDirection() == 0) {
          return (FaxHistoryEntryPanel) r;
        }
      }
      return null;
    });
  }

  private static int badge() {
    // Reads the private count field of the main panel's historyBadgeIcon object by reflection, on
    // the event thread.
    return onEdt(() -> field(field(main, "historyBadgeIcon", Object.class), "count", Integer.class));
  }
}
