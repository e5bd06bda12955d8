/*
 * Stores fax records in a single table and converts them between JSON input, table rows and
 * LiteFaxDoc objects. Writes take a JSONObject that createContentValues turns into column values.
 * Reads map each row through setFaxDocValue, which relies on the column order of selectColumns.
 * Each operation fetches a helper for the context, locks on it, opens a database, runs its
 * statement and closes the database in a finally block. findFaxDocList and countFaxDocList build
 * the same WHERE clause, starting with the applyOption filter and adding optional time and number
 * conditions, so a page list and its total stay consistent.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UCDBFaxDoc extends UCDBBase {
	
	/**
	 * Table name used by every statement here; createFaxDocTable drops and recreates it.
	 */
	public static final String TABLE_FAX_DOC = "FaxDoc";
	
	/**
	 * createContentValues always puts the JSON id into this column, so inserted rows carry the
	 * caller's id; each single-row lookup, update and delete matches on it.
	 */
	public static final String KEY_FAX_DOC_ID = "id";
	/**
	 * applyOption filters on the values 0 and 1; lastFaxInUnread counts only rows with 0.
	 */
	public static final String KEY_FAX_DOC_DIRECTION = "direction"; 
	public static final String KEY_FAX_DOC_PHONENUMBER = "phoneNumber";
	public static final String KEY_FAX_DOC_FILEPATH = "filePath";
	public static final String KEY_FAX_DOC_FILE_SIZE = "fileSize";
	public static final String KEY_FAX_DOC_PDF_FILEPATH = "pdfFilePath";
	public static final String KEY_FAX_DOC_PDF_FILE_SIZE = "pdfFileSize";
	/**
	 * The list and count filters compare this against Date.getTime(), so stored values must be
	 * epoch milliseconds for a time range to match; it is also the sort key for newest-first
	 * results.
	 */
	public static final String KEY_FAX_DOC_CREATETIME = "createTimestamp";
	public static final String KEY_FAX_DOC_LASTUPDATETIME = "lastUpdateTimestamp";
	/**
	 * Numeric codes that applyOption options 22 to 25 match in groups.
	 */
	public static final String KEY_FAX_DOC_STATUS = "status";
	public static final String KEY_FAX_DOC_ERROR_CODE = "errorCode";
	public static final String KEY_FAX_DOC_SITE_ID = "siteId";
	/**
	 * Stored as 1 or 0; createContentValues converts the JSON boolean, and setFaxDocValue treats
	 * any nonzero value as read.
	 */
	public static final String KEY_FAX_DOC_READ_FLAG = "readFlag";
	public static final String KEY_FAX_DOC_ORIGINAL_DOWNLOAD_PATH = "originalDownloadPath";
	public static final String KEY_FAX_DOC_ORIGINAL_FILE_NAME = "originalFileName";
	public static final String KEY_FAX_DOC_ORIGINAL_FILE_SIZE = "originalFileSize";
	public static final String KEY_FAX_DOC_ORIGINAL_ENCODING_TYPE = "encodingType";
	public static final String KEY_FAX_DOC_ORIGINAL_FAX_PAGES = "faxPages";
	public static final String KEY_FAX_DOC_ORIGINAL_FAX_ERROR_DESCR = "faxErrorDescr";
	public static final String KEY_FAX_DOC_ORIGINAL_FAX_TIMESPENT = "faxTimeSpent";
	public static final String KEY_FAX_DOC_ORIGINAL_FAX_RETRY_COUNT = "faxRetryCount";

	// ------------------------------------------------------------------------
	// Columns read back into LiteFaxDoc, in setFaxDocValue order
	// ------------------------------------------------------------------------
	
	public static final String[] selectColumns = new String[] {        	
		KEY_FAX_DOC_ID, 			 
        KEY_FAX_DOC_DIRECTION, 		 
        KEY_FAX_DOC_PHONENUMBER, 	 
        KEY_FAX_DOC_FILEPATH ,		 
        KEY_FAX_DOC_FILE_SIZE ,
        KEY_FAX_DOC_PDF_FILEPATH,
        KEY_FAX_DOC_PDF_FILE_SIZE,
        KEY_FAX_DOC_CREATETIME , 	
        KEY_FAX_DOC_LASTUPDATETIME , 
        KEY_FAX_DOC_STATUS,
        KEY_FAX_DOC_ERROR_CODE,
        KEY_FAX_DOC_SITE_ID,
        KEY_FAX_DOC_READ_FLAG,
        KEY_FAX_DOC_ORIGINAL_DOWNLOAD_PATH,
        KEY_FAX_DOC_ORIGINAL_FILE_NAME,
        KEY_FAX_DOC_ORIGINAL_FILE_SIZE,
        KEY_FAX_DOC_ORIGINAL_ENCODING_TYPE,
        KEY_FAX_DOC_ORIGINAL_FAX_PAGES,
        KEY_FAX_DOC_ORIGINAL_FAX_ERROR_DESCR,
        KEY_FAX_DOC_ORIGINAL_FAX_TIMESPENT,
        KEY_FAX_DOC_ORIGINAL_FAX_RETRY_COUNT,   
	};
	
	/**
	 * Drops any existing table before creating it, so calling this discards all stored fax rows;
	 * direction and readFlag default to 0.
	 */
	public static void createFaxDocTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAX_DOC);

		String CREATE_READER_LOG = "CREATE TABLE " + TABLE_FAX_DOC + "("
				+ KEY_FAX_DOC_ID          	+ " NUMERIC PRIMARY KEY IDENTITY,"
				+ KEY_FAX_DOC_DIRECTION     + " TINYINT DEFAULT 0,"  
				+ KEY_FAX_DOC_PHONENUMBER   + " LONGVARCHAR, "
				+ KEY_FAX_DOC_FILEPATH      + " LONGVARCHAR, "
				+ KEY_FAX_DOC_FILE_SIZE     + " INTEGER, "
				+ KEY_FAX_DOC_PDF_FILEPATH  + " LONGVARCHAR, "
				+ KEY_FAX_DOC_PDF_FILE_SIZE + " INTEGER, "
				+ KEY_FAX_DOC_CREATETIME + " NUMERIC, "
				+ KEY_FAX_DOC_LASTUPDATETIME + " NUMERIC, "
				+ KEY_FAX_DOC_STATUS + " TINYINT, "
				+ KEY_FAX_DOC_ERROR_CODE + " INTEGER, "
				+ KEY_FAX_DOC_SITE_ID + " NUMERIC, "
				+ KEY_FAX_DOC_READ_FLAG + " TINYINT DEFAULT 0, "
				+ KEY_FAX_DOC_ORIGINAL_DOWNLOAD_PATH + " LONGVARCHAR, "
				+ KEY_FAX_DOC_ORIGINAL_FILE_NAME + " LONGVARCHAR, "
				+ KEY_FAX_DOC_ORIGINAL_FILE_SIZE + " INTEGER, "
				+ KEY_FAX_DOC_ORIGINAL_ENCODING_TYPE + " LONGVARCHAR, "
				+ KEY_FAX_DOC_ORIGINAL_FAX_PAGES + " INTEGER, "
				+ KEY_FAX_DOC_ORIGINAL_FAX_ERROR_DESCR + " LONGVARCHAR, "
				+ KEY_FAX_DOC_ORIGINAL_FAX_TIMESPENT + " NUMERIC, "
				+ KEY_FAX_DOC_ORIGINAL_FAX_RETRY_COUNT + " INTEGER "
				+ ")";
		db.execSQL(CREATE_READER_LOG);
	}
	
	/**
	 * Inserts one row built from the JSON object; if a required key is missing or has the wrong
	 * type, createContentValues throws JSONException, which is logged and swallowed, so nothing is
	 * inserted and the caller isn't told.
	 */
	public static void addFaxDoc(final Context ctx, final JSONObject liteFaxDoc) {
		
		_log(UCDBFaxDoc.class.getSimpleName(), "addFaxDoc....");
		
		UCDBHelper helper = UCDBHelper.getDB(ctx);

		// Locking on the helper keeps this open-write-close sequence from interleaving with other
		// code that locks on the same helper object.
		synchronized (helper) {

			SQLiteDatabase db = null;

			try {			
				ContentValues values = null;
				db = helper.getWritableDatabase();
				values = createContentValues(liteFaxDoc);								
				db.insert(TABLE_FAX_DOC, null, values);				
				
			} catch (JSONException e) {
				Log.w(UCDBFaxDoc.class.getSimpleName(),"ERROR:" + e.getLocalizedMessage(),e);
			} finally {
				closeDb(db);
			}
		}		
	}	
	
	/**
	 * Overwrites the row whose id equals faxDocId with values from the JSON object, including its
	 * id; optional keys absent from the JSON leave their columns unchanged, and a JSONException is
	 * logged and swallowed with no update made.
	 */
	public static void updateFaxDoc(final Context ctx, long faxDocId, final JSONObject liteFaxDoc) {
		
		_log(UCDBFaxDoc.class.getSimpleName(), "addFaxDoc....");
		
		UCDBHelper helper = UCDBHelper.getDB(ctx);

		synchronized (helper) {

			SQLiteDatabase db = null;

			try {			
				ContentValues values = null;
				db = helper.getWritableDatabase();
				values = createContentValues(liteFaxDoc);				
				db.update(TABLE_FAX_DOC, values, KEY_FAX_DOC_ID + " = ?",
						new String[] { String.valueOf(faxDocId) });
				
			} catch (JSONException e) {
				Log.w(UCDBFaxDoc.class.getSimpleName(),"ERROR:" + e.getLocalizedMessage(),e);
			} finally {
				closeDb(db);
			}
		}		
	}	
	
	/**
	 * Sets only the read flag to 1 for the given id; an id with no row matches zero rows and
	 * changes nothing.
	 */
	public static void markFaxDocReadFlag(final Context ctx, final long faxDocId) {
		
		_log(UCDBFaxDoc.class.getSimpleName(), "markFaxDocReadFlag....");
		
		UCDBHelper helper = UCDBHelper.getDB(ctx);

		synchronized (helper) {

			SQLiteDatabase db = null;

			try {
				
				db = helper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put(KEY_FAX_DOC_READ_FLAG, 1);
				
				db.update(TABLE_FAX_DOC, values, KEY_FAX_DOC_ID + " = ?",
						new String[] { String.valueOf(faxDocId) });
			} finally {
				closeDb(db);
			}
		}		
	}
	
	/**
	 * Removes the row with the given id; an id that isn't stored matches no rows.
	 */
	public static void deleteFaxDoc(Context context, long faxDocId) {

		_log(UCDBFaxDoc.class.getSimpleName(), "deleteFaxDoc...." + faxDocId);

		UCDBHelper helper = UCDBHelper.getDB(context);

		synchronized (helper) {

			SQLiteDatabase db = null;

			try {
				db = helper.getWritableDatabase();
				db.delete(TABLE_FAX_DOC, KEY_FAX_DOC_ID + " = ?", new String[] { String.valueOf(faxDocId) });
			} finally {
				closeDb(db);
			}
		}
	}
	
	/**
	 * Answers by counting rows whose id equals docId rather than loading the row, so the result is
	 * true for any count above zero.
	 */
	public static boolean isFaxDocExist(final Context ctx, long docId) {
		
		_log(UCDBFaxDoc.class.getSimpleName(), "isFaxDocExist ..." + docId );
		
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		boolean isExist = false;
		synchronized (helper) {

			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = helper.getReadableDatabase();
				
				long entryNum = DatabaseUtils.queryNumEntries(db,TABLE_FAX_DOC,KEY_FAX_DOC_ID  + "=? ",
						new String[] { String.valueOf(docId) });
				
				isExist = (entryNum > 0);

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		
		return isExist;
	}
	
	/**
	 * The keys id, direction, phoneNumber, createTime, lastUpdateTime, siteId and readFlag are
	 * required, and the org.json getters throw JSONException when one is absent or can't be
	 * converted. Every other key is copied only when present; otherwise its column is left out of
	 * the values.
	 */
	public static ContentValues createContentValues(JSONObject _liteFaxDoc) throws JSONException{
		
		ContentValues values = new ContentValues();
		
		values.put(KEY_FAX_DOC_ID        	, _liteFaxDoc.getLong("id"));
        values.put(KEY_FAX_DOC_DIRECTION    , _liteFaxDoc.getInt("direction"));
        values.put(KEY_FAX_DOC_PHONENUMBER  , _liteFaxDoc.getString("phoneNumber"));
        
        if(_liteFaxDoc.has("filePath"))
        	values.put(KEY_FAX_DOC_FILEPATH     , _liteFaxDoc.getString("filePath"));
        
        if(_liteFaxDoc.has("fileSize"))
        	values.put(KEY_FAX_DOC_FILE_SIZE    , _liteFaxDoc.getLong("fileSize"));
        
        if(_liteFaxDoc.has("pdfFilePath"))
        	values.put(KEY_FAX_DOC_PDF_FILEPATH , _liteFaxDoc.getString("pdfFilePath"));
        
        if(_liteFaxDoc.has("pdfFileSize"))
        	values.put(KEY_FAX_DOC_PDF_FILE_SIZE, _liteFaxDoc.getLong("pdfFileSize"));
        
        // The JSON names createTime and lastUpdateTime map to the createTimestamp and
        // lastUpdateTimestamp columns.
        values.put(KEY_FAX_DOC_CREATETIME   , _liteFaxDoc.getLong("createTime"));
        values.put(KEY_FAX_DOC_LASTUPDATETIME,_liteFaxDoc.getLong("lastUpdateTime"));
        
        if(_liteFaxDoc.has("status"))
        	values.put(KEY_FAX_DOC_STATUS         , _liteFaxDoc.getInt("status"));
        
        values.put(KEY_FAX_DOC_SITE_ID , _liteFaxDoc.getLong("siteId"));
        // The JSON boolean becomes 1 or 0 (true stores 1), the integer form that applyOption
        // option 12 and lastFaxInUnread compare against.
        values.put(KEY_FAX_DOC_READ_FLAG, _liteFaxDoc.getBoolean("readFlag") ? 1 : 0);

        if(_liteFaxDoc.has("originalDownloadPath"))
        	values.put(KEY_FAX_DOC_ORIGINAL_DOWNLOAD_PATH, _liteFaxDoc.getString("originalDownloadPath"));
        
        if(_liteFaxDoc.has("originalFileName"))
        	values.put(KEY_FAX_DOC_ORIGINAL_FILE_NAME, _liteFaxDoc.getString("originalFileName"));
        
        if(_liteFaxDoc.has("originalFileSize"))
            values.put(KEY_FAX_DOC_ORIGINAL_FILE_SIZE, _liteFaxDoc.getLong("originalFileSize"));
        
        if(_liteFaxDoc.has("encodingType"))
        	values.put(KEY_FAX_DOC_ORIGINAL_ENCODING_TYPE, _liteFaxDoc.getString("encodingType"));
        
        if(_liteFaxDoc.has("errorCode"))
        	values.put(KEY_FAX_DOC_ERROR_CODE, _liteFaxDoc.getInt("errorCode"));
        
        if(_liteFaxDoc.has("faxPages"))
        	values.put(KEY_FAX_DOC_ORIGINAL_FAX_PAGES, _liteFaxDoc.getInt("faxPages"));
        
        if(_liteFaxDoc.has("faxErrorDescr"))
        	values.put(KEY_FAX_DOC_ORIGINAL_FAX_ERROR_DESCR, _liteFaxDoc.getString("faxErrorDescr"));
        
        if(_liteFaxDoc.has("faxTimeSpent"))
        	values.put(KEY_FAX_DOC_ORIGINAL_FAX_TIMESPENT, _liteFaxDoc.getLong("faxTimeSpent"));
        
        if(_liteFaxDoc.has("faxRetryCount"))
        	values.put(KEY_FAX_DOC_ORIGINAL_FAX_RETRY_COUNT, _liteFaxDoc.getInt("faxRetryCount"));
        return values;
	}
	
	/**
	 * Returns how many rows have direction 0 and read flag 0, e.g. 2 when three direction-0 rows
	 * exist and one is marked read; both bound values are the string 0.
	 */
	public static int lastFaxInUnread(Context ctx) {
		
		_log(UCDBFaxDoc.class.getSimpleName(), "lastFaxInUnread....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);
		
		synchronized (helper) {

			SQLiteDatabase db = null;

			try {
				db = helper.getReadableDatabase();
				
				String direction = " " + KEY_FAX_DOC_DIRECTION + "=? ";
									
				String readFlag =" " + KEY_FAX_DOC_READ_FLAG + "=? ";

				Long count = db.queryNumEntries(TABLE_FAX_DOC, direction+" AND "+readFlag,new String[] { String.valueOf(0),"0"});
				return count.intValue();
			} finally {
				closeDb(db);
			}
		}		
	}
	
	/**
	 * Sorting by createTimestamp descending with a limit of 1 yields the row created most
	 * recently; an empty table gives null.
	 */
	public static LiteFaxDoc getLastFaxDoc(final Context ctx) {
		
		_log(UCDBFaxDoc.class.getSimpleName(), "getLastFaxDoc....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);

		synchronized (helper) {

			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = helper.getReadableDatabase();				

				cursor = db.query(TABLE_FAX_DOC, selectColumns, null,null,
						null, null, KEY_FAX_DOC_CREATETIME + " DESC", "1");

				if (cursor == null || !cursor.moveToFirst()) {
					return null;
				} else {
					LiteFaxDoc liteFaxDoc = new LiteFaxDoc();
					setFaxDocValue(cursor, liteFaxDoc);					
					return liteFaxDoc;
				}

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}		
	}
	
	/**
	 * Returns null when no row has the id; otherwise returns a LiteFaxDoc filled from the first
	 * matching row.
	 */
	public static LiteFaxDoc getFaxDoc(final Context ctx, long faxDocId) {
		
		_log(UCDBFaxDoc.class.getSimpleName(), "getFaxDoc....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);

		synchronized (helper) {

			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = helper.getReadableDatabase();
				cursor = db.query(TABLE_FAX_DOC, selectColumns, KEY_FAX_DOC_ID + "=?",
						new String[] { String.valueOf(faxDocId)},
						null, null, null, null);

				if (cursor == null || !cursor.moveToFirst()) {
					return null;
				} else {
					LiteFaxDoc liteFaxDoc = new LiteFaxDoc();
					setFaxDocValue(cursor, liteFaxDoc);					
					return liteFaxDoc;
				}

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}		
	}
	
	/**
	 * Reads by position, so index n must be the n-th entry of selectColumns; adding or reordering
	 * a column means changing both together, or fields get values from the wrong column.
	 */
	private static void setFaxDocValue(Cursor cursor, LiteFaxDoc liteFaxDoc) {
		liteFaxDoc.setId(cursor.getLong(0));
		liteFaxDoc.setDirection(cursor.getInt(1));
		liteFaxDoc.setPhoneNumber(cursor.getString(2));
		liteFaxDoc.setFilePath(cursor.getString(3));
		liteFaxDoc.setFileSize(cursor.getLong(4));
		liteFaxDoc.setPdfFilePath(cursor.getString(5));
		liteFaxDoc.setPdfFileSize(cursor.getLong(6));
		liteFaxDoc.setCreateTime(cursor.getLong(7));
		liteFaxDoc.setLastUpdateTime(cursor.getLong(8));
		liteFaxDoc.setStatus(cursor.getInt(9));
		liteFaxDoc.setErrorCode(cursor.getInt(10));
		liteFaxDoc.setSiteId(cursor.getLong(11));
		liteFaxDoc.setReadFlag(cursor.getInt(12)!=0);
		liteFaxDoc.setOriginalDownloadPath(cursor.getString(13));
		liteFaxDoc.setOriginalFileName(cursor.getString(14));
		liteFaxDoc.setOriginalFileSize(cursor.getLong(15));
		liteFaxDoc.setEncodingType(cursor.getString(16));
		liteFaxDoc.setFaxPages(cursor.getInt(17));
		liteFaxDoc.setFaxErrorDescr(cursor.getString(18));
		liteFaxDoc.setFaxTimeSpent(cursor.getLong(19));
		liteFaxDoc.setFaxRetryCount(cursor.getInt(20));
	}

	/**
	 * pageIndex is 1-based; results come newest first, and when nothing matches the result is an
	 * empty list, never null.
	 */
	public static List<LiteFaxDoc> findFaxDocList(final Context context,
			int option,
			final String number, 
			final Date startTime, final Date endTime, 
			int pageIndex, int pageSize){
		
		List<LiteFaxDoc> docList = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT ");
		
		// ii marks the first column so commas go only between names, giving SELECT
		// id,direction,... with no trailing comma.
		int ii = 0;
		for(String key: selectColumns){
			if(ii != 0){
				sql.append(",");
			}
			sql.append(key);
			ii++;
		}
		
		sql.append(" FROM ");
		sql.append(TABLE_FAX_DOC);
		sql.append(" WHERE ");
				
		// applyOption always writes one condition right after WHERE, which is why every later
		// filter can start with AND.
		applyOption(option, sql);
			
		// Bind values are added in the same order their placeholders are appended: start time,
		// then end time, then number.
		ArrayList<String> selectList = new ArrayList<String>();
		
		if(startTime !=null)//Start time
		{
			sql.append(" AND "+ KEY_FAX_DOC_CREATETIME +" >= ? ");
			
			selectList.add(String.valueOf(startTime.getTime()));
		}
		
		if(endTime !=null)//End time
		{
			sql.append(" AND "+ KEY_FAX_DOC_CREATETIME +" <= ? ");
			
			selectList.add(String.valueOf(endTime.getTime()));
		}
		
		// When isNotBlank is false the filter is skipped; otherwise the trimmed text is wrapped in
		// % for a substring match, e.g. " 555 " binds %555%.
		if(TextUtils.isNotBlank(number)){//Destination
			sql.append(" AND "+ KEY_FAX_DOC_PHONENUMBER +" like ? ");
			selectList.add("%"+number.trim()+"%");
		}		
		
		sql.append(" ORDER BY " +KEY_FAX_DOC_CREATETIME + " DESC");
		// The offset skips earlier pages: pageIndex 3 with pageSize 20 gives OFFSET 40 LIMIT 20,
		// returning rows 41 to 60 of the sorted result.
		sql.append(" OFFSET "+ (pageSize* (pageIndex-1)));
		sql.append(" LIMIT "+pageSize);
		
		UCDBHelper helper = UCDBHelper.getDB(context);
				
		synchronized (helper) {
			
			SQLiteDatabase db = null;
			Cursor cursor = null;
			
			try {
				
				db = helper.getReadableDatabase();
				cursor = db.rawQuery(sql.toString(), selectList.toArray(new String[selectList.size()]));

				// Each row becomes its own LiteFaxDoc via setFaxDocValue, keeping the sorted
				// order.
				if (cursor != null && cursor.moveToFirst()) {
					do{
						LiteFaxDoc faxDoc = new LiteFaxDoc();
						setFaxDocValue(cursor, faxDoc);
						docList.add(faxDoc);
					} while (cursor.moveToNext());
				}			

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}
		
		return docList;
	}

	/**
	 * Mirrors the WHERE clause of findFaxDocList without ordering or paging, so it gives the total
	 * number of matches that the pages of that list are drawn from.
	 */
	public static int countFaxDocList(Context ctx, int option, final String number, 
			final Date startTime, final Date endTime){
		
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT count(*) ");
		
		sql.append(" FROM ");
		sql.append(TABLE_FAX_DOC);
		sql.append(" WHERE ");
				
		applyOption(option, sql);
			
		ArrayList<String> selectList = new ArrayList<String>();
		
		if(startTime !=null)//Start time
		{
			sql.append(" AND "+ KEY_FAX_DOC_CREATETIME +" >= ? ");
			
			selectList.add(String.valueOf(startTime.getTime()));
		}
		
		if(endTime !=null)//End time
		{
			sql.append(" AND "+ KEY_FAX_DOC_CREATETIME +" <= ? ");
			
			selectList.add(String.valueOf(endTime.getTime()));
		}
		
		if(TextUtils.isNotBlank(number)){//Destination
			sql.append(" AND "+ KEY_FAX_DOC_PHONENUMBER +" like ? ");
			selectList.add("%"+number.trim()+"%");
		}		
		
		UCDBHelper helper = UCDBHelper.getDB(ctx);
		
		synchronized (helper) {
			
			SQLiteDatabase db = null;
			Cursor cursor = null;
			
			try {
				
				db = helper.getReadableDatabase();
				cursor = db.rawQuery(sql.toString(), selectList.toArray(new String[selectList.size()]));

				// count(*) yields a single row; 0 is returned only if the cursor has no first row.
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
				
				return 0;

			} finally {
				closeCursor(cursor);
				closeDb(db);
			}
		}		
	}

	// Appends the direction/status filter selected by the option code
	private static void applyOption(int option, StringBuilder sql){
		// Exactly one branch runs and each branch appends a condition, so the WHERE clause is
		// never empty. For example, option 23 appends direction = 1 AND status IN (3,5), and an
		// unknown code such as 0 matches both directions.
		if(option == 11){
			sql.append(KEY_FAX_DOC_DIRECTION + " = 0 ");
		}else if(option == 12){
			sql.append(KEY_FAX_DOC_DIRECTION + " = 0 AND " + KEY_FAX_DOC_READ_FLAG + " = 0 ");
		}else if(option == 21){
			sql.append(KEY_FAX_DOC_DIRECTION + " = 1 ");
		}else if(option == 22){
			sql.append(KEY_FAX_DOC_DIRECTION + " = 1 AND " + KEY_FAX_DOC_STATUS + " IN (0,1,2,4,7) ");
		}else if(option == 23){
			sql.append(KEY_FAX_DOC_DIRECTION + " = 1 AND " + KEY_FAX_DOC_STATUS + " IN (3,5) ");
		}else if(option == 24){
			sql.append(KEY_FAX_DOC_DIRECTION + " = 1 AND " + KEY_FAX_DOC_STATUS + " = 8 ");
		}else if(option == 25){
			sql.append(KEY_FAX_DOC_DIRECTION + " = 1 AND " + KEY_FAX_DOC_STATUS + " = 6 ");
		}else{
			sql.append(KEY_FAX_DOC_DIRECTION + " IN (0,1) ");
		}
	}
	
	/**
	 * Deletes every row but keeps the table, unlike createFaxDocTable, which drops it.
	 */
	public static void deleteAllFaxes(final Context ctx) {
		
		_log(UCDBFaxDoc.class.getSimpleName(), "deleteAllFaxes....");

		UCDBHelper helper = UCDBHelper.getDB(ctx);

		synchronized (helper) {

			SQLiteDatabase db = null;

			try {
				db = helper.getWritableDatabase();
				db.delete(TABLE_FAX_DOC, null,null);
			} finally {
				closeDb(db);
			}
		}		
	}
}
