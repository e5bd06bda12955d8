/*
 * Turns a numeric logout or login-failure reason code into a localized notice, looked up through
 * I18NUtil by key. Several codes share one message: 7 and 9 give the same notice, and so do 12 and
 * 13. Code 14 is the only case that uses stored data, inserting the device's saved MAC address
 * into its message.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

public class LoginMsgUtil {
    /**
     * Codes not listed here, such as 0 or 15, fall through the switch and return null, so callers
     * must handle a null message.
     */
    public static String getLoginMsg(int logoutReason) {
        String logoutTypeMessage = null;

        switch (logoutReason) {
        case 1:
            logoutTypeMessage = I18NUtil.getString("login_notice_account_auth_failed");
            break;
        case 2:
            logoutTypeMessage = I18NUtil.getString("login_notice_enterprise_no_failed");
            break;
        case 3:
            logoutTypeMessage = I18NUtil.getString("login_notice_user_disabled");
            break;
        case 4:
            logoutTypeMessage = I18NUtil.getString("login_notice_user_locked");
            break;
        case 5:
            logoutTypeMessage = I18NUtil.getString("login_notice_password_expired");
            break;
        case 6:
            logoutTypeMessage = I18NUtil.getString("login_notice_password_auth_failed");
            break;
        case 7:
            logoutTypeMessage = I18NUtil.getString("login_notice_no_permission");
            break;
        case 8:
            logoutTypeMessage = I18NUtil.getString("login_notice_license_insufficient");
            break;
        case 9:
            logoutTypeMessage = I18NUtil.getString("login_notice_no_permission");
            break;
        case 10:
            logoutTypeMessage = I18NUtil.getString("login_notice_license_expired");
            break;
        case 11:
            logoutTypeMessage = I18NUtil.getString("login_notice_session_timeout");
            break;
        case 12:
            logoutTypeMessage = I18NUtil.getString("login_notice_account_not_ready");
            break;
        case 13:
            logoutTypeMessage = I18NUtil.getString("login_notice_account_not_ready");
            break;
        case 14:
            // The MAC address comes from preferences and falls back to "" when none is stored.
            // String.format then fills it into the localized template, so a missing value shows as
            // an empty string in the message.
            String mac = PreferencesUtil.getString(UCChatClient.context, "MACADDRESS", "");
            logoutTypeMessage = I18NUtil.getString("login_notice_mac_auth_failed");
            logoutTypeMessage = String.format(logoutTypeMessage, mac);
            break;
        case 90:
            logoutTypeMessage = I18NUtil.getString("login_notice_auth_failed");
            break;
        case 3001:
            logoutTypeMessage = I18NUtil.getString("login_notice_user_removed");
            break;
        case 3002:
            logoutTypeMessage = I18NUtil.getString("login_notice_pw_changed");
            break;

        // Cases are matched by exact value, so listing order has no effect. Codes 20, 101, 102 and
        // 1000 are handled even though they appear after 3002.
        case 20:
            logoutTypeMessage = I18NUtil.getString("login_notice_user_account_changed");
            break;

        case 101:
            logoutTypeMessage = I18NUtil.getString("login_notice_force_logout");
            break;

        case 102:
            logoutTypeMessage = I18NUtil.getString("login_notice_force_logout_by_admin");
            break;

        case 1000:
            logoutTypeMessage = I18NUtil.getString("login_notice_general_failed");
            break;
        }

        return logoutTypeMessage;
    }
}
