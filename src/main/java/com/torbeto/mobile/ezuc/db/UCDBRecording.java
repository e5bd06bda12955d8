/*
 * Caches call recording records in a table keyed by contact log id, building rows from JSON
 * documents and reading them back as SysRecordingItem beans. addRecording and updateRecording both
 * turn the document into column values through createContentValues and catch any failure, logging
 * it as a warning. The lookup and delete-all methods let exceptions propagate. Each method locks
 * the helper from UCDBHelper.getDB, opens the database, runs one statement and closes it in
 * finally.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.bean.SysRecordingItem;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class UCDBRecording extends UCDBBase {

    public static final String TABLE_RECORDING_DOC = "Recording";
    public static final String KEY_RECORDING_RECORD_ID = "recordId";
    public static final String KEY_RECORDING_RECORD_SITE_ID = "recordSiteId";
    public static final String KEY_RECORDING_CONTACT_LOG_ID = "contactLogId";
    public static final String KEY_RECORDING_UNIQUE_ID = "uniqueId";
    public static final String KEY_RECORDING_START = "start";
    public static final String KEY_RECORDING_ANSWER = "answer";
    public static final String KEY_RECORDING_END = "end";
    public static final String KEY_RECORDING_DIAL_RESULT = "dialResult";
    public static final String KEY_RECORDING_CALL_TYPE = "callType";
    public static final String KEY_RECORDING_FILE_SIZE = "fileSize";
    public static final String KEY_RECORDING_SRC_TYPE = "srcType";
    public static final String KEY_RECORDING_SRC_EXT = "srcExt";
    public static final String KEY_RECORDING_SRC_DB_ID = "srcDbid";
    public static final String KEY_RECORDING_DST_TYPE = "dstType";
    public static final String KEY_RECORDING_DST_EXT = "dstExt";
    public static final String KEY_RECORDING_DST_DB_ID = "dstDbid";
    public static final String KEY_RECORDING_ENCODED_RECORD_KEY = "encodedRecordKey";
    /**
     * Lists every column of the table, 17 in all, in an order that differs from the CREATE TABLE
     * order, so positions in a cursor built from this array follow the array, not the DDL.
     */
    public static final String[] selectColumns = {
            KEY_RECORDING_RECORD_ID,
            KEY_RECORDING_RECORD_SITE_ID,
            KEY_RECORDING_CONTACT_LOG_ID,
            KEY_RECORDING_UNIQUE_ID,
            KEY_RECORDING_START,
            KEY_RECORDING_ANSWER,
            KEY_RECORDING_END,
            KEY_RECORDING_DIAL_RESULT,
            KEY_RECORDING_CALL_TYPE,
            KEY_RECORDING_FILE_SIZE,
            KEY_RECORDING_SRC_TYPE,
            KEY_RECORDING_SRC_EXT,
            KEY_RECORDING_SRC_DB_ID,
            KEY_RECORDING_DST_TYPE,
            KEY_RECORDING_DST_EXT,
            KEY_RECORDING_DST_DB_ID,
            KEY_RECORDING_ENCODED_RECORD_KEY
    };

    /**
     * Drops and rebuilds the table, so existing rows are lost. contactLogId is the primary key,
     * allowing one row per contact log id. The start, answer and end times are stored as text,
     * matching the strings that createContentValues reads.
     */
    public static void createRecordingTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDING_DOC);
        String CREATE_RECORDING =
                "CREATE TABLE " + TABLE_RECORDING_DOC + "("
                        + KEY_RECORDING_CONTACT_LOG_ID + " INTEGER PRIMARY KEY IDENTITY, "
                        + KEY_RECORDING_RECORD_ID + " INTEGER, "
                        + KEY_RECORDING_RECORD_SITE_ID + " INTEGER, "
                        + KEY_RECORDING_UNIQUE_ID + " LONGVARCHAR, "
                        + KEY_RECORDING_START + " LONGVARCHAR, "
                        + KEY_RECORDING_ANSWER + " LONGVARCHAR, "
                        + KEY_RECORDING_END + " LONGVARCHAR, "
                        + KEY_RECORDING_DIAL_RESULT + " INTEGER, "
                        + KEY_RECORDING_CALL_TYPE + " INTEGER, "
                        + KEY_RECORDING_FILE_SIZE + " INTEGER, "
                        + KEY_RECORDING_SRC_TYPE + " LONGVARCHAR, "
                        + KEY_RECORDING_SRC_EXT + " LONGVARCHAR, "
                        + KEY_RECORDING_SRC_DB_ID + " INTEGER, "
                        + KEY_RECORDING_DST_TYPE + " LONGVARCHAR, "
                        + KEY_RECORDING_DST_EXT + " LONGVARCHAR, "
                        + KEY_RECORDING_DST_DB_ID + " INTEGER, "
                        + KEY_RECORDING_ENCODED_RECORD_KEY + " LONGVARCHAR)";
        db.execSQL(CREATE_RECORDING);
    }

    /**
     * Inserts one row from the JSON document. A missing key, a duplicate contactLogId or any other
     * Throwable is caught and logged, so the caller gets no sign that nothing was stored.
     */
    public static void addRecording(final Context context, JSONObject doc) {
        _log(UCDBRecording.class.getSimpleName(), "addRecording");
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                db.insert(TABLE_RECORDING_DOC, null, createContentValues(doc));
            } catch (Throwable t) {
                Log.w(UCDBRecording.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Replaces every column of the row keyed by contactLogId, including contactLogId itself, which
     * takes the document's value. For example, updating key 5 with a document whose contactLogId
     * is 7 moves the row to key 7. No row is added when the key is absent, and failures are logged
     * rather than thrown.
     */
    public static void updateRecording(final Context context, Long contactLogId, JSONObject doc) {
        _log(UCDBRecording.class.getSimpleName(), "updateRecording");
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                db.update(TABLE_RECORDING_DOC, createContentValues(doc), KEY_RECORDING_CONTACT_LOG_ID + " = ?", new String[]{String.valueOf(contactLogId)});
            } catch (Throwable t) {
                Log.w(UCDBRecording.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Reads 17 JSON fields, each with a getter that throws JSONException when its key is missing
     * or its value cannot be converted, so one bad field aborts the whole row. The JSON keys match
     * the column names except for the times: startTime, answerTime and endTime go to start, answer
     * and end.
     */
    public static ContentValues createContentValues(JSONObject doc) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(KEY_RECORDING_CONTACT_LOG_ID, doc.getLong("contactLogId"));
        values.put(KEY_RECORDING_RECORD_ID, doc.getLong("recordId"));
        values.put(KEY_RECORDING_RECORD_SITE_ID, doc.getLong("recordSiteId"));

        values.put(KEY_RECORDING_UNIQUE_ID, doc.getString("uniqueId"));
        values.put(KEY_RECORDING_ENCODED_RECORD_KEY, doc.getString("encodedRecordKey"));
        values.put(KEY_RECORDING_START, doc.getString("startTime"));
        values.put(KEY_RECORDING_ANSWER, doc.getString("answerTime"));
        values.put(KEY_RECORDING_END, doc.getString("endTime"));
        // dialResult, callType, srcDbid and dstDbid are read as int, while fileSize and the three
        // ids above are read as long.
        values.put(KEY_RECORDING_DIAL_RESULT, doc.getInt("dialResult"));
        values.put(KEY_RECORDING_CALL_TYPE, doc.getInt("callType"));
        values.put(KEY_RECORDING_FILE_SIZE, doc.getLong("fileSize"));
        values.put(KEY_RECORDING_SRC_TYPE, doc.getString("srcType"));
        values.put(KEY_RECORDING_SRC_EXT, doc.getString("srcExt"));
        values.put(KEY_RECORDING_SRC_DB_ID, doc.getInt("srcDbid"));
        values.put(KEY_RECORDING_DST_TYPE, doc.getString("dstType"));
        values.put(KEY_RECORDING_DST_EXT, doc.getString("dstExt"));
        values.put(KEY_RECORDING_DST_DB_ID, doc.getInt("dstDbid"));

        return values;
    }

    /**
     * Reads only the encoded record key, record site id and file size, which is enough to fill a
     * SysRecordingItem, and returns null when no row has this key. A null contactLogId throws at
     * toString before the query runs. The return inside try still runs the finally, so the cursor
     * and database are closed.
     */
    public static SysRecordingItem getRecordingInfoByContactLogId(Context context, Long contactLogId) {
        _log(UCDBRecording.class.getSimpleName(), "getRecordingInfoByContactLogId....");
        Cursor cursor = null;
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getReadableDatabase();
                cursor = db.query(TABLE_RECORDING_DOC, new String[]{KEY_RECORDING_ENCODED_RECORD_KEY, KEY_RECORDING_RECORD_SITE_ID, KEY_RECORDING_FILE_SIZE}, KEY_RECORDING_CONTACT_LOG_ID + "=?",
                        new String[]{contactLogId.toString()}, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    SysRecordingItem recordingItem = new SysRecordingItem();
                    recordingItem.setEncodedRecordKey(cursor.getString(0));
                    recordingItem.setRecordSiteId(cursor.getLong(1));
                    recordingItem.setFileSize(cursor.getLong(2));
                    return recordingItem;
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
        return null;
    }

    /**
     * Deletes every row but keeps the table; unlike add and update, errors here are not caught.
     */
    public static void deleteAllRecording(final Context context) {
        _log(UCDBRecording.class.getSimpleName(), "deleteAllRecording....");
        final UCDBHelper objUCDBHelper = UCDBHelper.getDB(context);
        synchronized (objUCDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = objUCDBHelper.getWritableDatabase();
                db.delete(TABLE_RECORDING_DOC, null, null);
            } finally {
                closeDb(db);
            }
        }
    }
}
