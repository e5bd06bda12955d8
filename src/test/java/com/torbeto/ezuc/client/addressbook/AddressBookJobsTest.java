/*
 * Tests the address book tab of the main window, logged in as alice, in a fixed order. The tests
 * share the static main and book references and a record of the favorites edits the client sends.
 * start() changes david's server record before login, wraps group.modifyGroupInfo to record each
 * members list, then logs in and opens the tab. Helpers read private fields of AddressBookPanel by
 * name, switch its top tabs by clicking their labels, and collect visible entry names on the event
 * thread. clearSearches empties all three search fields after each test so no filter carries over.
 * Later tests build on data changed earlier, for example favorites added in one test and contacts
 * deleted in another.
 */
package com.torbeto.ezuc.client.addressbook;

import static com.torbeto.testsupport.ClientHarness.click;
import static com.torbeto.testsupport.ClientHarness.field;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.findAll;
import static com.torbeto.testsupport.ClientHarness.mouseClick;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.GroupPanel;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.contact.AddMyContactDialog;
import com.torbeto.ezuc.client.contact.MyContactEditor;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.util.PhoneStatusUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;
import com.torbeto.testsupport.ListTabs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import stubserver.DirectoryActions;

/**
 * Address book as alice sees it in the main window, against the stand-in server, and
 * the rules they rest on: sort orders, search (with pinyin), favorites, the contact checks, and the
 * slips found in this part. One started client; the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class AddressBookJobsTest {

  /**
   * Test 11 adds this contact, finds it by the pinyin search "xiao ming", and deletes it again.
   */
  private static final String NEW_CONTACT = "王小明";
  /** david with the other name given below: the list shows both names */
  private static final String DAVID = "David Kato 加藤大衛";

  /**
   * Set once in start() and shared by every test.
   */
  private static MainPanel main;
  private static AddressBookPanel book;
  /** members lists alice's client sent with group.modifyGroupInfo, newest last */
  private static final List<JSONArray> groupEdits = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    // a Chinese other name for david, so that his pinyin is searchable
    synchronized (ClientHarness.server().state()) {
      JSONObject david = ClientHarness.server().state().employeeByAccount("david");
      david.put("otherName", "加藤大衛");
      // no pinyin from the server: the client makes it from the other name
      david.remove("dispNameForPinYin");
    }
    // Records the members array (null if absent) and passes the request on unchanged, so the
    // server still applies the edit.
    ClientHarness.interceptAction("group.modifyGroupInfo", original -> req -> {
      groupEdits.add(req.para.optJSONArray("members"));
      original.handle(req);
    });
    main = ListTabs.start("alice", "alice123");
    ListTabs.showTab(main, "abook_company_address_book");
    // The panel is read from MainPanel's private field by name, as most components in this class
    // are.
    book = field(main, "addressBookPanel", AddressBookPanel.class);
    waitFor("address book shown", 10000, book::isShowing);
  }

  // ---- helpers ----

  private static void personalTab() {
    // The tab labels are matched by their resource text. The wait checks that the tab's content
    // container is showing.
    mouseClick(find(book, JLabel.class, l -> text("contact_toptab_personal").equals(l.getText())));
    waitFor("personal tab", 10000, () -> field(book, "contentMyAddressBook", Container.class).isShowing());
  }

  private static void companyTab() {
    mouseClick(find(book, JLabel.class, l -> text("contact_toptab_business").equals(l.getText())));
    waitFor("company tab", 10000, () -> field(book, "contentCompany", Container.class).isShowing());
  }

  /** The fold-all and unfold-all buttons take each other's place; either may be hidden. */
  private static void unfoldAll() {
    mouseClick(field(book, "btnUnfoldAll", JLabel.class));
  }

  /** The conference tab, hidden by the Conference licence check: pressed behind it. */
  private static void conferenceTab() {
    mouseClick(field(book, "tablabelConferenceRoom", JLabel.class));
    waitFor("conference tab", 10000, () -> field(book, "contentConferenceRoom", Container.class).isShowing());
  }

  @AfterEach
  void clearSearches() {
    // An empty key clears each filter, including for tabs the test never opened.
    for (String sf : new String[] { "sfCompany", "sfMyAddressBook", "sfConferenceRoom" }) {
      search(sf, "");
    }
  }

  private static GroupPanel group(String id) {
    // Personal-tab groups are kept in a map keyed by group id, such as contactGroup.favorite.
    // Returns null when that group is missing.
    return onEdt(() -> (GroupPanel) field(book, "myAddressBookGroupMap", Map.class).get(id));
  }

  /** The display names of a group's entries that are not hidden (by search), shown or folded. */
  private static List<String> visibleNames(GroupPanel g) {
    // Entries hidden by a search are skipped because of the isVisible check. Folded entries still
    // count.
    return onEdt(() -> {
      List<String> out = new ArrayList<>();
      for (Component c : g.getContentComponents()) {
        if (c instanceof EntryPanel && c.isVisible()) {
          out.add(((EntryPanel) c).getDisplayName());
        }
      }
      return out;
    });
  }

  /** The company tab's groups, by group id. */
  private static List<GroupPanel> companyGroups() {
    return onEdt(() -> {
      List<GroupPanel> out = new ArrayList<>();
      for (Component c : field(book, "contentCompany", Container.class).getComponents()) {
        if (c instanceof GroupPanel) {
          out.add((GroupPanel) c);
        }
      }
      return out;
    });
  }

  /**
   * Returns the first company group whose visible entries include the name, or null. Tests unfold
   * first so the name can be found.
   */
  private static GroupPanel companyGroupOf(String name) {
    for (GroupPanel g : companyGroups()) {
      if (onEdt(() -> visibleNames(g).contains(name))) {
        return g;
      }
    }
    return null;
  }

  private static void search(String fieldName, String key) {
    SearchField sf = field(book, fieldName, SearchField.class);
    JTextField txt = field(sf, "txtSearch", JTextField.class);
    // Sets the text directly on the event thread. Filtering follows the change, so callers wait
    // for the result.
    onEdt(() -> txt.setText(key));
  }

  private static void sortBy(String label) {
    // The sorting button has no text and is found by its tooltip. The popup is a private field and
    // may be null until it is first shown.
    mouseClick(find(book, JLabel.class, l -> text("common_btn_sorting").equals(l.getToolTipText())));
    waitFor("sorting popup", 10000, () -> field(book, "popupSortingMode", Component.class) != null
        && field(book, "popupSortingMode", Component.class).isShowing());
    Container popup = field(book, "popupSortingMode", Container.class);
    // The mode is picked by its button text, either a literal such as "A-Z" or a resource text.
    click(find(popup, JButton.class, b -> label.equals(b.getText())));
  }

  private static JPopupMenu menu(String name) {
    return field(book, name, JPopupMenu.class);
  }

  /** Whether the last favorites edit alice's client sent holds the member. */
  private static boolean lastEditHolds(String memberId, String type) {
    // Precondition: at least one edit has been recorded, or get(-1) throws. A null members array
    // counts as not holding the member.
    JSONArray m = groupEdits.get(groupEdits.size() - 1);
    for (int i = 0; m != null && i < m.length(); i++) {
      JSONObject o = m.optJSONObject(i);
      if (memberId.equals(o.optString("memberId")) && type.equals(o.optString("type"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Opens the editor for a name in My contacts. The wait requires the editor's name field to
   * match, so an editor left open for another contact is not taken.
   */
  private static MyContactEditor openMyContact(String name) {
    personalTab();
    waitFor(name + " in my contacts", 20000, () -> visibleNames(group("contactGroup.myContact")).contains(name));
    EntryPanel e = ListTabs.entry(group("contactGroup.myContact"), MyContactEntryPanel.class, name);
    mouseClick(e);
    waitFor("editor of " + name, 10000, () -> {
      MyContactEditor ed = find(main, MyContactEditor.class, x -> true);
      return ed != null && name.equals(field(ed, "txtName", JTextField.class).getText());
    });
    return find(main, MyContactEditor.class, x -> true);
  }

  // ---- jobs ----

  @Test
  @Order(1)
  void companyDirectoryByDepartmentWithLiveStatus() throws Exception {
    companyTab();
    // At least three groups show that departments were built from the directory.
    waitFor("department groups", 30000, () -> companyGroups().size() >= 3);
    unfoldAll();
    waitFor("employees listed", 20000, () -> ListTabs.names(book, EmployeeEntryPanel.class)
        .containsAll(List.of("Bob Wang", "Carol Lee", DAVID, "Frank Chou")));
    GroupPanel sales = companyGroupOf("Bob Wang");
    assertTrue(onEdt(() -> sales.getGroupName()).contains("Sales"), onEdt(() -> sales.getGroupName()));
    // Locations appear as entries under the public-phone group rather than under a department.
    waitFor("locations listed as public phones", 20000, () -> companyGroupOf("Front Desk") != null);
    GroupPanel publicPhones = companyGroupOf("Front Desk");
    assertEquals(text("abook_label_public_phone"), onEdt(() -> publicPhones.getGroupName()));

    // fold all hides every row
    mouseClick(field(book, "btnFoldAll", JLabel.class));
    waitFor("all folded", 10000, () -> ListTabs.names(book, EmployeeEntryPanel.class).isEmpty());
    unfoldAll();
    waitFor("unfolded", 10000, () -> !ListTabs.names(book, EmployeeEntryPanel.class).isEmpty());

    // live phone status: bob's desk phone starts ringing elsewhere
    synchronized (ClientHarness.server().state()) {
      // Changes the status of directory entry 2 on the server. The client must pick it up as a
      // live update on Bob Wang's row.
      DirectoryActions.setPhoneStatus(ClientHarness.server(), 2, "BUSY");
    }
    String busy = PhoneStatusUtil.getPhoneStatusText("BUSY");
    // Busy shows as the row's tooltip text.
    waitFor("bob busy", 20000, () -> busy.equals(ListTabs.entry(book, EmployeeEntryPanel.class, "Bob Wang").getToolTipText()));
  }

  @Test
  @Order(2)
  void sortOrders_alphabetStatusAndDepartmentAreKept() {
    companyTab();
    // A-Z groups entries under single letters. The chosen mode is stored as 0, department as 1 and
    // status as 2.
    sortBy("A-Z");
    waitFor("letter groups", 20000, () -> companyGroups().stream().anyMatch(g -> "B".equals(g.getGroupId())));
    assertEquals(0, PreferencesUtil.getEmpBookMenuSelection(UCChatClient.context));
    unfoldAll();
    waitFor("carol under C", 20000, () -> companyGroupOf("Carol Lee") != null && "C".equals(companyGroupOf("Carol Lee").getGroupId()));

    sortBy(text("abook_sort_menu_status"));
    // Status groups have ids such as _PHONE_STATUS_BUSY_ and _PHONE_STATUS_OFFLINE_.
    waitFor("status groups", 20000, () -> companyGroups().stream().anyMatch(g -> "_PHONE_STATUS_BUSY_".equals(g.getGroupId())));
    assertEquals(2, PreferencesUtil.getEmpBookMenuSelection(UCChatClient.context));
    unfoldAll();
    waitFor("carol busy, frank off line", 20000, () -> companyGroupOf("Carol Lee") != null && companyGroupOf("Frank Chou") != null
        && "_PHONE_STATUS_BUSY_".equals(companyGroupOf("Carol Lee").getGroupId())
        && "_PHONE_STATUS_OFFLINE_".equals(companyGroupOf("Frank Chou").getGroupId()));

    sortBy(text("abook_department"));
    // Going back to departments removes the status groups.
    waitFor("department groups again", 20000, () -> companyGroups().stream().noneMatch(g -> "_PHONE_STATUS_BUSY_".equals(g.getGroupId())));
    assertEquals(1, PreferencesUtil.getEmpBookMenuSelection(UCChatClient.context));
  }

  @Test
  @Order(3)
  void personalTabFavoritesAndMyContacts() {
    personalTab();
    waitFor("favorites", 20000, () -> visibleNames(group("contactGroup.favorite")).containsAll(List.of("Bob Wang", "Kevin Lin")));
    waitFor("my contacts", 20000, () -> visibleNames(group("contactGroup.myContact")).containsAll(List.of("Kevin Lin", "Linda Wu")));
    // A contact that belongs to bob's personal book must not appear in alice's list.
    assertFalse(visibleNames(group("contactGroup.myContact")).contains("Mike Chang"), "bob's contact is not alice's");
  }

  @Test
  @Order(4)
  void conferenceRoomsWithJoin() {
    // behind the Conference licence check of GetDataTask, which the stand-in grants no licence
    com.torbeto.mobile.ezuc.agent.WebAgent.getInstance().queryMeetMeList();
    conferenceTab();
    GroupPanel rooms = field(book, "contentConferenceRoom", GroupPanel.class);
    waitFor("rooms listed", 20000, () -> visibleNames(rooms)
        .containsAll(List.of("Weekly Sales Meeting", "Board Room", "Engineering Sync")));
    // get() is reached only after the wait above has seen this room listed.
    MeetmeEntryPanel weekly = onEdt(() -> (MeetmeEntryPanel) java.util.Arrays.stream(rooms.getContentComponents())
        .filter(c -> c instanceof MeetmeEntryPanel && "Weekly Sales Meeting".equals(((MeetmeEntryPanel) c).getDisplayName()))
        .findFirst().get());
    assertEquals("601", weekly.getPhoneNumber());
    // join: the room's view opens in the join mode
    mouseClick(weekly);
    // Clicking a room opens its chat room view in the main panel.
    waitFor("room view opened", 20000, () -> main.isChatroomOpened(weekly.getChatId()));
  }

  @Test
  @Order(5)
  void searchCompanyPersonalAndConferenceLists() {
    companyTab();
    unfoldAll();
    search("sfCompany", "carol");
    waitFor("only carol", 10000, () -> ListTabs.names(book, EmployeeEntryPanel.class).equals(List.of("Carol Lee")));
    // Searching for the extension 1002 finds Bob Wang by number.
    search("sfCompany", "1002");
    waitFor("bob by extension", 10000, () -> ListTabs.names(book, EmployeeEntryPanel.class).equals(List.of("Bob Wang")));
    search("sfCompany", "");
    waitFor("all again", 10000, () -> ListTabs.names(book, EmployeeEntryPanel.class).size() > 4);

    personalTab();
    // A partial department word is enough. Kevin must match in both personal groups.
    search("sfMyAddressBook", "purchas");
    waitFor("kevin by department", 10000, () -> visibleNames(group("contactGroup.myContact")).equals(List.of("Kevin Lin"))
        && visibleNames(group("contactGroup.favorite")).equals(List.of("Kevin Lin")));
    // A word that matches no contact hides both groups entirely, not just their rows.
    search("sfMyAddressBook", "globex");
    waitFor("no match hides the groups", 10000, () -> !group("contactGroup.favorite").isVisible() && !group("contactGroup.myContact").isVisible());
    search("sfMyAddressBook", "");
    waitFor("personal all again", 10000, () -> visibleNames(group("contactGroup.myContact")).size() == 2);

    conferenceTab();
    GroupPanel rooms = field(book, "contentConferenceRoom", GroupPanel.class);
    // the room number with the meet-me prefix ("8" for alice's site) in front
    search("sfConferenceRoom", "8602");
    waitFor("board room by prefixed number", 10000, () -> visibleNames(rooms).equals(List.of("Board Room")));
  }

  @Test
  @Order(6)
  void search_employeePinyinOfOtherName() {
    companyTab();
    unfoldAll();
    // "teng da" is pinyin for part of david's other name. The server's pinyin was removed in
    // start(), so a match shows the client built it itself.
    search("sfCompany", "teng da");
    waitFor("david by pinyin", 10000, () -> ListTabs.names(book, EmployeeEntryPanel.class).equals(List.of(DAVID)));
    search("sfCompany", "");
  }

  @Test
  @Order(7)
  void employeeInfoPopupAndEntryMenu() {
    companyTab();
    unfoldAll();
    waitFor("bob listed", 20000, () -> ListTabs.entry(book, EmployeeEntryPanel.class, "Bob Wang") != null);
    EmployeeEntryPanel bob = ListTabs.entry(book, EmployeeEntryPanel.class, "Bob Wang");

    // the entry menu's Details opens the info popup with the click-to-dial extension
    ListTabs.rightClick(bob);
    // Menu items are chosen by resource key.
    ListTabs.choose(menu("popupEmployeeEntry"), "abook_popup_btn_data");
    waitFor("info popup", 10000, () -> ClientHarness.window(EmployeeInfoPopup.class) != null);
    EmployeeInfoPopup popup = ClientHarness.window(EmployeeInfoPopup.class);
    JLabel ext = field(popup, "lblExtension", JLabel.class);
    assertEquals("Bob Wang", field(popup, "lblName", JLabel.class).getText());
    // With two sites, the extension is shown after its site name.
    assertEquals("Taipei HQ 1002", ext.getText(), "two sites: the extension with its site");
    assertEquals(java.awt.Cursor.HAND_CURSOR, ext.getCursor().getType(), "extension is clickable");
    assertTrue(field(popup, "lblMobilePhone", javax.swing.JTextPane.class).getText().contains("0912000002"));
    // Hidden so it does not cover the next right-click.
    onEdt(() -> popup.setVisible(false));

    // the entry menu's Chat opens bob's chat
    ListTabs.rightClick(bob);
    ListTabs.choose(menu("popupEmployeeEntry"), "abook_popup_btn_chat");
    waitFor("chat with bob", 20000, () -> main.isChatroomOpened(bob.getChatId()));
  }

  @Test
  @Order(8)
  void slip_employeeInfoPopupKeepsOneListenerPerContact() {
    // A fresh popup, separate from the one shown earlier. own counts the listeners the label
    // carries before any contact is set.
    EmployeeInfoPopup popup = new EmployeeInfoPopup(UCChatClient.getInstance());
    JLabel ext = field(popup, "lblExtension", JLabel.class);
    int own = ext.getMouseListeners().length;
    // Three calls, with bob twice. Exactly one extra listener afterwards means each call replaces
    // the dial listener rather than adding one.
    for (String jid : new String[] { "bob@torbeto.com", "carol@torbeto.com", "bob@torbeto.com" }) {
      onEdt(() -> popup.setContact(com.torbeto.mobile.ezuc.manager.ContactManager.getContact(UCChatClient.context, jid)));
    }
    MouseListener[] after = ext.getMouseListeners();
    assertEquals(own + 1, after.length, "one dial listener, the last contact's");
    // The text follows the last contact set, bob.
    assertEquals("Taipei HQ 1002", ext.getText());
  }

  @Test
  @Order(9)
  void favorites_addAndRemoveFromTheEntryMenu() {
    companyTab();
    unfoldAll();
    waitFor("carol listed", 20000, () -> ListTabs.entry(book, EmployeeEntryPanel.class, "Carol Lee") != null);
    EmployeeEntryPanel carol = ListTabs.entry(book, EmployeeEntryPanel.class, "Carol Lee");

    ListTabs.rightClick(carol);
    ListTabs.choose(menu("popupEmployeeEntry"), "abook_fun_add_to_my_favorites");
    personalTab();
    waitFor("carol a favorite", 20000, () -> visibleNames(group("contactGroup.favorite")).contains("Carol Lee"));
    // Member "3" of type EMPLOYEE is the id the test pairs with Carol Lee.
    assertTrue(lastEditHolds("3", "EMPLOYEE"));

    companyTab();
    ListTabs.rightClick(carol);
    ListTabs.choose(menu("popupEmployeeEntry"), "abook_fun_remove_from_my_favorites");
    personalTab();
    waitFor("carol no favorite", 20000, () -> !visibleNames(group("contactGroup.favorite")).contains("Carol Lee"));
    // After removal, the newest members list no longer holds her.
    assertFalse(lastEditHolds("3", "EMPLOYEE"));

    // a chat room among the favorites (the room's own star calls the same switch)
    String room = "chatroom_1@conference.torbeto.com";
    // The same call adds a favorite and then, in the second call, takes it out again.
    onEdt(() -> com.torbeto.mobile.ezuc.manager.ChatRoomManager.switchMyFavorite(room));
    waitFor("room a favorite", 20000, () -> lastEditHolds(room, "CHATROOM"));
    waitFor("room and people listed", 20000, () -> visibleNames(group("contactGroup.favorite")).containsAll(List.of("Sales team", "Bob Wang")));
    onEdt(() -> com.torbeto.mobile.ezuc.manager.ChatRoomManager.switchMyFavorite(room));
    waitFor("room no favorite", 20000, () -> !visibleNames(group("contactGroup.favorite")).contains("Sales team"));
  }

  @Test
  @Order(10)
  void contactChecks_emptyNameAndBadEmailKeepTheDialogOpen() {
    personalTab();
    mouseClick(find(book, JLabel.class, l -> text("abook_btn_addcontact").equals(l.getToolTipText())));
    waitFor("add dialog", 10000, () -> ClientHarness.window(AddMyContactDialog.class) != null);
    AddMyContactDialog d = ClientHarness.window(AddMyContactDialog.class);

    // Saving with an empty name brings up a message, which answer() closes with OK.
    click(field(d, "btnSave", JButton.class));
    ListTabs.answer("abook_mycontact_placeholder_name", JOptionPane.OK_OPTION);

    ClientHarness.setText(field(d, "txtContactName", JTextField.class), "Nobody");
    ClientHarness.setText(field(d, "txtEmail", JTextField.class), "nobody@");
    click(field(d, "btnSave", JButton.class));
    ListTabs.answer("abook_validation_email_format_incorrect", JOptionPane.OK_OPTION);

    // 45 letters plus "@x.com" makes a well-formed 51-character address, so only a length rule can
    // refuse it.
    ClientHarness.setText(field(d, "txtEmail", JTextField.class), "a".repeat(45) + "@x.com");
    click(field(d, "btnSave", JButton.class));
    ListTabs.answer("abook_validation_email_length_incorrect", JOptionPane.OK_OPTION);
    assertTrue(d.isShowing(), "the dialog stays open after each mistake");

    click(field(d, "btnCancel", JButton.class));
    waitFor("dialog closed", 10000, () -> !d.isShowing());
    assertFalse(visibleNames(group("contactGroup.myContact")).contains("Nobody"));
  }

  @Test
  @Order(11)
  void addViewEditAndDeleteMyContact() {
    personalTab();
    mouseClick(find(book, JLabel.class, l -> text("abook_btn_addcontact").equals(l.getToolTipText())));
    waitFor("add dialog", 10000, () -> ClientHarness.window(AddMyContactDialog.class) != null);
    AddMyContactDialog d = ClientHarness.window(AddMyContactDialog.class);
    ClientHarness.setText(field(d, "txtContactName", JTextField.class), NEW_CONTACT);
    ClientHarness.setText(field(d, "txtCompany", JTextField.class), "Initrode");
    ClientHarness.setText(field(d, "txtEmail", JTextField.class), "xm@initrode.example");
    // Saved without waiting. openMyContact waits up to 20 seconds for the new entry to appear.
    click(field(d, "btnSave", JButton.class));

    // view
    MyContactEditor ed = openMyContact(NEW_CONTACT);
    assertEquals("Initrode", field(ed, "txtCompany", JTextField.class).getText());
    assertEquals("xm@initrode.example", field(ed, "txtEmail", JTextField.class).getText());

    // pinyin search in the personal tab
    search("sfMyAddressBook", "xiao ming");
    waitFor("found by pinyin", 10000, () -> visibleNames(group("contactGroup.myContact")).equals(List.of(NEW_CONTACT)));
    search("sfMyAddressBook", "");

    // edit
    JButton edit = field(ed, "btnEdit", JButton.class);
    click(edit);
    // In edit mode the edit button reads save. Pressing it again saves.
    waitFor("edit mode", 10000, () -> text("common_btn_save").equals(edit.getText()));
    ClientHarness.setText(field(ed, "txtTitle", JTextField.class), "Buyer");
    click(edit);
    // The editor is found again because a reload may replace the instance. Done means the title is
    // Buyer and the button reads edit.
    waitFor("saved on the server and reloaded", 20000, () -> {
      MyContactEditor e2 = find(main, MyContactEditor.class, x -> true);
      return e2 != null && "Buyer".equals(field(e2, "txtTitle", JTextField.class).getText())
          && text("common_btn_edit").equals(field(e2, "btnEdit", JButton.class).getText());
    });

    // delete
    click(field(ed, "btnDelete", JButton.class));
    ListTabs.answer("abook_confirm_mycontact_delete", JOptionPane.OK_OPTION);
    waitFor("gone from my contacts", 20000, () -> !visibleNames(group("contactGroup.myContact")).contains(NEW_CONTACT));
    assertNull(find(main, MyContactEditor.class, x -> true), "editor closed");
  }

  @Test
  @Order(12)
  void slip_editorDeletesAFavoriteContactAsType2() {
    MyContactEditor ed = openMyContact("Linda Wu");
    JLabel star = field(ed, "lblFavorite", JLabel.class);
    mouseClick(star);
    waitFor("linda a favorite", 20000, () -> visibleNames(group("contactGroup.favorite")).contains("Linda Wu"));
    assertTrue(lastEditHolds("502", "CONTACT"));

    // The count is taken before the delete so the wait can tell when a newer edit arrives.
    int edits = groupEdits.size();
    click(field(ed, "btnDelete", JButton.class));
    ListTabs.answer("abook_confirm_mycontact_delete", JOptionPane.OK_OPTION);
    waitFor("favorites edit sent", 20000, () -> groupEdits.size() > edits);
    // Linda's member "502" of type CONTACT must be gone from the newest members list.
    assertFalse(lastEditHolds("502", "CONTACT"), "the favorite of type 2 (contact) was taken out");
    waitFor("linda gone", 20000, () -> !visibleNames(group("contactGroup.myContact")).contains("Linda Wu"));
  }

  /** Saving other fields of my contact keeps its stored birthday, on screen and in the edit sent. */
  @Test
  @Order(12)
  void editingMyContactKeepsItsBirthday() {
    List<JSONObject> edits = new CopyOnWriteArrayList<>();
    // Records the contact edit and passes it on. This interceptor is set only for this test.
    ClientHarness.interceptAction("contact.modifyContactInfoNew", original -> req -> {
      edits.add(req.para);
      original.handle(req);
    });
    MyContactEditor ed = openMyContact("Kevin Lin");
    JLabel birthday = field(ed, "lblBirthday", JLabel.class);
    assertEquals("1985-11-20", onEdt(() -> birthday.getText()));
    JButton edit = field(ed, "btnEdit", JButton.class);
    click(edit);
    waitFor("edit mode", 10000, () -> text("common_btn_save").equals(edit.getText()));
    ClientHarness.setText(field(ed, "txtTitle", JTextField.class), "Director");
    click(edit);
    // Checked right after the save, before the server's reply.
    assertEquals("1985-11-20", onEdt(() -> birthday.getText()));
    waitFor("contact edit sent", 20000, () -> !edits.isEmpty());
    assertEquals("Director", edits.get(0).optString("title"));
    // The stored birthday is also sent in the request as birthDayStr.
    assertEquals("1985-11-20", edits.get(0).optString("birthDayStr"));
  }

  @Test
  @Order(13)
  void slip_entryMenuRemovesAFavoriteContactAsType2() {
    personalTab();
    waitFor("kevin a favorite", 20000, () -> visibleNames(group("contactGroup.favorite")).contains("Kevin Lin"));
    // Kevin is taken from My contacts; he must also leave the favorites group.
    EntryPanel kevin = ListTabs.entry(group("contactGroup.myContact"), MyContactEntryPanel.class, "Kevin Lin");
    int edits = groupEdits.size();
    ListTabs.rightClick(kevin);
    ListTabs.choose(menu("popupMyContactEntry"), "abook_btn_removecontact");
    ListTabs.answer("abook_confirm_mycontact_delete", JOptionPane.OK_OPTION);
    waitFor("favorites edit sent", 20000, () -> groupEdits.size() > edits);
    // Member "501" of type CONTACT must be missing from the newest members list.
    assertFalse(lastEditHolds("501", "CONTACT"), "the favorite of type 2 (contact) was taken out");
    waitFor("kevin gone", 20000, () -> !visibleNames(group("contactGroup.myContact")).contains("Kevin Lin")
        && !visibleNames(group("contactGroup.favorite")).contains("Kevin Lin"));
  }

  @Test
  @Order(14)
  void leavingTheAddressBookTabTakesItsHighlightOff() throws Exception {
    ListTabs.showTab(main, "abook_company_address_book");
    JLabel tab = field(main, "tabAddressBook", JLabel.class);
    // Compares the colour shown on screen rather than a component property.
    waitFor("tab highlighted", 10000, () -> onScreen(tab).equals(UIConstants.BACKGROUND_SELECTED_TAB));
    ListTabs.showTab(main, "tab_uclist");
    waitFor("highlight gone", 10000, () -> onScreen(tab).equals(UIConstants.BACKGROUND_TABAREA));
  }

  /** The colour the screen shows at the tab's top left corner (its border, never its icon). */
  private static Color onScreen(Component c) {
    // The location is read on the event thread, and the pixel two pixels in from the corner is
    // sampled.
    java.awt.Point p = onEdt(() -> c.getLocationOnScreen());
    try {
      // The Robot constructor throws AWTException where it cannot run, for example without a
      // screen. It is wrapped so callers need no checked exception.
      return new Robot().getPixelColor(p.x + 2, p.y + 2);
    } catch (java.awt.AWTException e) {
      throw new IllegalStateException(e);
    }
  }
}
