/*
 * Stores message channels in one table keyed by a numeric id, holding a name, a jid and two photo
 * timestamps, and maps rows to MessageChannel beans. createMessageChannel builds the table. Every
 * other method gets the helper from UCDBHelper.getDB, holds that helper's monitor for the whole
 * operation, and closes the database in a finally block. Reads go through selectColumns and
 * setMessageChannelValue, which must agree on column positions. The current photo timestamp is
 * outside that set: it is read only by getMessageChannelPhotoTimestamps and written only by
 * updateCurrentPhotoTimestamp.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.util.JidUtil;

public class UCDBMessageChannel extends UCDBBase {
    /**
     * The table and column names are used both as SQL identifiers and as ContentValues keys, so
     * renaming one also changes the schema that createMessageChannel builds.
     */
    public static final String TABLE_MESSAGE_CHANNEL = "MessageChannel";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_JID = "jid";
    /**
     * Holds the value MessageChannel carries as lastUpdateIcon, and is written by both
     * addMessageChannel and updateMessageChannel.
     */
    public static final String FIELD_PHOTO_TIMESTAMP = "photoTimestamp";
    /**
     * Add and update never set this column, so a new row holds NULL here until
     * updateCurrentPhotoTimestamp writes it.
     */
    public static final String FIELD_CURRENT_PHOTO_TIMESTAMP = "currentPhotoTimestamp";

    @Deprecated
    public static final String FIELD_PHOTO_FAILED_COUNT = "photoFailCount";

    /**
     * The order here fixes cursor positions 0 to 3 as read by setMessageChannelValue.
     * currentPhotoTimestamp is left out, so beans built from these queries never carry it.
     */
    public static final String[] selectColumns = {
            FIELD_ID,
            FIELD_NAME,
            FIELD_JID,
            FIELD_PHOTO_TIMESTAMP
    };

    /**
     * Copies the current cursor row into the bean by position, not by name, so the cursor must
     * come from a query over selectColumns in its listed order. The cursor is not moved.
     */
    public static void setMessageChannelValue(Cursor c, MessageChannel channel) {
        channel.setId(c.getLong(0));
        channel.setName(c.getString(1));
        channel.setJid(c.getString(2));
        channel.setLastUpdateIcon(c.getLong(3));
    }

    /**
     * Drops the table first, so calling this on an existing database deletes every stored channel.
     * Because id is the primary key, there is at most one row per id.
     */
    public static void createMessageChannel(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_CHANNEL);
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ");
        sql.append(TABLE_MESSAGE_CHANNEL);
        sql.append("(");
        sql.append(FIELD_ID).append(" NUMERIC PRIMARY KEY,");
        sql.append(FIELD_NAME).append(" LONGVARCHAR,");
        sql.append(FIELD_JID).append(" LONGVARCHAR,");
        sql.append(FIELD_PHOTO_TIMESTAMP).append(" NUMERIC,");
        sql.append(FIELD_CURRENT_PHOTO_TIMESTAMP).append(" NUMERIC");
        sql.append(")");
        db.execSQL(sql.toString());
    }

    /**
     * Counts matching rows instead of loading them. With id as the primary key the count is 0 or
     * 1, which gives false or true.
     */
    public static boolean existChannelById(final Context context, long id) {
        _log(UCDBMessageChannel.class.getSimpleName(), "existChannelById...." + id);
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        // Each method locks the helper for its whole open, work and closeDb sequence, so calls
        // that get the same helper instance never interleave those steps.
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getReadableDatabase();
                final String tableName = UCDBMessageChannel.TABLE_MESSAGE_CHANNEL;
                final String whereClause = FIELD_ID + "=?";
                final String[] whereArgs = new String[]{String.valueOf(id)};
                final long count = DatabaseUtils.queryNumEntries(db, tableName, whereClause, whereArgs);
                return count > 0;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Inserts a new row whose id comes from the bean rather than being generated. A second add
     * with an existing id conflicts with the primary key, and the insert's result is not passed
     * back, so a caller that needs to know can check existChannelById first.
     */
    public static void addMessageChannel(final Context context, final MessageChannel messageChannel) {
        _log(UCDBMessageChannel.class.getSimpleName(), "addMessageChannel....(" + messageChannel + ")");
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(FIELD_ID, messageChannel.getId());
                values.put(FIELD_NAME, messageChannel.getName());
                values.put(FIELD_JID, messageChannel.getJid());
                values.put(FIELD_PHOTO_TIMESTAMP, messageChannel.getLastUpdateIcon());
                db.insert(TABLE_MESSAGE_CHANNEL, null, values);
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Rewrites name, jid and photoTimestamp of the row with the bean's id. The id and
     * currentPhotoTimestamp keep their values, and no row is added when the id is absent.
     */
    public static void updateMessageChannel(final Context context, final MessageChannel messageChannel) {
        _log(UCDBBulletin.class.getSimpleName(), "updateMessageChannel...." + messageChannel);
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(FIELD_NAME, messageChannel.getName());
                values.put(FIELD_JID, messageChannel.getJid());
                values.put(FIELD_PHOTO_TIMESTAMP, messageChannel.getLastUpdateIcon());
                db.update(TABLE_MESSAGE_CHANNEL, values, FIELD_ID + " = ?", new String[]{String.valueOf(messageChannel.getId())});
            } finally {
                closeDb(db);
            }
        }

    }

    /**
     * Removes the row with this id if there is one; deleting an absent id changes nothing.
     */
    public static void deleteMessageChannel(final Context context, final Long id) {
        _log(UCDBMessageChannel.class.getSimpleName(), "deleteMessageChannel....(" + id + ")");
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                db.delete(TABLE_MESSAGE_CHANNEL, FIELD_ID + " = ? ", new String[]{String.valueOf(id)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * A null where clause deletes every row but keeps the table.
     */
    public static void deleteAllMessageChannels(final Context context) {
        _log(UCDBMessageChannel.class.getSimpleName(), "deleteAllMessageChannels....");
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                db.delete(TABLE_MESSAGE_CHANNEL, null, null);
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Returns null when no row has this id; otherwise it returns a new bean filled from the single
     * matching row. The cursor is closed before the database in the finally block, and the result
     * is returned only after both are closed.
     */
    public static MessageChannel getMessageChannelById(final Context context, final Long id) {
        _log(UCDBMessageChannel.class.getSimpleName(), "getMessageChannelById...." + id);
        MessageChannel result = null;
        Cursor cursor = null;
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE_CHANNEL, selectColumns,
                        FIELD_ID + "=?", new String[]{String.valueOf(id)},
                        null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    result = new MessageChannel();
                    setMessageChannelValue(cursor, result);
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }

        return result;
    }

    /**
     * Looks up a channel by jid, accepting either domain form of the same account, and returns the
     * first matching row or null.
     */
    public static MessageChannel getMessageChannelByJid(final Context context, final String jid) {
        _log(UCDBMessageChannel.class.getSimpleName(), "getMessageChannelByJid...." + jid);
        MessageChannel result = null;
        Cursor cursor = null;
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {

                db = objUCDBHelper.getReadableDatabase();
                // Also match the same account under the alternate (API user / regular) domain
                String jid2 = jid;
                // For a jid ending in @uc-server.example, jid2 is JidUtil.convertKey(jid) followed
                // by @apiuser.uc-server.example, and the reverse holds for the apiuser form. Any
                // other jid leaves jid2 equal to jid, so both placeholders get the same value. A
                // null jid throws here.
                if (jid.endsWith("@apiuser.uc-server.example"))
                    jid2 = JidUtil.convertKey(jid) + "@uc-server.example";
                else if (jid.endsWith("@uc-server.example"))
                    jid2 = JidUtil.convertKey(jid) + "@apiuser.uc-server.example";
                // There is no ORDER BY, so if rows exist under both forms, which one moveToFirst
                // lands on is not fixed; only that first row is returned.
                cursor = db.query(TABLE_MESSAGE_CHANNEL, selectColumns,
                        FIELD_JID + "=? OR " + FIELD_JID + "=?", new String[]{jid, jid2},
                        null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    result = new MessageChannel();
                    setMessageChannelValue(cursor, result);
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }

        return result;
    }

    /**
     * Returns an array with photoTimestamp at position 0 and currentPhotoTimestamp at position 1,
     * or {-1, -1} when no row has this id.
     */
    public static long[] getMessageChannelPhotoTimestamps(Context context, long id) {
        _log(UCDBMessageChannel.class.getSimpleName(), "getMessageChannelPhotoTimestamps...." + id);
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                final String strSelection = UCDBMessageChannel.FIELD_ID + " = ?";
                final String[] selectionArgs = {String.valueOf(id)};
                final String[] columns = {FIELD_PHOTO_TIMESTAMP, FIELD_CURRENT_PHOTO_TIMESTAMP};
                Cursor cursor = null;
                // The -1 entries mark a missing row and remain only if moveToFirst finds no row.
                long[] result = {-1, -1};
                cursor = db.query(TABLE_MESSAGE_CHANNEL, columns, strSelection, selectionArgs, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result[0] = cursor.getLong(0);
                    result[1] = cursor.getLong(1);
                }
                return result;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Does the same lookup as getMessageChannelPhotoTimestamps but for photoTimestamp alone; -1
     * means no row has this id.
     */
    public static long getPhotoTimestamp(Context context, long id) {
        _log(UCDBMessageChannel.class.getSimpleName(), "getPhotoTimestamp...." + id);
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                final String strSelection = UCDBMessageChannel.FIELD_ID + " = ?";
                final String[] selectionArgs = {String.valueOf(id)};
                final String[] columns = {FIELD_PHOTO_TIMESTAMP};
                Cursor cursor = null;
                long result = -1;
                cursor = db.query(TABLE_MESSAGE_CHANNEL, columns, strSelection, selectionArgs, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                return result;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Writes only currentPhotoTimestamp for this id and leaves the columns that
     * updateMessageChannel manages untouched. An absent id updates nothing.
     */
    public static void updateCurrentPhotoTimestamp(Context context, long id, long timestamp) {
        _log(UCDBMessageChannel.class.getSimpleName(), "updateCurrentPhotoTimestamp...." + id + "," + timestamp);
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(FIELD_CURRENT_PHOTO_TIMESTAMP, timestamp);
                db.update(TABLE_MESSAGE_CHANNEL, values, UCDBMessageChannel.FIELD_ID + " = ?", new String[]{String.valueOf(id)});
            } finally {
                closeDb(db);
            }
        }
    }
}
