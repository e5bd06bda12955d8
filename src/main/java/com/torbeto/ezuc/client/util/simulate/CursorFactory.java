package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

/**
 * Empty type carrying the nested Android CursorFactory name.
 */
@SimulateAndroid(androidClassName = "android.database.sqlite.SQLiteDatabase.CursorFactory")
public class CursorFactory {

}
