/*
 * Keeps bulletins in two SQLite tables, one row per bulletin and one row per attachment, and reads
 * them back as LiteBulletinHeader, LiteBulletinDetail and LiteBulletinAttachment objects.
 * createBulletinTable builds both tables and must run before any other method, since the rest
 * assume the tables exist. Every other method gets the shared UCDBHelper for the context, locks on
 * it so database work from different threads runs one at a time, opens the database, and releases
 * its cursors and the database in a finally block. A bulletin arrives first as a header with
 * detailLoad 0; saveBulletinDetails later fills in its body, sets detailLoad to 1 and replaces its
 * attachment rows. The two tables are linked only by the shared id column, so deletes must clear
 * both.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UCDBBulletin extends UCDBBase {

	/**
	 * Table of bulletins, one row per id; header columns come from addBulletinHeader and the body
	 * columns from saveBulletinDetails.
	 */
	public static final String TABLE_BULLETIN = "Bulletin";
	/**
	 * Table of attachments; each row carries the id of its bulletin plus its attachmentIndex
	 * within that bulletin.
	 */
	public static final String TABLE_BULLETIN_ATTACHMENT = "BulletinAttachment";
	
	/**
	 * Takes an open database rather than a Context, so it can run inside the helper's own setup
	 * without taking the helper lock.
	 */
	public static void createBulletinTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// Bulletin table
		sql.append("CREATE TABLE ");
		sql.append(TABLE_BULLETIN);
		sql.append("(");
		sql.append("id");
		// id is the primary key, so a second insert with the same id is refused by the database
		// instead of creating a duplicate row.
		sql.append(" NUMERIC PRIMARY KEY,");
		sql.append("typeName");
		sql.append(" LONGVARCHAR,");
		sql.append("subject");
		sql.append(" LONGVARCHAR,");
		sql.append("summary");
		sql.append(" LONGVARCHAR,");
		sql.append("content");
		sql.append(" LONGVARCHAR,");
		sql.append("timestamp");
		sql.append(" NUMERIC,");
		sql.append("read");
		sql.append(" INTEGER,");
		sql.append("mark");
		sql.append(" INTEGER,");
		// detailLoad is a 0/1 flag: 0 while only the header is stored, 1 once saveBulletinDetails
		// has written content and attachments.
		sql.append("detailLoad");
		sql.append(" INTEGER,");
		sql.append("readCount");
		sql.append(" INTEGER,");
		sql.append("subjectPhotoUrl");
		sql.append(" LONGVARCHAR");
		sql.append(")");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// Bulletin Attachment table
		sql.append("CREATE TABLE ");
		sql.append(TABLE_BULLETIN_ATTACHMENT);
		sql.append("(");
		sql.append("id");
		// No primary key or foreign key here, so the table does not stop duplicate (id,
		// attachmentIndex) pairs by itself; saveBulletinDetails clears a bulletin's rows before
		// writing new ones.
		sql.append(" NUMERIC,");
		sql.append("attachmentIndex");
		sql.append(" INTEGER,");
		sql.append("attachmentName");
		sql.append(" LONGVARCHAR,");
		sql.append("attachmentUrl");
		sql.append(" LONGVARCHAR,");
		sql.append("attachmentSize");
		sql.append(" NUMERIC");
		sql.append(")");
		db.execSQL(sql.toString());
	}

	/**
	 * Inserts a new header row; content, readCount and subjectPhotoUrl stay empty until
	 * saveBulletinDetails runs. Because id is the primary key, an id that is already stored does
	 * not get a second row; existBulletinById lets callers choose between this and
	 * updateBulletinHeader.
	 */
	public static void addBulletinHeader(Context ctx, LiteBulletinHeader bulletinHeader) {
		_log(UCDBBulletin.class.getSimpleName(), "addBulletinHeader...." + bulletinHeader);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("id", bulletinHeader.getId());
				values.put("typeName", bulletinHeader.getTypeName());
				values.put("subject", bulletinHeader.getSubject());
				values.put("summary", bulletinHeader.getSummary());
				// The header's start value is what later sorts the lists, through the timestamp
				// column.
				values.put("timestamp", bulletinHeader.getStart());
				// Booleans are stored as 1/0 so that countBulletinUnread and the unread and marked
				// orderings can compare them as integers.
				values.put("read", bulletinHeader.isRead() ? 1 : 0);
				values.put("mark", bulletinHeader.isMark() ? 1 : 0);
				// Marks the row as header-only so getBulletinListNotFullloaded returns it until
				// its details are saved.
				values.put("detailLoad", 0);
				db.insert(TABLE_BULLETIN, null, values);
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Overwrites only the header columns of the row with the same id; detailLoad, content,
	 * readCount and photo are not in the values, so details already stored survive a header
	 * refresh. No row is created when the id is missing.
	 */
	public static void updateBulletinHeader(Context ctx, LiteBulletinHeader bulletinHeader) {
		_log(UCDBBulletin.class.getSimpleName(), "updateBulletinHeader...." + bulletinHeader);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("id", bulletinHeader.getId());
				values.put("typeName", bulletinHeader.getTypeName());
				values.put("subject", bulletinHeader.getSubject());
				values.put("summary", bulletinHeader.getSummary());
				values.put("timestamp", bulletinHeader.getStart());
				values.put("read", bulletinHeader.isRead() ? 1 : 0);
				values.put("mark", bulletinHeader.isMark() ? 1 : 0);
				db.update(TABLE_BULLETIN, values, "id = ?",
						new String[] { String.valueOf(bulletinHeader.getId()) });
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Counts rows whose id matches, so the result is true when one matching row exists.
	 */
	public static boolean existBulletinById(Context ctx, long bulletinId) {
		_log(UCDBBulletin.class.getSimpleName(), "existBulletinById...." + bulletinId);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getReadableDatabase();
				long count = DatabaseUtils.queryNumEntries(db, TABLE_BULLETIN, "id=?",
						new String[] { String.valueOf(bulletinId) });
				return count > 0;
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Returns true only when the row exists and its detailLoad is non-zero; a missing row or a
	 * header-only row both give false.
	 */
	public static boolean isBulletinLoadedById(Context ctx, long bulletinId) {
		_log(UCDBBulletin.class.getSimpleName(), "isBulletinLoadedById...." + bulletinId);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				cursor = db.query(TABLE_BULLETIN, new String[] { "detailLoad" },
						"id=?", new String[] { String.valueOf(bulletinId) }, null, null,
						null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int load = cursor.getInt(0);
					if (load != 0) {
						return true;
					}
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}

		}
		return false;
	}

	/**
	 * Reads the header columns for one id and returns null when no row matches.
	 */
	public static LiteBulletinHeader getBulletinHeader(Context ctx, long bulletinId) {
		_log(UCDBBulletin.class.getSimpleName(), "getBulletinHeader...." + bulletinId);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, "id=?",
						new String[] { String.valueOf(bulletinId) }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					LiteBulletinHeader bulletinHeader = new LiteBulletinHeader();
					BulletinDBConst.setBulletinHeaderValue(cursor, bulletinHeader);
					return bulletinHeader;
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
	 * Builds a detail object from the bulletin row, then attaches every attachment row with the
	 * same id. Returns null when the bulletin row is missing, without querying attachments. A
	 * bulletin with no attachments still gets an empty list, never null.
	 */
	public static LiteBulletinDetail getBulletinDetail(Context ctx, long bulletinId) {
		_log(UCDBBulletin.class.getSimpleName(), "getBulletinDetail...." + bulletinId);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			Cursor cursor2 = null;
			try {
				db = helper.getReadableDatabase();
				cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinSelectColumns, "id=?",
						new String[] { String.valueOf(bulletinId) }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					LiteBulletinDetail bulletin = new LiteBulletinDetail();
					BulletinDBConst.setBulletinDetailValue(cursor, bulletin);
					
					ArrayList<LiteBulletinAttachment> list = new ArrayList<LiteBulletinAttachment>();
					// The second query runs on the same open database, inside the same lock, so
					// the bulletin and its attachments are read together.
					cursor2 = db.query(TABLE_BULLETIN_ATTACHMENT, BulletinDBConst.bulletinAttachmentSelectColumns, "id=?",
						new String[] { String.valueOf(bulletinId) }, null, null, null, null);
					if (cursor2 != null && cursor2.moveToFirst()) {
						do {
							LiteBulletinAttachment bulletinAtt = new LiteBulletinAttachment();
							BulletinDBConst.setBulletinAttachmentValue(cursor2, bulletinAtt);
							list.add(bulletinAtt);
						} while(cursor2.moveToNext());
					}
					bulletin.setFiles(list);
					return bulletin;
				} else {
					return null;
				}
			} finally {
				// The attachment cursor is released before the bulletin cursor and both before the
				// database; each close is reached even when a query throws.
				closeCursor(cursor2);
				closeCursor(cursor);
				closeDb(db);
			}

		}
	}
	
	/**
	 * Looks up one attachment by bulletin id and attachmentIndex, returning the first matching row
	 * or null.
	 */
	public static LiteBulletinAttachment getBulletinAttachment(Context ctx, long bulletinId, int index) {
		_log(UCDBBulletin.class.getSimpleName(), "getBulletinAttachment...." + bulletinId + ", " + index);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				cursor = db.query(TABLE_BULLETIN_ATTACHMENT, BulletinDBConst.bulletinAttachmentSelectColumns,
						"id=? and attachmentIndex=?", new String[] { String.valueOf(bulletinId), String.valueOf(index) }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					LiteBulletinAttachment bulletinAtt = new LiteBulletinAttachment();
					BulletinDBConst.setBulletinAttachmentValue(cursor, bulletinAtt);
					return bulletinAtt;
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
	 * Counts rows with read = 0, the value addBulletinHeader and updateBulletinHeader store for an
	 * unread bulletin; markBulletinAsReaded lowers the count by setting 1.
	 */
	public static int countBulletinUnread(Context ctx) {
		_log(UCDBBulletin.class.getSimpleName(), "countBulletinUnread....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getReadableDatabase();
				String selection = "read =?";
				String[] selectionArgs = {String.valueOf(0)};
				return (int) DatabaseUtils.queryNumEntries(db, TABLE_BULLETIN, selection, selectionArgs);
			} finally {
				closeDb(db);
			}

		}
	}

	/**
	 * Returns every header, newest timestamp first; an empty result gives an empty list, not null.
	 */
	public static List<LiteBulletinHeader> getBulletinList(Context ctx, String searchKey) {
		_log(UCDBBulletin.class.getSimpleName(), "getBulletinList....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			ArrayList<LiteBulletinHeader> bulletinHeaderList = new ArrayList<LiteBulletinHeader>();
			try {
				db = helper.getReadableDatabase();
				String orderby = " timestamp DESC";
				String selection = null;
				String[] selectionArgs = null;
				// A blank or null key skips filtering and lists all rows. Otherwise the key is
				// trimmed and upper-cased, and each column is upper-cased too, so the match
				// ignores case: a key of " news " becomes "%NEWS%" and matches a subject of
				// "Weekly News".
				if (TextUtils.isNotBlank(searchKey)) {
					searchKey = searchKey.trim().toUpperCase(Locale.US);
					// content is only set after saveBulletinDetails, so a header-only bulletin can
					// match only on subject or typeName.
					selection = "UPPER(subject) LIKE ? OR UPPER(typeName) LIKE ? OR UPPER(content) LIKE ?";
					selectionArgs = new String[] {"%" + searchKey + "%", "%" + searchKey + "%", "%" + searchKey + "%"};
				}
				cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, selection, selectionArgs,
						null, null, orderby, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						LiteBulletinHeader bulletin = new LiteBulletinHeader();
						BulletinDBConst.setBulletinHeaderValue(cursor, bulletin);
						bulletinHeaderList.add(bulletin);
					} while (cursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}

			return bulletinHeaderList;
		}
	}
	
	/**
	 * Same search as getBulletinList; read ASC puts unread rows (0) ahead of read rows (1), newest
	 * first within each group.
	 */
	public static List<LiteBulletinHeader> getBulletinListByUnread(Context ctx, String searchKey) {
		_log(UCDBBulletin.class.getSimpleName(), "getBulletinListByUnread....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			ArrayList<LiteBulletinHeader> bulletinHeaderList = new ArrayList<LiteBulletinHeader>();
			try {
				db = helper.getReadableDatabase();
				String orderby = " read ASC, timestamp DESC";
				String selection = null;
				String[] selectionArgs = null;
				if (TextUtils.isNotBlank(searchKey)) {
					searchKey = searchKey.trim().toUpperCase(Locale.US);
					selection = "UPPER(subject) LIKE ? OR UPPER(typeName) LIKE ? OR UPPER(content) LIKE ?";
					selectionArgs = new String[] {"%" + searchKey + "%", "%" + searchKey + "%", "%" + searchKey + "%"};
				}
				cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, selection, selectionArgs,
						null, null, orderby, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						LiteBulletinHeader bulletin = new LiteBulletinHeader();
						BulletinDBConst.setBulletinHeaderValue(cursor, bulletin);
						bulletinHeaderList.add(bulletin);
					} while (cursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}

			return bulletinHeaderList;
		}
	}
	
	/**
	 * Same search as getBulletinList; mark DESC puts marked rows (1) first, newest first within
	 * each group.
	 */
	public static List<LiteBulletinHeader> getBulletinListByMarked(Context ctx, String searchKey) {
		_log(UCDBBulletin.class.getSimpleName(), "getBulletinListByMarked....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			ArrayList<LiteBulletinHeader> bulletinHeaderList = new ArrayList<LiteBulletinHeader>();
			try {
				db = helper.getReadableDatabase();
				String orderby = " mark DESC, timestamp DESC";
				String selection = null;
				String[] selectionArgs = null;
				if (TextUtils.isNotBlank(searchKey)) {
					searchKey = searchKey.trim().toUpperCase(Locale.US);
					selection = "UPPER(subject) LIKE ? OR UPPER(typeName) LIKE ? OR UPPER(content) LIKE ?";
					selectionArgs = new String[] {"%" + searchKey + "%", "%" + searchKey + "%", "%" + searchKey + "%"};
				}
				cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, selection, selectionArgs,
						null, null, orderby, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						LiteBulletinHeader bulletin = new LiteBulletinHeader();
						BulletinDBConst.setBulletinHeaderValue(cursor, bulletin);
						bulletinHeaderList.add(bulletin);
					} while (cursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}

			return bulletinHeaderList;
		}
	}
	
	/**
	 * Returns the headers still at detailLoad 0, newest first: those added by addBulletinHeader
	 * and not yet completed by saveBulletinDetails.
	 */
	public static List<LiteBulletinHeader> getBulletinListNotFullloaded(Context ctx) {
		_log(UCDBBulletin.class.getSimpleName(), "getBulletinListNotFullloaded....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			ArrayList<LiteBulletinHeader> bulletinHeaderList = new ArrayList<LiteBulletinHeader>();
			try {
				db = helper.getReadableDatabase();
				String orderby = " timestamp DESC";
				cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, "detailLoad=?",
						new String[] {String.valueOf(0)}, null, null, orderby, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						LiteBulletinHeader bulletin = new LiteBulletinHeader();
						BulletinDBConst.setBulletinHeaderValue(cursor, bulletin);
						bulletinHeaderList.add(bulletin);
					} while (cursor.moveToNext());
				}
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}

			return bulletinHeaderList;
		}
	}

	/**
	 * Sets or clears the mark flag of one row; an unknown id changes nothing.
	 */
	public static void markBulletinAsMarked(Context ctx, long bulletinId, boolean isMarked) {
		_log(UCDBBulletin.class.getSimpleName(), "markBulletinAsMarked....bulletinId:" + bulletinId);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("mark", isMarked ? 1 : 0);
				db.update(TABLE_BULLETIN, values, "id = ?",
						new String[] { String.valueOf(bulletinId) });
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Sets read to 1 for one row; nothing in this class sets it back to 0 except a header update
	 * carrying isRead false.
	 */
	public static void markBulletinAsReaded(Context ctx, long bulletinId) {
		_log(UCDBBulletin.class.getSimpleName(), "markBulletinAsReaded....bulletinId:" + bulletinId);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("read", 1);
				db.update(TABLE_BULLETIN, values, "id = ?",
						new String[] { String.valueOf(bulletinId) });
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Only ever raises the stored readCount. With 5 stored, a call with 3 leaves 5 and a call with
	 * 8 writes 8. The read and the update run under the same lock, so no other caller of this
	 * class can change the value between them.
	 */
	public static void saveBulletinReadcount(Context ctx, long bulletinId, int readcount) {
		_log(UCDBBulletin.class.getSimpleName(), "saveBulletinReadcount....bulletinId:" + bulletinId + ", readcount:" + readcount);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			// Stays 0 when the id is missing, in which case any positive readcount leads to an
			// update that matches no row.
			int oldCount = 0;
			try {
				db = helper.getWritableDatabase();
				cursor = db.query(TABLE_BULLETIN, new String[] {"readCount"}, "id = ?",
						new String[] {String.valueOf(bulletinId)}, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					oldCount = cursor.getInt(0);
				}
				
				if (oldCount < readcount) {
					ContentValues values = new ContentValues();
					values.put("readCount", readcount);
					db.update(TABLE_BULLETIN, values, "id = ?",
							new String[] { String.valueOf(bulletinId) });
				}
				
			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
	}
	
	/**
	 * Writes the body of a bulletin whose header row already exists, then replaces its
	 * attachments. A null detail returns before the lock is taken.
	 */
	public static void saveBulletinDetails(Context ctx, LiteBulletinDetail bulletinDetail) {
		_log(UCDBBulletin.class.getSimpleName(), "saveBulletinDetails....bulletin:" + bulletinDetail);
		
		if (bulletinDetail == null)
			return;

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("id", bulletinDetail.getId());
				values.put("content", bulletinDetail.getContent());
				values.put("readCount", bulletinDetail.getCount());
				values.put("subjectPhotoUrl", bulletinDetail.getSubjectPhoto());
				// Setting detailLoad to 1 takes the bulletin out of getBulletinListNotFullloaded
				// and makes isBulletinLoadedById true.
				values.put("detailLoad", 1);
				db.update(TABLE_BULLETIN, values, "id = ?",
						new String[] { String.valueOf(bulletinDetail.getId()) });
				
				// Old attachment rows are removed first so that saving the same bulletin twice
				// does not leave duplicate attachments.
				db.delete(TABLE_BULLETIN_ATTACHMENT, "id = ?",
						new String[] { String.valueOf(bulletinDetail.getId()) });
				
				ArrayList<LiteBulletinAttachment> files = bulletinDetail.getFiles();
				// The null check sits in the loop condition, so a null file list just leaves the
				// bulletin with no attachments.
				for (int i = 0; files != null && i < files.size(); i++) {
					LiteBulletinAttachment file = files.get(i);
					ContentValues attValues = new ContentValues();
					attValues.put("id", bulletinDetail.getId());
					// The index stored here is the key getBulletinAttachment uses to find the row
					// later.
					attValues.put("attachmentIndex", file.getIndex());
					attValues.put("attachmentName", file.getFileName());
					attValues.put("attachmentUrl", file.getUrl());
					attValues.put("attachmentSize", file.getSize());
					db.insert(TABLE_BULLETIN_ATTACHMENT, null, attValues);
				}
				
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Deletes the bulletin row and then its attachment rows; the attachment table has no foreign
	 * key, so the second delete is needed to avoid orphaned rows.
	 */
	public static void deleteBulletin(Context ctx, long bulletinId) {
		_log(UCDBBulletin.class.getSimpleName(), "deleteBulletin...." + bulletinId);

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				db.delete(TABLE_BULLETIN, "id = ?", new String[] { String.valueOf(bulletinId) });
				db.delete(TABLE_BULLETIN_ATTACHMENT, "id = ?",
						new String[] { String.valueOf(bulletinId) });
			} finally {
				closeDb(db);
			}
		}
	}

	/**
	 * Passing null selections deletes every row in both tables while keeping the tables
	 * themselves.
	 */
	public static void deleteAllBulletin(Context ctx) {
		_log(UCDBBulletin.class.getSimpleName(), "deleteAllBulletin....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		synchronized (helper) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				db.delete(TABLE_BULLETIN, null, null);
				db.delete(TABLE_BULLETIN_ATTACHMENT, null, null);
			} finally {
				closeDb(db);
			}
		}
	}
}
