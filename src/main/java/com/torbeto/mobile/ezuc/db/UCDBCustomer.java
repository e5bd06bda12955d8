/*
 * Stores and reads customer records in one SQLite table, with static helpers that map LiteCustomer
 * fields to columns. createCustomerTable builds the table, and every other method reads or writes
 * it, so it must run first. Each of the other methods gets the helper from UCDBHelper.getDB(ctx)
 * and locks on it. It then opens the database, runs one insert, update, query or delete, and
 * closes the cursor and database in a finally block. Updates find rows by account, and reads find
 * them by account or id, building a LiteCustomer through setCustomerValue.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.util.ApiVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All members are static and the only field is the table name, so callers share state only through
 * the database and the lock on the helper instance.
 */
public class UCDBCustomer extends UCDBBase {
    
    public static final String TABLE_CUSTOMER = "Customer";
	
	/**
	 * Drops any existing table first, so calling this discards every stored customer. The new
	 * table has no primary key or unique constraint, so nothing stops two rows from having the
	 * same account.
	 */
	public static void createCustomerTable (SQLiteDatabase db) {
        Log.d(UCDBHelper.class.getSimpleName(), "createCustomerTable....");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOMER);
        
        //fields
        StringBuilder sb = new StringBuilder();
        // Only sessionClose and transferred have a default of 0; every other column is left null
        // when an insert omits it.
        sb.append("CREATE TABLE ")
        .append(TABLE_CUSTOMER)
        .append("(")
        .append("id").append(" NUMERIC,")
        .append("openId").append(" LONGVARCHAR,")
        .append("servCode").append(" LONGVARCHAR,")
        .append("servName").append(" LONGVARCHAR,")
        .append("nickname").append(" LONGVARCHAR,")
        .append("sex").append(" INTEGER,")
        .append("city").append(" LONGVARCHAR,")
        .append("country").append(" LONGVARCHAR,")
        .append("province").append(" LONGVARCHAR,")
        .append("language").append(" LONGVARCHAR,")
        .append("personalPhoto").append(" INTEGER,")
        .append("personalPhotoTime").append(" NUMERIC,")
        .append("account").append(" LONGVARCHAR,")
        .append("createTime").append(" LONGVARCHAR,")
        .append("lastUpdateTime").append(" LONGVARCHAR,")
        .append("lastAccessTime").append(" LONGVARCHAR,")
        .append("status").append(" INTEGER,")
        .append("type").append(" INTEGER,")
        .append("level").append(" INTEGER,")
        .append("expireTime").append(" NUMERIC,")
        .append("name").append(" LONGVARCHAR,")
        .append("email").append(" LONGVARCHAR,")
        .append("mobile").append(" LONGVARCHAR,")
        .append("sessionId").append(" LONGVARCHAR,")
        .append("sessionClose").append(" INTEGER DEFAULT 0,")
        .append("transferred").append(" INTEGER DEFAULT 0,")
        .append("assigner").append(" LONGVARCHAR")
        .append(")");

        //create
        db.execSQL(sb.toString());
	}
	
	 /**
	  * Inserts a partial row holding only account, expireTime, sessionId and transferred, with no
	  * check for an existing row, so calling it for a stored account adds a second row. Unlike
	  * addCustomer, level is not set here, so it stays null rather than 5.
	  */
	 public static void addCustomerTemp(final Context ctx, final String account, final Long localExpiredTime, final String sessionId, final boolean isTransfferd) {
		 _log(UCDBCustomer.class.getSimpleName(), "addCustomerTemp...." + account);
	        final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
	        synchronized (dbHelper) {
	            SQLiteDatabase db = null;
	            try {
	                db = dbHelper.getWritableDatabase();
	                
	                ContentValues values = new ContentValues();
	                values.put("account", account);
	                values.put("expireTime", localExpiredTime);
	                values.put("sessionId", sessionId);
	                // Booleans are stored as 1 or 0; setCustomerValue reads any non-zero value
	                // back as true.
	                values.put("transferred", isTransfferd ? 1 : 0);
	                db.insert(TABLE_CUSTOMER, null, values);
	                
	            } finally {
	                closeDb(db);
	            }
	        }
	    }

	/**
	 * Always inserts a new row holding every column, even when the account is already stored.
	 * Later updates keyed on account then change all matching rows.
	 */
	public static void addCustomer(final Context ctx, final LiteCustomer cust) {
		_log(UCDBCustomer.class.getSimpleName(), "addCustomer...." + cust.getAccount());
		final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);

		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("id", cust.getId());
				values.put("openId", cust.getOpenId());
				values.put("servCode", cust.getServCode());
				values.put("servName", cust.getServName());
				values.put("nickname", cust.getNickname());
				values.put("sex", cust.getSex());
				values.put("city", cust.getCity());
				values.put("country", cust.getCountry());
				values.put("province", cust.getProvince());
                values.put("language", cust.getLanguage());
                values.put("personalPhoto", cust.isPersonalPhoto() ? 1 : 0);
                values.put("personalPhotoTime", cust.getPersonalPhotoTime());
                values.put("createTime", cust.getCreateTime());
                values.put("lastUpdateTime", cust.getLastUpdateTime());
                values.put("lastAccessTime", cust.getLastAccessTime());
                values.put("status", cust.getStatus());
                values.put("type", cust.getType());
                // Any level of zero or below is stored as 5. For example, a level of 0 or -1
                // becomes 5, while 3 stays 3.
                values.put("level", cust.getLevel() <= 0 ? 5 : cust.getLevel());
                values.put("name", cust.getName());
                values.put("email", cust.getEmail());
                values.put("mobile", cust.getMobile());
                values.put("account", cust.getAccount());
                values.put("sessionId", cust.getSessionId());
                values.put("sessionClose", cust.isSessionClose() ? 1 : 0);
                values.put("transferred", cust.isTransferred() ? 1 : 0);
                values.put("expireTime", cust.getExpireTime());
                values.put("assigner", cust.getAssigner());

				db.insert(TABLE_CUSTOMER, null, values);

			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Rewrites the stored row or rows whose account equals cust.getAccount(). The account column
	 * itself is not in the values, so it never changes here.
	 */
	public static void updateCustomer(final Context ctx, final LiteCustomer cust) {
		_log(UCDBCustomer.class.getSimpleName(), "updateCustomer...." + cust.getAccount());
		final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);

		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("id", cust.getId());
				values.put("openId", cust.getOpenId());
				values.put("servCode", cust.getServCode());
				values.put("servName", cust.getServName());
				values.put("nickname", cust.getNickname());
				values.put("sex", cust.getSex());
				values.put("city", cust.getCity());
				values.put("country", cust.getCountry());
				values.put("province", cust.getProvince());
                values.put("language", cust.getLanguage());
                values.put("personalPhoto", cust.isPersonalPhoto() ? 1 : 0);
                values.put("personalPhotoTime", cust.getPersonalPhotoTime());
                values.put("createTime", cust.getCreateTime());
                values.put("lastUpdateTime", cust.getLastUpdateTime());
                values.put("lastAccessTime", cust.getLastAccessTime());
                values.put("status", cust.getStatus());
                values.put("type", cust.getType());
                values.put("level", cust.getLevel() <= 0 ? 5 : cust.getLevel());
				values.put("name", cust.getName());
				values.put("email", cust.getEmail());
				values.put("mobile", cust.getMobile());
				
				// When ApiVersion.isApi7Later() is false, these five session columns are left out
				// of the update and keep whatever the row already held.
				if (ApiVersion.isApi7Later()) {
					values.put("sessionId", cust.getSessionId());
					values.put("sessionClose", cust.isSessionClose() ? 1 : 0);
					values.put("transferred", cust.isTransferred() ? 1 : 0);
					values.put("expireTime", cust.getExpireTime());
					values.put("assigner", cust.getAssigner());
				}

				// If no row has this account, the update changes nothing and no row is inserted,
				// so a customer must first be added with addCustomer or addCustomerTemp.
				db.update(TABLE_CUSTOMER, values, "account = ?", new String[] { String.valueOf(cust.getAccount()) });

			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Returns null, not an empty set, when the table has no rows, so callers must check for null.
	 * Duplicate accounts collapse into one entry in the set.
	 */
	public static Set<String> getCustomerAccounts(Context ctx) {
		_log(UCDBCustomer.class.getSimpleName(), "getCustomerAccounts....");
		final Set<String> accounts = new HashSet<String>();

		final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				cursor = db.query(TABLE_CUSTOMER, new String[] { "account" }, null, null, null, null, null, null);
				// moveToFirst fails on an empty result, which is the case that returns null.
				if ((cursor == null) || (!cursor.moveToFirst())) {
					return null;
				}
				// A do-while is used because moveToFirst has already placed the cursor on the
				// first row, which must be read before advancing.
				do {
					accounts.add(cursor.getString(0));
				} while (cursor.moveToNext());
				return accounts;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}

	}
	
	/**
	 * Same pattern as getCustomerAccounts, but for the id column: it returns null for an empty
	 * table, and the HashSet keeps one entry per distinct id.
	 */
	public static Set<Long> getCustomerIds(Context ctx) {
        _log(UCDBCustomer.class.getSimpleName(), "getCustomerIds....");
        final Set<Long> accounts = new HashSet<Long>();

        final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dbHelper.getReadableDatabase();
                cursor = db.query(TABLE_CUSTOMER, new String[] { "id" }, null, null, null, null, null, null);
                if ((cursor == null) || (!cursor.moveToFirst())) {
                    return null;
                }
                do {
                    accounts.add(cursor.getLong(0));
                } while (cursor.moveToNext());
                return accounts;
            } finally {
                closeCursor(cursor);
                closeDb(db);
            }
        }

    }

    /**
     * Reads the row purely by position, so index 0 must be nickname, 17 must be id, 24 must be
     * assigner, and so on. getCustomer and getCustomerById both pass
     * CustomerDBConst.customerSelectColumns, so that array's order must match these indexes.
     * Inserting a column anywhere in it shifts every later field.
     */
    public static void setCustomerValue(Cursor cursor, LiteCustomer customer) {
        customer.setNickname(cursor.getString(0));
        customer.setSex(cursor.getInt(1));
        customer.setCity(cursor.getString(2));
        customer.setCountry(cursor.getString(3));
        customer.setProvince(cursor.getString(4));
        customer.setLanguage(cursor.getString(5));
        customer.setPersonalPhoto(cursor.getInt(6) != 0);
        customer.setPersonalPhotoTime(cursor.getLong(7));
        customer.setAccount(cursor.getString(8));
        customer.setCreateTime(cursor.getString(9));
        customer.setLastUpdateTime(cursor.getString(10));
        customer.setLastAccessTime(cursor.getString(11));
        customer.setStatus(cursor.getInt(12));
        customer.setType(cursor.getInt(13));
        customer.setServName(cursor.getString(14));
        customer.setLevel(cursor.getInt(15));
        customer.setExpireTime(cursor.getLong(16));
        customer.setId(cursor.getLong(17));
        customer.setName(cursor.getString(18));
        customer.setEmail(cursor.getString(19));
        customer.setMobile(cursor.getString(20));
        customer.setSessionId(cursor.getString(21));
        customer.setSessionClose(cursor.getInt(22) != 0);
        customer.setTransferred(cursor.getInt(23) != 0);
        customer.setAssigner(cursor.getString(24));
    }
    
	 /**
	  * Returns null when no row has this account. When duplicates exist, it builds the customer
	  * from the first returned row only.
	  */
	 public static LiteCustomer getCustomer(final Context ctx, final String account) {
		 _log(UCDBCustomer.class.getSimpleName(), "getCustomer...." + account);
	        final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
	        synchronized (dbHelper) {
	            SQLiteDatabase db = null;
	            Cursor cursor = null;
	            try {
	                db = dbHelper.getReadableDatabase();
	                cursor = db.query(TABLE_CUSTOMER, CustomerDBConst.customerSelectColumns, "account=?", new String[] { account }, null, null, null, null);

	                if ((cursor == null) || (!cursor.moveToFirst())) {
	                    return null;
	                }

	                LiteCustomer customer = new LiteCustomer();
	                setCustomerValue(cursor, customer);

	                return customer;

	            } finally {
	                closeCursor(cursor);
	                closeDb(db);
	            }
	        }
	    }

	 /**
	  * Works like getCustomer but matches on the id column, with the id passed as a string
	  * argument.
	  */
	 public static LiteCustomer getCustomerById(final Context ctx, final String id) {
         _log(UCDBCustomer.class.getSimpleName(), "getCustomerById...." + id);
         final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
         synchronized (dbHelper) {
             SQLiteDatabase db = null;
             Cursor cursor = null;
             try {
                 db = dbHelper.getReadableDatabase();
                 cursor = db.query(TABLE_CUSTOMER, CustomerDBConst.customerSelectColumns, "id=?", new String[] { id }, null, null, null, null);

                 if ((cursor == null) || (!cursor.moveToFirst())) {
                     return null;
                 }

                 LiteCustomer customer = new LiteCustomer();
                 setCustomerValue(cursor, customer);

                 return customer;

             } finally {
                 closeCursor(cursor);
                 closeDb(db);
             }
         }
     }
	 
	 /**
	  * Stores level exactly as given; unlike addCustomer and updateCustomerStatusInfo, a level of
	  * 0 or below is not replaced with 5. A null account becomes the text "null" through
	  * String.valueOf, so it matches only rows with that literal account.
	  */
	 public static void updateCustomerLevel(final Context ctx, final String account, final int level) {
	        _log(UCDBCustomer.class.getSimpleName(), "updateCustomerLevel....");
	        final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
	        synchronized (dbHelper) {
	            SQLiteDatabase db = null;
	            try {
	                db = dbHelper.getWritableDatabase();
	                ContentValues values = new ContentValues();
	                values.put("level", level);

	                db.update(TABLE_CUSTOMER, values, "account = ?", new String[] { String.valueOf(account) });
	            } finally {
	                closeDb(db);
	            }
	        }
	    }
	 
	 /**
	  * Writes the int unchanged. Readers treat any non-zero value as closed, so 1 and 0 match what
	  * the boolean-based methods store.
	  */
	 public static void updateCustomerSessionClose(final Context ctx, final String account, final int isClose) {
	        _log(UCDBCustomer.class.getSimpleName(), "updateCustomerLevel....");
	        final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
	        synchronized (dbHelper) {
	            SQLiteDatabase db = null;
	            try {
	                db = dbHelper.getWritableDatabase();
	                ContentValues values = new ContentValues();
	                values.put("sessionClose", isClose);

	                db.update(TABLE_CUSTOMER, values, "account = ?", new String[] { String.valueOf(account) });
	            } finally {
	                closeDb(db);
	            }
	        }
	    }
	 
	    /**
	     * Writes only expireTime, sessionId and transferred, leaving sessionClose, assigner, level
	     * and status as they were.
	     */
	    public static void updateCustomerStatusInfoOld(final Context ctx, final String account, final Long localExpiredTime, final String sessionId, final boolean isTransfferd) {
	        _log(UCDBCustomer.class.getSimpleName(), "updateCustomerStatusInfoOld....");
	        final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
	        synchronized (dbHelper) {
	            SQLiteDatabase db = null;
	            try {
	                db = dbHelper.getWritableDatabase();
	                ContentValues values = new ContentValues();
	                values.put("expireTime", localExpiredTime);
	                values.put("sessionId", sessionId);
	                values.put("transferred", isTransfferd ? 1 : 0);

	                db.update(TABLE_CUSTOMER, values, "account = ?", new String[] { String.valueOf(account) });
	            } finally {
	                closeDb(db);
	            }
	        }
	    }
	 
	 
	    /**
	     * Updates the session and status columns of every row with this account in a single update
	     * statement.
	     */
	    public static void updateCustomerStatusInfo(final Context ctx, final String account, final Long localExpiredTime, final String sessionId, final boolean isTransfferd, final boolean isSessionClose, final String assigner, final int level, final int status, final String nickName) {
	        _log(UCDBCustomer.class.getSimpleName(), "updateCustomerStatusInfo....");
	        final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
	        synchronized (dbHelper) {
	            SQLiteDatabase db = null;
	            try {
	                db = dbHelper.getWritableDatabase();
	                ContentValues values = new ContentValues();
	                values.put("expireTime", localExpiredTime);
	                values.put("sessionId", sessionId);
	                values.put("transferred", isTransfferd ? 1 : 0);
	                values.put("sessionClose", isSessionClose ? 1 : 0);
	                values.put("assigner", assigner);
	                // Applies the same level rule as addCustomer: 0 or -1 becomes 5.
	                values.put("level", level <= 0 ? 5 : level);
	                values.put("status", status);
	                // A null nickName leaves the stored nickname as it is instead of clearing it.
	                if (nickName != null) values.put("nickname", nickName);

	                db.update(TABLE_CUSTOMER, values, "account = ?", new String[] { String.valueOf(account) });
	            } finally {
	                closeDb(db);
	            }
	        }
	    }
	 
	    /**
	     * Changes only sessionId; every other column of the matching rows is left alone.
	     */
	    public static void updateCustomerSessionId(final Context ctx, final String account, final String sessionId) {
            _log(UCDBCustomer.class.getSimpleName(), "updateCustomerSessionId....");
            final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
            synchronized (dbHelper) {
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("sessionId", sessionId);

                    db.update(TABLE_CUSTOMER, values, "account = ?", new String[] { String.valueOf(account) });
                } finally {
                    closeDb(db);
                }
            }
        }

	/**
	 * Finds accounts whose nickname contains searchKey, ignoring case, and turns each account into
	 * one or two address strings. Returns an empty list, never null, when nothing matches.
	 */
	public static List<String> findCustomerIds(Context ctx, String searchKey) {
		_log(UCDBCustomer.class.getSimpleName(), "findCustomerIds...." + searchKey);
		final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();

				List<String> custIdList = new ArrayList<String>();
				
				// Grouped by account, so each matching account yields one row and count is the
				// number of its matching rows. With no match, no row is returned.
				StringBuilder selectSb = new StringBuilder(" SELECT account, COUNT(*) ");
				
				StringBuilder conditionSb = new StringBuilder(" WHERE ");
				
				// The key is trimmed and upper-cased only when TextUtils.isNotBlank accepts it.
				// Because nickname is also upper-cased in the query, the match ignores case.
				if (TextUtils.isNotBlank(searchKey)) {
					searchKey = searchKey.trim().toUpperCase();
				}
				
                // Because the key sits inside a LIKE pattern, any % or _ typed into it act as
                // wildcards.
                conditionSb.append("UPPER(nickname) like ?");

				StringBuilder querySb = selectSb.append(" FROM ").append(TABLE_CUSTOMER).append(conditionSb).append(" GROUP BY account");

				// The key is wrapped in % on both sides, so it matches anywhere in the nickname.
				// For example, " ann " becomes "%ANN%", which matches the nickname "Joanna".
				cursor = db.rawQuery(querySb.toString(), new String[]{"%" + searchKey + "%"});

				if ((cursor != null) && (cursor.moveToFirst())) {
					do {
						String account = cursor.getString(0);
                        int count = cursor.getInt(1);

                        // Skips any row that has no matching customers.
                        if (count > 0) {
                            // Under isApi5Later, every account gets the first suffix. Accounts
                            // starting with "wechat_" also get the second suffix, so "wechat_42"
                            // yields two entries. Otherwise, each account gets only the second
                            // suffix.
                            if (ApiVersion.isApi5Later()) {
                                custIdList.add(account + "@social.chat-vendor.example");
                                if (account.startsWith("wechat_")) {
                                    // for wechat
                                    custIdList.add(account + "@chat-vendor.example");
                                }
                            } else {
                                custIdList.add(account + "@chat-vendor.example");
                            }
                        }
					} while (cursor.moveToNext());
				}
				return custIdList;
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}

	/**
	 * Passes no where clause or arguments, so every customer row is targeted while the table
	 * itself stays in place.
	 */
	public static void deleteAllCustomerData(final Context ctx) {
		_log(UCDBCustomer.class.getSimpleName(), "deleteAllCustomerData....");
		final UCDBHelper dbHelper = UCDBHelper.getDB(ctx);
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();
				db.delete(TABLE_CUSTOMER, null, null);
			} finally {
				closeDb(db);
			}
		}
	}
    
}
