/*
 * Opens and upgrades the chat client's embedded HSQLDB database through a simulated SQLite-style
 * API. A lazily built singleton holds two handles on one database file, one read-only and one
 * writable, and hands back a do-nothing database when a handle could not be opened. onCreate
 * builds every table through the per-area table helpers and then the indexes. onUpgrade applies
 * cumulative schema and data migrations keyed on the stored version. Some migrations backfill new
 * columns row by row, one of them in batches of 20 rows through queryPhoneList and getDuration.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.CursorFactory;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.NullDatabaseImpl;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabaseImpl;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class UCDBHelper {

	/**
	 * File name of the database; it is also appended to the database directory to form
	 * DATABASE_URL.
	 */
	public static final String DATABASE_NAME = "ucChatClient.db";

	/**
	 * Built once at class load by appending the file name to the directory's URI path, so it
	 * depends on that path ending in a separator, which File.toURI adds when the file is an
	 * existing directory.
	 */
	public static final String DATABASE_URL = FileUtil.getDatabaseDir().toURI().getPath().toString().concat(DATABASE_NAME);

	/**
	 * Current schema version, passed by getDB into the constructor; onUpgrade steps check for
	 * versions up to 166, one below this value.
	 */
	public static final int DATABASE_VERSION = 167;


	/**
	 * Table name only; the upgrade step for versions up to 139 drops a table with this name and
	 * onCreate does not build one.
	 */
	public static final String TABLE_FREQUENT = "Frequent";

	/**
	 * The upgrade step for versions up to 141 drops a table with this name.
	 */
	public static final String TABLE_DELETED_CONTACT = "DeletedContact";

	/**
	 * The upgrade step for versions up to 159 drops the table this name refers to.
	 */
	public static final String TABLE_CONTACT_SUMMARY_DOC = "ContactSummary";

	/**
	 * Application context taken from the constructor's argument; onUpgrade passes it to
	 * PreferencesUtil in the step for versions up to 157.
	 */
	private Context mCtx = null;

	/**
	 * Read-only handle; stays null if opening failed, and closeDatabase sets it back to null.
	 */
	SQLiteDatabase readableDB;

	/**
	 * Writable handle on the same file as readableDB; null after a failed open or after
	 * closeDatabase.
	 */
	SQLiteDatabase writableDB;

	/**
	 * Fallback handed out by both getters whenever the matching handle is null, so callers never
	 * receive null.
	 */
	private SQLiteDatabase nullDatabase = new NullDatabaseImpl();

	static {
		// Loads the HSQLDB JDBC driver class once per class load so it is registered before any
		// handle opens a connection; if the class is absent the stack trace is printed and the
		// later opens fail and are logged.
		try {
			Class.forName("org.hsqldb.jdbcDriver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared instance, volatile so the unlocked check in getDB sees a fully built object published
	 * by another thread.
	 */
	public static volatile UCDBHelper db = null;


	/**
	 * Opens both handles right away; each open logs its own failure and leaves its field null, so
	 * construction itself does not throw for a failed open.
	 */
	public UCDBHelper(Context context, String name, CursorFactory factory, int version) {

		mCtx = context.getApplicationContext();

		createWritableDatabase();

		createReadableDatabase();

	}

	/**
	 * Monitor for building the singleton only; closeDatabase locks on the instance instead.
	 */
	private static Object lock = new Object();

	/**
	 * Double-checked locking: the first null test skips the lock once an instance exists, and the
	 * second, made under the lock, stops two threads that both saw null from each building one.
	 */
	public static UCDBHelper getDB(Context context) {
		if ( db == null ) {
			synchronized( lock ) {
				if ( db == null ) {
					db = new UCDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
				}
			}
		}
		return db;
	}

	/**
	 * Closes both handles and clears the singleton, so the next getDB call builds a new helper and
	 * reopens the file.
	 */
	public static void closeDatabase(Context context) {

		// close DB
		if ( db != null ) {
			// Locks on the instance rather than on lock, so this runs alongside getDB's build
			// step; the handle fields are nulled after closing so the getters fall back to
			// nullDatabase meanwhile.
			synchronized( db ) {
				if ( db.readableDB != null ) {
					db.readableDB.closeDatabase();
					db.readableDB = null;
				}

				if ( db.writableDB != null ) {
					db.writableDB.closeDatabase();
					db.writableDB = null;
				}
			}
			// Cleared after the synchronized block; a getDB call after this point constructs a
			// fresh helper.
			db = null;
		}

	}

	/**
	 * Opens the read-only connection; any exception is logged and readableDB keeps its previous
	 * value, null on first construction.
	 */
	private void createReadableDatabase() {

		try {

			Properties prop = new Properties();
			// HSQLDB shuts the database down when its last connection closes.
			prop.setProperty("shutdown", "true");
			// Makes this connection read-only, so writes through getReadableDatabase are refused
			// by the database.
			prop.setProperty("readonly", "true");
			// Turns off HSQLDB's lock file so the read-only and writable connections can both open
			// the same files.
			prop.setProperty("hsqldb.lock_file", "false");

			readableDB = new SQLiteDatabaseImpl(DATABASE_URL, prop, true);

		} catch (Exception ex) {
			Log.e(UCDBHelper.class.getSimpleName(), ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Opens the writable connection with the same settings as the readable one minus readonly;
	 * failures are logged and leave writableDB null.
	 */
	private void createWritableDatabase() {

		try {

			Properties prop = new Properties();
			prop.setProperty("shutdown", "true");
			prop.setProperty("hsqldb.lock_file", "false");

			writableDB = new SQLiteDatabaseImpl(DATABASE_URL, prop, false);

		} catch (Exception ex) {
			Log.e(UCDBHelper.class.getSimpleName(), ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Returns the read-only handle, or the do-nothing database when it failed to open or was
	 * closed.
	 */
	public SQLiteDatabase getReadableDatabase() {

		if ( readableDB != null ) {
			return readableDB;
		}

		return nullDatabase;
	}

	/**
	 * Starts a transaction on the shared writable handle at every call before returning it, so the
	 * caller receives it inside an open transaction; the nullDatabase fallback gets no
	 * beginTransaction call.
	 */
	public SQLiteDatabase getWritableDatabase() {

		if ( writableDB != null ) {
			// Runs on every call, including repeated calls from the same caller.
			writableDB.beginTransaction();
			return writableDB;
		}

		return nullDatabase;

	}

	/**
	 * Builds the full current schema on the given handle: groups, sites and prefixes, departments
	 * and contacts, conferences, chat rooms and messages, and the remaining feature tables, then
	 * the indexes.
	 */
	public void onCreate(SQLiteDatabase db) {
		Log.i(UCDBHelper.class.getSimpleName(), "Create db ................. start ..... ");
		UCDBGroup.createGroupTable(db);
		UCDBGroup.createGroupContactTable(db);

		UCDBSite.createSiteTable(db);
		UCDBSite.createOutboundPrefixTable(db);

		UCDBDept.createDeptTable(db);
		UCDBContact.createContactTable(db);
		UCDBContact.createContactNumberTable(db);
		UCDBContact.createContactOutboundPrefixTable(db);

		UCDBConf.createConferenceRoomTable(db);
		UCDBConf.createConferenceUserTable(db);

		UCDBChatRoom.createChatRoomTable(db);
		UCDBChatRoom.createChatRoomParticipantTable(db);
		UCDBMessage.createChatMessageTable(db);

		UCDBReaderLog.createReaderLogTable(db);

		UCDBExternalContact.createExternalContactTable(db);
		UCDBExternalContact.createExternalNumberTable(db);

		UCDBVoiceMsg.createVoiceTable(db);

		UCDBCustomer.createCustomerTable(db);

		UCDBBulletin.createBulletinTable(db);

		UCDBRemoteMark.createRemoteMarkTable(db);

		UCDBMessageChannel.createMessageChannel(db);

		UCDBDeletedJidContact.createDeletedContact(db);

		UCDBFaxDoc.createFaxDocTable(db);

		UCDBRecording.createRecordingTable(db);

		// Runs last because every index it creates refers to a table built above.
		createIndex(db);
		Log.i(UCDBHelper.class.getSimpleName(), "Create db ................. " + " ..... end ");
	}

	/**
	 * Each step is guarded by oldVersion <= N with N rising down the method, so a database at
	 * version V runs every step whose N is at least V, in order; for example, version 140 runs the
	 * steps from 141 through 166. Later steps rely on columns and tables added by earlier ones.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i(UCDBHelper.class.getSimpleName(), "onUpgrade db ................. start ..... " + oldVersion + " " + newVersion);

		// One try covers all steps: the first exception skips every remaining step, is logged, and
		// the method still returns normally.
		try {



			// Recreates ContactNumber and ContactExternalNumber empty, so their old rows are
			// discarded.
			if (oldVersion <= 91 ) {

				UCDBSite.createOutboundPrefixTable(db);
				db.execSQL("DROP TABLE IF EXISTS ContactNumber");
				UCDBContact.createContactNumberTable(db);
				db.execSQL("DROP TABLE IF EXISTS ContactExternalNumber");
				UCDBExternalContact.createExternalNumberTable(db);

			}


			if (oldVersion <= 92 ) {

					// The indexes are built after the last step, once every table and column
					// they reference exists.

			}

			// Customer is dropped and rebuilt, losing its rows.
			if (oldVersion <= 94 ) {

				db.execSQL("DROP TABLE IF EXISTS Customer");
				UCDBCustomer.createCustomerTable(db);

			}

			if (oldVersion <= 95 ) {

				db.execSQL("ALTER TABLE Message ADD COLUMN noticeContent LONGVARCHAR");
				db.execSQL("ALTER TABLE Message ADD COLUMN noticeThumbnail LONGVARCHAR");

			}

			// fill dispNameForPinYin for existing contacts
			if (oldVersion <= 96 ) {

				// The column is added first because the loop below reads it back as column 4 and
				// writes it per contact.
				db.execSQL("ALTER TABLE Contact ADD COLUMN dispNameForPinYin LONGVARCHAR");

				Cursor cursor = null;
				try {

					// Reads columns 0 to 4 as jid, surName, givenName, otherName and the new
					// pinyin column, in the order of contactSelectColumnsForMerge.
					cursor = db.query("Contact",
							ContactDataHelper.contactSelectColumnsForMerge, null, null,
							null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							String	jid = cursor.getString(0);
							String  surName = cursor.getString(1);
							String  givenName = cursor.getString(2);
							String  otherName = cursor.getString(3);
							String  displayNameForPinYin = cursor.getString(4);
							// Only contacts with an empty pinyin value and a non-blank otherName
							// are updated; everyone else keeps a blank value.
							if (TextUtils.isBlank(displayNameForPinYin) && TextUtils.isNotBlank(otherName)) {
								// create Pinyin
								String pinYinResult = PinyinHelper.convertToPinyinString(otherName, " ", PinyinFormat.WITHOUT_TONE);
								// The four branches cover every blank/non-blank combination; with
								// givenName "G", surName "S" and a pinyin result "p q" the stored
								// value is "G S p q".
								if (TextUtils.isBlank(surName) && TextUtils.isBlank(givenName)) {
									displayNameForPinYin = pinYinResult;
								} else if (TextUtils.isNotBlank(surName) && TextUtils.isBlank(givenName)) {
									displayNameForPinYin = surName + " " + pinYinResult;
								} else if (TextUtils.isBlank(surName) && TextUtils.isNotBlank(givenName)) {
									displayNameForPinYin = givenName + " " + pinYinResult;
								} else if (TextUtils.isNotBlank(surName) && TextUtils.isNotBlank(givenName)) {
									displayNameForPinYin = givenName + " " + surName + " " + pinYinResult;
								}

								ContentValues values = new ContentValues();
								values.put("dispNameForPinYin", displayNameForPinYin);
								db.update("Contact", values, "jid = ?", new String[]{jid});
							}
						} while (cursor.moveToNext());
					}
				} finally {
					closeCursor(cursor);
				}

			}

			if (oldVersion <= 97 ) {

				// Unlike the contact step, every external contact row is rewritten, with its name
				// converted to space-separated pinyin without tones.
				db.execSQL("ALTER TABLE ExternalContact ADD COLUMN nameForPinYin LONGVARCHAR");

				Cursor cursor = null;
				try {

					cursor = db.query("ExternalContact",
							ContactDataHelper.externalSelectColumnsForMerge, null, null,
							null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							String id = cursor.getString(0);
							String name = cursor.getString(1);
							// create Pinyin
							String pinYinResult = PinyinHelper.convertToPinyinString(name, " ", PinyinFormat.WITHOUT_TONE);

							ContentValues values = new ContentValues();
							values.put("nameForPinYin", pinYinResult);
							db.update("ExternalContact", values, "id = ?", new String[]{id});

						} while (cursor.moveToNext());
					}
				} finally {
					closeCursor(cursor);
				}

			}

			// new column on message table - chatEventId
			if (oldVersion <= 99 ) {

				// New messages default to -1; the index is dropped first so creating it cannot
				// clash with an existing one.
				db.execSQL("ALTER TABLE Message ADD COLUMN chatEventId NUMERIC DEFAULT -1 ");
				db.execSQL("drop index if exists message_eventid_index");
				db.execSQL("create index message_eventid_index on Message(chatEventId)");

				ContentValues values = new ContentValues();
				// The update below writes -1 into every existing message, the same value as the
				// column default.
				Long defaultValue = -1L; // DB - default value
				values.put("chatEventId", defaultValue); // chatEventId
				db.update("Message", values, null, null);
			}

			// mark messages up to lastMsgId as played, then drop lastMsgId from ChatRoom
			if (oldVersion <= 100 ) {

				// Reads each room's lastMsgId before the column is dropped at the end of this
				// step, since the marking relies on it.
				String[] selectColumns = new String[] { "chatRoomId", "lastMsgId" };
				Cursor cursor = null;

				try {

					cursor = db.query("ChatRoom", selectColumns, null, null, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {

							String chatRoomId  =  cursor.getString(0);
						    // Read with getInt and widened to long, then passed as text to the id
						    // <= ? comparison.
						    long lastMsgId = cursor.getInt(1);

							// update msg playstatus
							ContentValues values = new ContentValues();
					        values.put("playstatus", 1); //playstatus
			                db.update("Message",
			                        values, "chatRoomId = ? AND id <= ?",
			                        new String[] {chatRoomId, String.valueOf(lastMsgId) });

					    } while (cursor.moveToNext());
					}
				} finally {
					closeCursor(cursor);
				}

				// The index on lastMsgId is dropped before the column itself.
				db.execSQL("drop index if exists chatroom_lastmsgid_index");
			    db.execSQL("ALTER TABLE ChatRoom DROP COLUMN lastMsgId");
			}

			// new column on message table - isListen
			if (oldVersion <= 102 ) {

				// New messages default to 0, while the update below sets every existing message to
				// 1.
				db.execSQL("ALTER TABLE Message ADD COLUMN isListen NUMERIC DEFAULT 0 ");

				ContentValues values = new ContentValues();
				Long defaultValue = 1L;
				values.put("isListen", defaultValue);
				db.update("Message", values, null, null);

			}

			if (oldVersion <= 103 ) {

				// Plain create without a preceding drop, unlike most index steps here.
				db.execSQL("create index external_contact_id_index on ExternalContact(id)");
				db.execSQL("create index group_contact_type_index on ChatGroupContact(type)");
			}

			if (oldVersion <= 104 ) {
				db.execSQL("ALTER TABLE Contact ADD COLUMN outboundPrefixId NUMERIC");
			}

			if (oldVersion <= 105 ) {
				db.execSQL("ALTER TABLE Contact ADD COLUMN birthdayHideType NUMERIC DEFAULT 1");
			}

			// outbound prefix names and codes
			if (oldVersion <= 106 ) {
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN nameCn LONGVARCHAR");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN nameTw LONGVARCHAR");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN nameEn LONGVARCHAR");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN countryNameCn LONGVARCHAR");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN countryNameTw LONGVARCHAR");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN countryNameEn LONGVARCHAR");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN countryCode LONGVARCHAR");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN cityCode LONGVARCHAR");
			}

			if (oldVersion <= 107 ) {
				db.execSQL("ALTER TABLE ChatRoom ADD COLUMN lastNotifyTime NUMERIC DEFAULT 0");
			}

			if (oldVersion <= 109 ) {
				db.execSQL("ALTER TABLE VoiceMessage ADD COLUMN chatPocketId LONGVARCHAR");
			}

			if (oldVersion <= 111 ) {
				// Deletes every VoiceMessage row without changing its schema.
				db.delete("VoiceMessage", null, null);
			}

			if (oldVersion <= 112 ) {
				// A failure of this ALTER is swallowed, so the remaining steps still run.
				try {
					db.execSQL("ALTER TABLE Customer ADD COLUMN transferred INTEGER DEFAULT 0");
				} catch (Throwable ex) {
				}
			}

			// Both ALTERs share one swallowing try; if the first fails the second is not attempted
			// and upgrading continues.
			if (oldVersion <= 113 ) {
				try {
					db.execSQL("ALTER TABLE Message ADD COLUMN readCount INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Message ADD COLUMN readerList LONGVARCHAR");
				} catch (Throwable ex) {
				}
			}

			if (oldVersion <= 114 ) {
				// Drops an older participant index and rebuilds the composite (chatRoomId, jid)
				// index that createIndex also creates.
				db.execSQL("drop index if exists participant_p_jid_index");
                db.execSQL("drop index if exists participant_roomid_jid_index");
				db.execSQL("create index participant_roomid_jid_index on ChatRoomParticipant(chatRoomId,jid)");
			}


			// map legacy status codes to message types
			if (oldVersion <= 115 ) {
				// Each of the sixteen updates maps one legacy status code to its own numeric
				// msg_type and sets status to "R"; for example rows with status "P" become
				// msg_type 201 with status "R". Since status is rewritten, a row matches at most
				// one of these updates.
				ContentValues values = new ContentValues();
				values.put("msg_type", 200);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"T"});

				values = new ContentValues();
				values.put("msg_type", 201);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"P"});

				values = new ContentValues();
				values.put("msg_type", 210);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"IO"});

				values = new ContentValues();
				values.put("msg_type", 211);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"I"});

				values = new ContentValues();
				values.put("msg_type", 212);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"IS"});

				values = new ContentValues();
				values.put("msg_type", 213);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"JS"});

				values = new ContentValues();
				values.put("msg_type", 214);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"L"});

				values = new ContentValues();
				values.put("msg_type", 215);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"LS"});

				values = new ContentValues();
				values.put("msg_type", 216);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"K"});


				values = new ContentValues();
				values.put("msg_type", 221);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"POT"});

				values = new ContentValues();
				values.put("msg_type", 222);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"POC"});

				values = new ContentValues();
				values.put("msg_type", 223);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"PIT"});

				values = new ContentValues();
				values.put("msg_type", 224);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"PIC"});


				values = new ContentValues();
				values.put("msg_type", 231);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"MJ"});

				values = new ContentValues();
				values.put("msg_type", 232);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"MJO"});

				values = new ContentValues();
				values.put("msg_type", 233);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"ML"});

				values = new ContentValues();
				values.put("msg_type", 234);
				values.put("status", "R");
				db.update("Message", values, "status = ? ", new String[] {"MLO"});

			}

			if (oldVersion <= 116 ) {
				try
				{
					// Adds the column with default 0 and then marks every existing voice message
					// as 1; any failure is swallowed and the step is skipped.
					db.execSQL("ALTER TABLE VoiceMessage ADD COLUMN read INTEGER DEFAULT 0");
					ContentValues values = new ContentValues();
					values.put("read", 1);
					db.update("VoiceMessage", values, null, null);

				} catch (Throwable ex) {
				}
			}

			// Bulletin
			if (oldVersion <= 118 ) {

				// Both bulletin tables are dropped before the helper rebuilds them, discarding
				// their rows.
				db.execSQL("DROP TABLE IF EXISTS Bulletin");
				db.execSQL("DROP TABLE IF EXISTS BulletinAttachment");
				UCDBBulletin.createBulletinTable(db);

			}

			if (oldVersion <= 120 ) {
				db.execSQL("DROP TABLE IF EXISTS RemoteMark");
				UCDBRemoteMark.createRemoteMarkTable(db);
			}

			if (oldVersion <= 121 ) {
				UCDBMessageChannel.createMessageChannel(db);
			}

			if (oldVersion <= 122 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN atMe INTEGER DEFAULT 0");
			}

			if (oldVersion <= 123 ) {
				db.execSQL("ALTER TABLE Contact ADD COLUMN abscope NUMERIC DEFAULT 0");
			}

			if (oldVersion <= 126 ) {
				db.execSQL("ALTER TABLE ChatRoom ADD COLUMN memberTimestamp NUMERIC DEFAULT -1");
			}

			// incremental sync msg
			if (oldVersion <= 127 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN syncEventId NUMERIC DEFAULT -1 ");
				db.execSQL("drop index if exists message_sync_eventid_index");
				db.execSQL("create index message_sync_eventid_index on Message(syncEventId)");
			}

			if (oldVersion <= 128 ) {
				db.execSQL("ALTER TABLE RemoteMark ADD COLUMN strId LONGVARCHAR ");
			}

			if (oldVersion <= 129 ) {
				// New conference rooms default to 0, while every room present at upgrade time is
				// set to 1 below.
				db.execSQL("ALTER TABLE ConferenceRoom ADD COLUMN initDone INTEGER DEFAULT 0");
				//update initDone when upgrade
				ContentValues values = new ContentValues();
				values.put("initDone",1);
				db.update("ConferenceRoom",values,null,null);
			}

			if (oldVersion <= 130 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN extraProps LONGVARCHAR");
			}

			if (oldVersion <= 131 ) {
				// Removes the ChatRoom status column.
				db.execSQL("ALTER TABLE ChatRoom DROP COLUMN status");
			}

			if (oldVersion <= 132 ) {
				UCDBDeletedJidContact.createDeletedContact(db);
			}

			if (oldVersion <= 133 ) {
				// Drops the per-row photo failure counters from the Contact, ExternalContact and
				// MessageChannel tables.
				db.execSQL("ALTER TABLE Contact DROP COLUMN sPhotoFailCount");
				db.execSQL("ALTER TABLE Contact DROP COLUMN bPhotoFailCount");
				db.execSQL("ALTER TABLE ExternalContact DROP COLUMN sPhotoFailCount");
				db.execSQL("ALTER TABLE ExternalContact DROP COLUMN bPhotoFailCount");
				db.execSQL("ALTER TABLE MessageChannel DROP COLUMN photoFailCount");
			}

			// translate stored jids to their current form
			if (oldVersion <= 134 ) {

				// Two passes: messages are rewritten first, so the room pass below can find a
				// room's newest message under its translated id.
				Cursor cursor = null;
				try {

					cursor = db.query("Message",
							ChatDataHelper.msgSelectColumns, null, null,
							null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {

							Message msg = new Message();
							ChatDataHelper.setMsgValue(cursor, msg);

							ContentValues values = new ContentValues();

							String chatRoomId  =  msg.getChatRoomJid();
							String fromJid  =  msg.getFromJid();
							String toJid  =  msg.getToJid();

							// Only columns whose translated jid differs are put into values, and
							// the row is written only when at least one changed.
							boolean doUpdate = false;

							if ( chatRoomId != null ) {
								String tChatRoomId = JidUtil.jidTranslate(chatRoomId);
								if ( !chatRoomId.equals(tChatRoomId)) {
									doUpdate = true;
									values.put("chatRoomId", tChatRoomId);
								}
							}

							if ( fromJid != null ) {
								String tFromJid = JidUtil.jidTranslate(fromJid);
								if ( !fromJid.equals(tFromJid)) {
									doUpdate = true;
									values.put("fromJid", tFromJid);
								}
							}

							if ( toJid != null ) {
								String tToJid = JidUtil.jidTranslate(toJid);
								if ( !toJid.equals(tToJid)) {
									doUpdate = true;
									values.put("toJid", tToJid);
								}
							}

							if ( doUpdate ) {
								db.update("Message", values, "id = ?",
										new String[]{String.valueOf(msg.getId())});
							}

						} while (cursor.moveToNext());
					}
				} finally {
					closeCursor(cursor);
				}

				try {

					// The same cursor variable is reused; the first pass's finally has already
					// closed its cursor.
					cursor = db.query("ChatRoom",
							ChatDataHelper.chatRoomSelectColumns, null, null,
							null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							ChatRoomInfo room = new ChatRoomInfo();
							ChatDataHelper.setChatRoomValue(cursor, room);

							String chatRoomId  =  room.getChatRoomId();

							if ( chatRoomId != null ) {
								String tChatRoomId = JidUtil.jidTranslate(chatRoomId);
								if ( !chatRoomId.equals(tChatRoomId)) {
									ContentValues values = new ContentValues();
									values.put("chatRoomId", tChatRoomId);

									Cursor msgCursor = null;

									try {
										// Fetches only the newest message, by serverTime, under
										// the translated room id to fill the room's two time
										// columns; if none exists the room only gets its new id.
										msgCursor = db.query("Message"
												, ChatDataHelper.msgSelectColumns
												, "chatRoomId = ? ", new String[]{String.valueOf(tChatRoomId)}
												, null
												, null
												, "serverTime DESC"
												, "1"
										);
										if (msgCursor != null && msgCursor.moveToFirst() ) {
											Message msg = new Message();
											ChatDataHelper.setMsgValue(msgCursor, msg);
											values.put("lastSysMsgTime",msg.getServerTime());
											values.put("lastMsgTime",msg.getServerTime());

										}

									} finally {
										closeCursor(msgCursor);
									}

									// Matches on the room's old id, since the stored row still
									// holds it.
									db.update("ChatRoom", values, "chatRoomId = ?",
											new String[]{chatRoomId });

								}
							}

						} while (cursor.moveToNext());
					}
				} finally {
					closeCursor(cursor);
				}
			}

			if (oldVersion <= 135 ) {
				db.execSQL("ALTER TABLE Customer ADD COLUMN assigner LONGVARCHAR");
			}

			if (oldVersion <= 136 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN lazyContent NUMERIC DEFAULT 0 ");
			}

			// fill phoneNumber/duration of call messages in batches
			if (oldVersion <= 137 ) {
				// phoneMergeFlag starts at 0 on every message and marks rows this step has already
				// handled.
				db.execSQL("ALTER TABLE Message ADD COLUMN phoneNumber LONGVARCHAR ");
				db.execSQL("ALTER TABLE Message ADD COLUMN phoneMergeFlag INTEGER DEFAULT 0 ");
				// Rows are processed in batches of at most 20; each processed row gets
				// phoneMergeFlag 1, so the next queryPhoneList call skips it and the loop ends
				// once no unflagged call rows remain.
				List<MergeItem> mergeItemList = queryPhoneList(db);
				while (mergeItemList != null && mergeItemList.size() != 0) {

					for (int j = 0; mergeItemList != null && j < mergeItemList.size(); j++) {
						MergeItem item = mergeItemList.get(j);
						ContentValues values = new ContentValues();
						values.put("phoneMergeFlag", 1);

						// Content is split on "_@@_"; field 2 is the phone number and field 3,
						// when present, a duration. For example, "a_@@_b_@@_ 555 _@@_1:02:03"
						// stores phoneNumber "555" and duration 3723.
						if (item.getMsgType() == 221) {
							String content = item.getContent();
							if (content != null) {
								String[] contentAry = content.split("_@@_");
								if (contentAry != null && contentAry.length >= 3) {
									String phoneNum = contentAry[2];
									if (StringUtils.isNotBlank(phoneNum)) {
										values.put("phoneNumber", phoneNum.trim());
									}
									// Content with only three fields leaves duration unchanged.
									String durationStr = contentAry.length > 3 ? contentAry[3] : null;
									if (StringUtils.isNotBlank(durationStr)) {
										// A non-numeric part here throws NumberFormatException,
										// which ends the whole upgrade through the outer catch.
										long duration = getDuration(durationStr);
										values.put("duration", duration);
									}
								}
							}
						} else if (item.getMsgType() == 223) {
							String content = item.getContent();
							if (content != null) {
								String[] contentAry = content.split("_@@_");
								if (contentAry != null && contentAry.length >= 3) {
									String phoneNum = contentAry[2];
									if (StringUtils.isNotBlank(phoneNum)) {
										values.put("phoneNumber", phoneNum.trim());
									}
									String durationStr = contentAry.length > 3 ? contentAry[3] : null;
									if (StringUtils.isNotBlank(durationStr)) {
										long duration = getDuration(durationStr);
										values.put("duration", duration);
									}
								}
							}
						} else if (item.getMsgType() == 225) {
							// For types 225 and 222 only the phone number is taken; no duration is
							// parsed.
							String content = item.getContent();
							if (content != null) {
								String[] contentAry = content.split("_@@_");
								if (contentAry != null && contentAry.length >= 3) {
									String phoneNum = contentAry[2];
									if (StringUtils.isNotBlank(phoneNum)) {
										values.put("phoneNumber", phoneNum.trim());
									}
								}
							}
						} else if (item.getMsgType() == 222) {
							String content = item.getContent();
							if (content != null) {
								String[] contentAry = content.split("_@@_");
								if (contentAry != null && contentAry.length >= 3) {
									String phoneNum = contentAry[2];
									if (StringUtils.isNotBlank(phoneNum)) {
										values.put("phoneNumber", phoneNum.trim());
									}
								}
							}
						} else if (item.getMsgType() == 13) {
							// For types 13, 1006, 12 and 1005 the phone number is the joined chat
							// room's subject.
							values.put("phoneNumber", item.getRoomSuject());
						} else if (item.getMsgType() == 1006) {
							values.put("phoneNumber", item.getRoomSuject());
						} else if (item.getMsgType() == 12) {
							values.put("phoneNumber", item.getRoomSuject());
						} else if (item.getMsgType() == 1005) {
							values.put("phoneNumber", item.getRoomSuject());
						}

						// Runs for every item, even when no phone number was found, so the flag is
						// always set and the batch loop cannot revisit the row.
						db.update("Message",
								values,
								"id = ?",
								new String[]{String.valueOf(item.getId())});
					}
					mergeItemList = queryPhoneList(db);
				}
			}

			if (oldVersion <= 138 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN isRecalled INTEGER DEFAULT 0 ");
			}

			if (oldVersion <= 139 ) {
				db.execSQL("DROP TABLE IF EXISTS Frequent");
			}

			// Drops the two time columns the step for versions up to 134 filled, and the
			// DeletedContact table.
			if (oldVersion <= 141 ) {
				db.execSQL("ALTER TABLE ChatRoom DROP COLUMN lastSysMsgTime");
				db.execSQL("ALTER TABLE ChatRoom DROP COLUMN lastMsgTime");
				db.execSQL("DROP TABLE IF EXISTS DeletedContact");
			}

			if (oldVersion <= 142 ) {
				// Creates ContactOutboundPrefix before its index is built at the end of this step,
				// and moves siteId and outboundPrefixId off ContactNumber.
				UCDBContact.createContactOutboundPrefixTable(db);
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN meetmePrefix LONGVARCHAR");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN optionOrder INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE ContactNumber DROP COLUMN siteId");
				db.execSQL("ALTER TABLE ContactNumber DROP COLUMN outboundPrefixId");
				db.execSQL("drop index if exists contactoutboundprefix_jid_index");
				db.execSQL("create index contactoutboundprefix_jid_index on ContactOutboundPrefix(contactJid)");
			}

			if (oldVersion <= 143 ) {
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN defaultRule INTEGER DEFAULT 0");
			}

			if (oldVersion <= 144 ) {
				// Creates ReaderLog, then replaces its packetId index.
				UCDBReaderLog.createReaderLogTable(db);
				db.execSQL("drop index if exists readerlog_packetId_index");
				db.execSQL("create index readerlog_packetId_index on ReaderLog(packetId)");
			}

			// Search
			if (oldVersion <= 146 ) {
				db.execSQL("ALTER TABLE Contact ADD COLUMN deptForSearch LONGVARCHAR");
				db.execSQL("ALTER TABLE Contact ADD COLUMN extForSearch LONGVARCHAR");

				Cursor cursor = null;
				try {

					cursor = db.query("Contact", ContactDataHelper.contactSelectColumns, null,
							null,
							null, null,
							null,
							null);
					if (cursor != null && cursor.moveToFirst()) {
						do {

							LiteContact contact = new LiteContact();
							ContactDataHelper.setContactValue(cursor,contact);
							ContentValues values = new ContentValues();

							// Joins the contact's extension list with single spaces; for example
							// ["101", "102"] gives "101 102", and a null list gives an empty
							// string.
							StringBuffer c = new StringBuffer();
							for (int i = 0; contact.getExtList() != null && i < contact.getExtList().size(); i++) {
								if (i != 0) {
									c.append(" ");
								}
								c.append(contact.getExtList().get(i));
							}
							values.put("extForSearch", c.toString());
							String selfDept = null;
							if (contact.getDepartmentNamePath() != null) {
								// Keeps the last segment of the department path: "A/B/C" gives
								// "C". A path of "/" splits to an empty array and leaves selfDept
								// null.
								String[] args = contact.getDepartmentNamePath().split("/");
								if (args.length > 0) {
									selfDept = args[args.length - 1];
								}
							}
							values.put("deptForSearch",selfDept);

							db.update("Contact", values, "jid = ?",
									new String[]{contact.getJid()});
						} while (cursor.moveToNext());
					}
				} finally {
					closeCursor(cursor);
				}

			}

			if (oldVersion <= 147 ) {
				UCDBFaxDoc.createFaxDocTable(db);
			}

			if (oldVersion <= 148 ) {
				db.execSQL("ALTER TABLE ChatRoom ADD COLUMN onTop TINYINT DEFAULT 0");
			}

			if (oldVersion <= 149 ) {
				db.execSQL("ALTER TABLE FaxDoc ADD COLUMN pdfFilePath LONGVARCHAR");
				db.execSQL("ALTER TABLE FaxDoc ADD COLUMN pdfFileSize INTEGER");
			}

			if (oldVersion <= 150 ) {
				db.execSQL("ALTER TABLE VoiceMessage ADD COLUMN outboundTrunk INTEGER DEFAULT 0");
			}

			if (oldVersion <= 151 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN isOutboundTrunk INTEGER DEFAULT 0");
			}

			if (oldVersion <= 152 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN fileSize NUMERIC DEFAULT 0");
				db.execSQL("ALTER TABLE Message ADD COLUMN fileLocalPath LONGVARCHAR");
				db.execSQL("ALTER TABLE Message ADD COLUMN mimeType LONGVARCHAR");
			}

			if (oldVersion <= 153 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN extraText LONGVARCHAR");
			}

			// call recording
			if (oldVersion <= 157 ) {
				// Resets the stored last contact log id to -1 before the Recording table is
				// dropped and rebuilt.
				PreferencesUtil.setLastContactLogId(mCtx,-1);
				db.execSQL("DROP TABLE IF EXISTS Recording");
				UCDBRecording.createRecordingTable(db);
			}

			if (oldVersion <= 158 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN contactRecordId NUMERIC DEFAULT 0");
			}

			if (oldVersion <= 159 ) {
				db.execSQL("DROP TABLE IF EXISTS ContactSummary");
			}

			// department
			if (oldVersion <= 160 ) {
				// Department is rebuilt empty, then its namePath index is recreated.
				db.execSQL("DROP TABLE IF EXISTS Department");
				UCDBDept.createDeptTable(db);
				db.execSQL("drop index if exists department_namepath_index");
				db.execSQL("create index department_namepath_index on Department(namePath)");
			}

			// contact table new columns
			if (oldVersion <= 161 ) {
				// Adds four contact number columns with no default.
				db.execSQL("ALTER TABLE Contact ADD COLUMN extendedNumber1 LONGVARCHAR");
				db.execSQL("ALTER TABLE Contact ADD COLUMN extendedNumber2 LONGVARCHAR");
				db.execSQL("ALTER TABLE Contact ADD COLUMN extendedNumber3 LONGVARCHAR");
				db.execSQL("ALTER TABLE Contact ADD COLUMN extendedNumber4 LONGVARCHAR");
			}

			// copy title from props into the new title column
			if (oldVersion <= 166 ) {
				db.execSQL("ALTER TABLE Message ADD COLUMN title LONGVARCHAR");
				Cursor cursor = null;
				try {
					// Only message types 8 and 9 are scanned for a title in their props JSON.
					String selection = "msg_type in (8,9)";
					cursor = db.query("Message", ChatDataHelper.msgSelectColumns, selection, null,
							null, null,
							null,
							null);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							Message msg = new Message();
							ChatDataHelper.setMsgValue(cursor, msg);
							String title = null;

							String props = msg.getProps();
							if (props != null) {
								try {
									// A props value that is not valid JSON has its stack trace
									// printed and the row is left without a title.
									JSONObject jsonObject = new JSONObject(props);
									if(jsonObject.has("title")) {
										title = jsonObject.getString("title");
									}
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							}
							// Blank or missing titles leave the new column unset.
							if (StringUtils.isNotBlank(title)) {
								ContentValues values = new ContentValues();
								values.put("title", title);
								db.update("Message", values, "id = ?",
										new String[]{String.valueOf(msg.getId())});
							}
						} while (cursor.moveToNext());
					}
				} finally {
					closeCursor(cursor);
				}
			}

			// Builds the indexes at the very end for databases from version 92 or earlier, because
			// several refer to columns and tables added later, such as syncEventId from the step
			// for versions up to 127 and ReaderLog from 144.
			if (oldVersion <= 92 ) {
				createIndex(db);
			}
		} catch ( Throwable t ) {
			// Errors are logged only; no exception reaches the caller, and steps after the failing
			// one are not applied.
			Log.e(UCDBHelper.class.getSimpleName(), t.getLocalizedMessage(), t);
		}
		Log.i(UCDBHelper.class.getSimpleName(), "onUpgrade db ................. " + " ..... end ");
	}

	/**
	 * Converts "h:m:s" or "m:s" text to whole seconds: "1:02:03" gives 3600 + 120 + 3 = 3723, and
	 * "05:30" gives 330.
	 */
	private long  getDuration(String input) {
		String[] parts = input.split(":");
		Duration d = Duration.ZERO;
		// Parts are parsed with Integer.parseInt, so a non-numeric part throws
		// NumberFormatException to the caller.
		if (parts.length == 3) {
			int hours   = Integer.parseInt(parts[0]);
			int minutes = Integer.parseInt(parts[1]);
			int seconds = Integer.parseInt(parts[2]);
			d = d.plusHours(hours).plusMinutes(minutes).plusSeconds(seconds);
		} else if (parts.length == 2) {
			int minutes = Integer.parseInt(parts[0]);
			int seconds = Integer.parseInt(parts[1]);
			d = d.plusMinutes(minutes).plusSeconds(seconds);
		} else {
			Log.e(UCDBHelper.class.getSimpleName(),"ERROR - Unexpected input.");
		}
		// Returns whole seconds of the summed Duration.
		return  d.getSeconds();
	}

	/**
	 * One row from queryPhoneList: message id, content, msg_type and the room subject, read from
	 * columns 0 to 3 of that query.
	 */
	class MergeItem {
		long id;

		int msgType;

		String content;

		String  roomSuject;

		public void setId(long id) {
			this.id = id;
		}

		public void setMsgType(int msgType) {
			this.msgType = msgType;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setRoomSuject(String roomSuject) {
			this.roomSuject = roomSuject;
		}

		public long getId() {
			return id;
		}

		public int getMsgType() {
			return msgType;
		}

		public String getContent() {
			return content;
		}

		public String getRoomSuject() {
			return roomSuject;
		}
	}

	/**
	 * Returns up to 20 messages of the listed call types whose phoneMergeFlag is still 0; an empty
	 * list signals the batch loop in onUpgrade to stop.
	 */
	private List<MergeItem> queryPhoneList(SQLiteDatabase db) {

		List<MergeItem > msgList = new ArrayList<MergeItem>();
		List<Integer> callTypeList = new ArrayList<Integer>();
		callTypeList.add(221);
		callTypeList.add(223);
		callTypeList.add(225);
		callTypeList.add(222);
		callTypeList.add(1006);
		callTypeList.add(1005);
		callTypeList.add(13);
		callTypeList.add(12);


		StringBuilder sql = new StringBuilder();

		// The inner join with ChatRoom means a message whose chatRoomId has no ChatRoom row is
		// never returned.
		sql.append("SELECT M.id, M.content, M.msg_type, R.subject");

		sql.append(" FROM Message M, ChatRoom R");
		sql.append(" WHERE M.chatRoomId = R.chatRoomId");


		sql.append(" AND M.msg_type IN (");

		// Writes the types comma-separated, giving "IN (221,223,225,222,1006,1005,13,12)".
		for (int i = 0; i < callTypeList.size(); i++) {
			int typeToHide = callTypeList.get(i);
			if (i != 0) {
				sql.append(",");
			}
			sql.append(typeToHide);
		}

		sql.append(")");


		// Only unflagged rows qualify, which is what moves the batch loop forward.
		sql.append(" AND M.phoneMergeFlag = 0 ");

		// No ORDER BY is applied, so which 20 rows come back is left to the database.
		sql.append(" LIMIT 20");
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						MergeItem item = new MergeItem();
						// Column order matches the SELECT: id, content, msg_type, subject.
						item.setId(cursor.getLong(0));
						item.setContent(cursor.getString(1));
						item.setMsgType(cursor.getInt(2));
						item.setRoomSuject(cursor.getString(3));
						msgList.add(item);
					} while (cursor.moveToNext());
				}
			}
		} finally {
			closeCursor(cursor);
		}

		return msgList;
	}

	/**
	 * Closes a possibly null cursor; any error from close is logged and not rethrown, so a finally
	 * block using it cannot replace an earlier exception.
	 */
	private void closeCursor(Cursor cursor) {
		try {
			if ( cursor != null ) {
				cursor.close();
			}
		} catch ( Throwable t ) {
			Log.e(UCDBBase.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
		}
	}

	/**
	 * Every index is dropped if present and then created, so this can run on a database that
	 * already has some of them.
	 */
	private void createIndex(SQLiteDatabase db) {

		db.execSQL("drop index if exists contact_jid_index");
		db.execSQL("create index contact_jid_index on Contact(jid)");

		db.execSQL("drop index if exists contact_empid_index");
		db.execSQL("create index contact_empid_index on Contact(empId)");

		db.execSQL("drop index if exists contact_type_index");
		db.execSQL("create index contact_type_index on Contact(type)");


		db.execSQL("drop index if exists contactnumber_jid_index");
		db.execSQL("create index contactnumber_jid_index on ContactNumber(contactJid)");


		db.execSQL("drop index if exists contactoutboundprefix_jid_index");
		db.execSQL("create index contactoutboundprefix_jid_index on ContactOutboundPrefix(contactJid)");

		db.execSQL("drop index if exists chatroom_roomid_index");
		db.execSQL("create index chatroom_roomid_index on ChatRoom(chatRoomId)");

		db.execSQL("drop index if exists participant_roomid_index");
		db.execSQL("create index participant_roomid_index on ChatRoomParticipant(chatRoomId)");

        db.execSQL("drop index if exists participant_roomid_jid_index");
		db.execSQL("create index participant_roomid_jid_index on ChatRoomParticipant(chatRoomId,jid)");


		db.execSQL("drop index if exists message_roomid_index");
		db.execSQL("create index message_roomid_index on Message(chatRoomId)");

		db.execSQL("drop index if exists message_msgid_index");
		db.execSQL("create index message_msgid_index on Message(id)");

		db.execSQL("drop index if exists message_chatmsgid_index");
		db.execSQL("create index message_chatmsgid_index on Message(chatMsgId)");

		db.execSQL("drop index if exists message_roomid_msgid_index");
		db.execSQL("create index message_roomid_msgid_index on Message(chatRoomId,id)");

		// conference
		db.execSQL("drop index if exists conferenceuser_roomid_userno_index");
		db.execSQL("create index conferenceuser_roomid_userno_index on ConferenceRoomUser(roomId,userNo)");

		db.execSQL("drop index if exists conferenceuser_roomid_index");
		db.execSQL("create index conferenceuser_roomid_index on ConferenceRoomUser(roomId)");

		db.execSQL("drop index if exists conference_roomid_index");
		db.execSQL("create index conference_roomid_index on ConferenceRoom(roomId)");

		db.execSQL("drop index if exists conference_chatroomid_index");
		db.execSQL("create index conference_chatroomid_index on ConferenceRoom(chatRoomId)");

		db.execSQL("drop index if exists message_eventid_index");
		db.execSQL("create index message_eventid_index on Message(chatEventId)");

		// incremental sync msg
		db.execSQL("drop index if exists message_sync_eventid_index");
		db.execSQL("create index message_sync_eventid_index on Message(syncEventId)");

		db.execSQL("drop index if exists external_contact_id_index");
		db.execSQL("create index external_contact_id_index on ExternalContact(id)");

		db.execSQL("drop index if exists group_contact_type_index");
		db.execSQL("create index group_contact_type_index on ChatGroupContact(type)");

		db.execSQL("drop index if exists bulletin_attachment_index");
		db.execSQL("create index bulletin_attachment_index on BulletinAttachment(attachmentIndex)");

		db.execSQL("drop index if exists readerlog_packetId_index");
		db.execSQL("create index readerlog_packetId_index on ReaderLog(packetId)");

		db.execSQL("drop index if exists department_namepath_index");
		db.execSQL("create index department_namepath_index on Department(namePath)");

	}



}
