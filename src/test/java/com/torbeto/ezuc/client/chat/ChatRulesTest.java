/*
 * Tests the send queue and the jump to an unloaded quoted message, with bob as the receiving peer.
 * The server's handler for chat.sendMultiTextMsg is swapped per test through interceptAction.
 * start records the original handler, and restoreSend puts it back and resumes the queue after
 * every test, so a test that fails midway leaves neither a swapped handler nor a suspended queue
 * behind. The tests have no fixed order and each starts from these defaults.
 */
package com.torbeto.ezuc.client.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.roomimpl.BaseChatroom;
import com.torbeto.mobile.ezuc.agent.ChatMsgQueueController;
import com.torbeto.testsupport.ClientHarness;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubserver.Action;

/**
 * The rules the chat jobs rest on: the send queue (held while offline, a refused send marked failed
 * and resent from its row, an unanswered send re-sent after 60 s) and the jump to a quoted message
 * that is not loaded. Alice in the program, bob on a raw session.
 */
@Timeout(60)
class ChatRulesTest {

  private static ChatPeer bob;
  /**
   * Captured once by an interceptor that returns the handler unchanged, so later tests can put it
   * back.
   */
  private static Action originalSend;

  @BeforeAll
  static void start() throws Exception {
    ClientHarness.startLoggedIn("alice", "alice123");
    bob = ChatPeer.login("bob");
    ClientHarness.interceptAction("chat.sendMultiTextMsg", orig -> {
      originalSend = orig;
      return orig;
    });
  }

  @AfterAll
  static void stop() {
    if (bob != null) {
      bob.close();
    }
  }

  @AfterEach
  void restoreSend() {
    // Reinstalls the recorded handler and unsuspends the queue whatever the test left behind.
    ClientHarness.interceptAction("chat.sendMultiTextMsg", orig -> originalSend);
    ChatMsgQueueController.suspendInstance(false);
  }

  /** Types the text in the room's input and presses Enter. */
  static void say(BaseChatroom room, String text) {
    ClientHarness.setText(ChatScreen.input(room), text);
    ChatInput.pressEnter(ChatScreen.input(room));
  }

  static JSONObject bobGets(int mark, String text) throws Exception {
    return bob.awaitChatEvent(mark, "notifyTextMsgReceived", d -> text.equals(d.optString("text")));
  }

  @Test
  void sendQueue_heldWhileOfflineAndSentOnReconnect() throws Exception {
    BaseChatroom room = ChatScreen.open(bob.jid);
    ChatMsgQueueController.suspendInstance(true); // what the connection loss does
    int mark = bob.mark();
    say(room, "while offline");
    // A fixed pause, after which bob must still have nothing for this text.
    Thread.sleep(1500);
    // Only messages after mark are checked, by searching their joined string form.
    assertFalse(bob.received().subList(mark, bob.received().size()).toString().contains("while offline"));

    ChatMsgQueueController.suspendInstance(false); // what the next login does
    bobGets(mark, "while offline");
  }

  @Test
  void sendQueue_refusedSendMarkedFailedAndResentFromItsRow() throws Exception {
    // Every send is refused with code -1 and a message, so the client's first attempt fails.
    ClientHarness.interceptAction("chat.sendMultiTextMsg", orig -> req -> req.fail(-1, "server busy"));
    BaseChatroom room = ChatScreen.open(bob.jid);
    say(room, "try again");
    ChatScreen.waitUntil("row shown", 10000, () -> ChatScreen.rowWith(room, "try again") != null);
    // rowWith yields the row's packetId, which finds both the stored message and its status icon.
    String failed = ChatScreen.rowWith(room, "try again");
    ChatScreen.waitUntil("marked failed", 10000, () -> "E".equals(ChatRoomProbe.message(failed).getStatus()));
    // the row shows the failure icon, which offers the resend
    ChatScreen.waitUntil("failure icon", 10000,
        () -> String.valueOf(ChatScreen.attr(room, "myMessageStatus_" + failed, "src")).contains("notProcessed"));

    // The original handler is restored before the resend so it can succeed; bob never got the
    // refused attempt, so the new mark hides nothing.
    ClientHarness.interceptAction("chat.sendMultiTextMsg", orig -> originalSend);
    int mark = bob.mark();
    ChatInput.click(room, "myMessageStatus_" + failed);
    // The resend panel is found by searching the main window's root pane for its class.
    ClientHarness.waitFor("resend panel", 10000, () -> ClientHarness.find(UCChatClient.getInstance().getRootPane(),
        ResendMessagePanel.class, p -> true) != null);
    ResendMessagePanel panel = ClientHarness.find(UCChatClient.getInstance().getRootPane(), ResendMessagePanel.class, p -> true);
    ClientHarness.click(ClientHarness.field(panel, "btnResend", JButton.class));
    bobGets(mark, "try again");
    // the failed row is replaced by the resent one
    ChatScreen.waitUntil("failed row gone", 10000, () -> ChatScreen.row(room, failed) == null);
  }

  @Test
  @Timeout(150)
  void sendQueue_unansweredSendIsSentAgainAfterAMinute() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    // The first call gets no reply at all; every later call goes to the original handler.
    ClientHarness.interceptAction("chat.sendMultiTextMsg", orig -> req -> {
      if (calls.incrementAndGet() > 1) {
        orig.handle(req);
      }
      // the first one is never answered
    });
    BaseChatroom room = ChatScreen.open(bob.jid);
    int mark = bob.mark();
    long start = System.currentTimeMillis();
    say(room, "anyone there");
    // Allows up to 100 s for the second call; this test's Timeout of 150 s overrides the class's
    // 60 s.
    ChatScreen.waitUntil("sent again", 100000, () -> calls.get() >= 2);
    long waited = System.currentTimeMillis() - start;
    // The second send must come more than 60 s after the Enter press.
    assertTrue(waited > 60000, "re-sent after " + waited + " ms");
    bobGets(mark, "anyone there");
  }

  @Test
  void paging_clickOnAQuoteJumpsToTheUnloadedMessage() throws Exception {
    String anchor = bob.sendText("alice@torbeto.com", "the anchor");
    String last = null;
    for (int i = 0; i < 40; i++) {
      last = bob.sendText("alice@torbeto.com", "later " + i);
    }
    String lastId = last;
    // Waits only for the last message, which is stored after the others.
    ChatScreen.waitUntil("stored", 20000, () -> ChatRoomProbe.message(lastId) != null);
    // Closing and reopening makes the room load only its latest page, which leaves the anchor, 40
    // messages back, unloaded.
    ClientHarness.onEdt(() -> UCChatClient.getInstance().getMainPanel().closeChatroom(bob.jid));
    BaseChatroom room = ChatScreen.open(bob.jid);
    ChatScreen.awaitRow(room, lastId);
    assertEquals(null, ChatScreen.row(room, anchor)); // beyond the latest page

    // a reply quoting the anchor; a click on its quote block jumps there
    ClientHarness.onEdt(() -> room.onQuoteSelected(anchor));
    int mark = bob.mark();
    say(room, "about that");
    String reply = bobGets(mark, "about that").getJSONObject("data").getString("packetId");
    ChatScreen.awaitRow(room, reply);
    // Clicks the quote block of the own reply; the anchor's row must then be loaded and shown.
    ChatInput.click(room, "myMessageTextRef_" + reply);
    assertTrue(ChatScreen.awaitRow(room, anchor).contains("the anchor"));
  }
}
