/*
 * Stores outbound dialing prefixes for PBX sites and answers which prefix and conference prefix
 * the user should dial. Server JSON is parsed field by field into LiteOutboundPrefix objects and
 * upserted into UCDBSite. A full list sync first deletes stored prefixes whose ids are missing
 * from the new list, using an in-memory id map reloaded from the database. Lookups prefer the
 * user's own prefix on newer API versions and fall back to site data, then to fixed defaults.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutboundPrefixManager {
	/**
	 * Prefixes keyed by id. In this class it is only read to find stale ids during a full list
	 * sync, and it is kept in step by the add, update and delete paths.
	 */
	private static HashMap<Long, LiteOutboundPrefix> outboundprefixmap = new HashMap<Long, LiteOutboundPrefix>();

	public static LiteOutboundPrefix getOutboundPrefix(Context context, long outboundPrefixId) {
		LiteOutboundPrefix item = UCDBSite.getOutboundPrefix(context, outboundPrefixId);

		if (item != null) {
			return item;
		} else {
			return null;
		}
	}

	public static LiteOutboundPrefix getDefaultOutboundPrefix(Context ctx, long siteId) {
		LiteOutboundPrefix item = UCDBSite.getDefaultOutboundPrefix(ctx, siteId);

		if (item != null) {
			return item;
		} else {
			return null;
		}
	}

	private static Object lock = new Object();

	/**
	 * Parses the whole array before changing anything, so a single malformed entry throws and
	 * aborts the sync with no deletes or writes. For example, stored ids 1, 2 and 3 against new
	 * ids 2 and 4 delete 1 and 3, update 2 and add 4.
	 */
	public static void parseOutboundPrefixListResult(Context context, JSONArray dataArray) {
		try {
			ArrayList<LiteOutboundPrefix> newList = new ArrayList<LiteOutboundPrefix>();
			for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
				LiteOutboundPrefix item = parseOutboundPrefixResultObj(dataArray.getJSONObject(i));
				newList.add(item);
			}

			List<LiteOutboundPrefix> dbPrefixs = UCDBSite.getAllOutboundPrefixs(context);
			// The map is rebuilt from the database only when the database has prefixes; otherwise
			// its current contents are used to find stale ids.
			if (dbPrefixs != null && dbPrefixs.size() > 0) {
				outboundprefixmap.clear();
				for (LiteOutboundPrefix dbPfix : dbPrefixs) {
					outboundprefixmap.put(dbPfix.getId(), dbPfix);
				}
			}

			// remove prefixes that are no longer in the new list
			Set<Long> keyset = new HashSet<Long>(outboundprefixmap.keySet());
			for (Long key : keyset) {
				boolean shouldBeRemoved = true;
				for (LiteOutboundPrefix item : newList) {
					if (item.getId().longValue() == key.longValue()) {
						shouldBeRemoved = false;
					}
				}
				if (shouldBeRemoved) {
					OutboundPrefixManager.deleteOutboundPrefix(context, key.longValue());
				}
			}

			for (LiteOutboundPrefix item : newList) {
				OutboundPrefixManager.addOrUpdateOutboundPrefix(context, item);
			}
		} catch (JSONException e) {
			Log.e(OutboundPrefixManager.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	private static LiteOutboundPrefix parseOutboundPrefixResult(String dataObjStr) throws JSONException {
		try {
			return parseOutboundPrefixResultObj(new JSONObject(dataObjStr));
		} catch (JSONException e) {
			Log.e(OutboundPrefixManager.class.getSimpleName(), e.getLocalizedMessage(), e);
			throw e;
		}
	}

	/**
	 * Only "id" is required, and getLong throws when it is missing. Every other field is set only
	 * when present, so absent keys keep the object's defaults.
	 */
	private static LiteOutboundPrefix parseOutboundPrefixResultObj(JSONObject dataObj) throws JSONException {
		try {
			LiteOutboundPrefix outboundPrefix = new LiteOutboundPrefix();
			outboundPrefix.setId(dataObj.getLong("id"));
			if (dataObj.has("name")) {
				outboundPrefix.setName(dataObj.getString("name"));
			}
			if (dataObj.has("siteId")) {
				outboundPrefix.setSiteId(dataObj.getLong("siteId"));
			}
			if (dataObj.has("prefix")) {
				outboundPrefix.setPrefix(dataObj.getString("prefix"));
			}
			if (dataObj.has("meetmePrefix")) {
				outboundPrefix.setMeetmePrefix(dataObj.getString("meetmePrefix"));
			}
			if (dataObj.has("order")) {
				outboundPrefix.setOrder(dataObj.getInt("order"));
			}
			if (dataObj.has("defaultRule")) {
				outboundPrefix.setDefaultRule(dataObj.getBoolean("defaultRule"));
			}
			if (dataObj.has("nameEn")) {
				outboundPrefix.setNameEn(dataObj.getString("nameEn"));
			}
			if (dataObj.has("nameTw")) {
				outboundPrefix.setNameTw(dataObj.getString("nameTw"));
			}
			if (dataObj.has("nameCn")) {
				outboundPrefix.setNameCn(dataObj.getString("nameCn"));
			}
			if (dataObj.has("countryNameEn")) {
				outboundPrefix.setCountryNameEn(dataObj.getString("countryNameEn"));
			}
			if (dataObj.has("countryNameTw")) {
				outboundPrefix.setCountryNameTw(dataObj.getString("countryNameTw"));
			}
			if (dataObj.has("countryNameCn")) {
				outboundPrefix.setCountryNameCn(dataObj.getString("countryNameCn"));
			}
			if (dataObj.has("countryCode")) {
				outboundPrefix.setCountryCode(dataObj.getString("countryCode"));
			}
			if (dataObj.has("cityCode")) {
				outboundPrefix.setCityCode(dataObj.getString("cityCode"));
			}
			return outboundPrefix;
		} catch (JSONException e) {
			Log.e(OutboundPrefixManager.class.getSimpleName(), e.getLocalizedMessage(), e);
			throw e;
		}
	}

	public static void deleteOutboundPrefix(Context context, long outboundPrefixId) {
		UCDBSite.deleteOutboundPrefix(context, outboundPrefixId);
		outboundprefixmap.remove(outboundPrefixId);
	}

	/**
	 * Update and add behave the same: both go through the upsert, so an add for an existing id
	 * updates it. Parse errors are logged and dropped.
	 */
	public static void updateOutboundPrefix(Context context, String outboundPrefixJsonStr) {
		try {
			LiteOutboundPrefix item = parseOutboundPrefixResult(outboundPrefixJsonStr);
			addOrUpdateOutboundPrefix(context, item);
		} catch (JSONException e) {
			Log.e(OutboundPrefixManager.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	public static void addOutboundPrefix(Context context, String outboundPrefixJsonStr) {
		try {
			LiteOutboundPrefix item = parseOutboundPrefixResult(outboundPrefixJsonStr);
			addOrUpdateOutboundPrefix(context, item);
		} catch (JSONException e) {
			Log.e(OutboundPrefixManager.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	private static void addOrUpdateOutboundPrefix(Context ctx, LiteOutboundPrefix outboundPrefix) {
		synchronized (lock) {
			// Stores to the database first, then mirrors the object into the map, both under the
			// lock.
			if (UCDBSite.existOutboundPrefixById(ctx, outboundPrefix.getId())) {
				UCDBSite.updateOutboundPrefix(ctx, outboundPrefix);
			} else {
				UCDBSite.addOutboundPrefix(ctx, outboundPrefix);
			}
			outboundprefixmap.put(outboundPrefix.getId(), outboundPrefix);
		}
	}

	/**
	 * Site ids come from the saved PBX site list JSON, and sites not in the database are skipped.
	 * For example, sites with one and two prefixes give true on the second site; sites with one
	 * prefix each give false.
	 */
	public static boolean prefixSelectionEnabled(Context ctx) {
		// enabled when any of my PBX sites has more than one outbound prefix
		String sip_my_pbx_site_list = PreferencesUtil.getSipMyPbxSiteList(ctx);
		String siteIds[] = CommonUtil.getJsonDataArray(sip_my_pbx_site_list, "id");
		for (String siteId : siteIds) {
			LiteSite site = UCDBSite.getSite(ctx, Long.parseLong(siteId));
			if (site == null) {
				continue;
			}
			List<LiteOutboundPrefix> prefixList = UCDBSite.getOutboundPrefixList(ctx, site.getId());
			if (prefixList != null && prefixList.size() > 1) {
				return true;
			}
		}
		return false;
	}

	public static String getOutboundPrefix(Context ctx) {
		long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
		// On API 14 and later the user's own prefix wins. Otherwise, or if it is null, the site's
		// prefix is used, and "0" is returned when the site is unknown too.
		if (ApiVersion.isApi14Later()) {
			LiteOutboundPrefix outboundPrefix = ContactManager.getMySelfOutboundPrefix(ctx, mySiteId);
			if (outboundPrefix != null) {
				return outboundPrefix.getPrefix();
			}
		}
		LiteSite site = UCDBSite.getSite(ctx, mySiteId);
		if (site != null) {
			return site.getOutboundPrefix();
		}
		return "0";
	}

	public static String getMeetmePrefix(Context ctx) {
		if (ApiVersion.isApi14Later()) {
			return getMeetmePrefixNew(ctx);
		} else {
			return PreferencesUtil.getMeetmePrefixOld(ctx);
		}
	}

	/**
	 * Falls back to "8" when the user has no outbound prefix for the current site.
	 */
	private static String getMeetmePrefixNew(Context context) {
		long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
		LiteOutboundPrefix outboundPrefix = ContactManager.getMySelfOutboundPrefix(context, mySiteId);
		if (outboundPrefix != null) {
			return outboundPrefix.getMeetmePrefix();
		}
		return "8";
	}

}
