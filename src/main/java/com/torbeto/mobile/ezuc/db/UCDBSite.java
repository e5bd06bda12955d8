/*
 * Stores sites and their outbound prefixes in two local SQLite tables and maps their rows to
 * LiteSite and LiteOutboundPrefix beans. The two create methods drop and rebuild each table, so
 * they must run before any other call, and running them again wipes the existing rows. Every other
 * static method follows one pattern: obtain the helper from UCDBHelper.getDB, lock on that helper,
 * open a readable or writable database, run one statement, and release the cursor and, in most
 * methods, the database handle in a finally block. Outbound prefix rows are written through
 * getOutboundPrefixContentValues and read back through outboundPrefixSelectColumns and
 * setOutboundPrefixFromCursor, which must keep the same column order.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database table site
 */
public class UCDBSite extends UCDBBase {

    // Site Table Name
    public static final String TABLE_SITE = "Site";

    // Outbound prefix Name
    public static final String TABLE_OUTBOUND_PREFIX = "OutboundPrefix";

    /**
     * Drops Site first, so calling this on an existing database replaces the table and discards
     * its rows. The four columns are declared in the order id, name, prefix, outboundPrefix, and
     * getAllSites depends on that order because it reads SELECT * results by position.
     */
    public static void createSiteTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SITE);
        String CREATE_SITE_TABLE = "CREATE TABLE " + TABLE_SITE
                + "(id NUMERIC PRIMARY KEY,"
                + "name LONGVARCHAR,"
                + "prefix LONGVARCHAR,"
                + "outboundPrefix LONGVARCHAR"
                + ")";

        db.execSQL(CREATE_SITE_TABLE);
    }

    /**
     * Uses the same drop-then-create approach as createSiteTable. siteId is a plain NUMERIC column
     * with no foreign key, so nothing ties a prefix row to an existing site row. optionOrder and
     * defaultRule default to 0 when an insert omits them, although getOutboundPrefixContentValues
     * always supplies both.
     */
    public static void createOutboundPrefixTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OUTBOUND_PREFIX);
        String CREATE_SITE_TABLE = "CREATE TABLE " + TABLE_OUTBOUND_PREFIX
                + "(id NUMERIC PRIMARY KEY,"
                + "name LONGVARCHAR,"
                + "siteId NUMERIC,"
                + "prefix LONGVARCHAR,"
                + "meetmePrefix LONGVARCHAR,"
                + "optionOrder INTEGER DEFAULT 0,"
                + "defaultRule INTEGER DEFAULT 0,"
                + "nameCn LONGVARCHAR,"
                + "nameTw LONGVARCHAR,"
                + "nameEn LONGVARCHAR,"
                + "countryNameCn LONGVARCHAR,"
                + "countryNameTw LONGVARCHAR,"
                + "countryNameEn LONGVARCHAR,"
                + "countryCode LONGVARCHAR,"
                + "cityCode LONGVARCHAR"
                + ")";

        db.execSQL(CREATE_SITE_TABLE);
    }

    /**
     * Add new site
     */
    public static void addSite(Context ctx, LiteSite site) {
        _log(UCDBSite.class.getSimpleName(), "addSite...." + site);
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        // Holds the helper's monitor for the whole open, insert and close sequence, so other
        // methods synchronized on the same helper instance cannot use or close the database in
        // between.
        synchronized (DBHelper) {
            SQLiteDatabase db = null;

            try {
                db = DBHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                // The id comes from the bean and is not generated. Because id is the primary key,
                // inserting an id that already exists violates the key instead of overwriting the
                // row, so existing sites go through updateSite.
                values.put("id", site.getId());
                values.put("name", site.getName());
                values.put("prefix", site.getPrefix());
                values.put("outboundPrefix", site.getOutboundPrefix());

                // Inserting Row
                db.insert(TABLE_SITE, null, values);

            } finally {
                // Runs even when the insert throws, so the handle opened above is always passed to
                // closeDb. db stays null if getWritableDatabase itself failed.
                closeDb(db);
            }
        }
    }

    public static boolean existSiteById(Context ctx, long siteId) {
        _log(UCDBSite.class.getSimpleName(), "existSiteById...." + siteId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getReadableDatabase();
                // Counts the matching rows instead of loading them. The id is bound as a string
                // argument, so siteId 42 becomes "42", and any count above zero means the site
                // exists.
                long count = DatabaseUtils.queryNumEntries(db, TABLE_SITE, "id=?", new String[] { String.valueOf(siteId) });
                return (count > 0);
            } finally {
                closeDb(db);
            }
        }
    }

    public static LiteSite getSite(Context ctx, long id) {
        _log(UCDBSite.class.getSimpleName(), "getSite...." + id);
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        synchronized (DBHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = DBHelper.getReadableDatabase();

                // Selects the four columns by name, so indexes 0 to 3 below line up with id, name,
                // prefix and outboundPrefix whatever the table's physical column order.
                cursor = db.query(TABLE_SITE, new String[]{"id", "name", "prefix", "outboundPrefix"}, "id=?",
                        new String[]{String.valueOf(id)}, null, null, null, null);

                // A zero row count returns null, so callers must handle a missing site. Since id
                // is the primary key, at most one row can match.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    LiteSite site = new LiteSite();
                    // The NUMERIC id is read as text and parsed back to a long: a stored 42 comes
                    // back as "42" and then becomes 42L.
                    site.setId(Long.parseLong(cursor.getString(0)));
                    site.setName(cursor.getString(1));
                    site.setPrefix(cursor.getString(2));
                    site.setOutboundPrefix(cursor.getString(3));
                    return site;
                } else {
                    return null;
                }

            } finally {
                // Closes the cursor before the database handle, the reverse of the order in which
                // they were opened.
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    public static LiteSite getSiteByPrefix(Context ctx, String prefix) {
        _log(UCDBSite.class.getSimpleName(), "getSiteByPrefix...." + prefix);
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        synchronized (DBHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = DBHelper.getReadableDatabase();

                // prefix has no unique constraint, so several sites can share a value. No ordering
                // is given, so the first row the query returns is the one mapped, and an unmatched
                // prefix yields null.
                cursor = db.query(TABLE_SITE, new String[] {"id", "name", "prefix", "outboundPrefix"}, "prefix=?",
                        new String[] { prefix }, null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    LiteSite site = new LiteSite();
                    site.setId(Long.parseLong(cursor.getString(0)));
                    site.setName(cursor.getString(1));
                    site.setPrefix(cursor.getString(2));
                    site.setOutboundPrefix(cursor.getString(3));
                    return site;
                } else {
                    return null;
                }

            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    public static List<LiteSite> getAllSites(Context ctx) {
        _log(UCDBSite.class.getSimpleName(), "getAllSites....");
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        synchronized (DBHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = DBHelper.getReadableDatabase();
                List<LiteSite> siteList = new ArrayList<LiteSite>();

                // SELECT * returns columns in table order, so the positional reads below depend on
                // createSiteTable keeping the order id, name, prefix, outboundPrefix.
                String selectQuery = "SELECT  * FROM " + TABLE_SITE;
                cursor = db.rawQuery(selectQuery, null);

                // When moveToFirst returns false the table is empty, and the method returns the
                // empty list rather than null.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        LiteSite site = new LiteSite();
                        site.setId(Long.parseLong(cursor.getString(0)));
                        site.setName(cursor.getString(1));
                        site.setPrefix(cursor.getString(2));
                        site.setOutboundPrefix(cursor.getString(3));

                        siteList.add(site);
                    } while (cursor.moveToNext());
                }

                return siteList;

            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Getting site Count
     */
    public static int getSitesCount(Context ctx) {
        _log(UCDBSite.class.getSimpleName(), "getSitesCount....");
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        synchronized (DBHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = DBHelper.getReadableDatabase();

                String countQuery = "SELECT COUNT(*) FROM " + TABLE_SITE;
                cursor = db.rawQuery(countQuery, null);

                // A COUNT(*) query without grouping yields exactly one row, so this fallback to 0
                // only covers a missing cursor or an unexpected empty result.
                if (cursor == null || !cursor.moveToFirst()) {
                    return 0;
                }

                int count = cursor.getInt(0);

                return count;

            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    public static void updateSite(Context ctx, LiteSite site) {
        _log(UCDBSite.class.getSimpleName(), "updateSite...." + site);
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        synchronized (DBHelper) {
            SQLiteDatabase db = null;

            try {
                db = DBHelper.getWritableDatabase();

                // id is left out of the values because it only selects the row to change, and the
                // other three columns are overwritten from the bean. If no row has the bean's id,
                // nothing changes and no row is inserted.
                ContentValues values = new ContentValues();
                values.put("name", site.getName());
                values.put("prefix", site.getPrefix());
                values.put("outboundPrefix", site.getOutboundPrefix());

                // updating row
                db.update(TABLE_SITE, values, "id" + " = ?",
                        new String[] { String.valueOf(site.getId()) });

            } finally {
                closeDb(db);
            }
        }

    }

    public static void deleteSite(Context ctx, long siteId) {
        _log(UCDBSite.class.getSimpleName(), "deleteSite...." + siteId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            SQLiteDatabase db = null;

            try {
                db = helper.getWritableDatabase();
                // Removes only the Site row. OutboundPrefix rows that carry this siteId are left
                // in place.
                db.delete(TABLE_SITE, "id" + " = ?", new String[]{String.valueOf(siteId)});

            } finally {
                closeDb(db);
            }
        }
    }

    public static void deleteAllSites(Context ctx) {
        _log(UCDBSite.class.getSimpleName(), "deleteAllSites....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            SQLiteDatabase db = null;

            try {
                db = helper.getWritableDatabase();
                // A null where clause and a null argument array match every row, which empties the
                // table but keeps its schema.
                db.delete(TABLE_SITE, null, null);

            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Add new OP
     */
    public static void addOutboundPrefix(Context ctx, LiteOutboundPrefix outboundPrefix) {
        _log(UCDBSite.class.getSimpleName(), "addOutboundPrefix...." + outboundPrefix);
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            SQLiteDatabase db = null;

            try {
                db = helper.getWritableDatabase();
                // Builds all fifteen column values, including the caller-supplied id, through the
                // shared helper, so insert and update write the same columns.
                ContentValues values = getOutboundPrefixContentValues(outboundPrefix);

                // Inserting Row
                db.insert(TABLE_OUTBOUND_PREFIX, null, values);

            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Maps a bean to column values keyed by the table's column names. defaultRule is stored as 1
     * or 0 because the column is an INTEGER, and the bean's order goes into optionOrder. For
     * example, a default rule with order 3 produces defaultRule=1 and optionOrder=3.
     */
    private static ContentValues getOutboundPrefixContentValues(LiteOutboundPrefix outboundPrefix) {
        ContentValues values = new ContentValues();

        values.put("id", outboundPrefix.getId());
        values.put("name", outboundPrefix.getName());
        values.put("siteId", outboundPrefix.getSiteId());
        values.put("prefix", outboundPrefix.getPrefix());
        values.put("meetmePrefix", outboundPrefix.getMeetmePrefix());
        values.put("optionOrder", outboundPrefix.getOrder());
        values.put("defaultRule", outboundPrefix.isDefaultRule() ? 1 : 0);
        values.put("nameCn", outboundPrefix.getNameCn());
        values.put("nameTw", outboundPrefix.getNameTw());
        values.put("nameEn", outboundPrefix.getNameEn());
        values.put("countryNameCn", outboundPrefix.getCountryNameCn());
        values.put("countryNameTw", outboundPrefix.getCountryNameTw());
        values.put("countryNameEn", outboundPrefix.getCountryNameEn());
        values.put("countryCode", outboundPrefix.getCountryCode());
        values.put("cityCode", outboundPrefix.getCityCode());

        return values;
    }

    /**
     * Reads the current cursor row by position, so it only works with cursors built from
     * outboundPrefixSelectColumns, whose order the indexes 0 to 14 follow. The caller must already
     * have moved the cursor onto a row. id and siteId are read as text and parsed to long.
     * defaultRule is true only when the stored value is exactly 1, matching the 1 or 0 written by
     * getOutboundPrefixContentValues.
     */
    private static void setOutboundPrefixFromCursor(Cursor cursor, LiteOutboundPrefix outboundPrefix) {
        outboundPrefix.setId(Long.parseLong(cursor.getString(0)));
        outboundPrefix.setName(cursor.getString(1));
        outboundPrefix.setSiteId(Long.parseLong(cursor.getString(2)));
        outboundPrefix.setPrefix(cursor.getString(3));
        outboundPrefix.setMeetmePrefix(cursor.getString(4));
        outboundPrefix.setOrder(cursor.getInt(5));
        outboundPrefix.setDefaultRule(cursor.getInt(6) == 1);
        outboundPrefix.setNameCn(cursor.getString(7));
        outboundPrefix.setNameTw(cursor.getString(8));
        outboundPrefix.setNameEn(cursor.getString(9));
        outboundPrefix.setCountryNameCn(cursor.getString(10));
        outboundPrefix.setCountryNameTw(cursor.getString(11));
        outboundPrefix.setCountryNameEn(cursor.getString(12));
        outboundPrefix.setCountryCode(cursor.getString(13));
        outboundPrefix.setCityCode(cursor.getString(14));
    }

    public static boolean existOutboundPrefixById(Context ctx, long outboundPrefixId) {
        _log(UCDBSite.class.getSimpleName(), "existOutboundPrefixById...." + outboundPrefixId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getReadableDatabase();
                // Applies the same row-count check as existSiteById to the OutboundPrefix table.
                long count = DatabaseUtils.queryNumEntries(db, TABLE_OUTBOUND_PREFIX, "id=?",
                        new String[] { String.valueOf(outboundPrefixId) });
                return (count > 0);
            } finally {
                closeDb(db);
            }
        }
    }

    /**
     * Column list shared by every outbound prefix query. Its positions are the indexes that
     * setOutboundPrefixFromCursor reads, so adding or reordering a column here requires the same
     * change there.
     */
    public static String[] outboundPrefixSelectColumns = {
            "id", "name", "siteId", "prefix", "meetmePrefix", "optionOrder", "defaultRule",
            "nameCn", "nameTw", "nameEn", "countryNameCn", "countryNameTw", "countryNameEn",
            "countryCode", "cityCode"
    };

    public static LiteOutboundPrefix getDefaultOutboundPrefix(Context ctx, long siteId) {
        _log(UCDBSite.class.getSimpleName(), "getDefaultOutboundPrefix....siteId:" + siteId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            Cursor cursor = null;

            try {
                SQLiteDatabase db = helper.getReadableDatabase();

                // Sorting by defaultRule descending puts a row marked as default ahead of all
                // others for the site, and optionOrder ascending breaks ties. For example, given
                // rows (defaultRule 0, order 1) and (defaultRule 1, order 5), the second is
                // chosen. With no default row, the row with the lowest order is returned.
                cursor = db.query(TABLE_OUTBOUND_PREFIX, outboundPrefixSelectColumns, "siteId=?",
                        new String[]{String.valueOf(siteId)}, null, null, "defaultRule DESC, optionOrder ASC", null);

                // Only the first sorted row is mapped, and a site with no prefixes yields null.
                if (cursor != null && cursor.moveToFirst()) {
                    LiteOutboundPrefix outboundPrefix = new LiteOutboundPrefix();
                    setOutboundPrefixFromCursor(cursor, outboundPrefix);
                    return outboundPrefix;
                } else {
                    return null;
                }

            } finally {
                closeCursor(cursor);
            }
        }
    }

    public static List<LiteOutboundPrefix> getOutboundPrefixList(Context ctx, long siteId) {
        _log(UCDBSite.class.getSimpleName(), "getOutboundPrefixList....siteId:" + siteId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            List<LiteOutboundPrefix> prefixList = new ArrayList<LiteOutboundPrefix>();
            Cursor cursor = null;

            try {
                SQLiteDatabase db = helper.getReadableDatabase();

                // Rows come back in ascending optionOrder, and they are added to the list in that
                // order.
                cursor = db.query(TABLE_OUTBOUND_PREFIX, outboundPrefixSelectColumns, "siteId=?",
                        new String[]{String.valueOf(siteId)}, null, null, "optionOrder ASC", null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        LiteOutboundPrefix outboundPrefix = new LiteOutboundPrefix();
                        setOutboundPrefixFromCursor(cursor, outboundPrefix);
                        prefixList.add(outboundPrefix);
                    } while (cursor.moveToNext());
                } else {
                    // A site with no prefixes returns null here, not an empty list as in
                    // getAllOutboundPrefixs, so callers must check for null.
                    return null;
                }

                return prefixList;

            } finally {
                closeCursor(cursor);
            }
        }
    }

    public static LiteOutboundPrefix getOutboundPrefix(Context ctx, long id) {
        _log(UCDBSite.class.getSimpleName(), "getSite...." + id);
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        synchronized (DBHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = DBHelper.getReadableDatabase();

                // Uses the shared column list so the positional mapping in
                // setOutboundPrefixFromCursor applies. An unknown id returns null.
                cursor = db.query(TABLE_OUTBOUND_PREFIX, outboundPrefixSelectColumns, "id=?",
                        new String[] { String.valueOf(id) }, null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    LiteOutboundPrefix outboundPrefix = new LiteOutboundPrefix();
                    setOutboundPrefixFromCursor(cursor, outboundPrefix);
                    return outboundPrefix;
                } else {
                    return null;
                }

            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    /**
     * Getting outbound prefixs Count
     */
    public static int getOutboundPrefixsCount(Context ctx) {
        _log(UCDBSite.class.getSimpleName(), "getOutboundPrefixsCount....");
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        synchronized (DBHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = DBHelper.getReadableDatabase();

                String countQuery = "SELECT COUNT(*) FROM " + TABLE_OUTBOUND_PREFIX;
                cursor = db.rawQuery(countQuery, null);

                // Uses the same single-row COUNT(*) handling as getSitesCount, returning 0 when no
                // row can be read.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                } else {
                    return 0;
                }

            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    public static List<LiteOutboundPrefix> getAllOutboundPrefixs(Context ctx) {
        _log(UCDBSite.class.getSimpleName(), "getAllOutboundPrefixs....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = helper.getReadableDatabase();
                List<LiteOutboundPrefix> prefixList = new ArrayList<LiteOutboundPrefix>();

                // prefix is a text column, so this sorts as strings: "10" comes before "9".
                String orderBy = "prefix ASC";
                // This query overload takes no limit argument and no selection, so every row of
                // the table is read and mapped.
                cursor = db.query(TABLE_OUTBOUND_PREFIX, outboundPrefixSelectColumns, null,
                        null, null, null, orderBy);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        LiteOutboundPrefix outboundPrefix = new LiteOutboundPrefix();
                        setOutboundPrefixFromCursor(cursor, outboundPrefix);
                        prefixList.add(outboundPrefix);
                    } while (cursor.moveToNext());
                }

                return prefixList;

            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }

    public static void updateOutboundPrefix(Context ctx, LiteOutboundPrefix outboundPrefix) {
        _log(UCDBSite.class.getSimpleName(), "updateSite...." + outboundPrefix);
        UCDBHelper DBHelper = UCDBHelper.getDB(ctx);

        synchronized (DBHelper) {
            SQLiteDatabase db = null;

            try {
                db = DBHelper.getWritableDatabase();
                // Writes every column, including id, from the bean. The id in the values equals
                // the one in the where clause, so the key does not change. An id with no stored
                // row updates nothing and inserts nothing.
                ContentValues values = getOutboundPrefixContentValues(outboundPrefix);

                // updating row
                db.update(TABLE_OUTBOUND_PREFIX, values, "id" + " = ?",
                        new String[] { String.valueOf(outboundPrefix.getId()) });

            } finally {
                closeDb(db);
            }
        }

    }

    public static void deleteOutboundPrefix(Context ctx, long outboundPrefixId) {
        _log(UCDBSite.class.getSimpleName(), "deleteOutboundPrefix...." + outboundPrefixId);
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            SQLiteDatabase db = null;

            try {
                db = helper.getWritableDatabase();
                // Deletes by primary key, so at most one row is removed, and an unknown id removes
                // nothing.
                db.delete(TABLE_OUTBOUND_PREFIX, "id" + " = ?",
                        new String[]{String.valueOf(outboundPrefixId)});

            } finally {
                closeDb(db);
            }
        }
    }

    public static void deleteAllOutboundPrefixs(Context ctx) {
        _log(UCDBSite.class.getSimpleName(), "deleteAllOutboundPrefixs....");
        UCDBHelper helper = UCDBHelper.getDB(ctx);

        synchronized (helper) {
            SQLiteDatabase db = null;

            try {
                db = helper.getWritableDatabase();
                // Empties OutboundPrefix with a null where clause and leaves the Site table
                // untouched.
                db.delete(TABLE_OUTBOUND_PREFIX, null, null);

            } finally {
                closeDb(db);
            }
        }
    }

}
