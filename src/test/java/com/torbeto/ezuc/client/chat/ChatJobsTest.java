/*
 * Drives the logged-in client through 1:1 chat work with bob: paging history, sending with
 * emoticon and quote, recall and delete, dropped and pasted files, downloads, row menu actions,
 * read receipts, in-chat search, drafts, location rows, favorites with the notification filter,
 * and idle-room closing. The tests run in @Order sequence and share state: the static bob session
 * opened in start, and bob's room with its stored messages, whose counts later tests build on.
 * Tests with the same order value are sorted arbitrarily among themselves. Swing work goes through
 * ClientHarness on the event thread, the page is read through ChatScreen selectors, the local
 * store through ChatRoomProbe and bob's side through the chat events his session receives.
 */
package com.torbeto.ezuc.client.chat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.popup.EmoticonButton;
import com.torbeto.ezuc.client.chat.popup.EmoticonPopupMenu;
import com.torbeto.ezuc.client.chat.roomimpl.BaseChatroom;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.FileSelectionCallback;
import com.torbeto.testsupport.ClientHarness;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * 1:1 chat: the program logged in as alice against the
 * stand-in server, bob on a second raw session (ChatPeer) as the other party.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class ChatJobsTest {

  /**
   * The address bob sends to and the receiverJid of the pushed location message; the client itself
   * is logged in as this account.
   */
  private static final String ALICE = "alice@torbeto.com";
  /**
   * Static so every ordered test talks through the same bob login; it is closed once, in stop.
   */
  private static ChatPeer bob;

  @BeforeAll
  static void start() throws Exception {
    // The client login is done once for the class, so all tests act on the same running client and
    // its stored history.
    ClientHarness.startLoggedIn("alice", "alice123");
    bob = ChatPeer.login("bob");
  }

  @AfterAll
  static void stop() {
    // The null check covers a start that failed before ChatPeer.login returned.
    if (bob != null) {
      bob.close();
    }
  }

  /**
   * Called at the start of each test instead of keeping one room, since some tests close bob's
   * room and a closed instance must not be reused.
   */
  private static BaseChatroom bobRoom() {
    return ChatScreen.open(bob.jid);
  }

  @Test
  @Order(1)
  void openChatAndReadHistory() throws Exception {
    // 35 messages arrive before the chat is opened: the first load shows the latest 30
    String first = null;
    // first and last end up holding the packet ids of messages 1 and 35: the last must be on the
    // first page, the first must not.
    String last = null;
    for (int i = 1; i <= 35; i++) {
      last = bob.sendText(ALICE, "history " + i);
      if (first == null) {
        first = last;
      }
    }
    // Copied into effectively final locals so the lambdas below can capture them.
    String lastId = last;
    String firstId = first;
    // Waits for the local store to hold all 35 before opening, so the first page is drawn from the
    // complete history.
    ChatScreen.waitUntil("35 messages stored", 20000, () -> ChatRoomProbe.count(bob.jid) >= 35);

    BaseChatroom room = bobRoom();
    assertTrue(ChatScreen.awaitRow(room, lastId).contains("history 35"));
    // 35 stored and 30 shown means messages 6 to 35 are on the page, so message 1 has no row yet
    // and row returns null for it.
    ChatScreen.waitUntil("30 rows", 10000, () -> ChatScreen.count(room, "[id^=msg_]") == 30);
    assertNull(ChatScreen.row(room, firstId));
    // one date row above today's messages
    assertEquals(1, ChatScreen.count(room, "[id^=systemMessage_]"));

    // scrolling to the top pages the older ones in
    ChatScreen.waitUntil("older page loaded", 20000, () -> {
      // Each poll scrolls to the top again, because one scroll may add only one older page; the
      // loop ends once message 1 has a row.
      ChatScreen.js(room, "scrollToPosition(0)");
      return ChatScreen.row(room, firstId) != null;
    });
    assertTrue(ChatScreen.row(room, firstId).contains("history 1"));
    // After paging, the row count equals the stored count, so no message of the room is left
    // undrawn.
    assertEquals(ChatRoomProbe.count(bob.jid), ChatScreen.count(room, "[id^=msg_]"));
  }

  @Test
  @Order(2)
  void sendTextByEnterWithEmoticonAndQuote() throws Exception {
    BaseChatroom room = bobRoom();
    // Typing, caret moves and the Enter below all act on this one input of bob's room.
    MessageInput input = ChatScreen.input(room);

    // an emoticon from the picker, then text, then Enter
    ClientHarness.mouseClick(ClientHarness.field(room, "btnSendEmoticon", java.awt.Component.class));
    // The picker is a single popup shared through getInstance, so it is waited for before a button
    // is taken from it.
    ClientHarness.waitFor("emoticon picker", 10000, () -> EmoticonPopupMenu.getInstance().isShowing());
    // Takes the first emoticon button found; which one is sent does not matter, the check below
    // only needs a bracketed emo token.
    EmoticonButton emo = ClientHarness.find(EmoticonPopupMenu.getInstance(), EmoticonButton.class, b -> true);
    ClientHarness.onEdt(() -> emo.doClick());
    // Moves the caret to the end so the text lands after the inserted emoticon token rather than
    // before it.
    ClientHarness.onEdt(() -> {
      input.setCaretPosition(input.getDocument().getLength());
      input.replaceSelection(" hi bob");
    });
    // bob's message must have a row in the room before onQuoteSelected refers to its packet id.
    String quoted = bob.sendText(ALICE, "quote me");
    ChatScreen.awaitRow(room, quoted);
    ClientHarness.onEdt(() -> room.onQuoteSelected(quoted));

    // Taken before the Enter so the wait below starts from this point of bob's event stream
    // instead of matching an earlier text.
    int mark = bob.mark();
    ChatInput.pressEnter(input);
    JSONObject got = bob.awaitChatEvent(mark, "notifyTextMsgReceived", d -> d.optString("text").endsWith(" hi bob"));
    String text = got.getJSONObject("data").getString("text");
    // The text must be one bracketed token starting with emo, a space, then hi bob; the text
    // itself is the failure message.
    assertTrue(text.matches("\\[emo[^\\]]+\\] hi bob"), text);
    // The quote travels as refPacketId inside the message props, equal to the quoted packet id.
    assertEquals(quoted, got.getJSONObject("data").getJSONObject("props").optString("refPacketId"));

    // the own row shows the text with the emoticon drawn as an image, and the input is empty
    String pid = got.getJSONObject("data").getString("packetId");
    assertTrue(ChatScreen.awaitRow(room, pid).contains("hi bob"));
    // At least 2 images with file: URLs, the sender photo and the emoticon; the wait that follows
    // then counts those whose naturalWidth is not positive and needs that count to be 0, so a
    // missing file fails the test.
    assertTrue(ChatScreen.count(room, "#msg_" + pid + " img[src^='file:']") >= 2); // photo + emoticon
    // and the images the page addresses as files (photo, emoticon) load
    ChatScreen.waitUntil("row images loaded", 10000, () -> "0".equals(ChatScreen.js(room, "Array.from(document.querySelectorAll(\"#msg_"
        + pid + " img[src^='file:']\")).filter(function(i){return !(i.naturalWidth>0);}).length")));
    // After a send by Enter the input is empty, blanks ignored.
    assertEquals("", ClientHarness.onEdt(() -> input.getText().trim()));
  }

  @Test
  @Order(3)
  void receiveLiveMessagesRecallAndDelete() throws Exception {
    BaseChatroom room = bobRoom();
    String pid = bob.sendText(ALICE, "live one");
    // Recall below needs the row to exist first, so its removal proves the recall reached the
    // room.
    assertTrue(ChatScreen.awaitRow(room, pid).contains("live one"));

    // the sender recalls it: the row turns into a notice
    bob.request("chat.recallChatMsg", new JSONObject().put("packetId", pid));
    ChatScreen.waitUntil("recalled row gone", 20000, () -> ChatScreen.row(room, pid) == null);
    // Before the recall the page held one date row; the recall notice raises the count of
    // systemMessage rows to at least 2.
    assertTrue(ChatScreen.count(room, "[id^=systemMessage_]") >= 2);

    // a delete from another device of the user removes the row
    String pid2 = bob.sendText(ALICE, "to delete");
    ChatScreen.awaitRow(room, pid2);
    // The delete request names the client's stored chat event id, so it is read from the local
    // store once the row is shown.
    long eventId = ChatRoomProbe.message(pid2).getChatEventId();
    // A second login of alice acts as her other device; try-with-resources closes it right after
    // the request.
    try (ChatPeer aliceOther = ChatPeer.login("alice")) {
      aliceOther.request("chat.deleteChatEvent", new JSONObject().put("chatEventIds", String.valueOf(eventId)));
    }
    ChatScreen.waitUntil("deleted row gone", 20000, () -> ChatScreen.row(room, pid2) == null);
  }

  @Test
  @Order(4)
  void sendDroppedFileWithCaption() throws Exception {
    BaseChatroom room = bobRoom();
    // A fresh temp file whose name and bytes are compared with what bob receives.
    File doc = File.createTempFile("report", ".txt");
    Files.writeString(doc.toPath(), "quarterly numbers");
    // The caption is typed before the file is handed on; bob's event must carry it as the text of
    // the file message.
    ClientHarness.onEdt(() -> ChatScreen.input(room).setText("see attached"));

    int mark = bob.mark();
    // The room's own callback, reached by field name, so the file takes the same route as a drop.
    FileSelectionCallback cb = ClientHarness.field(room, "fileSelectionCallback", FileSelectionCallback.class);
    SelectFileHandler.handleSelectedFileList(List.of(doc), cb); // what MessageDropper.drop hands on
    // The upload only starts once this confirm dialog is accepted.
    FileUploadConfirmDialog dialog = ChatInput.awaitWindow(FileUploadConfirmDialog.class);
    ClientHarness.click(ClientHarness.field(dialog, "btnConfirm", JButton.class));

    JSONObject got = bob.awaitChatEvent(mark, "notifyFileMsgReceived", d -> doc.getName().equals(d.optString("fileName")));
    JSONObject d = got.getJSONObject("data");
    assertEquals("see attached", d.optString("text"));
    // Downloads from the URL bob was given and compares byte for byte with the temp file.
    assertArrayEquals(Files.readAllBytes(doc.toPath()), ChatInput.download(d.getString("fileDownloadURL")));
    // the own row shows the document, uploaded
    String row = ChatScreen.awaitRow(room, d.getString("packetId"));
    assertTrue(row.contains(doc.getName()), row);
  }

  @Test
  @Order(4)
  void pasteImageSendsAPicture() throws Exception {
    BaseChatroom room = bobRoom();
    MessageInput input = ChatScreen.input(room);
    // A 64 by 48 picture with one set pixel; after the round trip only the width is checked, 64
    // showing the picture survived.
    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    image.setRGB(10, 10, 0xff0000);
    // The clipboard is filled on the event thread with a Transferable that offers only
    // imageFlavor, so the paste can only be taken as an image; the null owner asks for no
    // lost-ownership callback.
    ClientHarness.onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.imageFlavor };
      }

      public boolean isDataFlavorSupported(DataFlavor f) {
        return DataFlavor.imageFlavor.equals(f);
      }

      public Object getTransferData(DataFlavor f) {
        return image;
      }
    }, null));
    int mark = bob.mark();
    ChatInput.ctrlV(input);
    ImageUploadConfirmDialog dialog = ChatInput.awaitWindow(ImageUploadConfirmDialog.class);
    ClientHarness.click(ClientHarness.field(dialog, "btnConfirm", JButton.class));

    // A pasted picture reaches bob under a file name ending in .png.
    JSONObject d = bob.awaitChatEvent(mark, "notifyFileMsgReceived", x -> x.optString("fileName").endsWith(".png"))
        .getJSONObject("data");
    assertEquals(5, d.getJSONObject("props").getInt("message_type"));
    // The downloaded bytes must decode as an image again, else ImageIO.read returns null and
    // getWidth throws.
    BufferedImage got = ImageIO.read(new ByteArrayInputStream(ChatInput.download(d.getString("fileDownloadURL"))));
    assertEquals(64, got.getWidth());
    ChatScreen.awaitRow(room, d.getString("packetId"));
  }

  @Test
  @Order(4)
  void unreadablePictureStillOffersConfirmAndCancel() throws Exception {
    BaseChatroom room = bobRoom();
    // A .png name over plain text, so the file cannot be read as a picture.
    File broken = File.createTempFile("broken", ".png");
    Files.writeString(broken.toPath(), "not a picture");
    FileSelectionCallback cb = ClientHarness.field(room, "fileSelectionCallback", FileSelectionCallback.class);
    SelectFileHandler.handleSelectedFileList(List.of(broken), cb);
    // The image confirm dialog must still open for the unreadable file.
    ImageUploadConfirmDialog dialog = ChatInput.awaitWindow(ImageUploadConfirmDialog.class);
    // The finally disposes the dialog even when an assertion fails, so no window is left for the
    // tests that follow.
    try {
      assertNotNull(ClientHarness.field(dialog, "btnConfirm", JButton.class), "confirm button");
      JButton cancel = ClientHarness.field(dialog, "btnCancel", JButton.class);
      assertNotNull(cancel, "cancel button");
      ClientHarness.click(cancel);
      // Cancel must close the window: ClientHarness.window no longer finds one of this class.
      ClientHarness.waitFor("dialog closed", 5000, () -> ClientHarness.window(ImageUploadConfirmDialog.class) == null);
    } finally {
      ClientHarness.onEdt(dialog::dispose);
    }
  }

  @Test
  @Order(5)
  void openReceivedDocumentDownloads() throws Exception {
    BaseChatroom room = bobRoom();
    byte[] content = "minutes of the meeting".getBytes("UTF-8");
    // bob sends the file through ChatInput.sendFileFrom; the returned packet id names the row and
    // its icon.
    String pid = ChatInput.sendFileFrom(bob, ALICE, "minutes.txt", content);
    ChatScreen.awaitRow(room, pid);
    // Clicks the row's otherMessageIcon element and waits for the file it saves; the bytes must
    // equal the sent content.
    File downloaded = ChatInput.clickAndAwaitDownload(room, "otherMessageIcon_" + pid);
    assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
  }

  @Test
  @Order(7)
  void copyRecallAndDeleteFromTheRowMenu() throws Exception {
    BaseChatroom room = bobRoom();
    MessageInput input = ChatScreen.input(room);
    int mark = bob.mark();
    // setText from ClientHarness fills the input; Enter then sends it like typed text.
    ClientHarness.setText(input, "oops wrong chat");
    ChatInput.pressEnter(input);
    // The packet id comes from bob's copy of the message, since the client chose it.
    String pid = bob.awaitChatEvent(mark, "notifyTextMsgReceived", d -> "oops wrong chat".equals(d.optString("text")))
        .getJSONObject("data").getString("packetId");
    ChatScreen.awaitRow(room, pid);

    // Copy messages on the row puts "time name text" on the clipboard
    ChatInput.rightClick(room, "msg_" + pid);
    // The row's context menu is opened by a right click on msg_ plus the packet id, then the item
    // is picked by its text key.
    ChatInput.menu(room, "common_btn_copy_msg");
    // Only the ending is compared because the time at the front changes on each run;
    // String.valueOf keeps a null clipboard from throwing.
    ChatScreen.waitUntil("copied", 10000, () -> String.valueOf(ChatInput.clipboardText()).endsWith(" oops wrong chat"));

    // Recall from the row's menu: bob is told, the row becomes a notice
    int mark2 = bob.mark();
    ChatInput.rightClick(room, "msg_" + pid);
    ChatInput.menu(room, "common_btn_recall");
    // Any event after mark2 that mentions the packet id counts; the shape of the recall message is
    // not checked.
    bob.await("recall of " + pid, mark2, m -> m.toString().contains(pid));
    ChatScreen.waitUntil("own row recalled", 20000, () -> ChatScreen.row(room, pid) == null);

    // Delete from the row's menu, confirmed: the row and the stored message are gone
    String gone = bob.sendText(ALICE, "delete me");
    ChatScreen.awaitRow(room, gone);
    ChatInput.rightClick(room, "msg_" + gone);
    ChatInput.menu(room, "common_btn_delete");
    // The delete asks first; confirm accepts the question.
    ChatInput.confirm();
    ChatScreen.waitUntil("deleted row gone", 20000, () -> ChatScreen.row(room, gone) == null);
    // The delete reaches the local store too: ChatRoomProbe.message returns null once the message
    // is gone.
    ChatScreen.waitUntil("deleted message gone", 10000, () -> ChatRoomProbe.message(gone) == null);
  }

  @Test
  @Order(8)
  void readReceiptShownWhenBobReads() throws Exception {
    BaseChatroom room = bobRoom();
    MessageInput input = ChatScreen.input(room);
    int mark = bob.mark();
    ClientHarness.setText(input, "please read");
    ChatInput.pressEnter(input);
    JSONObject ev = bob.awaitChatEvent(mark, "notifyTextMsgReceived", d -> "please read".equals(d.optString("text")));
    String pid = ev.getJSONObject("data").getString("packetId");
    ChatScreen.awaitRow(room, pid);
    // Before bob reads, the read-status element is empty; String.valueOf turns a null into the
    // text null, which fails the check as well.
    assertEquals("", String.valueOf(ChatScreen.text(room, "myMessageReadStatus_" + pid)));

    // bob marks it read by the top-level id of the event he received, not by the packet id.
    bob.request("chat.makeChatEventRead", new JSONObject().put("chatEventIds", String.valueOf(ev.getLong("id"))));
    // The expected mark is the localized chat_title_msg_read text.
    String read = ClientHarness.text("chat_title_msg_read");
    ChatScreen.waitUntil("read mark", 20000, () -> read.equals(ChatScreen.text(room, "myMessageReadStatus_" + pid)));
  }

  @Test
  @Order(9)
  void searchInChatJumpsToHit() throws Exception {
    String hit = bob.sendText(ALICE, "the blue elephant");
    // The hit is stored before the fillers so it is older than them and falls outside the first
    // page of the room.
    ChatScreen.waitUntil("stored", 10000, () -> ChatRoomProbe.message(hit) != null);
    for (int i = 0; i < 40; i++) {
      bob.sendText(ALICE, "filler " + i);
    }
    // The threshold counts the 40 fillers on top of 40 earlier messages in bob's room, so it
    // relies on the tests ordered before this one having stored them.
    ChatScreen.waitUntil("fillers stored", 20000, () -> ChatRoomProbe.count(bob.jid) >= 40 + 40);
    BaseChatroom room = bobRoom();

    // the contact history's search opens the chat on the hit, highlighted
    Intent intent = new Intent();
    // These extras are what showChatroom receives from the contact history search; the room must
    // then draw the hit row with exactly one highlight inside it.
    intent.putExtra("forContentSearch", true);
    intent.putExtra("contentSearchKey", "elephant");
    ClientHarness.onEdt(() -> UCChatClient.getInstance().getMainPanel().showChatroom(bob.jid, intent));
    ChatScreen.awaitRow(room, hit);
    ChatScreen.waitUntil("hit highlighted", 10000,
        () -> ChatScreen.count(room, "#msg_" + hit + " .highlightSelected") == 1);
  }

  @Test
  @Order(10)
  void draftKeptPerRoom() throws Exception {
    BaseChatroom room = bobRoom();
    ClientHarness.setText(ChatScreen.input(room), "half written");
    // Focus loss is fired before closing, so the typed text is left in the input when the room
    // goes away.
    ChatInput.focusLost(ChatScreen.input(room));
    // Closing removes the room from the main panel; the wait until getChatroom returns null makes
    // bobRoom below build a new room.
    ClientHarness.onEdt(() -> UCChatClient.getInstance().getMainPanel().closeChatroom(bob.jid));
    ChatScreen.waitUntil("closed", 10000, () -> ClientHarness.onEdt(
        () -> UCChatClient.getInstance().getMainPanel().getChatroom(bob.jid) == null));

    BaseChatroom again = bobRoom();
    // The new room's input holds the draft of the closed one.
    assertEquals("half written", ClientHarness.onEdt(() -> ChatScreen.input(again).getText()));
    // another room has its own (empty) draft
    BaseChatroom carol = ChatScreen.open("carol@torbeto.com");
    // carol's room is opened while bob's draft is kept, and its input stays empty.
    assertEquals("", ClientHarness.onEdt(() -> ChatScreen.input(carol).getText()));
  }

  @Test
  @Order(12)
  void locationBubbleShownWithItsMapLink() throws Exception {
    BaseChatroom room = bobRoom();
    // at the bottom, a new message is drawn at once (scrolled up, only the new-message bar shows)
    ChatScreen.js(room, "scrollToBottom()");
    // The packet id is chosen here, so the row can be looked up by it.
    String pid = UUID.randomUUID().toString();
    // sendMultiTextMsg takes a packet id per receiver and the content Base64-encoded with
    // base64Encode true; type 8 with coordinates and a title is sent as the location message this
    // test checks.
    bob.request("chat.sendMultiTextMsg", new JSONObject()
        .put("receiverInfo", new JSONArray().put(new JSONObject().put("packetId", pid).put("receiverJid", ALICE)))
        .put("content", Base64.getEncoder().encodeToString("Taipei 101".getBytes("UTF-8"))).put("base64Encode", true)
        .put("type", 8).put("latitude", "25.0339").put("longitude", "121.5645").put("title", "Office"));
    String row = ChatScreen.awaitRow(room, pid);
    // The row must carry both the content and the title; the whole row is the failure message, and
    // the address element must carry the displayLocation command.
    assertTrue(row.contains("Taipei 101") && row.contains("Office"), row);
    // a click on the address opens the map (DisplayLocation; the browser itself cannot be seen here)
    assertEquals("displayLocation", ChatScreen.attr(room, "otherLocationAddress_" + pid, "command"));
  }

  @Test
  @Order(11)
  void favoriteAndNotificationsOff() throws Exception {
    // carol is used because the seed starts her outside the favorites, so the first check can be
    // false.
    String carol = "carol@torbeto.com"; // not one of alice's favorites in the seed
    BaseChatroom room = ChatScreen.open(carol);
    // carol's employee id is read from the server's seeded state and passed to ContactManager as a
    // string.
    String carolId = String.valueOf(ClientHarness.server().state().employeeByAccount("carol").getLong("id"));
    assertFalse(ContactManager.isInMyFavorite(UCChatClient.context, carolId, 1));
    // favoriteAction is fired directly with a null event instead of through a click.
    ClientHarness.onEdt(() -> ClientHarness.field(room, "favoriteAction", javax.swing.Action.class).actionPerformed(null));
    ChatScreen.waitUntil("carol a favorite", 20000, () -> ContactManager.isInMyFavorite(UCChatClient.context, carolId, 1));

    ClientHarness.onEdt(() -> ClientHarness.field(room, "notificationAction", javax.swing.Action.class).actionPerformed(null));
    // Turning notifications off shows in the local UserDatabase, keyed by carol's JID.
    ChatScreen.waitUntil("notifications off", 20000, () -> UserDatabase.getDB(UCChatClient.context).isDisableNotification(carol));
    // the server keeps the filter: another session of alice reads it
    try (ChatPeer aliceOther = ChatPeer.login("alice")) {
      // A second session of alice asks the server for the filter list; carol's JID in the reply
      // shows the filter was stored there.
      JSONObject reply = aliceOther.request("chat.getChatRoomFilterList", new JSONObject());
      assertTrue(reply.getJSONArray("data").toString().contains(carol), reply.toString());
    }
  }

  @Test
  @Order(13)
  void idleRoomIsClosedOnTheEventThread() throws Exception {
    BaseChatroom room = bobRoom();
    // Opening carol's room makes bob's room inactive, so the idle timer is free to close it.
    ChatScreen.open("carol@torbeto.com"); // bob's room is no longer the active one
    ViewContainer vc = UCChatClient.getInstance().getMainPanel().getViewContainer();
    // Stays null until bob's view closes, then holds whether viewClosed ran on the event thread;
    // the wait below ends on non-null.
    AtomicReference<Boolean> closedOnEdt = new AtomicReference<>();
    ViewListener listener = new ViewListener() {
      public void viewShown(String viewId, Intent intent) {
      }

      public void viewHide(String viewId) {
      }

      public void viewClosed(String viewId) {
        // Only bob's view is recorded, since carol's room may also come and go.
        if (bob.jid.equals(viewId)) {
          closedOnEdt.set(SwingUtilities.isEventDispatchThread());
        }
      }
    };
    // The listener is added and the timestamp zeroed on the event thread; a timestamp of 0 makes
    // the room look idle since the epoch, past any idle limit.
    ClientHarness.onEdt(() -> {
      vc.addViewListener(listener);
      room.setTimestamp(0); // idle for long past the minute
    });
    // The 40 s wait covers one full 30 s timer period plus slack.
    try {
      // the idle-room timer runs every 30 s
      ClientHarness.waitFor("idle room closed", 40000, () -> closedOnEdt.get() != null);
    } finally {
      // Removed in finally so the listener does not stay on the shared ViewContainer after the
      // test.
      ClientHarness.onEdt(() -> vc.removeViewListener(listener));
    }
    assertTrue(closedOnEdt.get(), "idle room closed off the event thread");
    // After closing, the main panel no longer holds a room for bob.
    assertNull(ClientHarness.onEdt(() -> UCChatClient.getInstance().getMainPanel().getChatroom(bob.jid)));
  }
}
