/*
 * Keeps per-user data in a local HSQLDB file: conference roles per room, three phrase tables
 * ranked by hit count, numbered notification and history settings, a per-chat-room notification
 * block list and one pending message per chat room. One shared instance, created by getDB and
 * discarded by closeDatabase, holds a read-only and a writable connection to the same file. Every
 * write goes through getWritableDatabase, which begins a transaction, and is paired in a finally
 * block with close(SQLiteDatabase), which ends it. Reads use the read-only connection, except
 * where a method needs the writable one. Settings are stored as text keyed by an integer item
 * number.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.AssetManager;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabaseImpl;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stores user data (conference roles, phrases, notification settings and
 * pending messages) in a local HSQLDB database.
 */
@MigratedFromMobileApp
public class UserDatabase {

	/** The name of the database file on the file system */
	public static final String DATABASE_NAME = "ucUserData.db";

	/**
	 * File path of the database: the database directory's URI path with the file name appended.
	 */
	public static final String DATABASE_URL = FileUtil.getDatabaseDir().toURI().getPath().toString() + DATABASE_NAME;

	private final Context mCtx;

	/**
	 * Volatile so that the unlocked null check in getDB sees an instance fully built by another
	 * thread.
	 */
	public static volatile UserDatabase db;

	/**
	 * Guards creation and teardown of db in getDB and closeDatabase.
	 */
	private static Object lock;

	/**
	 * Opened with readonly=true; close(SQLiteDatabase) skips endTransaction for any connection
	 * that reports isReadonly.
	 */
	SQLiteDatabase readableDB;
	/**
	 * Shared by every write method; each begins a transaction on it through getWritableDatabase.
	 */
	SQLiteDatabase writableDB;

	static {
		try {
			// Loads the HSQLDB JDBC driver class before any connection is opened; if it is
			// missing, only the stack trace is printed.
			Class.forName("org.hsqldb.jdbcDriver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		db = null;
		lock = new Object();
	}

	/**
	 * Opens the writable connection first, then the read-only one; a failure in either is only
	 * logged and leaves that field null.
	 */
	private UserDatabase(Context context) {
		this.mCtx = context;
		createWritableDatabase();
		createReadableDatabase();
	}

	/**
	 * Double-checked locking: the second null test inside the lock stops two threads that both
	 * passed the first test from each building an instance.
	 */
	public static UserDatabase getDB(Context context) {
		if (db == null) {
			synchronized (lock) {
				if (db == null) {
					db = new UserDatabase(context);
				}
			}
		}
		return db;
	}

	/**
	 * Closes both connections and clears db, so the next getDB call builds a new instance with
	 * fresh connections.
	 */
	public static void closeDatabase(Context context) {
		if (db == null)
			return;

		synchronized (lock) {
			db.readableDB.closeDatabase();
			db.readableDB = null;
			db.writableDB.closeDatabase();
			db.writableDB = null;
			db = null;
		}
	}

	private void createReadableDatabase() {
		try {
			Properties prop = new Properties();
			// shutdown=true shuts the HSQLDB database down when its last connection closes; the
			// lock file is disabled for both connections.
			prop.setProperty("shutdown", "true");
			prop.setProperty("readonly", "true");
			prop.setProperty("hsqldb.lock_file", "false");
			readableDB = new SQLiteDatabaseImpl(DATABASE_URL, prop, true);
		} catch (Exception e) {
			Log.e(UserDatabase.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	private void createWritableDatabase() {
		try {
			Properties prop = new Properties();
			prop.setProperty("shutdown", "true");
			prop.setProperty("hsqldb.lock_file", "false");
			writableDB = new SQLiteDatabaseImpl(DATABASE_URL, prop, false);
		} catch (Exception e) {
			Log.e(UserDatabase.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	private SQLiteDatabase getReadableDatabase() throws SQLException {
		return readableDB;
	}

	/**
	 * Begins a transaction on the writable database; it is ended again in
	 * {@link #close(SQLiteDatabase)}.
	 */
	private SQLiteDatabase getWritableDatabase() throws SQLException {
		// The caller must pass the returned connection to close(SQLiteDatabase) to end this
		// transaction; each public write method does this in its finally block.
		writableDB.beginTransaction();
		return writableDB;
	}

	/**
	 * Creates all tables of the user database.
	 */
	public void onCreate(SQLiteDatabase database) {
		Log.i(getClass().getSimpleName(), "onCreate");
		// Each table gets an IDENTITY id; the three phrase tables start hitrate at 0 so that
		// insert paths which only set content get a rankable value.
		database.execSQL("create table uc_conferenceroom (id integer primary key IDENTITY, roomid NUMERIC , role LONGVARCHAR not null);");
		database.execSQL("create table uc_sentance (id integer primary key IDENTITY, content LONGVARCHAR not null, hitrate NUMERIC DEFAULT 0);");
		database.execSQL("create table uc_symbol(id integer primary key IDENTITY, content LONGVARCHAR not null, hitrate NUMERIC DEFAULT 0);");
		database.execSQL("create table uc_sticker(id integer primary key IDENTITY, content LONGVARCHAR not null, hitrate NUMERIC DEFAULT 0);");
		database.execSQL("create table notifications_settings(id integer primary key IDENTITY, setting NUMERIC DEFAULT 0, value LONGVARCHAR);");
		database.execSQL("create table notifications_disable_list(id integer primary key IDENTITY, chatroomid LONGVARCHAR not null);");
		database.execSQL("create table pending_message(id integer primary key IDENTITY, chatroomid LONGVARCHAR not null , message LONGVARCHAR);");
	}

	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		try {
			// The passed connection is replaced by the writable one, so the drops and re-creation
			// run inside a transaction begun here.
			database = getWritableDatabase();
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "onUpgrade", e);
		}
		Log.i(getClass().getSimpleName(), "onUpgrade " + oldVersion + " new " + newVersion);
		database.execSQL("DROP TABLE IF EXISTS uc_conferenceroom");
		database.execSQL("DROP TABLE IF EXISTS uc_sentance");
		database.execSQL("DROP TABLE IF EXISTS uc_symbol");
		database.execSQL("DROP TABLE IF EXISTS uc_sticker");
		database.execSQL("DROP TABLE IF EXISTS notifications_settings");
		database.execSQL("DROP TABLE IF EXISTS notifications_disable_list");
		database.execSQL("DROP TABLE IF EXISTS pending_message");
		onCreate(database);
	}

	/**
	 * Drops and re-creates every table directly on writableDB, without the
	 * getWritableDatabase/close pairing, so no transaction is begun or ended here.
	 */
	public void clearDatabase() {
		Log.i(getClass().getSimpleName(), "clearDatabase");
		writableDB.execSQL("DROP TABLE IF EXISTS uc_conferenceroom");
		writableDB.execSQL("DROP TABLE IF EXISTS uc_sentance");
		writableDB.execSQL("DROP TABLE IF EXISTS uc_symbol");
		writableDB.execSQL("DROP TABLE IF EXISTS uc_sticker");
		writableDB.execSQL("DROP TABLE IF EXISTS notifications_settings");
		writableDB.execSQL("DROP TABLE IF EXISTS notifications_disable_list");
		writableDB.execSQL("DROP TABLE IF EXISTS pending_message");
		onCreate(writableDB);
	}

	/**
	 * insert conference role data to database
	 * 
	 * @param role
	 * @param roomid
	 * @return
	 */
	public long insertConferenceRoleInfo(String role, long roomid) {
		SQLiteDatabase database = null;
		ContentValues values = new ContentValues();
		values.put("role", role);
		values.put("roomid", roomid);
		// Stays -1 when the insert throws SQLException; otherwise holds the id returned by
		// insertOrThrow.
		long id = -1;
		try {
			database = getWritableDatabase();
			id = database.insertOrThrow("uc_conferenceroom", null, values);
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "insertConference", e);
		} finally {
			// Safe when getWritableDatabase threw, because close ignores a null connection.
			close(database);
		}
		return id;
	}

	/**
	 * update conference role data in database
	 * 
	 * @param role
	 * @param roomid
	 */
	public void updateConferenceRoleInfo(String role, long roomid) {
		SQLiteDatabase database = null;
		String whereClause = "roomid=?";
		String[] whereArgs = { String.valueOf(roomid) };
		ContentValues values = new ContentValues();
		values.put("role", role);
		values.put("roomid", roomid);
		try {
			database = getWritableDatabase();
			database.update("uc_conferenceroom", values, whereClause, whereArgs);
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "updateConference", e);
		} finally {
			close(database);
		}
	}

	/**
	 * 
	 * @param roomid
	 * @return
	 */
	public Map<String, Object> queryConferenceRoleInfo(long roomid) {
		SQLiteDatabase database = null;
		String selection = "roomid=?";
		String[] selectionArg = { String.valueOf(roomid) };
		Cursor cursor = null;
		HashMap<String, Object> data = null;
		try {
			database = getReadableDatabase();
			cursor = database.query("uc_conferenceroom", null, selection, selectionArg, null, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					// Reads only the first matching row and breaks; the result stays null when no
					// row matches or the query fails, and id and roomid are read with getInt.
					while (!cursor.isLast()) {
						cursor.moveToNext();
						int roleIndex = cursor.getColumnIndexOrThrow("role");
						int idIndex = cursor.getColumnIndexOrThrow("id");
						int roomIdIndex = cursor.getColumnIndexOrThrow("roomid");
						data = new HashMap<String, Object>();
						data.put("role", cursor.getString(roleIndex));
						data.put("id", cursor.getInt(idIndex));
						data.put("roomid", cursor.getInt(roomIdIndex));
						break;
					}
				}
			} else {
				Log.e(getClass().getSimpleName(), "queryConference fail!");
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "queryConference", e);
		} finally {
			close(cursor);
			close(database);
		}

		return data;
	}

	/**
	 * Splits a range on "-", e.g. "09:00-18:00" gives ["09:00", "18:00"]; returns null when
	 * TextUtils.isBlank reports the input blank.
	 */
	public static String[] getTimes(String time) {
		String result[] = null;
		if (TextUtils.isBlank(time))
			return null;
		result = time.split("-");
		return result;

	}

	/**
	 * delete
	 * 
	 * @param roomid
	 */
	public void deleteConferenceRoleInfo(long roomid) {
		SQLiteDatabase database = null;
		String whereClause = "roomid=?";
		String whereArgs[] = { String.valueOf(roomid) };
		int index = -1;
		try {
			database = getWritableDatabase();
			// Deletes every row for the room; the logged count is 0 when none matched.
			index = database.delete("uc_conferenceroom", whereClause, whereArgs);
			Log.i(getClass().getSimpleName(), " deleteConference :" + index);
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "queryConference", e);
		} finally {
			close(database);
		}
	}

	/**
	 * import sentance data to database
	 * 
	 * @param db
	 * @param filename
	 * @param tableName
	 * @param sentance
	 * @return
	 */
	private boolean importSentanceData(SQLiteDatabase db, String filename, String tableName, String[] sentance) {
		ArrayList<String> data = new ArrayList<String>();
		boolean inserted = false;
		if (sentance != null && sentance.length > 0) {

			for (String i : sentance) {
				data.add(i);
			}
			if (data.size() > 0) {
				inserted = batchInsert(db, data, tableName);
			}
		}
		return inserted;
	}

	private boolean importAssertData(SQLiteDatabase db, String filename, String tableName) {
		// Reads the named asset as UTF-8 text, one table row per line; after an IOException the
		// lines read so far are still inserted.
		AssetManager asset = mCtx.getAssets();
		InputStream in = null;
		InputStreamReader inReader = null;
		BufferedReader bReader = null;
		ArrayList<String> data = new ArrayList<String>();
		boolean inserted = false;
		try {
			in = asset.open(filename);
			inReader = new InputStreamReader(in, "UTF-8");
			bReader = new BufferedReader(inReader);
			String line = bReader.readLine();
			while (line != null) {
				data.add(line);
				line = bReader.readLine();
			}
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "importFromFile", e);
		} finally {
			// Closes the outermost reader first, then the wrapped reader and stream, each step
			// null-safe.
			close(bReader);
			close(inReader);
			close(in);
		}
		if (data.size() > 0) {
			inserted = batchInsert(db, data, tableName);
		}

		return inserted;
	}

	/**
	 * Insert data to database
	 * 
	 * @param database
	 * @param data
	 * @param table
	 * @return
	 */
	public boolean batchInsert(SQLiteDatabase database, ArrayList<String> data, String table) {
		boolean inserted = false;
		try {
			for (String line : data) {
				ContentValues values = new ContentValues();
				values.put("content", line);
				database.insertOrThrow(table, null, values);
			}
			inserted = true;
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "batchInsert", e);
		}
		return inserted;
	}

	/**
	 * Uses the read-only connection; the map is keyed by table name, e.g. "uc_symbol" maps to its
	 * rows ranked by hitrate.
	 */
	public HashMap<String, ArrayList<ContentValues>> queryAll() {
		HashMap<String, ArrayList<ContentValues>> result = new HashMap<String, ArrayList<ContentValues>>();
		SQLiteDatabase database = null;
		try {
			database = getReadableDatabase();
			ArrayList<ContentValues> symbol = queryData(database, "uc_symbol");
			ArrayList<ContentValues> sentance = queryData(database, "uc_sentance");
			ArrayList<ContentValues> sticker = queryData(database, "uc_sticker");
			result.put("uc_symbol", symbol);
			result.put("uc_sentance", sentance);
			result.put("uc_sticker", sticker);
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "queryAll", e);
		} finally {
			close(database);
		}
		return result;

	}

	/**
	 * browse the data from database.
	 * 
	 * @param database
	 * @param table
	 * @return
	 */
	public ArrayList<ContentValues> queryData(SQLiteDatabase database, String table) {
		String orderby = "hitrate desc";
		Cursor cursor = null;
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		try {
			cursor = database.query(table, null, null, null, null, null, orderby);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					while (!cursor.isLast()) {
						cursor.moveToNext();
						int contentIndex = cursor.getColumnIndexOrThrow("content");
						int idIndex = cursor.getColumnIndexOrThrow("id");
						int hitrateIndex = cursor.getColumnIndexOrThrow("hitrate");
						ContentValues value = new ContentValues();
						value.put("content", cursor.getString(contentIndex));
						value.put("id", cursor.getInt(idIndex));
						value.put("hitrate", cursor.getInt(hitrateIndex));
						data.add(value);
					}
				}
			} else {
				Log.e(getClass().getSimpleName(), "queryData fail!");
			}
		} finally {
			close(cursor);
		}
		return data;
	}

	public ArrayList<ContentValues> updateSentance(String content, int id) {
		SQLiteDatabase database = null;
		String whereClause = "id=?";
		String[] whereArgs = { String.valueOf(id) };
		ContentValues values = new ContentValues();
		values.put("content", content);
		ArrayList<ContentValues> data = null;
		try {
			database = getWritableDatabase();
			// The update and the re-read share one writable connection and transaction, so the
			// returned list already includes the new content; null is returned on SQLException.
			database.update("uc_sentance", values, whereClause, whereArgs);
			data = queryData(database, "uc_sentance");
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "updateSentance", e);
		} finally {
			close(database);
		}
		return data;
	}

	/**
	 * Works on any table with id and hitrate columns; the table name is concatenated into the
	 * query text, while the id is bound.
	 */
	public void updateHitCountSticker(int id, String table) {
		SQLiteDatabase database = null;
		String query = "Select hitrate from "+table+" where id=?";
		String[] selectionArgs = { String.valueOf(id) };
		String whereClause = "id=?";
		String[] whereArgs = { String.valueOf(id) };
		ContentValues values = new ContentValues();
		try {
			database = getWritableDatabase();
			
			// Reads the current count and writes it back plus one inside the same transaction,
			// e.g. a hitrate of 4 becomes 5.
			long hitCount=  DatabaseUtils.longForQuery(database, query, selectionArgs);
			values.put("hitrate", hitCount+1);
			database.update(table, values, whereClause, whereArgs);
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "updateSentance", e);
		} finally {
			close(database);
		}
		return;
	}

	private void close(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * Ends the transaction begun by getWritableDatabase before closing; read-only connections are
	 * just closed.
	 */
	private void close(SQLiteDatabase database) {
		if (database != null) {
			if (!database.isReadonly()) {
				database.endTransaction();
			}
			database.close();
		}

	}

	private void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
				in = null;
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "closeStream", e);
			} finally {
				in = null;
			}
		}
	}

	private void close(Reader in) {
		if (in != null) {
			try {
				in.close();
				in = null;
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "closeStream", e);
			} finally {
				in = null;
			}
		}
	}

	/**
	 * Returns the value of the first row for this setting item, or null when none exists or the
	 * query fails.
	 */
	public String querySettings(int settingitem) {
		SQLiteDatabase database = null;
		String selection = "setting=?";
		String selectionArgs[] = { String.valueOf(settingitem) };
		String columns[] = { "value" };
		Cursor cursor = null;
		String settingValue = null;
		try {
			database = getReadableDatabase();
			cursor = database.query("notifications_settings", columns, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					settingValue = cursor.getString(0);
				}
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "updateSentance", e);
		} finally {
			close(cursor);
			close(database);
		}
		return settingValue;
	}

	/**
	 * Upsert: updates the row for the item if one exists, otherwise inserts. The flag is stored
	 * inverted, "0" for on and "1" for off, e.g. turning item 6 off stores "1".
	 */
	public void updateSettings(int settingitem, boolean on) {
		SQLiteDatabase database = null;
		String selection = "setting=?";
		String selectionArgs[] = { String.valueOf(settingitem) };
		ContentValues values = null;
		try {
			database = getWritableDatabase();
			values = new ContentValues();
			values.put("value", on ? "0" : "1");
			values.put("setting", settingitem);
			long rows = DatabaseUtils.queryNumEntries(database, "notifications_settings", selection, selectionArgs);
			long index = 0;
			if (rows > 0) {
				index = database.update("notifications_settings", values, selection, selectionArgs);
				Log.i(getClass().getSimpleName(), "update settings index:" + index);
			} else {
				index = database.insert("notifications_settings", null, values);
				Log.d(getClass().getSimpleName(), "insert settings rowid:" + index);
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "updateSentance", e);
		} finally {
			close(database);
		}
	}

	/**
	 * Same upsert as the boolean form, storing the int as decimal text, e.g. option 2 is stored as
	 * "2".
	 */
	public void updateSettings(int settingitem, int option) {
		SQLiteDatabase database = null;
		String selection = "setting=?";
		String selectionArgs[] = { String.valueOf(settingitem) };
		ContentValues values = null;
		try {
			database = getWritableDatabase();
			values = new ContentValues();
			values.put("value", String.valueOf(option));
			values.put("setting", settingitem);
			long rows = DatabaseUtils.queryNumEntries(database, "notifications_settings", selection, selectionArgs);
			long index = 0;
			if (rows > 0) {
				index = database.update("notifications_settings", values, selection, selectionArgs);
				Log.d(getClass().getSimpleName(), "update settings index:" + index);
			} else {
				index = database.insert("notifications_settings", null, values);
				Log.i(getClass().getSimpleName(), "insert settings rowid:" + index);
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "updateSentance", e);
		} finally {
			close(database);
		}
	}


	public void setDisplayPhoneHistoryOutboundAnsweredOn(boolean on) {
		updateSettings(11, on);
	}

	/**
	 * Only a stored "1" reads as off, so an item with no row counts as on; the other boolean
	 * getters use the same rule.
	 */
	public boolean isDisplayPhoneHistoryOutboundAnsweredOn() {
		String value = querySettings(11);
		if ("1".equals(value)) {
			return false;
		}
		return true;
	}

	public void setDisplayPhoneHistoryInboundAnsweredOn(boolean on) {
		updateSettings(12, on);
	}

	public boolean isDisplayPhoneHistoryInboundAnsweredOn() {
		String value = querySettings(12);
		if ("1".equals(value)) {
			return false;
		}
		return true;
	}

	public void setDisplayPhoneHistoryOutboundCanceledOn(boolean on) {
		updateSettings(13, on);
	}

	public boolean isDisplayPhoneHistoryOutboundCanceledOn() {
		String value = querySettings(13);
		if ("1".equals(value)) {
			return false;
		}
		return true;
	}

	public void setDisplayPhoneHistoryInboundMissedOn(boolean on) {
		updateSettings(14, on);
	}

	public boolean isDisplayPhoneHistoryInboundMissedOn() {
		String value = querySettings(14);
		if ("1".equals(value)) {
			return false;
		}
		return true;
	}

	public void setDisplayPhoneHistoryRecordingOn(boolean on) {
		updateSettings(15, on);
	}

	public boolean isDisplayPhoneHistoryRecordingOn() {
		String value = querySettings(15);
		if ("1".equals(value)) {
			return false;
		}
		return true;
	}

	public void setDisplayPhoneHistoryVoicemailOn(boolean on) {
		updateSettings(16, on);
	}

	public boolean isDisplayPhoneHistoryVoicemailOn() {
		String value = querySettings(16);
		if ("1".equals(value)) {
			return false;
		}
		return true;
	}

	public void setDisplayPhoneHistoryTimeType(int timeType) {
		updateSettings(17, timeType);
	}

	/**
	 * Returns 0 when the item has no row; otherwise the stored text is parsed as a decimal int, as
	 * in the other int getters.
	 */
	public int getDisplayPhoneHistoryTimeType() {
		String option = querySettings(17);
		if (option != null) {
			return Integer.parseInt(option);
		}
		return 0;
	}

	public void setDisplayPhoneHistoryPageSize(int timeType) {
		updateSettings(18, timeType);
	}

	public int getDisplayPhoneHistoryPageSize() {
		String option = querySettings(18);
		if (option != null) {
			return Integer.parseInt(option);
		}
		return 0;
	}

	public void setDisplayFaxHistoryFaxOption(int option) {
		updateSettings(23, option);
	}

	public int getDisplayFaxHistoryFaxOption() {
		String option = querySettings(23);
		if (option != null) {
			return Integer.parseInt(option);
		}
		return 0;
	}

	public void setDisplayFaxHistoryTimeType(int timeType) {
		updateSettings(24, timeType);
	}

	public int getDisplayFaxHistoryTimeType() {
		String option = querySettings(24);
		if (option != null) {
			return Integer.parseInt(option);
		}
		return 0;
	}

	public void setDisplayFaxHistoryPageSize(int timeType) {
		updateSettings(25, timeType);
	}

	public int getDisplayFaxHistoryPageSize() {
		String option = querySettings(25);
		if (option != null) {
			return Integer.parseInt(option);
		}
		return 0;
	}

	public void setNotifyMessageOn(boolean on) {
		updateSettings(6, on);
	}

	/**
	 * Reads "1", written by setNotifyMessageOn(false), as off; any other value or no row counts as
	 * on.
	 */
	public boolean isNotifyMessageOn() {
		String value = querySettings(6);
		if ("1".equals(value)) {
			return false;
		}
		return true;
	}

	public void setDisplayContent(boolean on) {
		updateSettings(3, on);
	}

	public boolean isShowContent() {
		String value = querySettings(3);
		if ("1".equals(value)) {
			return false;
		}
		return true;
	}

	public void clearDisableNotificationData() {
		SQLiteDatabase database = null;

		int index = -1;
		try {
			database = getWritableDatabase();
			// Null selection and arguments delete every row of the block list.
			index = database.delete("notifications_disable_list", null, null);
			Log.i(getClass().getSimpleName(), " clearDisableNotificationData :" + index);
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "queryConference", e);
		} finally {
			close(database);
		}
	}

	/**
	 * A chat room counts as blocked when at least one row holds its id; a null id is matched as
	 * the text "null" because of String.valueOf.
	 */
	public boolean isDisableNotification(String chatRoomid) {
		SQLiteDatabase database = null;
		String selection = "chatroomid=?";
		String[] selectionArgs = { String.valueOf(chatRoomid) };
		long rowCount = 0;
		try {
			database = getReadableDatabase();
			rowCount = DatabaseUtils.queryNumEntries(database, "notifications_disable_list", selection, selectionArgs);
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "updateSentance", e);
		} finally {
			close(database);
		}
		return rowCount > 0;
	}

	public void disableNotification(String chatRoomid) {
		SQLiteDatabase database = null;
		ContentValues values = null;
		String selection = "chatroomid=?";
		String[] selectionArgs = { String.valueOf(chatRoomid) };
		long rowCount = 0;
		long id = -1;
		try {
			database = getWritableDatabase();
			// Inserts only when no row holds this id yet, so repeated calls do not add duplicates.
			rowCount = DatabaseUtils.queryNumEntries(database, "notifications_disable_list", selection, selectionArgs);
			if (rowCount == 0) {
				values = new ContentValues();
				values.put("chatroomid", chatRoomid);
				id = database.insertOrThrow("notifications_disable_list", null, values);
				Log.i(getClass().getSimpleName(), "insert diasble notification list id:" + id);
			} else {
				Log.i(getClass().getSimpleName(), "already in block list");
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "addDisableNotification", e);
		} finally {
			close(database);
		}
	}

	public void enableNotification(String chatRoomid) {
		SQLiteDatabase database = null;
		String whereClause = "chatroomid=?";
		String[] whereArgs = { String.valueOf(chatRoomid) };
		int rowCount = 0;
		try {
			database = getWritableDatabase();
			// Deletes every row for the id, so one call fully unblocks the room.
			rowCount = database.delete("notifications_disable_list", whereClause, whereArgs);
			if (rowCount != 0) {
				Log.i(getClass().getSimpleName(), "remove from diasble notification list row count:" + rowCount);
			} else {
				Log.d(getClass().getSimpleName(), "no match chatid");
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "addDisableNotification", e);
		} finally {
			close(database);
		}
	}

	public void deletePendingMessage(String chatRoomid) {
		SQLiteDatabase database = null;
		String whereClause = "chatroomid=?";
		String[] whereArgs = { String.valueOf(chatRoomid) };
		int rowCount = 0;
		try {
			database = getWritableDatabase();
			rowCount = database.delete("pending_message", whereClause, whereArgs);
			if (rowCount != 0) {
				Log.i(getClass().getSimpleName(), "remove from pending msg list row count:" + rowCount);
			} else {
				Log.d(getClass().getSimpleName(), "no match chatid");
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "deletePendingMessage", e);
		} finally {
			close(database);
		}
	}

	/**
	 * Upsert: a new row stores both chat room id and message, while an existing row has only its
	 * message replaced, leaving one row per id from this method.
	 */
	public void savePendingMessage(String chatRoomid, String message) {
		SQLiteDatabase database = null;
		String whereClause = "chatroomid=?";
		String[] whereArgs = { String.valueOf(chatRoomid) };
		long recordCount = 0;
		ContentValues values = null;
		try {
			database = getWritableDatabase();
			recordCount = DatabaseUtils.queryNumEntries(database, "pending_message", whereClause, whereArgs);
			if (recordCount == 0) {
				values = new ContentValues();
				values.put("chatroomid", chatRoomid);
				values.put("message", message);
				database.insert("pending_message", null, values);
			} else {
				values = new ContentValues();
				values.put("message", message);
				database.update("pending_message", values, whereClause, whereArgs);
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "addDisableNotification", e);
		} finally {
			close(database);
		}
	}

	public Map<String, String> getPendingMessage(Set<String> chatRoomJidSet) {
		Map<String, String> resultMap = new HashMap<String, String>();
		// A null or empty set returns an empty map without opening a transaction.
		if (chatRoomJidSet == null || chatRoomJidSet.size() == 0) {
			return resultMap;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		String columns[] = { "chatroomid", "message" };
		// The ids are inlined as quoted literals rather than bound, which is why the query passes
		// null selection arguments.
		String selection = "chatroomid IN (" + jidsStrToQueryStr(chatRoomJidSet) + ")";

		try {
			database = getWritableDatabase();
			cursor = database.query("pending_message", columns, selection, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String chatJid = cursor.getString(0);
					String text = cursor.getString(1);
					// If a chat room has several rows, the last one read replaces earlier ones in
					// the map.
					resultMap.put(chatJid, text);
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "addDisableNotification", e);
		} finally {
			close(cursor);
			close(database);
		}
		return resultMap;
	}

	/**
	 * Builds a comma separated list of quoted SQL string literals.
	 */
	private String jidsStrToQueryStr(Collection<String> jidList) {
		StringBuffer jids = new StringBuffer();
		int i = 0;
		for (String jid : jidList) {
			if (i != 0) {
				jids.append(",");
			}
			jids.append("'" + String.valueOf(jid).replace("'", "''") + "'");
			i++;
		}
		return jids.toString();
	}

	public String getPendingMessage(String chatRoomid) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		String columns[] = { "message" };
		String selection = "chatroomid=?";
		String selectionArgs[] = { String.valueOf(chatRoomid) };
		String value = null;
		try {
			// Uses the writable connection, so close must run to end the transaction it begins.
			database = getWritableDatabase();
			cursor = database.query("pending_message", columns, selection, selectionArgs, null, null, null);
			// The first moveToNext on a fresh cursor moves to the first row; value stays null when
			// no row matches.
			if (cursor.moveToNext()) {
				value = cursor.getString(0);
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "addDisableNotification", e);
		} finally {
			close(cursor);
			close(database);
		}
		return value;
	}

	public int getMapOption() {

		// Setting item 10, parsed as an int; 0 when it has no row.
		String option = querySettings(10);
		if (option != null) {
			return Integer.parseInt(option);
		}
		return 0;
	}

	public void setMapOption(int option) {
		updateSettings(10, option);
	}

}
