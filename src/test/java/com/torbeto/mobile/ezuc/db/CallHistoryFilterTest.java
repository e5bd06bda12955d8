/*
 * Stores four external calls in the external phone room, then counts and pages them through
 * UCDBMessage with the PERMISSION_FUZZY_OUTBOUND_NUMBER preference off and then on. Finally it
 * runs the private filter builder directly to check that the SQL it appends still runs.
 */
package com.torbeto.mobile.ezuc.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.mobile.ezuc.bean.ExternalCallMessage;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The external call history (UCDBMessage.countExternalCallMsgList / findExternalCallMsgList):
 * the type filter, and with a number given and fuzzy outbound matching on, the outbound types
 * that are left out.
 */
class CallHistoryFilterTest {

  @Test
  void callHistory_fuzzyOutboundNumberFilterKeepsOnlyCallsNotThroughTheTrunk() throws Exception {
    Context ctx = LocalDataHome.openDatabases();
    // The calls must live in this room, because the filter's SQL is bound to its id below.
    String room = ChatRoomManager.prepareExternalPhoneRoom(ctx);
    addCall(ctx, room, "p222", 222, false);
    addCall(ctx, room, "p13-trunk", 13, true);
    addCall(ctx, room, "p13", 13, false);
    addCall(ctx, room, "p225", 225, false);

    // With fuzzy matching off, the number does not narrow these rows: types 222 and 13 give p222,
    // p13-trunk and p13, three calls, with p225 left out by type; type 13 alone with no number
    // gives the two type-13 calls.
    PreferencesUtil.putBoolean(ctx, "PERMISSION_FUZZY_OUTBOUND_NUMBER", false);
    assertEquals(3, UCDBMessage.countExternalCallMsgList(ctx, List.of(222, 13), "0912", null, null));
    assertEquals(2, UCDBMessage.countExternalCallMsgList(ctx, List.of(13), "", null, null));

    // With fuzzy matching on and a number given, type 222 drops out, and of type 13 only the call
    // not made through the trunk stays, so both the count and the page give p13.
    PreferencesUtil.putBoolean(ctx, "PERMISSION_FUZZY_OUTBOUND_NUMBER", true);
    assertEquals(1, UCDBMessage.countExternalCallMsgList(ctx, List.of(222, 13), "0912", null, null));
    List<ExternalCallMessage> page = UCDBMessage.findExternalCallMsgList(ctx, List.of(222, 13), "0912", null, null, 1, 20);
    assertEquals(1, page.size());
    assertEquals("p13", page.get(0).getPacketId());

    // only types 221/222 chosen: every type is left out, and the statement must still be valid SQL
    Method filter = UCDBMessage.class.getDeclaredMethod("handleDataTypeFuzzy", List.class, String.class,
        StringBuilder.class);
    // The method is private and static, so it is called through reflection with a null target.
    filter.setAccessible(true);
    // Starts from a statement that already has a WHERE clause, because the filter only appends
    // conditions to it.
    StringBuilder sql = new StringBuilder("SELECT count(*) FROM Message M WHERE M.chatRoomId = ?");
    filter.invoke(null, List.of(221, 222), "0912", sql);
    // The room id binds the single placeholder, and getting a cursor back shows the appended SQL
    // ran.
    Cursor cursor = UCDBHelper.getDB(ctx).getReadableDatabase().rawQuery(sql.toString(), new String[] { room });
    assertNotNull(cursor, "the statement runs: " + sql);
    cursor.moveToFirst();
    assertEquals(0, cursor.getInt(0));
    // The public count with the same types agrees that no call qualifies.
    assertEquals(0, UCDBMessage.countExternalCallMsgList(ctx, List.of(221, 222), "0912", null, null));
  }

  /**
   * Every call shares the same phone number, time and read state, so only the type and the trunk
   * flag differ; the packet id is how a call is told apart in the results.
   */
  private static void addCall(Context ctx, String room, String packetId, int type, boolean throughTrunk) {
    MsgBean msg = new MsgBean();
    msg.setChatEventId(-1L);
    msg.setSyncEventId(-1L);
    msg.setChatRoomId(room);
    msg.setPacketId(packetId);
    msg.setStatus("R");
    msg.setFromJid("0912345678");
    msg.setContent("call");
    msg.setMsgType(type);
    msg.setRead(true);
    msg.setPlayed(true);
    msg.setPhoneNumber("0912345678");
    msg.setOutboundTrunk(throughTrunk);
    UCDBMessage.addMessage(ctx, msg, 1700000000000L, true);
  }
}
