/*
 * Keeps external contacts in two SQLite tables: one contact row in ExternalContact and any number
 * of phone rows in ContactExternalNumber, linked by the same id value. Each query or write runs
 * inside a lock on the helper returned for the context, opens the database, and closes its cursors
 * and database in a finally block. Writes keep the two tables in step: adding inserts the contact
 * and then its numbers, updating replaces every number of the contact, and deleting removes rows
 * from both tables. Reads rebuild LiteMyContact objects through ContactDataHelper. Search groups
 * results by first letter, and phone matching tries prefix-stripped and trailing-digit forms of a
 * number until one matches a stored number row.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UCDBExternalContact extends UCDBBase {
	/**
	 * Holds one row per contact; its id is the key that the number table points back to.
	 */
	public final static String TABLE_EXTERNAL_CONTACT = "ExternalContact";// ExternalContactTable Name
	/**
	 * Holds one row per phone number, where the id column is the owning contact's id, so a contact
	 * can have zero or many rows here.
	 */
	public final static String TABLE_EXTERNAL_NUMBER = "ContactExternalNumber";// TABLE_EXTERNAL_NUMBER

	/**
	 * Drops the table first, so calling this on a live database discards every stored external
	 * contact before recreating an empty table.
	 */
	public static void createExternalContactTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXTERNAL_CONTACT);
		final String CREATE_EXTERNAL_CONTACT_TABLE = "CREATE TABLE "
				+ TABLE_EXTERNAL_CONTACT +
				"(" + "id" + " NUMERIC,"+  //Account id
				"name" + " LONGVARCHAR," +
				"nameForPinYin" + " LONGVARCHAR," +
				"company" + " LONGVARCHAR," + 
				"comapnytel" + " LONGVARCHAR," +
				"title" + " LONGVARCHAR," +
				"organization" + " LONGVARCHAR," +
				"siteId" + " INTEGER," +
				"photoFlag" + " LONGVARCHAR," +
				"personalPhoto" + " LONGVARCHAR," +
				"personalPhotoTimestamp" + " NUMERIC," +
				"email" + " LONGVARCHAR," +
				"birthday" + " LONGVARCHAR," +
				"contactCount" + " INTEGER " +   
				"DEFAULT 0," +
				"currentPhotoTimestamp" + " NUMERIC)";
		db.execSQL(CREATE_EXTERNAL_CONTACT_TABLE);
	}	
	
	public static void createExternalNumberTable(SQLiteDatabase db) {
		// Like the contact table, any existing number rows are lost when this runs.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXTERNAL_NUMBER);
		final String CREATE_EXTERNAL_NUMBER_TABLE = "CREATE TABLE "
				+ TABLE_EXTERNAL_NUMBER +
				"(" + "id" + " NUMERIC," +  //Owner
				"type" + " INTEGER," +
				"number" + " LONGVARCHAR)";
		db.execSQL(CREATE_EXTERNAL_NUMBER_TABLE);
	}

	// ////////////// External Contact ////////////////

	/**
	 * Add a External Contact record into the DB
	 * 
	 * @param context
	 * @param myContact
	 */
	public static void addContact(Context context, LiteMyContact myContact) {
		_log(UCDBExternalContact.class.getSimpleName(), "addContact...." + myContact);
		UCDBHelper helper = UCDBHelper.getDB(context);
		// Holding the helper's monitor serializes this write with every other method here that
		// locks the same helper, so two callers never use the database at once.
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				// Get a writable Database object
				db = helper.getWritableDatabase();

				// Insert the contact and its numbers to db
				db.insert(TABLE_EXTERNAL_CONTACT, null, ContactDataHelper.createContactAddValues(myContact));
				// A null telephone list is treated as empty, and the contact is stored with no
				// number rows.
				for(int i=0;myContact.getTelephones()!=null &&i< myContact.getTelephones().size();i++) {
					LiteTeleNumber number = myContact.getTelephones().get(i);
					// Each number row must carry the contact's id, because the lookups by id and
					// by phone number find rows only through that column.
					db.insert(TABLE_EXTERNAL_NUMBER, null, ContactDataHelper.createNumberAddValues(myContact, number));
				}
			} finally {
				closeDb(db);
			}
		}
	}

	
	/**
	 * Query external contact by id.
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public static LiteMyContact getExternalContactById(Context context, long id) {
		_log(UCDBExternalContact.class.getSimpleName(), "getExteranalContactByid...." + id);
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			Cursor phoneCur = null;
			try {
				db = helper.getReadableDatabase();
				LiteMyContact liteMyContact = null;
				// The id is bound as a string argument so that the same value serves both the
				// contact query and the number query.
				String id_str = String.valueOf(id);
				cursor = db.query(TABLE_EXTERNAL_CONTACT,
						ContactDataHelper.externalContactSelectColumns, 
						"id" + "=?",
						new String[] { id_str }, null, null, null, null);
				// If several rows share the id, only the first row is read.
				if (null != cursor && cursor.moveToFirst()) {
					liteMyContact = new LiteMyContact();
					ContactDataHelper.setContactValue(cursor, liteMyContact);
				}
				if (null != liteMyContact) {
					ArrayList<LiteTeleNumber> teleNumbers = new ArrayList<LiteTeleNumber>();
					// A null column list returns every column of the number rows, which
					// setNumberValue then reads.
					phoneCur = db.query(TABLE_EXTERNAL_NUMBER, null,
							"id" + "=?",
							new String[] { id_str }, null, null, null, null);
					if (null != phoneCur && phoneCur.moveToFirst()) {
						do {
							LiteTeleNumber teleNum = new LiteTeleNumber();
							ContactDataHelper.setNumberValue(phoneCur, teleNum);
							teleNumbers.add(teleNum);
						} while (phoneCur.moveToNext());
					}
					// A found contact always gets a list, which is empty rather than null when it
					// has no numbers.
					liteMyContact.setTelephones(teleNumbers);
				}
				// Returns null when no contact row has this id; in that case the number table is
				// not queried.
				return liteMyContact;
			} finally {
				closeCursor(cursor);
				closeCursor(phoneCur);
				closeDb(db);
			}
		}
	}

	
	/**
	 * Query All external contact. key is contact name.
	 * 
	 * @param context
	 * @return
	 */
	public static HashMap<String,LiteMyContact> getAllExternalContactHeaders(Context context) {
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				HashMap<String,LiteMyContact>  myMap = new HashMap<String,LiteMyContact> ();
				cursor = db.query(TABLE_EXTERNAL_CONTACT,
						ContactDataHelper.externalContactSelectColumns, 
						null, 
						null, null, null, null, null);
				if (null != cursor && cursor.moveToFirst()) {
					do{
						LiteMyContact liteMyContact = new LiteMyContact();
						ContactDataHelper.setContactValue(cursor, liteMyContact);
						// The map is keyed by name, so when two contacts share a name the row read
						// later replaces the earlier one. A null name is kept under the null key.
						myMap.put(liteMyContact.getName(), liteMyContact);		
					}while(cursor.moveToNext());
				}				
				return myMap;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}
	
	/**
	 * Query external contact by key name.
	 * 
	 * @param context
	 * @param searchKey
	 * @return
	 */
	public static <T> List<AddressBookGroup<T>> findExternalContacts(Context context,
			String searchKey) {
		_log(UCDBExternalContact.class.getSimpleName(), "findExternalContacts...." + searchKey);
		ArrayList<AddressBookGroup<T>> dataList = new ArrayList<AddressBookGroup<T>>();
		// The "#" group collects names that do not start with a letter. It also collects every hit
		// when a search key is given.
		AddressBookGroup<T> unKnownGroup = new AddressBookGroup<T>("#", "#");
		AddressBookGroup<T> group = null;
		
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				
				boolean isBlank = isBlank(searchKey);
				
				//set column name and select args
				String column = null;
				String[] selectArgs = null;
				
				// Order by name ASC, or by pinyin name ASC outside the Taiwan locale
				String orderField = "name";
				Locale locale = I18NUtil.getAppLocale();
				if (!Locale.TAIWAN.equals(locale)) {
					orderField = "nameForPinYin";
				}
				
				// A blank key leaves the selection and its arguments null, so every contact is
				// returned.
				if (!isBlank) { // if not blank, search
					// The key is upper-cased and the columns are compared with UPPER, which makes
					// the LIKE match case-insensitive.
					String keyUpper = searchKey.toUpperCase();
					if (Locale.TAIWAN.equals(locale)) {
						// Taiwan locale
						column = "(UPPER(" + "name" + ") like ? OR UPPER("
								+ "organization" + ") like ? OR UPPER("
								+ "comapnytel" + ") like ?)";
						// Each placeholder gets the same pattern; for example, the key "ab"
						// becomes "%AB%", which matches "Abby" in the name, organization or
						// company phone column.
						selectArgs = new String[] { "%" + keyUpper + "%",
								"%" + keyUpper + "%","%" + keyUpper + "%" };
					} else {
						// Other locales, also match the pinyin name
						column = "(UPPER(" + "name"
								+ ") like ? OR UPPER("
								+ "nameForPinYin"
								+ ") like ? OR UPPER("
								+ "organization"
								+ ") like ? OR UPPER("
								+ "comapnytel" + ") like ?)";
						selectArgs = new String[] { "%" + keyUpper + "%",
								"%" + keyUpper + "%", "%" + keyUpper + "%",
								"%" + keyUpper + "%" };
					}
				}

				// querying
				cursor = db.query(TABLE_EXTERNAL_CONTACT,
						ContactDataHelper.externalContactSelectColumns, column,
						selectArgs, null, null, "UPPER( " + orderField + ") ASC", null);
				if (null != cursor && cursor.moveToFirst()) {
					do {
						LiteMyContact myContact = new LiteMyContact();
						ContactDataHelper.setContactValue(cursor, myContact);
						// The cast is unchecked; the caller's T must accept a LiteMyContact, or
						// the failure shows up later where the caller reads the list.
						T t = (T) myContact;
						String targetString = myContact.getName();
						
						if (!Locale.TAIWAN.equals(locale)) {
							targetString = myContact.getNameForPinYin();
						}
						
						if (isBlank) {
							//if search key is blank, add ABC range
							if ((!TextUtils.isBlank(targetString))
									&& targetString.matches("[a-zA-Z].*")) {
								String ABC = targetString.substring(0, 1).toUpperCase();
								// Because rows are sorted, a new group starts only when the first
								// letter changes; for example, "alan", "Amy", "bob" gives A with
								// two entries and then B with one.
								if (null == group) {
									group = new AddressBookGroup<T>(ABC, ABC);
									dataList.add(group);
									group.getDataList().add(t);
								} else if (!group.getId().equals(ABC)) {
									group = new AddressBookGroup<T>(ABC, ABC);
									dataList.add(group);
									group.getDataList().add(t);
								} else {
									group.getDataList().add(t);
								}
							} else {
								// If 1st letter is not ABC (a-z or A-Z), place them
								// to the special area "#"
								unKnownGroup.getDataList().add(t);
							}
						} else {
							// If the search key is not blank, just add the data to list 
							// but. No need to add any group.
							unKnownGroup.getDataList().add(t);
						}
					} while (cursor.moveToNext());
					// "#" is always added last, and only when at least one row came back; with no
					// rows the list is empty.
					dataList.add(unKnownGroup);
				} else {
					_log(UCDBExternalContact.class.getSimpleName(),
							"search " + searchKey + ", size is 0");
				}
				return dataList;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}


	/**
	 * Query External contact by phone number.
	 * 
	 * @param context
	 * @param phoneNo
	 * @return id of contact
	 */
	public static long getExternalContactByPhoneNo(Context context,
			String phoneNo) {
		_log(UCDBExternalContact.class.getSimpleName(),
				"getExternalContactByPhoneNo...." + phoneNo);
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				// This is an exact match on the stored number string, with no cleaning or
				// trimming. String.valueOf turns a null number into the text "null".
				cursor = db.query(
						TABLE_EXTERNAL_NUMBER,
						new String[] { "id" },
						"number" + "=?",
						new String[] { String.valueOf(phoneNo) }, null, null,
						null, null);
				if (null != cursor && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// When several rows share the number, the id of the first row returned is
					// used; when none match, -1 is returned.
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
	 * Match exist contact:<br>
	 * 1-1. If it's from outbound call:<br>
	 * 1-2.Try find exist contact record using all site outbound prefixes. if
	 * find, return it.<br>
	 * 2-1. If the number has 8 digits or less, try find exist contact using
	 * whole number. if find, return it.<br>
	 * 2-2. Otherwise try the trailing digits of the number, from the whole
	 * number down to the last 8 digits.<br>
	 * 3. If didn't find anything, return -1.<br>
	 * 
	 * @param context
	 * @param phoneNo
	 * @param isOutbound
	 * @return contact id matched
	 */
	public static long getMatchedExternalContactIdByPhoneNo(Context context,
			String phoneNo, boolean isOutbound) {
		_log(UCDBExternalContact.class.getSimpleName(),
				"getExternalContactIdByPhoneNo...." + phoneNo);
		// Matching works on the cleaned number, and an empty result stops the search at once with
		// -1.
		String modifiedPhoneNo = PhoneNoUtil.cleanPhoneNo(phoneNo);

		if (TextUtils.isEmpty(modifiedPhoneNo)) {
			return -1;
		}

		if (isOutbound) {
			// Prefixes are tried in the order the site table returns them, and the first one that
			// yields a match wins.
			List<LiteOutboundPrefix>  outboundPrefixList = UCDBSite.getAllOutboundPrefixs(context);
			for (LiteOutboundPrefix item : outboundPrefixList) {
				String prefix = item.getPrefix();
				if (TextUtils.isNotEmpty(prefix)) {
					String phoneNumberNoPrefix = modifiedPhoneNo;

					// getLastDigit keeps the trailing characters, so keeping length minus prefix
					// length strips the prefix; for example, prefix "0" on "0212345678" leaves
					// "212345678". When the number does not start with the prefix, the whole
					// number is tried.
					if (phoneNumberNoPrefix.startsWith(prefix)) {// remove phone number prefix
						phoneNumberNoPrefix = PhoneNoUtil.getLastDigit(
								modifiedPhoneNo,
								modifiedPhoneNo.length() - prefix.length());
					}

					long contactId = tryToMatchExternalContactPhone(context, phoneNumberNoPrefix);
					if (-1 != contactId) {
						return contactId;
					}
				}
			}
		}

		// A number of 8 digits or fewer is tried only as it stands.
		if (modifiedPhoneNo.length() <= 8) {//如果本來的輸入值 <=8
			long contactId = tryToMatchExternalContactPhone(context, modifiedPhoneNo);
			if (-1 != contactId) {
				return contactId;
			}
		} else {
			// ex: 621234567 -> 621234567, 21234567
			int fuzzy = modifiedPhoneNo.length();
			while (fuzzy >= 8) {
				String fuzzyNum = PhoneNoUtil.getLastDigit(modifiedPhoneNo,
						fuzzy);
				long contactId = tryToMatchExternalContactPhone(context, fuzzyNum);
				if (-1 != contactId) {
					return contactId;
				}
				fuzzy--;
			}
		}
		return -1;
	}

	// Try to search external contact by specified phone number
	private static long tryToMatchExternalContactPhone(Context context,
			String phoneNumber) {
		// An empty number returns -1 without opening the database.
		if (TextUtils.isEmpty(phoneNumber)) {
			return -1;
		}
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				cursor = db.query(TABLE_EXTERNAL_NUMBER,
						new String[] { "id" },
						"number" + " = ?",
						new String[] { phoneNumber }, null, null, null, null);
				// Returns the owner id of the first matching number row, or -1 when nothing
				// matches.
				if (null != cursor && cursor.moveToFirst()) {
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
	 * Update External Contact
	 * 
	 * @param context
	 * @param myContact
	 */
	public static void updateContact(Context context, LiteMyContact myContact) {
		_log(UCDBExternalContact.class.getSimpleName(), "updateContact...." + myContact);
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				String idString = String.valueOf(myContact.getId());
				// If no contact row has this id, the update changes nothing, yet the number rows
				// below are still replaced. No contact row is created.
				db.update(TABLE_EXTERNAL_CONTACT,
						ContactDataHelper.createContactUpdateValues(myContact),
						"id" + " = ?",
						new String[] { idString });

				// Deleting every number of the contact before inserting the current list replaces
				// the whole set, so removed numbers disappear and duplicates do not build up. A
				// null telephone list leaves the contact with no numbers.
				db.delete(TABLE_EXTERNAL_NUMBER,
						"id" + " = ?",
						new String[] { idString });
				for (int i=0;myContact.getTelephones()!=null && i< myContact.getTelephones().size();i++) {
					LiteTeleNumber number = myContact.getTelephones().get(i);
					db.insert(TABLE_EXTERNAL_NUMBER, null, ContactDataHelper.createNumberAddValues(myContact, number));
				}

			} finally {
				closeDb(db);
			}
		}
	}

	// only for current timestamp
	public static void updateCurrentPhotoTimestamp(Context ctx, long id, long current) {
		_log(UCDBExternalContact.class.getSimpleName(), "updateCurrentPhotoTimestamp...." + id + "," + current);
		final UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				// Sets photoFlag together with the current photo timestamp in one update of the
				// contact row.
				values.put("photoFlag", true);
				values.put("currentPhotoTimestamp", current);
				db.update(TABLE_EXTERNAL_CONTACT, values, "id" + " = ?", new String[] { String.valueOf(id) });
			} finally {
				closeDb(db);
			}
		}
	}

	
	public static void updateContactPhotoTimestamp(Context ctx, long id, long timestamp) {
		_log(UCDBExternalContact.class.getSimpleName(), "updateContactPhotoTimestamp...." + id + "," + timestamp);
		final UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase d = null;
			try {
				d = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				// Same as the current-timestamp update, but it writes personalPhotoTimestamp.
				values.put("photoFlag", true);
				values.put("personalPhotoTimestamp", timestamp);
				d.update(TABLE_EXTERNAL_CONTACT, values, "id" + " = ?", new String[] { String.valueOf(id) });
			} finally {
				closeDb(d);
			}
		}
	}

	public static long getContactPhotoTimestamp(Context ctx, long id) {
		_log(UCDBExternalContact.class.getSimpleName(), "getContactPhotoTimestamp...." + id);
		final UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase d = null;
			try {
				d = helper.getWritableDatabase();
				final String selection = "id" + " = ?";
				final String[] selectionArgs = { String.valueOf(id) };
				final String[] columns = { "personalPhotoTimestamp" };
				// Stays -1 when no contact row has this id.
				long timestamp = -1;
				Cursor cursor = null;
				cursor = d.query(TABLE_EXTERNAL_CONTACT, columns, selection,
						selectionArgs, null, null, null);
				if (null != cursor && cursor.moveToFirst()) {
					timestamp = cursor.getLong(0);
				}
				closeCursor(cursor);
				return timestamp;
			} finally {
				closeDb(d);
			}
		}
	}

	public static long[] getContactPhotoTimestamps(Context context, long id) {
		_log(UCDBExternalContact.class.getSimpleName(), "getContactPhotoTimestamps...." + id);
		final UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				final String selection = "id" + " = ?";
				final String[] selectionArgs = { String.valueOf(id) };

				final String[] columns = {
						"personalPhotoTimestamp",
						"currentPhotoTimestamp" };

				// Index 0 is the personal photo timestamp and index 1 is the current one; both
				// stay -1 when the contact is not found.
				long[] timestamps = new long[] { -1, -1 };
				Cursor cursor = null;
				cursor = db.query(TABLE_EXTERNAL_CONTACT, columns, selection,
						selectionArgs, null, null, null);
				if (null != cursor && cursor.moveToFirst()) {
					timestamps[0] = cursor.getLong(0);
					timestamps[1] = cursor.getLong(1);
				}
				closeCursor(cursor);
				return timestamps;
			} finally {
				closeDb(db);
			}
		}
	}
	
	
	public static long getCurrentPhotoTimestamp(Context ctx, long id) {
		_log(UCDBExternalContact.class.getSimpleName(), "getCurrentPhotoTimestamp...." + id);
		final UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase d = null;
			try {
				d = helper.getWritableDatabase();
				final String selection = "id" + " = ?";
				final String[] selectionArgs = { String.valueOf(id) };
				final String[] columns = { "currentPhotoTimestamp" };
				// Returns -1 when no contact row has this id.
				long timestamp = -1;
				Cursor cursor = null;
				cursor = d.query(TABLE_EXTERNAL_CONTACT, columns, selection,
						selectionArgs, null, null, null);
				if (null != cursor && cursor.moveToFirst()) {
					timestamp = cursor.getLong(0);
				}
				closeCursor(cursor);
				return timestamp;
			} finally {
				closeDb(d);
			}
		}
	}

	/**
	 * Delete external contact by id.
	 * 
	 * @param context
	 * @param contantId
	 * @return if has been deleted successfully, will return true
	 */
	public static boolean deleteExternalContact(Context context, long contantId) {
		_log(UCDBExternalContact.class.getSimpleName(), "deleteExternalContact...." + contantId);
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();

				final String where_cause = "id" + "=? ";
				final String[] where_args = { String.valueOf(contantId) };

				// Only the count of deleted contact rows decides the result.
				final int deleteNum = db.delete(TABLE_EXTERNAL_CONTACT,
						where_cause, where_args);

				// Number rows with this id are removed even when no contact row existed, so the
				// method can return false while still having deleted numbers.
				db.delete(TABLE_EXTERNAL_NUMBER, where_cause, where_args);
				return deleteNum > 0;
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Delete all external contacts and their numbers.
	 * 
	 * @param context
	 */
	public static void deleteAllExternalContacts(Context context) {
		_log(UCDBExternalContact.class.getSimpleName(), "deleteAllExternalContacts....");
		UCDBHelper helper = UCDBHelper.getDB(context);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();

				// Both tables are emptied but kept, unlike the create methods, which drop and
				// rebuild them.
				db.delete(TABLE_EXTERNAL_CONTACT, null, null);
				db.delete(TABLE_EXTERNAL_NUMBER, null, null);
			} finally {
				closeDb(db);
			}
		}
	}
}
