/*
 * Maps conference rooms and their users to and from database rows. The create*Values methods turn
 * a LiteConferenceRoom or LiteConferenceUserStatus into ContentValues keyed by MeetmeDBConst
 * names. The set*Value methods read a Cursor back by column position. That position is fixed by
 * confSelectColumns and confUsersSelectColumns, so a query must project exactly those arrays, in
 * that order, before calling the readers. Booleans are stored as 1/0, and a room's chairman ids
 * are stored as one comma-joined string.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomAuthType;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomType;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Cursor;

import java.util.ArrayList;
import java.util.List;

public class MeetmeDataHelper {
	
	
	/**
	 * The order is relied on by setConfRoomValue: roomId is 0, managerName is 10, chairManId is 11
	 * and managerCount is 14. initDone is not selected.
	 */
	public static String[] confSelectColumns = { MeetmeDBConst.KEY_ROOMID, MeetmeDBConst.KEY_TYPE, MeetmeDBConst.KEY_AUTH_TYPE,
		MeetmeDBConst.KEY_ROOMNO, MeetmeDBConst.KEY_NAME, MeetmeDBConst.KEY_SITENAME, MeetmeDBConst.KEY_PASSWORD, 
		MeetmeDBConst.KEY_ADMINPASSWORD, MeetmeDBConst.KEY_CHATROOMID, MeetmeDBConst.KEY_MANAGERID,
		MeetmeDBConst.KEY_MANAGERNAME, MeetmeDBConst.KEY_CHAIRMANID, MeetmeDBConst.KEY_ALL_MUTEED, 
		MeetmeDBConst.KEY_LOCKED, MeetmeDBConst.KEY_MEMBER_COUNT, };

	/**
	 * The order is relied on by setConfUserStatusValue: userNo is 0 and roomId, last at 12, comes
	 * back as that method's return value.
	 */
	public static String[] confUsersSelectColumns = { MeetmeDBConst.KEY_USER_NO, MeetmeDBConst.KEY_CALLER_ID_NUMBER, MeetmeDBConst.KEY_CALLER_ID_NUMBER_SITE_ID, 
		MeetmeDBConst.KEY_CALLER_ID_NAME, MeetmeDBConst.KEY_ADMIN, MeetmeDBConst.KEY_MONITOR,
		MeetmeDBConst.KEY_MUTED, MeetmeDBConst.KEY_REQUEST, MeetmeDBConst.KEY_TALKING, 
		MeetmeDBConst.KEY_JOINED_TIME, MeetmeDBConst.KEY_CALLER_DB_ID, MeetmeDBConst.KEY_CALLER_TYPE, MeetmeDBConst.KEY_ROOM_ID };

	
	/**
	 * Joins confSelectColumns with commas and no spaces, for example
	 * "roomId,type,authType,...,managerCount", for use as a SQL select list.
	 */
	public static String getConfSelectColumnsStr() {

		StringBuffer b = new StringBuffer();
		for (int i = 0; i < confSelectColumns.length; i++) {
			if (i != 0) {
				b.append(",");
			}

			b.append(confSelectColumns[i]);
		}

		return b.toString();
	}

	/**
	 * For inserts, this adds the key and the init flag to the update set, so a new room always
	 * starts with initDone 0.
	 */
	public static ContentValues createConfRoomAddValues(LiteConferenceRoom room) {

		ContentValues values = createConfRoomUpdateValues(room);
		values.put(MeetmeDBConst.KEY_ROOMID, room.getRoomId());
		// Set only on insert. A later createConfRoomUpdateValues write leaves the flag alone; only
		// createConfRoomIsDoneUpdateValues flips it.
		values.put(MeetmeDBConst.KEY_INIT_DONE, 0);

		return values;
	}

	/**
	 * A one-column update that sets initDone to 1 for true or 0 for false.
	 */
	public static ContentValues createConfRoomIsDoneUpdateValues(boolean isDone) {
		
		ContentValues values = new ContentValues();
		values.put(MeetmeDBConst.KEY_INIT_DONE, isDone ? 1 : 0);
		
		return values;
	}
	
	/**
	 * A one-column update of locked, without touching the other room fields.
	 */
	public static ContentValues createConfRoomLockStateUpdateValues(boolean locked) {
		
		ContentValues values = new ContentValues();
		values.put(MeetmeDBConst.KEY_LOCKED, locked ? 1 : 0);
		
		return values;
	}
	
	/**
	 * roomId is deliberately absent, so an update written with these values never changes the row
	 * key. A null type is stored as DYNAMIC and a null auth type as NONE.
	 */
	public static ContentValues createConfRoomUpdateValues(LiteConferenceRoom room) {

		ContentValues values = new ContentValues();

		if (room.getType() != null) {
			values.put(MeetmeDBConst.KEY_TYPE, room.getType().getId());
		} else {
			values.put(MeetmeDBConst.KEY_TYPE, LiteConferenceRoomType.DYNAMIC.getId());
		}

		if (room.getAuthType() != null) {
			values.put(MeetmeDBConst.KEY_AUTH_TYPE, room.getAuthType().getId());
		} else {
			values.put(MeetmeDBConst.KEY_AUTH_TYPE, LiteConferenceRoomAuthType.NONE.getId());
		}

		values.put(MeetmeDBConst.KEY_ROOMNO, room.getRoomNo());
		values.put(MeetmeDBConst.KEY_NAME, room.getName());
		values.put(MeetmeDBConst.KEY_SITENAME, room.getSiteName());
		values.put(MeetmeDBConst.KEY_PASSWORD, room.getPassword());
		values.put(MeetmeDBConst.KEY_ADMINPASSWORD, room.getAdminPassword());
		values.put(MeetmeDBConst.KEY_CHATROOMID, room.getChatRoomId());
		values.put(MeetmeDBConst.KEY_MANAGERID, room.getManagerId());
		values.put(MeetmeDBConst.KEY_MANAGERNAME, room.getManagerName());
		// Joins the chairman ids with commas: [5, 12] becomes "5,12", and a null or empty list
		// becomes "".
		List<Long> ids = room.getChairmanIds();
		StringBuffer b = new StringBuffer();
		for (int i = 0; ids != null && i < ids.size(); i++) {
			if (i != 0) {
				b.append(",");
			}
			b.append(String.valueOf(ids.get(i)));
		}

		values.put(MeetmeDBConst.KEY_CHAIRMANID, b.toString());

		// Booleans are written as 1 or 0, which setConfRoomValue reads back with "== 1".
		values.put(MeetmeDBConst.KEY_ALL_MUTEED, room.isAllMute() ? 1 : 0);
		values.put(MeetmeDBConst.KEY_LOCKED, room.isLocked() ? 1 : 0);
		values.put(MeetmeDBConst.KEY_MEMBER_COUNT, room.getMembers());

		return values;
	}

	/**
	 * The cursor must be on a row selected with confSelectColumns, because every field is read by
	 * index.
	 */
	public static void setConfRoomValue(Cursor cursor, LiteConferenceRoom confRoom) {

		confRoom.setRoomId(cursor.getLong(0));
		confRoom.setType(LiteConferenceRoomType.getValue(cursor.getInt(1)));
		confRoom.setAuthType(LiteConferenceRoomAuthType.getValue(cursor.getInt(2)));
		confRoom.setRoomNo(cursor.getString(3));
		confRoom.setName(cursor.getString(4));
		confRoom.setSiteName(cursor.getString(5));
		confRoom.setPassword(cursor.getString(6));
		confRoom.setAdminPassword(cursor.getString(7));
		confRoom.setChatRoomId(cursor.getString(8));
		confRoom.setManagerId(cursor.getLong(9));
		confRoom.setManagerName(cursor.getString(10));
		
		// Splits the stored string back into ids: "5,12" becomes [5, 12]. Each piece goes straight
		// to Long.parseLong, so it must be bare digits; "5, 12" would throw on " 12".
		List<Long> chairmanIds = new ArrayList<Long>();
		String ids = cursor.getString(11);
		// When the column is null or blank, setChairmanIds is not called, so confRoom keeps
		// whatever list it already held.
		if(ids != null && !"".equals(ids.trim())) {
			String[] idsStr = ids.split(",");
			for (int i = 0; idsStr != null && i < idsStr.length; i++) {
				chairmanIds.add(Long.parseLong(idsStr[i]));
			}
			
			confRoom.setChairmanIds(chairmanIds);
		}

		// Only exactly 1 reads as true; 0 or any other number is false.
		confRoom.setAllMute(cursor.getInt(12) == 1 ? true : false);
		confRoom.setLocked(cursor.getInt(13) == 1 ? true : false);
		confRoom.setMembers(cursor.getInt(14));
	}

	
	/**
	 * For inserts, this adds the owning room id, which the update set leaves out.
	 */
	public static ContentValues createConfRoomUserAddValues(Long roomId, LiteConferenceUserStatus userStatus) {
		
		ContentValues values = createConfRoomUserUpdateValues(userStatus);
		values.put(MeetmeDBConst.KEY_ROOM_ID, roomId);

		return values;
	}
	
	/**
	 * Twelve user fields, all passed through as returned by the getters. The room id is left out
	 * so that updates never move a user to another room.
	 */
	public static ContentValues createConfRoomUserUpdateValues(LiteConferenceUserStatus userStatus) {
		
		ContentValues values = new ContentValues();
		
		values.put(MeetmeDBConst.KEY_USER_NO, userStatus.getUserNo());
		values.put(MeetmeDBConst.KEY_CALLER_ID_NUMBER, userStatus.getCallerIdNumber());
		values.put(MeetmeDBConst.KEY_CALLER_ID_NUMBER_SITE_ID, userStatus.getCallerIdNumberSite());
		values.put(MeetmeDBConst.KEY_CALLER_ID_NAME, userStatus.getCallerIdName());
		values.put(MeetmeDBConst.KEY_ADMIN, userStatus.getAdmin());
		values.put(MeetmeDBConst.KEY_MONITOR, userStatus.getMonitor());
		values.put(MeetmeDBConst.KEY_MUTED, userStatus.getMuted());
		values.put(MeetmeDBConst.KEY_REQUEST, userStatus.getRequest());
		values.put(MeetmeDBConst.KEY_TALKING, userStatus.getTalking());
		values.put(MeetmeDBConst.KEY_JOINED_TIME, userStatus.getJoinedTime());
		values.put(MeetmeDBConst.KEY_CALLER_DB_ID, userStatus.getCallerDbId());
		values.put(MeetmeDBConst.KEY_CALLER_TYPE, userStatus.getCallerType());
		
		return values;
	}
	
	/**
	 * The cursor must follow confUsersSelectColumns. Indices 0 to 11 fill userStatus as strings,
	 * and the room id at index 12 is returned because the status object is not given it here.
	 */
	public static long setConfUserStatusValue(Cursor cursor, LiteConferenceUserStatus userStatus) {
		
		userStatus.setUserNo(cursor.getString(0));
		userStatus.setCallerIdNumber(cursor.getString(1));
		userStatus.setCallerIdNumberSite(cursor.getString(2));
		userStatus.setCallerIdName(cursor.getString(3));
		userStatus.setAdmin(cursor.getString(4));
		userStatus.setMonitor(cursor.getString(5));
		userStatus.setMuted(cursor.getString(6));
		userStatus.setRequest(cursor.getString(7));
		userStatus.setTalking(cursor.getString(8));
		userStatus.setJoinedTime(cursor.getString(9));
		userStatus.setCallerDbId(cursor.getString(10));
		userStatus.setCallerType(cursor.getString(11));
		Long roomId = cursor.getLong(12);
		
		return roomId;
	}
}
