/*
 * Sends three messages while offline and follows each one's stored status, looked up by packet id.
 * One task is backdated past the one-minute limit, so the periodic check fails it. Another is
 * cancelled explicitly, and the last survives until cleanAllTask. The steps run in that order
 * because each assertion depends on the earlier ones having left the other tasks queued.
 */
package com.torbeto.mobile.ezuc.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Outgoing chat text while the client is not logged in: WebAgent.sendChatText stores the
 * message as sending ("N") and queues it in ChatMsgQueueController, which holds it (suspended),
 * gives up on it after a minute (failed, "E"), and fails what is left when the queue is cleaned
 * at logout; a cancelled message leaves the queue at once.
 */
class ChatSendQueueTest {

  @Test
  @Timeout(60)
  void sendQueue_offlineMessagesWaitAMinuteThenFail_cancelAndLogoutFailTheRest() throws Exception {
    Context ctx = LocalDataHome.openDatabases();
    PreferencesUtil.setUserJid(ctx, "alice@torbeto.com");

    ChatSendMsgTask old = textTo("bob@torbeto.com", "sent a while ago");
    // Backdated by 61 s, one second past the minute, so the first expiry check that runs catches
    // it.
    old.setCreateTime(System.currentTimeMillis() - 61 * 1000);
    ChatSendMsgTask recent = textTo("carol@torbeto.com", "just typed");
    ChatSendMsgTask cancelled = textTo("david@torbeto.com", "never mind");
    WebAgent.getInstance().sendChatText(old);
    WebAgent.getInstance().sendChatText(recent);
    WebAgent.getInstance().sendChatText(cancelled);
    assertEquals("N", status(old), "stored as sending");

    // The packet id is read from the receiver after sending, which is where the stored message can
    // be found by it.
    ChatMsgQueueController.getInstance(ctx).cancelMsg(packetId(cancelled));
    assertEquals("E", status(cancelled));

    // the suspended queue's expiry check runs every 10 s
    assertTrue(LocalDataHome.await(() -> "E".equals(status(old)), 25000), "older than a minute: failed");
    // Created only moments ago, so it stays well under the minute during this wait.
    assertEquals("N", status(recent), "a recent message keeps waiting for the connection");

    // Has the same effect as a logout on whatever is still queued.
    ChatMsgQueueController.getInstance(ctx).cleanAllTask();
    assertEquals("E", status(recent), "logout fails what is still queued");
  }

  private static ChatSendMsgTask textTo(String jid, String text) {
    // The receiver list is a mutable ArrayList. The text goes in twice, Base64-encoded from its
    // platform-charset bytes and as plain text.
    return new ChatSendMsgTask(null, new java.util.ArrayList<>(List.of(new ChatReceiver(jid))),
        java.util.Base64.getEncoder().encodeToString(text.getBytes()), text, 0);
  }

  private static String packetId(ChatSendMsgTask task) {
    return task.getChatReceiverList().get(0).getPacketId();
  }

  private static String status(ChatSendMsgTask task) {
    Message msg = UCDBMessage.findMsgByPacketId(com.torbeto.ezuc.client.UCChatClient.context, packetId(task));
    // null when no message with that packet id has been stored.
    return msg == null ? null : msg.getStatus();
  }
}
