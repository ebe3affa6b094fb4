/*
 * Collects device, app and advertising identifiers, plus small helpers for JSON, resources, time
 * zones and networking, all as static methods. The Google and Huawei ID fetchers keep results both
 * in static fields and in AdIdStorage. A first call starts a lookup and returns the stored value
 * at once. Later calls answer from the static cache once the lookup's callback has set the fetched
 * flag. Whether the Google ID is handed out at all is decided on each call by isAdTrackingEnabled.
 */
package app.adid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import zalvovan.session.Logger2;

import app.auth.ActivityManager2;
import app.auth.SdkConfiguration;
import app.auth.SessionManager;

import app.prefs.AdIdStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
    /**
     * Holds the last Google advertising ID. It is loaded from storage on an uncached fetch and
     * replaced by the background lookup, and callers only see it through fetchAdId's tracking
     * check.
     */
    static String adId = new String();
    /**
     * Only the lookup callback sets this, so until it fires, each fetchAdId call starts a new
     * lookup thread.
     */
    static boolean adIdFetched;
    static boolean limitAdTracking = false;
    /**
     * Set by the Huawei callback, or when the Huawei SDK class is absent; after that, huaweiId is
     * returned as it stands.
     */
    static boolean huaweiIdFetched = false;
    static String huaweiId = "";

    public interface AppSetIdCallback {
        void onGetAppSetId(String appSetId);
    }

    public interface IdCallback {
        void onReceived(String id);
    }

    /**
     * Turns one org.json value into a plain Java value. JSONObject.NULL becomes null, objects and
     * arrays recurse through toMap and toList, and anything else passes through unchanged.
     */
    private static Object unwrapJson(Object object) throws JSONException {

        if (object == JSONObject.NULL) {
            return null;
        }

        if (object instanceof JSONObject) {
            return toMap((JSONObject) object);
        }

        if (object instanceof JSONArray) {
            return toList((JSONArray) object);
        }

        return object;
    }

    /**
     * Returns the ID that is known right now and also delivers an ID to the callback, which may
     * run later on the lookup thread. When the Google identifier class is missing, it returns null
     * while the callback gets "".
     */
    public static String fetchAdId(Context context, final IdCallback callback) {
        if(!isClassAvailable("com.google.android.gms.ads.identifier.AdvertisingIdClient")) {
            if(callback != null) {
                callback.onReceived("");
            }
            return null;
        }

        // Read once per call. The immediate return and the later callback both use this value, so
        // the ID is masked as "" whenever it is false.
        final boolean trackingEnabled = isAdTrackingEnabled();
        if (adIdFetched) {
            String adId = "";
            if (trackingEnabled) {
                adId = SdkUtils.adId;
            }
            if (callback != null) {
                callback.onReceived(adId);
            }
            return adId;
        }

        // A fresh thread is made for each uncached call, and the callback quits it after the
        // single lookup so its looper does not linger.
        HandlerThread thread = new HandlerThread(
                "getAdvertisingIdThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper blocks until the started thread has prepared its looper, which is why start
        // must come first.
        Looper looper = thread.getLooper();

        AdIdHandler handler = new AdIdHandler(looper, context,
                new AdIdHandler.AdIdCallback() {
                    @Override
                    public void onAdIdReceived(String adId, boolean limitAdTracking) {
                        SdkUtils.adId = adId;
                        SdkUtils.limitAdTracking = limitAdTracking;

                        // Persisted so that a later uncached call can return this ID immediately
                        // from storage.
                        AdIdStorage.saveAdId(context, adId);
                        AdIdStorage.saveLimitAdTracking(context, limitAdTracking);

                        SdkUtils.adIdFetched = true;

                        if (callback != null) {
                            String adIdReceived = "";
                            if (trackingEnabled) {
                                adIdReceived = adId;
                            }
                            callback.onReceived(adIdReceived);
                        }

                        thread.quit();
                    }
                });

        // The message content is ignored; sending it is what starts the lookup on the background
        // thread.
        handler.sendEmptyMessage(0);

        // Answers without waiting for the lookup, using whatever AdIdStorage holds from an earlier
        // lookup. The lookup callback may overwrite this field later.
        SdkUtils.adId = AdIdStorage.getAdId(context);
        String result = "";
        if (trackingEnabled) {
            // This reads the static field just loaded, because the local adId above exists only
            // inside the cached branch.
            result = adId;
        }

        return result;
    }

    /**
     * Starts from SdkConfiguration's flag. The session constant "advertisingIdEnabledDefault"
     * overrides it when it reads "true" or "false" in any letter case, and other text is ignored.
     * With no context or no player id, that value is returned; otherwise AdIdStorage's per-player
     * value is read with it as the default. For example, config false, constant "TRUE" and no
     * player id give true.
     */
    public static boolean isAdTrackingEnabled() {
        boolean useAdvertisingId = SdkConfiguration.getInstance().isUseAdvertisingId();
        String advertisingIdEnabledDefaultStringValue = SessionManager.getInstance().getConstant("advertisingIdEnabledDefault");
        if (!TextUtils.isEmpty(advertisingIdEnabledDefaultStringValue)) {
            if (advertisingIdEnabledDefaultStringValue.equalsIgnoreCase("true"))
                useAdvertisingId = true;
            else if (advertisingIdEnabledDefaultStringValue.equalsIgnoreCase("false"))
                useAdvertisingId = false;
        }

        Context context = ActivityManager2.getInstance().getContext();
        if (context == null) {
            Logger2.logWarning("Utils", "context is null");
            return useAdvertisingId;
        }

        String playerId = SessionManager.getInstance().getPlayerId();
        if (TextUtils.isEmpty(playerId)) {
            return useAdvertisingId;
        }

        return AdIdStorage.getLimitAdTracking(context, playerId, useAdvertisingId);
    }

    /**
     * A non-empty stored App Set ID is returned and passed to the callback at once. Otherwise the
     * method returns the empty stored value and requests the ID from Play services. Only a success
     * listener is attached, so the callback runs only when the task succeeds with non-null info,
     * and the ID is stored at that point too.
     */
    public static String fetchAppSetId(Context context, final AppSetIdCallback callback) {

        String appSetId = AdIdStorage.getAppSetId(context);
        if (!TextUtils.isEmpty(appSetId)) {
            if(callback != null)
                callback.onGetAppSetId(appSetId);

            return appSetId;
        }

        AppSetIdClient appSetIdClient = AppSet.getClient(context);
        Task<AppSetIdInfo> task = appSetIdClient.getAppSetIdInfo();
        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo appSetIdInfo) {
                if(appSetIdInfo == null) {
                    Logger2.logWarning("Utils", "AppSetIdInfo is null");
                    return;
                }
                AdIdStorage.saveAppSetId(context, appSetIdInfo.getId());

                if(callback != null)
                    callback.onGetAppSetId(appSetIdInfo.getId());
            }
        });
        return appSetId;
    }

    /**
     * Reads ANDROID_ID from Settings.Secure through the application context, and returns null only
     * when the context is null.
     */
    public static String getAndroidId(Context context) {
        if (context == null) {
            Logger2.logError("Utils", "getAndroidID. context is null");
            return null;
        }

        Context applicationContext = context.getApplicationContext();
        return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "" for a null context or an unknown package; otherwise it returns versionName, which
     * can itself be null.
     */
    public static String getAppVersionName(Context context) {
        if (context == null) {
            return "";
        }
        String versionName = "";
        try {
            Context applicationContext = context.getApplicationContext();
            PackageManager pkgManager = applicationContext.getPackageManager();
            PackageInfo info = pkgManager.getPackageInfo(applicationContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    @SuppressLint("NewApi")
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            int itemCount = clip.getItemCount();
            if (itemCount > 0 && clip.getItemAt(0).getText() != null) {
                ClipData.Item item = clip.getItemAt(0);
                return item.getText().toString();
            }
        }

        return null;
    }

    public static synchronized long currentTimeMillis() {
        return System.currentTimeMillis();
    }


    /**
     * Avoids repeating the maker's name. Manufacturer "Google" with model "Pixel 7" gives "Google
     * Pixel 7", while "Xiaomi" with "Xiaomi 13" gives "Xiaomi 13". The prefix check is
     * case-sensitive.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character, so "samsung" becomes "Samsung"; null or empty input
     * becomes "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Appends a fixed suffix to the IMEI and hashes it, giving a 64-character lowercase hex
     * string. It returns null when getImei yields nothing.
     */
    public static String getHashedDeviceId(Context context) {
        String imei = getImei(context);
        if (TextUtils.isEmpty(imei))
            return null;

        imei += "nchina";
        return hashSha256(imei);
    }

    public static String getOperatorName(Context context) {
        if (context == null) {
            return null;
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        if (context == null) {
            Logger2.logError("Utils", "context is null");
            return null;
        }

        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Logger2.logError("Utils", "READ_PHONE_STATE permission not granted");
            return null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            Logger2.logError("Utils", "telephonyManager is null");
            return null;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return telephonyManager.getImei();
        return telephonyManager.getDeviceId();
    }

    /**
     * Checks through the application context; a null context or permission gives false instead of
     * throwing.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null) {
            return false;
        }

        if (permission == null) {
            return false;
        }

        Context applicationContext = context.getApplicationContext();
        return (applicationContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns "WWAN", "WIFI" or "NONE". On Android M and later, the active network's transports
     * decide, with cellular checked before Wi-Fi, so a network with both reports "WWAN". Earlier
     * versions check mobile, then Wi-Fi, and return the first one that is connected or connecting.
     */
    public static String getNetworkType(Context context) {
        String networkType = "NONE";
        if (context == null) {
            Logger2.logWarning("Utils", "context is null");
            return networkType;
        }

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            Logger2.logWarning("Utils", "connectivityManager is null");
            return networkType;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = conn.getActiveNetwork();
            // A null capabilities result leaves the answer as "NONE".
            NetworkCapabilities capabilities = conn.getNetworkCapabilities(network);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    networkType = "WWAN";
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    networkType = "WIFI";
            }
        } else {
            int[] networkTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI
            };

            for (int type : networkTypes) {
                final NetworkInfo networkInfo = conn.getNetworkInfo(type);
                if (networkInfo != null) {
                    final NetworkInfo.State state = networkInfo.getState();
                    if (state != null && state == NetworkInfo.State.CONNECTED
                            || state == NetworkInfo.State.CONNECTING) {
                        switch (type) {
                            case ConnectivityManager.TYPE_MOBILE:
                                return "WWAN";
                            case ConnectivityManager.TYPE_WIFI:
                                return "WIFI";
                        }
                    }
                }
            }
        }

        return networkType;
    }

    /**
     * Converts the elements in index order, so nested arrays and objects become lists and maps,
     * and JSON null becomes a null entry.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrapJson(array.get(i)));
        }
        return list;
    }

    /**
     * Builds a HashMap, so the JSON key order is not kept.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            map.put(key, unwrapJson(value));
        }
        return map;
    }

    /**
     * Reverses toMap and toList, recursively: maps become JSONObject with keys taken from
     * toString, any Iterable becomes JSONArray, and other values are returned unchanged. An
     * exception at any level, such as a null map key, replaces that level's value with an empty
     * JSONObject.
     */
    public static Object toJson(Object object) {
        try {
            if (object instanceof Map) {
                JSONObject jsonObject = new JSONObject();

                for (Object key : ((Map<?, ?>) object).keySet()) {
                    jsonObject.put(key.toString(), toJson(((Map<?, ?>) object).get(key)));
                }
                return jsonObject;
            } else if (object instanceof Iterable) {
                JSONArray jsonArray = new JSONArray();

                for (Object value : ((Iterable<?>) object)) {
                    jsonArray.put(toJson(value));
                }
                return jsonArray;
            } else {
                return object;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Returns true when the class can be loaded by name, so an optional SDK can be detected before
     * it is touched. isClassPresent below behaves the same way.
     */
    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null for null or empty input. Otherwise it hashes the UTF-8 bytes with SHA-256 and
     * writes the result as lowercase hex.
     */
    public static String hashSha256(String base) {
        if (TextUtils.isEmpty(base)) {
            Logger2.logWarning("Utils", "input is null or empty");
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                // adding 256 keeps the leading zero, which substring(1) then strips off the marker digit
                String hex = Integer.toHexString((hash[i] & 0xFF) + 256);
                // For example, byte 0x0A gives 10 + 256 = 266, hex "10a", which is appended as
                // "0a"; the 32 bytes yield 64 characters.
                hexString.append(hex.substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scales by densityDpi over 160 and truncates. 10 dp at 480 dpi gives 10 * 3 = 30 px, and 1.5
     * dp at 240 dpi gives 2.25, returned as 2.
     */
    public static int dpToPx(float dp, Context context) {
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        float target = dp * (densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) target;
    }

    /**
     * Looks up a resource by name in the app's own package; getIdentifier returns 0 when nothing
     * matches. The three methods below work the same way for other types.
     */
    public static int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    public static int getStringId(Context context, String keyStringName) {
        return context.getResources().getIdentifier(keyStringName, "string", context.getPackageName());
    }

    public static int getIdId(Context context, String idName) {
        return context.getResources().getIdentifier(idName, "id", context.getPackageName());
    }

    /**
     * Same lookup with the type passed in; a null context, type or name returns 0 instead of
     * throwing.
     */
    public static int getResourceId(Context context, String defType, String name) {
        if (context == null)
            return 0;

        if (defType == null)
            return 0;

        if (name == null)
            return 0;

        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeZoneOffset() {
        Locale locale = Locale.getDefault();
        TimeZone timezone = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(timezone, locale);
        String calendarTime = new SimpleDateFormat("Z", Locale.US).format(calendar.getTime());
        calendarTime = "GMT" + calendarTime.substring(0, 3) + ":" + calendarTime.substring(3, 5);
        return calendarTime;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeZoneOffsetShort() {
        Calendar calendar = Calendar.getInstance();
        Date time = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
        String calendarTime = format.format(time);
        calendarTime = calendarTime.substring(0, 3) + ":" + calendarTime.substring(3);
        return calendarTime;
    }

    /**
     * Adds FLAG_IMMUTABLE from Android M, where it exists, and keeps FLAG_UPDATE_CURRENT in every
     * case.
     */
    public static int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Returns 0 for a null context, missing package info, no meta-data bundle, or a missing or
     * non-integer key, since Bundle.getInt falls back to 0.
     */
    public static int getMetaDataInt(Context context, String metaName) {
        if (context == null) {
            Logger2.logError("Utils", "getMetaDataInteger. context is null");
            return 0;
        }

        Context application = context.getApplicationContext();
        PackageManager manager = application.getPackageManager();
        int metaValue = 0;

        try {
            ApplicationInfo info = manager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;

            if (metaData != null) {
                metaValue = metaData.getInt(metaName);
                Logger2.logVerbose("Utils", "getMetaDataInteger. value : " + metaValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return metaValue;
    }

  /**
   * Returns null in the same failure cases, and for a missing key or a non-string value.
   */
  public static String getMetaDataString(Context context, String metaName) {

    if (context == null) {
      Logger2.logError("Utils", "getMetaDataString. context is null");
      return null;
    }

    Context application = context.getApplicationContext();
    PackageManager manager = application.getPackageManager();

    String metaValue = null;
    try {

      ApplicationInfo info = manager.getApplicationInfo(
          application.getPackageName(), PackageManager.GET_META_DATA);

      Bundle metaData = info.metaData;

      if (metaData != null) {
        metaValue = metaData.getString(metaName);
        Logger2.logVerbose("Utils", "getMetaDataString. " + metaName + " : " + metaValue);
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return metaValue;
  }

    /**
     * Returns "width, height" in pixels, such as "1080, 2400". From Android R, the activity's
     * display gives real metrics; if that display is null, the metrics stay zero and "0, 0" is
     * returned. Older versions read the default display's metrics through the window manager.
     */
    public static String getScreenSize(Activity activity) {
        if (activity == null) {
            Logger2.logError("Utils", "getScreenSize. context is null");
            return "";
        }

        Display display;
        DisplayMetrics metrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
            if (display != null) {
                display.getRealMetrics(metrics);
            }
        } else {
            WindowManager windowManager = (WindowManager) activity.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

        }

        return metrics.widthPixels + ", " + metrics.heightPixels;
    }

    /**
     * Returns the icon resource id declared for the application.
     */
    public static int getAppIconResId(Context context) {
        Context applicationContext = context.getApplicationContext();
        ApplicationInfo info = applicationContext.getApplicationInfo();
        return info.icon;
    }

    /**
     * Uses the same caching scheme as fetchAdId, without the tracking mask. When the Huawei
     * identifier class is absent, "" becomes the final answer because the fetched flag is set.
     * Otherwise the call returns whatever AdIdStorage holds after HuaweiAdIdHelper.fetch returns,
     * while the callback stores and caches the id it receives.
     */
    public static String fetchHuaweiAdId(final Context context, final HuaweiAdIdHelper.HuaweiAdIdCallback adIdCallback) {

        if (huaweiIdFetched) {
            if (adIdCallback != null) {
                adIdCallback.onReceived(huaweiId);
            }
            return huaweiId;
        }

        if (!isClassPresent("com.huawei.hms.ads.identifier.AdvertisingIdClient")) {
            Logger2.logError("Utils", "Huawei SDK not integrated");
            huaweiIdFetched = true;
            if (adIdCallback != null) {
                adIdCallback.onReceived("");
            }
            return "";
        }

        // The callback updates the static cache and storage before it forwards the id to the
        // caller's callback.
        HuaweiAdIdHelper.fetch(context, new HuaweiAdIdHelper.HuaweiAdIdCallback() {
            @Override
            public void onReceived(String id) {
                huaweiId = id;
                AdIdStorage.saveHuaweiId(context, id);

                huaweiIdFetched = true;

                if(adIdCallback != null) {
                    adIdCallback.onReceived(id);
                }
            }
        });

        huaweiId = AdIdStorage.getHuaweiId(context);

        return huaweiId;
    }

}
