/*
 * Feeds canned server replies straight into WebConnectionListener's result callbacks, then reads
 * the UC database back through the UCDB query helpers, checking both the stored rows and the sync
 * timestamp each reply writes into preferences. All tests share one context and one listener,
 * opened once, so each test uses its own ids (31/32, 71, 9001, 51, 81/82) and does not depend on
 * run order. Conference rooms and voice items are stored by background tasks, so those tests poll
 * with LocalDataHome.await instead of checking right after the call.
 */
package com.torbeto.mobile.ezuc.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.RemoteMark;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.manager.task.MarkFaxRemoteReadTask;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * What the sync's replies (WebConnectionListener) put into the UC database and how the screens find
 * it again: bulletins, faxes with their pending read mark, conference rooms,
 * voicemails and recordings, social customers.
 */
class SyncedDataStoreTest {

  /**
   * Shared by every test and opened once in open(), so rows written by one test stay visible to
   * the others.
   */
  private static Context ctx;
  private static WebConnectionListener listener;

  @BeforeAll
  static void open() throws Exception {
    // Must run before the listener is built, because the listener is given this context.
    ctx = LocalDataHome.openDatabases();
    listener = new WebConnectionListener(ctx);
  }

  @Test
  void bulletinSync_publishedAreListedUnreadAndSuppressedAreRemoved() throws Exception {
    // Bulletin 31 arrives unread and 32 arrives read, so exactly one unread is expected
    // afterwards; the last argument, 400, is the reply's timestamp and is expected back under the
    // bulletin list key.
    listener.getPublishBulletinListResult(0, "", new JSONArray(
        "[{\"id\":31,\"typeName\":\"HR\",\"subject\":\"Holiday schedule\",\"summary\":\"Office closed\",\"start\":1700000000000,\"read\":false,\"mark\":false},"
            + "{\"id\":32,\"typeName\":\"IT\",\"subject\":\"Password policy\",\"summary\":\"Change it\",\"start\":1700000100000,\"read\":true,\"mark\":false}]"),
        400L);
    assertEquals(2, UCDBBulletin.getBulletinList(ctx, null).size());
    assertEquals(1, UCDBBulletin.countBulletinUnread(ctx));
    assertEquals("Holiday schedule", UCDBBulletin.getBulletinHeader(ctx, 31).getSubject());
    // The search text matches bulletin 32 by its subject only, so one row comes back, while a null
    // filter returns both.
    assertEquals(1, UCDBBulletin.getBulletinList(ctx, "Password").size(), "found by its subject");
    assertEquals(400L, PreferencesUtil.getTimeStamp(ctx, "bulletin.getPublishBulletinList.TimeStamp"));

    // Suppressing 31 removes the only unread bulletin, so the unread count drops from 1 to 0 and
    // read bulletin 32 stays.
    listener.getSuppressBulletinListResult(0, "", new JSONArray("[31]"), 500L);
    assertFalse(UCDBBulletin.existBulletinById(ctx, 31));
    assertEquals(0, UCDBBulletin.countBulletinUnread(ctx));
  }

  @Test
  @Timeout(30)
  void faxSync_storedThenReadLocallyWithAMarkPendingUntilTheServerConfirms() throws Exception {
    // One incoming fax with readFlag false, for which lastFaxInUnread is expected to give 1.
    listener.getFaxDocList(0, "", new JSONArray(
        "[{\"id\":71,\"direction\":0,\"phoneNumber\":\"0225550199\",\"createTime\":1700000000000,"
            + "\"lastUpdateTime\":1700000000000,\"status\":1,\"siteId\":1,\"readFlag\":false,\"faxPages\":2}]"), 600L);
    assertNotNull(UCDBFaxDoc.getFaxDoc(ctx, 71));
    assertEquals(1, UCDBFaxDoc.lastFaxInUnread(ctx));
    assertEquals(600L, PreferencesUtil.getTimeStamp(ctx, "fax.getFaxDocList.TimeStamp"));

    // Runs synchronously on this thread: it sets the local read flag at once and records a
    // fax-read RemoteMark for id 71, which stays unfinished until the server's reply arrives.
    new MarkFaxRemoteReadTask(ctx, 71).run();
    assertTrue(UCDBFaxDoc.getFaxDoc(ctx, 71).isReadFlag());
    List<RemoteMark> pending = UCDBRemoteMark.getRemoteMarkNotFinishList(ctx, UCDBRemoteMark.TYPE_FAX_DOC_READ);
    assertEquals(1, pending.size(), "the read mark waits for the server");
    assertEquals(71L, pending.get(0).getId().longValue());

    // The server's confirmation for "71" finishes the pending mark, so the not-finished list
    // becomes empty.
    listener.faxUpdateReadStatus(0, "", "71");
    assertTrue(UCDBRemoteMark.getRemoteMarkNotFinishList(ctx, UCDBRemoteMark.TYPE_FAX_DOC_READ).isEmpty());

    // The deleted list removes the stored fax outright, so the lookup then gives null.
    listener.getFaxDocDeletedList(0, "", new JSONArray("[71]"), 700L);
    assertNull(UCDBFaxDoc.getFaxDoc(ctx, 71));
  }

  @Test
  @Timeout(30)
  void conferenceRoomSync_roomsAreFoundByIdChatRoomAndNumber() throws Exception {
    // The listener only hands the room list on, and the row appears later, so the next step polls
    // for up to 10 s.
    listener.changeMeetMeList(new JSONObject("{\"dataList\":[{\"roomId\":9001,\"type\":\"STATIC\",\"authType\":\"PIN_CODE\","
        + "\"roomNo\":\"601\",\"name\":\"Board room\",\"password\":\"4321\",\"chatRoomId\":\"conferenceroom_9001\","
        + "\"managerId\":1,\"chairmanIds\":[1,2],\"allMute\":false,\"locked\":false,\"members\":0}]}"));
    assertTrue(LocalDataHome.await(() -> UCDBConf.getConfRoom(ctx, 9001) != null, 10000), "stored by GetMeetmeRoomDataTask");

    LiteConferenceRoom byChat = UCDBConf.getConfRoomByChatRoomId(ctx, "conferenceroom_9001");
    assertNotNull(byChat);
    assertEquals("Board room", byChat.getName());
    // The chairman id array [1,2] must come back as Long values in the same order to equal
    // List.of(1L, 2L).
    assertEquals(List.of(1L, 2L), byChat.getChairmanIds());
    // The room number "601" is a third key, besides the id and the chat room id, that leads to the
    // same room.
    assertEquals(Long.valueOf(9001), UCDBConf.getConfRoomByRoomNo(ctx, "601").getRoomId());
  }

  @Test
  @Timeout(30)
  void voiceSync_voicemailsAndRecordingsAreKeptApartByKind() throws Exception {
    // Both lists carry id 51 on purpose: one voicemail and one recording, told apart by their
    // different caller numbers.
    listener.listVoiceAndRecordMessageResult(new JSONObject("{\"VoiceMessage\":[{\"id\":51,\"startTime\":1700000000000,"
        + "\"endTime\":1700000045000,\"read\":false,\"callerType\":\"EXTERNAL\",\"callerIdNumber\":\"0225550199\",\"duration\":45}],"
        + "\"PersonalRecord\":[{\"id\":51,\"startTime\":1700000100000,\"endTime\":1700000160000,"
        + "\"callerType\":\"EXTERNAL\",\"callerIdNumber\":\"0912000009\",\"duration\":60}]}"), 900L);
    // The timestamp 900 serves as the completion signal; the test relies on it being written only
    // after both lists are stored.
    assertTrue(LocalDataHome.await(
        () -> PreferencesUtil.getTimeStamp(ctx, "record.listVoiceMessageAndPersonalReocrd.TimeStamp") == 900L, 10000),
        "stored by GetVoiceDataTask");

    // The last argument picks the kind: 0 finds the voicemail and 1 finds the recording with the
    // same id.
    VoiceItem voicemail = UCDBVoiceMsg.getVoiceItem(ctx, 51L, 0);
    VoiceItem recording = UCDBVoiceMsg.getVoiceItem(ctx, 51L, 1);
    assertEquals("0225550199", voicemail.getNumber());
    assertFalse(voicemail.isRead());
    assertEquals("0912000009", recording.getNumber(), "the same id in the other list is another item");
  }

  @Test
  void customerSync_newCustomerStoredThenListUpdatesOnlyKnownOnes() throws Exception {
    // A single customer reply stores a customer not seen before, keyed by its account.
    listener.getCustomerInfoResult(0, "", new JSONObject("{\"id\":81,\"account\":\"wechat_abc\",\"nickname\":\"Mr Lee\","
        + "\"level\":1,\"personalPhoto\":false,\"personalPhotoTime\":-1}"));
    LiteCustomer stored = UCDBCustomer.getCustomer(ctx, "wechat_abc");
    assertNotNull(stored);
    assertEquals("Mr Lee", stored.getNickname());

    // Customer 81 is already stored and comes back with level 3; customer 82 is new to the
    // database.
    listener.getCustomerInfoListResult(0, "", new JSONArray(
        "[{\"id\":81,\"account\":\"wechat_abc\",\"nickname\":\"Mr Lee\",\"level\":3,\"personalPhotoTime\":-1},"
            + "{\"id\":82,\"account\":\"wechat_xyz\",\"nickname\":\"Ms Wu\",\"level\":2,\"personalPhotoTime\":-1}]"), 800L);
    // The known customer's level moves from 1 to 3, while the unknown one is not added by the
    // list.
    assertEquals(3, UCDBCustomer.getCustomer(ctx, "wechat_abc").getLevel());
    assertNull(UCDBCustomer.getCustomer(ctx, "wechat_xyz"), "the list refreshes known customers only");
    assertEquals(800L, PreferencesUtil.getTimeStamp(ctx, "customer.getCustomerList.TimeStamp"));
  }
}
