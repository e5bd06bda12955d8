/*
 * Defines the column names of remote-mark rows, a three-column projection (type, id, strId) and a
 * reader that fills a RemoteMark from a cursor in that order. status is named but not projected.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.mobile.ezuc.bean.RemoteMark;

public class RemoteMarkDBConst {
    public final static String[] selectColumns = { RemoteMarkDBConst.FIELD_R_CALL_TYPE, RemoteMarkDBConst.FIELD_R_CALL_ID, RemoteMarkDBConst.FIELD_R_CALL_STR_ID,
    };

    public final static String FIELD_R_CALL_TYPE = "type";
    public final static String FIELD_R_CALL_ID = "id";
    public final static String FIELD_R_CALL_STR_ID = "strId";
    public final static String FIELD_R_CALL_STATUS = "status";

    /**
     * Reads by position: the cursor must come from a query using selectColumns.
     */
    public static void setRemoteMarkValue(Cursor cursor, RemoteMark item) {
        item.setType(cursor.getInt(0));
        item.setId(cursor.getLong(1));
        item.setStrId(cursor.getString(2));
    }
}
