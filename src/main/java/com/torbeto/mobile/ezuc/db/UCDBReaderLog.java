/*
 * Keeps a log of read events in one table: each row ties a packet id and a chat event id to a
 * reader's employee id and the time of reading, and maps to and from MsgReaderTime beans.
 * createReaderLogTable drops and rebuilds the table. Each other method locks the helper from
 * UCDBHelper.getDB, opens the database, runs one statement and closes it in finally. Rows are
 * written with the bean's own id and updated by that id. They are read back per packet id, either
 * as the highest id or as a list sorted by read time.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.MsgReaderTime;

import java.util.ArrayList;
import java.util.List;

public class UCDBReaderLog extends UCDBBase {

    /**
     * The column names serve both as ContentValues keys and as SQL identifiers.
     * getMsgReaderTimeList also spells them out literally in its SELECT, so a rename must change
     * that string too.
     */
    public static final String TABLE_READER_LOG = "ReaderLog";
    public static final String KEY_READER_LOG_ID = "id";
    public static final String KEY_READER_LOG_PACKETID = "packetId";
    public static final String KEY_READER_LOG_CHATEVENTID = "chatEventId";
    public static final String KEY_READER_LOG_READER_EMP_ID = "readerEmpId";
    public static final String KEY_READER_LOG_READER_TIMESTAMP = "readerTimestamp";

    /**
     * Dropping the table first discards every logged read. id is declared as an IDENTITY primary
     * key, so each row's id is unique.
     */
    public static void createReaderLogTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_READER_LOG);
        String CREATE_READER_LOG = "CREATE TABLE " + TABLE_READER_LOG + "("
                + KEY_READER_LOG_ID + " INTEGER PRIMARY KEY IDENTITY," + KEY_READER_LOG_PACKETID
                + " LONGVARCHAR," + KEY_READER_LOG_CHATEVENTID + " NUMERIC, "
                + KEY_READER_LOG_READER_EMP_ID + " NUMERIC, "
                + KEY_READER_LOG_READER_TIMESTAMP + " NUMERIC )";
        db.execSQL(CREATE_READER_LOG);
    }

    /**
     * Checks by counting rows with this id; since id is the primary key, the count is 0 or 1.
     */
    public static boolean isLogExist(final Context context, long id) {
        _log(UCDBMessage.class.getSimpleName(), "isLogExist ..." + id);
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getReadableDatabase();
                final String tableName = UCDBReaderLog.TABLE_READER_LOG;
                final String whereClause = UCDBReaderLog.KEY_READER_LOG_ID + "=?";
                final String[] whereArgs = new String[]{String.valueOf(id)};
                final long count = DatabaseUtils.queryNumEntries(db, tableName, whereClause, whereArgs);
                return count > 0;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Inserts one read event with the id supplied from the bean rather than left to the IDENTITY
     * column, and returns whatever db.insert returns.
     */
    public static long addReaderLog(final Context context, MsgReaderTime msgReaderTime) {
        _log(UCDBReaderLog.class.getSimpleName(), "addReaderLog....");
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        // Declared outside the lock so it can be returned after the synchronized block. It is
        // always assigned before that point, because an insert that throws skips the return.
        long readerLogRowId;
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_READER_LOG_ID, msgReaderTime.getId());
                values.put(KEY_READER_LOG_PACKETID, msgReaderTime.getPacketId());
                values.put(KEY_READER_LOG_CHATEVENTID, msgReaderTime.getChatEventId());
                values.put(KEY_READER_LOG_READER_EMP_ID, msgReaderTime.getReaderEmpId());
                values.put(KEY_READER_LOG_READER_TIMESTAMP, msgReaderTime.getReaderTimestamp());
                readerLogRowId = db.insert(TABLE_READER_LOG, null, values);
            } finally {
                closeDb(db);
            }
        }
        return readerLogRowId;
    }

    /**
     * Rewrites every column except id for the row that matches the bean's id; nothing changes if
     * that id is absent.
     */
    public static void updateReaderLog(final Context context, MsgReaderTime msgReaderTime) {
        _log(UCDBMessage.class.getSimpleName(), "updateReaderLog...." + msgReaderTime);
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_READER_LOG_PACKETID, msgReaderTime.getPacketId());
                values.put(KEY_READER_LOG_CHATEVENTID, msgReaderTime.getChatEventId());
                values.put(KEY_READER_LOG_READER_EMP_ID, msgReaderTime.getReaderEmpId());
                values.put(KEY_READER_LOG_READER_TIMESTAMP, msgReaderTime.getReaderTimestamp());
                db.update(TABLE_READER_LOG, values, KEY_READER_LOG_ID + "=?", new String[]{String.valueOf(msgReaderTime.getId())});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Returns the largest id logged for this packet. An aggregate without GROUP BY yields one row
     * even when no log matches, holding NULL, so -1 remains only if the cursor has no row at all.
     */
    public static long getLastReaderLogId(Context context, String packetId) {
        long id = -1;
        Cursor cursor = null;
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getReadableDatabase();
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT MAX(" + KEY_READER_LOG_ID + ") FROM " + TABLE_READER_LOG + " WHERE " + KEY_READER_LOG_PACKETID + " = ?");
                cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(packetId)});
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
        return id;
    }

    /**
     * Loads every read event for the packet, sorted by readerTimestamp ascending when asc is true
     * and descending otherwise; rows with equal timestamps have no set order. Returns an empty
     * list, not null, when nothing matches.
     */
    public static List<MsgReaderTime> getMsgReaderTimeList(final Context context, String packetId, boolean asc) {
        _log(UCDBSite.class.getSimpleName(), "getMsgReaderTimes....");
        List<MsgReaderTime> list = null;
        Cursor cursor = null;
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getReadableDatabase();
                list = new ArrayList<>();
                // The SELECT order fixes the cursor positions read below: 0 is id, 1 packetId, 2
                // chatEventId, 3 readerEmpId and 4 readerTimestamp.
                String selectQuery = "SELECT "
                        + "id,packetId, chatEventId, readerEmpId, readerTimestamp"
                        + " FROM " + TABLE_READER_LOG
                        + " WHERE " + KEY_READER_LOG_PACKETID + " = ?"
                        + " order by " + KEY_READER_LOG_READER_TIMESTAMP + (asc ? " ASC" : " DESC");
                cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(packetId)});
                if (cursor != null && cursor.moveToFirst()) {
                    // A do-while is used because moveToFirst has already placed the cursor on the
                    // first row; the loop ends when moveToNext returns false after the last row.
                    do {
                        MsgReaderTime msgReaderTime = new MsgReaderTime();
                        msgReaderTime.setId(cursor.getLong(0));
                        msgReaderTime.setPacketId(cursor.getString(1));
                        msgReaderTime.setChatEventId(cursor.getLong(2));
                        msgReaderTime.setReaderEmpId(cursor.getLong(3));
                        msgReaderTime.setReaderTimestamp(cursor.getLong(4));
                        list.add(msgReaderTime);
                    } while (cursor.moveToNext());
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
        return list;
    }
}
