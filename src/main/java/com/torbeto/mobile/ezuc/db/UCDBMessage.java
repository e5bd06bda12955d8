/*
 * Stores chat history in one Message table and answers every read, count, search and update on it.
 * Insert paths turn a MsgBean, FileBean or NoticeBean into a ContentValues row through the
 * create*Values builders; the addIncoming* and addNoticeMessage paths first count rows with the
 * same key fields and return -1 on a duplicate. Most lookups are keyed by chatMsgId (the packet
 * id), chatEventId/syncEventId or the row id, and rows are turned back into beans through
 * ChatDataHelper.setMsgValue. Reads that list a conversation leave out recalled rows (isRecalled =
 * 0) and, per room, message types 231 to 234 when PreferencesUtil says they are hidden. Every
 * database call locks the shared UCDBHelper object, opens a database, runs one or a few statements
 * and closes the cursor and database in a finally block, so no connection or cursor outlives a
 * call.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.ExternalCallMessage;
import com.torbeto.mobile.ezuc.bean.FileBean;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageHeader;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.MsgKey;
import com.torbeto.mobile.ezuc.bean.MsgState;
import com.torbeto.mobile.ezuc.bean.NoticeBean;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Has only static methods, so callers never hold an instance. Every method that touches the
 * database follows the same pattern: get the helper for the context, synchronize on it, open a
 * readable or writable database, and release the cursor and database through closeCursor and
 * closeDb in finally. That lock is what stops two of these methods from running statements on the
 * same helper at the same time, so new methods should keep it.
 */
public class UCDBMessage extends UCDBBase {

    /**
     * Name of the table that every method reads or writes. Several statements below spell the name
     * out as "Message" inside their SQL text (getOldestEventId, getLastMsgMap, findPosition and
     * both findContent methods), so renaming the table means editing those strings too.
     */
    public static final String TABLE_MESSAGE = "Message";

    /**
     * Drops any existing Message table before creating it, so every stored message is lost; this
     * is meant for creating or rebuilding the schema, not for routine startup.
     */
    public static void createChatMessageTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        // The numeric flags default to 0 and phoneMergeFlag to 1. None of the insert builders
        // below set isRecalled or phoneMergeFlag, so a new row always starts as not recalled with
        // phoneMergeFlag 1. chatMsgId and toJid have no default and stay NULL when a builder
        // leaves them out.
        String CREATE_CHAT_MESSAGE = "CREATE TABLE " + TABLE_MESSAGE + "(" +
                // id is primary key
                "id INTEGER PRIMARY KEY IDENTITY," +
                "chatRoomId LONGVARCHAR," +
                "chatMsgId LONGVARCHAR," +
                "status LONGVARCHAR," +
                "fromJid LONGVARCHAR," +
                "toJid LONGVARCHAR," +
                "content LONGVARCHAR," +
                "contentType LONGVARCHAR," +
                "timeZone LONGVARCHAR," +
                "fileName LONGVARCHAR," +
                "fileSize NUMERIC DEFAULT 0," +
                "fileLocalPath LONGVARCHAR," +
                "fileDownloadURL LONGVARCHAR," +
                "createTime NUMERIC," +
                "serverTime NUMERIC," +
                "msg_type INTEGER," +
                "playstatus INTEGER DEFAULT 0," +
                "isListen INTEGER DEFAULT 0," +
                "duration NUMERIC DEFAULT 0," +
                "noticeContent LONGVARCHAR, " +
                "noticeThumbnail LONGVARCHAR, " +
                "chatEventId NUMERIC, " +
                "syncEventId NUMERIC," +
                "readCount INTEGER DEFAULT 0, " +
                "readerList LONGVARCHAR, " +
                "atMe INTEGER DEFAULT 0, " +
                "extraProps LONGVARCHAR, " +
                "lazyContent INTEGER DEFAULT 0, " +
                "phoneNumber LONGVARCHAR, " +
                "phoneMergeFlag INTEGER DEFAULT 1, " +
                "isRecalled INTEGER DEFAULT 0, " +
                "isOutboundTrunk INTEGER DEFAULT 0, " +
                "mimeType LONGVARCHAR, " +
                "extraText LONGVARCHAR, " +
                "contactRecordId NUMERIC DEFAULT 0, " +
                "title LONGVARCHAR " +
                ")";

        db.execSQL(CREATE_CHAT_MESSAGE);
    }

    /**
     * Builds the column values for a text-type row. serverTime comes from the caller, which is
     * what every list, page and "last message" query sorts on, while createTime is always the
     * wall-clock time at build time. contentType is always TEXT here whatever msgType the bean
     * has; the message kind that the queries filter on lives in msg_type.
     */
    public static ContentValues createAddMsgValues(MsgBean msg, long serverReceiveTime) {
        ContentValues values = new ContentValues();
        values.put("chatRoomId", msg.getChatRoomId());
        // A null or blank packet id leaves chatMsgId NULL. Since "chatMsgId=?" never matches NULL
        // in SQL, such a row cannot be found, updated, recalled or deleted by any of the packet-id
        // methods, only by row id, room or event id.
        if (msg.getPacketId() != null && !"".equals(msg.getPacketId().trim())) {
            values.put("chatMsgId", msg.getPacketId());
        }
        values.put("status", msg.getStatus());
        values.put("fromJid", msg.getFromJid());
        // A blank recipient leaves toJid NULL, so the five-field duplicate check in
        // addIncomingMessage and the four-field isMessageExist cannot match this row by toJid
        // later.
        if (msg.getToJid() != null && !"".equals(msg.getToJid().trim())) {
            values.put("toJid", msg.getToJid());
        }
        values.put("content", msg.getContent());
        values.put("contentType", Message.ContentType.TEXT.name());
        values.put("timeZone", TimeZone.getDefault().getID());
        values.put("createTime", System.currentTimeMillis());
        values.put("serverTime", serverReceiveTime);
        values.put("msg_type", msg.getMsgType());
        // Booleans are stored as 0/1. playstatus holds the read flag and isListen the played flag;
        // all unread counts test playstatus = 0 and findNextNoPlayedAudioMsg tests isListen = 0.
        values.put("playstatus", msg.isRead() ? 1 : 0);
        values.put("isListen", msg.isPlayed() ? 1 : 0);
        values.put("duration", msg.getDuration());
        values.put("chatEventId", msg.getChatEventId());
        values.put("syncEventId", msg.getSyncEventId());
        values.put("readCount", msg.getReadCount());
        values.put("readerList", msg.getReaderList());
        // atMe is set to 1 only when the bean says the message mentions the user;
        // hasMeCountForAllRooms counts unread rows where it is 1.
        values.put("atMe", msg.isAtMe() ? 1 : 0);
        values.put("extraProps", msg.getProps());
        values.put("lazyContent", msg.isLazy() ? 1 : 0);
        values.put("phoneNumber", msg.getPhoneNumber());
        // isOutboundTrunk is read back by handleDataTypeFuzzy, which, with fuzzy matching on,
        // keeps msg_type 13 and 1006 rows only when this flag is 0.
        values.put("isOutboundTrunk", msg.isOutboundTrunk() ? 1 : 0);
        // contactRecordId is the key that getExternalCallMsg and the contactRecordId variants of
        // findExternalCallMsgList use, and the join key to the Recording table's contactLogId.
        values.put("contactRecordId", msg.getContactLogId());
        values.put("title", msg.getTitle());

        return values;
    }

    /**
     * Same layout as createAddMsgValues but with contentType FILE, the file columns, mimeType and
     * extraText. atMe is always 0 for files, and phoneNumber, isOutboundTrunk, contactRecordId and
     * title are not set, so they take their column defaults (0 or NULL).
     */
    public static ContentValues createAddFileValues(FileBean file, long serverReceiveTime) {
        ContentValues values = new ContentValues();
        values.put("chatRoomId", file.getChatRoomId());
        if (file.getPacketId() != null && !"".equals(file.getPacketId().trim())) {
            values.put("chatMsgId", file.getPacketId());
        }
        values.put("status", file.getStatus());
        values.put("fromJid", file.getFromJid());
        if (file.getToJid() != null && !"".equals(file.getToJid().trim())) {
            values.put("toJid", file.getToJid());
        }
        // For files the content column gets the bean's file content value, which the content
        // search in getContentCond reads only for msg_type 0, 8 and 9 rows.
        values.put("content", file.getFileContent());
        values.put("contentType", Message.ContentType.FILE.name());
        values.put("fileName", file.getFileName());
        values.put("fileSize", file.getFileSize());
        values.put("fileLocalPath", file.getFileLocalPath());
        values.put("fileDownloadURL", file.getFileDownloadURL());
        values.put("timeZone", TimeZone.getDefault().getID());
        values.put("createTime", System.currentTimeMillis());
        values.put("serverTime", serverReceiveTime);
        values.put("msg_type", file.getMsgType());
        values.put("playstatus", file.isRead() ? 1 : 0);
        values.put("isListen", file.isPlayed() ? 1 : 0);
        values.put("duration", file.getDuration());
        values.put("chatEventId", file.getChatEventId());
        values.put("syncEventId", file.getSyncEventId());
        values.put("readCount", file.getReadCount());
        values.put("readerList", file.getReaderList());
        values.put("atMe", 0);
        values.put("extraProps", file.getProps());
        values.put("lazyContent", file.isLazy() ? 1 : 0);
        values.put("mimeType", file.getMimeType());
        // extraText is one of the columns searched by getContentCond, for msg_type 4, 5 and 11.
        values.put("extraText", file.getExtraText());

        return values;
    }

    /**
     * Every notice goes into the same fixed room, with that same JID as sender, and gets msg_type
     * 99. It has no toJid, readCount and atMe are always 0, and syncEventId is -1.
     * addNoticeMessage's duplicate check relies on these fixed room and sender values.
     */
    public static ContentValues createNoticeValues(NoticeBean notice, long serverReceiveTime) {
        ContentValues values = new ContentValues();
        values.put("chatRoomId", "bc_announcer_torbeto@torbeto.com");
        if (notice.getPacketId() != null && !"".equals(notice.getPacketId().trim())) {
            values.put("chatMsgId", notice.getPacketId());
        }
        values.put("status", notice.getStatus());
        values.put("fromJid", "bc_announcer_torbeto@torbeto.com");
        // The notice subject goes into content and the body into noticeContent, so lists that show
        // content see the subject.
        values.put("content", notice.getSubject());
        values.put("lazyContent", notice.isLazy() ? 1 : 0);

        values.put("contentType", Message.ContentType.TEXT.name());
        values.put("timeZone", TimeZone.getDefault().getID());
        values.put("createTime", System.currentTimeMillis());
        values.put("serverTime", serverReceiveTime);
        values.put("msg_type", 99);
        // The duration column receives the notice's file size, not a play length; code reading a
        // notice row back must take its size from duration.
        values.put("duration", notice.getFileSize());
        values.put("fileName", notice.getFileName());
        values.put("fileDownloadURL", notice.getFileDownloadURL());
        values.put("noticeContent", notice.getContent());
        values.put("noticeThumbnail", notice.getThumbnail());
        values.put("chatEventId", notice.getChatEventId());
        // A syncEventId of -1 keeps notices out of every query that requires syncEventId > 0, such
        // as the second half of findMsgsEventIdList.
        values.put("syncEventId", -1);
        values.put("playstatus", notice.isRead() ? 1 : 0);
        values.put("isListen", notice.isPlayed() ? 1 : 0);
        values.put("readCount", 0);
        values.put("atMe", 0);

        return values;
    }

    public static long convertTimestampToLocal(long serverReceiveTime) {
        Calendar ucCalendar = Calendar.getInstance();
        ucCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        ucCalendar.setTimeInMillis(serverReceiveTime);
        ucCalendar.setTimeZone(TimeZone.getDefault());
        return ucCalendar.getTimeInMillis();
    }

    /**
     * Chooses the serverTime stored for an incoming row. Old events (history being replayed) keep
     * the timestamp passed in, while live events are stamped with the current clock. For example,
     * a live message whose server time is two hours old is stored with now, so it sorts as the
     * newest message in its room.
     */
    private static long calculateMsgTime(long newMsgTimestamp, boolean isOldEvent) {
        if (isOldEvent) {
            return newMsgTimestamp;
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Inserts a message stamped with the current time and no duplicate check. A blank chat room id
     * returns -1 before the database is opened. Otherwise it returns the id that insert gives
     * back.
     */
    public static long newCurrentMessage(Context ctx, MsgBean newMsg) {
        _log(UCDBMessage.class.getSimpleName(), "addMessage...." + newMsg);
        if (TextUtils.isBlank(newMsg.getChatRoomId())) {
            return -1;
        }
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        // Locking the helper object serializes this method against every other method here, since
        // they all lock the same helper for the context.
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                long currentTime = System.currentTimeMillis();
                long id = db.insert(TABLE_MESSAGE, null, createAddMsgValues(newMsg, currentTime));
                return id;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Unlike addIncomingMessage this does not check for an existing copy, so calling it twice for
     * the same packet stores two rows.
     */
    public static long addMessage(Context ctx, MsgBean newMsg, long serverReceiveTime, boolean isOldEvent) {
        _log(UCDBMessage.class.getSimpleName(), "addMessage...." + newMsg + "," + serverReceiveTime);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                // The server time goes through convertTimestampToLocal first and then
                // calculateMsgTime, which keeps that value only when isOldEvent is true.
                long newMsgTimestamp = calculateMsgTime(convertTimestampToLocal(serverReceiveTime), isOldEvent);
                long id = db.insert(TABLE_MESSAGE, null, createAddMsgValues(newMsg, newMsgTimestamp));
                return id;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * File insert stamped with the current time and no duplicate check; returns the insert's id.
     */
    public static long addFile(Context ctx, FileBean newFile) {
        _log(UCDBMessage.class.getSimpleName(), "addFile...." + newFile);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                long currentTime = System.currentTimeMillis();
                long id = db.insert(TABLE_MESSAGE, null, createAddFileValues(newFile, currentTime));
                return id;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * File insert with the same time rule as addMessage: the server time is kept for old events
     * and replaced by the clock for live ones. There is no duplicate check here either.
     */
    public static long addFile(Context ctx, FileBean newFile, long serverReceiveTime, boolean isOldEvent) {
        _log(UCDBMessage.class.getSimpleName(), "addFile...." + newFile + "," + serverReceiveTime + "," + isOldEvent);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                long newMsgTimestamp = calculateMsgTime(convertTimestampToLocal(serverReceiveTime), isOldEvent);
                long id = db.insert(TABLE_MESSAGE, null, createAddFileValues(newFile, newMsgTimestamp));
                return id;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * 判斷訊息是否重覆
     *
     * @param packetId
     * @return
     */
    public static boolean isMessageExist(Context ctx, String packetId) {
        // True when any row in any room has this chatMsgId, whatever its status or sender.
        _log(UCDBMessage.class.getSimpleName(), "isMessageExist 1 ..." + packetId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getReadableDatabase();

                long i = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE, "chatMsgId=?",
                        new String[]{packetId});
                return (i > 0);
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Stricter check: the row must match packet id, room, sender and recipient all at once. A row
     * whose toJid was stored as NULL (blank at insert) never matches.
     */
    public static boolean isMessageExist(Context ctx, String chatRoomId, String packetId,
                                         String fromJid, String toJid) {
        _log(UCDBMessage.class.getSimpleName(), "isMessageExist 2 ..." + chatRoomId + "," + packetId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();

                long i = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
                        "chatMsgId=? AND chatRoomId=? AND fromJid=? AND toJid=?",
                        new String[]{packetId, chatRoomId, fromJid, toJid});
                return (i > 0);
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Updates every row whose chatEventId equals the argument, not just one. Setting lazyContent
     * to 0 marks the row's content as filled in.
     */
    public static void updateMessageContent(Context ctx, long chatEventId, String content) {
        _log(UCDBMessage.class.getSimpleName(), "updateMessageContent...." + chatEventId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("content", content);
                values.put("lazyContent", 0);
                db.update(TABLE_MESSAGE, values, "chatEventId=?",
                        new String[]{String.valueOf(chatEventId)});
            } finally {
                closeDb(db);

            }
        }
    }

    /**
     * Same update shape as updateMessageContent, for the notice thumbnail: matched by chatEventId
     * and lazyContent cleared.
     */
    public static void updateNoticeThumbnail(Context ctx, long chatEventId, String thumbnail) {
        _log(UCDBMessage.class.getSimpleName(), "updateNoticeThumbnail...." + chatEventId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("noticeThumbnail", thumbnail);
                values.put("lazyContent", 0);
                db.update(TABLE_MESSAGE, values, "chatEventId=?",
                        new String[]{String.valueOf(chatEventId)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * addNoticeMessage
     *
     * @param notice
     * @return id
     */
    public static long addNoticeMessage(Context ctx, NoticeBean notice, long serverReceiveTime, boolean isOldEvent) {
        // Inserts a notice unless one already exists with the same packet id, the fixed announcer
        // room and sender, and the same status. Returns -1 for a duplicate, otherwise the new row
        // id.
        _log(UCDBMessage.class.getSimpleName(), "addNoticeMessage...." + notice + "," + serverReceiveTime);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                // Status is part of the key, so the same packet id arriving with a different
                // status is inserted as a second row rather than treated as a duplicate.
                long i = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
                        "chatMsgId=? AND chatRoomId=? AND status=? AND fromJid=? ",
                        new String[]{notice.getPacketId(), "bc_announcer_torbeto@torbeto.com", notice.getStatus(),
                                "bc_announcer_torbeto@torbeto.com"});
                if (i > 0) {
                    return -1;
                }

                // The count and the insert run inside the same lock on the helper, so no other
                // method here can insert the same notice between the check and the insert.
                long newMsgTimestamp = calculateMsgTime(convertTimestampToLocal(serverReceiveTime), isOldEvent);
                long id = db.insert(TABLE_MESSAGE, null, createNoticeValues(notice, newMsgTimestamp));
                return id;
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Inserts an incoming message unless a row with the same packet id, room, status, sender and
     * recipient is already stored; returns -1 for such a duplicate and the new row id otherwise.
     */
    public static long addIncomingMessage(Context ctx, MsgBean msg, long serverReceiveTime, boolean isOldEvent) {
        _log(UCDBMessage.class.getSimpleName(), "addIncomingMessage...." + msg + "," + serverReceiveTime + "," + isOldEvent);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWritableDatabase();

                // All five fields must match to count as a duplicate. For example, packet P stored
                // with status "N" and then received again with status "E" is inserted as a new
                // row, because the status differs.
                long i = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
                        "chatMsgId=? AND chatRoomId=? AND status=? AND fromJid=? AND toJid=?",
                        new String[]{msg.getPacketId(), msg.getChatRoomId(), msg.getStatus(),
                                msg.getFromJid(), msg.getToJid()});
                if (i > 0) {
                    return -1;
                }

                // Time rule as in addMessage: old events keep the server time, live ones get the
                // current clock.
                long newMsgTimestamp = calculateMsgTime(convertTimestampToLocal(serverReceiveTime), isOldEvent);
                long id = db.insert(TABLE_MESSAGE, null, createAddMsgValues(msg, newMsgTimestamp));
                return id;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * @param file
     * @return id
     */
    public static long addIncomingFile(Context ctx, FileBean file, long serverReceiveTime, boolean isOldEvent) {
        // File counterpart of addIncomingMessage: the same five-field duplicate check and -1
        // result, then a row built by createAddFileValues.
        _log(UCDBMessage.class.getSimpleName(), "addIncomingFile...." + file + "," + serverReceiveTime + "," + isOldEvent);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWritableDatabase();

                long i = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
                        "chatMsgId=? AND chatRoomId=? AND status=? AND fromJid=? AND toJid=?",
                        new String[]{file.getPacketId(), file.getChatRoomId(), file.getStatus(),
                                file.getFromJid(), file.getToJid()});
                if (i > 0) {
                    return -1;
                }

                long newMsgTimestamp = calculateMsgTime(convertTimestampToLocal(serverReceiveTime), isOldEvent);
                long id = db.insert(TABLE_MESSAGE, null, createAddFileValues(file, newMsgTimestamp));
                return id;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * updateChatMsgReadCountInfo
     *
     * @param packetId
     * @param readCount
     * @param readerList
     */
    public static void updateChatMsgReadCountInfo(Context ctx, String packetId,
                                                  int readCount, String readerList) {
        // Only ever raises the stored read count. If a row for the packet already has a readCount
        // greater than or equal to the new one, nothing is written; otherwise readCount and
        // readerList are replaced with the values built by ChatDataHelper.
        _log(UCDBMessage.class.getSimpleName(), "updateChatMsgReadCountInfo...." + packetId + "," + readCount + "," + readerList);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWritableDatabase();
                cursor = db.query(TABLE_MESSAGE, new String[]{"readCount"},
                        "chatMsgId" + "=?", new String[]{packetId}, null, null, null);
                // Only the first matching row's readCount is compared, even if several rows share
                // the packet id.
                if (cursor != null && cursor.moveToFirst()) {
                    int readCountOld = cursor.getInt(0);
                    // Example: stored 3 and incoming 2 returns early, which keeps a late, smaller
                    // report from lowering the count; stored 3 and incoming 5 goes on to the
                    // update.
                    if (readCountOld >= readCount) {
                        return;
                    }
                }
                // When no row matches the packet id the update still runs and simply changes
                // nothing.
                db.update(TABLE_MESSAGE, ChatDataHelper.createUpdateMsgReadCountValues(readCount, readerList),
                        "chatMsgId" + "=?", new String[]{packetId});
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }


    /**
     * findChatRoomJidByPacketId
     *
     * @param packetId
     * @return
     */
    public static String findChatRoomJidByPacketId(Context ctx, String packetId) {
        // Returns the room of the first row with this packet id, or null when there is none.
        _log(UCDBMessage.class.getSimpleName(), "findChatRoomJidByPacketId...." + packetId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();

                cursor = db.query(TABLE_MESSAGE, new String[]{"chatRoomId"}, "chatMsgId =?", new String[]{packetId}, null, null, null, null);

                if ((cursor == null || !cursor.moveToFirst())) {
                    return null;
                }
                return cursor.getString(0);
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * updateChatMsgStatus
     *
     * @param packetId
     * @param status
     */
    public static void updateChatMsgStatus(Context ctx, String packetId, String status) {
        // Sets the status through ChatDataHelper on every row with this chatMsgId.
        _log(UCDBMessage.class.getSimpleName(), "updateChatMsgStatus ...." + packetId + "," + status);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                db.update(TABLE_MESSAGE, ChatDataHelper.createUpdateMsgValues(status),
                        "chatMsgId" + "=?", new String[]{packetId});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * updateChatMsgStatus
     *
     * @param packetId
     * @param status
     */
    public static void updateChatMsgStatus(Context ctx, String packetId, String status, String fileDownloadURL) {
        // Same as the two-argument status update, but ChatDataHelper's values also carry the
        // download URL.
        _log(UCDBMessage.class.getSimpleName(), "updateChatMsgStatus 3 ...." + packetId + "," + status);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                db.update(TABLE_MESSAGE, ChatDataHelper.createUpdateMsgValues(status, fileDownloadURL),
                        "chatMsgId" + "=?", new String[]{packetId});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * updateChatEventId
     *
     * @param packetId
     * @param chatEventId
     */
    public static void updateChatEventId(Context ctx, String packetId, long chatEventId) {
        // Writes the chat event id onto every row with this packet id; findMsgByEventId and the
        // unread-id queries use that column afterwards.
        _log(UCDBMessage.class.getSimpleName(), "updateChatMsgChatEventId...." + packetId + "," + chatEventId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                db.update(TABLE_MESSAGE, ChatDataHelper.createUpdateMsgChatEventValues(chatEventId),
                        "chatMsgId" + "=?", new String[]{packetId});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * updateSyncEventId
     *
     * @param packetId
     * @param syncEventId
     */
    public static void updateSyncEventId(Context ctx, String packetId, long syncEventId) {
        // Writes the sync event id onto every row with this packet id; findMsgByEventId matches on
        // either event id column.
        _log(UCDBMessage.class.getSimpleName(), "updateChatMsgSyncEventId...." + packetId + "," + syncEventId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                db.update(TABLE_MESSAGE, ChatDataHelper.createUpdateMsgSyncEventValues(syncEventId),
                        "chatMsgId" + "=?", new String[]{packetId});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Updates both event ids and the download URL in one statement for the rows with this packet
     * id; which columns ChatDataHelper writes is decided there.
     */
    public static void updateChatEventAndUrl(Context ctx, String packetId, Long chatEventId,
                                             Long syncChatEventId, String fileDownloadURL) {
        _log(UCDBMessage.class.getSimpleName(), "updateChatMsgStatus 3 ...." +
                "packetId:" + packetId +
                ", chatEventId:" + chatEventId +
                ", fileDownloadURL:" + fileDownloadURL);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.update(TABLE_MESSAGE, ChatDataHelper.createUpdateMsgValues(chatEventId,
                        syncChatEventId, fileDownloadURL), "chatMsgId" + "=?", new String[]{packetId});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Get ChatRoomIds which has messages.
     *
     * @return
     */
    public static List<String> findHasMsgChatRoomIds(Context ctx) {
        // Lists each room that has at least one non-recalled message, joined to ChatRoom so that
        // rooms of type 3 are left out. GROUP BY returns each room once, and a room whose messages
        // are all recalled is not listed. Returns an empty list when nothing matches.
        _log(UCDBMessage.class.getSimpleName(), "findHasMsgChatRoomIds....");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT M.");
        sql.append("chatRoomId");
        sql.append(" FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" M");
        sql.append(", ");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" != ");
        sql.append(3);
        sql.append(" AND M.");
        sql.append("isRecalled");
        sql.append(" = 0 ");
        sql.append(" GROUP BY M.chatRoomId");
        // No placeholders in this statement, so an empty argument array is bound.
        String[] selectionArgs = new String[0];
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                List<String> chatRoomIdList = new ArrayList<String>();
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String chatRoomId = cursor.getString(0);
                        chatRoomIdList.add(chatRoomId);
                    } while (cursor.moveToNext());
                }
                return chatRoomIdList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Same join and filters as findHasMsgChatRoomIds, narrowed to one room id bound as a
     * parameter; true only if that room has a non-recalled message and is not of type 3.
     */
    public static boolean findHasMsgChatRoomId(Context ctx, String jid) {
        _log(UCDBMessage.class.getSimpleName(), "findHasMsgChatRoomId....");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT M.");
        sql.append("chatRoomId");
        sql.append(" FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" M");
        sql.append(", ");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND R.");
        sql.append("chatRoomId");
        sql.append(" = ? ");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" != ");
        sql.append(3);
        sql.append(" AND M.");
        sql.append("isRecalled");
        sql.append(" = 0 ");
        sql.append(" GROUP BY M.chatRoomId");
        String[] selectionArgs = new String[]{jid};
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String chatRoomId = cursor.getString(0);
                        // The query already filters on this id, so any returned row satisfies this
                        // test; it only confirms the match.
                        if (chatRoomId.equals(jid)) {
                            return true;
                        }
                    } while (cursor.moveToNext());
                }
                return false;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Finds rooms with non-recalled messages whose room id matches the search key in any of five
     * ways: a contact's name or search fields, a deleted contact's names, a conference room's name
     * or prefixed room number, a chat room subject, or a participant contact's fields. Type 3
     * rooms are left out and each room appears once.
     */
    public static List<String> findHasMsgChatRoomIds(Context ctx, String searchKey) {
        _log(UCDBMessage.class.getSimpleName(), "findHasMsgChatRoomIds....searchKey:" + searchKey);
        // The prefix cannot be bound as a parameter here because it is concatenated into the
        // statement text; doubling single quotes keeps a quote inside it from ending the SQL
        // string.
        String meetmePrefix = OutboundPrefixManager.getMeetmePrefix(ctx);
        // escape quotes because the prefix is embedded as an SQL literal
        String escapedMeetmePrefix = meetmePrefix == null ? null : meetmePrefix.replace("'", "''");
        List<String> chatRoomIdList = new ArrayList<String>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT M.");
        sql.append("chatRoomId");
        sql.append(" FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" M");
        sql.append(", ");
        sql.append("ChatRoom");
        sql.append(" R");
        sql.append(" WHERE ");
        sql.append("M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND M.");
        sql.append("isRecalled");
        sql.append(" = 0 ");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" != ");
        sql.append(3);
        sql.append(" AND M.");
        sql.append("chatRoomId");
        sql.append(" IN (");
        sql.append(" SELECT ");
        sql.append("jid");
        sql.append(" ID FROM ");
        sql.append("Contact");
        sql.append(" WHERE (");
        // The app locale decides the column set. In the Taiwan locale the pinyin name column is
        // not searched, which changes how many placeholders the statement has.
        Locale locale = I18NUtil.getAppLocale();
        if (Locale.TAIWAN.equals(locale)) {
            sql.append("UPPER(").append("dispName").append(") like ?");
            sql.append(" OR UPPER(").append("deptForSearch").append(") LIKE ?");
            sql.append(" OR UPPER(").append("extForSearch").append(") LIKE ?");
        } else {
            sql.append("UPPER(").append("dispName").append(") like ?");
            sql.append(" OR UPPER(").append("dispNameForPinYin").append(") like ?");
            sql.append(" OR UPPER(").append("deptForSearch").append(") LIKE ?");
            sql.append(" OR UPPER(").append("extForSearch").append(") LIKE ?");
        }
        sql.append(")");
        sql.append(" UNION ");
        sql.append("SELECT ");
        sql.append("jid");
        sql.append(" ID FROM ");
        sql.append("DeletedJidContact");
        sql.append(" WHERE (");
        sql.append("UPPER(" + "otherName" + ") like ?");
        sql.append(" OR UPPER(" + "surName" + ") like ?");
        sql.append(" OR UPPER(" + "givenName" + ") like ?");
        sql.append(")");
        sql.append(" UNION ");
        sql.append("SELECT ");
        sql.append("chatRoomId");
        sql.append(" ID FROM ");
        sql.append("ConferenceRoom");
        sql.append(" WHERE (");
        sql.append("UPPER(" + "name" + ") like ?");
        // The room number is matched with the prefix in front of it, so a key typed with that
        // prefix can still match the room.
        sql.append(" OR ('" + escapedMeetmePrefix + "' || ").append("roomNo").append(") LIKE ?");
        sql.append(")");
        sql.append("UNION ");
        sql.append("SELECT ");
        sql.append("chatRoomId");
        sql.append(" ID FROM ");
        sql.append("ChatRoom");
        sql.append(" WHERE UPPER(").append("subject").append(") like ? ");
        sql.append("UNION ");
        // match conversation members
        sql.append("SELECT A.");
        sql.append("chatRoomId");
        sql.append(" ID FROM ");
        sql.append("ChatRoom");
        sql.append(" A, ");
        sql.append("ChatRoomParticipant");
        sql.append(" B, ");
        sql.append("Contact");
        sql.append(" C ");
        sql.append("WHERE (");
        if (Locale.TAIWAN.equals(locale)) {
            sql.append("UPPER(C.").append("dispName").append(") like ?");
            sql.append(" OR UPPER(C.").append("deptForSearch").append(") LIKE ?");
            sql.append(" OR UPPER(C.").append("extForSearch").append(") LIKE ?");
        } else {
            sql.append("UPPER(C.").append("dispName").append(") like ? ");
            sql.append("OR UPPER(C.").append("dispNameForPinYin").append(") like ?");
            sql.append(" OR UPPER(C.").append("deptForSearch").append(") LIKE ?");
            sql.append(" OR UPPER(C.").append("extForSearch").append(") LIKE ?");
        }
        sql.append(") AND B.").append("jid");
        sql.append(" = C.").append("jid");
        sql.append(" AND A.").append("chatRoomId");
        sql.append(" = B.").append("chatRoomId");
        sql.append(" GROUP BY A.").append("chatRoomId");
        sql.append(")");
        // The outer GROUP BY makes each room appear once, however many messages or search branches
        // matched it.
        sql.append(" GROUP BY M.chatRoomId");
        String[] data = null;
        // The key is upper-cased with Locale.US and every column is wrapped in UPPER(), which
        // makes the LIKE match case-insensitive for letters covered by both conversions.
        String upperSearchKey = searchKey.toUpperCase(Locale.US);
        // The number of arguments must equal the number of placeholders. Taiwan: Contact 3 +
        // DeletedJidContact 3 + ConferenceRoom 2 + ChatRoom 1 + participants 3 = 12; other locales
        // add a pinyin test in both contact parts, giving 4 + 3 + 2 + 1 + 4 = 14.
        if (Locale.TAIWAN.equals(locale)) {
            data = new String[]{"%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%",
                    "%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%",
                    "%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%",
                    "%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%"};
        } else {
            data = new String[]{"%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%",
                    "%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%",
                    "%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%",
                    "%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%",
                    "%" + upperSearchKey + "%", "%" + upperSearchKey + "%"};
        }
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), data);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String chatRoomId = cursor.getString(0);
                        chatRoomIdList.add(chatRoomId);
                    } while (cursor.moveToNext());
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
        return chatRoomIdList;
    }

    /**
     * findHasMsgExternalIds
     * <p>
     * 訊息搜尋功能的外部聯絡人搜尋方法
     *
     * @param ctx
     * @param searchKey
     * @return
     */
    public static List<String> findHasMsgExternalIds(Context ctx, String searchKey) {
        // Lists rooms with messages whose room id is an ExternalContact id followed by
        // "@externalcontact" and whose contact matches the key by name, company phone or
        // organization (plus the pinyin name outside Taiwan). The HAVING COUNT(*)>0 together with
        // GROUP BY returns each such room once. Recalled messages are not filtered out here.
        _log(UCDBMessage.class.getSimpleName(), "findHasMsgExternalIds....searchKey:" + searchKey);
        List<String> chatRoomIdList = new ArrayList<String>();
        StringBuilder selection = new StringBuilder();
        selection.append("chatRoomId");
        selection.append(" IN (SELECT (");
        selection.append("id");
        selection.append(" || '");
        selection.append("@externalcontact");
        selection.append("') FROM ");
        selection.append("ExternalContact");
        selection.append(" WHERE ");
        String[] args = null;
        String upperSearchKey = searchKey;
        // Only a non-blank key is trimmed and upper-cased, here with the default locale; a blank
        // key is used as given, so "%" plus blank plus "%" lets whitespace-only text match.
        if (TextUtils.isNotBlank(searchKey)) {
            upperSearchKey = searchKey.trim().toUpperCase();
        }
        Locale locale = I18NUtil.getAppLocale();
        if (Locale.TAIWAN.equals(locale)) {
            selection.append("(").append("UPPER(" + "name" + ") like ?");
            // Column names such as "comapnytel" must match the ExternalContact table exactly as
            // spelled.
            selection.append(" OR UPPER(" + "comapnytel" + ") LIKE ?");
            selection.append(" OR UPPER(" + "organization" + ") LIKE ?");
            selection.append(")");
            // Three placeholders in the Taiwan branch and four in the other, so the argument array
            // is built in the same branch as the SQL.
            args = new String[]{"%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%"};
        } else {
            selection.append("(").append("UPPER(" + "name" + ") like ?");
            selection.append(" OR UPPER(" + "nameForPinYin" + ") like ?");
            selection.append(" OR UPPER(" + "comapnytel" + ") LIKE ?");
            selection.append(" OR UPPER(" + "organization" + ") LIKE ?");
            selection.append(")");
            args = new String[]{"%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%", "%" + upperSearchKey + "%"};
        }
        selection.append(")");

        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, new String[]{"chatRoomId"}, selection.toString(),
                        args, "chatRoomId", "COUNT(*)>0", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String chatRoomId = cursor.getString(0);
                        chatRoomIdList.add(chatRoomId);
                    } while (cursor.moveToNext());
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }

        return chatRoomIdList;
    }

    /**
     * countNotReadMsg
     *
     * @param chatRoomId
     * @param myJid
     * @return
     */
    public static int countNotReadMsg(Context ctx, String chatRoomId, String myJid) {
        // Counts unread (playstatus 0), non-recalled messages in one room that were not sent by
        // myJid; returns 0 when the cursor gives no row.
        _log(UCDBMessage.class.getSimpleName(), "countNotReadMsg...." + chatRoomId);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" WHERE ");
        sql.append("chatRoomId");
        sql.append(" = ? AND ");
        sql.append("playstatus");
        sql.append(" = ? AND ");
        sql.append("isRecalled");
        sql.append(" = 0 AND ");
        sql.append("fromJid");
        sql.append(" != ? ");
        // The unread value "0" is bound as a string argument; the order must follow the
        // placeholders: room, playstatus, sender.
        String[] selectionArgs = {chatRoomId, "0", myJid};
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();

                int count = 0;
                cursor = db.rawQuery(sql.toString(), selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                return count;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Returns a map from room id to the unread, non-recalled count of messages not sent by myJid,
     * for the given rooms only. A room with no unread messages produces no row and so is missing
     * from the map, so callers should read a missing key as zero.
     */
    public static Map<String, Integer> countNotReadMsgForAllRooms(Context ctx, Set<String> jidList, String myJid) {
        _log(UCDBMessage.class.getSimpleName(), "countNotReadMsgForAllRooms....");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT chatRoomId, count(*) FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" WHERE ");
        sql.append("playstatus").append(" = ? ");
        sql.append(" AND ");
        sql.append("fromJid").append(" != ? ");
        sql.append(" AND ");
        sql.append("isRecalled").append(" = 0 ");
        sql.append(" AND ");
        // The room ids are not bound; jidsStrToQueryStr turns the set into text placed inside IN
        // (...).
        sql.append("chatRoomId").append(" IN (" + jidsStrToQueryStr(jidList) + ") ");

        sql.append(" GROUP BY chatRoomId");

        String[] selectionArgs = {"0", myJid};
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                Map<String, Integer> counts = new HashMap<String, Integer>();
                cursor = db.rawQuery(sql.toString(), selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(0);
                        int count = cursor.getInt(1);
                        counts.put(key, count);
                    } while (cursor.moveToNext());
                }

                return counts;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Per room, counts unread, non-recalled messages from others that have atMe = 1. As with the
     * unread map, rooms with no such messages have no entry.
     */
    public static Map<String, Integer> hasMeCountForAllRooms(Context ctx, Set<String> jidList, String myJid) {
        _log(UCDBMessage.class.getSimpleName(), "countNotReadMsgForAllRooms....");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT chatRoomId, count(*) FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" WHERE ");
        sql.append("playstatus").append(" = ? ");
        sql.append(" AND ");
        sql.append("fromJid").append(" != ? ");
        sql.append(" AND ");
        sql.append("atMe").append(" = ? ");
        sql.append("AND chatRoomId IN (" + jidsStrToQueryStr(jidList)).append(") ");
        sql.append(" AND ");
        sql.append("isRecalled").append(" = 0 ");
        sql.append(" GROUP BY chatRoomId");

        // Argument order follows the placeholders: playstatus "0", the sender to exclude, then
        // atMe "1".
        String[] selectionArgs = {"0", myJid, "1"};
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                Map<String, Integer> map = new HashMap<String, Integer>();
                cursor = db.rawQuery(sql.toString(), selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(0);
                        int count = cursor.getInt(1);
                        map.put(key, count);
                    } while (cursor.moveToNext());
                }
                return map;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Total unread, non-recalled messages from others across all rooms. There is no join with
     * ChatRoom, so type 3 rooms are counted too.
     */
    public static int countNoReadMsg(Context ctx, String myJid) {
        _log(UCDBMessage.class.getSimpleName(), "countNoReadMsg....");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" WHERE ");
        sql.append("playstatus");
        sql.append(" = ? AND ");
        sql.append("isRecalled");
        sql.append(" = 0 AND ");
        sql.append("fromJid");
        sql.append(" != ?");
        String[] selectionArgs = {"0", myJid};
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                int count = 0;
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }

                return count;
            } catch (Throwable t) {
                return 0;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Counts unread rows with msg_type 225 in every room; unlike the other unread counts it
     * filters neither by sender nor by isRecalled.
     */
    public static int getAllMissCallMsgCount(Context ctx) {
        _log(UCDBMessage.class.getSimpleName(), "getAllMissCallMsgCount");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = helper.getReadableDatabase();
                String countQuery = "SELECT count(*)" +
                        " FROM " + TABLE_MESSAGE +
                        " WHERE msg_type = 225" +
                        " AND playstatus = 0";

                cursor = db.rawQuery(countQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
            return 0;
        }
    }

    /**
     * Same count as getAllMissCallMsgCount limited to rows whose id is greater than checkMsgId;
     * passing 0 counts every row with a positive id.
     */
    public static int getMissCallMsgCountAfter(Context ctx, long checkMsgId) {
        _log(UCDBMessage.class.getSimpleName(), "getMissCallMsgCountAfter");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = helper.getReadableDatabase();
                String countQuery = "SELECT count(*)" +
                        " FROM " + TABLE_MESSAGE +
                        " WHERE msg_type = 225" +
                        " AND playstatus = 0" +
                        " AND " + TABLE_MESSAGE + ".id > ?";

                cursor = db.rawQuery(countQuery, new String[]{String.valueOf(checkMsgId)});
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
            return 0;
        }
    }

    /**
     * Returns the smallest positive chatEventId in the table. The aggregate always yields one row,
     * so the null result is reached only when the cursor is null or empty.
     */
    public static Long getOldestEventId(Context ctx) {
        _log(UCDBMessage.class.getSimpleName(), "getOldestEventId....");

        StringBuilder sql = new StringBuilder();
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        sql.append("SELECT MIN (" + "chatEventId" + ") ");
        sql.append("FROM Message ");
        sql.append("WHERE ");
        sql.append("chatEventId" + " IS NOT NULL AND " + "chatEventId" + " > 0");
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), null);
                if (cursor != null && cursor.moveToFirst()) {
                    long oldestEventId = cursor.getLong(0);
                    return oldestEventId;
                }

                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Counts unread messages not sent by myJid, in type 3 rooms, whose msg_type is one of
     * getCallTypeList's values. Recalled rows are not excluded.
     */
    public static int lastExternalCallUnread(Context ctx, String myJid) {
        List<Integer> callTypeList = getCallTypeList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" M, ");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND M.");
        sql.append("playstatus");
        sql.append(" = ? AND M.");
        sql.append("fromJid");
        sql.append(" != ? AND R.");
        sql.append("type");
        sql.append(" = ");
        sql.append(3);
        sql.append(" AND M.");
        sql.append("msg_type IN (");
        // Produces a comma list in list order, giving IN (221,223,222,225,1005,1006,12,13) with
        // the current getCallTypeList.
        for (int i = 0; i < callTypeList.size(); i++) {
            int typeToHide = callTypeList.get(i);
            if (i != 0) {
                sql.append(",");
            }
            sql.append(typeToHide);
        }
        sql.append(")");
        String[] selectionArgs = {"0", myJid};
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    return count;
                }

                return 0;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * 根據 contactRecordId 查詢 msg
     *
     * @param ctx
     * @param contactRecordId
     * @return
     */
    public static ExternalCallMessage getExternalCallMsg(Context ctx, Long contactRecordId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        int ii = 0;
        for (String key : ChatDataHelper.msgSelectColumns) {
            if (ii != 0) {
                sql.append(",");
            }
            sql.append("M.").append(key);
            ii++;
        }
        // The three REC columns are appended after all of ChatDataHelper.msgSelectColumns, so
        // their cursor positions depend on that array's length.
        sql.append(", REC.recordSiteId");
        sql.append(", REC.encodedRecordKey");
        sql.append(", REC.fileSize");
        sql.append(" FROM ");
        sql.append(UCDBMessage.TABLE_MESSAGE);
        sql.append(" M").append(" LEFT OUTER JOIN ").append("Recording");
        sql.append(" REC on M.contactRecordId = REC.contactLogId");
        sql.append(",");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" = ");
        sql.append(3);
        sql.append(" AND M.").append("contactRecordId").append(" = ?");

        List<String> selectList = new ArrayList<String>();
        selectList.add(contactRecordId.toString());

        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectList.toArray(new String[selectList.size()]));
                if (cursor != null && cursor.moveToFirst()) {
                    ExternalCallMessage msg = new ExternalCallMessage();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    // Index 34 is the first REC column only while msgSelectColumns has exactly 34
                    // entries; adding or removing a message column means changing this index in
                    // all four places that use it.
                    int startIndex = 34;
                    msg.setRecordSiteId(cursor.getLong(startIndex++));
                    msg.setEncodedRecordKey(cursor.getString(startIndex++));
                    msg.setFileSize(cursor.getLong(startIndex++));
                    return msg;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Pages through call messages in type 3 rooms, newest serverTime first, filtered by call types
     * (see handleDataTypeFuzzy), an optional time range and an optional phone number fragment.
     * Each result carries its recording site id, key and size when a Recording row exists.
     */
    public static List<ExternalCallMessage> findExternalCallMsgList(Context ctx, List<Integer> callTypeList, String number,
                                                                    Date startTime, Date endTime, int pageIndex, int pageSize) {
        List<ExternalCallMessage> msgList = new ArrayList<ExternalCallMessage>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        //select column
        int ii = 0;
        for (String key : ChatDataHelper.msgSelectColumns) {
            if (ii != 0) {
                sql.append(",");
            }
            sql.append("M.").append(key);
            ii++;
        }
        sql.append(", REC.recordSiteId");
        sql.append(", REC.encodedRecordKey");
        sql.append(", REC.fileSize");
        sql.append(" FROM ");
        sql.append(UCDBMessage.TABLE_MESSAGE);
        sql.append(" M").append(" LEFT OUTER JOIN ").append("Recording");
        sql.append(" REC on M.contactRecordId = REC.contactLogId");
        sql.append(",");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" = ");
        sql.append(3);
        // Appends the type condition, whose form depends on whether a number was given.
        handleDataTypeFuzzy(callTypeList, number, sql);

        // time and number
        List<String> selectList = new ArrayList<String>();
        // Each optional filter appends its placeholder and its argument together, which keeps the
        // argument list in step with the SQL. Both bounds are inclusive and compared with
        // serverTime in milliseconds.
        if (startTime != null) {
            sql.append(" AND M.").append("serverTime").append(" >= ? ");
            selectList.add(String.valueOf(startTime.getTime()));
        }
        if (endTime != null) {
            sql.append(" AND M.").append("serverTime").append(" <= ? ");
            selectList.add(String.valueOf(endTime.getTime()));
        }
        // The trimmed number is matched anywhere in phoneNumber, e.g. "123" matches "0212345".
        if (TextUtils.isNotBlank(number)) {
            sql.append(" AND M.").append("phoneNumber").append(" like ? ");
            selectList.add("%" + number.trim() + "%");
        }
        sql.append(" ORDER BY M.serverTime DESC");
        // pageIndex counts from 1: pageIndex 3 with pageSize 20 gives OFFSET 40 LIMIT 20, rows 41
        // to 60. A pageIndex of 1 gives OFFSET 0.
        sql.append(" OFFSET " + (pageSize * (pageIndex - 1)));
        sql.append(" LIMIT " + pageSize);

        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectList.toArray(new String[selectList.size()]));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ExternalCallMessage msg = new ExternalCallMessage();
                        ChatDataHelper.setMsgValue(cursor, msg);
                        int startIndex = 34;
                        msg.setRecordSiteId(cursor.getLong(startIndex++));
                        msg.setEncodedRecordKey(cursor.getString(startIndex++));
                        msg.setFileSize(cursor.getLong(startIndex++));
                        msgList.add(msg);
                    } while (cursor.moveToNext());
                }
                return msgList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Counts the rows that findExternalCallMsgList would page through, using the same type, time
     * and number filters but no ordering or paging, so both must be changed together to keep page
     * counts right.
     */
    public static int countExternalCallMsgList(Context ctx, List<Integer> callTypeList, String number,
                                               Date startTime, Date endTime) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" M, ");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" = ");
        sql.append(3);
        handleDataTypeFuzzy(callTypeList, number, sql);

        // time and number
        List<String> selectList = new ArrayList<String>();
        if (startTime != null) {
            sql.append(" AND M.").append("serverTime").append(" >= ? ");
            selectList.add(String.valueOf(startTime.getTime()));
        }
        if (endTime != null) {
            sql.append(" AND M.").append("serverTime").append(" <= ? ");
            selectList.add(String.valueOf(endTime.getTime()));
        }
        if (TextUtils.isNotBlank(number)) {
            sql.append(" AND M.").append("phoneNumber").append(" like ? ");
            selectList.add("%" + number.trim() + "%");
        }
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectList.toArray(new String[selectList.size()]));
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
                return 0;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Pages through messages with one contactRecordId in type 3 rooms, newest first, with the same
     * paging arithmetic and REC column reading as the filtered variant.
     */
    public static List<ExternalCallMessage> findExternalCallMsgList(Context ctx, long contactRecordId, int pageIndex, int pageSize) {
        List<ExternalCallMessage> msgList = new ArrayList<ExternalCallMessage>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        //select column
        int ii = 0;
        for (String key : ChatDataHelper.msgSelectColumns) {
            if (ii != 0) {
                sql.append(",");
            }
            sql.append("M.").append(key);
            ii++;
        }
        sql.append(", REC.recordSiteId");
        sql.append(", REC.encodedRecordKey");
        sql.append(", REC.fileSize");
        sql.append(" FROM ");
        sql.append(UCDBMessage.TABLE_MESSAGE);
        sql.append(" M").append(" LEFT OUTER JOIN ").append("Recording");
        sql.append(" REC on M.contactRecordId = REC.contactLogId");
        sql.append(",");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" = ");
        sql.append(3);
        sql.append(" AND M.");
        sql.append("contactRecordId");
        sql.append(" = ? ");

        List<String> selectList = new ArrayList<String>();
        selectList.add(String.valueOf(contactRecordId));
        sql.append(" ORDER BY M.serverTime DESC");
        sql.append(" OFFSET " + (pageSize * (pageIndex - 1)));
        sql.append(" LIMIT " + pageSize);

        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectList.toArray(new String[selectList.size()]));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ExternalCallMessage msg = new ExternalCallMessage();
                        ChatDataHelper.setMsgValue(cursor, msg);
                        int startIndex = 34;
                        msg.setRecordSiteId(cursor.getLong(startIndex++));
                        msg.setEncodedRecordKey(cursor.getString(startIndex++));
                        msg.setFileSize(cursor.getLong(startIndex++));
                        msgList.add(msg);
                    } while (cursor.moveToNext());
                }
                return msgList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Total for the contactRecordId variant of findExternalCallMsgList, using the same join and
     * filter without paging.
     */
    public static int countExternalCallMsgList(Context ctx, long contactRecordId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" M, ");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" = ");
        sql.append(3);
        sql.append(" AND M.").append("contactRecordId").append(" = ? ");

        List<String> selectList = new ArrayList<String>();
        selectList.add(String.valueOf(contactRecordId));

        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectList.toArray(new String[selectList.size()]));
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
                return 0;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Appends the message-type condition for the call history queries. Without a number it is a
     * plain IN list of the given types. With a number it becomes an OR of per-type terms, and some
     * types are dropped or narrowed when fuzzy outbound number matching is on in preferences.
     */
    private static void handleDataTypeFuzzy(List<Integer> callTypeList, String number, StringBuilder sql) {
        // No number typed: every requested type is shown as is, whatever the fuzzy setting.
        if (TextUtils.isBlank(number)) {
            sql.append(" AND M.");
            if (callTypeList == null || callTypeList.size() == 0) {
                // An empty or null type list does not mean "all types": "msg_type is null" matches
                // only rows with no msg_type at all, so in practice nothing.
                sql.append("msg_type is null");
            } else {
                sql.append("msg_type IN (");
                for (int i = 0; i < callTypeList.size(); i++) {
                    int typeToShow = callTypeList.get(i);
                    if (i != 0) {
                        sql.append(",");
                    }
                    sql.append(typeToShow);
                }
                sql.append(")");
            }
        } else {
            // Number typed: the fuzzy setting is read from the global client context rather than
            // from a passed-in one.
            sql.append(" AND (");
            boolean isFuzzyEnabled = PreferencesUtil.isFuzzyOutboundNumber(UCChatClient.context);
            boolean start = true;
            for (int i = 0; i < callTypeList.size(); i++) {
                int callType = callTypeList.get(i);
                switch (callType) {
                    // With fuzzy matching on, 221 and 222 are left out entirely when searching by
                    // number; with it off, each becomes its own term.
                    case 221:
                    case 222:
                        if (!isFuzzyEnabled) {
                            if (!start) {
                                sql.append(" OR ");
                            }
                            sql.append("(");
                            sql.append("M.msg_type=" + callType);
                            sql.append(")");
                            start = false;
                        }
                        break;
                    // 223 and 225 are always included when requested, whatever the fuzzy setting.
                    case 223:
                    case 225:
                        if (!start) {
                            sql.append(" OR ");
                        }
                        sql.append("(");
                        sql.append("M.msg_type=" + callType);
                        sql.append(")");
                        start = false;
                        break;
                    // 1005 and 12 are always included when requested.
                    case 1005:
                    case 12:
                        if (!start) {
                            sql.append(" OR ");
                        }
                        sql.append("(");
                        sql.append("M.msg_type=" + callType);
                        sql.append(")");
                        start = false;
                        break;

                    // 1006 and 13 are always included, but with fuzzy matching on only rows with
                    // isOutboundTrunk = 0. Example: list [221, 225, 13] with fuzzy on gives " AND
                    // ((M.msg_type=225) OR (M.msg_type=13 AND M.isOutboundTrunk=0))".
                    case 1006:
                    case 13:
                        if (!isFuzzyEnabled) {
                            if (!start) {
                                sql.append(" OR ");
                            }
                            sql.append("(");
                            sql.append("M.msg_type=" + callType);
                            sql.append(")");
                            start = false;
                        } else {
                            if (!start) {
                                sql.append(" OR ");
                            }
                            sql.append("(");
                            sql.append("M.msg_type=" + callType);
                            sql.append(" AND M.isOutboundTrunk=0");
                            sql.append(")");
                            start = false;
                        }
                        break;

                }
            }
            // Every selected type was dropped: nothing matches.
            if (start) {
                sql.append("1=0");
            }
            // The parenthesis opened by " AND (" is closed here in every case, including the "1=0"
            // case.
            sql.append(")");
        }
    }

    /**
     * 找出外部電話更新狀態的訊息
     * @param ctx
     * @return
     */
    public static Message lastExternalCallMsg(Context ctx) {
        // Returns the call message (any of getCallTypeList's types) in a type 3 room with the
        // latest serverTime, or null when there is none. Recalled rows are not excluded.
        List<Integer> callList = getCallTypeList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        int ii = 0;
        for (String key : ChatDataHelper.msgSelectColumns) {
            if (ii != 0) {
                sql.append(",");
            }
            sql.append("M.").append(key);
            ii++;
        }
        sql.append(" FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" M, ");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND R.");
        sql.append("type");
        sql.append(" = ");
        sql.append(3);
        sql.append(" AND M.");
        sql.append("msg_type IN (");
        for (int i = 0; i < callList.size(); i++) {
            int typeToHide = callList.get(i);
            if (i != 0) {
                sql.append(",");
            }
            sql.append(typeToHide);
        }
        // Descending serverTime with LIMIT 1 picks the newest; when two rows share that time,
        // which one comes first is not fixed by this statement.
        sql.append(") ORDER BY M.serverTime DESC LIMIT 1");

        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), null);
                if (cursor != null && cursor.moveToFirst()) {
                    Message msg = new Message();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    return msg;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Builds a new list on each call, so callers may change it freely. The order here is the order
     * the values appear in the IN lists built from it.
     */
    private static ArrayList<Integer> getCallTypeList() {
        ArrayList<Integer> callList = new ArrayList<Integer>();
        callList.add(221);
        callList.add(223);
        callList.add(222);
        callList.add(225);
        callList.add(1005);
        callList.add(1006);
        callList.add(12);
        callList.add(13);
        return callList;
    }

    /**
     * Maps each room to its message with the latest serverTime among non-recalled messages. The
     * inner query finds each room's maximum time, and the join brings back the full rows that have
     * that time. The jidSet argument is only logged; every room in the table is returned.
     */
    public static Map<String, Message> getLastMsgMap(Context ctx, Set<String> jidSet) {
        _log(UCDBMessage.class.getSimpleName(), "getLastMsgMap...." + jidSet);
        // last message
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        int ii = 0;
        for (String key : ChatDataHelper.msgSelectColumns) {
            if (ii != 0) {
                sql.append(",");
            }
            sql.append("m.").append(key);
            ii++;
        }
        sql.append(" FROM Message m ");
        sql.append("INNER JOIN (SELECT chatRoomId, MAX(serverTime) AS MaxTime ");
        sql.append(" FROM Message WHERE isRecalled = 0 GROUP BY chatRoomId) groupedm ");
        sql.append("ON m.chatRoomId = groupedm.chatRoomId ");
        // If several rows in one room share the maximum time, all of them join; the map keeps
        // whichever comes last from the cursor.
        sql.append("AND m.serverTime = groupedm.MaxTime");

        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                Map<String, Message> lastMsgs = new HashMap<String, Message>();
                cursor = db.rawQuery(sql.toString(), null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Message message = new Message();
                        ChatDataHelper.setMsgValue(cursor, message);
                        // Keyed by the room jid that setMsgValue read from the row, so a room
                        // appears at most once.
                        lastMsgs.put(message.getChatRoomJid(), message);
                    } while (cursor.moveToNext());
                }

                return lastMsgs;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Returns the newest non-recalled message in the room with serverTime strictly after
     * timestamp, or null if there is none.
     */
    public static Message findLastMsg(Context ctx, String chatRoomId, long timestamp) {
        _log(UCDBMessage.class.getSimpleName(), "findLastMsg....chatRoomId:" + chatRoomId + ", timestamp:" + timestamp);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();

                String additionalCond = "";
                // When the room's preference hides them, msg_type 231 to 234 are excluded; the
                // same rule is used by findMsgsBefore, findMsgsAfter and findMsgsInit.
                boolean isShowMeetme = PreferencesUtil.isMeetmeShowEnabled(ctx, chatRoomId);
                if (!isShowMeetme) {
                    additionalCond = " AND msg_type not in (231,232,233,234)";
                }
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                        "chatRoomId = ? AND serverTime > ? AND isRecalled = 0 " + additionalCond,
                        new String[]{chatRoomId, String.valueOf(timestamp)}, null, null, "serverTime DESC", "1");
                if (cursor != null && cursor.moveToFirst()) {
                    Message message = new Message();
                    ChatDataHelper.setMsgValue(cursor, message);
                    return message;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Changes the status of messages left in progress: UPLOADING becomes UPLOAD_FAILED, while
     * UPLOAD_SUCCEED and N both become E. No new status is also an old one, so the order of the
     * three updates does not change the result.
     */
    public static void updateSendingMsgsAsError(Context ctx) {
        _log(UCDBMessage.class.getSimpleName(), "updateSendingMsgsAsError....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("status", "UPLOAD_FAILED");
                db.update(TABLE_MESSAGE, values, "status = ?",
                        new String[]{"UPLOADING"});
                ContentValues values2 = new ContentValues();
                values2.put("status", "E");
                db.update(TABLE_MESSAGE, values2, "status = ?",
                        new String[]{"UPLOAD_SUCCEED"});
                ContentValues values3 = new ContentValues();
                values3.put("status", "E");
                db.update(TABLE_MESSAGE, values3, "status = ?",
                        new String[]{"N"});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * 根據 msgId 查詢 message
     *
     * @param ctx
     * @param msgId
     * @return
     */
    public static Message getMsg(Context ctx, long msgId) {
        // Loads one message by its row id, or null when that id is not present.
        _log(UCDBMessage.class.getSimpleName(), "getMsg...." + msgId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, "id=?",
                        new String[]{String.valueOf(msgId)}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Message message = new Message();
                    ChatDataHelper.setMsgValue(cursor, message);
                    return message;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findNextNoPlayedAudioMsg
     * <p>
     * 查詢下一筆未播放的語音訊息
     *
     * @param ctx
     * @param chatRoomId
     * @param msgTimestamp
     * @param myJid
     * @return
     */
    public static MessageHeader findNextNoPlayedAudioMsg(Context ctx, String chatRoomId,
                                                         long msgTimestamp, String myJid) {
        // Finds the next audio-type message (msg_type 1 or 6) to play after msgTimestamp: the
        // earliest in the room not yet played (isListen 0) and not sent by myJid. Recalled rows
        // are not excluded. Returns only the header columns, or null when none follow.
        _log(UCDBMessage.class.getSimpleName(), "findNextNoPlayedAudioMsg....msgTimestamp:" + msgTimestamp);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                // Candidates are unplayed msg_type 1 or 6 messages after msgTimestamp that come
                // from someone other than myJid, nearest first.
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgHeaderSelectColumns,
                        "chatRoomId=? AND serverTime > ? AND "
                                + "msg_type in (1,6) AND fromJid != ? AND isListen = 0",
                        new String[]{chatRoomId, String.valueOf(msgTimestamp), myJid},
                        null, null, "serverTime ASC", "1");
                if (cursor != null && cursor.moveToFirst()) {
                    MessageHeader message = new MessageHeader();
                    ChatDataHelper.setMsgValue(cursor, message);
                    return message;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Next image (msg_type 5) in the room at or after msgTimestamp, excluding the current message
     * by id so that an image with exactly the same timestamp is still reachable; earliest first,
     * null when none.
     */
    public static Message findNextToPlayImageMsg(Context ctx, String chatRoomId, long msgTimestamp, long currentMsgId) {
        _log(UCDBMessage.class.getSimpleName(), "findNextToPlayImageMsg....msgTimestamp:" + msgTimestamp);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                        "chatRoomId=? AND serverTime >= ? AND "
                                + "msg_type in (5) AND id != ? AND isRecalled = 0 ",
                        new String[]{chatRoomId, String.valueOf(msgTimestamp), String.valueOf(currentMsgId)},
                        null, null, "serverTime ASC", "1");
                if (cursor != null && cursor.moveToFirst()) {
                    Message message = new Message();
                    ChatDataHelper.setMsgValue(cursor, message);
                    return message;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Mirror of findNextToPlayImageMsg: the image with serverTime at or before msgTimestamp, other
     * than the current one, latest first.
     */
    public static Message findPrevToPlayImageMsg(Context ctx, String chatRoomId, long msgTimestamp, long currentMsgId) {
        _log(UCDBMessage.class.getSimpleName(), "findNextToPlayImageMsg....msgTimestamp:" + msgTimestamp);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                        "chatRoomId=? AND serverTime <= ? AND "
                                + "msg_type in (5) AND id != ? AND isRecalled = 0 ",
                        new String[]{chatRoomId, String.valueOf(msgTimestamp), String.valueOf(currentMsgId)},
                        null, null, "serverTime DESC", "1");
                if (cursor != null && cursor.moveToFirst()) {
                    Message message = new Message();
                    ChatDataHelper.setMsgValue(cursor, message);
                    return message;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * 根據 packetId 查詢 message
     *
     * @param ctx
     * @param packetId
     * @return
     */
    public static Message findMsgByPacketId(Context ctx, String packetId) {
        // Returns the first row with this packet id as a full message, or null. If several rows
        // share the id, which one comes first is not fixed.
        _log(UCDBMessage.class.getSimpleName(), "findMsg....findMsgByPacketId:" + packetId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, "chatMsgId =?",
                        new String[]{packetId}, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    Message message = new Message();
                    ChatDataHelper.setMsgValue(cursor, message);
                    return message;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * 根據 packetId 查詢 message head
     *
     * @param ctx
     * @param packetId
     * @return
     */
    public static MessageHeader findMsgHeaderByPacketId(Context ctx, String packetId) {
        // Same lookup as findMsgByPacketId but reads only the header columns into a MessageHeader.
        _log(UCDBMessage.class.getSimpleName(), "findMsgHeaderByPacketId:" + packetId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgHeaderSelectColumns,
                        "chatMsgId =?", new String[]{packetId}, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    MessageHeader message = new MessageHeader();
                    ChatDataHelper.setMsgValue(cursor, message);
                    return message;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findSendingUploadingMsgByPacketIdList
     * <p>
     * 查詢正在上傳或正在傳送的訊息
     *
     * @param ctx
     * @param packetIdList
     * @return
     */
    public static List<Message> findSendingUploadingMsgByPacketIdList(Context ctx, List<String> packetIdList) {
        // Returns the messages whose packet id is in the list and whose status is still UPLOADING
        // or N, so callers can see which of those are not finished.
        _log(UCDBMessage.class.getSimpleName(), "findSendingMsgByPacketIdList....packetIdList:" + packetIdList);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<Message> messageList = new ArrayList<Message>();
                // The ids are placed into the SQL text by jidsStrToQueryStr rather than bound,
                // which is why no selection arguments are passed.
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                        "chatMsgId in (" + jidsStrToQueryStr(packetIdList) + ") AND "
                                + "status in ('UPLOADING','N')", null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Message message = new Message();
                        ChatDataHelper.setMsgValue(cursor, message);
                        messageList.add(message);
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findMsgByEventId
     *
     * @param ctx
     * @param eventId
     * @return message
     */
    public static Message findMsgByEventId(Context ctx, long eventId) {
        // Finds the message whose chatEventId or syncEventId equals eventId, returning the first
        // match.
        _log(UCDBMessage.class.getSimpleName(), "findMsgByEventId....eventId:" + eventId);
        // Zero and negative ids return null without a query, which also keeps notices, whose
        // syncEventId is -1, from being found this way.
        if (eventId <= 0) {
            return null;
        }
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                        "chatEventId =? OR syncEventId =?",
                        new String[]{String.valueOf(eventId), String.valueOf(eventId)},
                        null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Message message = new Message();
                    ChatDataHelper.setMsgValue(cursor, message);
                    return message;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findMsgsBefore
     * <p>
     * 根據時間向前查詢訊息
     *
     * @param ctx
     * @param chatRoomId
     * @param timestamp
     * @param limit
     * @return
     */
    public static List<MessageHeader> findMsgsBefore(Context ctx, String chatRoomId,
                                                     long timestamp, Integer limit) {
        // Returns up to limit non-recalled messages in the room with serverTime strictly before
        // timestamp, newest first. A null limit returns all of them.
        _log(UCDBMessage.class.getSimpleName(), "findMsgsBefore...."
                + "chatRoomId:" + chatRoomId + " timestamp:" + timestamp);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<MessageHeader> messageList = new ArrayList<MessageHeader>();

                String additionalCond = "";
                boolean isShowMeetme = PreferencesUtil.isMeetmeShowEnabled(ctx, chatRoomId);
                if (!isShowMeetme) {
                    additionalCond = " AND msg_type not in (231,232,233,234)";
                }

                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgHeaderSelectColumns,
                        "chatRoomId = ? AND serverTime < ? AND isRecalled = 0 " + additionalCond,
                        new String[]{chatRoomId, String.valueOf(timestamp)}, null, null,
                        "serverTime DESC", limit != null ? String.valueOf(limit) : null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MessageHeader message = new MessageHeader();
                        ChatDataHelper.setMsgValue(cursor, message);
                        messageList.add(message);
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findMsgsAfter
     * <p>
     * 根據時間向後查詢訊息
     *
     * @param ctx
     * @param chatRoomId
     * @param timestamp
     * @param limit
     * @return
     */
    public static List<MessageHeader> findMsgsAfter(Context ctx, String chatRoomId,
                                                    long timestamp, Integer limit) {
        // Returns up to limit messages strictly after timestamp, taking the ones nearest to
        // timestamp and then returning them newest first, the same order as findMsgsBefore and
        // findMsgsInit.
        _log(UCDBMessage.class.getSimpleName(), "findMsgsAfter...."
                + "chatRoomId:" + chatRoomId + " timestamp:" + timestamp);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();

                String additionalCond = "";
                boolean isShowMeetme = PreferencesUtil.isMeetmeShowEnabled(ctx, chatRoomId);
                if (!isShowMeetme) {
                    additionalCond = " AND msg_type not in (231,232,233,234)";
                }

                List<MessageHeader> messageList = new ArrayList<MessageHeader>();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgHeaderSelectColumns,
                        "chatRoomId = ? AND serverTime > ? AND isRecalled = 0 " + additionalCond,
                        new String[]{chatRoomId, String.valueOf(timestamp)}, null, null,
                        "serverTime ASC", limit != null ? String.valueOf(limit) : null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MessageHeader message = new MessageHeader();
                        ChatDataHelper.setMsgValue(cursor, message);
                        messageList.add(message);
                    } while (cursor.moveToNext());
                }
                // The query runs oldest first so LIMIT keeps the rows closest to timestamp, and
                // the reverse then puts them newest first. Example: rows at 110, 120, 130 after
                // timestamp 100 with limit 2 are read as 110, 120 and returned as 120, 110.
                Collections.reverse(messageList);
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findMsgsEventIdList
     * <p>
     * 查詢聊天群組中各 Msg 的 eventId
     *
     * @param ctx
     * @param chatRoomId
     * @return
     */
    public static Set<Long> findMsgsEventIdList(Context ctx, String chatRoomId) {
        // Collects every positive chatEventId and syncEventId in the room into one set, so an id
        // stored in both columns appears once.
        _log(UCDBMessage.class.getSimpleName(), "findMsgsEventIdList...."
                + "chatRoomId:" + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        Set<Long> eventIdSet = new HashSet<Long>();
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, new String[]{"chatEventId"},
                        "chatRoomId=? AND chatEventId IS NOT NULL AND chatEventId > 0",
                        new String[]{chatRoomId}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Long eventId = cursor.getLong(0);
                        // Rows with a value of 0 or below were already excluded by the query, so
                        // this test always passes.
                        if(eventId != -1) {
                            eventIdSet.add(eventId);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }

            // The second query reuses db and cursor after the first finally block has closed them,
            // and opens a new readable database under the same lock.
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE, new String[]{"syncEventId"},
                        "chatRoomId=? AND syncEventId IS NOT NULL AND syncEventId > 0",
                        new String[]{chatRoomId}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Long eventId = cursor.getLong(0);
                        eventIdSet.add(eventId);
                    } while (cursor.moveToNext());
                }
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }

            return eventIdSet;
        }
    }

    /**
     * For each positive chatEventId in the given set that has a row, returns its id and
     * playstatus. Ids with no row are simply absent from the result.
     */
    public static Set<MsgState> findAllMsgIds(Context ctx, Set<Long> eventIds) {
        _log(UCDBMessage.class.getSimpleName(), "findUnreadMsgIds....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                Set<MsgState> messageList = new HashSet<MsgState>();
                // The event ids are written into the SQL text by jidsLongToQueryStr, so nothing is
                // bound.
                cursor = db.query(TABLE_MESSAGE, new String[]{"chatEventId", "playstatus"},
                        "chatEventId in (" + jidsLongToQueryStr(eventIds) + ")",
                        null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Long id = cursor.getLong(0);
                        Integer playStatus = cursor.getInt(1);
                        // Non-positive ids are skipped, so a 0 or negative value in the set never
                        // produces an entry.
                        if (id > 0) {
                            MsgState stat = new MsgState();
                            stat.setId(id);
                            stat.setPlayStatus(playStatus);
                            messageList.add(stat);
                        }

                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findUnreadMsgIds
     * <p>
     * 查詢所有聊天群組未讀取訊息的 chatEventId
     *
     * @param ctx
     * @return
     */
    public static List<Long[]> findUnreadMsgIds(Context ctx) {
        // Returns [row id, chatEventId] pairs for every unread row in every room that has a
        // positive chatEventId. It includes the user's own messages and recalled rows, since
        // neither is filtered.
        _log(UCDBMessage.class.getSimpleName(), "findUnreadMsgIds....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<Long[]> messageList = new ArrayList<Long[]>();
                cursor = db.query(TABLE_MESSAGE, new String[]{"id", "chatEventId"},
                        "playstatus =? AND chatEventId IS NOT NULL AND chatEventId > 0",
                        new String[]{"0"}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Long[] ids = new Long[2];
                        ids[0] = cursor.getLong(0);
                        ids[1] = cursor.getLong(1);
                        messageList.add(ids);
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }


    /**
     * 找出所有未閱讀外部電話訊息 ID, eventId
     * @param ctx
     * @return
     */
    public static List<Long[]> findUnreadPhoneMsgIds(Context ctx, String myJid) {
        // Returns [row id, chatEventId] pairs for unread call messages in type 3 rooms that were
        // not sent by myJid and have a positive chatEventId. The type list comes from
        // getCallTypeList.
        _log(UCDBMessage.class.getSimpleName(), "findUnreadPhoneMsgIds....");
        List<Long[]> messageList = new ArrayList<Long[]>();
        List<Integer> callTypeList = getCallTypeList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT M.id, M.chatEventId FROM ");
        sql.append(TABLE_MESSAGE);
        sql.append(" M, ");
        sql.append("ChatRoom");
        sql.append(" R WHERE M.");
        sql.append("chatRoomId");
        sql.append(" = R.");
        sql.append("chatRoomId");
        sql.append(" AND M.");
        sql.append("playstatus");
        sql.append(" = ? AND M.");
        sql.append("fromJid");
        sql.append(" != ? AND R.");
        sql.append("type");
        sql.append(" = ");
        sql.append(3);
        sql.append(" AND M.");
        sql.append("msg_type IN (");
        for (int i = 0; i < callTypeList.size(); i++) {
            int typeToHide = callTypeList.get(i);
            if (i != 0) {
                sql.append(",");
            }
            sql.append(typeToHide);
        }
        // Rows without a positive event id are left out, since their pairs would have no usable
        // event id.
        sql.append(") AND M.").append("chatEventId").append(" IS NOT NULL AND M.").append("chatEventId").append(" > 0");

        String[] selectionArgs = {"0", myJid};
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.rawQuery(sql.toString(), selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Long[] ids = new Long[2];
                        ids[0] = cursor.getLong(0);
                        ids[1] = cursor.getLong(1);
                        messageList.add(ids);
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findUnreadMsgIds
     * <p>
     * 查詢單一聊天群組未讀取訊息的 chatEventId
     *
     * @param ctx
     * @param chatRoomId
     * @return
     */
    public static List<Long[]> findUnreadMsgIds(Context ctx, String chatRoomId) {
        // Single-room version of findUnreadMsgIds: [row id, chatEventId] pairs for unread rows
        // with a positive chatEventId.
        _log(UCDBMessage.class.getSimpleName(), "findUnreadMsgIds...."
                + "chatRoomId:" + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<Long[]> messageList = new ArrayList<Long[]>();
                cursor = db.query(TABLE_MESSAGE, new String[]{"id", "chatEventId"},
                        "chatRoomId=? AND playstatus=? AND "
                                + "chatEventId IS NOT NULL AND chatEventId > 0",
                        new String[]{chatRoomId, "0"}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Long[] ids = new Long[2];
                        ids[0] = cursor.getLong(0);
                        ids[1] = cursor.getLong(1);
                        messageList.add(ids);
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Returns the full unread messages in the room with msg_type 12 or 1005. No filter on sender
     * or recall.
     */
    public static List<Message> findUnreadVociemailMsgIds(Context ctx, String chatRoomId) {
        _log(UCDBMessage.class.getSimpleName(), "findUnreadVocieMsgIds...."
                + "chatRoomId:" + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<Message> messageList = new ArrayList<Message>();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                        "chatRoomId=? AND playstatus=? AND "
                                + "msg_type in (12,1005)",
                        new String[]{chatRoomId, "0"}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Message message = new Message();
                        ChatDataHelper.setMsgValue(cursor, message);
                        messageList.add(message);
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findAllMsgIds
     * <p>
     * 查詢單一聊天群組內所有訊息的 id
     *
     * @param ctx
     * @param chatRoomId
     * @return messageId List
     */
    public static List<Long> findAllMsgIds(Context ctx, String chatRoomId) {
        // Returns the id of every row in the room, recalled or not, in no fixed order.
        _log(UCDBMessage.class.getSimpleName(), "findAllMsgIds...."
                + "chatRoomId:" + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<Long> messageList = new ArrayList<Long>();
                cursor = db.query(TABLE_MESSAGE, new String[]{"id"},
                        "chatRoomId=?",
                        new String[]{chatRoomId}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findUnreadPersonalRecordMsgIds
     * <p>
     * 查詢單一聊天群組未讀取錄音訊息
     *
     * @param ctx
     * @param chatRoomId
     * @return
     */
    public static List<Message> findUnreadPersonalRecordMsgIds(Context ctx, String chatRoomId) {
        // Returns the full unread messages in the room with msg_type 13 or 1006; like the 12/1005
        // variant it filters neither sender nor recall.
        _log(UCDBMessage.class.getSimpleName(), "findUnreadRecordMsgIds...."
                + "chatRoomId:" + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<Message> messageList = new ArrayList<Message>();
                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                        "chatRoomId=? AND playstatus=? AND "
                                + "msg_type in (13,1006)",
                        new String[]{chatRoomId, "0"}, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Message message = new Message();
                        ChatDataHelper.setMsgValue(cursor, message);
                        messageList.add(message);
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findMsgsInit
     * <p>
     * 查詢目前聊天群組內數量為 limit 的訊息
     *
     * @param ctx
     * @param chatRoomId
     * @param limit
     * @return
     */
    public static List<MessageHeader> findMsgsInit(Context ctx, String chatRoomId, int limit) {
        // Returns the newest limit non-recalled messages in the room as headers, newest first,
        // which is the first page findMsgsBefore continues from.
        _log(UCDBMessage.class.getSimpleName(), "findMsgsInit...."
                + "chatRoomId:" + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<MessageHeader> messageList = new ArrayList<MessageHeader>();

                String additionalCond = "";
                boolean isShowMeetme = PreferencesUtil.isMeetmeShowEnabled(ctx, chatRoomId);
                if (!isShowMeetme) {
                    additionalCond = " AND msg_type not in (231,232,233,234)";
                }

                cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgHeaderSelectColumns,
                        "chatRoomId = ? ANd isRecalled = 0 " + additionalCond, new String[]{chatRoomId},
                        null, null, "serverTime DESC", String.valueOf(limit));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MessageHeader message = new MessageHeader();
                        ChatDataHelper.setMsgValue(cursor, message);
                        messageList.add(message);
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * 找出這個 chatRoomId 下的 Image Type message
     *
     * @param ctx
     * @param chatRoomId
     * @return messageId List
     */
    public static List<MsgKey> findMediaMsgIds(Context ctx, String chatRoomId) {
        // Returns the ids of all msg_type 5 rows in the room, oldest first, recalled rows
        // included, each wrapped as a MsgKey with 0 as its first value.
        _log(UCDBMessage.class.getSimpleName(), "findMediaMsgIds...."
                + "chatRoomId:" + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                List<MsgKey> messageList = new ArrayList<MsgKey>();
                cursor = db.query(TABLE_MESSAGE, new String[]{"id"},
                        "chatRoomId =? AND msg_type =?",
                        new String[]{chatRoomId, String.valueOf(5)},
                        null, null, "serverTime ASC");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(new MsgKey(0, cursor.getLong(0)));
                    } while (cursor.moveToNext());
                }
                return messageList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Marks one row as read by id, with the values ChatDataHelper builds for reading.
     */
    public static void updateChatRoomMsgReadStatus(Context ctx, long msgId) {
        _log(UCDBMessage.class.getSimpleName(), "updateChatRoomMsgReadStatus...." + msgId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = ChatDataHelper.createUpdateMsgReadValues();
                db.update(TABLE_MESSAGE, values, "id=?", new String[]{String.valueOf(msgId)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Marks every unread row in the room as read; rows already read are not rewritten.
     */
    public static void updateChatRoomMsgReadStatus(Context ctx, String chatRoomId) {
        _log(UCDBMessage.class.getSimpleName(), "updateChatRoomMsgReadStatus...." + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = ChatDataHelper.createUpdateMsgReadValues();
                db.update(TABLE_MESSAGE, values, "chatRoomId=? AND playstatus=?",
                        new String[]{chatRoomId, "0"});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Marks as read every row whose chatEventId equals eventId.
     */
    public static void updateChatRoomMsgReadStatusByChatEventId(Context ctx, long eventId) {
        _log(UCDBMessage.class.getSimpleName(), "updateChatRoomMsgReadStatusByChatEventId...." + eventId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = ChatDataHelper.createUpdateMsgReadValues();
                db.update(TABLE_MESSAGE, values, "chatEventId=?",
                        new String[]{String.valueOf(eventId)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Marks as played every row whose chatEventId equals eventId.
     */
    public static void updateChatRoomMsgPlayedStatusByChatEventId(Context ctx, long eventId) {
        _log(UCDBMessage.class.getSimpleName(), "updateChatRoomMsgPlayedStatusByChatEventId...." + eventId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = ChatDataHelper.createUpdateMsgPlayedValues();
                db.update(TABLE_MESSAGE, values, "chatEventId=?",
                        new String[]{String.valueOf(eventId)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Marks one row, by id, as played.
     */
    public static void updateChatRoomMsgPlayedStatus(Context ctx, long msgId) {
        _log(UCDBMessage.class.getSimpleName(), "updateChatRoomMsgPlayedStatus...." + msgId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = ChatDataHelper.createUpdateMsgPlayedValues();
                db.update(TABLE_MESSAGE, values, "id=?",
                        new String[]{String.valueOf(msgId)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Sets both read and played flags, as ChatDataHelper builds them from the two booleans, on
     * every row with this packet id.
     */
    public static void updateChatRoomMsgReadPlayedStatusByPacketId(Context ctx, String packetId, boolean isRead, boolean isPlayed) {
        _log(UCDBMessage.class.getSimpleName(), "updateChatRoomMsgReadPlayedStatusByPacketId...." +
                "packetId:" + packetId
                + ", isPlayed:" + isPlayed);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = ChatDataHelper.createUpdateMsgReadPlayedValues(isRead, isPlayed);
                db.update(TABLE_MESSAGE, values, "chatMsgId=?",
                        new String[]{String.valueOf(packetId)});
            } finally {
                closeDb(db);
            }
        }
    }


    /**
     * Recall updates the rows with ChatDataHelper's recall values and does not delete them.
     */
    public static void recallChatRoomMsg(Context ctx, String packetId) {
        _log(UCDBMessage.class.getSimpleName(), "recallChatRoomMsg...." + packetId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = ChatDataHelper.createUpdateMsgRecalledValues();
                db.update(TABLE_MESSAGE, values, "chatMsgId=?",
                        new String[]{String.valueOf(packetId)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Update the msg type of the message with the given packetId.
     */
    public static void updateChatMsgType(Context ctx, String packetId, int msgType) {
        // Every row with this packet id gets the new msg_type, which changes which type-filtered
        // queries in this class will see it.
        _log(UCDBMessage.class.getSimpleName(), "updateChatMsgType...." + packetId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("msg_type", msgType);
                db.update(TABLE_MESSAGE, values, "chatMsgId=?",
                        new String[]{String.valueOf(packetId)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * findMsgUrlList
     * 成功上傳到 UC 的圖片 chat message
     *
     * @param ctx
     * @param roomJid
     * @return
     */
    public static List<String[]> findMsgUrlList(Context ctx, String roomJid) {
        // Returns [download URL, file name] pairs for rows in the room with msg_type 4, 5, 2 or 11
        // and a non-null URL, in no fixed order. Recalled rows are included.
        _log(UCDBMessage.class.getSimpleName(), "findMsgUrlList....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();

                List<String[]> urlList = new ArrayList<String[]>();
                cursor = db.query(TABLE_MESSAGE,
                        new String[]{"fileDownloadURL", "fileName"},
                        "chatRoomId = ? and msg_type IN (4,5,2,11)"
                                + " and fileDownloadURL IS NOT NULL",
                        new String[]{roomJid}, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String[] result = new String[2];
                        result[0] = cursor.getString(0);
                        result[1] = cursor.getString(1);
                        urlList.add(result);
                    } while (cursor.moveToNext());
                }
                return urlList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * findMsgUrlList
     * 成功上傳到 UC 的圖片 chat message
     *
     * @param ctx
     * @param roomJid
     * @return
     */
    public static List<String[]> findMsgUrlList(Context ctx, String roomJid, long timestamp) {
        // Same as the room-only findMsgUrlList, limited to rows with serverTime at or before
        // timestamp.
        _log(UCDBMessage.class.getSimpleName(), "findMsgUrlList....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();

                List<String[]> urlList = new ArrayList<String[]>();
                cursor = db.query(TABLE_MESSAGE,
                        new String[]{"fileDownloadURL", "fileName"},
                        "chatRoomId = ? and msg_type IN (4,5,2,11)"
                                + " and fileDownloadURL IS NOT NULL"
                                + " and serverTime <= ?",
                        new String[]{roomJid, String.valueOf(timestamp)}, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String[] result = new String[2];
                        result[0] = cursor.getString(0);
                        result[1] = cursor.getString(1);
                        urlList.add(result);
                    } while (cursor.moveToNext());
                }
                return urlList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }


    /**
     * Returns [download URL, file name] for one row id if it is of type 4, 5, 2 or 11 and has a
     * URL; otherwise null.
     */
    public static String[] findMsgUrlListByMsgId(Context ctx, long msgId) {
        _log(UCDBMessage.class.getSimpleName(), "findMsgUrlListByMsgId....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();


                cursor = db.query(TABLE_MESSAGE,
                        new String[]{"fileDownloadURL", "fileName"},
                        "id = ? and msg_type IN (4,5,2,11)"
                                + " and fileDownloadURL IS NOT NULL ",
                        new String[]{String.valueOf(msgId)}, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String[] result = new String[2];
                    result[0] = cursor.getString(0);
                    result[1] = cursor.getString(1);
                    return result;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Packet-id version of findMsgUrlListByMsgId; returns the first matching row's pair, or null.
     */
    public static String[] findMsgUrlListPacketId(Context ctx, String packetId) {
        _log(UCDBMessage.class.getSimpleName(), "findMsgUrlListPacketId....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_MESSAGE,
                        new String[]{"fileDownloadURL", "fileName"},
                        "chatMsgId = ? and msg_type IN (4,5,2,11)"
                                + " and fileDownloadURL IS NOT NULL ",
                        new String[]{packetId}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String[] result = new String[2];
                    result[0] = cursor.getString(0);
                    result[1] = cursor.getString(1);
                    return result;
                }
                return null;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Deletes every message in the room, recalled or not.
     */
    public static void deleteMessages(Context ctx, String chatRoomId) {
        _log(UCDBMessage.class.getSimpleName(), "deleteMessages...." + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                // delete all of the room
                db.delete(TABLE_MESSAGE, "chatRoomId = ?",
                        new String[]{chatRoomId});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Deletes the room's messages with serverTime at or before timestamp; the bound is inclusive.
     */
    public static void deleteMessages(Context ctx, String chatRoomId, long timestamp) {
        _log(UCDBMessage.class.getSimpleName(), "deleteMessages...." + chatRoomId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.delete(TABLE_MESSAGE, "chatRoomId = ? AND serverTime <= ?",
                        new String[]{chatRoomId, String.valueOf(timestamp)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Deletes every row but keeps the table, unlike createChatMessageTable which drops it.
     */
    public static void deleteAllMessages(Context ctx) {
        _log(UCDBMessage.class.getSimpleName(), "deleteAllMessages....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                // delete all
                db.delete(TABLE_MESSAGE, null, null);
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Deletes all rows with this packet id; rows whose chatMsgId is NULL cannot be reached this
     * way.
     */
    public static void deleteChatRoomMsg(Context ctx, String packetId) {
        _log(UCDBMessage.class.getSimpleName(), "deleteChatRoomMsg...." + packetId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.delete(TABLE_MESSAGE, "chatMsgId=?",
                        new String[]{packetId});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Deletes one row by id.
     */
    public static void deleteMessage(Context ctx, Long msgId) {
        _log(UCDBMessage.class.getSimpleName(), "deleteMessage...." + msgId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.delete(TABLE_MESSAGE, "id = ?",
                        new String[]{String.valueOf(msgId)});
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Find all chat room's message search result.
     *
     * @param searchCond
     * @return
     */
    public static Map<String, Integer> findPosition(Context ctx, String searchCond) {
        // Counts, per room, how many times searchCond occurs in the content of msg_type 0
        // messages, counting repeats inside one message. Recalled rows are not filtered. Rooms
        // with no occurrence are absent from the map.
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                // The key length is written into the SQL text; it sets where the next search in
                // the same content starts.
                int length = searchCond.length();
                // The recursive part finds one more occurrence per step: it searches the text
                // after the last match and converts the result back to a position in the whole
                // content. Example: content "abab", key "ab" (length 2): the first step finds 1;
                // SUBSTRING from 3 is "ab", INSTR gives 1, so the position is 1+1+2-1 = 3;
                // SUBSTRING from 5 is empty and the recursion stops, giving 2. depth < 100 caps
                // each message at 100 matches.
                String sql = "WITH RECURSIVE Positions (id,chatRoomId,content, position, depth) AS ("
                        + "  SELECT m.id, m.chatRoomId, m.content, INSTR(m.content, ?), 1  "
                        + " FROM Message m " + " WHERE INSTR(m.content, ?) > 0 and m." + "msg_type" + "=?"
                        + " UNION ALL " + " SELECT p.id, p.chatRoomId, p.content, INSTR(SUBSTRING(p.content, p.position + " + length
                               + "), ?) + p.position +" + length + "-1, p.depth + 1"
                        + " FROM Positions p" + " WHERE INSTR(SUBSTRING(content, p.position + " + length
                        + "), ?) > 0 and p.depth < 100" + " ) ";
                // Every row the CTE produces has a positive position, so count(position) counts
                // the occurrences.
                sql += "SELECT chatRoomId, count(position) FROM Positions WHERE position > 0 GROUP BY chatRoomId";
                // Arguments follow the placeholders: two copies of the key for the seed query, "0"
                // for msg_type, then two more copies for the recursive step.
                cursor = db.rawQuery(sql.toString(),
                        new String[]{searchCond, searchCond, String.valueOf(0), searchCond, searchCond});
                Map<String, Integer> countMap = new HashMap<String, Integer>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        countMap.put(cursor.getString(0), cursor.getInt(1));
                    } while (cursor.moveToNext());
                }
                return countMap;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Counts, per room, the messages matching getContentCond. count(chatMsgId) skips rows whose
     * chatMsgId is NULL, so such rows are never counted.
     */
    public static Map<String, Integer> findContent(Context ctx, String searchCond) {
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                String sql = " SELECT " + "chatRoomId" + ", count(" + "chatMsgId" + ") "
                        + " FROM Message WHERE " + getContentCond() + " GROUP BY " + "chatRoomId";
                // getContentCond has five placeholders, one per condition, so the key is bound
                // five times.
                cursor = db.rawQuery(sql.toString(),
                        new String[]{searchCond, searchCond, searchCond, searchCond, searchCond});
                Map<String, Integer> countMap = new HashMap<String, Integer>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        countMap.put(cursor.getString(0), cursor.getInt(1));
                    } while (cursor.moveToNext());
                }
                return countMap;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Returns the packet ids of the room's messages matching getContentCond, oldest first. The
     * room id is the sixth argument, after the five copies of the key.
     */
    public static List<String> findContent(Context ctx, String chatRoomJid, String searchCond) {
        UCDBHelper helper = UCDBHelper.getDB(ctx);
        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                String sql = " SELECT " + "chatMsgId"
                        + " FROM Message WHERE " + getContentCond() + " AND chatRoomId = ? ORDER BY serverTime";
                cursor = db.rawQuery(sql.toString(),
                        new String[]{searchCond, searchCond, searchCond, searchCond, searchCond, chatRoomJid});
                List<String> packetIdList = new ArrayList<String>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        packetIdList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                return packetIdList;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Builds the shared search filter: non-recalled rows where the key appears, case-insensitively
     * through LOWER, in the column that fits the message type. For example, a msg_type 11 row
     * matches if the key is in either fileName or extraText, and it is still one row, so it counts
     * once.
     */
    private static String getContentCond() {
        final String cond1 = "INSTR(LOWER(content), LOWER(?)) > 0 AND msg_type = 0";
        final String cond2 = "INSTR(LOWER(fileName), LOWER(?)) > 0 AND msg_type in (2,11)";
        final String cond3 = "INSTR(LOWER(extraText), LOWER(?)) > 0 AND msg_type in (5,4,11)";
        final String cond4 = "INSTR(LOWER(content), LOWER(?)) > 0 AND msg_type in (8,9)";
        final String cond5 = "INSTR(LOWER(title), LOWER(?)) > 0 AND msg_type in (8,9)";

        return "isRecalled = 0 and (" + cond1 + " or " + cond2 + " or " + cond3 + " or " + cond4 + " or " + cond5 + ")";
    }

}
