/*
 * Extracts one string field from each object in a JSON array text. It returns null when the text
 * is blank, cannot be parsed, or is an empty array. A missing key yields an empty string from
 * optString.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.util.simulate.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON 處理 
 */
public class JSONUtil {

	public static String[] getJsonDataArray(String data, String key) {
		JSONArray dataArray = null;
		String[] ret = null;
		if(TextUtils.isNotBlank(data)) {
			try {
				dataArray = new JSONArray(data);
				if(dataArray.length() > 0) {
					ret = getJsonArray(dataArray, key);
				}
			} catch (JSONException e) {
				Log.e(JSONUtil.class.getSimpleName(), e.getMessage());
			}
		}
		return ret;
	}

	private static String[] getJsonArray(JSONArray dataArray, String key) {
		String[] ret = new String[dataArray.length()];
		try {
			for(int i=0 ; i < dataArray.length(); i++) {
				JSONObject dataObj = dataArray.getJSONObject(i);
				// If an element is not an object, the loop stops, and that slot and every later
				// slot stay null.
				ret[i] = dataObj.optString(key);
			}
		} catch (JSONException e) {
			Log.e(JSONUtil.class.getSimpleName(), e.getMessage());
		}
		return ret;
	}
	
}
