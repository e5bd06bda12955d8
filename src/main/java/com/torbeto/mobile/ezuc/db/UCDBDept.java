/*
 * Stores department records in a flat table keyed by a numeric id, with parent id, description,
 * display type and name and id paths kept as plain columns. Every database method locks the helper
 * returned by UCDBHelper.getDB, opens a readable or writable database, and closes the cursor and
 * database in finally. Writes go through createContentValues, which maps a LiteDepartment onto the
 * seven columns, and full reads come back through setDeptValue, which relies on the column order
 * of selectColumns. There is no cache; each lookup queries the table.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.ezuc.client.util.simulate.DatabaseUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class UCDBDept extends UCDBBase {

    public static final String TABLE_DEPT = "Department";

    public static final String KEY_DEPT_ID = "id";
    public static final String KEY_DEPT_NAME = "name";
    public static final String KEY_DEPT_PARENT_ID = "parentId";
    public static final String KEY_DEPT_DESCR = "descr";
    public static final String KEY_DEPT_DISP_TYPE = "displayType";
    public static final String KEY_DEPT_NAME_PATH = "namePath";
    public static final String KEY_DEPT_ID_PATH = "idPath";
    
    /**
     * setDeptValue reads by position from this array: 0 id, 1 name, 2 parent id, 3 description, 4
     * display type, 5 name path, 6 id path, so the two must change together.
     */
    public static final String[] selectColumns = new String[]{KEY_DEPT_ID, KEY_DEPT_NAME, KEY_DEPT_PARENT_ID, KEY_DEPT_DESCR, KEY_DEPT_DISP_TYPE, KEY_DEPT_NAME_PATH, KEY_DEPT_ID_PATH};
    
    public static void createDeptTable(SQLiteDatabase db) {
        // Dropping first means recreating the table discards all stored departments.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPT);
        
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_DEPT);
        sb.append("(");
        // The id is a plain INTEGER with no primary key or unique constraint, so the table itself
        // does not stop two rows from sharing an id.
        sb.append(KEY_DEPT_ID);
        sb.append(" INTEGER, ");
        sb.append(KEY_DEPT_NAME);
        sb.append(" LONGVARCHAR, ");
        sb.append(KEY_DEPT_PARENT_ID);
        sb.append(" INTEGER, ");
        sb.append(KEY_DEPT_DESCR);
        sb.append(" LONGVARCHAR, ");
        sb.append(KEY_DEPT_DISP_TYPE);
        sb.append(" INTEGER, ");
        sb.append(KEY_DEPT_NAME_PATH);
        sb.append(" LONGVARCHAR, ");
        sb.append(KEY_DEPT_ID_PATH);
        sb.append(" LONGVARCHAR");
        sb.append(")");
        
        db.execSQL(sb.toString());
    }
    
    /**
     * Fills all seven columns, including the id, from the department; both addDept and updateDept
     * use it, so an update also rewrites the id column.
     */
    public static ContentValues createContentValues(LiteDepartment dept) throws JSONException{
        
        ContentValues values = new ContentValues();
        
        values.put(KEY_DEPT_ID, dept.getId());
        values.put(KEY_DEPT_NAME, dept.getName());
        values.put(KEY_DEPT_PARENT_ID, dept.getParentId());
        values.put(KEY_DEPT_DESCR, dept.getDescr());
        values.put(KEY_DEPT_DISP_TYPE, dept.getDisplayType());
        values.put(KEY_DEPT_NAME_PATH, dept.getDepartmentNamePath());
        values.put(KEY_DEPT_ID_PATH, dept.getDepartmentIdPath());
        return values;
    }
    
    public static void addDept(Context context, LiteDepartment dept){
        _log(UCDBFaxDoc.class.getSimpleName(), "addDept....");
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized(helper){
            SQLiteDatabase db = null;
            try{
                db = helper.getWritableDatabase();
                // Inserts without checking for an existing id, so adding the same department twice
                // stores two rows; isDeptExist can be checked first.
                db.insert(TABLE_DEPT, null, createContentValues(dept));
            } 
            catch(JSONException e){
                // If building the values throws, nothing is written and the exception is only
                // logged; the caller gets no signal that the insert was skipped.
                Log.w(UCDBFaxDoc.class.getSimpleName(), "ERROR:"+e.getLocalizedMessage(),e);
            } 
            finally{
                closeDb(db);
            }
        }
    }
    
    /**
     * Matches rows by the id argument but writes the department's own id as well. For example,
     * updateDept(context, 5, dept) where dept.getId() is 7 turns every row with id 5 into a row
     * with id 7; passing dept.getId() as the id keeps it in place. When no row matches, nothing
     * changes and nothing is inserted.
     */
    public static void updateDept(Context context, long id, LiteDepartment dept){
        _log(UCDBFaxDoc.class.getSimpleName(), "updateDept....");
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized(helper){
            SQLiteDatabase db = null;
            
            try{
                db = helper.getWritableDatabase();
                ContentValues values;
                values = createContentValues(dept);
                db.update(TABLE_DEPT, values, KEY_DEPT_ID + "=?", new String[]{String.valueOf(id)});
            }
            catch(JSONException e){
                Log.w(UCDBFaxDoc.class.getSimpleName(), "ERROR:"+e.getLocalizedMessage(),e);
            }
            finally{
                closeDb(db);
            }
        }
    }
    
    /**
     * Collects only the id column of every row, in cursor order. An empty table gives an empty
     * list, never null, and an id stored in several rows appears once per row.
     */
    public static List<Long> getAllDeptList(Context context){
        _log(UCDBFaxDoc.class.getSimpleName(), "geAllDeptIdList....");
        
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized(helper){
            SQLiteDatabase db = null;
            Cursor cursor = null;
            
            List<Long> deptList = new ArrayList<Long>();

            try{                
                db = helper.getReadableDatabase();
                cursor = db.query(TABLE_DEPT, new String[]{KEY_DEPT_ID}, null, null, null, null, null, null);
                if(cursor != null && cursor.moveToFirst()){
                    do{
                        deptList.add(cursor.getLong(0));
                    }while(cursor.moveToNext());
                }
                return deptList;
            }
            finally{
                closeCursor(cursor);
                closeDb(db);
            }
            
        }
    }

    public static void deleteDept(Context context, long id){
        _log(UCDBFaxDoc.class.getSimpleName(), "deleteDept...."+id);
        
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized(helper){
            SQLiteDatabase db = null;
            
            try{
                db = helper.getWritableDatabase();
                db.delete(TABLE_DEPT, KEY_DEPT_ID + " = ?", new String[]{String.valueOf(id)});
            }
            finally{
                closeDb(db);
            }
        }
    }
    
    public static boolean isDeptExist(Context context, long id){
        _log(UCDBFaxDoc.class.getSimpleName(), "isDeptExist ..."+id);
        
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized(helper){
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try{                
                db = helper.getReadableDatabase();
                // Counts rows with this id instead of reading them; any count above zero, repeated
                // ids included, gives true.
                long size = DatabaseUtils.queryNumEntries(db, TABLE_DEPT, KEY_DEPT_ID + "=? ", new String[]{String.valueOf(id)});              
                return size > 0 ? true : false;
            }
            finally{
                closeCursor(cursor);
                closeDb(db);
            }
            
        }
    }
    
    public static LiteDepartment getDept(Context context, long id){
        _log(UCDBFaxDoc.class.getSimpleName(), "getDept....");
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized(helper){
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try{
                db = helper.getReadableDatabase();
                LiteDepartment dept = null;
                // Returns null when no row has this id; when several do, the first row the cursor
                // yields is used.
                cursor =db.query(TABLE_DEPT, selectColumns, KEY_DEPT_ID+"=?", new String[]{String.valueOf(id)}, null, null, null, null);
                if(cursor != null && cursor.moveToFirst()){
                    dept = new LiteDepartment();
                    setDeptValue(cursor, dept);
                }
                return dept;
            }
            finally{
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }
    
    /**
     * Reads by index, so it needs a cursor built from selectColumns and already positioned on a
     * row; a cursor over other columns would fill the wrong fields.
     */
    private static void setDeptValue(Cursor cursor, LiteDepartment dept){                
        dept.setId(cursor.getLong(0));
        dept.setName(cursor.getString(1));
        dept.setParentId(cursor.getLong(2));
        dept.setDescr(cursor.getString(3));
        dept.setDisplayType(cursor.getInt(4));
        dept.setDepartmentNamePath(cursor.getString(5));
        dept.setDepartmentIdPath(cursor.getString(6));        
    }

    public static LiteDepartment getDeptByNamePath(Context context, String namePath){
        _log(UCDBFaxDoc.class.getSimpleName(), "getDeptByNamePath....");
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized(helper){
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try{
                db = helper.getReadableDatabase();
                LiteDepartment dept = null;
                // Looks up by exact equality on the stored name path string; returns null when
                // none matches and the first row when several share the path.
                cursor =db.query(TABLE_DEPT, selectColumns, KEY_DEPT_NAME_PATH+"=?", new String[]{namePath}, null, null, null, null);
                if(cursor != null && cursor.moveToFirst()){
                    dept = new LiteDepartment();
                    setDeptValue(cursor, dept);
                }
                return dept;
            }
            finally{
                closeCursor(cursor);
                closeDb(db);
            }
        }
    }    
    
    public static void deleteAllDepts(Context context){
        _log(UCDBFaxDoc.class.getSimpleName(), "deleteAllDepts....");
        
        UCDBHelper helper = UCDBHelper.getDB(context);
        synchronized(helper){
            SQLiteDatabase db = null;
            
            try{
                db = helper.getWritableDatabase();
                // A null where-clause deletes every row in the department table while the table
                // itself stays in place.
                db.delete(TABLE_DEPT, null, null);
            }
            finally{
                closeDb(db);
            }
        }
    }
}
