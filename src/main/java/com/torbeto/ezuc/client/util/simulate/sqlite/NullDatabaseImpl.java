/*
 * Implements the database contract without any storage: every method either does nothing or
 * returns a fixed value, so writes are dropped and reads find nothing. Callers given this object
 * must accept zero counts and row ids from the write methods and a null Cursor from each query
 * method.
 */
package com.torbeto.ezuc.client.util.simulate.sqlite;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Cursor;

import java.sql.SQLException;

public class NullDatabaseImpl implements SQLiteDatabase {

	@Override
	public boolean isReadonly() {
		// Reports the database as writable, so callers that check this still go on to writes that
		// have no effect.
		return false;
	}

	@Override
	public void beginTransaction() {

	}

	@Override
	public void endTransaction() {

	}

	@Override
	public void close() {

	}

	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return 0;
	}

	@Override
	public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public long queryNumEntries(String table, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor rawQuery(String query, String[] selectionArgs) {
		// Each query method here returns null rather than an empty Cursor, so callers must check
		// for null before reading rows.
		return null;
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
			String limit) {
		return null;
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return null;
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return null;
	}

	@Override
	public void execSQL(String sql) {

	}

	@Override
	public void closeDatabase() {

	}

	@Override
	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
		// Never throws the declared SQLException; like insert, it returns 0.
		return 0;
	}

}
