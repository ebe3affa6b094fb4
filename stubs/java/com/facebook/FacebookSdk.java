// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (facebook-android-sdk is not served here):
// keeps the settings the app gives it and whether it was fully initialized (login needs that).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookSdk {

    private static volatile boolean fullyInitialized;
    private static volatile boolean autoInitEnabled = true;
    private static volatile boolean autoLogAppEventsEnabled = true;
    private static volatile boolean advertiserIDCollectionEnabled = true;
    private static volatile JSONObject dataProcessingOptions;

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return "16.0.0 (stand-in)";
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    /** Limited Data Use: options such as "LDU", with the country and state they apply to (0 = by geolocation). */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
        try {
            JSONObject json = new JSONObject();
            json.put("data_processing_options", new JSONArray(options == null ? new String[0] : options));
            json.put("data_processing_options_country", country);
            json.put("data_processing_options_state", state);
            dataProcessingOptions = json;
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    /** The options last set, in the form the SDK stores them; null when never set. */
    public static JSONObject getDataProcessingOptions() {
        return dataProcessingOptions;
    }

    public static void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIDCollectionEnabled = flag;
    }
}
