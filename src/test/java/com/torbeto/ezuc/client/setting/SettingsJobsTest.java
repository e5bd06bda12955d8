/*
 * Drives the logged-in chat client through its preference, advanced setting, personal info and
 * agent state dialogs, and checks what each change leaves in the client's stored preferences and
 * on the stub server. One client session is started once for the class, and every test opens a
 * dialog from the main menu, edits its Swing fields on the event thread, presses a button and then
 * waits on server or preference state. The tests share that session, the stored preferences and
 * the server's employee record, so they run by their @Order values, not in source order. The
 * counters from count and the wrapper from interceptAction observe the requests the client sends.
 */
package com.torbeto.ezuc.client.setting;

import static com.torbeto.ezuc.client.setting.SettingsUi.WAIT;
import static com.torbeto.ezuc.client.setting.SettingsUi.await;
import static com.torbeto.ezuc.client.setting.SettingsUi.awaitClosed;
import static com.torbeto.ezuc.client.setting.SettingsUi.button;
import static com.torbeto.ezuc.client.setting.SettingsUi.count;
import static com.torbeto.ezuc.client.setting.SettingsUi.dismissOptionPane;
import static com.torbeto.ezuc.client.setting.SettingsUi.editAndPress;
import static com.torbeto.ezuc.client.setting.SettingsUi.employee;
import static com.torbeto.ezuc.client.setting.SettingsUi.menu;
import static com.torbeto.testsupport.ClientHarness.field;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.ClosePolicyPanel;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.MessageInput;
import com.torbeto.ezuc.client.contact.PersonalInfoDialog;
import com.torbeto.ezuc.client.main.AgentStateDialog;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.ezuc.client.main.PreferencePanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.toedter.calendar.JCalendar;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import stubserver.AgentActions;
import stubserver.DirectoryActions;

/**
 * Preferences, advanced settings, personal info and agent state from the main menu of
 * the running program, logged in as alice (an agent of phone and chat), against the stand-in server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class SettingsJobsTest {

  /**
   * Runs once for the whole class; every test reuses this session. From Order 23 on, the stored
   * login password is the new one set by changePassword.
   */
  @BeforeAll
  static void start() {
    ClientHarness.startLoggedIn("alice", "alice123");
  }

  // ---- preferences ----

  private static PreferencePanel openPreferences() {
    // The menu entry is looked up by its text key, and await returns the panel once it is on
    // screen, so callers get a live panel to edit.
    menu("setting_label_perference_descr");
    return await(PreferencePanel.class);
  }

  /**
   * Waiting for the panel to close before returning lets the caller's assertions read the values
   * confirm has already written.
   */
  private static void ok(PreferencePanel p) {
    ClientHarness.click(field(p, "btnConfirm", AbstractButton.class));
    awaitClosed(p);
  }

  @Test
  @Order(1)
  void preferencesSaveToneVolumeAndChoices() {
    PreferencePanel p = openPreferences();
    // Every Swing mutation goes through onEdt so that the panel's listeners run on the event
    // thread, as they would for a real user.
    onEdt(() -> {
      field(p, "ringBox", JComboBox.class).setSelectedIndex(3);
      field(p, "ringVolumeSlider", JSlider.class).setValue(30);
      field(p, "noticeBox", JComboBox.class).setSelectedIndex(2);
      field(p, "cbConfAutoMute", JCheckBox.class).setSelected(true);
      field(p, "cbKeybordSound", JCheckBox.class).setSelected(false);
      field(p, "rbQQMap", JRadioButton.class).setSelected(true);
      field(p, "rbSystemNotice", JRadioButton.class).setSelected(true);
      field(p, "cbHideSelf", JCheckBox.class).setSelected(true);
    });
    ok(p);
    // rbSystemNotice was chosen above, so the popup setting is no longer the default.
    assertFalse(PreferencesUtil.isDefaultPopupNotification(UCChatClient.context));
    assertTrue(PreferencesUtil.isHideSelfScreenCapure());
    assertEquals(3, PreferencesUtil.getInt(UCChatClient.context, "RING_SETTING", 0));
    // The slider value is stored as a fraction of 100: 30 becomes 0.3f. The delta absorbs float
    // rounding.
    assertEquals(0.3f, PreferencesUtil.getFloat(UCChatClient.context, "RING_SETTING_VOLUME", 0f), 0.001f);
    assertEquals(2, PreferencesUtil.getInt(UCChatClient.context, "NOTICE_SETTING", 0));
    assertTrue(PreferencesUtil.isConfAutoMuteEnabled());
    assertFalse(PreferencesUtil.isKeyboardTouchSound());

    // the next opening shows what was saved
    PreferencePanel again = openPreferences();
    onEdt(() -> {
      assertEquals(3, field(again, "ringBox", JComboBox.class).getSelectedIndex());
      assertEquals(30, field(again, "ringVolumeSlider", JSlider.class).getValue());
      assertTrue(field(again, "rbQQMap", JRadioButton.class).isSelected());
    });
    // Closed without OK; nothing was changed on this second opening, so no save is needed.
    SettingsUi.close(again);
    awaitClosed(again);
  }

  /** The gain sliders write at once, without OK, and the next opening starts from the value. */
  @Test
  @Order(2)
  void gainSlidersPersistWithoutOk() {
    PreferencePanel p = openPreferences();
    onEdt(() -> {
      // 150 and 175 are read back below as 1.5f and 1.75f, the same divide-by-100 scale as the
      // ring volume.
      field(p, "txGainSlider", JSlider.class).setValue(150);
      field(p, "rxGainSlider", JSlider.class).setValue(175);
    });
    // Closed without confirming; the assertions that follow prove the sliders saved on change.
    SettingsUi.close(p);
    awaitClosed(p);
    assertEquals(1.5f, PreferencesUtil.getTxGain(UCChatClient.context), 0.001f);
    assertEquals(1.75f, PreferencesUtil.getRxGain(UCChatClient.context), 0.001f);
    PreferencePanel again = openPreferences();
    onEdt(() -> {
      assertEquals(150, field(again, "txGainSlider", JSlider.class).getValue());
      assertEquals(175, field(again, "rxGainSlider", JSlider.class).getValue());
    });
    SettingsUi.close(again);
    awaitClosed(again);
  }

  /** Ctrl+Enter as send key applies at once to a room already open: Enter adds a line, Ctrl+Enter sends. */
  @Test
  @Order(3)
  void sendKeyPreferenceAppliesToOpenRoom() {
    // The room is built after this call returns, so the input is polled for rather than looked up
    // at once; the always-true predicate takes the first MessageInput found.
    onEdt(() -> UCChatClient.getInstance().getMainPanel().showChatroom("bob@torbeto.com"));
    Object main = UCChatClient.getInstance().getMainPanel();
    waitFor("message input of bob's room", WAIT,
        () -> find((java.awt.Container) main, MessageInput.class, x -> true) != null);
    MessageInput input = find((java.awt.Container) main, MessageInput.class, x -> true);

    PreferencePanel p = openPreferences();
    // Only the send-key choice changes; the other preferences keep what test 1 saved.
    onEdt(() -> field(p, "rbCtrlEnter", JRadioButton.class).setSelected(true));
    ok(p);
    assertEquals(PreferencesUtil.ReturnPolicy.ctrlReturn, PreferencesUtil.getReturnPolicy());

    onEdt(() -> {
      // The caret is put at the end of "two", so the plain Enter below appends the newline there,
      // giving "two\n".
      input.setText("two");
      input.setCaretPosition(3);
      key(input, 0);
    });
    assertEquals("two\n", onEdt(() -> input.getText()));
    // Sending and clearing happen after the key event, so the empty input is waited for, not
    // asserted at once.
    onEdt(() -> key(input, InputEvent.CTRL_DOWN_MASK));
    waitFor("input sent and cleared", WAIT, () -> input.getText().isEmpty());
  }

  /**
   * Only a KEY_PRESSED event is made, with no KEY_TYPED; modifiers is 0 for plain Enter or
   * CTRL_DOWN_MASK. dispatchEvent delivers it synchronously, so callers run this on the event
   * thread.
   */
  private static void key(MessageInput input, int modifiers) {
    input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers,
        KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
  }

  /** Close policy "minimize" chosen in the preferences: closing the window hides it, the session stays. */
  @Test
  @Order(4)
  void closePolicyMinimizeHidesWindowKeepsSession() {
    PreferencePanel p = openPreferences();
    onEdt(() -> field(p, "rbMinimizeEZDesktop", JRadioButton.class).setSelected(true));
    ok(p);
    UCChatClient frame = UCChatClient.getInstance();
    try {
      // A WINDOW_CLOSING event takes the same path as the user pressing the window's close button.
      onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
      waitFor("main window hidden", WAIT, () -> !frame.isVisible());
      // The session must still be alive after the window hides; that is what separates minimize
      // from close.
      assertTrue(ClientHarness.loggedIn("alice"));
    } finally {
      // later, not waited on: showing the frame again also shows its owned dialogs, and a modal
      // one (e.g. the update notice) blocks the event that shows it
      SwingUtilities.invokeLater(() -> frame.setVisible(true));
      // Only visibility is waited for, so the test returns even if a modal dialog is left open on
      // top.
      waitFor("main window shown again", WAIT, frame::isVisible);
    }
  }

  /**
   * Slip: with no valid close policy stored, closing asks with ClosePolicyPanel; its "close"
   * choice carries the choice's label, not the title's.
   */
  @Test
  @Order(5)
  void slip_closePolicyPanelLabelsCloseChoice() {
    // The stored policy is blanked directly, so the next close has no choice on record and must
    // ask.
    PreferencesUtil.putString(UCChatClient.context, "application.closePolicy", "");
    UCChatClient frame = UCChatClient.getInstance();
    onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    // The panel is shown in the frame's glass pane rather than in a separate window, so the search
    // starts there.
    waitFor("close policy asked", WAIT,
        () -> find((java.awt.Container) frame.getGlassPane(), ClosePolicyPanel.class, x -> true) != null);
    ClosePolicyPanel cpp = find((java.awt.Container) frame.getGlassPane(), ClosePolicyPanel.class, x -> true);
    String app = I18NUtil.getAppName();
    // The label text is a format with the application name filled in; comparing against the close
    // choice's key checks that the right text went to that button.
    assertEquals(String.format(text("setting_label_close_policy_close"), app),
        onEdt(() -> field(cpp, "rbCloseEZDesktop", JRadioButton.class).getText()));
    // OK keeps the default "minimize" and remembers it
    ClientHarness.click(button(cpp, "common_btn_ok"));
    // The policy is written after the click is handled, so it is waited for.
    waitFor("policy stored", WAIT, () -> PreferencesUtil.getClosePolicy() == PreferencesUtil.ClosePolicy.minimize);
    // Puts the frame back in its normal state before the next test uses its menu.
    onEdt(() -> frame.setState(Frame.NORMAL));
  }

  // ---- advanced settings ----

  private static AdvancedSettingInfoDialog openAdvanced(int tab) {
    menu("fun_title_advanced_setting");
    AdvancedSettingInfoDialog d = await(AdvancedSettingInfoDialog.class);
    // Tab indexes as the tests use them: 0 voicemail password, 1 call forward and DND, 2 outbound
    // prefix, 3 client API port.
    onEdt(() -> field(d, "jTabbedPane1", JTabbedPane.class).setSelectedIndex(tab));
    return d;
  }

  /**
   * Scans every item and selects each whose type matches, so the last match wins; if no item has
   * that type, the selection is left as it was.
   */
  private static void selectType(CallForwardPhoneSelectionPanel panel, int type) {
    onEdt(() -> {
      JComboBox<?> box = field(panel, "typeBox", JComboBox.class);
      for (int i = 0; i < box.getItemCount(); i++) {
        if (((CallForwardItem) box.getItemAt(i)).getType() == type) {
          box.setSelectedIndex(i);
        }
      }
    });
  }

  /**
   * The edit may throw checked exceptions, such as JSONObject's, and changeAliceVoiceConfig passes
   * them on.
   */
  interface VoiceConfigEdit {
    void apply(JSONObject live) throws Exception;
  }

  /** Edits alice's voice configuration on the server and sends it to her client as a data change. */
  private static void changeAliceVoiceConfig(VoiceConfigEdit edit) throws Exception {
    long id = employee("alice").optLong("id");
    JSONObject vc;
    // The lock on the server state keeps the edit and the copy from interleaving with server
    // threads that read or change the same employee.
    synchronized (ClientHarness.server().state()) {
      JSONObject live = ClientHarness.server().state().employee(id).getJSONObject("voiceConfig");
      edit.apply(live);
      // A copy made through toString, taken inside the lock, is what gets pushed, so later edits
      // to the live object do not change the sent data.
      vc = new JSONObject(live.toString());
    }
    // The push goes to every session of the employee and is sent after the lock is released.
    ClientHarness.server().sendDataChange(ClientHarness.server().sessionsOf(id), "VOICE_CONFIG", "UPD",
        String.valueOf(id), vc);
  }

  /** Call forward and DND applied, then the server's pushed configuration shows on the next opening. */
  @Test
  @Order(10)
  void callForwardAndDndRoundTrip() throws Exception {
    AdvancedSettingInfoDialog d = openAdvanced(1);
    CallForwardControlPanel cf = field(d, "callForwardControlPanel", CallForwardControlPanel.class);
    CallForwardPhoneSelectionPanel all = field(cf, "allTransferPanel", CallForwardPhoneSelectionPanel.class);
    editAndPress(cf, "common_btn_apply_close", () -> {
      // Type 4 takes a phone number, as the next test's "incorrect phone format" refusal for "12"
      // shows.
      selectType(all, 4);
      field(all, "numberField", JTextField.class).setText("0911222333");
      field(cf, "dndCheckBox", JCheckBox.class).setSelected(true);
    });
    awaitClosed(d);
    // Apply-and-close returns before the server has the update, so all three server fields are
    // polled together.
    waitFor("server has the forward", WAIT, () -> {
      JSONObject vc = SettingsUi.voiceConfig("alice");
      return vc.optInt("allAutoTransferRuleTypeId") == 4 && "0911222333".equals(vc.optString("allAutoTransferRuleNumber"))
          && vc.optBoolean("dndFlag");
    });
    // The server pushes the configuration back, and the client keeps it as one string; the number
    // appearing in it marks the push as stored.
    waitFor("client stored the pushed configuration", WAIT,
        () -> PreferencesUtil.getVoiceSetting(UCChatClient.context).contains("0911222333"));

    AdvancedSettingInfoDialog again = openAdvanced(1);
    onEdt(() -> {
      // The panel references taken from the first opening are read here to check the reopened
      // state.
      assertEquals(4, ((CallForwardItem) field(all, "typeBox", JComboBox.class).getSelectedItem()).getType());
      assertEquals("0911222333", field(all, "numberField", JTextField.class).getText());
      assertTrue(field(cf, "dndCheckBox", JCheckBox.class).isSelected());
    });
    SettingsUi.close(again);
    awaitClosed(again);
  }

  /**
   * The outbound prefix of the user's PBX site. The site list is what the login stores behind the
   * Voice licence check (WebConnectionListener.mySiteListResult); the stand-in grants no licence.
   */
  @Test
  @Order(15)
  void outboundPrefixPerSite() throws Exception {
    // The site list is written straight into preferences, built from the server's state under its
    // lock, so the prefix tab has a site to show.
    synchronized (ClientHarness.server().state()) {
      PreferencesUtil.setSipMyPbxSiteList(UCChatClient.context, DirectoryActions.mySiteList(
          ClientHarness.server().state(), ClientHarness.server().state().employeeByAccount("alice")).toString());
    }
    AdvancedSettingInfoDialog d = openAdvanced(2);
    OutboundPrefixControlPanel op = field(d, "outboundPrefixControlPanel", OutboundPrefixControlPanel.class);
    // Only the first site's prefix box is used; before the edit, it holds the prefix with id 1.
    assertEquals(1L, onEdt(() -> ((LiteOutboundPrefix) field(op, "outboundPrefixBoxAry", JComboBox[].class)[0]
        .getSelectedItem()).getId()));
    editAndPress(op, "common_btn_apply_close", () -> {
      JComboBox<?> box = field(op, "outboundPrefixBoxAry", JComboBox[].class)[0];
      // Selects the item whose id is 2, leaving the box unchanged if none matches.
      for (int i = 0; i < box.getItemCount(); i++) {
        if (((LiteOutboundPrefix) box.getItemAt(i)).getId() == 2L) {
          box.setSelectedIndex(i);
        }
      }
    });
    awaitClosed(d);
    // The server record is checked first, then the client's own contact, which is updated
    // separately and later.
    waitFor("server outbound prefix", WAIT, () -> employee("alice").optLong("outboundPrefixId") == 2L);
    waitFor("own contact updated", WAIT, () -> {
      LiteOutboundPrefix mine = ContactManager.getMySelfOutboundPrefix(UCChatClient.context, 1L);
      return mine != null && mine.getId() == 2L;
    });
    AdvancedSettingInfoDialog again = openAdvanced(2);
    assertEquals(2L, onEdt(() -> ((LiteOutboundPrefix) field(op, "outboundPrefixBoxAry", JComboBox[].class)[0]
        .getSelectedItem()).getId()));
    SettingsUi.close(again);
    awaitClosed(again);
  }

  /** Empty extension and a malformed number are refused with a message; nothing is sent. */
  @Test
  @Order(11)
  void callForwardRefusesEmptyExtensionAndBadNumber() {
    // Counts this action's requests made from here on; zero at the end proves both refusals
    // stopped before sending.
    AtomicInteger sent = count("employee.updateVoiceConfigNew");
    AdvancedSettingInfoDialog d = openAdvanced(1);
    CallForwardControlPanel cf = field(d, "callForwardControlPanel", CallForwardControlPanel.class);
    CallForwardPhoneSelectionPanel busy = field(cf, "busyTransferPanel", CallForwardPhoneSelectionPanel.class);
    editAndPress(cf, "common_btn_apply", () -> {
      // Type 5 with an empty number gives the empty-extension message; type 4 with "12" gives the
      // phone-format message.
      selectType(busy, 5);
      field(busy, "numberField", JTextField.class).setText("");
    });
    dismissOptionPane(text("setting_trans_validation_ext_num_empty"));
    editAndPress(cf, "common_btn_apply", () -> {
      selectType(busy, 4);
      field(busy, "numberField", JTextField.class).setText("12");
    });
    dismissOptionPane(text("abook_validation_phone_format_incorrect"));
    // The dialog stays open after each refusal so the user can correct the input.
    assertTrue(d.isShowing());
    SettingsUi.close(d);
    awaitClosed(d);
    assertEquals(0, sent.get());
  }

  /**
   * Slip: DND is read from dndFlag even when subscribeRecEmailFlag is absent, so the next
   * Apply keeps DND on.
   */
  @Test
  @Order(12)
  void slip_dndReadWithoutEmailFlag() throws Exception {
    // The e-mail flag is removed so the client has to read DND from dndFlag alone.
    changeAliceVoiceConfig(live -> {
      live.remove("subscribeRecEmailFlag");
      live.put("dndFlag", true);
    });
    // The stored string losing the removed key shows that this push, not an earlier one, has been
    // stored.
    waitFor("client stored the configuration", WAIT,
        () -> !PreferencesUtil.getVoiceSetting(UCChatClient.context).contains("subscribeRecEmailFlag"));

    AtomicInteger sent = count("employee.updateVoiceConfigNew");
    AdvancedSettingInfoDialog d = openAdvanced(1);
    CallForwardControlPanel cf = field(d, "callForwardControlPanel", CallForwardControlPanel.class);
    assertTrue(onEdt(() -> field(cf, "dndCheckBox", JCheckBox.class).isSelected()));
    // Apply is pressed with no edits, so whatever the panel read for DND is what gets sent.
    ClientHarness.click(button(cf, "common_btn_apply_close"));
    awaitClosed(d);
    // Exactly one request is expected, and only after it arrives is the server's dndFlag checked.
    waitFor("server got the apply", WAIT, () -> sent.get() == 1);
    assertTrue(SettingsUi.voiceConfig("alice").optBoolean("dndFlag"));
  }

  /** The voicemail password takes digits only; a digit password is sent. */
  @Test
  @Order(13)
  void voicemailPasswordDigitsOnly() {
    AtomicInteger sent = count("employee.updateVoiceConfigNew");
    AdvancedSettingInfoDialog d = openAdvanced(0);
    AutoAttendantControlPanel aa = field(d, "autoAttendantControlPanel", AutoAttendantControlPanel.class);
    // "12a4" has a letter, so it is refused and the counter stays at 0.
    editAndPress(aa, "common_btn_apply", () -> field(aa, "txtNewPassword", JPasswordField.class).setText("12a4"));
    dismissOptionPane(text("setting_label_voice_pwd_only_number"));
    assertEquals(0, sent.get());
    editAndPress(aa, "common_btn_apply_close", () -> field(aa, "txtNewPassword", JPasswordField.class).setText("5678"));
    awaitClosed(d);
    waitFor("server voicemail password", WAIT,
        () -> "5678".equals(SettingsUi.voiceConfig("alice").optString("voicePassword")));
  }

  /** With no voicemail password stored, Apply still sends the call forward and sets no password. */
  @Test
  @Order(16)
  void callForwardWithoutVoicemailPasswordSetsNone() throws Exception {
    // Removing the password from the pushed configuration gives the client none to send.
    changeAliceVoiceConfig(live -> live.remove("voicePassword"));
    waitFor("client stored the configuration", WAIT,
        () -> !PreferencesUtil.getVoiceSetting(UCChatClient.context).contains("voicePassword"));

    AtomicInteger sent = count("employee.updateVoiceConfigNew");
    AdvancedSettingInfoDialog d = openAdvanced(1);
    CallForwardControlPanel cf = field(d, "callForwardControlPanel", CallForwardControlPanel.class);
    ClientHarness.click(button(cf, "common_btn_apply_close"));
    awaitClosed(d);
    waitFor("server got the apply", WAIT, () -> sent.get() == 1);
    // After the apply, the server record still has no voicePassword key, so none was set.
    assertFalse(SettingsUi.voiceConfig("alice").has("voicePassword"));
  }

  /** The client API port must be 1024-65535; a valid one is stored and the local server listens on it. */
  @Test
  @Order(14)
  void clientApiPortRangeAndRestart() throws Exception {
    // Kept to show that the refused value below changed nothing.
    int before = PreferencesUtil.getApiHttpServerPort();
    AdvancedSettingInfoDialog d = openAdvanced(3);
    ClientApiControlPanel api = field(d, "clientApiControlPanel", ClientApiControlPanel.class);
    // 80 is below 1024, so it is refused with the range message.
    onEdt(() -> field(api, "portField", JTextField.class).setText("80"));
    ClientHarness.click(button(api, "common_btn_apply"));
    dismissOptionPane(text("setting_label_api_client_port_range"));
    assertEquals(before, PreferencesUtil.getApiHttpServerPort());
    // A free port avoids a clash with anything already listening; connecting to it shows that the
    // local server restarted there.
    int port = ClientHarness.freePort();
    onEdt(() -> field(api, "portField", JTextField.class).setText(String.valueOf(port)));
    ClientHarness.click(button(api, "common_btn_apply_close"));
    awaitClosed(d);
    assertEquals(port, PreferencesUtil.getApiHttpServerPort());
    try (Socket s = new Socket("127.0.0.1", port)) {
      assertTrue(s.isConnected());
    }
  }

  /**
   * With no voice setting stored (none fetched yet), the dialog still opens: the panels show
   * their defaults, DND off although the server has it on.
   */
  @Test
  @Order(17)
  void advancedOpensWithoutStoredVoiceSetting() throws Exception {
    // a push of its own, so no earlier one is still on its way to refill the setting
    changeAliceVoiceConfig(live -> live.put("voicePassword", "1234"));
    // Waiting for this push to be stored means no earlier push can arrive later and refill the
    // cleared setting.
    waitFor("client stored the configuration", WAIT,
        () -> PreferencesUtil.getVoiceSetting(UCChatClient.context).contains("voicePassword"));
    // DND is on at this point from the earlier call forward tests and this push.
    assertTrue(PreferencesUtil.isDndOn(UCChatClient.context));
    String stored = PreferencesUtil.getVoiceSetting(UCChatClient.context);
    // Clearing the stored setting makes the dialog build its panels with nothing to read.
    PreferencesUtil.saveVoiceSetting(UCChatClient.context, null);
    try {
      AdvancedSettingInfoDialog d = openAdvanced(1);
      CallForwardControlPanel cf = field(d, "callForwardControlPanel", CallForwardControlPanel.class);
      assertTrue(d.isShowing());
      assertFalse(onEdt(() -> field(cf, "dndCheckBox", JCheckBox.class).isSelected()));
      SettingsUi.close(d);
      awaitClosed(d);
    } finally {
      // The saved string is restored whether or not the assertions pass, so later tests see a
      // normal setting again.
      PreferencesUtil.saveVoiceSetting(UCChatClient.context, stored);
    }
  }

  // ---- personal info ----

  private static PersonalInfoDialog openPersonal(int tab) {
    menu("setting_label_personal_info");
    PersonalInfoDialog d = await(PersonalInfoDialog.class);
    // Tab indexes as used: 0 profile, 1 password, 2 login devices.
    onEdt(() -> field(d, "jTabbedPane1", JTabbedPane.class).setSelectedIndex(tab));
    return d;
  }

  /**
   * Gender toggled and applied reaches the server. Slip: the photo dialog cancelled before
   * sends no photo and does not stop the apply.
   */
  @Test
  @Order(20)
  void personalInfoGenderAndCancelledPhoto() {
    AtomicInteger photos = count("employee.changePersonalPhoto");
    PersonalInfoDialog d = openPersonal(0);
    assertEquals("FEMALE", employee("alice").optString("gender"));
    // Clicking the head icon opens the photo dialog, which is then closed without choosing a
    // photo.
    ClientHarness.mouseClick(field(d, "lblHeadIcon", java.awt.Component.class));
    com.torbeto.ezuc.client.contact.ChangePhotoDialog photo = await(com.torbeto.ezuc.client.contact.ChangePhotoDialog.class);
    SettingsUi.close(photo);
    awaitClosed(photo);
    ClientHarness.mouseClick(field(d, "lblContactName", JLabel.class));
    // the birthday calendar opens at the stored birthday; picking its day closes it
    ClientHarness.mouseClick(field(d, "lblBirthday", JLabel.class));
    JCalendar calendar = onEdt(() -> field(d, "jcalendar", JCalendar.class));
    // The server's birthday for this user is 1990-05-01, so the calendar must open on that date.
    assertEquals("1990-05-01", onEdt(() -> DateTimeUtil.getBirthdayTimeStr(calendar.getDate())));
    // Day 1 is the stored day, so this picks the same date and only serves to close the calendar.
    onEdt(() -> calendar.getDayChooser().setDay(1));
    ClientHarness.click(button(d, "common_btn_apply_close"));
    awaitClosed(d);
    waitFor("server gender", WAIT, () -> "MALE".equals(employee("alice").optString("gender")));
    // No photo request was sent, even though the apply went through.
    assertEquals(0, photos.get());
  }

  /** The login-devices page lists this device, marked as this one. */
  @Test
  @Order(21)
  void loginDevicesShowThisDevice() {
    PersonalInfoDialog d = openPersonal(2);
    // This device's row begins with the bracketed "this device" text, and the list fills after the
    // tab opens, so it is polled for.
    String mark = "[" + text("logindevice_this_device") + "]";
    waitFor("this device listed", WAIT, () -> find(d.getContentPane(), JLabel.class,
        l -> l.getText() != null && l.getText().startsWith(mark)) != null);
    SettingsUi.close(d);
    awaitClosed(d);
  }

  /** An empty or unmatched new password is refused with a message; nothing is sent. */
  @Test
  @Order(22)
  void changePasswordRefusesEmptyAndUnmatched() {
    AtomicInteger sent = count("employee.updatePassword");
    PersonalInfoDialog d = openPersonal(1);
    AbstractButton change = field(d, "btnChangePassword", AbstractButton.class);
    // Pressed with both fields empty, which gives the too-short message.
    ClientHarness.click(change);
    dismissOptionPane(text("pw_validation_pw_too_short"));
    onEdt(() -> {
      // Same length but different last letters, so the length check passes and the match check
      // refuses.
      field(d, "txtNewPassword", JPasswordField.class).setText("abcd");
      field(d, "txtConfirmPassword", JPasswordField.class).setText("abce");
    });
    ClientHarness.click(change);
    dismissOptionPane(text("pw_validation_pw_not_match"));
    assertTrue(d.isShowing());
    SettingsUi.close(d);
    awaitClosed(d);
    assertEquals(0, sent.get());
    // The server password is still the one used at login.
    assertEquals("alice123", employee("alice").optString("password"));
  }

  @Test
  @Order(23)
  void changePassword() {
    PersonalInfoDialog d = openPersonal(1);
    onEdt(() -> {
      field(d, "txtNewPassword", JPasswordField.class).setText("alice456");
      field(d, "txtConfirmPassword", JPasswordField.class).setText("alice456");
    });
    ClientHarness.click(field(d, "btnChangePassword", AbstractButton.class));
    // On success the dialog closes by itself; no close call is made.
    awaitClosed(d);
    waitFor("server password", WAIT, () -> "alice456".equals(employee("alice").optString("password")));
    // The toast text is compared with the success message's text key.
    waitFor("success toast", WAIT, () -> text("pw_notice_changepassword_success").equals(SettingsUi.toast()));
    // the next start's login and any reconnect use the new password
    waitFor("new password kept", WAIT, () -> "alice456".equals(PreferencesUtil.getLoginPWD(UCChatClient.context)));
  }

  // ---- agent state ----

  private static AgentStateDialog openAgent() {
    menu("agent_state_dialog_label");
    return await(AgentStateDialog.class);
  }

  @SuppressWarnings("unchecked")
  private static List<JCheckBox> queues(AgentStateDialog d) {
    // The field holds a raw List; the cast to List<JCheckBox> is not checked at runtime.
    return field(d, "queueCheckBoxList", List.class);
  }

  /** No queue ticked: refused with a message, no agent login is sent. */
  @Test
  @Order(30)
  void agentLoginNeedsAQueue() {
    AtomicInteger sent = count("agent.login");
    AgentStateDialog d = openAgent();
    // The dialog lists at least one queue, so the refusal below comes from none being ticked, not
    // from none existing.
    assertFalse(onEdt(() -> queues(d).isEmpty()));
    editAndPress(d, "common_btn_ok", () -> {
      queues(d).forEach(b -> b.setSelected(false));
      field(d, "phoneLoginRadioBtn", JRadioButton.class).setSelected(true);
    });
    dismissOptionPane(text("agent_state_dialog_validation_skill_not_selected"));
    assertTrue(d.isShowing());
    SettingsUi.close(d);
    awaitClosed(d);
    // No agent.login request was sent while the dialog refused.
    assertEquals(0, sent.get());
  }

  @Test
  @Order(31)
  void agentPhoneAndChatLoginThenLogout() {
    long id = employee("alice").optLong("id");
    AgentActions agents = ClientHarness.server().feature(AgentActions.class);
    // the selection as OK saved it, read when the login arrives (the server's state push then stores its own)
    AtomicReference<String> saved = new AtomicReference<>();
    // Wraps the server's handler for agent.login: it records the stored queue selection as it
    // stood when the request arrived, then runs the normal handling.
    ClientHarness.interceptAction("agent.login", original -> req -> {
      // compareAndSet keeps only the first login's value, before the server's later push
      // overwrites the stored selection.
      saved.compareAndSet(null, PreferencesUtil.getString(UCChatClient.context, PreferencesUtil.AGENT_QUEUE_SELECTED, ""));
      original.handle(req);
    });
    AgentStateDialog d = openAgent();
    // Two queues are expected, so ticking one and unticking the other tests how the saved list is
    // joined.
    assertEquals(2, onEdt(() -> queues(d).size()));
    editAndPress(d, "common_btn_ok", () -> {
      queues(d).get(0).setSelected(true);
      queues(d).get(1).setSelected(false);
      field(d, "phoneLoginRadioBtn", JRadioButton.class).setSelected(true);
      field(d, "chatLoginRadioBtn", JRadioButton.class).setSelected(true);
      field(d, "autoLoginCheckBtn", JCheckBox.class).setSelected(true);
    });
    awaitClosed(d);
    // Phone and chat logins arrive as separate states, so both are polled for together.
    waitFor("agent logged in on the server", WAIT,
        () -> agents.isAgentLoggedIn(id, "PHONE") && agents.isAgentLoggedIn(id, "CHAT"));
    assertTrue(PreferencesUtil.isAutoLogin());
    // only the ticked queue, no comma for the unticked one
    assertEquals(onEdt(() -> queues(d).get(0).getName()), saved.get());

    AgentStateDialog again = openAgent();
    // The reopened dialog shows the phone login taken from the current agent state.
    assertTrue(onEdt(() -> field(again, "phoneLoginRadioBtn", JRadioButton.class).isSelected()));
    editAndPress(again, "common_btn_ok", () -> {
      field(again, "phoneLogoutRadioBtn", JRadioButton.class).setSelected(true);
      field(again, "chatLogoutRadioBtn", JRadioButton.class).setSelected(true);
    });
    awaitClosed(again);
    // Both logouts are waited for, so the session ends the class with the agent logged out.
    waitFor("agent logged out on the server", WAIT,
        () -> !agents.isAgentLoggedIn(id, "PHONE") && !agents.isAgentLoggedIn(id, "CHAT"));
  }
}
