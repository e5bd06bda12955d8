/*
 * Keeps two preference strings in step: the per-site device state JSON and the LOGIN_DEVICES list.
 * From them it derives a count of other devices and a multi-login alert flag. updateDeviceInfoList
 * and updateLoginDeviceList each take a fresh array, compare it with the stored copy before
 * overwriting it, then set the flag and broadcast the count. updateDeviceInfos flips ring flags
 * and sends the result to the server through WebAgent. getLoginDeviceItemList merges both stores
 * into one list. The four synchronized public methods lock the class, so their read-compare-write
 * steps cannot interleave with each other.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.bean.LoginDeviceItem;
import com.torbeto.mobile.ezuc.callback.WebConnectionListener;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 保存最新登入設備資訊
 * 
 */
public class DeviceManager {
    /**
     * Field names of the device JSON. It is an array of objects with siteId and deviceInfos, and
     * each device holds the three flags, an id, a type and an optional descr.
     */
    private static final String KEY_SITEID = "siteId";
    private static final String KEY_DEVICEINFO = "deviceInfos";
    private static final String KEY_RINGIN = "ringInFlag";
    private static final String KEY_RINGOUT = "ringOutFlag";
    private static final String KEY_DEVICETYPE = "deviceType";
    private static final String KEY_REGISTERED = "registerFlag";
    private static final String KEY_DEVICEID = "deviceId";
    private static final String KEY_DEVICE_DESCR = "descr";
    
    /**
     * key: siteid, value: DeviceInfo List
     */
    public static synchronized Map<Long, List<Device>> getDeviceInfos(Context context) {
        // Never returns null. Blank preference text gives an empty map, and malformed text gives
        // an empty or partial map, because parseDeviceInfo catches JSON errors.
        String deviceinfoJson = PreferencesUtil.getDeviceInfo(context);
        return parseDeviceInfo(deviceinfoJson);
    }
    
    /**
     * Sites whose deviceInfos is missing or empty are left out of the map. A JSON error in any
     * entry ends the loop, so sites parsed before it are kept and later ones are dropped.
     */
    private static synchronized Map<Long, List<Device>> parseDeviceInfo(String obj) {
        Map<Long, List<Device>> map = new HashMap<Long, List<Device>>();
        if(TextUtils.isBlank(obj)) {
            return map;
        }
        JSONArray array = null;
        try {
            array = new JSONArray(obj);
            int size = array.length();
            for(int i=0; i < size; i++) {
                JSONObject item = array.getJSONObject(i);
                // siteId is read with getInt and then widened to long, so the map key is the int
                // value of the field.
                long siteid = item.getInt(KEY_SITEID);
                if (item.has(KEY_DEVICEINFO)) {
                    JSONArray siteArray = item.getJSONArray(KEY_DEVICEINFO);
                    if (siteArray.length() > 0) {
                        ArrayList<Device> data = parseSingleSiteDeviceInfo(siteArray, siteid);
                        map.put(siteid, data);
                    }
                } 
            }
        } catch (JSONException e) {
            Log.e(DeviceManager.class.getSimpleName(), "parseDeviceInfo", e);
        }
        
        return map;
    }
    
    /**
     * registerFlag, ringInFlag, ringOutFlag, deviceId and deviceType are required. A missing one
     * throws, and the returned list then holds only the devices before it. Only descr is optional,
     * and it defaults to empty text.
     */
    private static synchronized ArrayList<Device> parseSingleSiteDeviceInfo(JSONArray arr, long siteId) {
        ArrayList<Device> data = new ArrayList<Device>();
        try {
            if (arr != null) {
                int size = arr.length();
                for(int i=0; i<size; i++) {
                    JSONObject o = (JSONObject)arr.get(i);
                    boolean registered = o.getBoolean(KEY_REGISTERED);
                    boolean ringIn = o.getBoolean(KEY_RINGIN);
                    boolean ringOut = o.getBoolean(KEY_RINGOUT);
                    String deviceId = o.getString(KEY_DEVICEID);
                    
                    int deviceType = o.getInt(KEY_DEVICETYPE);
                    String descr = o.has(KEY_DEVICE_DESCR) ? o.getString(KEY_DEVICE_DESCR) : "";
                    // For type 1 devices the text after the last hyphen is cut, so "Office-PC-3"
                    // becomes "Office-PC". A descr without a hyphen is kept whole.
                    if(deviceType == 1 && TextUtils.isNotBlank(descr)) {
                        int lastIndex = descr.lastIndexOf("-");
                        if(lastIndex !=-1) {
                            descr = descr.substring(0, lastIndex);
                        }
                    }
                    Device d = new Device();
                    d.setDeviceId(deviceId);
                    d.setDescr(descr);
                    d.setDeviceType(deviceType);
                    d.setRegistered(registered);
                    d.setRingIn(ringIn);
                    d.setRingOut(ringOut);
                    d.setSiteId(siteId);
                    data.add(d);
                }
            }
        } catch (JSONException e) {
            Log.e(DeviceManager.class.getSimpleName(), "parseSingleSiteDeviceInfo", e);
        }
        
        return data;
    }
    
    /**
     * Reads the stored state, inverts both ring flags of each device whose id equals loginSipId,
     * and sends the whole array to the server. The preference string is not rewritten here. A null
     * loginSipId matches nothing, so the stored state is sent unchanged.
     */
    public static synchronized void updateDeviceInfos(Context ctx, String loginSipId) {
        Map<Long, List<Device>> originoalDeviceInfos = getDeviceInfos(ctx);
        Set<Long> sites = originoalDeviceInfos.keySet();
        Iterator<Long> i = sites.iterator();
        
        JSONArray jarr = new JSONArray();
        
        try {
            while(i.hasNext()) {
                Long site = i.next();
                JSONObject siteObj = new JSONObject();
                siteObj.put(KEY_SITEID, site.longValue());
                List<Device> devices = originoalDeviceInfos.get(site);
                for(int x=0; devices !=null && x < devices.size(); x++) {
                    Device d = devices.get(x);
                    if (d.getDeviceId() != null && loginSipId != null
                            && d.getDeviceId().equals(loginSipId)) {
                        // Each flag is inverted on its own: ringIn true and ringOut false become
                        // false and true.
                        d.setRingIn(!d.isRingIn());
                        d.setRingOut(!d.isRingOut());
                    }
                }
                // getDeviceArray does not write descr, so the payload carries only the id, the
                // type and the three flags.
                JSONArray deviceArr = getDeviceArray(devices);
                siteObj.put(KEY_DEVICEINFO, deviceArr);
                jarr.put(siteObj);
            }
            // update to server
            WebAgent.getInstance().updateDeviceInfo(jarr.toString());
        } catch (JSONException e) {
            Log.e(DeviceManager.class.getSimpleName(), "saveChange", e);
        }
    }
    
    /**
     * Writes devices back in the device JSON shape. A JSON error stops the loop and returns the
     * entries built so far. The list must not be null.
     */
    private static synchronized JSONArray getDeviceArray(List<Device> devices) {
        JSONArray jarr = new JSONArray();
        try {
            for(Device d : devices) {
                JSONObject temp = new JSONObject();
                temp.put(KEY_DEVICEID, d.getDeviceId());
                temp.put(KEY_DEVICETYPE, d.getDeviceType());
                temp.put(KEY_RINGIN, d.isRingIn());
                temp.put(KEY_RINGOUT, d.isRingOut());
                temp.put(KEY_REGISTERED, d.isRegistered());
                jarr.put(temp);
            }
        } catch (JSONException e) {
            Log.e(DeviceManager.class.getSimpleName(), "getDeviceArray", e);
        }
        return jarr;
        
    }
    
    
    /**
     * Handles a new login device list. The stored LOGIN_DEVICES text must be read before it is
     * overwritten, or no entry could be told apart as new. The count of other devices starts at
     * the registered hard phones in the stored device info. It then adds every login entry whose
     * unique id differs from this device's id, ignoring case.
     */
    public static synchronized void updateLoginDeviceList(Context ctx, Object dataArray) {
        if (dataArray == null) {
            return;
        }
        String oldDeviceInfoStr = PreferencesUtil.getDeviceInfo(ctx);
        Set<DeviceKey> hardPhoneDeviceIdSet = getHardPhoneDeviceKeySet(parseDeviceInfo(oldDeviceInfoStr));
        int otherDeviceCount = hardPhoneDeviceIdSet.size();
        
        String thisDeviceId = PreferencesUtil.getString(ctx, "DEVICEID", "");
        String oldLoginDeviceStr = PreferencesUtil.getString(ctx, "LOGIN_DEVICES", "");
        Set<String> oldLoginDeviceIdSet = getDeviceIdSet(getLoginDeviceItemListByStr(oldLoginDeviceStr));
        
        // save new login state string to shared preference
        PreferencesUtil.putString(ctx, "LOGIN_DEVICES", dataArray.toString());
        
        // dataArray is both stored and parsed through toString. Malformed text gives a null list,
        // so no login entries are counted.
        List<LoginDeviceItem> newLoginDeviceList = getLoginDeviceItemListByStr(dataArray.toString());
        ArrayList<LoginDeviceItem> newLoginList = new ArrayList<LoginDeviceItem>();
        for (int i = 0; newLoginDeviceList != null && i < newLoginDeviceList.size(); i++) {
            LoginDeviceItem item = newLoginDeviceList.get(i);
            String newDeviceUniqueId = item.getDeviceUniqueId();
            
            // A null unique id never equals this device's id, so such an entry is counted as
            // another device.
            if (!thisDeviceId.equalsIgnoreCase(newDeviceUniqueId)) {
                otherDeviceCount++;
            }
            
            // An entry is new when its id was absent from the old list (exact match) and it is not
            // this device (case-insensitive match).
            boolean isNewOne = true;
            if (oldLoginDeviceIdSet.contains(newDeviceUniqueId)) {
                isNewOne = false;
            }
            if (thisDeviceId.equalsIgnoreCase(newDeviceUniqueId)) {
                isNewOne = false;
            }
            
            if (isNewOne) {
                newLoginList.add(item);
            }
        }
        // The flag is raised when any new device appears and cleared only when nothing else is
        // logged in; otherwise it is left as it was. Example: one stored hard phone and the list
        // [this device, A], with A already known, give a count of 2 and no new entry, so the flag
        // is unchanged and 2 is broadcast.
        if (newLoginList.size() != 0) {
            PreferencesUtil.setMultiLoginAlertFlag(true);
        } else {
            if (otherDeviceCount == 0) {
                PreferencesUtil.setMultiLoginAlertFlag(false);
            }
        }
        BroadcastUtil.sendMultiLoginDeviceFlashEvent(ctx, otherDeviceCount);
    }
    
    /**
     * Handles new device state. Newly registered hard phones are those in the new set but not in
     * the old one, found with DeviceKey equality. The count of other devices starts at all
     * registered hard phones in the new state and adds the stored login entries that are not this
     * device.
     */
    public static synchronized void updateDeviceInfoList(Context ctx, JSONArray dataArray) {
        if (dataArray == null) {
            return;
        }
        int otherDeviceCount = 0;
        String oldDeviceInfoStr = PreferencesUtil.getDeviceInfo(ctx);
        Set<DeviceKey> oldHardPhoneDeviceIdSet = getHardPhoneDeviceKeySet(parseDeviceInfo(oldDeviceInfoStr));
        Set<DeviceKey> newHardPhoneDeviceIdSet = getHardPhoneDeviceKeySet(parseDeviceInfo(dataArray.toString()));
        
        otherDeviceCount = newHardPhoneDeviceIdSet.size();
        // Example: old {(1,"801")} and new {(1,"801"),(1,"802")} give keep = {(1,"801")}. The new
        // set then shrinks to {(1,"802")}, while the count already holds 2 from before the
        // subtraction.
        Set<DeviceKey> keepDeviceIdSet = new HashSet<DeviceKey>(oldHardPhoneDeviceIdSet);
        keepDeviceIdSet.retainAll(newHardPhoneDeviceIdSet);
        newHardPhoneDeviceIdSet.removeAll(keepDeviceIdSet);
        
        // save new device state string to shared preference
        PreferencesUtil.setDeviceInfo(ctx, dataArray.toString());
        
        // 取得本人裝置是否為發話者
        setIsMakeCallRingMe(ctx, dataArray);
        
        // Login entries come from the stored LOGIN_DEVICES, which this call does not change.
        String thisDeviceId = PreferencesUtil.getString(ctx, "DEVICEID", "");
        String oldLoginDeviceStr = PreferencesUtil.getString(ctx, "LOGIN_DEVICES", "");
        List<LoginDeviceItem> newLoginDeviceList = getLoginDeviceItemListByStr(oldLoginDeviceStr);
        for (int i = 0; newLoginDeviceList != null && i < newLoginDeviceList.size(); i++) {
            LoginDeviceItem item = newLoginDeviceList.get(i);
            String newDeviceUniqueId = item.getDeviceUniqueId();
            
            if (!thisDeviceId.equalsIgnoreCase(newDeviceUniqueId)) {
                otherDeviceCount++;
            }
        }
        
        // The flag is raised when any hard phone newly registered and cleared only when no other
        // device of either kind remains; otherwise it is unchanged.
        if (newHardPhoneDeviceIdSet.size() != 0) {
            PreferencesUtil.setMultiLoginAlertFlag(true);
        } else {
            if (otherDeviceCount == 0) {
                PreferencesUtil.setMultiLoginAlertFlag(false);
            }
        }
        BroadcastUtil.sendMultiLoginDeviceFlashEvent(ctx, otherDeviceCount);
    }
    
    /**
     * Collects unique ids: duplicates collapse, and an entry without an id adds null. A null list
     * gives an empty set.
     */
    private static Set<String> getDeviceIdSet(List<LoginDeviceItem> loginDeviceList) {
        if (loginDeviceList == null) {
            return new HashSet<String>();
        }
        HashSet<String> deviceIdSet = new HashSet<String>();
        if (loginDeviceList != null && loginDeviceList.size() > 0) {
            for (LoginDeviceItem item : loginDeviceList) {
                deviceIdSet.add(item.getDeviceUniqueId());
            }
        }
        return deviceIdSet;
    }
    
    /**
     * Keys are built only for registered devices of type 0. Because other types and unregistered
     * devices are ignored, counts and new-device checks consider hard phones alone.
     */
    private static Set<DeviceKey> getHardPhoneDeviceKeySet(Map<Long, List<Device>> deviceSiteMap) {
        if (deviceSiteMap == null) {
            return new HashSet<DeviceKey>();
        }
        HashSet<DeviceKey> deviceKeySet = new HashSet<DeviceKey>();
        if (deviceSiteMap != null) {
            Set<Long> keySet = deviceSiteMap.keySet();
            Iterator<Long> iter = keySet.iterator();
            while (iter.hasNext()) {
                Long siteId = iter.next();
                List<Device> deviceInfo = deviceSiteMap.get(siteId);
                for (int index = 0; deviceInfo != null && index < deviceInfo.size(); index++) {
                    Device d = deviceInfo.get(index);
                    // device type 0: hard phone
                    if (d.isRegistered() && d.getDeviceType() == 0) {
                        DeviceKey deviceKey = new DeviceKey();
                        deviceKey.setSiteId(siteId);
                        deviceKey.setDeviceId(d.getDeviceId());
                        deviceKeySet.add(deviceKey);
                    }
                }
            }
        }
        return deviceKeySet;
    }
    
    /**
     * Blank text gives an empty list and malformed JSON gives null, so callers test for null.
     * Every field is optional, productType defaults to "0" when absent, and loginSiteId is set
     * only when present.
     */
    private static List<LoginDeviceItem> getLoginDeviceItemListByStr(String oldLoginDeviceStr) {
        try {
            ArrayList<LoginDeviceItem> newLoginDeviceList = new ArrayList<LoginDeviceItem>();
            if (TextUtils.isBlank(oldLoginDeviceStr)) {
                return newLoginDeviceList;
            }
            JSONArray ary = new JSONArray(oldLoginDeviceStr);
            for (int i = 0; ary != null && i < ary.length(); i++) {
                LoginDeviceItem item = new LoginDeviceItem();
                JSONObject deviceObj = ary.getJSONObject(i);
                if (deviceObj.has("deviceName")) {
                    item.setDeviceName(deviceObj.getString("deviceName"));
                }
                if (deviceObj.has("deviceUniqueId")) {
                    item.setDeviceUniqueId(deviceObj.getString("deviceUniqueId"));
                }
                if (deviceObj.has("appType")) {
                    item.setAppType(deviceObj.getString("appType"));
                }
                if (deviceObj.has("loginSip")) {
                    item.setLoginSipAccount(deviceObj.getString("loginSip"));
                }
                if (deviceObj.has("loginSiteId")) {
                    item.setLoginSiteId(deviceObj.getLong("loginSiteId"));
                }
                if (deviceObj.has("productType")) {
                    item.setProductType(deviceObj.getString("productType"));
                } else {
                    item.setProductType("0");
                }
                newLoginDeviceList.add(item);
            }
            return newLoginDeviceList;
        } catch (JSONException e) {
            Log.e(ContactManager.class.getSimpleName(), "parseLoginDeviceJson", e);
        }
        return null;
    }
    
    private static List<LoginDeviceItem> getCurrentLoginDeviceItemList(Context context) {
        String oldLoginDeviceStr = PreferencesUtil.getString(context, "LOGIN_DEVICES", "");
        return getLoginDeviceItemListByStr(oldLoginDeviceStr);
    }
    /**
     * 取得是否為本人裝置撥打電話
     */
    public static void setIsMakeCallRingMe(Context context, JSONArray array) {
        // Needs a PBX site other than -1 and a non-blank SIP user name; otherwise nothing is
        // stored. Only the first entry whose siteId matches is searched, and then the loop breaks.
        // Within that entry, each device whose id equals the SIP name and that has a ringOutFlag
        // stores it, so the last such device wins.
        if(array == null) {
            return;
        }
        long siteId = PreferencesUtil.getSipUsePbxSite(context);
        String sipName = PreferencesUtil.getSipUserName(context);
        if (siteId != -1 && TextUtils.isNotBlank(sipName)) {
            try {
                int size = array.length();
                for(int i=0; i<size; i++) {
                    JSONObject item = array.getJSONObject(i);
                    if(item.has("siteId") && siteId == item.getLong("siteId")) { 
                        // A matching site without deviceInfos throws here. The error is only
                        // printed, and the stored value stays as it was.
                        JSONArray deviceInfos = item.getJSONArray("deviceInfos");
                        int jsize = deviceInfos.length();
                        for(int j=0; j<jsize; j++) { 
                            JSONObject js = deviceInfos.getJSONObject(j);
                            if(js.has("deviceId") && sipName.equals(js.getString("deviceId"))) {
                                if (js.has("ringOutFlag")) {
                                    PreferencesUtil.setMakeCallRingMe(context, js.getBoolean("ringOutFlag"));
                                    Log.d(WebConnectionListener.class.getSimpleName(), "===== setIsMakeCallRingMe site:"
                                            + siteId + " " + sipName + " ringOutFlag:" + js.getBoolean("ringOutFlag"));
                                }
                            }
                        }
                        break;
                    }
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
    }
    
    /**
     * Builds the display list: the stored login entries come first, each given its matching Device
     * when one exists, followed by one built entry per registered hard phone.
     */
    public static List<LoginDeviceItem> getLoginDeviceItemList(Context context) {
        List<LoginDeviceItem> list = new ArrayList<LoginDeviceItem>();
        Map<Long, List<Device>> deviceInfos = getDeviceInfos(context);
        List<LoginDeviceItem> loginDeviceList = getCurrentLoginDeviceItemList(context);
        // 在curLoginDeviceList 補充可用的裝置 deviceInfo
        if (loginDeviceList != null) {
            for (LoginDeviceItem item : loginDeviceList) {
                if (TextUtils.isNotBlank(item.getLoginSipAccount()) && deviceInfos != null) {
                    Set<Long> keySet = deviceInfos.keySet();
                    Iterator<Long> i = keySet.iterator();
                    while (i.hasNext()) {
                        Long key = i.next();
                        List<Device> deviceInfo = deviceInfos.get(key);
                        for (int index = 0; deviceInfo != null && index < deviceInfo.size(); index++) {
                            Device d = deviceInfo.get(index);
                            // A device matches when its id equals the login SIP account and its
                            // site matches, where a loginSiteId of -1 accepts any site. The first
                            // match ends both loops.
                            if (d.getDeviceId() != null && d.getDeviceId().equals(item.getLoginSipAccount())
                                    && (item.getLoginSiteId() == -1 || d.getSiteId() == item.getLoginSiteId())) {
                                item.setDevice(d);
                                break;
                            }
                        }
                        if (item.getDevice() != null) {
                            break;
                        }
                    }
                }

                // Entries are added whether or not a device was attached. A null login list from
                // malformed text contributes no entries.
                list.add(item);
                
            }
        }

        // 取出裝置資訊中所有已註冊且type=hardphone的裝置
        if (deviceInfos != null) {
            Set<Long> keySet = deviceInfos.keySet();
            Iterator<Long> i = keySet.iterator();
            List<LiteSite> siteList = UCDBSite.getAllSites(context);
            // Site names are prefixed only when the local database holds more than one site,
            // giving "[HQ] " followed by the localized hard phone label.
            boolean mShowSite = (siteList!=null && siteList.size()>1);
            while (i.hasNext()) {
                Long key = i.next();
                LiteSite site = SiteManager.getSite(context, key);
                List<Device> deviceInfo = deviceInfos.get(key);
                for (int index = 0; deviceInfo != null && index < deviceInfo.size(); index++) {
                    Device d = deviceInfo.get(index);
                    if (d.isRegistered() && d.getDeviceType() == 0) {
                        LoginDeviceItem item = new LoginDeviceItem();
                        item.setProductType(null);
                        // These entries carry appType "-1", a null productType and the device id
                        // as their unique id. The null productType sets them apart from login list
                        // entries, whose productType is never null.
                        item.setAppType("-1");
                        item.setDeviceUniqueId(d.getDeviceId());
                        item.setDevice(d);
                        if (mShowSite)
                            item.setDeviceName("[" + site.getName() + "] " + I18NUtil.getString("logindevice_type_hardphone"));
                        else
                            item.setDeviceName(I18NUtil.getString("logindevice_type_hardphone"));
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }
    
}
