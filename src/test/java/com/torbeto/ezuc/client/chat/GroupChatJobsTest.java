/*
 * One end-to-end group chat scenario, run from the logged-in client's 1:1 chat. Inviting creates a
 * group, then the test sends to it, watches the read count, adds a member, renames the room, files
 * it under my chat rooms and leaves. Three peers are separate ChatPeer sessions, opened once in
 * start and closed in stop. Before each client step the test takes a peer's mark, so the peer's
 * next await only considers events received after that point. Swing actions are fired with perform
 * and the contact picker is filled with pickContacts. Every result is polled because the server
 * and the UI answer asynchronously.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.roomimpl.BaseChatroom;
import com.torbeto.ezuc.client.chat.roomimpl.ChangeChatroomNamePanel;
import com.torbeto.ezuc.client.chat.roomimpl.MultiUserChatroom;
import com.torbeto.ezuc.client.main.SelectContactDialog;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PopupMsgUtil;
import com.torbeto.testsupport.ClientHarness;

import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.json.JSONObject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Group chat (create, invite, rename, my chat rooms, leave),
 * from alice's 1:1 chat with bob; bob, carol and david are raw sessions.
 */
@Timeout(150)
class GroupChatJobsTest {

  /**
   * These peer sessions are shared by the single test. Any of them is null if start stopped before
   * reaching its login, which stop guards against.
   */
  private static ChatPeer bob;
  private static ChatPeer carol;
  private static ChatPeer david;

  @BeforeAll
  static void start() throws Exception {
    ClientHarness.startLoggedIn("alice", "alice123");
    bob = ChatPeer.login("bob");
    carol = ChatPeer.login("carol");
    david = ChatPeer.login("david");
  }

  @AfterAll
  static void stop() {
    for (ChatPeer p : new ChatPeer[] { bob, carol, david }) {
      if (p != null) {
        p.close();
      }
    }
  }

  /** Picks the contacts of the jids in the modal contact picker and confirms. */
  static void pickContacts(Set<String> jids) {
    // The picker is awaited because perform only queues the action that opens it.
    SelectContactDialog d = ChatInput.awaitWindow(SelectContactDialog.class);
    @SuppressWarnings("unchecked")
    JList<LiteContact> list = ClientHarness.field(d, "listContact", JList.class);
    ClientHarness.onEdt(() -> {
      ListModel<LiteContact> m = list.getModel();
      // addSelectionInterval adds to the current selection, so each matching row is kept alongside
      // earlier ones. Jids missing from the list are skipped without error.
      for (int i = 0; i < m.getSize(); i++) {
        if (jids.contains(m.getElementAt(i).getJid())) {
          list.addSelectionInterval(i, i);
        }
      }
    });
    // Confirm is clicked only after the EDT block has applied all selections.
    ClientHarness.click(ClientHarness.field(d, "btnConfirm", JButton.class));
  }

  static void perform(Object room, String actionField) {
    Action a = ClientHarness.field(room, actionField, Action.class);
    // The action is queued on the EDT and not waited for. An action that opens a dialog therefore
    // does not hold up the test thread, which goes on to drive that dialog.
    javax.swing.SwingUtilities.invokeLater(() -> a.actionPerformed(null));
  }

  @Test
  void groupChatCreateInviteRenameMyRoomsLeave() throws Exception {
    // "Invite participants" in the chat with bob makes a group of bob and carol
    BaseChatroom one = ChatScreen.open(bob.jid);
    // The mark is taken before the invite, so the peer's await below ignores any earlier room
    // events.
    int carolMark = carol.mark();
    perform(one, "inviteMemberAction");
    pickContacts(Set.of(carol.jid));
    // The group shows up as a new active view, so the test waits for the active component's type
    // rather than watching the 1:1 room.
    ClientHarness.waitFor("group room shown", 30000, () -> UCChatClient.getInstance().getMainPanel()
        .getViewContainer().getActiveComponent() instanceof MultiUserChatroom);
    MultiUserChatroom room = (MultiUserChatroom) ClientHarness.onEdt(
        () -> UCChatClient.getInstance().getMainPanel().getViewContainer().getActiveComponent());
    // The room id exists only once the group has been created, so it is read from the new view.
    String roomJid = room.getChatroomID();
    ChatScreen.await(roomJid);
    carol.await("room event", carolMark, m -> m.toString().contains(roomJid));
    // the popup of the room's join notice names a chat room, not a meeting room
    String joinPid = UCDBMessage.getLastMsgMap(UCChatClient.context, Set.of(roomJid)).get(roomJid).getPacketId();
    assertEquals(ClientHarness.text("chat_join_chat_room_you_self"),
        PopupMsgUtil.convertPopupMsg(UCChatClient.context, roomJid, joinPid).getContent());

    // a room message reaches both members
    int bobMark = bob.mark();
    carolMark = carol.mark();
    ClientHarness.setText(ChatScreen.input(room), "hello group");
    ChatInput.pressEnter(ChatScreen.input(room));
    // Each peer waits, from its own fresh mark, for a room text event carrying exactly the sent
    // text.
    JSONObject toBob = bob.awaitChatEvent(bobMark, "notifyRoomTextMsgReceived", d -> "hello group".equals(d.optString("text")));
    JSONObject toCarol = carol.awaitChatEvent(carolMark, "notifyRoomTextMsgReceived", d -> "hello group".equals(d.optString("text")));

    // both read it: the row counts two readers
    String pid = toBob.getJSONObject("data").getString("packetId");
    ChatScreen.awaitRow(room, pid);
    // Read receipts are sent by event id, as a string, each through that peer's own session.
    bob.request("chat.makeChatEventRead", new JSONObject().put("chatEventIds", String.valueOf(toBob.getLong("id"))));
    carol.request("chat.makeChatEventRead", new JSONObject().put("chatEventIds", String.valueOf(toCarol.getLong("id"))));
    // The expected label is the localized template formatted with 2, so the check follows whatever
    // text the resource holds.
    String readTwo = String.format(ClientHarness.text("chat_title_msg_read_with_count"), 2);
    ChatScreen.waitUntil("read by two", 20000, () -> readTwo.equals(ChatScreen.text(room, "myMessageReadStatus_" + pid)));

    // invite david
    int davidMark = david.mark();
    perform(room, "addMemberAction");
    pickContacts(Set.of(david.jid));
    david.await("added to the room", davidMark, m -> m.toString().contains(roomJid));
    // Membership is also checked in the local database. Both the server event and the client's
    // stored participant list must show the new member.
    ChatScreen.waitUntil("david a member", 20000,
        () -> UCDBChatRoom.findChatRoomParticipants(UCChatClient.context, roomJid).contains(david.jid));
    // the header reads "Participants : 4"
    JLabel count = ClientHarness.field(room, "lblMemberCount", JLabel.class);
    // Four is the creator plus the three peers.
    ChatScreen.waitUntil("four counted", 20000, () -> "4".equals(count.getText()));

    // rename
    perform(room, "changeChatroomNameAction");
    ClientHarness.waitFor("rename panel", 10000, () -> ClientHarness.find(UCChatClient.getInstance().getRootPane(),
        ChangeChatroomNamePanel.class, p -> true) != null);
    // The panel is looked up again because waitFor only reports whether it was found.
    ChangeChatroomNamePanel panel = ClientHarness.find(UCChatClient.getInstance().getRootPane(), ChangeChatroomNamePanel.class, p -> true);
    ClientHarness.setText(ClientHarness.field(panel, "txtRoomName", JTextField.class), "Launch team");
    ClientHarness.click(ClientHarness.field(panel, "btnConfirm", JButton.class));
    ClientHarness.waitFor("title renamed", 20000, () -> ClientHarness.field(room, "lblSubject", JLabel.class).getText().contains("Launch team"));

    // my chat rooms
    perform(room, "myChatRoomAction");
    ChatScreen.waitUntil("in my chat rooms", 20000, () -> ContactManager.isInMyChatRoom(UCChatClient.context, roomJid));

    // leave: the others are told, the room is no longer joined here
    carolMark = carol.mark();
    perform(room, "exitRoomAction");
    carol.await("alice left", carolMark, m -> m.toString().contains(roomJid) && m.toString().contains("alice"));
    // The test accepts either outcome: the stored participants are gone, or the main panel no
    // longer holds the room.
    ChatScreen.waitUntil("left the room", 20000, () -> !UCDBChatRoom.hasParticipants(UCChatClient.context, roomJid)
        || UCChatClient.getInstance().getMainPanel().getChatroom(roomJid) == null);
  }
}
