/*
 * Serves the SQLiteDatabase calls against HSQLDB over JDBC, building SQL text from the table name,
 * ContentValues and clause strings and binding the values as parameters. Writes go through
 * insertOrThrow, update, delete and execSQL. Every read goes through rawQuery, which copies the
 * whole result into a RowCursor so no JDBC object outlives the call. Each method that uses the
 * connection is synchronized on this instance or goes through one that is, so each instance
 * serializes its own callers. Transactions work by switching auto-commit: beginTransaction turns
 * it off, and endTransaction or closeDatabase commits.
 */
package com.torbeto.ezuc.client.util.simulate.sqlite;

import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.Pair;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One JDBC connection to an HSQLDB file database ("jdbc:hsqldb:file:" + path). The helpers open a
 * writable one first and then a read-only one on the same files; both run with MVCC, so reads
 * never wait for the writer's open transaction.
 *
 * close() leaves the connection open, because the DAOs call it after every operation on the shared
 * instance; closeDatabase() closes it. beginTransaction does not nest and endTransaction commits.
 * Queries return a cursor holding all rows, and every statement is closed before returning.
 * Selection and where arguments are bound as string parameters.
 */
public class SQLiteDatabaseImpl implements SQLiteDatabase {
  private static final String TAG = SQLiteDatabaseImpl.class.getSimpleName();
  
  /**
   * Opened in the constructor and kept for the instance's whole life; only closeDatabase closes
   * it.
   */
  private final Connection connection;
  
  /**
   * Only reported by isReadonly; the read-only behavior itself comes from the connection setting
   * in the constructor.
   */
  private final boolean readOnly;
  
  /**
   * props is copied, with "hsqldb.tx=mvcc" added. Throws when the database cannot be opened.
   */
  public SQLiteDatabaseImpl(String path, Properties props, boolean readOnly) throws SQLException {
    // A fresh Properties object, so adding the tx setting never changes the caller's object.
    Properties connProps = new Properties();
    if (props != null) {
      connProps.putAll(props);
    }
    // Set after the copy, so it overrides any hsqldb.tx in props.
    connProps.setProperty("hsqldb.tx", "mvcc");
    connection = DriverManager.getConnection("jdbc:hsqldb:file:" + path, connProps);
    this.readOnly = readOnly;
    if (readOnly) {
      // The "readonly" property only counts for the connection that opens the files; this one
      // comes second, so it is made read-only here.
      connection.setReadOnly(true);
    }
  }
  
  @Override
  public boolean isReadonly() {
    return readOnly;
  }
  
  /**
   * Does nothing when a transaction is already open.
   */
  @Override
  public synchronized void beginTransaction() {
    try {
      // Example: begin, begin, insert, end commits the insert at that one end; the second begin
      // found auto-commit already off and did nothing.
      if (connection.getAutoCommit()) {
        connection.setAutoCommit(false);
      }
    } catch (SQLException e) {
      Log.e(TAG, "beginTransaction: " + e.getMessage(), e);
    }
  }
  
  /**
   * Commits the open transaction, if any, and goes back to auto-commit.
   */
  @Override
  public synchronized void endTransaction() {
    try {
      // If commit throws, auto-commit stays off, so the work stays in the open transaction until a
      // later endTransaction or closeDatabase commits it.
      if (!connection.getAutoCommit()) {
        connection.commit();
        connection.setAutoCommit(true);
      }
    } catch (SQLException e) {
      Log.e(TAG, "endTransaction: " + e.getMessage(), e);
    }
  }
  
  /**
   * Keeps the connection open; see closeDatabase.
   */
  @Override
  public void close() {
    
  }
  
  /**
   * Commits an open transaction and closes the connection; HSQLDB shuts the database down when its
   * last connection closes ("shutdown=true").
   */
  @Override
  public synchronized void closeDatabase() {
    try {
      if (!connection.isClosed()) {
        // Pending work of an open transaction is committed rather than dropped.
        if (!connection.getAutoCommit()) {
          connection.commit();
        }
        connection.close();
      }
    } catch (SQLException e) {
      Log.e(TAG, "closeDatabase: " + e.getMessage(), e);
    }
  }
  
  /**
   * Returns the generated identity of the new row, or -1 when the insert failed (logged).
   */
  @Override
  public long insert(String table, String nullColumnHack, ContentValues values) {
    try {
      // Any SQLException from building or running the insert ends here as -1.
      return insertOrThrow(table, nullColumnHack, values);
    } catch (SQLException e) {
      Log.e(TAG, "insert into " + table + ": " + e.getMessage(), e);
      return -1;
    }
  }
  
  /**
   * Inserts the values in their order. Returns the generated identity of the new row, or the row
   * count when the table generates no key. nullColumnHack is not used: values must not be empty.
   */
  @Override
  public synchronized long insertOrThrow(String table, String nullColumnHack, ContentValues values)
          throws SQLException {
    // Each Pair holds a column name in first and its value in second, in the order they were put.
    List<Pair> pairs = values.getValues();
    StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
    StringBuilder marks = new StringBuilder();
    for (int i = 0; i < pairs.size(); i++) {
      if (i > 0) {
        sql.append(", ");
        marks.append(", ");
      }
      // Example: [(name, "a"), (age, 3)] into users gives INSERT INTO users (name, age) VALUES (?,
      // ?), with "a" bound to 1 and 3 to 2.
      sql.append((String)pairs.get(i).first);
      marks.append('?');
    }
    sql.append(") VALUES (").append(marks).append(')');
    // Table and column names go into the SQL text as given; only the values are bound.
    try (PreparedStatement ps = connection.prepareStatement(sql.toString(),
            Statement.RETURN_GENERATED_KEYS)) {
      int index = 1;
      for (Pair pair : pairs) {
        // setObject lets the driver choose the SQL type from the value's Java type.
        ps.setObject(index++, pair.second);
      }
      int count = ps.executeUpdate();
      // Only the first generated key is read, since one row is inserted per call.
      try (ResultSet keys = ps.getGeneratedKeys()) {
        if (keys.next()) {
          return keys.getLong(1);
        }
      } catch (SQLException e) {
        // A table without an identity column has no generated-keys cursor.
      }
      // Example: a one-row insert into a table without an identity column returns 1.
      return count;
    }
  }
  
  /**
   * Returns the number of rows changed, or 0 when the update failed (logged).
   */
  @Override
  public synchronized long update(String table, ContentValues values, String whereClause,
                                  String[] whereArgs) {
    List<Pair> pairs = values.getValues();
    StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
    for (int i = 0; i < pairs.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      // Example: [(name, "b")] with where "id = ?" and ["7"] gives UPDATE users SET name = ? WHERE
      // id = ?; index is 2 after the SET values, so "7" binds to 2.
      sql.append((String)pairs.get(i).first).append(" = ?");
    }
    appendClause(sql, " WHERE ", whereClause);
    try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
      int index = 1;
      for (Pair pair : pairs) {
        ps.setObject(index++, pair.second);
      }
      // Where arguments are numbered on after the SET parameters, so their marks must stand after
      // the SET list in the SQL, as they do here.
      bindArgs(ps, index, whereArgs);
      return ps.executeUpdate();
    } catch (SQLException e) {
      Log.e(TAG, "update " + table + ": " + e.getMessage(), e);
      return 0;
    }
  }
  
  /**
   * Returns the number of rows deleted, or 0 when the delete failed (logged).
   */
  @Override
  public synchronized int delete(String table, String whereClause, String[] whereArgs) {
    // A null or empty whereClause deletes every row of the table.
    StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
    appendClause(sql, " WHERE ", whereClause);
    try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
      bindArgs(ps, 1, whereArgs);
      return ps.executeUpdate();
    } catch (SQLException e) {
      Log.e(TAG, "delete from " + table + ": " + e.getMessage(), e);
      return 0;
    }
  }
  
  /**
   * Returns 0 when the count failed (logged).
   */
  @Override
  public long queryNumEntries(String table, String selection, String[] selectionArgs) {
    StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(table);
    appendClause(sql, " WHERE ", selection);
    // rawQuery returns null on failure, which gives 0 here; selectionArgs bind from index 1.
    Cursor cursor = rawQuery(sql.toString(), selectionArgs);
    if (cursor != null && cursor.moveToFirst()) {
      return cursor.getLong(0);
    }
    return 0;
  }
  
  /**
   * Returns null when the query failed (logged), as callers check for a null cursor.
   */
  @Override
  public synchronized Cursor rawQuery(String query, String[] selectionArgs) {
    // The statement and result set both close at the end of this block, which is why every row is
    // copied out before returning.
    try (PreparedStatement ps = connection.prepareStatement(query)) {
      // selectionArgs fill the ? marks from 1, in order; null binds nothing.
      bindArgs(ps, 1, selectionArgs);
      try (ResultSet rs = ps.executeQuery()) {
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();
        String[] columnNames = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
          // Labels rather than names, so an alias such as COUNT(*) AS n is what
          // getColumnIndexOrThrow finds.
          columnNames[i] = meta.getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        while (rs.next()) {
          Object[] row = new Object[columnCount];
          for (int i = 0; i < columnCount; i++) {
            Object value = rs.getObject(i + 1);
            // A CLOB can only be read while its result set is open.
            if (value instanceof Clob) {
              Clob clob = (Clob)value;
              // The length is cast to int because getSubString takes an int length; positions
              // start at 1.
              value = clob.getSubString(1, (int)clob.length());
            }
            row[i] = value;
          }
          rows.add(row);
        }
        // The cursor holds only plain values already read, so it stays usable after the connection
        // moves on or closes.
        return new RowCursor(columnNames, rows);
      }
    } catch (SQLException e) {
      Log.e(TAG, "rawQuery " + query + ": " + e.getMessage(), e);
      return null;
    }
  }
  
  @Override
  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                      String groupBy, String having, String orderBy) {
    // Both short forms go to the full one with no DISTINCT; this one also passes no LIMIT.
    return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
  }
  
  @Override
  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                      String groupBy, String having, String orderBy, String limit) {
    return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }
  
  /**
   * Null or empty parts are left out; null columns select every column.
   */
  @Override
  public Cursor query(boolean distinct, String table, String[] columns, String selection,
                      String[] selectionArgs, String groupBy, String having, String orderBy,
                      String limit) {
    StringBuilder sql = new StringBuilder("SELECT ");
    if (distinct) {
      sql.append("DISTINCT ");
    }
    if (columns == null || columns.length == 0) {
      sql.append('*');
    } else {
      // Column entries are joined as given, so expressions and aliases such as COUNT(*) AS n pass
      // through.
      sql.append(String.join(", ", columns));
    }
    sql.append(" FROM ").append(table);
    appendClause(sql, " WHERE ", selection);
    appendClause(sql, " GROUP BY ", groupBy);
    appendClause(sql, " HAVING ", having);
    appendClause(sql, " ORDER BY ", orderBy);
    // Example: table msg, columns {id, body}, selection "chat = ?", orderBy "id DESC", limit "10"
    // gives SELECT id, body FROM msg WHERE chat = ? ORDER BY id DESC LIMIT 10.
    appendClause(sql, " LIMIT ", limit);
    return rawQuery(sql.toString(), selectionArgs);
  }
  
  /**
   * Runs one statement. Throws a RuntimeException when it fails, so callers can catch a failed
   * schema step.
   */
  @Override
  public synchronized void execSQL(String sql) {
    // Unlike the other statements this one is not prepared, so it takes no parameters.
    try (Statement st = connection.createStatement()) {
      st.execute(sql);
    } catch (SQLException e) {
      // The SQL text goes into the message, so a failed schema step shows which statement it was.
      throw new RuntimeException("execSQL failed: " + e.getMessage() + " [" + sql + "]", e);
    }
  }
  
  private static void appendClause(StringBuilder sql, String keyword, String clause) {
    // Null and "" both leave the keyword out; a clause of only spaces is still appended.
    if (clause != null && !clause.isEmpty()) {
      sql.append(keyword).append(clause);
    }
  }
  
  private static void bindArgs(PreparedStatement ps, int firstIndex, String[] args)
          throws SQLException {
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        // Every argument binds through setString, whatever the column's type, with marks numbered
        // on from firstIndex.
        ps.setString(firstIndex + i, args[i]);
      }
    }
  }
  
  /**
   * Cursor over rows already read. getString gives a value's text (NUMERIC without exponent);
   * getInt and getLong read NULL as 0, booleans as 1 or 0, and text as its number (0 when it is
   * none).
   */
  private static class RowCursor implements Cursor {
    private final String[] columnNames;
    
    private final List<Object[]> rows;
    
    /**
     * -1 is before the first row; rows.size() is past the last.
     */
    private int position = -1;
    
    RowCursor(String[] columnNames, List<Object[]> rows) {
      this.columnNames = columnNames;
      this.rows = rows;
    }
    
    @Override
    public boolean moveToFirst() {
      // Set to 0 even with no rows; reading a value then throws, which is why callers check the
      // return value.
      position = 0;
      return !rows.isEmpty();
    }
    
    @Override
    public boolean moveToNext() {
      // Stops at rows.size(), so further calls past the end keep returning false. From -1 the
      // first call lands on row 0, so a while(moveToNext()) loop on a fresh cursor sees every row.
      if (position < rows.size()) {
        position++;
      }
      return position < rows.size();
    }
    
    @Override
    public boolean isLast() {
      // True only on the last row; false before the first row and past the end.
      return !rows.isEmpty() && position == rows.size() - 1;
    }
    
    @Override
    public int getCount() {
      return rows.size();
    }
    
    /**
     * Throws IndexOutOfBoundsException when the cursor is not on a row.
     */
    private Object value(int columnIndex) {
      if (position < 0 || position >= rows.size()) {
        throw new IndexOutOfBoundsException("cursor position " + position + " of " + rows.size());
      }
      // A column index outside the row throws ArrayIndexOutOfBoundsException.
      return rows.get(position)[columnIndex];
    }
    
    @Override
    public String getString(int columnIndex) {
      Object value = value(columnIndex);
      if (value == null) {
        return null;
      }
      if (value instanceof BigDecimal) {
        // Example: a NUMERIC 1E+3 reads as "1000", not "1E+3".
        return ((BigDecimal)value).toPlainString();
      }
      return value.toString();
    }
    
    @Override
    public int getInt(int columnIndex) {
      // Narrows from long, so 5000000000 gives 705032704.
      return (int)getLong(columnIndex);
    }
    
    @Override
    public long getLong(int columnIndex) {
      Object value = value(columnIndex);
      if (value == null) {
        return 0;
      }
      if (value instanceof Number) {
        // A decimal number is truncated: 3.9 reads as 3.
        return ((Number)value).longValue();
      }
      if (value instanceof Boolean) {
        return (Boolean)value ? 1 : 0;
      }
      try {
        // Example: " 42 " reads as 42 and "3.9" as 3; "abc" throws NumberFormatException and reads
        // as 0.
        return new BigDecimal(value.toString().trim()).longValue();
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    
    @Override
    public int getColumnIndexOrThrow(String columnName) {
      for (int i = 0; i < columnNames.length; i++) {
        // Compared ignoring case because labels can come back in another case than the DAO writes
        // them, such as upper case for unquoted names.
        if (columnNames[i].equalsIgnoreCase(columnName)) {
          return i;
        }
      }
      throw new IllegalArgumentException("column '" + columnName + "' does not exist");
    }
    
    /**
     * Nothing to release: the rows are already read and the statement closed.
     */
    @Override
    public void close() {
      
    }
  }
}
