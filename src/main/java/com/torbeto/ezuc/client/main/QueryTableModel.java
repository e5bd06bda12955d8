/*
 * Keeps a query result as an array of column labels and a list of row arrays. setQuery replaces
 * both together under the object's lock, and the synchronized getters read them under that same
 * lock, so JTable calls always see a matching pair.
 */
package com.torbeto.ezuc.client.main;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of one query result for DatabaseFrame. setQuery copies every row and closes the
 * result set; it fires nothing, so the caller fires the change on the event thread once the copy
 * is done.
 */
public class QueryTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Empty until the first setQuery, so a table shown before any query has zero columns and zero
	 * rows.
	 */
	private String[] columnNames = new String[0];
	private List<Object[]> rows = new ArrayList<Object[]>();

	public QueryTableModel() {
		super();
	}

	/**
	 * The new columns and rows are built first and swapped in together, so a paint that runs
	 * meanwhile sees either the old result or the new one.
	 */
	public void setQuery(ResultSet rs) throws SQLException {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
			String[] names = new String[columnCount];
			for (int i = 0; i < columnCount; i++) {
				// JDBC columns are numbered from 1, so index i reads column i + 1. The label is
				// used, which is the AS alias when the query gives one.
				names[i] = meta.getColumnLabel(i + 1);
			}
			List<Object[]> newRows = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					row[i] = rs.getObject(i + 1);
				}
				newRows.add(row);
			}
			synchronized (this) {
				columnNames = names;
				rows = newRows;
			}
		} finally {
			// The result set is closed even when reading fails, and the old columns and rows then
			// stay in place.
			rs.close();
		}
	}

	@Override
	public synchronized String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public synchronized int getRowCount() {
		return rows.size();
	}

	@Override
	public synchronized int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public synchronized Object getValueAt(int rowIndex, int columnIndex) {
		return rows.get(rowIndex)[columnIndex];
	}
}
