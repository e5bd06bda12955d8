/*
 * Reads the bundled release version from the /version.info classpath resource, and compares a
 * server version code, as parsed by VersionCheckHelper, with the running one.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.util.Properties;

@MigratedFromMobileApp
public class VersionCheckUtils {

    /**
     * Any failure, including a missing resource, a missing key or a non-numeric
     * release.version.code, is logged and yields null instead of throwing.
     */
    public static PackageInfo getVersionInfo(Context aContext) {
        Properties versionProp = new Properties();

        try
        {
            versionProp.load(UCChatClient.class.getResourceAsStream("/version.info"));
            String releaseVersion = versionProp.getProperty("release.version");
            int releaseVersionCode = Integer.parseInt(versionProp.getProperty("release.version.code"));

            PackageInfo info = new PackageInfo();
            info.setVersionInfo(releaseVersion);
            info.setVersionCode(releaseVersionCode);

            return info;

        }
        catch (Exception e)
        {
            Log.e(VersionCheckUtils.class.getSimpleName(), e.getLocalizedMessage(), e);
            return null;
        }


    }

    // 伺服器的 versionCode 比目前版本新時回傳 true
    public static boolean isSameVersion(Bundle extras, int nowVersion) {
        boolean sameVersion;
        // Error bundles lack versionCode and give false. E.g. with nowVersion 120, server 121
        // gives true, while server 120 or 119 gives false.
        if (!extras.containsKey("versionCode")) {

            sameVersion = false;
        } else {
            int versionCode = extras.getInt("versionCode");
            if(nowVersion >= versionCode) {
                sameVersion = false;
            } else {
                sameVersion = true;
            }
        }
        return sameVersion;
    }
}
