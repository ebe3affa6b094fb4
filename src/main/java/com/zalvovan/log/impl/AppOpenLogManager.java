/*
 * Sends two kinds of one-record logs to a remote endpoint: a one-time "app open" log and a "zone
 * changed" log. The single shared instance runs SdkConfiguration setup from the static initializer
 * the first time the class is used. sendAppOpenLogWhenForeground posts a delayed check to a
 * main-thread handler and, if the process is then in the foreground, calls sendAppOpenLog. That
 * method marks a static flag, fetches an ad id and, in the callback, calls sendLog. sendLog builds
 * a JSON record, wraps it through LogManager and sends it as a one-element batch to a URL taken
 * from manifest metadata or chosen by region.
 */
package com.zalvovan.log.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.adid.SdkUtils;
import app.auth.ActivityManager2;
import app.auth.SdkConfiguration;

import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppOpenLogManager {

    static final String TAG = AppOpenLogManager.class.getName();

    public static final AppOpenLogManager instance = new AppOpenLogManager();

    /**
     * Process-wide flag, shared by every caller through the singleton; once true, sendAppOpenLog
     * returns early.
     */
    private static boolean sentAppOpenLog;

    /**
     * The Handler is built only on the first getHandler call and is bound to the main looper, so
     * delayed runnables run on the main thread whichever thread posted them.
     */
    private static final Lazy handler = LazyKt.lazy(MainHandlerInitializer.INSTANCE);

    private final Handler getHandler() {
        return (Handler)this.handler.getValue();
    }

    static {
        // Static initializers run in source order, so instance is already assigned here; the
        // configuration sequence runs once per class load.
        instance.initConfiguration();
    }

    private final void initConfiguration() {
        Log.v("AOLManager", "initConfiguration");
        SdkConfiguration config = SdkConfiguration.getInstance();
        config.load();
        config.disableLogInRealZone();
        config.disablePushInNChina();
        config.persistLocale();
        config.loadDynamicConfig();
    }

    private AppOpenLogManager() {
    }

    /**
     * Returns true only when this process's own pid appears in the running list with
     * IMPORTANCE_FOREGROUND; a missing service or a null list is treated as empty and yields
     * false.
     */
    final boolean isForeground(Context context) {
        int pid = android.os.Process.myPid();
        Object object = context.getSystemService("activity");
        ActivityManager activityManager = object instanceof ActivityManager ? (ActivityManager)object : null;
        List<ActivityManager.RunningAppProcessInfo> list = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            if (appProcess.pid == pid && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bumps the platform log counter before sending, then builds the I_ fields. A null params map
     * is sent as an empty JSON map. If a put throws, the trace is printed and the partly filled
     * object is still wrapped (payload type 1) and sent.
     */
    final void sendLog(int logId, int logDetailId, Map<String, ?> params) {
        ActivityManager2 activityManager = ActivityManager2.getInstance();
        Context context = activityManager.getApplicationContext();
        LogDataManager.addPlatformLogCount(context);
        JSONObject logData = new JSONObject();
        try {
            logData.put("I_LogId", logId);
            logData.put("I_LogDetailId", logDetailId);
            logData.put("I_PCSeq", "0");
            logData.put("I_LogDes", SdkUtils.toJson(params != null ? params : MapsKt.emptyMap()));
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        JSONObject logJSON = LogManager.getInstance().buildLogPayload(1, logData);
        JSONArray array = new JSONArray();
        array.put(logJSON);
        // A manifest metadata value under this key overrides the region-based default endpoint.
        String url = SdkUtils.getMetaDataString(context, "com.zalvovan.log.AppStartLogUrl");
        if (url == null) {
            // default endpoint depends on the SDK region
            if (SdkConfig.getRegion() == SdkConfig.Region.NChina) {
                url = "https://applog-cn.example";
            } else {
                url = "https://applog.example";
            }
        }
        // The one-record array is sent in a batch tagged "origin".
        LogManager.getInstance().sendLogBatch("origin", array, url);
    }

    public final boolean isSentAppOpenLog() {
        return sentAppOpenLog;
    }

    public final void setSentAppOpenLog(boolean value) {
        sentAppOpenLog = value;
    }

    /**
     * With no application context only a warning is logged and the flag stays false, so a later
     * call can still send.
     */
    public final void sendAppOpenLog() {
        Logger2.logDebug(TAG, "sendAppOpenLog");
        ActivityManager2 activityManager = ActivityManager2.getInstance();
        final Context context = activityManager.getApplicationContext();
        if (context != null) {
            if (isSentAppOpenLog()) {
                Logger2.logDebug(TAG, "isSentAppOpenLog");
                return;
            }
            // The flag is set before the asynchronous ad id fetch, so a second call made while the
            // fetch is pending is skipped as well.
            setSentAppOpenLog(true);
            SdkUtils.fetchAdId(context, new SdkUtils.IdCallback(){

                @Override
                public void onReceived(String adid) {
                    Logger2.logDebug(TAG, "sendAppOpenLog complete");
                    // Log id 4, detail 6, with zone, region name and client id as the description
                    // map.
                    AppOpenLogManager.this.sendLog(4, 6, MapsKt.mapOf(TuplesKt.to("zone", SdkConfig.getLanguage()), TuplesKt.to("SDKType", SdkConfig.getRegion().toString()), TuplesKt.to("GameCode", SdkConfig.getClientId())));
                }
            });
        } else {
            Logger2.logWarning(TAG, "ActivityManager.getInstance().applicationContext is null");
        }
    }

    /**
     * The context is captured now, but the foreground test runs only when the runnable fires after
     * delay milliseconds; a process that has left the foreground by then sends nothing.
     */
    public final void sendAppOpenLogWhenForeground(long delay) {
        Logger2.logDebug(TAG, "sendAppOpenLogWhenForeground");
        ActivityManager2 activityManager = ActivityManager2.getInstance();
        final Context context = activityManager.getApplicationContext();
        if (context != null) {
            this.getHandler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    if (AppOpenLogManager.this.isForeground(context)) {
                        AppOpenLogManager.this.sendAppOpenLog();
                    } else {
                        Logger2.logDebug(TAG, "is not foreground");
                    }
                }
            }, delay);
        } else {
            Logger2.logWarning(TAG, "ActivityManager.getInstance().applicationContext is null");
        }
    }

    public final void sendZoneChangedLog() {
        String zone = SdkConfig.getLanguage();
        Logger2.logDebug(TAG, "sendZoneChangedLog : " + zone);
        // Null-safe comparison, so a null zone is not skipped; only the exact string "real"
        // suppresses the log. Otherwise log id 4, detail 7 is sent.
        if (Intrinsics.areEqual(zone, "real")) {
            Logger2.logDebug(TAG, "SKIP: real zone");
            return;
        }
        this.sendLog(4, 7, MapsKt.mapOf(TuplesKt.to("zone", zone), TuplesKt.to("SDKType", SdkConfig.getRegion().toString()), TuplesKt.to("GameCode", SdkConfig.getClientId())));
    }

    // Lazily creates the main-thread handler used by AppOpenLogManager
    static final class MainHandlerInitializer extends Lambda<Handler>
    implements Function0<Handler> {
        /**
         * Stateless singleton handed to LazyKt.lazy as the factory for the main-thread handler.
         */
        public static final MainHandlerInitializer INSTANCE = new MainHandlerInitializer();

        MainHandlerInitializer() {
            super(0);
        }

        @Override
        public final Handler invoke() {
            return new Handler(Looper.getMainLooper());
        }
    }
}
