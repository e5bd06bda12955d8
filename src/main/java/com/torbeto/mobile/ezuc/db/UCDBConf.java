/*
 * Stores conference rooms and the users in each room in two local tables, ConferenceRoom and
 * ConferenceRoomUser, which are linked only by the roomId column they share. Every method is
 * static and follows the same pattern: fetch the helper for the context, lock on it, open a
 * readable or writable database, run one statement, and close the cursor and database in a finally
 * block. Mapping between rows and the LiteConferenceRoom and LiteConferenceUserStatus beans is
 * left to MeetmeDataHelper, which supplies the column lists, the values to write, and the setters
 * that read a cursor row. The create methods must run before any other call. Only
 * deleteAllConfRooms clears both tables in one call.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomType;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UCDBConf extends UCDBBase {
	/**
	 * These table names are joined straight into SQL text by the create, raw-query and delete
	 * calls below, so renaming one changes the schema name.
	 */
	public static final String TABLE_CONFERENCE_ROOM = "ConferenceRoom";
	public static final String TABLE_CONFERENCE_ROOM_USER = "ConferenceRoomUser";
	
	/**
	 * Drops the table before creating it, so calling this on an existing database discards every
	 * stored room. roomId is the primary key, so a second insert with the same roomId is rejected
	 * rather than adding a duplicate row.
	 */
	public static void createConferenceRoomTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFERENCE_ROOM);
		String CREATE_CONFERENCE_ROOM_TABLE = "CREATE TABLE " + TABLE_CONFERENCE_ROOM 
				+ "(" 
				+ "roomId" + " NUMERIC PRIMARY KEY," 
				+ "type" + " INTEGER," 
				+ "authType" + " INTEGER," 
				+ "roomNo" + " LONGVARCHAR," 
				+ "name" + " LONGVARCHAR," 
				+ "siteName" + " LONGVARCHAR," 
				+ "password" + " LONGVARCHAR," 
				+ "adminPassword" + " LONGVARCHAR," 
				+ "chatRoomId" + " LONGVARCHAR," 
				+ "managerId" + " NUMERIC," 
				+ "managerName" + " LONGVARCHAR," 
				+ "chairManId" + " LONGVARCHAR," 
				+ "allMuted" + " INTEGER," 
				+ "locked" + " INTEGER," 
				+ "managerCount" + " INTEGER,"
				+ "initDone" + " INTEGER DEFAULT 0"
				+ ")";
		db.execSQL(CREATE_CONFERENCE_ROOM_TABLE);
	}

	/**
	 * Also drops first, losing all stored users. The table has no primary key or unique
	 * constraint, so adding the same userNo to the same roomId twice gives two rows; lookups then
	 * return whichever row comes first, while update and delete act on all of them.
	 */
	public static void createConferenceUserTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFERENCE_ROOM_USER);
		String CREATE_CONFERENCE_USER_TABLE = "CREATE TABLE " + TABLE_CONFERENCE_ROOM_USER 
				+ "(" 
				+ "roomId" + " NUMERIC," 
				+ "userNo" + " LONGVARCHAR," 
				+ "callerIdNumber" + " LONGVARCHAR," 
				+ "callerIdNumberSiteId" + " LONGVARCHAR," 
				+ "callerIdName" + " LONGVARCHAR," 
				+ "admin" + " LONGVARCHAR," 
				+ "monitor" + " LONGVARCHAR," 
				+ "muted" + " LONGVARCHAR," 
				+ "request" + " LONGVARCHAR," 
				+ "talking" + " LONGVARCHAR," 
				+ "joinedTime" + " LONGVARCHAR," 
				+ "callerDbId" + " LONGVARCHAR," 
				+ "callerType" + " LONGVARCHAR"
				+ ")";
		db.execSQL(CREATE_CONFERENCE_USER_TABLE);
	}
	
	//Insert new conference
	public static void addConfRoom(Context ctx, LiteConferenceRoom room){
		_log(UCDBConf.class.getSimpleName(), "addConfRoom...." + room);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				db.insert(TABLE_CONFERENCE_ROOM, null,  MeetmeDataHelper.createConfRoomAddValues(room));
			} finally{
				// Runs even when the insert throws, so the database handle is released on failure
				// as well.
				closeDb(db);
			}
		}
	}
	
	/**
	 * Returns a fully populated room, or null when no row has this roomId. Because roomId is the
	 * primary key, at most one row can match.
	 */
	public static LiteConferenceRoom getConfRoom(Context ctx, long roomId){
		_log(UCDBConf.class.getSimpleName(), "getConfRoom...." + roomId);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		LiteConferenceRoom confRoom;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				String whereClause = "roomId" + "=?";
				String[] whereArgs = {String.valueOf(roomId)};
				cursor = db.query(TABLE_CONFERENCE_ROOM,
						MeetmeDataHelper.confSelectColumns,
						whereClause, whereArgs,
						null,
						null,
						null,
						null);
				if(cursor != null && cursor.moveToFirst()){
					confRoom = new LiteConferenceRoom();
					MeetmeDataHelper.setConfRoomValue(cursor, confRoom);
					// The return value is built before the finally block runs, so the cursor is
					// closed only after the bean has been filled.
					return confRoom;
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return null;
	}
	
	/**
	 * Returns the first row whose chatRoomId matches, or null if none does. No order is given, so
	 * if several rooms share a chatRoomId, which one comes back is not fixed.
	 */
	public static LiteConferenceRoom getConfRoomByChatRoomId(Context ctx, String chatRoomId){
		_log(UCDBConf.class.getSimpleName(), "getConfRoomByChatroomId...." + chatRoomId);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		LiteConferenceRoom confRoom;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				String whereClause = "chatRoomId=?";
				// String.valueOf on a null chatRoomId yields the text "null", so a null argument
				// searches for that literal text instead of for rows whose column is NULL.
				String[] whereArgs = {String.valueOf(chatRoomId)};
				cursor = db.query(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.confSelectColumns, 
						whereClause, whereArgs, 
						null, 
						null, 
						null,
						null);
				if(cursor != null && cursor.moveToFirst()){
					confRoom = new LiteConferenceRoom();
					MeetmeDataHelper.setConfRoomValue(cursor, confRoom);
					return confRoom;
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return null;
	}
	
	/**
	 * Works like getConfRoomByChatRoomId but matches on roomNo: it returns the first match or
	 * null, and a null roomNo becomes the text "null".
	 */
	public static LiteConferenceRoom getConfRoomByRoomNo(Context ctx, String roomNo){
		_log(UCDBConf.class.getSimpleName(), "getConfRoomByRoomNo...." + roomNo);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		LiteConferenceRoom confRoom;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				String whereClause = "roomNo=?";
				String[] whereArgs = {String.valueOf(roomNo)};
				cursor = db.query(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.confSelectColumns, 
						whereClause, whereArgs, 
						null, 
						null, 
						null,
						null);
				if(cursor != null && cursor.moveToFirst()){
					confRoom = new LiteConferenceRoom();
					MeetmeDataHelper.setConfRoomValue(cursor, confRoom);
					return confRoom;
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return null;
	}
	
	/**
	 * Narrows the chatRoomId lookup to rooms of the STATIC type, so a non-static room with the
	 * same chatRoomId is never returned.
	 */
	public static LiteConferenceRoom getStaticConfRoomByChatRoomId(Context ctx, String chatRoomId){
		_log(UCDBConf.class.getSimpleName(), "getStaticConfRoomByChatRoomId...." + chatRoomId);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		LiteConferenceRoom confRoom;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				String whereClause = "chatRoomId =? and type =?";
				// The type is bound as the text form of its numeric id, and the stored integer
				// column is compared against that argument.
				String[] whereArgs = {String.valueOf(chatRoomId), String.valueOf(LiteConferenceRoomType.STATIC.getId())};
				cursor = db.query(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.confSelectColumns, 
						whereClause, whereArgs, 
						null, 
						null, 
						null,
						null);
				if(cursor != null && cursor.moveToFirst()){
					confRoom = new LiteConferenceRoom();
					MeetmeDataHelper.setConfRoomValue(cursor, confRoom);
					return confRoom;
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return null;
	}
	
	/**
	 * Builds a chatRoomId-to-room map covering only the static rooms whose chatRoomId is in the
	 * given set. Ids with no matching row are simply absent from the map, and an empty result
	 * gives an empty map, never null.
	 */
	public static Map<String, LiteConferenceRoom> getStaticConfRoomMapByJidSet(Context ctx, Set<String> chatRoomJidSet){
		_log(UCDBConf.class.getSimpleName(), "getStaticConfRoomMapByJidSet...." + chatRoomJidSet);
		Map<String, LiteConferenceRoom> map = new HashMap<String, LiteConferenceRoom>();
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				// The IN list is produced by jidsStrToQueryStr and placed into the SQL text, so
				// only the type value travels as a bound argument. This is why whereArgs has a
				// single entry.
				String whereClause = "chatRoomId IN (" + jidsStrToQueryStr(chatRoomJidSet) + ") AND type =?";
				String[] whereArgs = {String.valueOf(LiteConferenceRoomType.STATIC.getId())};
				cursor = db.query(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.confSelectColumns, 
						whereClause, whereArgs, 
						null, 
						null, 
						null,
						null);
				if(cursor != null && cursor.moveToFirst()){
					LiteConferenceRoom confRoom;
					do{
	                	confRoom = new LiteConferenceRoom();
	                	MeetmeDataHelper.setConfRoomValue(cursor, confRoom);
	                	// If two rows share a chatRoomId, the one read later replaces the earlier
	                	// one in the map.
	                	map.put(confRoom.getChatRoomId(), confRoom);
	                }while(cursor.moveToNext());
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return map;
	}
	
	/**
	 * Reads every room regardless of type or initDone and keys the result by chatRoomId. No filter
	 * set is taken.
	 */
	public static Map<String, LiteConferenceRoom> getAllConfRoomMapByJidSet(Context ctx){
		_log(UCDBConf.class.getSimpleName(), "getAllConfRoomMapByJidSet....");
		Map<String, LiteConferenceRoom> map = new HashMap<String, LiteConferenceRoom>();
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				cursor = db.query(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.confSelectColumns, 
						null, null, 
						null, 
						null, 
						null,
						null) ;
				if(cursor != null && cursor.moveToFirst()){
					LiteConferenceRoom confRoom;
					do{
	                	confRoom = new LiteConferenceRoom();
	                	MeetmeDataHelper.setConfRoomValue(cursor, confRoom);
	                	// Rows with a blank chatRoomId are left out of the map, so rooms without a
	                	// chat room cannot collide under an empty key.
	                	if(TextUtils.isNotBlank(confRoom.getChatRoomId())){
	                		map.put(confRoom.getChatRoomId(), confRoom);
	                	}
	                }while(cursor.moveToNext());
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return map;
	}
	
	/**
	 * Returns every room row in whatever order the database yields, as an empty list when the
	 * table is empty.
	 */
	public static List<LiteConferenceRoom> getAllConfRooms(Context ctx) {
		_log(UCDBConf.class.getSimpleName(), "getAllConfRooms....");
		List<LiteConferenceRoom> confRoomList = new ArrayList<LiteConferenceRoom>();
		UCDBHelper helper = UCDBHelper.getDB(ctx);
        LiteConferenceRoom confRoom;
        SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				// A raw SELECT is used here, with MeetmeDataHelper.getConfSelectColumnsStr
				// supplying the column text. That text must list columns in the order
				// setConfRoomValue reads them, just as confSelectColumns does for the query calls.
				String selectQuery = "SELECT " + MeetmeDataHelper.getConfSelectColumnsStr() + " FROM " + TABLE_CONFERENCE_ROOM;
		        cursor = db.rawQuery(selectQuery, null);
		        if(cursor != null && cursor.moveToFirst()){
		        	do{
	                	confRoom = new LiteConferenceRoom();
	                	MeetmeDataHelper.setConfRoomValue(cursor, confRoom);
	                	confRoomList.add(confRoom);
	                }while(cursor.moveToNext());
		        }
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
        return confRoomList;
	}
	
	/**
	 * Lists only the static rooms that are marked initDone = 1, sorted by name, so a room whose
	 * initialisation has not been flagged does not appear even though it is stored.
	 */
	public static List<LiteConferenceRoom> getAllStaticConfRooms(Context ctx) {
		_log(UCDBConf.class.getSimpleName(), "getAllStaticConfRooms....");
		List<LiteConferenceRoom> confRoomList = new ArrayList<LiteConferenceRoom>();
		UCDBHelper helper = UCDBHelper.getDB(ctx);
        SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				String whereClause = "type=? AND " + "initDone" + "= 1";
				String[] whereArgs = {String.valueOf(LiteConferenceRoomType.STATIC.getId())};
				cursor = db.query(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.confSelectColumns, 
						whereClause,
						whereArgs,
						null,
						null,
						"name ASC",//Sort by name asc
						null);
				if(cursor != null && cursor.moveToFirst()){
					LiteConferenceRoom confRoom;
					do{
	                	confRoom = new LiteConferenceRoom();
	                	MeetmeDataHelper.setConfRoomValue(cursor, confRoom);
	                	confRoomList.add(confRoom);
	                }while(cursor.moveToNext());
		        }
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
        return confRoomList;
	}
	
	/**
	 * Overwrites the row whose roomId matches the bean, using the columns MeetmeDataHelper
	 * chooses. If no row has that id, nothing changes and no row is inserted, so a new room must
	 * go through addConfRoom first.
	 */
	public static void updateConfRoom(Context ctx, LiteConferenceRoom room){
		_log(UCDBConf.class.getSimpleName(), "updateConfRoom...." + room);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "roomId" + " = ?";
				String[] whereArgs = {String.valueOf(room.getRoomId())};
				db.update(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.createConfRoomUpdateValues(room), 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Changes only the column that MeetmeDataHelper builds from the lock flag and leaves every
	 * other field of the room untouched. An unknown roomId updates nothing.
	 */
	public static void updateConfRoomLockState(Context ctx, long roomId, boolean status){
		_log(UCDBConf.class.getSimpleName(), "updateConfRoomLockState....roomId:" + roomId + ", status:" + status);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "roomId" + " = ?";
				String[] whereArgs = {String.valueOf(roomId)};
				db.update(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.createConfRoomLockStateUpdateValues(status), 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Sets the initDone marker that getAllStaticConfRooms and isConfInitDone read. Until this runs
	 * with true, a room inserted with the default 0 is excluded from the static list.
	 */
	public static void updateConfRoomInitDoneState(Context ctx, long roomId, boolean isDone){
		_log(UCDBConf.class.getSimpleName(), "updateConfRoomInitDoneState....roomId:" + roomId + ", isDone:" + isDone);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "roomId" + " = ?";
				String[] whereArgs = {String.valueOf(roomId)};
				db.update(TABLE_CONFERENCE_ROOM, 
						MeetmeDataHelper.createConfRoomIsDoneUpdateValues(isDone), 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Reads only the initDone column for the bean's roomId. Any non-zero value counts as done, so
	 * 1 gives true and 0 gives false; a room with no row also gives false.
	 */
	public static boolean isConfInitDone(Context ctx, LiteConferenceRoom room){
		_log(UCDBConf.class.getSimpleName(), "isConfInitDone...." + room);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				String whereClause = "roomId" + " = ?";
				String[] whereArgs = {String.valueOf(room.getRoomId())};
				String[] columns = new String[]{"initDone"};
				cursor = db.query(TABLE_CONFERENCE_ROOM, 
						columns, 
						whereClause,
						whereArgs,
						null, 
						null, 
						null,
						null);
				if(cursor != null && cursor.moveToFirst()){
					return cursor.getInt(0) != 0;
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return false;
	}
	
	/**
	 * Removes only the room row; its users in ConferenceRoomUser stay until deleteAllConfRoomUsers
	 * is called with the same roomId.
	 */
	public static void deleteConfRoom(Context ctx, Long roomId){
		_log(UCDBConf.class.getSimpleName(), "deleteConfRoom...." + roomId);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "roomId" + " = ?";
				String[] whereArgs = {String.valueOf(roomId)};
				db.delete(TABLE_CONFERENCE_ROOM, 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Empties both tables under one lock and one open database, so no reader that shares the
	 * helper sees rooms cleared while their users remain.
	 */
	public static void deleteAllConfRooms(Context ctx){
		_log(UCDBConf.class.getSimpleName(), "deleteAllConfRooms....");
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				db.delete(TABLE_CONFERENCE_ROOM, null, null);
				db.delete(TABLE_CONFERENCE_ROOM_USER, null, null);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Removes every user row for one room and leaves the room row itself in place.
	 */
	public static void deleteAllConfRoomUsers(Context ctx, long roomId){
		_log(UCDBConf.class.getSimpleName(), "deleteAllConfRoomUsers...." + roomId);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "roomId=?";
				String[] whereArgs = {String.valueOf(roomId)};
				db.delete(TABLE_CONFERENCE_ROOM_USER, 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Clears users for all rooms while keeping every room row.
	 */
	public static void deleteAllConfRoomUsers(Context ctx){
		_log(UCDBConf.class.getSimpleName(), "deleteAllConfRoomUsers....");
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				db.delete(TABLE_CONFERENCE_ROOM_USER, null, null);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Counts matching rows instead of loading them. Any count above zero means the room exists,
	 * and because roomId is the primary key the count can only be 0 or 1.
	 */
	public static boolean existMeetmeById(Context ctx, Long roomId){
		_log(UCDBConf.class.getSimpleName(), "existMeetmeById...." + roomId);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		boolean exists;
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getReadableDatabase();
				long count = DatabaseUtils.queryNumEntries(db, 
						TABLE_CONFERENCE_ROOM, 
						"roomId" + "=?",
						new String[]{String.valueOf(roomId)});
				// exists is assigned only on the success path; if the count query throws, the
				// exception propagates after the finally block runs and nothing is returned.
				exists = count>0;
			} finally{
				closeDb(db);
			}
		}
		return exists;
	}
	
	/**
	 * Appends a user row tied to roomId. No existence check is made, so calling this for a user
	 * already in the room stores a second row; use updateConfRoomUser for an existing user.
	 */
	public static void addConfRoomUser(Context ctx, Long roomId, LiteConferenceUserStatus userStatus){
		_log(UCDBConf.class.getSimpleName(), "addConfRoomUser...." + roomId + "," + userStatus);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				db.insert(TABLE_CONFERENCE_ROOM_USER, 
						null, 
						MeetmeDataHelper.createConfRoomUserAddValues(roomId, userStatus));
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Looks up one user by userNo within one room and returns the first matching row, or null when
	 * there is none.
	 */
	public static LiteConferenceUserStatus getConfRoomUser(Context ctx, long roomId, String userNo){
		_log(UCDBConf.class.getSimpleName(), "getConfRoomUser...." + roomId + "," + userNo);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		LiteConferenceUserStatus userStatus;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				String whereClause = "userNo" + "=? and roomId =?";
				String[] whereArgs = {userNo, String.valueOf(roomId)};
				cursor = db.query(TABLE_CONFERENCE_ROOM_USER, 
						MeetmeDataHelper.confUsersSelectColumns, 
						whereClause, whereArgs, 
						null, 
						null, 
						null,
						null);
				if(cursor != null && cursor.moveToFirst()){
					userStatus = new LiteConferenceUserStatus();
					MeetmeDataHelper.setConfUserStatusValue(cursor, userStatus);
					return userStatus;
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
        return null;
	}
	
	/**
	 * Matches on the userNo read from the bean together with roomId, so the bean must carry the
	 * userNo of an existing row; otherwise nothing is updated and nothing is added.
	 */
	public static void updateConfRoomUser(Context ctx, Long roomId, LiteConferenceUserStatus userStatus){
		_log(UCDBConf.class.getSimpleName(), "updateConfRoomUser...." + roomId + "," + userStatus);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "userNo" + "=? and roomId =?";
				String[] whereArgs = {userStatus.getUserNo(), String.valueOf(roomId)};
				db.update(TABLE_CONFERENCE_ROOM_USER, 
						MeetmeDataHelper.createConfRoomUserUpdateValues(userStatus), 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Deletes the users whose userNo is in the set, limited to one room. The IN list comes from
	 * jidsStrToQueryStr in the SQL text, and only roomId is bound.
	 */
	public static void leaveConfRoomUser(Context ctx, Long roomId, Set<String> userNums){
		_log(UCDBConf.class.getSimpleName(), "leaveConfRoomUser....roomId: " + roomId + ", userNum: " + userNums);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "userNo" + " IN ("+ jidsStrToQueryStr(userNums) +") and roomId =?";
				String[] whereArgs = {String.valueOf(roomId)};
				db.delete(TABLE_CONFERENCE_ROOM_USER, 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Removes a participant by employee identity rather than by userNo: the rows must have
	 * callerType "EMPLOYEE" and callerDbId equal to the id's text. For example, employeeId 42
	 * matches callerDbId "42" in the given room.
	 */
	public static void leaveConfRoomByEmployeeId(Context ctx, Long roomId, long employeeId){
		_log(UCDBConf.class.getSimpleName(), "leaveConfRoomByEmployeeId....roomId: " + roomId);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "callerType" + " =? and " + "callerDbId" + " =?" + " and roomId =?";
				String[] whereArgs = {"EMPLOYEE", String.valueOf(employeeId), String.valueOf(roomId)};
				db.delete(TABLE_CONFERENCE_ROOM_USER, 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	public static void muteConfRoomUser(Context ctx, Long roomId, Set<String> userNums, boolean isMute){
		_log(UCDBConf.class.getSimpleName(), "muteConfRoomUser....roomId: " + roomId + ", userNum: " + userNums);
		// muted is a text column. Muting stores "1", and unmuting stores an empty string rather
		// than "0" or NULL, so readers of this column must treat the empty value as not muted.
		ContentValues values = new ContentValues();
		if(isMute){
			values.put("muted", "1");
		}else{
			values.put("muted", "");
		}
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				// Same IN-list construction as leaveConfRoomUser; the values are applied to every
				// listed user in the room in one update.
				String whereClause = "userNo" + " IN ("+ jidsStrToQueryStr(userNums) + ") and roomId =?";
				String[] whereArgs = {String.valueOf(roomId)};
				db.update(TABLE_CONFERENCE_ROOM_USER, 
						values, 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Deletes all rows for this userNo in this room, which includes any duplicates added by
	 * addConfRoomUser.
	 */
	public static void deleteConfRoomUser(Context ctx, Long roomId, String userNo){
		_log(UCDBConf.class.getSimpleName(), "deleteConfRoomUser...." + roomId + "," + userNo);
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		synchronized (helper) {
			try {
				db = helper.getWritableDatabase();
				String whereClause = "userNo" + "=? and roomId =?";
				String[] whereArgs = {userNo, String.valueOf(roomId)};
				db.delete(TABLE_CONFERENCE_ROOM_USER, 
						whereClause,
						whereArgs);
			} finally{
				closeDb(db);
			}
		}
	}
	
	/**
	 * Loads users for several rooms in one query and groups them by room. For example, rows with
	 * roomId 5, 5 and 7 give {5:[a, b], 7:[c]}. Rooms with no users get no key at all, not an
	 * empty list.
	 */
	public static Map<Long, List<LiteConferenceUserStatus>> getConfRoomUsersByRoomIdSet(Context ctx, Set<Long> roomIdSet){
		_log(UCDBConf.class.getSimpleName(), "getConfRoomUsersByRoomIdSet...." + roomIdSet);
		Map<Long, List<LiteConferenceUserStatus>> map = new HashMap<Long, List<LiteConferenceUserStatus>>();
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				// The room ids are placed into the SQL by jidsLongToQueryStr, which is why
				// selection args is null in the query below.
				String whereClause = "roomId IN (" + jidsLongToQueryStr(roomIdSet) + ")";
				cursor = db.query(TABLE_CONFERENCE_ROOM_USER, 
						MeetmeDataHelper.confUsersSelectColumns, 
						whereClause, null, null, null, null,null);
				if(cursor != null && cursor.moveToFirst()){
					LiteConferenceUserStatus userStatus;
					do {
						userStatus = new LiteConferenceUserStatus();
						// setConfUserStatusValue both fills the bean and returns the row's roomId,
						// and that value is the grouping key.
						Long roomId = MeetmeDataHelper.setConfUserStatusValue(cursor, userStatus);
						// A list is created the first time a room is seen, so the get below never
						// returns null.
						if ( !map.containsKey( roomId )){
							map.put( roomId, new ArrayList<LiteConferenceUserStatus>());	
						}
						
						map.get( roomId ).add(userStatus);
					} while ( cursor.moveToNext());
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
        return map;
	}
	
	/**
	 * Returns every user row for one room in database order, as an empty list rather than null
	 * when the room has no users or no row.
	 */
	public static List<LiteConferenceUserStatus> getConfRoomUsers(Context ctx, Long roomId){
		_log(UCDBConf.class.getSimpleName(), "getConfRoomUsers...." + roomId);
		List<LiteConferenceUserStatus> confRoomUserList = new ArrayList<LiteConferenceUserStatus>();
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (helper) {
			try {
				db = helper.getReadableDatabase();
				String whereClause = "roomId" + "=?";
				String[] whereArgs = {String.valueOf(roomId)};
				cursor = db.query(TABLE_CONFERENCE_ROOM_USER, 
						MeetmeDataHelper.confUsersSelectColumns, 
						whereClause, whereArgs, 
						null, 
						null, 
						null,
						null);
				if(cursor != null && cursor.moveToFirst()){
					LiteConferenceUserStatus userStatus;
					do {
						userStatus = new LiteConferenceUserStatus();
						MeetmeDataHelper.setConfUserStatusValue(cursor, userStatus);
						confRoomUserList.add(userStatus);
					} while ( cursor.moveToNext());
				}
			} finally{
				closeCursor(cursor);
				closeDb(db);
			}
		}
        return confRoomUserList;
	}
}
