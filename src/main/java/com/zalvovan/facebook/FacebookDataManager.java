package com.zalvovan.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's own preferences: the plug-in version stored at the last sign-in.
 */
final class FacebookDataManager {
    private static final String PREFERENCES_NAME = "sdk.Facebook";
    private static final String VERSION_KEY = "sdk.FacebookVersion";

    private FacebookDataManager() {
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
}
