/*
 * Stores voice-message records in one SQLite table and looks them up, counts, updates and deletes
 * them. Every method gets the shared helper for the context, synchronizes on that helper object,
 * opens a readable or writable database, runs one statement, and closes the cursor and database in
 * a finally block. Rows are mapped to and from VoiceItem through ContactDataHelper. The table must
 * exist, via createVoiceTable, before any other call. Bulk operations take ids as one
 * comma-separated string.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.VoiceItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UCDBVoiceMsg extends UCDBBase {

	/**
	 * Table name shared by the create statement and every query below.
	 */
	public final static String TABLE_VOICE = "VoiceMessage";
	
	/**
	 * Builds the schema as one CREATE statement. Ids and text are LONGVARCHAR, times are NUMERIC,
	 * and the listen, read and outboundTrunk flags are integers defaulting to 0. The table has no
	 * primary key, so nothing stops duplicate ids.
	 */
	public static void createVoiceTable(SQLiteDatabase db) {

		// Dropping first lets CREATE succeed when the table already exists, but it also discards
		// every stored voice message each time this runs.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VOICE);

		StringBuilder stringBuffer = new StringBuilder();
		stringBuffer.append("CREATE TABLE ");
		stringBuffer.append(TABLE_VOICE);
		stringBuffer.append("(");
		stringBuffer.append("id");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("callerType");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("startTime");
		stringBuffer.append(" NUMERIC,");
		stringBuffer.append("endTime");
		stringBuffer.append(" NUMERIC,");
		stringBuffer.append("callerDbId");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("listen");
		stringBuffer.append(" INTEGER DEFAULT 0,");
		stringBuffer.append("read");
		stringBuffer.append(" INTEGER DEFAULT 0,");
		stringBuffer.append("callerIdName");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("callerIdNumber");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("callerSite");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("type");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("url");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("chatPocketId");
		stringBuffer.append(" LONGVARCHAR,");
		stringBuffer.append("outboundTrunk");
		stringBuffer.append(" INTEGER DEFAULT 0)");
		
		db.execSQL(stringBuffer.toString());
	}
	
	/**
	 * Columns read by the single-row lookups, in the same order as the CREATE statement. The list
	 * queries pass null instead, which selects every column.
	 */
	public static String[] voiceSelectColumns = {
		"id",
		"callerType",
		"startTime",
		"endTime",
		"callerDbId",
		"listen",
		"read",
		"callerIdName",
		"callerIdNumber",
		"callerSite",
		"type",
		"url",
		"chatPocketId",
		"outboundTrunk"
	};
	
	/**
	 * Returns the first row whose chatPocketId equals pktId, or null when none matches. If several
	 * rows match, only the first is mapped.
	 */
	public static VoiceItem getVoiceItemByPacketId(Context context, String pktId) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "getVoiceItemByPacketId...." + pktId);

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {

				db = helper.getReadableDatabase();

				String selection = "chatPocketId" + "=?";
				// String.valueOf on a null String gives the text "null", so a null pktId matches
				// only rows holding that literal text, never SQL NULL.
				String[] selectionArgs = new String[] { String.valueOf(pktId) };
				cursor = db.query(TABLE_VOICE, voiceSelectColumns, selection, selectionArgs, null, null, null, null);
				// moveToFirst is false for an empty result, which leads to the null return.
				if (cursor != null && cursor.moveToFirst()) {
					VoiceItem item = new VoiceItem();
					ContactDataHelper.setVoiceValue(cursor, item);
					return item;
				}
				else
					return null;

			} finally {
				// The finally block runs after the return inside the try has been evaluated, so
				// the item is fully populated before the cursor and database are closed.
				closeCursor(cursor);
				closeDb(db);
			}
		}			
	}	
	
	/**
	 * A row must match both id and type. A null Long id becomes the bound text "null".
	 */
	public static VoiceItem getVoiceItem(Context context, Long id, int type) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "getVoiceItem...." + id);

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {

				db = helper.getReadableDatabase();

				String selection = "id" + "=? And " + "type" + "=?";
				String[] selectionArgs = new String[] { String.valueOf(id), String.valueOf(type) };
				cursor = db.query(TABLE_VOICE, voiceSelectColumns, selection, selectionArgs, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					VoiceItem item = new VoiceItem();
					ContactDataHelper.setVoiceValue(cursor, item);
					return item;
				}
				else
					return null;

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}			
	}

	/**
	 * The item is converted to column values by ContactDataHelper and inserted as a new row. Since
	 * no key exists, inserting the same item twice produces two rows.
	 */
	public static void addVoiceItem(Context context, VoiceItem item) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "addVoiceItem....");

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();
				
				db.insert(TABLE_VOICE, null, ContactDataHelper.createVocieValues(item));
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Deletes every row of the given type whose id appears in the comma-separated list. For
	 * example, "5, 7,5" splits into "5", " 7" and "5", and trimming into a set leaves {"5","7"},
	 * so duplicates and spaces are dropped before the IN clause is built.
	 */
	public static void deleteVoiceItem(Context context, String ids, int type) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "deleteVoiceItem...." + ids + "," + type);
		
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();

				HashSet<String> idset = new HashSet<String>();
				// A null ids string throws here, after the database was opened; the finally block
				// still closes it.
				String[] idarray = ids.split(",");
				
				for (int i = 0; i < idarray.length; ++i)
					idset.add(idarray[i].trim());
				
				// Only the type is bound as a parameter; the id list is built into the SQL text by
				// jidsStrToQueryStr.
				String whereClause = "id" + " IN ( " + UCDBBase.jidsStrToQueryStr(idset) + " ) And " + "type" + "=?";
				String[] whereArgs = new String[] { String.valueOf(type) };

				db.delete(TABLE_VOICE, whereClause, whereArgs);

			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Single-id form of the delete above; the type must also match.
	 */
	public static void deleteVoiceItem(Context context, long id, int type) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "deleteVoiceItem...." + id + "," + type);		
		
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();

				String whereClause = "id" + "=? And " + "type" + "=?";
				String[] whereArgs = new String[] { String.valueOf(id), String.valueOf(type) };

				db.delete(TABLE_VOICE, whereClause, whereArgs);

			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Sets both read and listen on every listed id of the given type. Both flags are always
	 * overwritten, so passing false clears a flag that was set. Ids are parsed the same way as in
	 * the bulk delete.
	 */
	public static void updateVoiceItem(Context context, String ids, int type, boolean isRead, boolean isListen) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "updateVoiceItem...." + ids + "," + type+","+ isRead+","+ isListen);
		
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();

				HashSet<String> idset = new HashSet<String>();
				String[] idarray = ids.split(",");
				
				for (int i = 0; i < idarray.length; ++i)
					idset.add(idarray[i].trim());
				
				String whereClause = "id" + " IN ( " + UCDBBase.jidsStrToQueryStr(idset) + " ) And " + "type" + "=?";
				String[] whereArgs = new String[] { String.valueOf(type) };

				ContentValues values = null;

				values = new ContentValues();
				
				// Booleans are stored as 1 or 0 to fit the INTEGER flag columns.
				values.put("read", isRead? 1: 0);
				values.put("listen", isListen? 1: 0);

				db.update(TABLE_VOICE, values, whereClause, whereArgs);
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Returns the largest startTime in the table. The -1 default stays only when the cursor is
	 * null or has no first row. On an empty table MAX yields a single NULL row, so the result then
	 * comes from getLong on that NULL.
	 */
	public static long getMaxVoiceRecordTimestamp(Context context) {

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			long maxTimestamp = -1;
			
			try {
				db = helper.getReadableDatabase();
				
				StringBuilder sql = new StringBuilder();
				
				sql.append("SELECT MAX(").append("startTime").append(")");
				sql.append(" FROM ");
				sql.append(TABLE_VOICE);

				cursor = db.rawQuery(sql.toString(), null);
				if (cursor != null && cursor.moveToFirst()) {
					
					maxTimestamp = cursor.getLong(0);
					
				}				
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
			
			return maxTimestamp;
		}
	}	
	
	/**
	 * Counts rows of one type whose listen flag is 0; the read flag plays no part in this count.
	 */
	public static int getVoiceUnreadCount(Context context, int type) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "getVoiceUnreadCount....");

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				
				db = helper.getReadableDatabase();

				String selection = "type" + " =? And " + "listen" + " = ?";
				String[] selectionArgs = new String[] { String.valueOf(type),String.valueOf(0)};
				
				// queryNumEntries returns a long, and the cast keeps only its low 32 bits.
				int count = (int) DatabaseUtils.queryNumEntries(db, TABLE_VOICE, selection, selectionArgs);
				
				return count;
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Same count as above, but the types 0, 1 and 2 are fixed in the SQL rather than passed in.
	 */
	public static int getVoiceUnreadCount(Context context) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "getVoiceUnreadCount....");

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				
				db = helper.getReadableDatabase();

				String selection = "type" + " in (0,1,2) And " + "listen" + " = ?";
				String[] selectionArgs = new String[] {String.valueOf(0)};
				
				int count = (int) DatabaseUtils.queryNumEntries(db, TABLE_VOICE, selection, selectionArgs);
				
				return count;
			} finally {
				closeDb(db);
			}
		}
	}	

	/**
	 * Adds a strict lower bound on startTime. Given maxTs 1000, a row with startTime 1000 is
	 * excluded and one with 1001 is counted, provided it has the right type and listen is 0.
	 */
	public static int getVoiceUnreadCount(Context context, int type, long maxTs) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "getVoiceUnreadCount....");

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				
				db = helper.getReadableDatabase();

				String selection = "type" + " =? And " + "listen" + " = ? And "+"startTime" + "> ?";
				String[] selectionArgs = new String[] { String.valueOf(type),String.valueOf(0),String.valueOf(maxTs)};
				
				int count = (int) DatabaseUtils.queryNumEntries(db, TABLE_VOICE, selection, selectionArgs);
				
				return count;
			} finally {
				closeDb(db);
			}
		}
	}		
	
	/**
	 * Returns every row of one type with all columns, newest startTime first. An empty result
	 * gives an empty list, not null.
	 */
	public static List<VoiceItem> getVoiceRecordList(Context context, int type) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "getVoiceRecordList...." + type);

		UCDBHelper helper = UCDBHelper.getDB(context);		
		synchronized (helper) {

			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = helper.getReadableDatabase();

				List<VoiceItem> data = new ArrayList<VoiceItem>();

				String selection = "type" + "=?";
				String[] selectionArgs = new String[] { String.valueOf(type) };
				String orderBy = "startTime" + " DESC";

				// Passing null for the columns selects all of them, so setVoiceValue sees every
				// column, including any added to the table later.
				cursor = db.query(TABLE_VOICE, null, selection, selectionArgs, null, null, orderBy);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						VoiceItem item = new VoiceItem();

						ContactDataHelper.setVoiceValue(cursor, item);
						
						data.add(item);
					
					} while (cursor.moveToNext());
				}

				return data;

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}

	/**
	 * Array form of the list query. The ints are written straight into the IN clause by
	 * prepareInSql, so no selection arguments are bound.
	 */
	public static List<VoiceItem> getVoiceRecordList(Context context, int[] type) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "getVoiceRecordList...." + type);

		UCDBHelper helper = UCDBHelper.getDB(context);		
		synchronized (helper) {

			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = helper.getReadableDatabase();

				List<VoiceItem> data = new ArrayList<VoiceItem>();
		
				String selection = "type" + " in ("+prepareInSql(type)+")";
				String orderBy = "startTime" + " DESC";

				cursor = db.query(TABLE_VOICE, null, selection, null, null, null, orderBy);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						VoiceItem item = new VoiceItem();

						ContactDataHelper.setVoiceValue(cursor, item);
						
						data.add(item);
					
					} while (cursor.moveToNext());
				}

				return data;

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}

	/**
	 * Removes every row but keeps the table, unlike createVoiceTable, which drops and recreates
	 * it.
	 */
	public static void deleteAllVoiceData(Context context) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "deleteAllVoiceData....");

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();

				db.delete(TABLE_VOICE, null, null);

			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Sets read to 1 by id alone. Rows of any type sharing that id are all marked.
	 */
	public static void updateVoiceMsgReadStatus(Context context, long id) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "updateVoiceMsgReadStatus...." + id);

		UCDBHelper helper = UCDBHelper.getDB(context);				

		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();

				ContentValues values = null;

				values = new ContentValues();
				values.put("read", 1);
				String whereClause = "id" + "=?";
				String[] whereArgs = new String[] { String.valueOf(id) };

				db.update(TABLE_VOICE, values, whereClause, whereArgs);
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Sets listen to 1 on rows matching either the id or the packet id, so one key is enough when
	 * the other is unknown.
	 */
	public static void updateVoiceMsgPlayedStatus(Context context, long id, String pktId) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "updateVoiceMsgPlayedStatus...." + id+", "+pktId);

		UCDBHelper helper = UCDBHelper.getDB(context);				

		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();

				ContentValues values = null;

				values = new ContentValues();
				values.put("listen", 1);
				String whereClause = "id" + "=? or "+"chatPocketId" + "=?";
				String[] whereArgs = new String[] { String.valueOf(id), pktId };

				db.update(TABLE_VOICE, values, whereClause, whereArgs);
			} finally {
				closeDb(db);
			}
		}
	}


	/**
	 * Deletes by id across all types, unlike deleteVoiceItem, which also requires a type.
	 */
	public static void deleteVoiceMsg(Context context, long id) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "deleteVoiceMsgPlayStatus...." + id);

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();

				String whereClause = "id" + "=?";
				String[] whereArgs = new String[] { String.valueOf(id) };

				db.delete(TABLE_VOICE, whereClause, whereArgs);
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Deletes every row carrying this chatPocketId, whatever its id or type.
	 */
	public static void deleteVoiceMsgByPacketId(Context context, String pktId) {

		_log(UCDBVoiceMsg.class.getSimpleName(), "deleteVoiceMsgByPacketId...." + pktId);

		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {

				db = helper.getWritableDatabase();

				String whereClause = "chatPocketId" + "=?";
				String[] whereArgs = new String[] {pktId};

				db.delete(TABLE_VOICE, whereClause, whereArgs);
			} finally {
				closeDb(db);
			}
		}
	}

}
