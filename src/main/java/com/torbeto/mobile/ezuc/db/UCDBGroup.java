/*
 * Stores and queries local groups in two tables. ChatGroup holds one row per group (id and name).
 * ChatGroupContact links a group id to member ids tagged with a type code, which joins to Contact
 * by empId (1), ExternalContact (2) or ChatRoom (3). Each method taking a Context gets the helper
 * from UCDBHelper.getDB, locks on it, opens a readable or writable database, and closes its
 * cursors and the database in a finally block. Reads return names, ids, JID collections or mixed
 * lists of contact and chat room beans. The member-list methods turn stored rows from
 * getMemberList into a JSON array through getMemberObject.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteContactGroup;
import com.torbeto.ezuc.bean.LiteContactType;
import com.torbeto.ezuc.bean.LiteGroupMember;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.LiteMyGroup;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UCDBGroup extends UCDBBase {

	/**
	 * Group table; most lookups in this class go through its name column rather than its id.
	 */
	public static final String TABLE_GROUP = "ChatGroup";
	/**
	 * Member link table: each row ties a groupId to a member id stored as text plus a type code,
	 * which getMemberObject maps 1, 2, 3 to EMPLOYEE, CONTACT, CHATROOM.
	 */
	public static final String TABLE_GROUP_CONTACT = "ChatGroupContact";

	/**
	 * Drops any existing ChatGroup table before creating it, so calling this discards every stored
	 * group; id is the integer primary key and name is free text.
	 */
	public static void createGroupTable(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);

		String GROUP = "id" + " INTEGER PRIMARY KEY IDENTITY," + "name" + " LONGVARCHAR";

		String CREATE_GROUP_TABLE = "CREATE TABLE " + TABLE_GROUP + "(" + GROUP + ")";
		db.execSQL(CREATE_GROUP_TABLE);
	}

	/**
	 * Same drop-then-create pattern; the table has no key or uniqueness over groupId, id and type,
	 * so nothing at table level stops one member being linked twice.
	 */
	public static void createGroupContactTable(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_CONTACT);

		String MASTER_COLUMNS = "groupId" + " NUMERIC," + "id" + " LONGVARCHAR , " + "type" + " NUMERIC";

		String CREATE_GROUP_CONTACT_TABLE = "CREATE TABLE " + TABLE_GROUP_CONTACT + "(" + MASTER_COLUMNS + ")";
		db.execSQL(CREATE_GROUP_CONTACT_TABLE);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////Select Section/////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 根據組ID查找組名
	 */

	public static String findGroupNameById(Context context, long id) {
		_log(UCDBGroup.class.getSimpleName(), "findGroupNameById....");
		String result = null;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		// Locking on the helper keeps this open-query-close sequence from interleaving with any
		// other call on the same helper, which matters because closeDb runs at the end of every
		// call.
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				String[] selectionArgs = new String[] { String.valueOf(id) };
				cursor = db.query(TABLE_GROUP, new String[] { "name" }, "id=?", selectionArgs, null, null, null);
				// Leaves result null when no row has this id.
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return result;
	}

	public static long findGroupIdByName(Context context, String name) {
		_log(UCDBGroup.class.getSimpleName(), "findGroupIdByName....");
		// -1 is returned when no group has this name; with duplicate names the first row the
		// cursor yields wins.
		long result = -1;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				String[] selectionArgs = new String[] { name };
				cursor = db.query(TABLE_GROUP, new String[] { "id" }, "name=?", selectionArgs, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getLong(0);
				}
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return result;
	}

	/**
	 * 根據組名查找組中成員的的JID，該成員在Contact表中存在
	 */
	public static Set<String> findGroupJidsByName(Context context, String groupName) {
		_log(UCDBGroup.class.getSimpleName(), "findGroupJidsByName....");
		Set<String> result = null;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// A HashSet keeps a JID reached through several member rows only once; the set is
				// empty, not null, when the group is missing or has no matching contacts.
				result = new HashSet<String>();

				StringBuilder sql = new StringBuilder();
				// Joins member rows of the named group to Contact on empId = member id and drops
				// contacts whose empId is 0, so only members present in Contact with an empId
				// yield a JID.
				sql.append("SELECT C.").append("jid").append(" From ").append(TABLE_GROUP_CONTACT).append(" A ,")
						.append(TABLE_GROUP).append(" B ,").append("Contact").append(" C WHERE B.").append("name").append("=? AND B.")
						.append("id").append("= A.").append("groupId").append(" AND C.").append("empId")
						.append(" =A.").append("id").append(" AND C.").append("empId").append(" != 0");

				cursor = db.rawQuery(sql.toString(), new String[] { groupName });

				if (cursor.moveToFirst()) {
					do {
						String jid = cursor.getString(0);
						result.add(jid);
					} while (cursor.moveToNext());

				}
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return result;
	}

	/**
	 * 根據關鍵字來搜索当前登入者的“我的最愛”組的Member
	 */

	public static List<Object> findMyFavoriteGroup(Context context, String name, boolean withExternalContact, boolean withChatRoom) {

		_log(UCDBGroup.class.getSimpleName(), "findFavoriteGroup....");
		List<Object> result = null;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			Cursor cursor1 = null;
			Cursor cursor3 = null;
			try {
				db = dbHelper.getReadableDatabase();
				result = new ArrayList<Object>();
				// A null or blank keyword means no filtering: likeArgs stays null and every
				// favorite is returned in sorted order.
				boolean isLikeSearch = TextUtils.isNotBlank(name);

				String[] likeArgs = null;

				StringBuilder sql = new StringBuilder();
				StringBuilder sql1 = new StringBuilder();
				StringBuilder sql3 = new StringBuilder();

				// 查取My favorites组内的member。
				sql.append("Select ");
				// Column list comes from ContactDataHelper.contactSelectColumns with a B. prefix,
				// so the cursor columns line up with what setContactValue reads.
				setSelectionCloumns(sql, ContactDataHelper.contactSelectColumns, "B.");
				// Employees: type 1 rows of the group literally named "My favorites", joined to
				// Contact by empId, keeping only nonzero empId and abscope = 1.
				sql.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("Contact").append(" B, ").append(TABLE_GROUP)
						.append(" C Where A.").append("type").append("=").append(1).append(" AND C.").append("name").append("='")
						.append("My favorites").append("' AND A.").append("groupId").append("=C.").append("id").append(" AND B.")
						.append("empId").append("=A.").append("id").append(" AND B.")
						.append("empId").append("!= 0").append(" AND B.").append("abscope").append("= 1");
				// TW 語系以中文名稱排序
				Locale locale = I18NUtil.getAppLocale();
				// The keyword is upper-cased and wrapped as %KEY% against upper-cased columns, so
				// matching ignores case; e.g. "li" becomes "%LI%". Taiwan locale searches three
				// columns, others add the pinyin name for four, and likeArgs holds one pattern
				// copy per placeholder.
				if (isLikeSearch) {
					String upKey = name.toUpperCase();

					sql.append(" AND (");
					if (Locale.TAIWAN.equals(locale)) {
						sql.append("UPPER(B.").append("dispName").append(")").append(" LIKE ?");
						sql.append(" OR ").append("UPPER(B.").append("deptForSearch").append(")").append(" LIKE ?");
						sql.append(" OR ").append("UPPER(B.").append("extForSearch").append(")").append(" LIKE ?");
						likeArgs = new String[] { "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%") };
					} else {
						sql.append("UPPER(B.").append("dispName").append(")").append(" LIKE ?");
						sql.append(" OR ").append("UPPER(B.").append("dispNameForPinYin").append(")").append(" LIKE ?");
						sql.append(" OR ").append("UPPER(B.").append("deptForSearch").append(")").append(" LIKE ?");
						sql.append(" OR ").append("UPPER(B.").append("extForSearch").append(")").append(" LIKE ?");
						likeArgs = new String[] { "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"),
								"%".concat(upKey).concat("%") };
					}
					sql.append(")");
				}
				// Taiwan locale sorts by the upper-cased display name; any other locale sorts by
				// the upper-cased pinyin name.
				if (!Locale.TAIWAN.equals(locale)) {
					sql.append(" ORDER BY ").append("UPPER(B.").append("dispNameForPinYin").append(")")
							.append(" asc");
				} else {
					sql.append(" ORDER BY ").append("UPPER(B.").append("dispName").append(")").append(" asc");
				}
				// With no keyword likeArgs is null, matching a statement that has no placeholders.
				cursor = db.rawQuery(sql.toString(), likeArgs);
				if (cursor.moveToFirst()) {
					do {
						// Employee rows become LiteContact beans and are added first, so they lead
						// the combined list.
						LiteContact liteContact = new LiteContact();
						ContactDataHelper.setContactValue(cursor, liteContact);
						result.add(liteContact);
					} while (cursor.moveToNext());

				}

				// External contacts are read only on request: type 2 rows joined to
				// ExternalContact by id, with the same locale rules over name, pinyin name,
				// company phone and organization; likeArgs is rebuilt for this statement.
				if (withExternalContact) {
					sql1.append("Select ");
					setSelectionCloumns(sql1, ContactDataHelper.externalContactSelectColumns, "B.");
					sql1.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ExternalContact").append(" B, ")
							.append(TABLE_GROUP).append(" C Where A.").append("type").append("=").append(2).append(" AND C.").append("name")
							.append("='").append("My favorites").append("' AND A.").append("groupId").append("=C.").append("id")
							.append(" AND B.").append("id").append("=A.").append("id");

					// TW 語系以中文名稱排序
					if (isLikeSearch) {
						String upKey = name.toUpperCase();
						sql1.append(" AND (");
						if (Locale.TAIWAN.equals(locale)) {
							sql1.append("UPPER(B.").append("name").append(")").append(" LIKE ?");
							sql1.append(" OR ").append("UPPER(B.").append("comapnytel").append(")").append(" LIKE ?");
							sql1.append(" OR ").append("UPPER(B.").append("organization").append(")").append(" LIKE ?");
							likeArgs = new String[] { "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%") };
						} else {
							sql1.append("UPPER(B.").append("name").append(")").append(" LIKE ?");
							sql1.append(" OR ").append("UPPER(B.").append("nameForPinYin").append(")").append(" LIKE ?");
							sql1.append(" OR ").append("UPPER(B.").append("comapnytel").append(")").append(" LIKE ?");
							sql1.append(" OR ").append("UPPER(B.").append("organization").append(")").append(" LIKE ?");
							likeArgs = new String[] { "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"),
									"%".concat(upKey).concat("%") };
						}
						sql1.append(")");
					}
					if (!Locale.TAIWAN.equals(locale)) {
						sql1.append(" ORDER BY ").append("UPPER(B.").append("nameForPinYin").append(")").append(" asc");
					} else {
						sql1.append(" ORDER BY ").append("UPPER(B.").append("name").append(")").append(" asc");
					}
					cursor1 = db.rawQuery(sql1.toString(), likeArgs);
					if (cursor1.moveToFirst()) {
						do {
							// These rows become LiteMyContact beans appended after the employees.
							LiteMyContact bean = new LiteMyContact();
							ContactDataHelper.setContactValue(cursor1, bean);
							result.add(bean);
						} while (cursor1.moveToNext());
					}
				}

				// Chat rooms (type 3) come from a UNION of three selects that add 1, 1 and 3
				// placeholders when searching, which is why five pattern copies are built here.
				if (withChatRoom) {
					if (isLikeSearch) {
						String upKey = name.toUpperCase();
						likeArgs = new String[] { "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"),
								"%".concat(upKey).concat("%"), "%".concat(upKey).concat("%") };
					}
					// This prefix is spliced into the SQL as a quoted literal and prepended to the
					// room number, so a search on the full dialled number matches; e.g. prefix
					// "88" with roomNo "100" compares "88100" against the pattern.
					String meetmePrefix = OutboundPrefixManager.getMeetmePrefix(context);
					// select
					sql3.append("Select ");
					setSelectionCloumns(sql3, ChatDataHelper.chatRoomSelectColumns, "B.");
					sql3.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoom").append(" B, ").append(TABLE_GROUP)
							.append(" C, ").append("ConferenceRoom").append(" D").append(" Where A.").append("type").append("=")
							.append(3).append(" And B.").append("chatRoomId").append("=A.").append("id")
							.append(" And C.").append("name").append("='").append("My favorites").append("' AND A.")
							.append("groupId").append("=C.").append("id").append(" AND B.").append("chatRoomId")
							.append("=D.").append("chatRoomId");

					if (isLikeSearch) {
						sql3.append(" And ('" + meetmePrefix + "' || D.").append("roomNo").append(") LIKE ?");
					}
					// UNION drops duplicate rows, so a room found by number, by subject and
					// through a participant is listed once, since all three parts select the same
					// ChatRoom columns.
					sql3.append(" UNION ");

					// select
					sql3.append("Select ");
					// Second part: favorite rooms matched on their subject, with no ConferenceRoom
					// row required.
					setSelectionCloumns(sql3, ChatDataHelper.chatRoomSelectColumns, "B.");
					sql3.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoom").append(" B, ").append(TABLE_GROUP)
							.append(" C Where A.").append("type").append("=").append(3).append(" And B.")
							.append("chatRoomId").append("=A.").append("id").append(" And C.").append("name")
							.append("='").append("My favorites").append("' AND A.").append("groupId").append(" = C.").append("id");

					if (isLikeSearch) {
						sql3.append(" And UPPER(").append("subject").append(") LIKE ?");
					}

					sql3.append(" UNION ");

					// select
					sql3.append("Select ");
					// Third part takes the room columns from D (ChatRoom) so rooms are found
					// through their participants, joining ChatRoomParticipant to Contact by jid
					// and searching the contact's name, department and extension.
					setSelectionCloumns(sql3, ChatDataHelper.chatRoomSelectColumns, "D.");
					sql3.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoomParticipant").append(" B, ")
							.append("Contact").append(" C, ").append("ChatRoom").append(" D, ").append(TABLE_GROUP)
							.append(" E Where A.").append("type").append("=").append(3).append(" AND A.")
							.append("id").append("=B.").append("chatRoomId").append(" AND D.")
							.append("chatRoomId").append("=B.").append("chatRoomId").append(" AND C.")
							.append("jid").append("=B.").append("jid").append(" And E.")
							.append("name").append("='").append("My favorites").append("' AND A.").append("groupId")
							.append(" = E.").append("id");
					if (isLikeSearch) {
						sql3.append(" AND (");
						sql3.append("UPPER(C.").append("dispName").append(")").append(" LIKE ?");
						sql3.append(" OR ").append("UPPER(C.").append("deptForSearch").append(")").append(" LIKE ?");
						sql3.append(" OR ").append("UPPER(C.").append("extForSearch").append(")").append(" LIKE ?");
						sql3.append(")");
					}
					cursor3 = db.rawQuery(sql3.toString(), likeArgs);
					if (cursor3.moveToFirst()) {
						do {
							// Rooms become ChatRoomInfo beans appended after all contacts.
							ChatRoomInfo bean = new ChatRoomInfo();
							ChatDataHelper.setChatRoomValue(cursor3, bean);
							result.add(bean);
						} while (cursor3.moveToNext());
					}
				}

			}

			finally {
				// All three cursors are passed to closeCursor even when their sections did not run
				// and they are still null.
				closeCursor(cursor);
				closeCursor(cursor1);
				closeCursor(cursor3);
				closeDb(db);
			}
		}

		return result;
	}

	/**
	 * 根據關鍵字搜索當前用戶的“My chat rooms”組的聊天室
	 */
	public static List<Object> findMyChatRoomGroup(Context context, String name) {
		_log(UCDBGroup.class.getSimpleName(), "findMyChatRoomGroup....");
		List<Object> result = null;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor3 = null;
			try {
				db = dbHelper.getReadableDatabase();
				result = new ArrayList<Object>();
				boolean isLikeSearch = TextUtils.isNotBlank(name);

				String[] likeArgs = null;

				StringBuilder sql3 = new StringBuilder();

				// Same three-part UNION as the chat room section of findMyFavoriteGroup but over
				// the group named "My chat rooms"; the five pattern copies fill 1 + 1 + 3
				// placeholders in statement order.
				if (isLikeSearch) {
					String upKey = name.toUpperCase();
					likeArgs = new String[] { "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%"),
							"%".concat(upKey).concat("%"), "%".concat(upKey).concat("%") };
				}
				String meetmePrefix = OutboundPrefixManager.getMeetmePrefix(context);
				// select
				sql3.append("Select ");
				setSelectionCloumns(sql3, ChatDataHelper.chatRoomSelectColumns, "B.");
				sql3.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoom").append(" B, ").append(TABLE_GROUP)
						.append(" C, ").append("ConferenceRoom").append(" D").append(" Where A.").append("type").append("=")
						.append(3).append(" And B.").append("chatRoomId").append("=A.")
						.append("id").append(" And C.").append("name").append("='").append("My chat rooms").append("' AND A.")
						.append("groupId").append("=C.").append("id").append(" AND B.").append("chatRoomId")
						.append("=D.").append("chatRoomId");

				if (isLikeSearch) {
					sql3.append(" And ('" + meetmePrefix + "' || D.").append("roomNo").append(") LIKE ?");
				}
				sql3.append(" UNION ");

				// select
				sql3.append("Select ");
				setSelectionCloumns(sql3, ChatDataHelper.chatRoomSelectColumns, "B.");
				sql3.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoom").append(" B, ").append(TABLE_GROUP)
						.append(" C Where A.").append("type").append("=").append(3).append(" And B.")
						.append("chatRoomId").append("=A.").append("id").append(" And C.").append("name")
						.append("='").append("My chat rooms").append("' AND A.").append("groupId").append(" = C.").append("id");

				if (isLikeSearch) {
					sql3.append(" And UPPER(").append("subject").append(") LIKE ?");
				}

				sql3.append(" UNION ");

				// select
				sql3.append("Select ");
				setSelectionCloumns(sql3, ChatDataHelper.chatRoomSelectColumns, "D.");
				sql3.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoomParticipant").append(" B, ")
						.append("Contact").append(" C, ").append("ChatRoom").append(" D, ").append(TABLE_GROUP)
						.append(" E Where A.").append("type").append("=").append(3).append(" AND A.")
						.append("id").append("=B.").append("chatRoomId").append(" AND D.")
						.append("chatRoomId").append("=B.").append("chatRoomId").append(" AND C.")
						.append("jid").append("=B.").append("jid").append(" And E.")
						.append("name").append("='").append("My chat rooms").append("' AND A.").append("groupId").append(" = E.")
						.append("id");
				if (isLikeSearch) {
					sql3.append(" AND (");
					sql3.append("UPPER(C.").append("dispName").append(")").append(" LIKE ?");
					sql3.append(" OR ").append("UPPER(C.").append("deptForSearch").append(")").append(" LIKE ?");
					sql3.append(" OR ").append("UPPER(C.").append("extForSearch").append(")").append(" LIKE ?");
					sql3.append(")");
				}
				// Without a keyword likeArgs stays null and every room linked to the group is
				// returned.
				cursor3 = db.rawQuery(sql3.toString(), likeArgs);
				if (cursor3.moveToFirst()) {
					do {
						ChatRoomInfo bean = new ChatRoomInfo();
						ChatDataHelper.setChatRoomValue(cursor3, bean);
						result.add(bean);
					} while (cursor3.moveToNext());
				}

			}

			finally {
				closeCursor(cursor3);
				closeDb(db);
			}
		}

		return result;
	}

	/**
	 * 根據關鍵字搜索含員工成員的組名（不含My favorites）
	 */
	public static List<Object> findMyGroup(Context context, String name) {
		_log(UCDBGroup.class.getSimpleName(), "findMyGroup....");
		List<Object> result = null;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				result = new ArrayList<Object>();
				boolean isLikeSearch = TextUtils.isNotBlank(name);

				String[] likeArgs = null;

				StringBuilder sql = new StringBuilder();

				// Returns distinct group names, not members: groups other than "My favorites" that
				// have at least one type 1 member row.
				sql.append("Select ").append("distinct A.").append("name").append(" From ").append(TABLE_GROUP).append(" A ,").append(TABLE_GROUP_CONTACT)
						.append(" B ");
				// Contact is joined only when searching, so without a keyword no contact row is
				// needed for a group to qualify.
				if (isLikeSearch) {
					sql.append(",  ").append("Contact").append(" C ");
				}
				sql.append(" Where B.").append("type").append("=").append(1).append(" And A.").append("name").append("!=?")
						.append(" And A.").append("id").append("=").append("groupId");
				// TW 語系以中文名稱搜索
				Locale locale = I18NUtil.getAppLocale();
				// With a keyword, a group qualifies when the member id of one of its type 1 rows
				// equals the empId of a Contact row whose display name (or, outside Taiwan locale,
				// pinyin name) contains the keyword.
				if (isLikeSearch) {
					sql.append(" And B.").append("id").append("=").append("empId");
					if (Locale.TAIWAN.equals(locale)) {
						sql.append(" And UPPER(C.").append("dispName").append(") LIKE ?");
					} else {
						sql.append(" And (UPPER(C.").append("dispName").append(") LIKE ?").append(" OR ").append("UPPER(C.")
								.append("dispNameForPinYin").append(") LIKE ?").append(")");
					}
				}
				// Arguments follow placeholder order: "My favorites" for the exclusion first, then
				// one pattern per LIKE, e.g. {"My favorites", "%KEY%"} in Taiwan locale and three
				// values otherwise.
				if (isLikeSearch) {
					String upKey = name.toUpperCase();
					if (Locale.TAIWAN.equals(locale)) {
						likeArgs = new String[] { "My favorites", "%".concat(upKey).concat("%") };
					} else {
						likeArgs = new String[] { "My favorites", "%".concat(upKey).concat("%"), "%".concat(upKey).concat("%") };
					}
				} else {
					likeArgs = new String[] { "My favorites" };
				}
				cursor = db.rawQuery(sql.toString(), likeArgs);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						// Each row is a group name string added to the List<Object>.
						String member = cursor.getString(0);
						result.add(member);

					} while (cursor.moveToNext());

				}
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////UPDATE Section/////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 更新組資料
	 */
	public static void updateGroup(Context context, LiteMyGroup group) {
		_log(UCDBGroup.class.getSimpleName(), "updateGroup...." + group);
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {

			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();

				String id = String.valueOf(group.getId());

				// Updates the group row from createGroupUpdateValues, then deletes all its member
				// rows and reinserts group.getMembers(), so stored members become exactly the
				// given list; a null list leaves the group with none.
				db.update(TABLE_GROUP, ContactDataHelper.createGroupUpdateValues(group), "id = ?", new String[] { id });

				db.delete(TABLE_GROUP_CONTACT, "groupId = ?", new String[] { id });
				List<LiteGroupMember> members = group.getMembers();
				if (members != null) {
					int size = members.size();
					for (int i = 0; i < size; i++) {
						LiteGroupMember m = members.get(i);
						ContentValues cVal = ContactDataHelper.createGroupContactAddValues(group.getId(), m);
						db.insert(TABLE_GROUP_CONTACT, null, cVal);
					}
				}
			}

			finally {
				closeDb(db);
			}
		}
	}

	/**
	 * 更新本地組【添加組操作】
	 */

	public static void addGroup(Context context, LiteMyGroup group) {
		_log(UCDBGroup.class.getSimpleName(), "addGroup...." + group);
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();

				// The id comes from the bean rather than being generated, and ChatGroup.id is the
				// primary key, so the caller must supply an id not already stored.
				ContentValues values = new ContentValues();
				values.put("name", group.getName());
				values.put("id", group.getId());
				db.insert(TABLE_GROUP, null, values);
				List<LiteGroupMember> members = group.getMembers();
				if (members != null) {
					int size = members.size();
					for (int i = 0; i < size; i++) {
						LiteGroupMember m = members.get(i);
						// Each member row is built by createGroupContactAddValues with the same
						// group id used for the group row.
						ContentValues cVal = ContactDataHelper.createGroupContactAddValues(group.getId(), m);
						db.insert(TABLE_GROUP_CONTACT, null, cVal);
					}
				}
			}

			finally {
				closeDb(db);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////DELETE Section/////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 根據組名刪除本地組
	 */

	public static void deleteGroup(Context context, LiteContactGroup group) {
		_log(UCDBGroup.class.getSimpleName(), "deleteGroup...." + group);
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {

			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getWritableDatabase();

				Long groupId = null;

				// Resolves the name to an id first; an unknown name deletes nothing, and with
				// duplicate names only the first id found is removed.
				cursor = db.query(TABLE_GROUP, new String[] { "id" }, "name=?", new String[] { group.getGroupName() }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					groupId = cursor.getLong(0);
				}

				if (groupId != null) {
					// Member rows are removed before the group row, so the group disappears from
					// both tables.
					db.delete(TABLE_GROUP_CONTACT, "groupId = ?", new String[] { String.valueOf(groupId) });
					db.delete(TABLE_GROUP, "id = ?", new String[] { String.valueOf(groupId) });

				}
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}

	/**
	 * 清空本地組資料
	 */

	public static void deleteGroups(Context context) {
		_log(UCDBGroup.class.getSimpleName(), "deleteGroups....");
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {

			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();

				// Empties both tables, members first; the table structure stays.
				db.delete(TABLE_GROUP_CONTACT, null, null);

				db.delete(TABLE_GROUP, null, null);
			}

			finally {
				closeDb(db);
			}
		}

	}

	/**
	 * 根據組名，獲取組人員（name：組名，type：人員類型）
	 */

	public static List<Long> getJidListByGroupName(Context context, String name, int type) {
		_log(UCDBGroup.class.getSimpleName(), "getJidListByGroupName...." + name);
		List<Long> result = null;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				result = new ArrayList<Long>();
				// select

				String sql = "Select id from " + TABLE_GROUP + " Where " + "name" + "=?";
				// Looks up the group id by name; only a positive id leads to reading members,
				// otherwise the returned list stays empty.
				long id = DatabaseUtils.longForQuery(db, sql, new String[] { name });
				if (id > 0) {
					// Returns the member ids of the given type code as longs, in cursor order,
					// e.g. type 1 for the employee ids of the group.
					cursor = db.query(TABLE_GROUP_CONTACT, new String[] { "id" }, "type=? and groupId=?",
							new String[] { String.valueOf(type), String.valueOf(id) }, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							long subject = cursor.getLong(0);
							result.add(subject);

						} while (cursor.moveToNext());

					}
				}
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return result;
	}

	/**
	 * 判斷該ID是否已加入該組
	 */
	public static boolean isInGroupList(Context context, String name, int type, String id) {
		_log(UCDBGroup.class.getSimpleName(), "isInGroupList....");
		boolean isInGroup = false;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();

				// Argument order matches the placeholders: group name, member id, type code.
				String[] args = { name, id, String.valueOf(type) };

				String sql = "Select count(*) " + "From " + TABLE_GROUP_CONTACT + " A," + TABLE_GROUP + " B " + "Where B." + "name" + "=? " + "And A."
						+ "groupId" + "=B." + "id" + " " + "And A." + "id" + "=? " + "And A." + "type"
						+ "=?";

				int count = 0;
				cursor = db.rawQuery(sql, args);
				// count(*) yields a single row; any count above zero, including duplicate links,
				// means the member is in the group.
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}

				isInGroup = count > 0;
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return isInGroup;

	}

	/**
	 * 根據組名判斷組是否存在
	 */

	public static boolean isGroupExist(Context context, String groupName) {
		_log(UCDBGroup.class.getSimpleName(), "isGroupExist...." + groupName);
		boolean isExist = false;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getReadableDatabase();
				// Any positive count of rows with this name counts as existing.
				long count = DatabaseUtils.queryNumEntries(db, TABLE_GROUP, "name=?", new String[] { groupName });
				isExist = count > 0;
			}

			finally {
				closeDb(db);
			}
		}

		return isExist;

	}

	public static boolean isGroupExist(Context context, long groupId) {
		_log(UCDBGroup.class.getSimpleName(), "isGroupExist...." + groupId);
		boolean isExist = false;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getReadableDatabase();
				// Overload checking by primary key instead of by name.
				long count = DatabaseUtils.queryNumEntries(db, TABLE_GROUP, "id=?", new String[] { String.valueOf(groupId) });
				isExist = count > 0;
			}

			finally {
				closeDb(db);
			}
		}

		return isExist;

	}

	public static void deleteGroup(Context context, String groupId) {
		_log(UCDBGroup.class.getSimpleName(), "deleteGroup...." + groupId);
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {

			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();

				// Accepts one id or a comma-separated list, e.g. "3,7" removes groups 3 and 7
				// together with their member rows.
				String[] ids = groupId.split(",");
				for (String idtemp : ids) {
					// Group row goes before its member rows here; the tables have no foreign key,
					// so either order leaves both cleared.
					db.delete(TABLE_GROUP, "id=?", new String[] { idtemp });

					db.delete(TABLE_GROUP_CONTACT, "groupId=?", new String[] { idtemp });
				}
			}

			finally {
				closeDb(db);
			}
		}

	}

	/**
	 * 加人操作：獲取組成員並加上新成員
	 */

	public static String getAddMemberList(Context context, String groupName, String id, int type) {
		_log(UCDBGroup.class.getSimpleName(), "getAddMemberList...." + id);
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();

				String result = null;
				JSONArray array = new JSONArray();
				// getMemberList returns the columns groupId, id, type, hence indexes 1 and 2 for
				// id and type.
				cursor = getMemberList(db, groupName);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String idValue = cursor.getString(1);
						int typeValue = cursor.getInt(2);
						JSONObject obj = getMemberObject(idValue, typeValue);
						array.put(obj);
					} while (cursor.moveToNext());
				}

				// The new member is appended without checking for an existing entry, so adding a
				// listed member makes it appear twice; e.g. stored ("12", 1) plus ("34", 2) gives
				// [{"memberId":"12","type":"EMPLOYEE"},{"memberId":"34","type":"CONTACT"}].
				JSONObject newobj = getMemberObject(id, type);
				array.put(newobj);
				result = array.toString();
				// Returning inside try still runs the finally block, so the cursor and database
				// are closed before the caller gets the string.
				return result;
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

	}

	/**
	 * 批量加人：獲取原組成員並加上新成員
	 */
	public static String getAddMemberList(Context context, String groupName, List<String> list, int type) {
		_log(UCDBGroup.class.getSimpleName(), "getAddMemberList...." + list);
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();

				String result = null;
				JSONArray array = new JSONArray();
				cursor = getMemberList(db, groupName);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String idValue = cursor.getString(1);
						int typeValue = cursor.getInt(2);
						JSONObject obj = getMemberObject(idValue, typeValue);
						array.put(obj);
					} while (cursor.moveToNext());
				}
				// A null list yields just the current members; every id in the list gets the same
				// type code.
				if (list != null) {
					for (String id : list) {
						JSONObject newobj = getMemberObject(id, type);
						array.put(newobj);
					}
				}

				result = array.toString();
				return result;
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

	}

	/**
	 * 減人操作：獲取組內成員並排除該成員
	 */

	public static String getRemovedMemberList(Context context, String groupName, String id, int type) {
		_log(UCDBGroup.class.getSimpleName(), "getRemovedMemberList...." + id);
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();

				String result = null;
				JSONArray array = new JSONArray();
				cursor = getMemberList(db, groupName);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String idValue = cursor.getString(1);
						int typeValue = cursor.getInt(2);

						// A row is dropped only when both type and id match, so the same id under
						// another type stays; e.g. removing ("12", 1) keeps ("12", 2), while every
						// duplicate of ("12", 1) is dropped.
						if (typeValue != type || !id.equals(idValue)) {

							JSONObject obj = getMemberObject(idValue, typeValue);
							array.put(obj);

						}
					} while (cursor.moveToNext());
				}
				// An unknown group, or one whose only member was removed, yields "[]".
				result = array.toString();
				return result;
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

	}

	/**
	 * JSON封装Member
	 */

	public static JSONObject getMemberObject(String idValue, int typeValue) {
		_log(UCDBGroup.class.getSimpleName(), "getMemberObject....");
		JSONObject obj = new JSONObject();
		try {
			// Builds {"memberId": id, "type": name}; e.g. ("34", 3) gives type "CHATROOM", and any
			// code other than 1, 2 or 3 leaves type null.
			obj.put("memberId", idValue);
			String type = null;
			switch (typeValue) {
			case 1:
				type = LiteContactType.EMPLOYEE.name();
				break;
			case 2:
				type = LiteContactType.CONTACT.name();
				break;
			case 3:
				type = LiteContactType.CHATROOM.name();
				break;
			default:
				break;
			}
			obj.put("type", type);

		} catch (JSONException e) {
			// A JSONException is only logged; the object built so far is still returned.
			Log.e(UCDBGroup.class.getSimpleName(), "getMemberObject", e);
		}
		return obj;

	}

	/**
	 * 查詢組成員
	 */

	public static Cursor getMemberList(SQLiteDatabase db, String groupName) {
		_log(UCDBGroup.class.getSimpleName(), "getMemberList...." + groupName);

		// Takes no lock and closes nothing: the caller owns the open database and the returned
		// cursor, which it must close; the member-list methods call this inside their own lock.
		String[] args = new String[] { groupName };

		String sql = "Select A." + "groupId" + ", A." + "id" + ", A." + "type" + " " + "From "
				+ TABLE_GROUP_CONTACT + " A," + TABLE_GROUP + " B " + "Where B." + "name" + "=? " + "And A." + "groupId" + "=B." + "id";

		return db.rawQuery(sql, args);

	}

	/**
	 * 根據組名獲取組內員工的JID列表
	 */
	public static List<String> findGroupParticipants(Context context, String groupName) {
		_log(UCDBGroup.class.getSimpleName(), "findGroupParticipants...." + groupName);
		List<String> result = null;
		UCDBHelper dbHelper = UCDBHelper.getDB(context);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				result = new ArrayList<String>();
				// select

				StringBuilder selectSql = new StringBuilder();
				// Distinct JIDs of Contact rows whose empId equals a member id of the named group;
				// unlike findGroupJidsByName this returns a list and does not exclude empId 0, and
				// an unknown group gives an empty list.
				selectSql.append("Select ").append("distinct").append(" C.").append("jid").append(" From ")
						.append(UCDBGroup.TABLE_GROUP_CONTACT).append(" A, ").append(UCDBGroup.TABLE_GROUP).append(" B, ").append("Contact")
						.append(" C Where B.").append("name").append("=? And A.").append("groupId").append(" = B.")
						.append("id").append(" And C.").append("empId").append(" = A.")
						.append("id");

				cursor = db.rawQuery(selectSql.toString(), new String[] { groupName });

				if (cursor != null && cursor.moveToFirst()) {
					do {
						String participant = cursor.getString(0);
						result.add(participant);

					} while (cursor.moveToNext());

				}
			}

			finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return result;
	}

}
