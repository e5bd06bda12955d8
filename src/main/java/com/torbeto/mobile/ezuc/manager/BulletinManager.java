/*
 * Converts org.json values from bulletin data into typed objects by turning them into JSON text
 * and parsing that text with Gson. Each method returns null for null input, and an anonymous
 * TypeToken carries the generic type so Gson builds the right element type.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulletinManager {


    public static List<LiteBulletinHeader> parseLiteBulletinJson(JSONArray data) {

        if (data == null)
            return null;

        Gson gson = new Gson();
        // The anonymous subclass keeps List<LiteBulletinHeader> at runtime; a plain List.class
        // would yield untyped maps.
        Type type = new TypeToken<List<LiteBulletinHeader>>() {
        }.getType();

        return gson.fromJson(data.toString(), type);

    }

    public static List<Long> parseSupressJson(JSONArray data) {
        if (data == null)
            return null;

        Gson gson = new Gson();
        Type type = new TypeToken<List<Long>>() {
        }.getType();

        // Each array element must convert to Long, or Gson throws.
        return gson.fromJson(data.toString(), type);
    }

    public static LiteBulletinDetail parseBulletinDetilJson(JSONObject data) {
        if (data == null)
            return null;

        Gson gson = new Gson();
        Type type = new TypeToken<LiteBulletinDetail>() {
        }.getType();

        return gson.fromJson(data.toString(), type);
    }
}
