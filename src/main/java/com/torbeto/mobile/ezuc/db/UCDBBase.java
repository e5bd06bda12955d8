/*
 * Provides static helpers for database classes. Two close cursors and databases while logging
 * failures rather than throwing, and the rest build comma-separated SQL fragments for IN lists and
 * select lists. String values are quoted, with embedded quotes doubled.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Subclasses reach these helpers as protected statics; the class holds no state of its own.
 */
public abstract class UCDBBase {

    protected static void _log(String tag, String string) {
    }

    /**
     * A null cursor is ignored, and any Throwable from close is logged and swallowed.
     */
    protected static void closeCursor(Cursor cursor) {

        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            Log.e(UCDBBase.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
        }
    }

    /**
     * For a writable handle the transaction is ended before closing, so callers are expected to
     * have begun one. If endTransaction throws, the catch skips close and only logs the error.
     */
    protected static void closeDb(SQLiteDatabase db) {

        try {
            if (db != null) {
                if (!db.isReadonly()) {
                    db.endTransaction();
                }

                db.close();
            }
        } catch (Throwable t) {
            Log.e(UCDBBase.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
        }
    }

    /**
     * [3, 7] becomes "3,7". A null or empty array gives "", not "NULL" as the jids helpers return.
     */
    protected static String prepareInSql(int[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null && data.length != 0) {
            for (int i : data) {
                builder.append(i);
                builder.append(",");
            }
        }
        // Removes the trailing comma that the loop adds after each value.
        if (builder.length() > 0) {
            int length = builder.length();
            builder.delete(length - 1, length);
        }
        return builder.toString();
    }

    /**
     * {"a", "o'k"} becomes "'a','o''k'". The order follows the set's iteration.
     */
    protected static String prepareInSql(Set<String> data) {
        StringBuilder builder = new StringBuilder();
        if (data != null && data.size() > 0) {
            for (String i : data) {
                builder.append("'");
                // escape quotes so a value cannot break out of the SQL literal
                builder.append(String.valueOf(i).replace("'", "''"));
                builder.append("'");
                builder.append(",");
            }
        }
        if (builder.length() > 0) {
            int length = builder.length();
            builder.delete(length - 1, length);
        }
        return builder.toString();
    }

    /**
     * The same quoting and joining as the Set version, but in list order, and duplicates are kept.
     */
    protected static String prepareInSql(List<String> data) {
        StringBuilder builder = new StringBuilder();
        if (data != null && data.size() > 0) {
            for (String i : data) {
                builder.append("'");
                // escape quotes so a value cannot break out of the SQL literal
                builder.append(String.valueOf(i).replace("'", "''"));
                builder.append("'");
                builder.append(",");
            }
        }
        if (builder.length() > 0) {
            int length = builder.length();
            builder.delete(length - 1, length);
        }
        return builder.toString();
    }

    /**
     * Appends to the caller's builder: prefix "t." with [id, name] adds "t.id,t.name". A null or
     * empty array appends nothing.
     */
    protected static void setSelectionCloumns(StringBuilder builder, String[] cloumns, String prefix) {
        if (cloumns != null && cloumns.length > 0) {
            for (String col : cloumns) {
                builder.append(prefix);
                builder.append(col);
                builder.append(",");
            }

            builder.delete(builder.length() - 1, builder.length());
        }
    }

    /**
     * True for null, "" and whitespace-only strings such as "  ".
     */
    protected static boolean isBlank(String data) {
		return data == null || "".equals(data.trim());
	}
	
	/**
	 * Returns "NULL" when the input is empty, so "IN (NULL)" stays valid SQL and matches no rows.
	 * [1, 2] becomes "1,2".
	 */
	protected static String jidsLongToQueryStr(Collection<Long> jidList) {
		
		if(jidList == null || jidList.size() == 0) {
			return "NULL";
		}		
		
		StringBuffer jids = new StringBuffer();
		int i = 0;
		for(Long jid : jidList) {
			if(i != 0) {
				jids.append(",");
			}
			
			jids.append(jid);
			i++;
		}
		
		return jids.toString();
	}
	
	/**
	 * Quotes each id and doubles embedded quotes: ["a", "b"] becomes "'a','b'". It returns "NULL"
	 * when the input is empty.
	 */
	protected static String jidsStrToQueryStr(Collection<String> jidList) {
		
		if(jidList == null || jidList.size() == 0) {
			return "NULL";
		}		
		
		StringBuffer jids = new StringBuffer();
		int i = 0;
		for(String jid : jidList) {
			if(i != 0) {
				jids.append(",");
			}
			
			// escape quotes so a value cannot break out of the SQL literal
			jids.append("'"+String.valueOf(jid).replace("'", "''")+"'");
			i++;
		}
		
		return jids.toString();
	}
	
	/**
	 * Unquoted join of the integers, for example {4, 9} becomes "4,9" in the set's iteration
	 * order. It returns "NULL" when the input is empty.
	 */
	protected static String jidsIntegerToQueryStr(Set<Integer> jidList) {
		
		if(jidList == null || jidList.size() == 0) {
			return "NULL";
		}		
		
		StringBuffer jids = new StringBuffer();
		int i = 0;
		for(Integer jid : jidList) {
			if(i != 0) {
				jids.append(",");
			}
			
			jids.append(jid);
			i++;
		}
		
		return jids.toString();
	}
}
