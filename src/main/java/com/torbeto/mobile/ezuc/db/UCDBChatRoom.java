/*
 * Stores chat rooms and their participants in two SQLite tables and answers lookups over them,
 * with a static in-memory cache that records whether a room id exists. Each database method gets
 * the helper from UCDBHelper.getDB, locks on it, and opens a readable or writable database. It
 * then runs its query or write and closes the cursor and database in a finally block. addChatRoom,
 * deleteChatRoom and deleteAllChatRooms keep the existence cache in step with ChatRoom rows,
 * existChatRoomById reads and fills it, and checkCache removes aged entries. Set-based queries
 * build their IN lists through toSelectionArgs and inPlaceholders, so the number of placeholders
 * matches the number of bound values.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UCDBChatRoom extends UCDBBase {
	
	public static final String TABLE_CHAT_ROOM="ChatRoom";
	public static final String TABLE_CHAT_ROOM_PARTICIPANT="ChatRoomParticipant";
	
	/**
	 * Maps a chat room id to a CacheEntry that records whether the id was found in ChatRoom.
	 * Entries are written by addChatRoom (true), deleteChatRoom (false) and existChatRoomById
	 * (query result). Being a ConcurrentHashMap, it can be read and changed from several threads
	 * without holding the database lock.
	 */
	private static ConcurrentHashMap<String /*chatRoomId*/, CacheEntry> existHashMap = new ConcurrentHashMap<String, CacheEntry>();
	
	/**
	 * Removes cache entries whose timestamp is more than 30000 ms before now. Example: an entry
	 * stamped at 1,000 ms is removed when checkCache runs at 31,001 ms but kept at 31,000 ms.
	 * Removing keys while iterating keySet is allowed on a ConcurrentHashMap because its iterator
	 * is weakly consistent, so entries added during the loop may or may not be visited.
	 */
	public static void checkCache() {
		Log.d(
				UCDBChatRoom.class.getSimpleName(),
				"checkCache UCDBChatRoom existHashMap size is "
						+ existHashMap.size());
		long currentTime = System.currentTimeMillis();
		CacheEntry cacheEntry = null;
		for (String roomJid : existHashMap.keySet()) {
			cacheEntry = existHashMap.get(roomJid);
			// entries older than 30 seconds are dropped
			if (currentTime - cacheEntry.getTimestamp() > 30000L) {
				existHashMap.remove(roomJid);
				Log.d(UCDBChatRoom.class.getSimpleName(),
						"clean UCDBChatRoom cache roomJid:" + roomJid + " hitCount:"
								+ cacheEntry.getHitCount()
								+ " existHashMap size is "
								+ existHashMap.size());
			}
		}
	}
	
	/**
	 * Drops any existing ChatRoom table, which loses all stored rooms, then recreates it. There is
	 * no key or unique constraint on chatRoomId, so the table accepts several rows for one id, and
	 * getChatRoom reads only the first. memberTimestamp defaults to -1, the same value
	 * getMemberTimestamp returns when no row exists.
	 */
	public static void createChatRoomTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_CHAT_ROOM);
		
		String CREATE_CHAT_ROOM_TABLE="CREATE TABLE "+TABLE_CHAT_ROOM+"("+
				"chatRoomId LONGVARCHAR,"+
				"subject LONGVARCHAR,"+
				"subjectOwnerId LONGVARCHAR,"+
				"type INTEGER,"+
				"errorMsg LONGVARCHAR,"+
				"lastNotifyTime NUMERIC DEFAULT 0,"+
				"memberTimestamp NUMERIC DEFAULT -1,"+
				"onTop TINYINT DEFAULT 0"+")";
		db.execSQL(CREATE_CHAT_ROOM_TABLE);
	}
	
	/**
	 * Drops and recreates ChatRoomParticipant, which holds one row per pairing of chatRoomId and
	 * jid with a role and a status. Nothing here prevents the same pair from being stored twice.
	 */
	public static void createChatRoomParticipantTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_CHAT_ROOM_PARTICIPANT);
		
		String CREATE_CHAT_ROOM_PARTICIPANT_TABLE="CREATE TABLE "+TABLE_CHAT_ROOM_PARTICIPANT+"("+
				"chatRoomId LONGVARCHAR,"+
				"role INTEGER,"+
				"jid LONGVARCHAR,"+
				"status INTEGER"+")";
		db.execSQL(CREATE_CHAT_ROOM_PARTICIPANT_TABLE);
	}
	
	/**
	 * Stores onTop as 1 or 0 in the TINYINT column. If no row has this chatRoomId, the update
	 * changes nothing and no row is created.
	 */
	public static void updateChatRoomOnTopFlag(Context context, String chatRoomId , boolean onTop){
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		// Locks on the helper so this method runs one at a time with every other method here that
		// uses the same helper. closeDb runs in the finally block whether the update completes or
		// throws.
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("onTop",onTop?1:0);
				db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Counts rows that match both the room and the jid and returns true for one or more, so
	 * duplicate rows still give true.
	 */
	public static boolean existChatRoomParticipantById(Context context,String chatRoomId,String jid){
		_log(UCDBChatRoom.class.getSimpleName(), "existChatRoomParticipantById...."+chatRoomId+","+jid);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getReadableDatabase();
				long count= DatabaseUtils.queryNumEntries(db, 
						TABLE_CHAT_ROOM_PARTICIPANT, 
						"chatRoomId=? and jid=?",
						new String[]{chatRoomId,jid});
				
				boolean exist=count>0;
				return exist;
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Inserts a participant row without checking existChatRoomParticipantById, so calling it twice
	 * for the same room and jid stores two rows. status is not set here and stays empty until
	 * updateChatRoomParticipant writes it.
	 */
	public static void addChatRoomParticipant(Context context,String chatRoomId,int role,String jid){
		_log(UCDBChatRoom.class.getSimpleName(), "addChatRoomParticipant...."+chatRoomId+","+jid);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				ContentValues values0 = new ContentValues();
				values0.put("chatRoomId", chatRoomId);
				values0.put("role", role);
				values0.put("jid", jid);
				db.insert(TABLE_CHAT_ROOM_PARTICIPANT, null, values0);
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Overwrites role and status on every row with this room and jid. If the participant was never
	 * added, nothing is written.
	 */
	public static void updateChatRoomParticipant(Context context,String chatRoomId,int role,String jid,int status){
		_log(UCDBChatRoom.class.getSimpleName(), "updateChatRoomParticipant...."+chatRoomId+","+role+","+jid+","+status);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				ContentValues values1 = new ContentValues();
				values1.put("role", role);
				values1.put("status", status);
				db.update(TABLE_CHAT_ROOM_PARTICIPANT, values1,
						"chatRoomId=? and jid=?",
						new String[]{chatRoomId,jid});
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Groups the matching rows by chatRoomId into lists of jid values, creating each list the
	 * first time its id appears. The values in jidsSet are bound to the chatRoomId IN list, so
	 * they are compared with room ids, not with the jid column. A null set is turned into an empty
	 * argument array.
	 */
	public static Map<String, List<String>> findChatRoomParticipants(Context context,Set<String> jidsSet){
		_log(UCDBChatRoom.class.getSimpleName(), "findChatRoomParticipants...."+jidsSet);
		
		Map<String/*chatroomid*/,List<String>/*jids*/> chatRoomParticipantMap = new HashMap<String,List<String>>();
		
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				
				
				String[] jidArgs = toSelectionArgs(jidsSet);
				cursor=db.query(TABLE_CHAT_ROOM_PARTICIPANT,
						new String[]{"chatRoomId","jid"}, 
						"chatRoomId IN ("+inPlaceholders(jidArgs.length)+")", jidArgs, null, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String chatRoomId=cursor.getString(0);
						if(!chatRoomParticipantMap.containsKey(chatRoomId)){
							chatRoomParticipantMap.put(chatRoomId, new ArrayList<String>());
						}
						
						List<String> list = chatRoomParticipantMap.get(chatRoomId);
						list.add(cursor.getString(1));
					} while (cursor.moveToNext());
					
				}
				
				return chatRoomParticipantMap;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}
	
	/**
	 * Returns the id of a type 1 room whose participant rows match exactly the given jids, or
	 * null. The inner query keeps rooms whose total row count equals the set size. The outer query
	 * then keeps rooms with that many rows whose jid is in the set. Example with {a, b}: a room
	 * holding a and b passes both counts of 2, a room with a, b and c fails the inner count of 3,
	 * and a room with only a fails the outer count of 1.
	 */
	public static String findThreeWayCallingChatRoom(Context context,Set<String> deletedJidSet){
		_log(UCDBChatRoom.class.getSimpleName(), "findThreeWayCallingChatRoom...."+deletedJidSet);
		
		
		ArrayList<String> roomIdList = new ArrayList<String>();
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				
				_log(UCDBChatRoom.class.getSimpleName(), "jids:"+deletedJidSet);
				
				// size counts distinct jids because it comes from a Set. A jid stored twice for
				// one room adds two to both counts, so that room may not match.
				int size =deletedJidSet.size();
				String[] jidArgs = toSelectionArgs(deletedJidSet);
				cursor = db
						.rawQuery(
								"select chatRoomId from ChatRoomParticipant where jid in ("+inPlaceholders(jidArgs.length)+") " +
								"and chatRoomId in " +
								"(select chatRoomId from ChatRoomParticipant group by chatRoomId having count(chatRoomId)="+size+") " +
								"group by chatRoomId having count(chatRoomId)="+size,
								jidArgs);
				
				if (cursor != null && cursor.moveToFirst()) {
					do {
						Log.i(UCDBChatRoom.class.getSimpleName(), "chatRoomId:"+cursor.getString(0));
						String roomId = cursor.getString(0);
						// Skips blank ids and trims the rest before the type check.
						if(TextUtils.isNotBlank(roomId))roomIdList.add(roomId.trim());
					} while (cursor.moveToNext());
					
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		// The type lookup runs after the lock and database above are released, and getChatRoom
		// takes the lock again for each candidate. Candidates with no ChatRoom row are skipped,
		// and the first one of type 1 in cursor order is returned.
		for(String roomId : roomIdList){
			ChatRoomInfo chatRoom=getChatRoom(context, roomId);
			if(chatRoom == null){
				continue;
			}
			
			if (chatRoom.getType()==1) {
				return roomId;
			}
		}
		return null;
	}
	
	/**
	 * Returns the jid of every participant row for the room, in cursor order. An unknown room
	 * gives an empty list rather than null.
	 */
	public static ArrayList<String> findChatRoomParticipants(Context context,String chatRoomId){
		_log(UCDBChatRoom.class.getSimpleName(), "findChatRoomParticipants...."+chatRoomId);
		ArrayList<String> chatRoomParticipantList = new ArrayList<String>();
		
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				cursor=db.query(TABLE_CHAT_ROOM_PARTICIPANT,
						new String[]{"jid"}, 
						"chatRoomId=?", 
						new String[]{chatRoomId}, 
						null, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					do {
						chatRoomParticipantList.add(cursor.getString(0));
					} while (cursor.moveToNext());
					
				}
				return chatRoomParticipantList;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}
	
	/**
	 * Inner-joins Contact and ChatRoomParticipant on jid, so participants without a Contact row
	 * are left out. jidList and empIdList are output lists supplied by the caller. Both are
	 * cleared, then filled in step with the returned contacts so their indexes line up, with -1
	 * standing for a contact whose id is null.
	 */
	public static List<LiteContact> findChatRoomParticipantsWithoutNumber(Context context,String chatRoomId,
			List<String> jidList, List<Long> empIdList) {
		_log(UCDBChatRoom.class.getSimpleName(), "findChatRoomParticipantsWithoutNumber ......... "+chatRoomId);
		
		List<LiteContact> chatRoomParticipantList = null;
		
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT ");
				// Appends " A.col," for each contact column, and the replace below turns the final
				// comma into a space. Example with columns x and y: SELECT  A.x, A.y  FROM Contact
				// A,ChatRoomParticipant B WHERE B.chatRoomId=? AND A.jid=B.jid.
				for (String i : ContactDataHelper.contactSelectColumns) {
					sql.append(" A.");
					sql.append(i);
					sql.append(",");
				}
				sql.replace(sql.length() - 1, sql.length(), " ");
				sql.append(" FROM ");
				sql.append("Contact");
				sql.append(" A,");
				sql.append(UCDBChatRoom.TABLE_CHAT_ROOM_PARTICIPANT);
				sql.append(" B WHERE B.");
				sql.append("chatRoomId");
				sql.append("=? AND A.");
				sql.append("jid");
				sql.append("=B.");
				sql.append("jid");

				cursor = db.rawQuery(sql.toString(), new String[] { chatRoomId });
				final int cnt = cursor.getCount();
				chatRoomParticipantList=new ArrayList<LiteContact>(cnt);
				// Clearing before the loop means the output lists never keep entries from an
				// earlier call.
				jidList.clear();
				empIdList.clear();

				if (cursor != null && cursor.moveToFirst()) {
					do {
						LiteContact lc = new LiteContact();
						ContactDataHelper.setContactValue(cursor, lc);
						chatRoomParticipantList.add(lc);
						jidList.add(lc.getJid());
						if (lc.getId() != null) {
							empIdList.add(lc.getId());
						} else {
							empIdList.add((long) -1);
						}
					} while (cursor.moveToNext());
				}
				
				return chatRoomParticipantList;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		
	}
	
	/**
	 * Removes every participant row of one room. The ChatRoom row and the existence cache are left
	 * unchanged.
	 */
	public static void deleteChatRoomParticipants(Context context,String chatRoomId){
		_log(UCDBChatRoom.class.getSimpleName(), "deleteChatRoomParticipants...."+chatRoomId);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				db.delete(TABLE_CHAT_ROOM_PARTICIPANT,
						"chatRoomId=?", 
						new String[]{chatRoomId});
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Runs the same delete for several rooms in one statement, with one placeholder per id.
	 */
	public static void deleteChatRoomParticipants(Context context,Set<String> chatRoomIds){
		_log(UCDBChatRoom.class.getSimpleName(), "deleteChatRoomParticipants...."+chatRoomIds);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				String[] roomIdArgs = toSelectionArgs(chatRoomIds);
				db.delete(TABLE_CHAT_ROOM_PARTICIPANT,
						 "chatRoomId IN ("+inPlaceholders(roomIdArgs.length)+") ", roomIdArgs);
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Removes every row for this jid in this room, so any duplicate rows are removed too.
	 */
	public static void deleteChatRoomParticipant(Context context,String chatRoomId,String participantJid){
		_log(UCDBChatRoom.class.getSimpleName(), "deleteChatRoomParticipant...."+chatRoomId+","+participantJid);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				db.delete(TABLE_CHAT_ROOM_PARTICIPANT,
						"chatRoomId=? and jid=?", 
						new String[]{chatRoomId,participantJid});
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Inserts a room row with lastNotifyTime 0, while memberTimestamp and onTop take their column
	 * defaults of -1 and 0. No existence check happens first, so adding an id twice stores two
	 * rows. The cache is marked as existing right after the insert, so existChatRoomById answers
	 * true without a query.
	 */
	public static void addChatRoom(Context context,ChatRoomInfo chatRoomInfo){
		_log(UCDBChatRoom.class.getSimpleName(), "addChatRoom...."+chatRoomInfo);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				ContentValues values0 = new ContentValues();
				values0.put("chatRoomId", chatRoomInfo.getChatRoomId());
				values0.put("subject", chatRoomInfo.getSubject());
				values0.put("type", chatRoomInfo.getType());
				values0.put("errorMsg", chatRoomInfo.getErrorMsg());
				values0.put("subjectOwnerId", chatRoomInfo.getSubjectOwnerId());
				values0.put("lastNotifyTime",0);
				db.insert(TABLE_CHAT_ROOM, null, values0);
				existHashMap.put(chatRoomInfo.getChatRoomId(), new CacheEntry(
						true));
				Log.d(UCDBChatRoom.class.getSimpleName(), "existHashMapMap size:" + existHashMap.size());
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Reads only the first row for the id, filled by ChatDataHelper, and returns null when no row
	 * matches. The return comes after the finally block, so the cursor and database are already
	 * closed by then.
	 */
	public static ChatRoomInfo getChatRoom(Context context,String chatRoomId){
		_log(UCDBChatRoom.class.getSimpleName(), "getChatRoom...."+chatRoomId);
		ChatRoomInfo chatRoom=null;
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				cursor=db.query(TABLE_CHAT_ROOM, 
						ChatDataHelper.chatRoomSelectColumns, 
						"chatRoomId=?",
						new String[]{chatRoomId}, null, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					chatRoom=new ChatRoomInfo();
					ChatDataHelper.setChatRoomValue(cursor, chatRoom);
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
			
			return chatRoom;
		}
	}
	
	/**
	 * Matches name anywhere in subject by wrapping it in %. A % or _ inside name also acts as a
	 * LIKE wildcard.
	 */
	public static List<ChatRoomInfo> getChatRoomByName(Context context,String name){
		_log(UCDBChatRoom.class.getSimpleName(), "getChatRoomByName...."+name);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		List<ChatRoomInfo> chatRoomList = new ArrayList<ChatRoomInfo>();
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				cursor=db.query(TABLE_CHAT_ROOM, 
						ChatDataHelper.chatRoomSelectColumns, 
						"subject like ?",
						new String[]{"%"+name+"%"}, null, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					do {
						ChatRoomInfo chatRoom=new ChatRoomInfo();
						ChatDataHelper.setChatRoomValue(cursor, chatRoom);
						chatRoomList.add(chatRoom);
					} while (cursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return chatRoomList;
	}
	
	/**
	 * Returns memberTimestamp from the first row for the room, or -1 when the room has no row.
	 * That is the same as the column default, so a missing room and a never-set timestamp both
	 * read as -1. The distinct flag collapses repeated values when duplicate rows exist.
	 */
	public static long getMemberTimestamp(Context context,String chatRoomId){
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				cursor=db.query(true, TABLE_CHAT_ROOM, new String[]{"memberTimestamp"}, 
						"chatRoomId=?", new String[]{chatRoomId}, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
				return -1;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}
	
	/**
	 * Writes the timestamp on every row with this id. A missing room is not created.
	 */
	public static void setMemberTimestamp(Context context,String chatRoomId,long timestamp){
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				ContentValues values=new ContentValues();
				values.put("memberTimestamp", timestamp);
				db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Returns rooms whose type is 1 or 2, passed as bound string arguments. Rooms of any other
	 * type are left out.
	 */
	public static List<ChatRoomInfo> getMultiChatRooms(Context context){
		_log(UCDBChatRoom.class.getSimpleName(), "getMultiChatRooms....");
		List<ChatRoomInfo> chatRoomList=new ArrayList<ChatRoomInfo>();
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				String selection="type=? or type=?";
				String[] selectionArgs={String.valueOf(1),String.valueOf(2)};
				cursor=db.query(TABLE_CHAT_ROOM, 
						ChatDataHelper.chatRoomSelectColumns, 
						selection,
						selectionArgs, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					do {
						ChatRoomInfo chatRoom=new ChatRoomInfo();
						ChatDataHelper.setChatRoomValue(cursor, chatRoom);
						chatRoomList.add(chatRoom);
					} while (cursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return chatRoomList;
	}
	
	/**
	 * Loads rooms whose chatRoomId is one of the given values. A null or empty set returns an
	 * empty list at once, before the database is opened, so no empty IN list is built.
	 */
	public static List<ChatRoomInfo> getChatRoomsByContactJids(Context context,Set<String> jidList){
		
		List<ChatRoomInfo> chatRoomList=new ArrayList<ChatRoomInfo>();
		
		if(jidList==null || jidList.size()==0){
			return chatRoomList;
		}
		
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				String[] jidArgs = toSelectionArgs(jidList);
				cursor=db.query(TABLE_CHAT_ROOM, 
						ChatDataHelper.chatRoomSelectColumns, 
						"chatRoomId IN ("+inPlaceholders(jidArgs.length)+")"
						, jidArgs, null, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					do {
						ChatRoomInfo chatRoom=new ChatRoomInfo();
						ChatDataHelper.setChatRoomValue(cursor, chatRoom);
						chatRoomList.add(chatRoom);
					} while (cursor.moveToNext());
				}
				
				return chatRoomList;
				
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		
	}
	
	/**
	 * Sets the subject and records byParticipantJid as subjectOwnerId on every row of the room.
	 */
	public static void updateChatRoomSubject(Context context,String chatRoomId,String subject,String byParticipantJid){
		_log(UCDBChatRoom.class.getSimpleName(), "updateChatRoomSubject...."+chatRoomId+","+subject+","+byParticipantJid);
		
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("subject",subject);
				values.put("subjectOwnerId",byParticipantJid);
				db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
			} finally {
				closeDb(db);
			}
		}
		
	}
	
	/**
	 * Changes only the subject, so subjectOwnerId keeps its previous value.
	 */
	public static void updateChatRoomSubject(Context context,String chatRoomId,String subject){
		_log(UCDBChatRoom.class.getSimpleName(), "updateChatRoomSubject...."+chatRoomId+","+subject);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("subject",subject);
				db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
			} finally {
				closeDb(db);
			}
		}
		
	}
	
	/**
	 * Deletes the room rows but not the room's participants. The cache then records the id as
	 * absent, so existChatRoomById answers false without a query until checkCache removes the
	 * entry.
	 */
	public static void deleteChatRoom(Context context,String chatRoomId){
		_log(UCDBChatRoom.class.getSimpleName(), "deleteChatRoom...."+chatRoomId);
		
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				db.delete(TABLE_CHAT_ROOM, "chatRoomId =?", 
						new String[]{chatRoomId});
				existHashMap.put(chatRoomId, new CacheEntry(
						false));
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Sets the type column. Type 1 is what findThreeWayCallingChatRoom selects, and types 1 and 2
	 * are what getMultiChatRooms returns.
	 */
	public static void updateChatRoomType(Context context,String chatRoomId,int type){
		_log(UCDBChatRoom.class.getSimpleName(), "updateChatRoomType single...."+chatRoomId+","+type);
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("type",type);
				db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Empties both tables and then the whole cache, so later existChatRoomById calls query the
	 * emptied table instead of reusing old answers.
	 */
	public static void deleteAllChatRooms(Context context) {
		_log(UCDBChatRoom.class.getSimpleName(), "deleteAllChatRooms ......... ");
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getWritableDatabase();
				db.delete(TABLE_CHAT_ROOM, null,null);
				db.delete(TABLE_CHAT_ROOM_PARTICIPANT, null,null);
				existHashMap.clear();
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Normalizes the number with PhoneNoUtil.cleanPhoneNo and returns null if that leaves it
	 * empty. A result of 8 characters or fewer is looked up as it is. A longer one is tried with
	 * PhoneNoUtil.getLastDigit for each length m from the full length down to 8, and the first
	 * match is returned. Example: an 11-character number takes at most four lookups, for m = 11,
	 * 10, 9 and 8.
	 */
	public static String existPhoneHistoryByNumber(Context context, String phoneNo){
		_log(UCDBChatRoom.class.getSimpleName(), "existPhoneHistoryByNumber...." +phoneNo);
		String cleanPhoneNo=PhoneNoUtil.cleanPhoneNo(phoneNo);
		
		if(TextUtils.isEmpty(cleanPhoneNo)){
			return null;
		}
		
		if(cleanPhoneNo.length()<=8){
			String jid=tryToMatchPhone(context, cleanPhoneNo);
			if(jid!=null){
				return jid;
			}
		}else{// cleanPhoneNo.length>8
			int m=cleanPhoneNo.length();
			while(m>=8){
				String fuzzyNum=PhoneNoUtil.getLastDigit(cleanPhoneNo, m);
				String jid=tryToMatchPhone(context, fuzzyNum);
				if(jid!=null){
					return jid;
				}
				m--;
			}
		}
		
		return null;
	}
	
	private static String tryToMatchPhone(Context context, String phoneNumber) {
		if(TextUtils.isEmpty(phoneNumber)){
			return null;
		}
		
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				cursor = db.query(
						TABLE_CHAT_ROOM,
						new String[] { "chatRoomId" },
						"chatRoomId = ?",
						new String[] { phoneNumber }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					final String no = cursor.getString(0);
					String testNo = no;
					if (testNo.indexOf("_@@_") != -1) {
						String[] xx = testNo.split("_@@_");
						testNo = xx[xx.length - 1];
					}
					return testNo;
				}
				return null;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}
	
	/**
	 * Answers from the cache when an entry exists, counting the hit. Otherwise it counts ChatRoom
	 * rows, caches the result and returns it. The cache lookup runs before the database lock is
	 * taken. The null check covers an entry that checkCache removed between containsKey and get,
	 * and that case falls through to the query.
	 */
	public static boolean existChatRoomById(Context context,String chatRoomId){
		_log(UCDBChatRoom.class.getSimpleName(), "existChatRoomById...."+chatRoomId);
		
		if(existHashMap.containsKey(chatRoomId)){
			CacheEntry hit=existHashMap.get(chatRoomId);
			if(hit !=null){
				hit.hit();
				return hit.isExist();
			}
		}
		
		UCDBHelper dbHelper=UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db=dbHelper.getReadableDatabase();
				long count= DatabaseUtils.queryNumEntries(db, 
						TABLE_CHAT_ROOM, 
						"chatRoomId=?",new String[]{chatRoomId});
				
				boolean exist=count>0;
				existHashMap.put(chatRoomId, new CacheEntry(
						exist));
				return exist;
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Returns true when at least one participant row has this room id.
	 */
	public static boolean hasParticipants(Context context,String chatRoomId){
		_log(UCDBChatRoom.class.getSimpleName(), "isJoinChatRoomNow...."+chatRoomId);
		
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				long count= DatabaseUtils.queryNumEntries(db, 
						TABLE_CHAT_ROOM_PARTICIPANT, 
						"chatRoomId=?",new String[]{chatRoomId});
				
				boolean result=count>0;
				return result;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}
	
	/**
	 * Collects the room ids that have participant rows. Every group meets the having clause, so
	 * each id present appears once, trimmed, with blank ids skipped.
	 */
	public static Set<String> hasParticipantChatRoomIds(Context context){
		_log(UCDBChatRoom.class.getSimpleName(), "isJoinChatRoomNow....");
		
		Set<String> chatRoomIds = new HashSet<String>();
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db=dbHelper.getReadableDatabase();
				cursor=db.rawQuery("select chatRoomId from ChatRoomParticipant group by chatRoomId having count(chatRoomId)>0", null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						Log.i(UCDBChatRoom.class.getSimpleName(), "chatRoomId:"+cursor.getString(0));
						String roomId = cursor.getString(0);
						if(TextUtils.isNotBlank(roomId))chatRoomIds.add(roomId.trim());
					} while (cursor.moveToNext());
				}
				return chatRoomIds;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		
	}
	
	/**
	 * Turns a set into query arguments in its iteration order. A null set gives an empty array.
	 */
	private static String[] toSelectionArgs(Set<String> values) {
		if (values == null) {
			return new String[0];
		}
		return values.toArray(new String[values.size()]);
	}
	
	/**
	 * Builds count question marks separated by commas, for example ?,?,? for 3 and an empty string
	 * for 0. Callers pass the length of the same array they bind.
	 */
	private static String inPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}
	
	public static List<String> findPhoneAddressBookChatRoomJids(Context context) {
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				List<String> chatRoomIdList=new ArrayList<String>();
				cursor = db.query(true, TABLE_CHAT_ROOM,
						new String[] { "chatRoomId" },
						"chatRoomId like ?", new String[] { "%@mobilecontact" },
						null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						String chatRoomId=cursor.getString(0);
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

}
