/*
 * Checks that WebConnectionListener stores a channel list reply, then removes the channels named
 * in a deleted-channel reply and keeps the others. Each successful reply stores its timestamp as
 * the incremental key for its request, and the deletion broadcasts only the channel-list change
 * event. A failed reply must leave both the channels and the key as they were.
 */
package com.torbeto.mobile.ezuc.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.util.List;

import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The sync of message channels through WebConnectionListener (the server's replies), the
 * incremental key it keeps, and the event Context.sendBroadcast carries to the channel list.
 */
class MessageChannelSyncTest {

  private static final String CHANNEL_LIST = "ezuc.intent.action.event.MESSAGE_CHANNEL_LIST_CHANGED";
  private static final String BULLETIN_LIST = "ezuc.intent.action.event.BULLETIN_LIST_CHANGED";
  private static final String DELETED_KEY = "apiUser.getDeletedApiUserList.TimeStamp";

  @Test
  @Timeout(30)
  void messageChannelSync_deletedChannelsRefreshTheChannelListAndAdvanceTheKey() throws Exception {
    // Gives a context backed by freshly opened local databases.
    Context ctx = LocalDataHome.openDatabases();
    WebConnectionListener listener = new WebConnectionListener(ctx);
    // Result code 0 with an empty message is a successful reply; 100 is stored as the list's key.
    listener.getApiUserListResult(0, "", new JSONArray(
        "[{\"id\":7,\"name\":\"HR news\",\"jid\":\"hr@apiuser.torbeto.com\",\"lastUpdateIcon\":0},"
            + "{\"id\":8,\"name\":\"IT notices\",\"jid\":\"it@apiuser.torbeto.com\",\"lastUpdateIcon\":0}]"), 100L);
    assertTrue(UCDBMessageChannel.existChannelById(ctx, 7));
    assertEquals(100L, PreferencesUtil.getTimeStamp(ctx, "apiUser.getApiUserList.TimeStamp"));
    // Flushes the event queue so the list's own event is not captured by the listener.
    SwingUtilities.invokeAndWait(() -> { });  // the list's own event is delivered before listening
    List<Intent> events = LocalDataHome.listen(ctx, CHANNEL_LIST, BULLETIN_LIST);

    // The array holds the ids of deleted channels, here only 7.
    listener.getDeletedApiUserListResult(0, "", new JSONArray("[7]"), 200L);

    assertFalse(UCDBMessageChannel.existChannelById(ctx, 7));
    assertTrue(UCDBMessageChannel.existChannelById(ctx, 8));
    assertEquals(200L, PreferencesUtil.getTimeStamp(ctx, DELETED_KEY));
    assertTrue(LocalDataHome.await(() -> events.size() > 0, 5000), "the channel list hears of the deletion");
    // A second flush lets any extra event arrive before checking there is exactly one.
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(1, events.size());
    assertEquals(CHANNEL_LIST, events.get(0).getAction(), "the channel list's event, not the bulletins'");

    // a failed reply changes nothing, so the next request asks again from the same key
    listener.getDeletedApiUserListResult(1, "busy", new JSONArray("[8]"), 300L);
    // Nonzero result code: channel 8 stays although it was listed, and the key stays 200 instead
    // of becoming 300.
    assertTrue(UCDBMessageChannel.existChannelById(ctx, 8));
    assertEquals(200L, PreferencesUtil.getTimeStamp(ctx, DELETED_KEY));
  }
}
