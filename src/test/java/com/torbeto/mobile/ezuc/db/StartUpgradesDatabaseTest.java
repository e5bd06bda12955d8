/*
 * Builds a database in the shape an older client left and marks it as UC version 166 and user
 * version 1. It then starts the whole client through UCChatClient.main and checks that the start
 * upgraded it to versions 167 and 2 while keeping the stored messages.
 */
package com.torbeto.mobile.ezuc.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A database left by version 166 of the client is upgraded at start: step 166 adds the
 * Message.title column and fills it from the title in the conference/voice messages' props.
 */
class StartUpgradesDatabaseTest {

  @Test
  @Timeout(120)
  void startUpgradesVersion166DatabaseAndKeepsItsMessages() throws Exception {
    // A fresh home means no database or preferences left by another test affect the start.
    LocalDataHome.useFreshHome();
    Context ctx = UCChatClient.context;
    PreferencesUtil.load();
    PreferencesUtil.setMultipleApplicationInstance(true);

    // the database as version 166 left it: no title column, the title inside extraProps
    UCDBHelper helper = UCDBHelper.getDB(ctx);
    SQLiteDatabase db = helper.getWritableDatabase();
    // onCreate builds the current schema, and dropping title then takes Message back to the 166
    // shape.
    helper.onCreate(db);
    db.execSQL("ALTER TABLE Message DROP COLUMN title");
    // Type 8 carries a title in its props and type 9 does not, so after the upgrade one row has a
    // title and the other has null.
    db.insert("Message", null, message("pkt-titled", 8, "{\"title\":\"Weekly sync\"}"));
    db.insert("Message", null, message("pkt-plain", 9, "{\"other\":1}"));
    // Ends the open transaction and closes the database, so the start opens the file itself and
    // finds the old shape.
    db.endTransaction();
    UCDBHelper.closeDatabase(ctx);
    // Set after the close, so the start reads these versions and runs the upgrade steps from them.
    PreferencesUtil.setUCDatabaseVersion(166);
    PreferencesUtil.setUserDatabaseVersion(1);

    UCChatClient.main(new String[0]);

    assertEquals(167, PreferencesUtil.getUCDatabaseVersion());
    assertEquals(2, PreferencesUtil.getUserDatabaseVersion());
    // the upgrade's changes are committed by the writer's next commit; exit's close is one
    UCDBHelper.closeDatabase(ctx);
    // Read after the close above, so the lookup sees the upgraded, committed rows.
    Message titled = UCDBMessage.findMsgByPacketId(ctx, "pkt-titled");
    assertNotNull(titled, "messages stored before the upgrade are kept");
    assertEquals("Weekly sync", titled.getTitle());
    assertNull(UCDBMessage.findMsgByPacketId(ctx, "pkt-plain").getTitle());
  }

  private static ContentValues message(String packetId, int type, String props) {
    ContentValues values = new ContentValues();
    values.put("chatRoomId", "conferenceroom_1");
    values.put("chatMsgId", packetId);
    values.put("status", "R");
    values.put("fromJid", "alice@torbeto.com");
    values.put("contentType", "TEXT");
    values.put("msg_type", type);
    values.put("serverTime", 1700000000000L);
    values.put("extraProps", props);
    return values;
  }
}
