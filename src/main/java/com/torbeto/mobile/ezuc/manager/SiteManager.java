/*
 * Keeps an in-memory cache of sites by id on top of the UCDBSite table. It parses site JSON from
 * the server into LiteSite objects and writes each one to both the database and the cache. When an
 * existing site's prefix changes, it requests a refresh of all employee info, since extension
 * matching depends on site prefixes.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.db.UCDBSite;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteManager {
	
	/**
	 * Unknown ids are stored as null, so a repeated lookup for a missing site answers from the
	 * cache without going back to the database.
	 */
	private static HashMap<Long, LiteSite> sitemap = new HashMap<Long, LiteSite>();
	
	/**
	 * Returns "" rather than null when the site doesn't exist.
	 */
	public static String getSiteNameById(Context context,long siteId) {
		if (!sitemap.containsKey(siteId)){
			LiteSite site = UCDBSite.getSite(context,siteId);
			sitemap.put(siteId, site);
		}
		if (sitemap.get(siteId)!=null)
			return sitemap.get(siteId).getName();
		else
			return "";
	}
	
	/**
	 * Like getSiteNameById, but for the prefix. PhoneMatcher relies on getting "" here for an
	 * unknown site.
	 */
	public static String getSitePrefixById(Context context,long siteId) {
		if (!sitemap.containsKey(siteId)){
			LiteSite site = UCDBSite.getSite(context, siteId);
			sitemap.put(siteId, site);
		}
		if (sitemap.get(siteId)!=null)
			return sitemap.get(siteId).getPrefix();
		else
			return "";
	}
	
	/**
	 * Reads the database directly, neither using nor updating the cache.
	 */
	public static LiteSite getSite(Context context, long siteId) {
		LiteSite site = UCDBSite.getSite(context, siteId);
		if (site != null)
			return site;
		else
			return null;
	}
	
	public static LiteSite getSiteByPrefix(Context context, String sitePrefix){
		LiteSite site = UCDBSite.getSiteByPrefix(context, sitePrefix);
		if(site != null)
			return site;
		else
			return null;
	}
	
	private static Object lock = new Object();
	
	public static void parseSiteListResult(Context context,JSONArray dataArray) {
		try {
			boolean isPrefixChanged = false;
			// A null array makes the loop run zero times. A JSONException on one entry stops the
			// remaining entries, and because control skips to the catch, the employee refresh is
			// skipped too.
			for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
				JSONObject dataObj = dataArray.getJSONObject(i);
				LiteSite site = parseSiteResultObj(dataObj);
				if(SiteManager.addOrUpdateSite(context, site)){
					isPrefixChanged = true;
				}
			}
			// The refresh is requested once after the loop, not once per changed site.
			if(isPrefixChanged){
				DataChangeEventManager.fetchEmployeeInfo(context, "ALL");
			}
		} catch (JSONException e) {
			Log.e(SiteManager.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Logs and rethrows so the caller decides what to do. updateSite and addSite then log the same
	 * exception a second time.
	 */
	private static LiteSite parseSiteResult(String dataObjStr) throws JSONException {
		try {
			JSONObject dataObj = new JSONObject(dataObjStr);
			return parseSiteResultObj(dataObj);
		} catch (JSONException e) {
			Log.e(SiteManager.class.getSimpleName(), e.getLocalizedMessage(), e);
			throw e;
		}
	}
	
	private static LiteSite parseSiteResultObj(JSONObject dataObj) throws JSONException {
		try {
			LiteSite liteSite = new LiteSite();
			// "id" is required, and getLong throws if it is missing. Absent name, prefix or
			// outboundPrefix keys leave those fields at their defaults.
			liteSite.setId(dataObj.getLong("id"));
			if (dataObj.has("name")) {
				liteSite.setName(dataObj.getString("name"));
			}
			if (dataObj.has("prefix")) {
				liteSite.setPrefix(dataObj.getString("prefix"));
			}
			if (dataObj.has("outboundPrefix")) {
				liteSite.setOutboundPrefix(dataObj.getString("outboundPrefix"));
			}
			return liteSite;
		} catch (JSONException e) {
			Log.e(SiteManager.class.getSimpleName(), e.getLocalizedMessage(), e);
			throw e;
		}
	}

	/**
	 * delete a Site from database and cache
	 * 
	 * @param siteId
	 */
	public static void deleteSite(Context context, long siteId) {
		UCDBSite.deleteSite(context, siteId);
		// Removing the key, rather than storing null, makes the next lookup read the database
		// again.
		sitemap.remove(siteId);
	}

	/**
	 * The return value means "prefix changed", not "saved". It is false both for an unchanged
	 * prefix and for unparseable JSON. addSite behaves identically.
	 */
	public static boolean updateSite(Context context, String siteJsonStr) {
		try {
			LiteSite site = parseSiteResult(siteJsonStr);
			return SiteManager.addOrUpdateSite(context, site);
		} catch (JSONException e) {
			Log.e(SiteManager.class.getSimpleName(), e.getLocalizedMessage(), e);
			return false;
		}
	}
	
	public static boolean addSite(Context context, String siteJsonStr) {
		try {
			LiteSite site = parseSiteResult(siteJsonStr);
			return SiteManager.addOrUpdateSite(context, site);
		} catch (JSONException e) {
			Log.e(SiteManager.class.getSimpleName(), e.getLocalizedMessage(), e);
			return false;
		}
	}
	
	/**
	 * Returns true only when the site already existed and its prefix differs, compared
	 * null-safely: old "12" and new "13" gives true, while a brand-new site gives false. The lock
	 * keeps the read, compare and write together, and the cache is overwritten after the database
	 * write.
	 */
	private static boolean addOrUpdateSite(Context ctx, LiteSite site){
		synchronized(lock){
			boolean isPrefixChanged = false;
			LiteSite currentSite = UCDBSite.getSite(ctx, site.getId());
			if (currentSite != null) {
				if(!StringUtils.equals(currentSite.getPrefix(), site.getPrefix())){
					isPrefixChanged = true;
				}
				UCDBSite.updateSite(ctx, site);
			} else {
				UCDBSite.addSite(ctx, site);
			}
			sitemap.put(site.getId(), site);
			return isPrefixChanged;
		}
	}
}
