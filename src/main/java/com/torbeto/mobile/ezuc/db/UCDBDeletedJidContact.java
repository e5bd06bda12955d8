/*
 * Keeps a table of jids marked as deleted, each row optionally carrying other, sur and given
 * names, plus a process-wide in-memory set of jids known to be in that table. Every database
 * method takes the lock of the helper returned by UCDBHelper.getDB, opens a readable or writable
 * database, and closes it in a finally block. The add methods and a positive existence check put
 * jids into the set, while remove and delete-all take them out before touching the table, so
 * lookups that hit the set skip the database entirely.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.bean.DeletedContact;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UCDBDeletedJidContact extends UCDBBase {
    
    // for filter.
    private static Set<String> existHashSet = Collections.synchronizedSet(new HashSet<String>());
    
    public static final String TABLE_DELETED_JID_CONTACT = "DeletedJidContact";
    
    public static final String FIELD_ID = "id";
    
    public static final String FIELD_JID = "jid";

    public static final String FIELD_OTHER_NAME = "otherName";

    public static final String FIELD_SUR_NAME = "surName";

    public static final String FIELD_GIVEN_NAME = "givenName";

    /**
     * Column order matters: setContactValue reads index 0 as jid, 1 as other name, 2 as surname
     * and 3 as given name, so reordering this array without changing that method swaps the fields.
     */
    public static final String[] selectJidColumns = new String[] {
        FIELD_JID, FIELD_OTHER_NAME, FIELD_SUR_NAME, FIELD_GIVEN_NAME };

    /**
     * Drops any existing table before creating it, so calling this on a populated database
     * discards every stored row; the in-memory set is not cleared here and can still report jids
     * that are no longer stored.
     */
    public static void createDeletedContact(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELETED_JID_CONTACT);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_DELETED_JID_CONTACT);
        sb.append("(");
        sb.append(FIELD_ID);
        // The id is declared as an identity key; none of the inserts below put an id, leaving it
        // to the database.
        sb.append(" NUMERIC PRIMARY KEY IDENTITY, ");
        sb.append(FIELD_JID);
        sb.append(" LONGVARCHAR, ");
        sb.append(FIELD_OTHER_NAME);
        sb.append(" LONGVARCHAR, ");
        sb.append(FIELD_SUR_NAME);
        sb.append(" LONGVARCHAR, ");
        sb.append(FIELD_GIVEN_NAME);
        sb.append(" LONGVARCHAR");
        sb.append(")");
        db.execSQL(sb.toString());

    }
        
    public static boolean existDeletedJidContact(Context context, String jid) {

                    
        _log(UCDBDeletedJidContact.class.getSimpleName(), "existDelectedContact...." + jid);
            
        // Fast path taken before the helper lock: a cached jid returns true with no query. Only
        // positive answers are cached, so a jid not in the table costs a count query on every
        // call.
        if (existHashSet.contains(jid)) {
            return true;
        }
            
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized (helper) {
            
            SQLiteDatabase db = null;
            boolean isExist = false;
            try {
                    
                db = helper.getReadableDatabase();
                // Counts matching rows rather than fetching them; any count above zero, including
                // several rows for the same jid, means present.
                long res = DatabaseUtils.queryNumEntries(db, TABLE_DELETED_JID_CONTACT, FIELD_JID +
                    "=?", new String[] {jid});
                isExist = (res > 0);
                    
                if (isExist) { // update existHashSet
                    existHashSet.add(jid);
                }
                    
                return isExist;
            } finally {
                closeDb(db);
            }
        }
    }
        
    public static DeletedContact getDeletedJidContact(Context context, String jid) {

                    
        _log(UCDBDeletedJidContact.class.getSimpleName(), "getDeletedJidContact...." + jid);
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized (helper) {
                    
            SQLiteDatabase db = null;
            Cursor cursor = null;
            DeletedContact delContact = null;
            try {
                    
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_DELETED_JID_CONTACT, selectJidColumns, FIELD_JID + "=?",
                    new String[] {jid}, null, null, null, null);
                    
                // With no row, or a null cursor, the method returns null rather than an empty
                // contact; if several rows share the jid, only the first one the cursor yields is
                // read.
                if (cursor != null && cursor.moveToFirst()) {
                    delContact = new DeletedContact();
                    setContactValue(cursor, delContact);
                }
                return delContact;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }
        
    private static void setContactValue(Cursor cursor, DeletedContact contact) {

        contact.setJid(cursor.getString(0));
        contact.setOtherName(cursor.getString(1));
        contact.setSurName(cursor.getString(2));
        contact.setGivenName(cursor.getString(3));
    }
        
    /**
     * Upserts by jid: counts existing rows, then either rewrites the three name columns of every
     * row with this jid or inserts one new row. The update branch never changes the jid column
     * itself, and the jid ends up cached in both branches.
     */
    public static void addOrUpdateDeletedJidContact(Context context, String jid, String otherName, 
            String surName, String givenName) {

                    
        _log(UCDBDeletedJidContact.class.getSimpleName(), "addDeletedJidContact" + jid + ")");
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                    
                db = helper.getWritableDatabase();

                long res = DatabaseUtils.queryNumEntries(db,
                                                         TABLE_DELETED_JID_CONTACT, FIELD_JID + "=?",
                                                         new String[] {jid});
                boolean isExist = (res > 0);
                    
                if (isExist) {
                    ContentValues values = new ContentValues();
                        
                    values.put(FIELD_OTHER_NAME, otherName);
                    values.put(FIELD_SUR_NAME, surName);
                    values.put(FIELD_GIVEN_NAME, givenName);
                    db.update(TABLE_DELETED_JID_CONTACT, values, FIELD_JID + "=?", new String[] {jid});
                } else {
                    ContentValues values = new ContentValues();
                    values.put(FIELD_JID, jid);
                    values.put(FIELD_OTHER_NAME, otherName);
                    values.put(FIELD_SUR_NAME, surName);
                    values.put(FIELD_GIVEN_NAME, givenName);
                    db.insert(TABLE_DELETED_JID_CONTACT, null, values);
                }
                            
                // update existHashSet
                existHashSet.add(jid);
            } finally {
                closeDb(db);
            }
        }
    }
        
    /**
     * Marks a jid as deleted without names: inserts a row holding only the jid when none exists,
     * and leaves an existing row and its stored names untouched. Either way the jid is cached
     * afterwards.
     */
    public static void addOrUpdateDeletedJidContact(Context context, String jid) {

        _log(UCDBDeletedJidContact.class.getSimpleName(), "addDeletedJidContact" + jid + ")");
            
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                    
                long res = DatabaseUtils.queryNumEntries(db,
                                                         TABLE_DELETED_JID_CONTACT, FIELD_JID + "=?",
                                                         new String[] {jid});

                if (res == 0) {
                    ContentValues values = new ContentValues();
                    values.put(FIELD_JID, jid);
                    db.insert(TABLE_DELETED_JID_CONTACT, null, values);
                }
                            
                // update existHashSet
                existHashSet.add(jid);
            } finally {
                closeDb(db);
            }
        }
    }

    public static void removeDeletedJidContact(Context context, String jid) {

        _log(UCDBDeletedJidContact.class.getSimpleName(), "removeDeletedJidContact" + jid + ")");
            
        UCDBHelper helper = UCDBHelper.getDB(context);
        // The cache entry is dropped under the helper lock before the row is deleted; because
        // existDeletedJidContact queries and caches under the same lock, it cannot re-cache this
        // jid between the two steps.
        synchronized (helper) {
            // update existHashSet
            existHashSet.remove(jid);

            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                // Removes every row with this jid at once, so repeated rows for the same jid are
                // all deleted by one call.
                db.delete(TABLE_DELETED_JID_CONTACT, FIELD_JID + "=?", new String[] {jid});
            } finally {
                closeDb(db);
            }
        }
    }
    
    /**
     * Empties both the cache and the table. The cache is cleared under the helper lock, so no
     * existence check can cache a jid again before the rows are gone.
     */
    public static void deleteAllDeletedJidContacts(Context context) {

        _log(UCDBDeletedJidContact.class.getSimpleName(), "deleteAllDeletedJidContacts....");
        
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized (helper) {
            existHashSet.clear();

            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.delete(TABLE_DELETED_JID_CONTACT, null, null);
            } finally {
                closeDb(db);
            }
        }
    }
}
