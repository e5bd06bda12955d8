/*
 * Holds a command name and its parameters and serializes them as JSON, with `cmd` at the top level
 * and the parameters under `para`. An optional `lineInfo` object is placed inside `para`.
 */
package com.torbeto.mobile.ezuc.connection.web;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileWeb;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@MigratedFromMobileWeb
public class ActionObj {
	private String cmd;
	/**
	 * `getPara` returns this live map and `setPara` replaces it, so outside edits to the map
	 * appear in `toJSONString`.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private JSONObject lineInfoObj;
	
	public ActionObj(String cmd){
		this.cmd = cmd;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public Map<String, Object> getPara() {
		return params;
	}

	public void setPara(Map<String, Object> para) {
		this.params = para;
	}
	
	/**
	 * A null key or null value is not stored; the pair is only logged as a warning.
	 */
	public void setValue(String key, Object value)
	{
		if (key != null && value != null) {
			params.put(key, value);
		}
		else {
			Log.w(ActionObj.class.getSimpleName(), "cmd:" + cmd + ", key:" + key + ", value:" + value);
		}
	}

	/**
	 * Returns an empty string if building the JSON throws. `lineInfo` is added after the
	 * parameters, so it replaces a parameter of the same name.
	 */
	public String toJSONString(){
		String jsonStr = "";
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("cmd", cmd);
			JSONObject param = new JSONObject(params);
			if(lineInfoObj!=null){
				param.put("lineInfo", lineInfoObj);
			}
			
			jObject.put("para", param);
			jsonStr = jObject.toString();				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonStr;		
	}

	public void setLineInfoObj(JSONObject lineInfoObj) {
		this.lineInfoObj = lineInfoObj;
	}
}
