/*
 * Stores contacts in a local SQLite database and reads them back, spread over three tables: one
 * row per contact in Contact, plus any number of phone-number rows and outbound-prefix rows that
 * point back to the contact through its jid. Every public method gets the helper from
 * UCDBHelper.getDB, locks on it, opens the database, and closes its cursors and the database in a
 * finally block, so each call stands alone and no handle outlives it. Lookups rebuild a
 * LiteContact from the contact row and then attach its number and prefix rows, while the listing
 * methods sort rows and cut them into AddressBookGroup sections. Phone-number matching tries the
 * extended number columns, then outbound prefixes, then exact or trailing-digit matches against
 * the number table. The create methods drop and rebuild their tables, so they must run before any
 * other call and erase all stored rows when run again.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteOutPrefix;
import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.ContactScope;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.EmployeeMatchInfo;
import com.torbeto.mobile.ezuc.util.EmpExtendedSysPhoneConfig;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state: every member is static and each call opens and closes its own database handle,
 * so nothing is cached between calls and callers always see the table contents as they are at the
 * moment of the call.
 */
public class UCDBContact extends UCDBBase {
	/**
	 * Contact table; its jid column is the value the other two tables use to refer back to a
	 * contact, though the schema declares no key or constraint tying them together.
	 */
	public static final String TABLE_CONTACT = "Contact";
	/**
	 * One row per phone number of a contact, with columns contactJid, type and number in that
	 * order; the readers below take column 0 as the owning jid.
	 */
	public static final String TABLE_NUMBER = "ContactNumber";
	/**
	 * One row per outbound prefix entry of a contact, linked to it through contactJid in the same
	 * way as the number table.
	 */
	public static final String TABLE_CONTACT_OUTBOUND_PREFIX = "ContactOutboundPrefix";

	/**
	 * Drops and recreates the Contact table, discarding any existing rows. No primary key or
	 * unique constraint is declared, so nothing in the schema prevents two rows with the same jid,
	 * and the single-row lookups below simply take the first row the cursor returns.
	 */
	public static void createContactTable(SQLiteDatabase db) {
		// Dropping first lets this run on a database that already has the table without the CREATE
		// failing.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);

		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_CONTACT).append("(");
		sql.append("jid").append(" LONGVARCHAR, ");
		sql.append("empId").append(" NUMERIC, ");
		sql.append("type").append(" NUMERIC, ");
		sql.append("surName").append(" LONGVARCHAR, ");
		sql.append("givenName").append(" LONGVARCHAR, ");
		sql.append("otherName").append(" LONGVARCHAR, ");
		sql.append("dispName").append(" LONGVARCHAR, ");
		sql.append("dispNameForPinYin").append(" LONGVARCHAR, ");
		sql.append("extDispName").append(" LONGVARCHAR, ");
		sql.append("siteId").append(" INTEGER, ");
		sql.append("ext").append(" LONGVARCHAR, ");
		sql.append("extList").append(" LONGVARCHAR, ");
		sql.append("account").append(" LONGVARCHAR, ");
		sql.append("photoFlag").append(" BOOLEAN, ");
		sql.append("personalPhoto").append(" CLOB, ");
		sql.append("personalPhotoTimestamp").append(" NUMERIC, ");
		sql.append("email").append(" LONGVARCHAR, ");
		sql.append("gender").append(" INTEGER, ");
		sql.append("departmentNamePath").append(" LONGVARCHAR, ");
		sql.append("departmentIdPath").append(" LONGVARCHAR, ");
		sql.append("contactCount").append(" INTEGER DEFAULT 0, ");
		sql.append("birthday").append(" LONGVARCHAR, ");
		sql.append("currentPhotoTimestamp").append(" NUMERIC, ");
		sql.append("disabled").append(" INTEGER DEFAULT 0, ");
		sql.append("locked").append(" INTEGER DEFAULT 0, ");
		sql.append("outboundPrefixId").append(" INTEGER DEFAULT 0, ");
		sql.append("birthdayHideType").append(" INTEGER DEFAULT 1, ");
		// abscope defaults to 0, and every address-book listing below filters on abscope = 1, so a
		// row inserted without a scope stays out of those listings.
		sql.append("abscope").append(" INTEGER DEFAULT 0, ");
		// deptForSearch and extForSearch are only used by the search queries below, which match
		// them with UPPER(...) LIKE next to dispName and dispNameForPinYin.
		sql.append("deptForSearch").append(" LONGVARCHAR, ");
		sql.append("extForSearch").append(" LONGVARCHAR, ");
		// The four extendedNumber columns are matched by exact equality in
		// tryToMatchEmpExtendedPhone, and only those whose flag is on in the config take part.
		sql.append("extendedNumber1").append(" LONGVARCHAR, ");
		sql.append("extendedNumber2").append(" LONGVARCHAR, ");
		sql.append("extendedNumber3").append(" LONGVARCHAR, ");
		sql.append("extendedNumber4").append(" LONGVARCHAR ");

		sql.append(")");

		db.execSQL(sql.toString());
	}

	/**
	 * Drops and recreates the number table, deleting every stored number of every contact.
	 */
	public static void createContactNumberTable(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NUMBER);
		// Column order matters: the number readers take the owning jid from column 0, including
		// the SELECT * query in _findAllRelatedContactsByJids.
		String CREATE_NUMBER_TABLE = "CREATE TABLE " + TABLE_NUMBER + "(contactJid LONGVARCHAR,type INTEGER,number LONGVARCHAR)";
		db.execSQL(CREATE_NUMBER_TABLE);

	}

	/**
	 * Drops and recreates the outbound prefix table, deleting every stored prefix row.
	 */
	public static void createContactOutboundPrefixTable(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT_OUTBOUND_PREFIX);
		// As with the number table, contactJid must stay the first column because the readers take
		// the owning jid from column 0.
		String CREATE_NUMBER_TABLE = "CREATE TABLE " + TABLE_CONTACT_OUTBOUND_PREFIX + "(contactJid LONGVARCHAR,siteId NUMERIC,outboundPrefixId NUMERIC,pbxOutboundPrefixId NUMERIC)";

		db.execSQL(CREATE_NUMBER_TABLE);

	}

	/**
	 * Writes one contact: the contact row first, built by ContactDataHelper with the given type
	 * and scope, then one row per telephone and one per outbound prefix. There is no duplicate
	 * check, so calling it twice for the same jid leaves two contact rows and two copies of each
	 * child row; updateContact is the path for changing an existing contact.
	 */
	public static void addContact(Context ctx, LiteContact contact, int contactType, int scope) {
		_log(UCDBContact.class.getSimpleName(), "addContact...." + contact + "," + contactType);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		// Locks the shared helper so that calls through this class that receive the same helper
		// run one after another instead of interleaving their inserts and queries.
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			try {
				db = mHelper.getWritableDatabase();
				db.insert(TABLE_CONTACT, null, ContactDataHelper.createContactAddValues(contact, contactType, scope));

				// The null check sits in the loop condition, so a contact with no telephone list
				// simply skips the loop; the list is fetched again on every pass.
				for (int i = 0; contact.getTelephones() != null && i < contact.getTelephones().size(); i++) {
					LiteTeleNumber cnumber = contact.getTelephones().get(i);
					db.insert(TABLE_NUMBER, null, ContactDataHelper.createNumberAddValues(contact, cnumber));
				}

				for (int i = 0; contact.getOutboundPrefixList() != null && i < contact.getOutboundPrefixList().size(); i++) {
					LiteOutPrefix liteOutPrefix = contact.getOutboundPrefixList().get(i);
					db.insert(TABLE_CONTACT_OUTBOUND_PREFIX, null, ContactDataHelper.createOutPrefixAddValues(contact, liteOutPrefix));
				}

			} finally {
				// Runs in finally so the database is closed even when an insert throws; rows
				// inserted before such a failure are not removed here.
				closeDb(db);
			}
		}
	}

	/**
	 * Loads every contact whose jid is in the set, with numbers and prefixes, using three queries
	 * in total instead of two per contact: one for contact rows, one for all their numbers and one
	 * for all their prefixes, joined in memory by jid. Jids with no contact row are absent from
	 * the result, and the result follows cursor order, not set order.
	 */
	public static List<LiteContact> getContactsByJids(Context ctx, Set<String> jidset) {
		_log(UCDBContact.class.getSimpleName(), "getContactsByJids...." + jidset);
		ArrayList<LiteContact> dataList = new ArrayList<LiteContact>();
		// Per-jid buckets filled from the number and prefix cursors; they let each child row find
		// its contact without another query.
		HashMap<String, ArrayList<LiteTeleNumber>> numbersMap = new HashMap<String, ArrayList<LiteTeleNumber>>();
		HashMap<String, ArrayList<LiteOutPrefix>> outboundPrefixMap = new HashMap<String, ArrayList<LiteOutPrefix>>();

		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			Cursor numberCursor = null;
			Cursor outPrefixCursor = null;
			try {
				db = mHelper.getReadableDatabase();
				// The prepareInSql output is spliced into IN (...) as text rather than bound
				// through placeholders, and the same text is rebuilt for each of the three
				// queries.
				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "jid in (" + prepareInSql(jidset) + ")", null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {

						LiteContact obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);

						dataList.add(obj);
					} while (cursor.moveToNext());
				}

				numberCursor = db.query(TABLE_NUMBER, ContactDataHelper.numberSelectColumns, "contactJid in (" + prepareInSql(jidset) + ")", null, null, null, null, null);

				if (numberCursor != null && numberCursor.moveToFirst()) {
					do {

						// Column 0 of numberSelectColumns is the owning jid; the first number seen
						// for a jid creates that jid's bucket.
						String contactJid = numberCursor.getString(0);

						if (!numbersMap.containsKey(contactJid)) {
							numbersMap.put(contactJid, new ArrayList<LiteTeleNumber>());
						}
						ArrayList<LiteTeleNumber> numberList = numbersMap.get(contactJid);

						LiteTeleNumber number = new LiteTeleNumber();

						ContactDataHelper.setNumberValue(numberCursor, number);
						numberList.add(number);
					} while (numberCursor.moveToNext());
				}

				outPrefixCursor = db.query(TABLE_CONTACT_OUTBOUND_PREFIX, ContactDataHelper.empOutboundPrefixSelectColumns, "contactJid in (" + prepareInSql(jidset) + ")", null, null, null, null, null);

				if (outPrefixCursor != null && outPrefixCursor.moveToFirst()) {
					do {

						String contactJid = outPrefixCursor.getString(0);

						if (!outboundPrefixMap.containsKey(contactJid)) {
							outboundPrefixMap.put(contactJid, new ArrayList<LiteOutPrefix>());
						}
						ArrayList<LiteOutPrefix> outboundPrefixList = outboundPrefixMap.get(contactJid);

						LiteOutPrefix outboundPrefix = new LiteOutPrefix();

						ContactDataHelper.setOutPrefixValue(outPrefixCursor, outboundPrefix);
						outboundPrefixList.add(outboundPrefix);
					} while (outPrefixCursor.moveToNext());
				}

			} finally {
				closeCursor(cursor);

				closeCursor(numberCursor);

				closeCursor(outPrefixCursor);

				closeDb(db);
			}
		}

		// Runs after the lock is released because it only touches in-memory objects. A contact
		// with no number rows gets null from the map, so its telephones, and likewise its prefix
		// list, are set to null rather than to the empty list the single-contact lookups give.
		for (LiteContact contact : dataList){

			ArrayList<LiteTeleNumber> numberList = numbersMap.get(contact.getJid());
			contact.setTelephones(numberList);
			ArrayList<LiteOutPrefix> outboundPrefixList = outboundPrefixMap.get(contact.getJid());
			contact.setOutboundPrefixList(outboundPrefixList);

		}
		return dataList;
	}

	/**
	 * Loads one contact by jid with its numbers and prefixes, or returns null when no row matches;
	 * if several rows share the jid only the first is used.
	 */
	public static LiteContact getContactByJid(Context ctx, String jid) {
		_log(UCDBContact.class.getSimpleName(), "getContactByJid...." + jid);
		LiteContact obj = null;
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			Cursor numbercursor = null;
			Cursor outPrefixCursor = null;
			try {
				db = mHelper.getReadableDatabase();
				// Bound as a parameter, so the jid text is compared as a value and not parsed as
				// SQL.
				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "jid=?", new String[] { jid }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					obj = new LiteContact();
					ContactDataHelper.setContactValue(cursor, obj);
				}

				// Child queries only run when the contact row exists; a found contact always
				// leaves with non-null, possibly empty, telephone and prefix lists.
				if (obj != null) {
					List<LiteTeleNumber> numlist = new ArrayList<LiteTeleNumber>();

					// String.valueOf turns a null jid into the text "null", so a row without a jid
					// would look up the children of a contact whose jid is literally that text.
					numbercursor = db.query(TABLE_NUMBER, ContactDataHelper.numberSelectColumns, "contactJid=?", new String[] { String.valueOf(obj.getJid()) }, null, null, null, null);

					if (numbercursor != null && numbercursor.moveToFirst()) {
						do {
							LiteTeleNumber number = new LiteTeleNumber();
							ContactDataHelper.setNumberValue(numbercursor, number);
							numlist.add(number);
						} while (numbercursor.moveToNext());
					}
					obj.setTelephones(numlist);
					List<LiteOutPrefix> outboundPrefixList = new ArrayList<LiteOutPrefix>();
					outPrefixCursor = db.query(TABLE_CONTACT_OUTBOUND_PREFIX, ContactDataHelper.empOutboundPrefixSelectColumns, "contactJid=?", new String[] { String.valueOf(obj.getJid()) }, null, null, null, null);

					if (outPrefixCursor != null && outPrefixCursor.moveToFirst()) {
						do {
							LiteOutPrefix outboundPrefix = new LiteOutPrefix();
							ContactDataHelper.setOutPrefixValue(outPrefixCursor, outboundPrefix);
							outboundPrefixList.add(outboundPrefix);
						} while (outPrefixCursor.moveToNext());
					}

					obj.setOutboundPrefixList(outboundPrefixList);
				}

			} finally {
				closeCursor(cursor);
				closeCursor(numbercursor);
				closeCursor(outPrefixCursor);
				closeDb(db);
			}
		}
		return obj;
	}

	/**
	 * Same shape as getContactByJid but keyed on the ext and siteId columns; a null for either
	 * argument returns null without touching the database. No type filter is applied, so any row
	 * carrying that extension and site can match, and only the first is returned.
	 */
	public static LiteContact getContactByLodId(Context ctx, String siteId, String ext) {
		if (siteId == null || ext == null) {
			return null;
		}
		LiteContact obj = null;
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {

			SQLiteDatabase db = null;
			Cursor cursor = null;
			Cursor numbercursor = null;
			Cursor outPrefixCursor = null;
			try {
				db = mHelper.getReadableDatabase();
				// Arguments follow the placeholder order: ext first, then siteId.
				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "ext=? and siteId=?", new String[] { ext, siteId }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					obj = new LiteContact();
					ContactDataHelper.setContactValue(cursor, obj);
				}

				if (obj != null) {
					List<LiteTeleNumber> numlist = new ArrayList<LiteTeleNumber>();

					numbercursor = db.query(TABLE_NUMBER, ContactDataHelper.numberSelectColumns, "contactJid=?", new String[] { String.valueOf(obj.getJid()) }, null, null, null, null);

					if (numbercursor != null && numbercursor.moveToFirst()) {
						do {
							LiteTeleNumber number = new LiteTeleNumber();
							ContactDataHelper.setNumberValue(numbercursor, number);
							numlist.add(number);
						} while (numbercursor.moveToNext());
					}
					obj.setTelephones(numlist);

					List<LiteOutPrefix> outboundPrefixList = new ArrayList<LiteOutPrefix>();
					outPrefixCursor = db.query(TABLE_CONTACT_OUTBOUND_PREFIX, ContactDataHelper.empOutboundPrefixSelectColumns, "contactJid=?", new String[] { String.valueOf(obj.getJid()) }, null, null, null, null);

					if (outPrefixCursor != null && outPrefixCursor.moveToFirst()) {
						do {
							LiteOutPrefix outPrefix = new LiteOutPrefix();
							ContactDataHelper.setOutPrefixValue(outPrefixCursor, outPrefix);
							outboundPrefixList.add(outPrefix);
						} while (outPrefixCursor.moveToNext());
					}
					obj.setOutboundPrefixList(outboundPrefixList);
				}

			} finally {
				closeCursor(cursor);

				closeCursor(numbercursor);

				closeCursor(outPrefixCursor);
				closeDb(db);
			}
		}
		return obj;
	}

	/**
	 * Same shape as getContactByJid but selects by empId; a null id returns null early. Unlike
	 * getContactJidByEmpId, the type column is not checked here.
	 */
	public static LiteContact getContactByEmpId(Context ctx, Long empId) {
		if (empId == null) {
			return null;
		}
		LiteContact obj = null;
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {

			SQLiteDatabase db = null;
				Cursor cursor = null;
				Cursor numbercursor = null;
				Cursor outPrefixCursor = null;
				try {
					db = mHelper.getReadableDatabase();
					// The id is passed as its decimal text, for example 1024L becomes "1024".
					cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "empId=?", new String[] { String.valueOf(empId) }, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);
					}

					if (obj != null) {
						List<LiteTeleNumber> numlist = new ArrayList<LiteTeleNumber>();

						numbercursor = db.query(TABLE_NUMBER, ContactDataHelper.numberSelectColumns, "contactJid=?", new String[] { String.valueOf(obj.getJid()) }, null, null, null, null);

						if (numbercursor != null && numbercursor.moveToFirst()) {
							do {
								LiteTeleNumber number = new LiteTeleNumber();
								ContactDataHelper.setNumberValue(numbercursor, number);
								numlist.add(number);
							} while (numbercursor.moveToNext());
						}
						obj.setTelephones(numlist);

						List<LiteOutPrefix> outboundPrefixList = new ArrayList<LiteOutPrefix>();
						outPrefixCursor = db.query(TABLE_CONTACT_OUTBOUND_PREFIX, ContactDataHelper.empOutboundPrefixSelectColumns, "contactJid=?", new String[] { String.valueOf(obj.getJid()) }, null, null, null, null);

						if (outPrefixCursor != null && outPrefixCursor.moveToFirst()) {
							do {
								LiteOutPrefix outPrefix = new LiteOutPrefix();
								ContactDataHelper.setOutPrefixValue(outPrefixCursor, outPrefix);
								outboundPrefixList.add(outPrefix);
							} while (outPrefixCursor.moveToNext());
						}
						obj.setOutboundPrefixList(outboundPrefixList);
					}

				} finally {
					closeCursor(cursor);

					closeCursor(numbercursor);
					closeCursor(outPrefixCursor);

					closeDb(db);
				}
			
		}
		return obj;
	}

	/**
	 * Lists address-book contacts split into phone-status sections. With a blank search key each
	 * contact's phone status is fetched from ContactManager and the contact goes into the idle,
	 * busy, DND or offline group; with a key every match goes into one "#" group and no status is
	 * fetched. contactType -1 means no type filter, participants are excluded by jid, and only
	 * rows with abscope 1 are read. Empty groups are left out, so the result can be an empty list.
	 */
	public static <T> List<AddressBookGroup<T>> getContactsOrderByPresence(Context ctx, String searchKey, int contactType, Set<String> participants) {

		UCDBHelper mHelper = UCDBHelper.getDB(ctx);

		ArrayList<AddressBookGroup<T>> dataList = new ArrayList<AddressBookGroup<T>>();

		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {

				db = mHelper.getReadableDatabase();
				// Starts the WHERE text: empty when every type is wanted, otherwise one
				// placeholder for the type, whose value must then stay the first entry of
				// selectionArgs.
				String selection = contactType==-1? "":"type = ?";
				String[] selectionArgs = null;
				// The sort key depends on locale: dispName as stored for Locale.TAIWAN, otherwise
				// the upper-cased pinyin name, so each group keeps contacts in that order.
				String orderby = " dispName asc";
				Locale locale = I18NUtil.getAppLocale();
				if (!Locale.TAIWAN.equals(locale)) {
					orderby = " UPPER( dispNameForPinYin) asc";
				}

				// Four status sections with fixed ids and localized titles, plus pbSearch for
				// search results; they only enter the result at the end, in a fixed order.
				AddressBookGroup<T> pbState1 = new AddressBookGroup<T>("_PHONE_STATUS_IDLE_", I18NUtil.getString("phone_status_idle"));
				AddressBookGroup<T> pbState2 = new AddressBookGroup<T>("_PHONE_STATUS_OFFLINE_", I18NUtil.getString("phone_status_off_line"));
				AddressBookGroup<T> pbState3 = new AddressBookGroup<T>("_PHONE_STATUS_DND_", I18NUtil.getString("phone_status_dnd"));
				AddressBookGroup<T> pbState4 = new AddressBookGroup<T>("_PHONE_STATUS_BUSY_", I18NUtil.getString("phone_status_busy"));
				AddressBookGroup<T> pbSearch = new AddressBookGroup<T>("#", "#");

				// A blank key changes both the query, which then has no LIKE clause, and the
				// grouping, which is then by status instead of one "#" group.
				boolean isEmpty = isBlank(searchKey);
				
				if (isEmpty) {
					// With no search and no type filter selectionArgs stays null, matching a
					// selection that has no placeholders.
					if(contactType!=-1)
					selectionArgs = new String[] { String.valueOf(contactType) };
				} else {
					// The key and the columns are both upper-cased so the LIKE ignores case, and
					// the key is wrapped in % on both sides to match anywhere. Example:
					// contactType 0 and key "li" outside Taiwan give the arguments {"0", "%LI%",
					// "%LI%", "%LI%", "%LI%"} for five placeholders.
					final String searchKey2 = searchKey.toUpperCase();
					// The Taiwan branch searches three columns, dispName, deptForSearch and
					// extForSearch; the other branch adds dispNameForPinYin and so needs four
					// patterns. " AND" is only used when the type clause is already there.
					if (Locale.TAIWAN.equals(locale)) {
						if(contactType==-1){
							selectionArgs = new String[] { "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection += " (UPPER(dispName) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						} else {
							selectionArgs = new String[] { String.valueOf(contactType), "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection += " AND (UPPER(dispName) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						}
					} else {
						if(contactType==-1){
							selectionArgs = new String[] { "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection += " (UPPER(dispName) LIKE ? OR UPPER(dispNameForPinYin) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?) ";
						} else {
							selectionArgs = new String[] { String.valueOf(contactType), "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection += " AND (UPPER(dispName) LIKE ? OR UPPER(dispNameForPinYin) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?) ";
						}
					
					}
				}
				
				// The empty branch is deliberate: with no participants nothing is excluded.
				// Otherwise their jids are spliced into NOT IN, joined with AND unless the
				// selection is still blank.
				if (participants == null || participants.isEmpty()) {
				} else {
					if (TextUtils.isBlank(selection)) {
						selection = "jid not in (" + prepareInSql(participants) + ")";
					} else {
						selection += " AND jid not in (" + prepareInSql(participants) + ")";
					}
				}
				
				// Always appended, so every listing here is limited to rows whose abscope is 1.
				// Example: type 0, no key and one participant give "type = ? AND jid not in (...)
				// AND abscope = 1".
				if (TextUtils.isBlank(selection)) {
					selection += "abscope = 1";
				} else {
					selection += " AND abscope = 1";
				}
				
				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, selection, selectionArgs, null, null, orderby, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {

						LiteContact obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);

						// Rows with neither a jid nor an account are skipped; inside a do-while,
						// continue jumps to the moveToNext condition, so a skip does not end the
						// loop.
						if (obj.getJid() == null && obj.getAccount() == null) {
							continue;
						}

						// Rows whose jid JidUtil reports as a location jid are only listed when
						// they have an extension.
						if (JidUtil.isLocationJid(obj.getJid()) && StringUtils.isBlank(obj.getExt())) {
							continue;
						}

						// Unchecked cast: the groups hold LiteContact objects whatever T the
						// caller names, so a caller naming an unrelated T gets a
						// ClassCastException when it reads the elements as T.
						T t = (T) obj;

						if (isEmpty) {
							
							String phoneStatus = "";
							// Employee jids are looked up by their id and location jids by their
							// jid. Any other jid keeps the empty status, which matches none of the
							// branches below, so that contact appears in no group.
							if (JidUtil.isEmployeeJid(obj.getJid())) {

								phoneStatus = ContactManager.getPhoneEmpStatus(obj.getId() + "");
							} else if (JidUtil.isLocationJid(obj.getJid())) {
								phoneStatus = ContactManager.getPhoneLocStatus(obj.getJid());
							}

							String dispName = ContactManager.getContactFullName(obj);

							if (!Locale.TAIWAN.equals(locale)) {
								dispName = obj.getDispNameForPinYin();
							}

							// HARD_PHONE, MOBILE, MOBILE_NS and DESKTOP all count as idle; any
							// status text not listed here leaves the contact out of the result.
							if (phoneStatus.equals("OFF_LINE")) {

								pbState2.getDataList().add(t);

							} else if (phoneStatus.equals("DND")) {

								pbState3.getDataList().add(t);

							} else if (phoneStatus.equals("BUSY")) {

								pbState4.getDataList().add(t);

							} else if (phoneStatus.equals("HARD_PHONE")) {

								pbState1.getDataList().add(t);

							} else if (phoneStatus.equals("MOBILE")) {

								pbState1.getDataList().add(t);
							} else if (phoneStatus.equals("MOBILE_NS")) {

								pbState1.getDataList().add(t);
							} else if (phoneStatus.equals("DESKTOP")) {

								pbState1.getDataList().add(t);
							}

						} else {
							pbSearch.getDataList().add(t);
						}

					} while (cursor.moveToNext());
					// The group order in the result is fixed as idle, busy, DND, offline, no
					// matter how many contacts each group holds.
					if (isEmpty) {
						if (pbState1.getDataList().size() != 0) {
							dataList.add(pbState1);
						}
						
						if (pbState4.getDataList().size() != 0) {
							dataList.add(pbState4);
						}
						if (pbState3.getDataList().size() != 0) {
							dataList.add(pbState3);
						}
						if (pbState2.getDataList().size() != 0) {
							dataList.add(pbState2);
						}
					} else {
						
						if (pbSearch.getDataList().size() != 0) {
							dataList.add(pbSearch);
						}
					}
				} else {
					_log(UCDBContact.class.getSimpleName(), "search " + searchKey + ", contactType is " + contactType + ", size is 0");
				}

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return dataList;

	}

	/**
	 * Lists address-book contacts in sections by the first letter of the sort name. With a blank
	 * key each contact goes to the section of its initial, or to "#" when the name is blank or
	 * does not start with an ASCII letter; with a key all matches go to "#". The type, search,
	 * participant and abscope filters are built exactly as in getContactsOrderByPresence.
	 */
	public static <T> List<AddressBookGroup<T>> getContactsOrderByName(Context ctx, String searchKey, int contactType, Set<String> participants) {
		ArrayList<AddressBookGroup<T>> dataList = new ArrayList<AddressBookGroup<T>>();
		AddressBookGroup<T> cacheAbGroup = null;
		// Collects contacts without a letter initial; it is added after all letter sections, and
		// only when the query returned at least one row, even if it stayed empty.
		AddressBookGroup<T> otherAbGroup = new AddressBookGroup<T>("#", "#");

		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();
				String selection = contactType==-1?"":"type = ?";
				String[] selectionArgs = null;

				// Unlike the presence listing, the Taiwan sort here upper-cases dispName, so
				// letter case does not split the order.
				String orderby = " UPPER(dispName) asc";
				Locale locale = I18NUtil.getAppLocale();
				if (!Locale.TAIWAN.equals(locale)) {
					orderby = " UPPER( dispNameForPinYin) asc";
				}

				boolean isEmpty = isBlank(searchKey);
				if (isEmpty) {
					if(contactType!=-1)
					selectionArgs = new String[] { String.valueOf(contactType) };
				} else {
					final String searchKey2 = searchKey.toUpperCase();
					if (Locale.TAIWAN.equals(locale)) {
						if(contactType==-1){
							selectionArgs = new String[] { "%" + searchKey2 + "%" , "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection +=" (UPPER(dispName) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						} else {
							selectionArgs = new String[] { String.valueOf(contactType), "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection +=" AND (UPPER(dispName) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						}
					} else {
						if(contactType==-1){
							selectionArgs = new String[] { "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection +=" (UPPER(dispName) LIKE ? OR UPPER(dispNameForPinYin) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						} else {
							selectionArgs = new String[] { String.valueOf(contactType), "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection +=" AND (UPPER(dispName) LIKE ? OR UPPER(dispNameForPinYin) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						}
					}
				}
				
				if (participants == null || participants.isEmpty()) {
				} else {
					if (TextUtils.isBlank(selection)) {
						selection = "jid not in (" + prepareInSql(participants) + ")";
					} else {
						selection += " AND jid not in (" + prepareInSql(participants) + ")";
					}
				}

				if (TextUtils.isBlank(selection)) {
					selection += "abscope = 1";
				} else {
					selection += " AND abscope = 1";
				}
				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, selection, selectionArgs, null, null, orderby, null);
				String indexName = null;
				if (cursor != null && cursor.moveToFirst()) {
					do {

						LiteContact obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);

						if (obj.getJid() == null && obj.getAccount() == null) {
							continue;
						}

						if (JidUtil.isLocationJid(obj.getJid()) && StringUtils.isBlank(obj.getExt())) {
							continue;
						}
						T t = (T) obj;
						if (isEmpty) {
							String dispName = ContactManager.getContactFullName(obj);

							if (!Locale.TAIWAN.equals(locale)) {
								dispName = obj.getDispNameForPinYin();
							}

							// The name checked is the full name from ContactManager in the Taiwan
							// locale and the pinyin name otherwise. matches() must fit the whole
							// string, so "[a-zA-Z].*" only asks that the first character be an
							// ASCII letter: "zhang" goes to "Z", while "3rd floor" and a blank
							// name go to "#".
							if (!TextUtils.isBlank(dispName) && dispName.matches("[a-zA-Z].*")) {

								// Locale.US keeps the upper-casing independent of the device
								// locale.
								indexName = dispName.substring(0, 1).toUpperCase(Locale.US);

								// Only the most recent section is compared, so a new section opens
								// whenever the initial differs from the previous section's; rows
								// with the same initial share one section only when the ORDER BY
								// puts them next to each other.
								if (cacheAbGroup == null) {
									cacheAbGroup = new AddressBookGroup<T>(indexName, indexName);
									cacheAbGroup.getDataList().add(t);
									dataList.add(cacheAbGroup);
								} else {
									if (indexName.equalsIgnoreCase(cacheAbGroup.getId())) {
										cacheAbGroup.getDataList().add(t);
									} else {
										cacheAbGroup = new AddressBookGroup<T>(indexName, indexName);
										cacheAbGroup.getDataList().add(t);
										dataList.add(cacheAbGroup);
									}
								}
							} else {

								otherAbGroup.getDataList().add(t);
							}

						} else {
							otherAbGroup.getDataList().add(t);
						}

					} while (cursor.moveToNext());

					dataList.add(otherAbGroup);

				} else {
					_log(UCDBContact.class.getSimpleName(), "search " + searchKey + ", size is 0");
				}

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return dataList;
	}

	/**
	 * Lists address-book contacts in sections by department path, relying on the sort type DESC,
	 * then departmentNamePath, then givenName. With a blank key each run of rows sharing a path
	 * forms one section; with a key every match goes to "#". The "#" group is always appended
	 * last, even when the query returned nothing, so the result is never empty.
	 */
	public static <T> List<AddressBookGroup<T>> getContactsOrderByGroup(Context ctx, String searchKey, int contactType, Set<String> participants) {

		ArrayList<AddressBookGroup<T>> dataList = new ArrayList<AddressBookGroup<T>>();
		AddressBookGroup<T> cacheAbGroup = null;
		AddressBookGroup<T> otherAbGroup = new AddressBookGroup<T>("#", "#");

		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();
				// Sections are cut on departmentNamePath, and because type sorts first, rows with
				// the same path but different types can fall into separate sections that carry the
				// same id.
				String orderby = "type DESC , departmentNamePath ASC , givenName ASC";
				String selection = contactType==-1?"":"type = ?";
				String[] selectionArgs = null;
				boolean isEmpty = isBlank(searchKey);
				if (isEmpty) {
					if(contactType!=-1)
					selectionArgs = new String[] { String.valueOf(contactType) };
				} else {
					final String searchKey2 = searchKey.toUpperCase();

					Locale locale = I18NUtil.getAppLocale();
					if (Locale.TAIWAN.equals(locale)) {
						if(contactType==-1){
							selectionArgs = new String[] { "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection +=" (UPPER(dispName) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						} else {
							selectionArgs = new String[] { String.valueOf(contactType), "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection +=" AND (UPPER(dispName) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						}
					} else {
						if(contactType==-1){
							selectionArgs = new String[] { "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection +=" (UPPER(dispName) LIKE ? OR UPPER(dispNameForPinYin) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						} else {
							selectionArgs = new String[] { String.valueOf(contactType), "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%", "%" + searchKey2 + "%" };
							selection +=" AND (UPPER(dispName) LIKE ? OR UPPER(dispNameForPinYin) LIKE ? OR UPPER(deptForSearch) LIKE ? OR UPPER(extForSearch) LIKE ?)";
						}
					}
				}
				
				if (participants == null || participants.isEmpty()) {
				} else {
					if (TextUtils.isBlank(selection)) {
						selection = "jid not in (" + prepareInSql(participants) + ")";
					} else {
						selection += " AND jid not in (" + prepareInSql(participants) + ")";
					}
				}
				

				if (TextUtils.isBlank(selection)) {
					selection += "abscope = 1";
				} else {
					selection += " AND abscope = 1";
				}
				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, selection, selectionArgs, null, null, orderby, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {

						LiteContact obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);

						if (obj.getJid() == null && obj.getAccount() == null) {
							continue;
						}

						if (JidUtil.isLocationJid(obj.getJid()) && StringUtils.isBlank(obj.getExt())) {
							continue;
						}
						T t = (T) obj;
						if (isEmpty) {
							// The section id is the raw path; the title starts as the same path
							// and may be replaced below.
							String groupName = obj.getDepartmentNamePath();

							String groupDispName = obj.getDepartmentNamePath();

							// Read for every row, as is the department lookup below, so in mode 1
							// each contact costs one extra UCDBDept query while the lock is held.
							int deptMode = PreferencesUtil.getClientAppDeptMode(ctx);
							// mode 1: show the department's display name instead of its path
							if (deptMode == 1) {

								// When no department matches the path, the title stays the path
								// itself.
								LiteDepartment liteDepartment = UCDBDept.getDeptByNamePath(ctx, groupDispName);
								if (liteDepartment != null) {
									groupDispName = liteDepartment.getDispName();
								}
							}
							if (cacheAbGroup == null) {
								cacheAbGroup = new AddressBookGroup<T>(groupName, groupDispName);
								dataList.add(cacheAbGroup);
								cacheAbGroup.getDataList().add(t);
							} else if (!StringUtils.equals(cacheAbGroup.getId(), groupName)) {
								cacheAbGroup = new AddressBookGroup<T>(groupName, groupDispName);
								dataList.add(cacheAbGroup);
								cacheAbGroup.getDataList().add(t);
							} else {
								cacheAbGroup.getDataList().add(t);
							}
						} else {
							otherAbGroup.getDataList().add(t);
						}

					} while (cursor.moveToNext());
				} else {
					_log(UCDBContact.class.getSimpleName(), "search " + searchKey + ", size is 0");
				}

				// Outside the cursor check, unlike getContactsOrderByName, so an empty query still
				// yields one empty "#" group.
				dataList.add(otherAbGroup);

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return dataList;
	}

	/**
	 * Finds the jid of the contact owning a phone number, trying in order: the extended number
	 * columns when the config enables any, then, for outbound calls only, the number with each
	 * known outbound prefix removed, then the number itself or its trailing digits. The first hit
	 * wins; null means no match, or a number that is blank after cleaning.
	 */
	public static String getMatchedContactJidByPhoneNo(Context ctx, String phoneNo, boolean isOutbound) {
		_log(UCDBContact.class.getSimpleName(), "getSuspectContactJidByPhoneNo...." + phoneNo);
		// Cleaning happens before the blank check, so a number made only of characters PhoneNoUtil
		// removes counts as blank.
		phoneNo = PhoneNoUtil.cleanPhoneNo(phoneNo);
		if (TextUtils.isBlank(phoneNo)) {
			return null;
		}
		EmpExtendedSysPhoneConfig empExtendedSysPhoneConfig = PreferencesUtil.getEmpExtendedSysPhoneConfig(ctx);
		if (empExtendedSysPhoneConfig.hasFlagEnabled()) {
			String jid = tryToMatchEmpExtendedPhone(ctx, phoneNo);
			if (jid != null) {
				return jid;
			}
		}
		// Each non-empty prefix costs one lookup; when the number does not start with that prefix,
		// the unchanged number is looked up again for it.
		if (isOutbound) {
			List<LiteOutboundPrefix> outboundPrefixes = UCDBSite.getAllOutboundPrefixs(ctx);
			for (LiteOutboundPrefix outboundPrefix : outboundPrefixes) {
				String prefix = outboundPrefix.getPrefix();
				if (TextUtils.isNotEmpty(prefix)) {
					String phoneNumberNoPrefix = phoneNo;
					// Example: prefix "9" on "95551234" asks getLastDigit for 8 - 1 = 7 characters
					// of the number, and that shortened value is what gets matched.
					if (phoneNumberNoPrefix.startsWith(prefix)) {
						phoneNumberNoPrefix = PhoneNoUtil.getLastDigit(phoneNo, phoneNo.length() - prefix.length());
					}
					String empJid = tryToMatchEmpPhone(ctx, phoneNumberNoPrefix);
					if (empJid != null) {
						return empJid;
					}
				}
			}
		}
		// numbers longer than 8 digits are matched by their trailing digits, longest first
		if (phoneNo.length() <= 8) {
			String contactJid = tryToMatchEmpPhone(ctx, phoneNo);
			if (contactJid != null) {
				return contactJid;
			}
		} else {
			// Example: an 11-digit number is looked up with i = 11, 10, 9 and 8, at most four
			// queries, stopping at the first jid found. A number of 8 digits or fewer gets a
			// single exact lookup instead.
			for (int i = phoneNo.length(); i >= 8; i--) {
				String fuzzyNum = PhoneNoUtil.getLastDigit(phoneNo, i);
				String contactJid = tryToMatchEmpPhone(ctx, fuzzyNum);
				if (contactJid != null) {
					return contactJid;
				}
			}

		}
		return null;
	}

	/**
	 * Returns the jid of the first contact row whose enabled extended number columns equal the
	 * number, or null. The config is read again here instead of being taken from the caller.
	 */
	public static String tryToMatchEmpExtendedPhone(Context ctx, String phoneNumber) {

		if (TextUtils.isEmpty(phoneNumber)) {
			return null;
		}
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();
				EmpExtendedSysPhoneConfig emCompanyConfigNode = PreferencesUtil.getEmpExtendedSysPhoneConfig(ctx);

				StringBuffer sql = new StringBuffer();
				// Counts the placeholders added so the argument array holds one copy of the number
				// per enabled column. Example: flags 1 and 3 on give "extendedNumber1 = ? OR
				// extendedNumber3 = ?" with two copies.
				int i = 0;

				if (emCompanyConfigNode.isEmpExtendedSystemPhoneFlag1()) {

					sql.append("extendedNumber1").append(" = ?");

					i++;
				}

				if (emCompanyConfigNode.isEmpExtendedSystemPhoneFlag2()) {
					// " OR " is only inserted once a condition precedes it, so the clause never
					// starts with OR whichever flags are off.
					if (sql.length() > 0) {
						sql.append(" OR ");
					}

					sql.append("extendedNumber2").append(" = ?");

					i++;
				}

				if (emCompanyConfigNode.isEmpExtendedSystemPhoneFlag3()) {
					if (sql.length() > 0) {
						sql.append(" OR ");
					}

					sql.append("extendedNumber3").append(" = ?");

					i++;
				}

				if (emCompanyConfigNode.isEmpExtendedSystemPhoneFlag4()) {
					if (sql.length() > 0) {
						sql.append(" OR ");
					}

					sql.append("extendedNumber4").append(" = ?");

					i++;
				}
				String[] param = new String[i];

				for (int j = 0; j < i; j++) {
					param[j] = phoneNumber;
				}

				// Only jid is read, and the first row in cursor order is taken when several match.
				cursor = db.query(TABLE_CONTACT, new String[] { "jid" }, sql.toString(), param, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}

				return null;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}

	/**
	 * Exact lookup of a number in the number table, returning the contactJid of the first match,
	 * or null for an empty number or no match. No normalising happens here, so the caller's form
	 * of the number must equal the stored one.
	 */
	public static String tryToMatchEmpPhone(Context ctx, String phoneNumber) {

		if (TextUtils.isEmpty(phoneNumber)) {
			return null;
		}
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();
				cursor = db.query(TABLE_NUMBER, new String[] { "contactJid" }, "number = ?", new String[] { phoneNumber }, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}

				return null;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}

	/**
	 * Rewrites a contact: updates its row by jid with values from ContactDataHelper and the given
	 * scope, then replaces its numbers and prefixes by deleting all existing child rows and
	 * inserting those on the object. A null list clears that child table for the contact. If no
	 * contact row has the jid, the update changes nothing but the child rows are still inserted.
	 */
	public static void updateContact(Context ctx, LiteContact obj,int scope) {
		_log(UCDBContact.class.getSimpleName(), "updateContact...." + obj);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;

			try {
				db = mHelper.getWritableDatabase();

				db.update(TABLE_CONTACT, ContactDataHelper.createContactUpdateValues(obj,scope), "jid = ?", new String[] { String.valueOf(obj.getJid()) });

				// Deleting before inserting makes the child rows match the object exactly, with no
				// leftovers from earlier versions and no duplicates.
				db.delete(TABLE_NUMBER, "contactJid = ?", new String[] { String.valueOf(obj.getJid()) });

				for (int i = 0; obj.getTelephones() != null && i < obj.getTelephones().size(); i++) {
					LiteTeleNumber cnumber = obj.getTelephones().get(i);
					db.insert(TABLE_NUMBER, null, ContactDataHelper.createNumberAddValues(obj, cnumber));
				}

				db.delete(TABLE_CONTACT_OUTBOUND_PREFIX, "contactJid = ?", new String[] { String.valueOf(obj.getJid()) });

				for (int i = 0; obj.getOutboundPrefixList() != null && i < obj.getOutboundPrefixList().size(); i++) {
					LiteOutPrefix outPrefix = obj.getOutboundPrefixList().get(i);
					db.insert(TABLE_CONTACT_OUTBOUND_PREFIX, null, ContactDataHelper.createOutPrefixAddValues(obj, outPrefix));
				}
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Sets currentPhotoTimestamp and marks photoFlag, leaving personalPhotoTimestamp alone; rows
	 * are matched on jid, so an unknown jid changes nothing.
	 */
	public static void updateCurrentPhotoTimestamp(Context ctx, String jid, long timestamp) {
		_log(UCDBContact.class.getSimpleName(), "updateContactPhotoTimestamp...." + jid + "," + timestamp);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;

			try {
				db = mHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("photoFlag", true);
				values.put("currentPhotoTimestamp", timestamp);
				db.update(TABLE_CONTACT, values, "jid = ?", new String[] { jid });
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Same as updateCurrentPhotoTimestamp but writes personalPhotoTimestamp;
	 * getContactPhotoTimestamps reads both timestamps back together.
	 */
	public static void updateContactPhotoTimestamp(Context ctx, String jid, long timestamp) {
		_log(UCDBContact.class.getSimpleName(), "updateContactPhotoTimestamp...." + jid + "," + timestamp);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;

			try {
				db = mHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("photoFlag", true);
				values.put("personalPhotoTimestamp", timestamp);
				db.update(TABLE_CONTACT, values, "jid = ?", new String[] { jid });
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Returns {personalPhotoTimestamp, currentPhotoTimestamp} for the jid; both stay -1 when no
	 * row exists, so callers can tell a missing contact from a stored value.
	 */
	public static long[] getContactPhotoTimestamps(Context ctx, String jid) {
		_log(UCDBContact.class.getSimpleName(), "getContactPhotoTimestamps...." + jid);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				String selection = "jid = ?";
				String[] selectionArgs = new String[] { jid };

				String[] columns = new String[] { "personalPhotoTimestamp", "currentPhotoTimestamp" };

				long[] timestamps = new long[] { -1, -1 };
				cursor = db.query(TABLE_CONTACT, columns, selection, selectionArgs, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					timestamps[0] = cursor.getLong(0);
					timestamps[1] = cursor.getLong(1);
				}

				return timestamps;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}

	/**
	 * Reads only personalPhotoTimestamp, giving -1 when the jid has no row.
	 */
	public static long getContactPhotoTimestamp(Context ctx, String jid) {
		_log(UCDBContact.class.getSimpleName(), "getContactPhotoTimestamp...." + jid);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				String selection = "jid = ?";
				String[] selectionArgs = new String[] { jid };

				String[] columns = new String[] { "personalPhotoTimestamp" };

				long timestamp = -1;
				cursor = db.query(TABLE_CONTACT, columns, selection, selectionArgs, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					timestamp = cursor.getLong(0);
				}

				return timestamp;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}

	/**
	 * Removes only the contact rows of the given jids, spliced into IN (...) by jidsStrToQueryStr;
	 * their number and prefix rows are not touched here.
	 */
	public static void deleteContactsByJids(Context ctx, Set<String> deletedJidSet) {
		_log(UCDBContact.class.getSimpleName(), "deleteContactsByJids...." + deletedJidSet);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			try {
				db = mHelper.getWritableDatabase();

				db.delete(TABLE_CONTACT, "jid IN (" + jidsStrToQueryStr(deletedJidSet) + ")", null);
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Deletes every row whose type is 3 or 4 in one statement; number and prefix rows are not
	 * touched.
	 */
	public static void deleteConfContacts(Context ctx) {
		_log(UCDBContact.class.getSimpleName(), "deleteConfContact....");
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;

			try {
				db = mHelper.getWritableDatabase();
				db.delete(TABLE_CONTACT, "type = 4 OR type = 3", null);
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Finds the type-0 row for the employee id, then deletes it together with its number and
	 * prefix rows. Returns true when a row was found and deleted and false otherwise; only the
	 * first matching jid is used.
	 */
	public static boolean deleteEmpContact(Context ctx, Long empId) {
		_log(UCDBContact.class.getSimpleName(), "deleteEmpContact...." + empId);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				// Writable from the start because the same handle does both the lookup and the
				// deletes.
				db = mHelper.getWritableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "jid" }, "empId=? and type=?", new String[] { String.valueOf(empId), String.valueOf(0) }, null, null, null, null);

				String contactJid = null;
				if (cursor != null && cursor.moveToFirst()) {
					contactJid = cursor.getString(0);
				} else {
					_log(UCDBContact.class.getSimpleName(), "deleteEmpContact: Contact not found for employee id " + empId);
				}

				if (contactJid != null) {

					db.delete(TABLE_CONTACT, "jid=?", new String[] { contactJid });

					db.delete(TABLE_NUMBER, "contactJid = ?", new String[] { String.valueOf(contactJid) });

					db.delete(TABLE_CONTACT_OUTBOUND_PREFIX, "contactJid = ?", new String[] { String.valueOf(contactJid) });

					return true;
				}
				return false;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

	}

	/**
	 * Deletes every type-0 contact row, then empties the number and prefix tables completely,
	 * including rows that belong to contacts of other types.
	 */
	public static void deleteAllEmpContacts(Context ctx) {
		_log(UCDBContact.class.getSimpleName(), "deleteAllEmpContacts....");
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;

			try {
				db = mHelper.getWritableDatabase();

				db.delete(TABLE_CONTACT, "type=?", new String[] { String.valueOf(0) });

				db.delete(TABLE_NUMBER, null, null);

				db.delete(TABLE_CONTACT_OUTBOUND_PREFIX, null, null);

			} finally {
				closeDb(db);
			}
		}

	}

	/**
	 * Deletes type-1 contact rows only; the number and prefix tables stay as they are.
	 */
	public static void deleteAllLocationContacts(Context ctx) {
		_log(UCDBContact.class.getSimpleName(), "deleteAllLocationContacts....");
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;

			try {
				db = mHelper.getWritableDatabase();

				db.delete(TABLE_CONTACT, "type=?", new String[] { String.valueOf(1) });

			} finally {
				closeDb(db);
			}
		}

	}

	/**
	 * Returns the jid of every type-0 row in cursor order, or an empty list when there are none.
	 */
	public static List<String> getEmpJidList(Context ctx) {
		_log(UCDBContact.class.getSimpleName(), "getEmpJidList....");
		List<String> contactJidList = new ArrayList<String>();
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "jid" }, "type=?", new String[] { String.valueOf(0) }, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						String contactJid = cursor.getString(0);
						contactJidList.add(contactJid);
					} while (cursor.moveToNext());

				}
			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}
		return contactJidList;
	}

	/**
	 * Returns the empId of the type-0 row with that jid, or null when none exists; the long from
	 * the cursor is boxed on return.
	 */
	public static Long getEmpIdByJid(Context ctx, String jid) {
		_log(UCDBContact.class.getSimpleName(), "getEmpIdByJid...." + jid);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "empId" }, "type=? and jid=?", new String[] { String.valueOf(0), jid }, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
				return null;
			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}
	}

	/**
	 * Jid of the first row of any type with that account, or null if none.
	 */
	public static String getContactJidByAccount(Context ctx, String account) {
		_log(UCDBContact.class.getSimpleName(), "getContactJidByAccount...." + account);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "jid" }, "account=?", new String[] { account }, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
				return null;
			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}
	}

	/**
	 * Jid of the first type-0 row with that employee id, or null if none.
	 */
	public static String getContactJidByEmpId(Context ctx, Long empId) {
		_log(UCDBContact.class.getSimpleName(), "getContactJidByEmpId...." + empId);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "jid" }, "empId=? and type=?", new String[] { String.valueOf(empId), String.valueOf(0) }, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
				return null;
			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}
	}

	/**
	 * Jid of the first type-1 row with that ext and siteId; unlike getContactByLodId, the type is
	 * checked here.
	 */
	public static String getContactJidByLocId(Context ctx, String siteId, String ext) {
		_log(UCDBContact.class.getSimpleName(), "getContactJidByLocId...." + siteId + "," + ext);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "jid" }, "ext=? and siteId=? and type=?", new String[] { ext, siteId, String.valueOf(1) }, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
				return null;
			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}
	}

	/**
	 * Every type-1 row as a contact, without numbers or prefixes attached.
	 */
	public static List<LiteContact> findAllLocationContacts(Context ctx) {
		_log(UCDBContact.class.getSimpleName(), "findAllLocationContacts....");
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		List<LiteContact> list = new ArrayList<LiteContact>();
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "type=?", new String[] { String.valueOf(1) }, null, null, null,
						null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						LiteContact obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);
						list.add(obj);
					} while (cursor.moveToNext());
				}

			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}

		return list;
	}

	/**
	 * Maps the given jids to the empIds of their type-0 rows, as decimal strings in cursor order.
	 * Jids without such a row are simply missing, so the result can be shorter than the input and
	 * its positions need not line up with it.
	 */
	public static List<String> getContactEmpIdByJid(Context ctx, List<String> jid) {
		_log(UCDBContact.class.getSimpleName(), "getContactEmpIdByJid...." + jid);
		List<String> data = new ArrayList<String>();
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				// The jid list is spliced in as text while the type is bound, so the single
				// placeholder is the type.
				cursor = db.query(TABLE_CONTACT, new String[] { "empId" }, "jid in (" + prepareInSql(jid) + ") and type=?",
						new String[] { String.valueOf(0) }, null, null, null, null);

				_log(UCDBContact.class.getSimpleName(), "getContactEmpIdByJid :" + cursor.getCount());

				if (cursor != null && cursor.moveToFirst()) {

					do {
						long empId = cursor.getLong(0);
						data.add(String.valueOf(empId));

					} while (cursor.moveToNext());

				}
			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}
		return data;
	}

	/**
	 * Single-jid form: the empId of the type-0 row as a decimal string, or null when none exists.
	 */
	public static String getContactEmpIdByJid(Context ctx, String jid) {
		_log(UCDBContact.class.getSimpleName(), "getContactEmpIdByJid...." + jid);
		String data = null;
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "empId" }, "jid =? and type=?", new String[] { jid, String.valueOf(0) }, null,
						null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					long empId = cursor.getLong(0);
					data = String.valueOf(empId);

				}
			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}
		return data;
	}

	/**
	 * Jid of the first type-0 row whose email equals the argument, or null if none.
	 */
	public static String getContactJidByEmail(Context ctx, String mail) {
		_log(UCDBContact.class.getSimpleName(), "getContactJidByEmail...." + mail);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "jid" }, "email=? and type=?", new String[] { mail, String.valueOf(0) },
						null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
				return null;
			} finally {
				closeCursor(cursor);

				closeDb(db);
			}
		}
	}

	/***
	 * Finds the contact owning an extension, first within the own site and
	 * then with the prefix of another site stripped off.
	 * 
	 * @param phoneNum
	 *            ex. 200 or 21200 or 98721200
	 * @return the match, or null if none is found
	 */
	public static EmployeeMatchInfo getTargetJidByExt(Context ctx, String phoneNum, String mySitePrefix, List<LiteSite> siteList) {
		// Example with the doc's numbers: for "21200" the own site's prefix is tried first; if
		// that fails and another site has prefix "21", the rest "200" is tried under "21". Sites
		// whose prefix equals the own prefix ignoring case are skipped because the first lookup
		// already covered them.
		_log(UCDBContact.class.getSimpleName(), "getTargetJidByExt....phoneNum:" + phoneNum + ", mySitePrefix:" + mySitePrefix);
		if (TextUtils.isBlank(phoneNum)) {
			return null;
		}
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			try {
				db = mHelper.getReadableDatabase();

				// Trimmed after the blank check, so surrounding spaces reach neither the LIKE
				// pattern nor the prefix comparison.
				phoneNum = phoneNum.trim();
				EmployeeMatchInfo info = trialFetchExt(db, mySitePrefix, phoneNum);
				if (info != null) {
					return info;
				}
				if (siteList != null) {
					for (LiteSite siteInfo : siteList) {
						String targetSitePrefix = siteInfo.getPrefix();
						if (mySitePrefix.equalsIgnoreCase(targetSitePrefix)) {
							continue;
						}
						// startsWith is case sensitive while the skip above is not; a site whose
						// prefix does not begin the number is passed over.
						if (phoneNum.startsWith(targetSitePrefix)) {
							String targetPhoneNum = phoneNum.substring(targetSitePrefix.length());
							info = trialFetchExt(db, targetSitePrefix, targetPhoneNum);
							if (info != null) {
								return info;
							}
						}
					}
				}
				return null;

			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Uses the caller's open database and closes only its own cursor, so it must run inside
	 * getTargetJidByExt's try block, before closeDb.
	 */
	private static EmployeeMatchInfo trialFetchExt(SQLiteDatabase db, String targetSitePrefix, String targetExt) {
		Cursor cursor = null;
		try {
			// LIKE only narrows the candidates: the % lets "21_200" also hit "21_2001", and in a
			// LIKE pattern _ matches any one character. The split loop below keeps only an entry
			// whose prefix and extension are both equal.
			cursor = db.query(TABLE_CONTACT, new String[] { "jid", "extList" }, "extList LIKE ? ", new String[] {
					"%" + targetSitePrefix + "_" + targetExt + "%" }, null, null, null, null);
			// A row can only satisfy the LIKE when extList is not NULL, so the split below always
			// has text to work on.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String jid = cursor.getString(0);
					String extList = cursor.getString(1);
					// extList holds comma separated "sitePrefix_ext" entries
					for (String ext : extList.split(",")) {
						String[] items = ext.split("_");
						if (items.length > 1) {
							// Example: extList "21_200,22_300" with prefix "22" and ext "300"
							// yields the entry "22_300", split into {"22","300"}, which matches;
							// an entry without "_" has one item and is skipped.
							if (targetExt.equals(items[1]) && targetSitePrefix.equals(items[0])) {
								EmployeeMatchInfo info = new EmployeeMatchInfo();
								info.setJid(jid);
								info.setSitePrefix(items[0]);
								info.setExt(items[1]);
								return info;
							}
						}
					}
				} while (cursor.moveToNext());

			}
			return null;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Wraps the jid in a one-element set and delegates to the shared lookup.
	 */
	public static Map<String, LiteContact> findAllRelatedContactsByJid(Context ctx, final String jid) {
		_log(UCDBContact.class.getSimpleName(), "findAllRelatedContactsByJid...." + jid);
		Set<String> jids = new HashSet<String>();
		jids.add(jid);
		return _findAllRelatedContactsByJids(ctx, jids);
	}

	public static Map<String, LiteContact> findAllRelatedContactsByJids(Context ctx, Set<String> jidsSet) {
		_log(UCDBContact.class.getSimpleName(), "findAllRelatedContactsByJids...." + jidsSet);
		return _findAllRelatedContactsByJids(ctx, jidsSet);
	}

	/**
	 * Builds a map from jid to contact for the given jids plus every participant of the chat rooms
	 * whose chatRoomId is in the set, with numbers and prefixes attached. Contacts with no number
	 * rows keep a null telephone list, and the same holds for prefixes. Ids that are neither a
	 * contact jid nor a room id add nothing.
	 */
	private static Map<String, LiteContact> _findAllRelatedContactsByJids(Context ctx, Set<String> jidsSet) {
		_log(UCDBContact.class.getSimpleName(), "_findAllRelatedContactsByJids....");

		Map<String, LiteContact> contactMap = new HashMap<String, LiteContact>();

		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			Cursor numberCursor = null;
			Cursor outPrefixCursor = null;

			try {
				db = mHelper.getReadableDatabase();

				// First phase, query the contacts and the chat room participants into a map
				String contactSQL = "SELECT ChatRoomParticipant.jid FROM ChatRoom,ChatRoomParticipant WHERE ChatRoom.chatRoomId = ChatRoomParticipant.chatRoomId and ChatRoom.chatRoomId IN ("
						+ jidsStrToQueryStr(jidsSet) + ")  UNION SELECT jid FROM Contact WHERE jid IN ("
						+ jidsStrToQueryStr(jidsSet) + ") ";
				// The subquery reads the ChatRoom and ChatRoomParticipant tables, so this call
				// needs them in the same database. UNION merges duplicates, and the outer IN keeps
				// only jids that have a Contact row.
				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "jid IN (" + contactSQL + ")", null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {

						LiteContact obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);
						if (obj.getJid() != null) {
							contactMap.put(obj.getJid(), obj);
						}
					} while (cursor.moveToNext());
				}
				// Second phase, query numbers
				String selectQuery = "SELECT * FROM " + TABLE_NUMBER;
				// Reads the whole number table instead of filtering by jid, then keeps only rows
				// whose jid is a map key, so the cost grows with the table rather than with the
				// result.
				numberCursor = db.rawQuery(selectQuery, null);
				if (numberCursor != null && numberCursor.moveToFirst()) {
					do {
						String contactJid = numberCursor.getString(0);
						LiteTeleNumber number = new LiteTeleNumber();
						ContactDataHelper.setNumberValue(numberCursor, number);
						LiteContact dbContact = contactMap.get(contactJid);
						if (dbContact != null) {
							// Lists are created on first use, so only contacts that really have
							// numbers get one.
							if (dbContact.getTelephones() == null) {
								dbContact.setTelephones(new ArrayList<LiteTeleNumber>());
							}
							dbContact.getTelephones().add(number);
						}
					} while (numberCursor.moveToNext());
				}

				// Third phase, query OutboundPrefix
				selectQuery = "SELECT * FROM " + TABLE_CONTACT_OUTBOUND_PREFIX;
				outPrefixCursor = db.rawQuery(selectQuery, null);
				if (outPrefixCursor != null && outPrefixCursor.moveToFirst()) {
					do {
						String contactJid = outPrefixCursor.getString(0);
						LiteOutPrefix outPrefix = new LiteOutPrefix();
						ContactDataHelper.setOutPrefixValue(outPrefixCursor, outPrefix);
						LiteContact dbContact = contactMap.get(contactJid);

						if (dbContact != null) {
							if (dbContact.getOutboundPrefixList() == null) {
								dbContact.setOutboundPrefixList(new ArrayList<LiteOutPrefix>());
							}
							dbContact.getOutboundPrefixList().add(outPrefix);
						}
					} while (outPrefixCursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeCursor(numberCursor);
				closeCursor(outPrefixCursor);

				closeDb(db);
			}
		}
		return contactMap;
	}

	/**
	 * Returns empId and abscope for every contact row, of any type, in cursor order.
	 */
	public static List<ContactScope> findAllContactsIdList(Context ctx) {
		_log(UCDBContact.class.getSimpleName(), "findAllContactsIds ......... ");
		List<ContactScope> contactsIdList = new ArrayList<ContactScope>();
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, new String[] { "empId", "abscope" }, // selectColumn
						null, // whereClause
						null, // whereArgs
						null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {

						 long empId = cursor.getLong(0);
						 int scope = cursor.getInt(1);
						 ContactScope emp = new ContactScope();
						 emp.setEmployeeId(empId);
						 emp.setScpoe(scope);
						 contactsIdList.add(emp);
					} while (cursor.moveToNext());

					
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		return contactsIdList;
	}

	/**
	 * Sets abscope on every type-0 row at once; rows of other types keep theirs.
	 */
	public static void updateContactScope(Context ctx, int scope) {
		_log(UCDBContact.class.getSimpleName(), "updateContactScope.... scope:" + scope);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;

			try {
				db = mHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("abscope", scope);
				db.update(TABLE_CONTACT, values, "type = ?", new String[] { String.valueOf(0) }); 
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Sets abscope only on the type-0 rows carrying this employee id.
	 */
	public static void updateContactScope(Context ctx, long empId,int scope) {
		_log(UCDBContact.class.getSimpleName(), "updateContactScope....empId:"+empId+", scope:" + scope);
		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;

			try {
				db = mHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("abscope", scope);
				db.update(TABLE_CONTACT, values, "empId = ? AND type = ?", new String[] { String.valueOf(empId),String.valueOf(0) });
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Map from contact id to contact for the given employee ids, without numbers or prefixes. A
	 * null or empty set returns an empty map before the database is touched, which also keeps an
	 * empty IN () out of the query. Rows whose getId() is null are dropped, and when two rows give
	 * the same id the later one replaces the earlier.
	 */
	public static Map<Long, LiteContact> findAllContactsByEmpIdsWithoutNumber(Context ctx, Set<Long> empIdSet) {
		_log(UCDBContact.class.getSimpleName(), "findAllContactsByEmpIdsWithoutNumber ......... " + empIdSet);
		Map<Long, LiteContact> contactsMap = new HashMap<Long, LiteContact>();
		if (empIdSet == null || empIdSet.size() == 0) {
			return contactsMap;
		}

		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, // selectColumn
						"empId IN (" + jidsLongToQueryStr(empIdSet) + ")", // whereClause
						null, // whereArgs
						null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						LiteContact obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);
						if (obj.getId() != null) {
							contactsMap.put(obj.getId(), obj);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return contactsMap;
	}

	/**
	 * Same as the empId variant but keyed by jid and accepting any collection; a null or empty
	 * collection returns an empty map at once, and repeated jids in the input still yield one
	 * entry each.
	 */
	public static Map<String, LiteContact> findAllContactsByJidsWithoutNumber(Context ctx, Collection<String> jids) {
		_log(UCDBContact.class.getSimpleName(), "findAllContactsByJidsWithoutNumber ......... " + jids);
		Map<String, LiteContact> contactsMap = new HashMap<String, LiteContact>();
		if (jids == null || jids.size() == 0) {
			return contactsMap;
		}

		UCDBHelper mHelper = UCDBHelper.getDB(ctx);
		synchronized (mHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mHelper.getReadableDatabase();

				cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, // selectColumn
						"jid IN (" + jidsStrToQueryStr(jids) + ")", // whereClause
						null, // whereArgs
						null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						LiteContact obj = new LiteContact();
						ContactDataHelper.setContactValue(cursor, obj);
						if (obj.getJid() != null) {
							contactsMap.put(obj.getJid(), obj);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

		return contactsMap;
	}

}
