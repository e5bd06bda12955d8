/*
 * Keeps the list of directory server entries (host:port strings) in preferences as a JSON array
 * and hands it back ordered for the device's region. updateServerIpList writes the string that
 * getServerIpList later reads under the same key, and when nothing is stored the built-in
 * three-entry list is used. getServerIpList parses the array, then moves the entries for the
 * current region to the front while keeping the relative order inside both groups.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UCDSUtil {
    public static final String CHINA_UCDS_DOMAIN = "ucds-cn.example:443";
    public static final String TAIPEI_UCDS_DOMAIN = "ucds.example:443";
    public static final String TAIPEI_UCDS_TP_DOMAIN = "ucds-tp.example:443";
    /**
     * Default value in JSON array form, the same shape of string updateServerIpList is expected to
     * store.
     */
    public static final String UCDS_SERVERLIST = "[\"" + TAIPEI_UCDS_DOMAIN + "\",\"" + TAIPEI_UCDS_TP_DOMAIN + "\",\"" + CHINA_UCDS_DOMAIN + "\"]";
    public static void updateServerIpList(Context ctx, String ipListStr) {
        PreferencesUtil.putString(ctx, "SERVERIPLIST_20230414", ipListStr);
    }

    public static List<String> getServerIpList(Context ctx) {
        String ipListStr = PreferencesUtil.getString(ctx, "SERVERIPLIST_20230414", UCDS_SERVERLIST);
        JSONArray ipList = null;
        // A blank or unparsable stored value leaves ipList null, so the method returns an empty
        // list rather than the default.
        if (TextUtils.isNotBlank(ipListStr)) {
            try {
                ipList = new JSONArray(ipListStr);
            } catch (JSONException e) {
                Log.e(UCDSUtil.class.getSimpleName(), "CheckEnterpriseTask ip list is error:" + ipListStr);
            }
        }

        ArrayList<String> originalList = new ArrayList<>();
        if (ipList != null)
            for (int i = 0; i < ipList.length(); i++) {
                try {
                    String ip = (String) ipList.get(i);
                    originalList.add(ip);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        // Servers of the current region come first, the rest follow
        ArrayList<String> targetList = new ArrayList<>();
        ArrayList<String> restList = new ArrayList<>();
        if (CommonUtil.isChina(ctx)) {
            for (String ip : originalList) {
                // Matching is exact on host:port but ignores case, and duplicates are kept.
                // Example: with the default list in China the result is CHINA, TAIPEI, TAIPEI_TP;
                // elsewhere it stays TAIPEI, TAIPEI_TP, CHINA.
                if (ip.equalsIgnoreCase(CHINA_UCDS_DOMAIN))
                    targetList.add(ip);
                else
                    restList.add(ip);
            }
        } else {
            for (String ip : originalList) {
                if (ip.equalsIgnoreCase(TAIPEI_UCDS_DOMAIN) || ip.equalsIgnoreCase(TAIPEI_UCDS_TP_DOMAIN))
                    targetList.add(ip);
                else
                    restList.add(ip);
            }
        }
        targetList.addAll(restList);
        return targetList;
    }
}
