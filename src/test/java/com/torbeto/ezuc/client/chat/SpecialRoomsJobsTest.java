/*
 * Opens the rooms that are not plain chats: fax, external-call history, customer, message channel,
 * conference and voicemail, by their JIDs through AppUtils.startChat. Server data is made ready
 * first, from the seed or by calling features of ClientHarness.server() while holding its state
 * lock. The room's rows are read from its private mRowMap through rows, and row menus are driven
 * by a synthetic right click and a search of all windows for the popup item. Several tests change
 * stored settings and put them back, or undo server changes, in finally blocks so later tests
 * start from the same state.
 */
package com.torbeto.ezuc.client.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.roomimpl.FaxDocRoom;
import com.torbeto.ezuc.client.chat.roomimpl.FaxHistoryEntryPanel;
import com.torbeto.ezuc.client.chat.roomimpl.PhoneHistoryEntryPanel;
import com.torbeto.ezuc.client.chat.roomimpl.PhoneHistoryEntryParameter;
import com.torbeto.ezuc.client.chat.roomimpl.PhoneHistoryRoom;
import com.torbeto.ezuc.client.chat.roomimpl.BaseChatroom;
import com.torbeto.ezuc.client.chat.roomimpl.ChangeConferenceroomNamePanel;
import com.torbeto.ezuc.client.chat.roomimpl.ConferenceChatroom;
import com.torbeto.ezuc.client.chat.roomimpl.WechatChatroom;
import com.torbeto.ezuc.client.wechat.WechatCloseDialog;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ConferenceHelper;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.VerifyPinCodePanel;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FaxSelectionCallback;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubserver.ConferenceActions;
import stubserver.VoiceMailActions;

/**
 * The special rooms: voicemail, conference room (behind its licence), customer room, fax room, external-call history room and message
 * channels: alice's seeded customers and fax documents, a call the stand-in PBX logs, a channel's
 * message pushed by the server.
 */
@Timeout(90)
class SpecialRoomsJobsTest {

  /**
   * Fixed JIDs under which the fax room and the call history room are opened like chats.
   */
  private static final String FAX_ROOM = "__FAX_DOC_GROUP__";
  private static final String CALL_ROOM = "__EXTERNAL_TRUNK_CALL_GROUP__";

  @BeforeAll
  static void start() {
    ClientHarness.startLoggedIn("alice", "alice123");
  }

  /**
   * Starts the chat, waits up to 30 s until the main panel holds a room of the wanted class, then
   * returns that room read on the event thread.
   */
  static <T> T openRoom(String jid, Class<T> type) {
    AppUtils.startChat(UCChatClient.context, jid);
    ClientHarness.waitFor(jid + " shown", 30000,
        () -> type.isInstance(UCChatClient.getInstance().getMainPanel().getChatroom(jid)));
    return type.cast(ClientHarness.onEdt(() -> UCChatClient.getInstance().getMainPanel().getChatroom(jid)));
  }

  @SuppressWarnings("unchecked")
  static <R> List<R> rows(Object room, Class<R> type) {
    // Reads the private mRowMap by field name and copies its values into a list on the event
    // thread, so callers iterate a copy away from it.
    return ClientHarness.onEdt(() -> new ArrayList<R>(((Map<Long, R>) ClientHarness.field(room, "mRowMap", Map.class)).values()));
  }

  /** A right-click on the row, then the item of its menu with the text. */
  static void rowMenu(Component row, String itemText) {
    // A MOUSE_PRESSED with button 3 at (5, 5) and popupTrigger true, dispatched to the row on the
    // event thread so its popup opens.
    ClientHarness.onEdt(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
        InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
    ClientHarness.waitFor("menu item " + itemText, 10000, () -> menuItem(itemText) != null);
    // The item is looked up again after the wait because the wait only reports that one exists.
    JMenuItem item = menuItem(itemText);
    ClientHarness.onEdt(() -> item.doClick());
  }

  /**
   * Takes the first JPopupMenu in each open window and compares only its top-level items by text;
   * returns null when none match.
   */
  static JMenuItem menuItem(String text) {
    for (java.awt.Window w : java.awt.Window.getWindows()) {
      JPopupMenu m = ClientHarness.find(w, JPopupMenu.class, p -> true);
      if (m != null) {
        for (MenuElement e : m.getSubElements()) {
          if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
            return (JMenuItem) e;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the first listed fax for the number, or null while none is listed yet.
   */
  static FaxHistoryEntryPanel faxRow(FaxDocRoom room, String number) {
    for (FaxHistoryEntryPanel r : rows(room, FaxHistoryEntryPanel.class)) {
      if (number.equals(r.getDoc().getPhoneNumber())) {
        return r;
      }
    }
    return null;
  }

  @Test
  void job45_faxRoomListsResendsAndSendsAFax() throws Exception {
    FaxDocRoom room = openRoom(FAX_ROOM, FaxDocRoom.class);
    // At least 3 seeded faxes must be listed before the test picks rows by number.
    ClientHarness.waitFor("seeded faxes listed", 20000, () -> rows(room, FaxHistoryEntryPanel.class).size() >= 3);

    // the failed outgoing fax is resent from its row's menu
    FaxHistoryEntryPanel failed = faxRow(room, "0225550123");
    // The seeded fax to this number is listed with status 5.
    assertEquals(5, failed.getDoc().getStatus());
    rowMenu(failed, ClientHarness.text("chat_btn_resend"));
    // The row is looked up again on each poll instead of reusing failed; any status other than 5
    // ends the wait.
    ClientHarness.waitFor("resent fax no longer failed", 30000, () -> {
      FaxHistoryEntryPanel r = faxRow(room, "0225550123");
      return r != null && r.getDoc().getStatus() != 5;
    });

    // a dropped text file is faxed to a number typed in the confirm dialog
    File txt = File.createTempFile("menu", ".txt");
    Files.writeString(txt.toPath(), "lunch menu");
    FaxSelectionCallback cb = ClientHarness.field(room, "faxSelectionCallback", FaxSelectionCallback.class);
    // Hands the file on as a drop on the fax room would, with null as the second argument.
    SelectFileHandler.handleSelectedFileForFax(List.of(txt), null, cb); // what FaxDropper hands on
    FaxTxtUploadConfirmDialog dialog = ChatInput.awaitWindow(FaxTxtUploadConfirmDialog.class);
    // The number typed here is the one the new row is then found by.
    ClientHarness.setText(ClientHarness.field(dialog, "phoneNumberField", JTextField.class), "0225550188");
    ClientHarness.click(ClientHarness.field(dialog, "btnConfirm", JButton.class));
    ClientHarness.waitFor("new fax listed", 30000, () -> faxRow(room, "0225550188") != null);
    LiteFaxDoc sent = faxRow(room, "0225550188").getDoc();
    // The new fax must carry direction 1.
    assertEquals(1, sent.getDirection());
  }

  @Test
  void job46_externalCallRoomListsAndFiltersCalls() throws Exception {
    var server = ClientHarness.server();
    // The server state is locked while the call is logged, so the feature works on a consistent
    // state.
    synchronized (server.state()) {
      JSONObject alice = server.state().employeeByAccount("alice");
      // alice called an outside number and hung up before it answered (dial result 4, logged as 1003)
      server.feature(VoiceMailActions.class).callEnded(alice, 1, "0225550177", null, server.state().now() - 20000, 3, 4);
    }
    PhoneHistoryRoom room = openRoom(CALL_ROOM, PhoneHistoryRoom.class);
    ClientHarness.waitFor("call listed", 30000, () -> rows(room, PhoneHistoryEntryPanel.class).stream()
        .anyMatch(r -> "0225550177".equals(r.getMsg().getTargetPhoneNumber())));

    // unticking "outgoing canceled" hides it, and the choice is kept
    JCheckBox outCanceled = ClientHarness.field(room, "chkOutboundCanceled", JCheckBox.class);
    // The outgoing-canceled box starts ticked, so the logged call is listed.
    assertTrue(outCanceled.isSelected());
    ClientHarness.onEdt(() -> outCanceled.doClick());
    ClientHarness.waitFor("call filtered out", 20000, () -> rows(room, PhoneHistoryEntryPanel.class).stream()
        .noneMatch(r -> "0225550177".equals(r.getMsg().getTargetPhoneNumber())));
    // Unticking is also stored in the local UserDatabase setting.
    assertTrue(!UserDatabase.getDB(UCChatClient.context).isDisplayPhoneHistoryOutboundCanceledOn());
    // Ticking it again brings the call back and leaves the setting as it was found.
    ClientHarness.onEdt(() -> outCanceled.doClick());
    ClientHarness.waitFor("call back in the list", 20000, () -> rows(room, PhoneHistoryEntryPanel.class).stream()
        .anyMatch(r -> "0225550177".equals(r.getMsg().getTargetPhoneNumber())));
  }

  /** The server turns the report key column on while a call row is shown; the row still updates. */
  @Test
  void job46_callRowUpdatesAfterTheReportKeyColumnIsTurnedOn() throws Exception {
    var server = ClientHarness.server();
    synchronized (server.state()) {
      JSONObject alice = server.state().employeeByAccount("alice");
      server.feature(VoiceMailActions.class).callEnded(alice, 1, "0225550166", null, server.state().now() - 20000, 3, 4);
    }
    PhoneHistoryRoom room = openRoom(CALL_ROOM, PhoneHistoryRoom.class);
    ClientHarness.waitFor("call listed", 30000, () -> rows(room, PhoneHistoryEntryPanel.class).stream()
        .anyMatch(r -> "0225550166".equals(r.getMsg().getTargetPhoneNumber())));
    PhoneHistoryEntryPanel row = rows(room, PhoneHistoryEntryPanel.class).stream()
        .filter(r -> "0225550166".equals(r.getMsg().getTargetPhoneNumber())).findFirst().get();
    // The earlier value is kept so the finally block can put it back for other tests.
    boolean before = PreferencesUtil.isContactReportKeyDisp(UCChatClient.context);
    try {
      PreferencesUtil.setContactReportKeyDisp(UCChatClient.context, true);
      // The row is updated with its own message and its private parameter object, read by field
      // name.
      ClientHarness.onEdt(() -> row.updatePhoneHistory(row.getMsg(), false,
          ClientHarness.field(row, "phoneHistoryEntryParameter", PhoneHistoryEntryParameter.class)));
    } finally {
      PreferencesUtil.setContactReportKeyDisp(UCChatClient.context, before);
    }
  }

  /** The call room and the fax room each keep their own page size: both are closed and reopened. */
  @Test
  void job45_46_callAndFaxRoomsKeepTheirOwnPageSize() throws Exception {
    PhoneHistoryRoom calls = openRoom(CALL_ROOM, PhoneHistoryRoom.class);
    JComboBox<?> callSize = ClientHarness.field(calls, "cbPageSize", JComboBox.class);
    // Different sizes, 50 for calls and 100 for faxes, show that each room keeps its own value.
    ClientHarness.onEdt(() -> callSize.setSelectedItem(50));
    FaxDocRoom faxes = openRoom(FAX_ROOM, FaxDocRoom.class);
    JComboBox<?> faxSize = ClientHarness.field(faxes, "cbPageSize", JComboBox.class);
    ClientHarness.onEdt(() -> faxSize.setSelectedItem(100));

    ClientHarness.onEdt(() -> UCChatClient.getInstance().getMainPanel().closeChatroom(CALL_ROOM));
    ClientHarness.onEdt(() -> UCChatClient.getInstance().getMainPanel().closeChatroom(FAX_ROOM));
    PhoneHistoryRoom callsAgain = openRoom(CALL_ROOM, PhoneHistoryRoom.class);
    FaxDocRoom faxesAgain = openRoom(FAX_ROOM, FaxDocRoom.class);
    // Both rooms must be new instances, so the sizes below come from what was kept, not from the
    // old combo boxes.
    assertTrue(callsAgain != calls && faxesAgain != faxes);
    assertEquals(50, ClientHarness.onEdt(() -> ClientHarness.field(callsAgain, "cbPageSize", JComboBox.class).getSelectedItem()));
    assertEquals(100, ClientHarness.onEdt(() -> ClientHarness.field(faxesAgain, "cbPageSize", JComboBox.class).getSelectedItem()));
  }

  @Test
  void job43_customerRoomShowsTheCaseSetsLevelAndClosesIt() throws Exception {
    // A customer JID assigned to alice at login in the seed.
    String customer = "wechat_oA1b2C3@social.torbeto.com"; // assigned to alice, a chat agent, at login
    AppUtils.startChat(UCChatClient.context, customer);
    BaseChatroom room = ChatScreen.await(customer);
    assertTrue(room instanceof WechatChatroom);
    // The customer's pending message must be listed before the level and close steps.
    ChatScreen.waitUntil("pending message shown", 20000, () -> ChatScreen.rowWith(room, "where is my order") != null);

    // the level popup's choice goes to the server
    ClientHarness.onEdt(() -> ((WechatChatroom) room).wechatLevelSelected(3));
    try (ChatPeer aliceOther = ChatPeer.login("alice")) {
      ChatScreen.waitUntil("level stored", 20000, () -> {
        // request throws checked exceptions, so the condition wraps them in an unchecked one to
        // fit the wait's lambda.
        try {
          JSONObject r = aliceOther.request("customer.getCustomerInfo", new JSONObject().put("customerAccount", "wechat_oA1b2C3"));
          return r.toString().contains("\"level\":3");
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
    }

    // close the case with its service category: "Returns" (12) under "Orders" (1)
    CompletableFuture<Long> sentCategory = new CompletableFuture<>();
    // Wraps the server's handler: records the categoryId of the close request, then passes the
    // request on so the case is still closed.
    ClientHarness.interceptAction("customer.serviceDone", original -> req -> {
      sentCategory.complete(req.para.optLong("categoryId"));
      original.handle(req);
    });
    Component btnClose = ClientHarness.field(room, "btnClose", Component.class);
    // The close button must be enabled while the case is open.
    assertTrue(ClientHarness.onEdt(() -> btnClose.isEnabled()));
    ClientHarness.mouseClick(btnClose);
    WechatCloseDialog dialog = ChatInput.awaitWindow(WechatCloseDialog.class);
    // Picking Returns must send category 12, checked below.
    ClientHarness.onEdt(() -> ClientHarness.field(dialog, "cmbSubServiceCategory", JComboBox.class).setSelectedItem("Returns"));
    ClientHarness.click(ClientHarness.field(dialog, "btnClose", JButton.class));
    // A closed case leaves the button either disabled or hidden; either ends the wait.
    ClientHarness.waitFor("case closed", 20000, () -> !btnClose.isEnabled() || !btnClose.isVisible());
    assertEquals(12L, sentCategory.get(10, TimeUnit.SECONDS));
  }

  @Test
  void job47_messageChannelNameAndPhoto() throws Exception {
    // Channel 952 is the id used again below to fetch its photo.
    String channel = "__api_user__952@apiuser.torbeto.com"; // "Monitoring", with an icon
    String pid = ChatPeer.push("alice", channel, "disk 90% full", new JSONObject().put("message_type", 0));
    BaseChatroom room = ChatScreen.open(channel);
    ChatScreen.awaitRow(room, pid);
    // The row shows the channel's name, not the raw JID.
    assertEquals("Monitoring", ChatScreen.text(room, "otherName_" + pid));
    ChatScreen.waitUntil("channel photo fetched", 20000,
        () -> MessageChannelManager.getPhotoWithRefresh(UCChatClient.context, 952L) != null);
  }

  @Test
  void job42_conferenceRoomPinJoinLockAndRename() throws Exception {
    // behind the Conference licence the start fetches the static rooms (GetDataTask)
    WebAgent.getInstance().queryMeetMeList();
    ClientHarness.waitFor("rooms known", 20000, () -> MeetmeManager.getMeetme(UCChatClient.context, 302L) != null);

    // "Board Room" asks for its PIN: a wrong one is refused, the right one joins its chat room
    CompletableFuture<Boolean> verified = new CompletableFuture<>();
    // The callbacks complete the future with true on a verified PIN and false on a failure.
    ConferenceHelper helper = new ConferenceHelper(UCChatClient.context, 302L, new ConferenceHelper.VerifyResult() {
      public void verifyOK() {
        verified.complete(true);
      }

      public void verifyFailed(int errorCode, String errorMsg) {
        verified.complete(false);
      }
    });
    // doVerify runs on the event thread and opens the PIN panel.
    ClientHarness.onEdt(helper::doVerify);
    ClientHarness.waitFor("PIN panel", 10000, () -> pinPanel() != null);
    VerifyPinCodePanel pin = pinPanel();
    JLabel message = ClientHarness.field(pin, "lblMessage", JLabel.class);
    ClientHarness.setText(ClientHarness.field(pin, "txtPinCode", JTextField.class), "1111");
    // btnJoin is a JLabel, so it is pressed with mouseClick rather than click.
    ClientHarness.mouseClick(ClientHarness.field(pin, "btnJoin", JLabel.class));
    // A wrong PIN leaves the panel open with the localized pin error text in its message label.
    ClientHarness.waitFor("PIN refused", 10000, () -> ClientHarness.text("conference_notice_pin_error").equals(message.getText()));
    ClientHarness.setText(ClientHarness.field(pin, "txtPinCode", JTextField.class), "1357"); // the chairman's PIN
    ClientHarness.mouseClick(ClientHarness.field(pin, "btnJoin", JLabel.class));
    // Only the right PIN completes the future with true within 20 s.
    assertTrue(verified.get(20, TimeUnit.SECONDS));
    // release is called after the verification, on the event thread.
    ClientHarness.onEdt(helper::release);

    // the conference chat room: lock, then rename
    String jid = MeetmeManager.getMeetme(UCChatClient.context, 302L).getChatRoomId();
    // The conference's own chat room is opened by the JID stored with room 302.
    AppUtils.startChat(UCChatClient.context, jid);
    ConferenceChatroom room = (ConferenceChatroom) ChatScreen.await(jid);
    Action lock = ClientHarness.field(room, "lockAction", Action.class);
    ClientHarness.onEdt(() -> lock.actionPerformed(null));
    // The room's private mLock field turns true once the lock took effect.
    ClientHarness.waitFor("room locked", 20000, () -> ClientHarness.field(room, "mLock", Boolean.class));

    Action rename = ClientHarness.field(room, "changeConfNameAction", Action.class);
    ClientHarness.onEdt(() -> rename.actionPerformed(null));
    ClientHarness.waitFor("rename panel", 10000, () -> ClientHarness.find(UCChatClient.getInstance().getRootPane(),
        ChangeConferenceroomNamePanel.class, p -> true) != null);
    // The rename panel is found again after the wait, in the client's root pane.
    ChangeConferenceroomNamePanel panel = ClientHarness.find(UCChatClient.getInstance().getRootPane(),
        ChangeConferenceroomNamePanel.class, p -> true);
    ClientHarness.setText(ClientHarness.field(panel, "txtRoomName", JTextField.class), "Board Room 2");
    ClientHarness.click(ClientHarness.field(panel, "btnConfirm", JButton.class));
    // The room's subject label shows the new name.
    ClientHarness.waitFor("renamed", 20000, () -> ClientHarness.field(room, "lblSubject", JLabel.class).getText().contains("Board Room 2"));
  }

  @Test
  void job42_conferenceRoomListsAnOutsideCaller() throws Exception {
    // Room 301 must be known locally before its chat JID is read.
    ClientHarness.waitFor("rooms known", 20000, () -> MeetmeManager.getMeetme(UCChatClient.context, 301L) != null);
    String jid = MeetmeManager.getMeetme(UCChatClient.context, 301L).getChatRoomId();
    ConferenceChatroom room = openRoom(jid, ConferenceChatroom.class);

    // a caller from outside has no employee id; the room's participant list still takes him in
    var conf = ClientHarness.server().feature(ConferenceActions.class);
    String userNo;
    synchronized (ClientHarness.server().state()) {
      // The caller joins by number under the server state lock; the returned userNo is how the
      // room and the cleanup find him.
      userNo = conf.joinNumber(conf.roomOfChat(jid), "0223456789", null).getString("userNo");
    }
    try {
      ClientHarness.waitFor("outside caller listed", 20000, () -> ClientHarness.onEdt(() -> {
        // The participant list is copied on the event thread before it is walked.
        for (Object item : new ArrayList<Object>(ClientHarness.field(room, "mParticipantsDataList", List.class))) {
          // Matched by the member's conference user number, since an outside caller has no
          // employee id.
          if (item instanceof ChatRoomMember && userNo.equals(((ChatRoomMember) item).getMeetmeUserNo())) {
            return true;
          }
        }
        return false;
      }));
    } finally {
      // The caller leaves room 301 in finally, so the room does not keep him for later tests.
      synchronized (ClientHarness.server().state()) {
        conf.leaveUser(301L, userNo);
      }
    }
  }

  /**
   * Finds the PIN panel in the client's root pane, or null while it is not shown.
   */
  static VerifyPinCodePanel pinPanel() {
    return ClientHarness.find(UCChatClient.getInstance().getRootPane(), VerifyPinCodePanel.class, p -> true);
  }

  @Test
  void job36_voicemailPlayedInTheCallersChat() throws Exception {
    String pid;
    try (ChatPeer aliceOther = ChatPeer.login("alice")) {
      // Taken before the call is logged so the wait only matches the voicemail notice that
      // follows.
      int mark = aliceOther.mark();
      var server = ClientHarness.server();
      synchronized (server.state()) {
        // bob called alice and left a message after 5 s of ringing (what the stand-in PBX logs)
        JSONObject bob = server.state().employeeByAccount("bob");
        JSONObject alice = server.state().employeeByAccount("alice");
        server.feature(VoiceMailActions.class).callEnded(bob, 1, alice.getString("ext"), alice, server.state().now() - 30000, 5, 0);
      }
      // Waits for the text event whose props carry message_type 1005 and keeps its packet id.
      pid = aliceOther.awaitChatEvent(mark, "notifyTextMsgReceived",
          d -> d.getJSONObject("props").optInt("message_type") == 1005).getJSONObject("data").getString("packetId");
    }
    // Copied into an effectively final local for the lambdas below.
    String voicemail = pid;
    // the caller's extension is bob's: the message is shown in the chat with bob
    ChatScreen.waitUntil("voicemail stored", 20000, () -> ChatRoomProbe.message(voicemail) != null);
    // The room is opened by the stored message's chat room JID; it must be bob's chat.
    BaseChatroom room = ChatScreen.open(ChatRoomProbe.message(voicemail).getChatRoomJid());
    assertEquals("bob@torbeto.com", room.getChatroomID());
    ChatScreen.awaitRow(room, voicemail);

    // a click on its icon marks it played and downloads the recording for the player
    ChatScreen.js(room, "document.querySelector('#msg_" + voicemail + " [command=downloadVoiceMail]')"
        + ".dispatchEvent(new MouseEvent('click', {bubbles:true}))");
    Message msg = ChatRoomProbe.message(voicemail);
    // The cache file is worked out from the stored message before waiting, so the same path is
    // checked for the download.
    File cached = VoicemailManager.getVoiceItemCacheFile(VoicemailManager.getVoiceItemByMessage(UCChatClient.context, msg));
    // The click must mark the stored message played.
    ChatScreen.waitUntil("marked played", 10000, () -> ChatRoomProbe.message(voicemail).isPlayed());
    // The recording counts as downloaded once the cache file exists and is not empty.
    ChatScreen.waitUntil("recording downloaded", 20000, () -> cached.isFile() && cached.length() > 0);
  }
}
