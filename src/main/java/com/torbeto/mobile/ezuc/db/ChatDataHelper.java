/*
 * Converts chat data between local store rows and the chat beans. Three projection arrays fix the
 * column order for chat-room, full-message and message-header queries. The setChatRoomValue and
 * setMsgValue methods then copy one Cursor row into a bean by position in that order. The
 * createUpdate methods build ContentValues holding only the columns that a given update changes.
 */
package com.torbeto.mobile.ezuc.db;

import static com.torbeto.mobile.ezuc.db.ChatRoomDBConst.*;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageHeader;

public class ChatDataHelper {

	/**
	 * setChatRoomValue relies on this column order, so reordering a key or inserting a new one
	 * shifts every later index it reads.
	 */
	public static String[] chatRoomSelectColumns = {
		KEY_CHAT_ROOM_ID,
		KEY_SUBJECT,
		KEY_SUBJECT_OWNER_ID,
		KEY_TYPE,
		KEY_CHAT_ROOM_ON_TOP
	};

	/**
	 * setMsgValue(Cursor, Message) reads indices 0 to 33 in exactly this order, so the array must
	 * stay at 34 entries aligned with those reads; for example, KEY_MSG_PLAY_STATUS sits at index
	 * 15 and becomes the message's read flag.
	 */
	public static String[] msgSelectColumns = {
		KEY_MSG_ID,
		KEY_MSG_CHAT_MSG_ID,
		KEY_MSG_STATUS,
		KEY_MSG_FROM_JID,
		KEY_MSG_TO_JID,
		KEY_MSG_CONTENT,
		KEY_MSG_CONTENT_TYPE,
		KEY_MSG_FILE_NAME,
		KEY_MSG_FILE_SIZE,
		KEY_MSG_FILE_LOCAL_PATH,
		KEY_MSG_FILE_DOWNLOAD_URL,
		KEY_MSG_TIMEZONE,
		KEY_MSG_CREATE_TIMESTAMP,
		KEY_MSG_SERVER_TIMESTAMP,
		KEY_MSG_TYPE,
		KEY_MSG_PLAY_STATUS,
		KEY_MSG_IS_LISTEN,
		KEY_MSG_DURATION,
		KEY_MSG_NOTICE_CONTENT,
		KEY_MSG_NOTICE_THUMBNAIL,
		KEY_MSG_CHAT_EVENT_ID,
		KEY_MSG_SYNC_EVENT_ID,
		KEY_MSG_READ_COUNT,
		KEY_MSG_READER_LIST,
		KEY_MSG_CHAT_ROOM_ID,
		KEY_EXTRA_PROPS,
		KEY_MSG_LAZY_CONTENT,
		KEY_MSG_PHONE_NUMBER,
		KEY_MSG_IS_RECALLED,
		KEY_MSG_IS_OUTBOUND_TRUNK,
		KEY_MSG_MIME_TYPE,
		KEY_MSG_EXTRA_TEXT,
		KEY_MSG_CONTACT_RECORD_ID,
		KEY_MSG_TITLE
	};

	/**
	 * A shorter projection for MessageHeader. Here index 4 is the server timestamp and index 5 the
	 * message type, while in the full list those positions hold the recipient and the content.
	 */
	public static String[] msgHeaderSelectColumns = {
		KEY_MSG_ID,
		KEY_MSG_CHAT_MSG_ID,
		KEY_MSG_STATUS,
		KEY_MSG_FROM_JID,
		KEY_MSG_SERVER_TIMESTAMP,
		KEY_MSG_TYPE,
		KEY_MSG_CONTENT_TYPE,
		KEY_MSG_FILE_NAME,
		KEY_MSG_FILE_SIZE,
		KEY_MSG_IS_LISTEN,
		KEY_MSG_LAZY_CONTENT,
		KEY_MSG_IS_RECALLED,
		KEY_MSG_MIME_TYPE

	};

	public static void setChatRoomValue(Cursor cursor, ChatRoomInfo chatRoom) {
		chatRoom.setChatRoomId(cursor.getString(0));
		chatRoom.setSubject(cursor.getString(1));
		chatRoom.setSubjectOwnerId(cursor.getString(2));
		chatRoom.setType(cursor.getInt(3));
		// A stored 1 pins the room on top; any other value reads as not pinned.
		chatRoom.setOnTop(cursor.getInt(4) == 1);
	}

	public static ContentValues createUpdateMsgValues(String status) {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_STATUS, status);
		return values;
	}
	
	public static ContentValues createUpdateMsgReadCountValues(int readCount, String readerList) {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_READ_COUNT, readCount);
		values.put(KEY_MSG_READER_LIST, readerList);
		return values;
	}

	public static ContentValues createUpdateMsgChatEventValues(long chatEventId) {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_CHAT_EVENT_ID, chatEventId);
		return values;
	}

	/**
	 * The argument is stored in the sync event id column, not the chat event id column.
	 */
	public static ContentValues createUpdateMsgSyncEventValues(long chatEventId) {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_SYNC_EVENT_ID, chatEventId);
		return values;
	}
	
	public static ContentValues createUpdateMsgValues(String status, String fileDownloadURL) {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_STATUS, status);
		values.put(KEY_MSG_FILE_DOWNLOAD_URL, fileDownloadURL);
		return values;
	}
	
	public static ContentValues createUpdateMsgValues(Long chatEventId, Long syncChatEventId, String fileDownloadURL) {
		ContentValues values = new ContentValues();
		// A null event id leaves its column out of the values, while the download URL is put in
		// every case.
		if (chatEventId != null) {
			values.put(KEY_MSG_CHAT_EVENT_ID, chatEventId);
		}
		if (syncChatEventId != null) {
			values.put(KEY_MSG_SYNC_EVENT_ID, syncChatEventId);
		}
		values.put(KEY_MSG_FILE_DOWNLOAD_URL, fileDownloadURL);
		return values;
	}

	public static void setMsgValue(Cursor cursor, Message message) {
		message.setId(cursor.getLong(0));
		message.setPacketId(cursor.getString(1));
		message.setStatus(cursor.getString(2));
		message.setFromJid(cursor.getString(3));
		message.setToJid(cursor.getString(4));
		message.setContent(cursor.getString(5));
		message.setContentType(cursor.getString(6));
		message.setFileName(cursor.getString(7));
		message.setFileSize(cursor.getLong(8));
		message.setFileLocalPath(cursor.getString(9));
		message.setFileDownloadURL(cursor.getString(10));
		message.setTimeZone(cursor.getString(11));
		message.setCreateTime(cursor.getLong(12));
		message.setServerTime(cursor.getLong(13));
		message.setMsgType(cursor.getInt(14));
		// Index 15, the play status column, sets the read flag, and index 16, the listen column,
		// sets the played flag; each is true only for a stored 1.
		message.setRead(cursor.getInt(15) == 1);
		message.setPlayed(cursor.getInt(16) == 1);
		message.setDuration(cursor.getLong(17));
		message.setNoticeContent(cursor.getString(18));
		message.setNoticeThumbnail(cursor.getString(19));
		message.setChatEventId(cursor.getLong(20));
		message.setSyncEventId(cursor.getLong(21));
		message.setReadCount(cursor.getInt(22));
		message.setReaderList(cursor.getString(23));
		message.setChatRoomJid(cursor.getString(24));
		message.setProps(cursor.getString(25));
		message.setLazyContent(cursor.getInt(26) == 1);
		message.setPhoneNumber(cursor.getString(27));
		message.setRecalled(cursor.getInt(28) == 1);
		message.setOutboundTrunk(cursor.getInt(29) == 1);
		message.setMimeType(cursor.getString(30));
		message.setExtraMsgInfo(cursor.getString(31));
		message.setContactRecordId(cursor.getLong(32));
		message.setTitle(cursor.getString(33));
	}

	public static void setMsgValue(Cursor cursor, MessageHeader message) {
		message.setId(cursor.getLong(0));
		message.setPacketId(cursor.getString(1));
		message.setStatus(cursor.getString(2));
		message.setFromJid(cursor.getString(3));
		message.setTime(cursor.getLong(4));
		message.setMsgType(cursor.getInt(5));
		message.setContentType(cursor.getString(6));
		message.setFileName(cursor.getString(7));
		message.setFileSize(cursor.getLong(8));
		// The listen, lazy and recalled columns are passed to the header as raw ints instead of
		// being compared with 1 as the full-message mapping does.
		message.setIsListen(cursor.getInt(9));
		message.setIsLazy(cursor.getInt(10));
		message.setIsRecalled(cursor.getInt(11));
		message.setMimeType(cursor.getString(12));
	}

	/**
	 * Marks a message as read by setting the play status column to 1; the played flag lives in the
	 * separate listen column, which the next method sets.
	 */
	public static ContentValues createUpdateMsgReadValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_PLAY_STATUS, 1);
		return values;
	}

	public static ContentValues createUpdateMsgPlayedValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_IS_LISTEN, 1);
		return values;
	}

	/**
	 * Writes both flags at once as 1 or 0, so passing false clears a flag that was set before.
	 */
	public static ContentValues createUpdateMsgReadPlayedValues(boolean isRead, boolean isPlayed) {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_PLAY_STATUS, isRead ? 1 : 0);
		values.put(KEY_MSG_IS_LISTEN, isPlayed ? 1 : 0);
		return values;
	}

	public static ContentValues createUpdateMsgRecalledValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_IS_RECALLED, 1);
		return values;
	}
}
