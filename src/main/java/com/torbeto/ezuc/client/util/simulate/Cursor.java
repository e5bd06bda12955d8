/*
 * Read-only view over query rows that the DAOs walk with moveToFirst or moveToNext, reading values
 * by column index found once through getColumnIndexOrThrow.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

/**
 * Rows of a query result. The position starts before the first row, and column indexes are
 * 0-based.
 */
@SimulateAndroid(androidClassName = "android.database.Cursor")
public interface Cursor {
  
  public boolean moveToFirst();
  
  public boolean moveToNext();
  
  public boolean isLast();
  
  public int getCount();
  
  /**
   * Returns null for a NULL value; any other value as its text.
   */
  public String getString(int columnIndex);
  
  /**
   * NULL reads as 0, booleans as 1 or 0, numeric text as its number.
   */
  public int getInt(int columnIndex);
  
  /**
   * Same conversions as getInt, without narrowing to int.
   */
  public long getLong(int columnIndex);
  
  /**
   * Column names match ignoring case; an unknown name throws IllegalArgumentException.
   */
  public int getColumnIndexOrThrow(String columnName);
  
  public void close();
}
