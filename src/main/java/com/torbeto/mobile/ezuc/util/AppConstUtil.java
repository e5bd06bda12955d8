/*
 * Holds fixed application values: intent action and event prefixes, the data and update folder
 * names, the temp-file prefix, product type, SIP port, logo file names, a button size and the
 * login text colour. Two helpers sit alongside them: one picks the background image name from the
 * app locale, and the other tags a version-check request with a branch field.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Locale;

import javax.swing.ImageIcon;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConstUtil {
    /**
     * Reuses the login logo icon from UIConstants, taken when this class is first loaded.
     */
    public static final ImageIcon COMPANY_LOGO = UIConstants.ICON_LOGIN_LOGO_EZUC;

    /**
     * Holds the same string as EVENT_PREFIX, so both build identical action names.
     */
    public static final String SIP_EVENT_PREFIX = "ezuc.intent.action.event.";
    public static final String INTRO_HOST = "http://product-intro.example";
    public static final String ACTION_PREFIX = "com.torbeto.mobile.ezuc.";
    public static final String EVENT_PREFIX = "ezuc.intent.action.event.";
    /**
     * The trailing newline is part of the value, so anything compared against this key must
     * include it.
     */
    public static final String SINGLE_INSTANCE_SHARED_KEY = "$$EZUCInstance$$\n";

    public static final String DATA_DIR_NAME = "ucChatClient";
    public static final String UPDATE_FOLDER = "update";

    public static final String TEMP_FILE_PREFIX = "ezuc_";

    public static final int PRODUCT_TYPE = 0;
    public static final int SIP_PORT = 50600;

    public static final String LOGO_16_NAME = "EZUCLogo16.png";
    public static final String LOGO_32_BADGE_NAME = "EZUCLogo32_badge.png";
    public static final String LOGO_32_NAME = "EZUCLogo32.png";
    public static final String LOGO_48_NAME = "EZUCLogo48.png";
    public static final String LOGO_64_NAME = "EZUCLogo64.png";
    public static final String LOGO_100_NAME = "EZUCLogo100.png";
    public static final String LOGO_LONG_NAME = "EZUCLogoLong.png";

    public static final Dimension GREEN_BTN_DIMENSION = new Dimension(85, 38);

    public static final Color LOGIN_FORGROUND_COLOR = Color.BLACK;

    /**
     * Every branch assigns the same file name, so zh_TW, zh_CN and any other locale all get the
     * same image. The locale's toString() gives forms such as zh_TW, with an underscore between
     * language and country.
     */
    public static String getBackgroundImgName() {
        final Locale locale = I18NUtil.getAppLocale();
        final String str = locale.toString();

        String bgName = "background_viewContainer.png";
        if (str.equals("zh_TW")) {
            bgName = "background_viewContainer.png";
        }
        else if (str.equals("zh_CN")) {
            // locale is zh-cn
            bgName = "background_viewContainer.png";
        }
        else {
            bgName = "background_viewContainer.png";
        }

        return bgName;
    }

    /**
     * Does nothing for a null object. Otherwise it adds or overwrites the "branch" key, so a
     * second call still leaves one entry. JSONException is declared because JSONObject.put
     * declares it.
     */
    public static void addExtraVersionCheckParam(JSONObject jo) throws JSONException {
        if (jo != null) {
            jo.put("branch", "ezuc64");
        }
    }
}
