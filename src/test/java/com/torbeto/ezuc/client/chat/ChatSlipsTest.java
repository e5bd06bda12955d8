/*
 * Checks single chat slips, each by pushing a message for alice as if from another party and
 * reading the row ChatScreen draws, or by calling the room, key handler, upload or phone code the
 * slip goes through. alice is logged in once for the class; the tests carry no @Order, each opens
 * the room it needs.
 */
package com.torbeto.ezuc.client.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.action.ActionBase;
import com.torbeto.ezuc.client.chat.roomimpl.BaseChatroom;
import com.torbeto.ezuc.client.phone.PhonePanel;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.testsupport.ClientHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;

/**
 * The chat slips, each through the code that shows it, with alice logged in; the
 * server pushes the other party's messages to her sessions as ChatEvents.
 */
@Timeout(90)
class ChatSlipsTest {

  private static final String BOB = "bob@torbeto.com";

  @BeforeAll
  static void start() {
    ClientHarness.startLoggedIn("alice", "alice123");
  }

  /**
   * Hands the message to ChatPeer.push for alice's sessions and returns its packet id, which names
   * the row.
   */
  static String push(String fromJid, String text, JSONObject props) throws Exception {
    return ChatPeer.push("alice", fromJid, text, props);
  }

  @Test
  void noticeRowIsNamedLikeOtherRowsSoDeleteRemovesIt() throws Exception {
    String announcer = "bc_announcer_torbeto@torbeto.com";
    // message_type 0 with a content field is pushed from the announcer account, drawn as a notice
    // row.
    String pid = push(announcer, "Office closed Friday", new JSONObject().put("message_type", 0).put("content", "for the move"));
    BaseChatroom room = ChatScreen.open(announcer);
    assertTrue(ChatScreen.awaitRow(room, pid).contains("Office closed Friday"));

    // Calls deleteMessage directly; the row must then vanish, which needs the notice row to be
    // found by the same msg_ id.
    ClientHarness.onEdt(() -> room.deleteMessage(pid)); // what the CHAT_MSG_DELETED dispatch calls
    ChatScreen.waitUntil("notice row removed", 10000, () -> ChatScreen.row(room, pid) == null);
  }

  @Test
  void noticeVideoShowsItsAttachmentSizeAsASize() throws Exception {
    // a notice carries no playback length: its attachment's fileSize is all there is to show
    String announcer = "bc_announcer_torbeto@torbeto.com";
    // fileSize 5000000 is checked against FileUtil.getFileSizeText(5000000), so the test follows
    // whatever format that method gives.
    JSONObject clip = new JSONObject().put("fileName", "clip.mp4").put("fileSize", 5000000); // no thumbnail
    String pid = push(announcer, "Training video", new JSONObject().put("message_type", 0).put("content", "watch before Monday")
        .put("attachementList", new JSONArray().put(clip)));
    BaseChatroom room = ChatScreen.open(announcer);
    ChatScreen.awaitRow(room, pid);
    // The selector reaches the first notice video's size text inside its fileInfoStorage element,
    // both ids built from the packet id.
    assertEquals(FileUtil.getFileSizeText(5000000), ChatScreen.js(room,
        "document.querySelector('#noticeMessageVideos_" + pid + " #fileInfoStorage_noticeMessageVideo_1_" + pid + " .sizeText').textContent"));
  }

  @Test
  void ctrlCCopiesTheSelection() throws Exception {
    String pid = push(BOB, "copy these words", new JSONObject().put("message_type", 0));
    BaseChatroom room = ChatScreen.open(BOB);
    ChatScreen.awaitRow(room, pid);
    // Selects the text of bob's row in the page before the key press.
    ChatScreen.js(room, "selectText('otherMessageText_" + pid + "')");
    MessageArea area = ChatScreen.area(room);
    // The KeyEvent is built with only the control flag set among shift, control, alt and meta,
    // sent on the JavaFX thread through ChatScreen.fx.
    ChatScreen.fx(() -> {
      // the program's own key handler of the page (the WebView's built-in copy is not involved)
      area.getWebView().getOnKeyPressed().handle(new KeyEvent(KeyEvent.KEY_PRESSED, "c", "c", KeyCode.C, false, true, false, false));
      // fx takes a callable, so the block returns null.
      return null;
    });
    ChatScreen.waitUntil("selection copied", 5000, () -> "copy these words".equals(ChatInput.clipboardText()));
  }

  @Test
  void receivedPersonalRecordIsDrawnAsNotMine() throws Exception {
    // a personal recording announced in bob's chat (the text carries the recorded number)
    String pid = push(BOB, "0912000002", new JSONObject().put("message_type", 1006));
    BaseChatroom room = ChatScreen.open(BOB);
    ChatScreen.awaitRow(room, pid);
    MessageArea area = ChatScreen.area(room);
    // Finds the row's downloadPersonalRecord element in the page, converts it with the room's
    // convertTargetElem and asks ActionBase.isLeft which side it is drawn on.
    boolean left = ChatScreen.fx(() -> {
      Element icon = (Element) area.getWebView().getEngine()
          .executeScript("document.querySelector('#msg_" + pid + " [command=downloadPersonalRecord]')");
      return ActionBase.isLeft(area.convertTargetElem(icon));
    });
    // The page must mark the element as not from alice.
    assertEquals("false", ChatScreen.js(room, "document.querySelector('#msg_" + pid + " [command=downloadPersonalRecord]').getAttribute('isFromMe')"));
    assertTrue(left, "the download progress of someone else's recording is drawn on the left");
  }

  @Test
  void failedUploadIsReportedAsFailed() throws Exception {
    File broken = File.createTempFile("broken", ".png");
    // Four bytes under a .png name, which cannot upload as a picture.
    Files.write(broken.toPath(), new byte[] { 1, 2, 3, 4 });
    BaseChatroom room = ChatScreen.open(BOB);
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    // uploadFile is started with invokeLater, not onEdt, since it waits behind the modal failure
    // message; the test thread stays free to find and close it.
    SwingUtilities.invokeLater(() -> result.complete(
        ChatActionUtil.uploadFile(List.of(new ChatReceiver(BOB)), broken, false, null, room)));
    // the "upload failed" message is shown and confirmed
    ClientHarness.waitFor("upload failed message", 10000, () -> ClientHarness.find(ClientHarness.window(JDialog.class),
        JOptionPane.class, p -> String.valueOf(p.getMessage()).equals(ClientHarness.text("media_upload_failed_general"))) != null);
    // Disposing the message lets uploadFile return; it must report false.
    ClientHarness.onEdt(() -> ClientHarness.window(JDialog.class).dispose());
    assertFalse(result.get(10, TimeUnit.SECONDS));
  }

  @Test
  void numberCallOnLineOneShowsItsPhonePanel() throws Exception {
    // line 1 carries an outside call (type 8): its room is keyed by the number
    PhoneLineInfo info = new PhoneLineInfo();
    info.setType(8);
    info.setNumberWithClean("0912345678");
    PhoneAgent.getInstance().getCallLine(1).setLineInfo(info);
    ViewContainer vc = UCChatClient.getInstance().getMainPanel().getViewContainer();
    ClientHarness.onEdt(() -> vc.showPhonePanel("0912345678"));
    // The active component is read on the event thread.
    IView active = ClientHarness.onEdt(() -> vc.getActiveComponent());
    assertTrue(active instanceof PhonePanel, String.valueOf(active));
    // The panel's view id is PhonePanel followed by the line number.
    assertEquals("PhonePanel1", active.getViewId());
  }
}
