/*
 * Static query helpers forward to SQLiteDatabase and return 0 when the database is null. The
 * cursor dump methods do nothing.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;

@SimulateAndroid(androidClassName = "android.database.DatabaseUtils")
public class DatabaseUtils {

  public static void dumpCursor(Cursor cursor) {
    
  }

  public static void dumpCursor(Cursor cursor, StringBuilder sb) {
    
  }
  
  public static long longForQuery(SQLiteDatabase db, String sql,
                                  String[] selectionArgs) {
    if (db!=null) {
      Cursor cursor = db.rawQuery(sql, selectionArgs);
      // Takes the first column of the first row, as for a count or another single-value query.
      cursor.moveToFirst();
      return cursor.getLong(0);
    }
    
    return 0;
  }
  
  public static long queryNumEntries(SQLiteDatabase db, String table) {
    if (db!=null) {
      // Null selection and arguments are passed through unchanged to count the whole table.
      return db.queryNumEntries(table, null, null);
    }
    
    return 0;
  }
  
  public static long queryNumEntries(SQLiteDatabase db, String table,
                                     String selection) {
    if (db!=null) {
      return db.queryNumEntries(table, selection, null);
    }
    
    return 0;
  }
  
  public static long queryNumEntries(SQLiteDatabase db, String table,
                                     String selection, String[] selectionArgs) {
    if (db!=null) {
      return db.queryNumEntries(table, selection, selectionArgs);
    }
    
    return 0;
  }

}
