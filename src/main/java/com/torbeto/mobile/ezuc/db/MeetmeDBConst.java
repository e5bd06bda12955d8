/*
 * Lists the column names for two conference tables: rooms and the users in a room. The helper
 * classes build ContentValues and projection arrays from these keys. Some keys share a string:
 * KEY_ROOMID and KEY_ROOM_ID are both "roomId", and KEY_CHATROOMID and KEY_CHATROOM_ID are both
 * "chatRoomId". Either constant in such a pair addresses the same column.
 */
package com.torbeto.mobile.ezuc.db;

public class MeetmeDBConst {

	// ConferenceRoom
	public final static String KEY_ROOMID = "roomId";
	public final static String KEY_TYPE = "type";
	public final static String KEY_AUTH_TYPE = "authType";
	public final static String KEY_ROOMNO = "roomNo";
	public final static String KEY_NAME = "name";
	public final static String KEY_SITENAME = "siteName";
	public final static String KEY_PASSWORD = "password";
	public final static String KEY_ADMINPASSWORD = "adminPassword";
	public final static String KEY_CHATROOMID = "chatRoomId";
	public final static String KEY_MANAGERID = "managerId";
	public final static String KEY_CHAIRMANID = "chairManId"; //多個值，逗號隔開
	public final static String KEY_MANAGERNAME = "managerName";
	public final static String KEY_ALL_MUTEED = "allMuted";
	public final static String KEY_LOCKED = "locked";
	/**
	 * Despite the identifier, the stored column is "managerCount". MeetmeDataHelper writes the
	 * room's getMembers() value into it.
	 */
	public final static String KEY_MEMBER_COUNT = "managerCount";
	/**
	 * Written as 0 or 1 by MeetmeDataHelper, but it is not part of confSelectColumns, so a room
	 * read back does not carry it.
	 */
	public final static String KEY_INIT_DONE = "initDone";
	
	// ConferenceUser
	public final static String KEY_ROOM_ID = "roomId";
	public final static String KEY_USER_NO = "userNo";
	public final static String KEY_CALLER_ID_NUMBER = "callerIdNumber";
	public final static String KEY_CALLER_ID_NUMBER_SITE_ID = "callerIdNumberSiteId";
	public final static String KEY_CALLER_ID_NAME = "callerIdName";
	public final static String KEY_ADMIN = "admin";
	public final static String KEY_MONITOR = "monitor";
	public final static String KEY_MUTED = "muted";
	public final static String KEY_REQUEST = "request";
	public final static String KEY_TALKING = "talking";
	public final static String KEY_JOINED_TIME = "joinedTime";
	public final static String KEY_CALLER_DB_ID = "callerDbId";
	public final static String KEY_CALLER_TYPE = "callerType";
	/**
	 * Not written by createConfRoomUserUpdateValues and not in confUsersSelectColumns.
	 */
	public final static String KEY_CHATROOM_ID = "chatRoomId";
	
}
