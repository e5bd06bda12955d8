/*
 * Answers whether a stored API level is at or above a given threshold. Each fixed-level helper
 * delegates to isApiLater, which reads the level from preferences through the client's shared
 * context on every call, so the result follows the latest saved value.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.UCChatClient;

public class ApiVersion {
    public static boolean isApi1Later() {
        return isApiLater(1);
    }

    public static boolean isApi3Later() {
        return isApiLater(3);
    }

    public static boolean isApi4Later() {
        return isApiLater(4);
    }

    public static boolean isApi5Later() {
        return isApiLater(5);
    }

    public static boolean isApi7Later() {
        return isApiLater(7);
    }

    public static boolean isApi11Later() { return isApiLater(11);}

    public static boolean isApi14Later() {
        return isApiLater(14);
    }

    public static boolean isApi17Later() {
        return isApiLater(17);
    }

    public static boolean isApi20Later() {
        return isApiLater(20);
    }

    public static boolean isApi25Later() {
        return isApiLater(25);
    }

    public static boolean isApi27Later() {
        return isApiLater(27);
    }

    public static boolean isApi28Later() {
        return isApiLater(28);
    }

    public static boolean isApi29Later() {
        return isApiLater(29);
    }

    public static boolean isApi31Later() {
        return isApiLater(31);
    }

    /**
     * The comparison is inclusive. With a stored level of 5, isApiLater(5) and isApi4Later() are
     * true, while isApi7Later() is false.
     */
    public static boolean isApiLater(final int versionToCheck) {
        final int apiVersion = PreferencesUtil.getApi(UCChatClient.context);
        return (apiVersion >= versionToCheck ? true : false);
    }
}
