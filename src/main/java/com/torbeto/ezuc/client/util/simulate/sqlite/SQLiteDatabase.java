/*
 * Declares the database operations the client uses: transactions, inserts, updates, deletes, row
 * counts, raw SQL and queries that return a Cursor. Rows to write are passed as ContentValues.
 * Both close and closeDatabase belong to the contract, so an implementation must supply each.
 */
package com.torbeto.ezuc.client.util.simulate.sqlite;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Cursor;

import java.sql.SQLException;

public interface SQLiteDatabase {

	public boolean isReadonly();

	public void beginTransaction();

	public void endTransaction();

	public void close();

	public long insert(String table, String nullColumnHack, ContentValues values);

	public long update(String table, ContentValues values, String whereClause, String[] whereArgs);

	public long queryNumEntries(String table, String selection, String[] selectionArgs);

	public Cursor rawQuery(String query, String[] selectionArgs);

	/**
	 * The three query overloads differ only in the leading distinct flag and the trailing limit;
	 * the shortest takes neither.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
			String limit);

	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit);

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

	int delete(String table, String whereClause, String[] whereArgs);

	public void execSQL(String sql);

	public void closeDatabase();

	/**
	 * Unlike insert, this one is declared to throw java.sql.SQLException, so callers must catch or
	 * rethrow it.
	 */
	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException;

}
