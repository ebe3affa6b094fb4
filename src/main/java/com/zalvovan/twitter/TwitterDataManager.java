package com.zalvovan.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's own preferences: the stored plug-in version and the signed-in Twitter session
 * (userId, authToken, authTokenSecret).
 */
final class TwitterDataManager {
    private static final String PREFERENCES_NAME = "sdk.Twitter";
    private static final String VERSION_KEY = "sdk.TwitterVersion";
    private static final String[] SESSION_KEYS = {"userId", "authToken", "authTokenSecret"};

    private TwitterDataManager() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never returns null: a missing version reads as "1.0.0".
     */
    static String getVersion(Context context) {
        return getPreferences(context).getString(VERSION_KEY, "1.0.0");
    }

    static void setVersion(Context context, String version) {
        getPreferences(context).edit().putString(VERSION_KEY, version).apply();
    }

    static String getSessionValue(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    static void setSessionValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Removes the session values only; the stored version stays.
     */
    static void clearSessionValue(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }
}
