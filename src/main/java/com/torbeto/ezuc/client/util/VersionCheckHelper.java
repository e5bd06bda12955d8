package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.AppConstUtil;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.RequestHelperBase;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MigratedFromMobileApp
public class VersionCheckHelper extends RequestHelperBase {
    public VersionCheckHelper(Context ctx, String ezserver,
                              ICheckCompleteListener listener) {
        // The body and parameters come from static helpers because they are evaluated before super
        // runs, when no instance method may be called.
        super(ctx, ezserver, "https://%s", "/ucds/mobileAppVersion/getAvailableVersion", getJOParam(ctx), getPostParam(), listener, true);
    }

    @Override
    public void onRequestCompleted(String result) {

        // Taiwan maps to changeLogTw, China or plain Chinese to changeLogCn, and every other
        // locale, e.g. Locale.US, to changeLogEn.
        String languageField = "changeLogEn";
        Locale language = I18NUtil.getAppLocale();
        if (Locale.TAIWAN.equals(language)) {
            languageField = "changeLogTw";
        } else if (Locale.CHINA.equals(language) || Locale.CHINESE.equals(language)) {
            languageField = "changeLogCn";
        }

        Bundle data = parseVersionCheckResult(result, languageField);
        ICheckCompleteListener listener = getListener();
        if (listener != null) {
            // The second argument is always 0; success or failure is read from the Bundle keys
            // instead.
            listener.onCheckCompleted(data, 0);
        }
    }

    /**
     * A blank result sets error, while a nonzero returnCode or any JSONException sets inputerror.
     * When returnCode is 0 but returnData is empty, the Bundle comes back empty with no flag.
     * Otherwise the first array element's fields are copied.
     */
    public static Bundle parseVersionCheckResult(String result, String field) {
        Log.i(VersionCheckHelper.class.getSimpleName(), " parseResult " + result);
        JSONObject obj = null;
        Bundle versionInfo = new Bundle();

        try {
            if (TextUtils.isBlank(result)) {
                versionInfo.putBoolean("error", true);
            } else {
                obj = new JSONObject(result);
                int retCode = obj.getInt("returnCode");
                if (retCode == 0) {
                    JSONArray jArr = obj.getJSONArray("returnData");
                    if (jArr.length() > 0) {
                        Log.i(VersionCheckHelper.class.getSimpleName(), " jArr " + jArr.length());
                        JSONObject json = (JSONObject) jArr.get(0);
                        // Download URLs default to null and sizes to "0", and a missing changelog
                        // field leaves details empty. versionName, releaseDate and versionCode are
                        // required: a missing one throws JSONException before any put, so the
                        // Bundle then holds only inputerror.
                        String version = json.getString("versionName");
                        String url = json.optString("downloadUrl", null);
                        String filesize = json.optString("fileSize", "0");

                        String urlForMac = json.optString("downloadUrlForMac", null);
                        String filesizeForMac = json.optString("fileSizeForMac", "0");
                        String urlForArm64 = json.optString("downloadUrlForArm64", null);
                        String filesizeForArm64 = json.optString("fileSizeForArm64", "0");
                        String details="";
                        if(json.has(field)){
                            details = json.getString(field);
                        }
                        String releasedate = json.getString("releaseDate");
                        int versionCode = json.getInt("versionCode");
                        versionInfo.putString("versionName", version);
                        versionInfo.putString("downloadUrl", url);
                        versionInfo.putString("fileSize", filesize);

                        versionInfo.putString("downloadUrlForMac", urlForMac);
                        versionInfo.putString("fileSizeForMac", filesizeForMac);
                        versionInfo.putString("downloadUrlForArm64", urlForArm64);
                        versionInfo.putString("fileSizeForArm64", filesizeForArm64);
                        versionInfo.putString("details", details);
                        versionInfo.putString("releaseDate", releasedate);
                        versionInfo.putInt("versionCode", versionCode);
                    }
                } else {
                    Log.e(VersionCheckHelper.class.getSimpleName(), " parseVersionCheckResult failed:" + retCode);
                    versionInfo.putBoolean("inputerror", true);
                }
            }
        } catch (JSONException e) {
            Log.e(VersionCheckHelper.class.getSimpleName(), " parseVersionCheckResult failed:" + e.getLocalizedMessage(), e);
            versionInfo.putBoolean("inputerror", true);
        }
        return versionInfo;
    }

    /**
     * Each preference read supplies a default (0 or an empty string) when unset. The app version
     * code comes from the bundled version.info, and AppConstUtil may add more fields; a
     * JSONException is logged and the partly filled object is still sent.
     */
    private static JSONObject getJOParam(Context ctx) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("appType", PreferencesUtil.getInt(ctx, "APPTYPE", 0).intValue());
            jo.put("deviceName", PreferencesUtil.getString(ctx, "DEVICENAME", ""));
            jo.put("deviceOs", PreferencesUtil.getString(ctx, "DEVICEOS", ""));
            jo.put("deviceUniqueId", PreferencesUtil.getString(ctx, "DEVICEID", ""));
            jo.put("macAddr", PreferencesUtil.getString(ctx, "MACADDRESS", ""));
            jo.put("account", PreferencesUtil.getLoginID(ctx));

            PackageInfo versioninfo = VersionCheckUtils.getVersionInfo(UCChatClient.context);
            jo.put("appVersionCode", (versioninfo.getVersionCode()));

            AppConstUtil.addExtraVersionCheckParam(jo);


        } catch (JSONException e) {
            Log.e(VersionCheckHelper.class.getSimpleName(), "getJOParam", e);
        }
        return jo;
    }

    private static HashMap<String, String> getPostParam() {

        Locale language = I18NUtil.getAppLocale();
        String country = "en";
        if (Locale.TAIWAN.equals(language)) {
            country = "tw";
        } else if (Locale.CHINA.equals(language) || Locale.CHINESE.equals(language)) {
            country = "cn";
        }

        // Capacity 1 fits the single changeLogLanguage entry, which is "tw", "cn" or "en" by the
        // same locale rules as onRequestCompleted.
        HashMap<String, String> postParams = new HashMap<>(1);
        postParams.put("changeLogLanguage", country);

        return postParams;
    }
}
