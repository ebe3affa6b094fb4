package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The advertising ids last fetched (Google ad id, app set id, Huawei OAID), whether the device
 * limits ad tracking, and the per-player choice whether the ad id may be used.
 */
public class AdIdStorage {
    private static final String PREFS_NAME = "sdk.AdId";
    private static final String KEY_AD_ID = "adId";
    private static final String KEY_APP_SET_ID = "appSetId";
    private static final String KEY_HUAWEI_ID = "huaweiId";
    private static final String KEY_LIMIT_AD_TRACKING = "limitAdTracking";
    private static final String KEY_AD_TRACKING_ENABLED = "adTrackingEnabled.";

    private AdIdStorage() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAdId(Context context, String adId) {
        prefs(context).edit().putString(KEY_AD_ID, adId).apply();
    }

    public static String getAdId(Context context) {
        return prefs(context).getString(KEY_AD_ID, "");
    }

    public static void saveAppSetId(Context context, String appSetId) {
        prefs(context).edit().putString(KEY_APP_SET_ID, appSetId).apply();
    }

    public static String getAppSetId(Context context) {
        return prefs(context).getString(KEY_APP_SET_ID, null);
    }

    public static void saveHuaweiId(Context context, String huaweiId) {
        prefs(context).edit().putString(KEY_HUAWEI_ID, huaweiId).apply();
    }

    public static String getHuaweiId(Context context) {
        return prefs(context).getString(KEY_HUAWEI_ID, "");
    }

    public static void saveLimitAdTracking(Context context, boolean limitAdTracking) {
        prefs(context).edit().putBoolean(KEY_LIMIT_AD_TRACKING, limitAdTracking).apply();
    }

    /**
     * Whether the given player allows the ad id; defaultValue when the player has not chosen.
     */
    public static boolean getLimitAdTracking(Context context, String playerId, boolean defaultValue) {
        return prefs(context).getBoolean(KEY_AD_TRACKING_ENABLED + playerId, defaultValue);
    }
}
