/*
 * Stores pending remote-mark records in one SQLite table whose rows carry a type code, a numeric
 * or a string key, and a status. Each operation gets the helper from UCDBHelper.getDB, locks on
 * that helper object, opens the database, and closes it (and any cursor) in a finally block. Rows
 * are always inserted with status 1, and the list query returns only status-1 rows of one type.
 * The chat-room helpers at the end fix the type to TYPE_SYNC_CHATROOM_INFO and key rows by a
 * string.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.RemoteMark;

import java.util.ArrayList;
import java.util.List;

public class UCDBRemoteMark extends UCDBBase{

    public static final String TABLE_REMOTE_MARK = "RemoteMark";

    /**
     * Type codes stored in the type column; every query and delete below filters on exactly one of
     * them.
     */
    public static final int TYPE_BULLETIN = 0;

    public static final int TYPE_PERSONAL_RECORD_READ = 1;

    public static final int TYPE_VOICE_MESSAGE_READ = 2;

    public static final int TYPE_CHAT_EVENT_READ = 3;
    
    public static final int TYPE_MARK_EVENT = 4;

    public static final int TYPE_UNMARK_EVENT = 5;

    public static final int TYPE_DELETE_ROOM_JID_EVENT = 6;

    public static final int TYPE_DELETE_USER_JID_EVENT = 7;

    public static final int TYPE_DELETE_EVENT_ID_EVENT = 8;

    public static final int TYPE_CHAT_EVENT_PLAYED = 9;

    public static final int TYPE_PERSONAL_RECORD_DELETED = 10;
    public static final int TYPE_VOICE_MESSAGE_DELETED = 11;
    public static final int TYPE_SYNC_CHATROOM_INFO = 12;
    public static final int TYPE_FAX_DOC_READ = 13;
    public static final int TYPE_FAX_DOC_DELETED = 14;


    /**
     * The table has no primary key or unique constraint, so the same type and key can be stored in
     * many rows. The statement has no IF NOT EXISTS, so callers must run it only when the table is
     * absent.
     */
    public static void createRemoteMarkTable(SQLiteDatabase db){

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_REMOTE_MARK);
        sb.append("(");
        sb.append("type").append(" INTEGER,");
        sb.append("id").append(" NUMERIC,");
        sb.append("strId").append(" LONGVARCHAR,");
        // Only the value 1 is ever written here, and it is the value the list query selects on.
        sb.append("status").append(" INTEGER ");
        sb.append(")");
               
        db.execSQL(sb.toString());
    }

    /**
     * Stores a numeric key and leaves strId null. Calling it twice with the same arguments adds
     * two rows, and the list query then returns both.
     */
    public static void addRemoteMark(Context context, int type, long id) {
        _log(UCDBRemoteMark.class.getSimpleName(), "addRemoteMark...." + "(" + type + "," + id + ")");
        UCDBHelper dbHelper = UCDBHelper.getDB(context);
        // Serializes this write with the other methods here that lock the same helper object.
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("id", id);
                values.put("status", 1);
                db.insert(TABLE_REMOTE_MARK, null, values);  
               
            } finally {
                // Runs even if the insert throws, so the handle is released on every path.
                closeDb(db);
            }
        }
    }

    /**
     * Stores a string key and leaves id null, so only the string-keyed delete can match the row.
     */
    public static void addRemoteMark(Context context, int type, String strId) {
        _log(UCDBRemoteMark.class.getSimpleName(), "addRemoteMark...." + "(" + type + "," + strId + ")");
        UCDBHelper dbHelper = UCDBHelper.getDB(context);
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("strId", strId);
                values.put("status", 1);
                db.insert(TABLE_REMOTE_MARK, null, values);
               
            } finally {
                closeDb(db);
            }
        }
    }

    public static void deleteRemoteMark(Context context, int type, long id){
        _log(UCDBRemoteMark.class.getSimpleName(), "deleteItem...." + "(" + type + "," + id +")");
        UCDBHelper dbHelper = UCDBHelper.getDB(context);
        synchronized(dbHelper){
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // Removes every row matching both values, duplicates included; the id is passed as
                // text because selection arguments are strings.
                db.delete(TABLE_REMOTE_MARK,
                          "type = ? and id = ? ",
                          new String[]{String.valueOf(type), String.valueOf(id)});   
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Matches on strId, so rows added through the numeric overload are never removed here.
     */
    public static void deleteRemoteMark(Context context, int type, String strId){
        _log(UCDBRemoteMark.class.getSimpleName(), "deleteItem...." + "(" + type + "," + strId +")");
        UCDBHelper dbHelper = UCDBHelper.getDB(context);
        synchronized(dbHelper){
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                 db.delete(TABLE_REMOTE_MARK,
                          "type = ? and strId = ? ",
                          new String[]{String.valueOf(type), strId}); 
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Returns a new list, empty when no rows match. No ORDER BY is given, so the order is whatever
     * the query yields.
     */
    public static List<RemoteMark> getRemoteMarkNotFinishList(Context context, int type) {
        _log(UCDBRemoteMark.class.getSimpleName(), "getRemoteMarkNotFinishList....");
        UCDBHelper dbHelper = UCDBHelper.getDB(context);
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<RemoteMark> dbObjList = new ArrayList<RemoteMark>();
            try {
                db = dbHelper.getReadableDatabase();
                cursor = db.query(TABLE_REMOTE_MARK, RemoteMarkDBConst.selectColumns, "status=? and type=?",
                                  new String[]{String.valueOf(1), String.valueOf(type)}, null, null, null, null);
                // A null cursor or an empty result skips the loop and leaves the list empty.
                if(cursor != null && cursor.moveToFirst()){
                    do {
                        RemoteMark remoteMark = new RemoteMark();
                        // Column-to-field mapping lives in RemoteMarkDBConst, so a column added to
                        // the table must also be added there.
                        RemoteMarkDBConst.setRemoteMarkValue(cursor, remoteMark);
                        dbObjList.add(remoteMark);
                    } while (cursor.moveToNext());
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
            // Returned after the finally block has closed the cursor and the database; the list
            // holds copies, so it stays usable.
            return dbObjList;
        }
    }  
    
    public static void deleteAllRemoteMarks(Context context) {
        _log(UCDBRemoteMark.class.getSimpleName(), "deleteAllRemoteMarks....");
        UCDBHelper dbHelper = UCDBHelper.getDB(context);
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // A null where clause removes every row, whatever its type or status.
                db.delete(TABLE_REMOTE_MARK, null, null);
            } finally {
                closeDb(db);
            }
        }
    }
    
    /**
     * Stores the chat-room JID as the string key, so deleteSyncChatRoomRemoteMark with the same
     * JID removes it.
     */
    public static void addSyncChatRoomRemoteMark(Context context, String chatRoomJid) {
        UCDBRemoteMark.addRemoteMark(context,
                UCDBRemoteMark.TYPE_SYNC_CHATROOM_INFO,
                chatRoomJid);
    }
    
    public static void deleteSyncChatRoomRemoteMark(Context context, String chatRoomJid) {
        UCDBRemoteMark.deleteRemoteMark(context,
                UCDBRemoteMark.TYPE_SYNC_CHATROOM_INFO,
                chatRoomJid);
    }
    
    /**
     * Returns only the chat-room rows that are still at status 1.
     */
    public static List<RemoteMark> getSyncChatRoomRemoteMarkList(Context context) {
        return UCDBRemoteMark.getRemoteMarkNotFinishList(
                context, UCDBRemoteMark.TYPE_SYNC_CHATROOM_INFO);
    }
}
