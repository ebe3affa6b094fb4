package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings: the device locale kept at session creation, and the dynamic
 * configuration ("zone=dev&useLog=true&useTraceLog=true") read by SdkConfiguration.
 */
public class SdkPreferences {
    private static final String PREFS_NAME = "sdk.Config";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_DYNAMIC_CONFIG = "dynamicConfig";

    private SdkPreferences() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setLocale(Context context, String locale) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putString(KEY_LOCALE, locale).apply();
    }

    /**
     * The device locale as kept by setLocale, e.g. "ko_KR"; null before it is kept.
     */
    public static String getDeviceLocale(Context context) {
        if (context == null) {
            return null;
        }
        return prefs(context).getString(KEY_LOCALE, null);
    }

    /**
     * The language to fall back on: the device locale.
     */
    public static String getDefaultLanguage(Context context) {
        return getDeviceLocale(context);
    }

    public static String getDynamicConfig(Context context) {
        if (context == null) {
            return null;
        }
        return prefs(context).getString(KEY_DYNAMIC_CONFIG, null);
    }
}
