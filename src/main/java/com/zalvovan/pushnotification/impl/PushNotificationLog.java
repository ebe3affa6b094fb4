/*
 * Turns push-notification events into parameter maps and queues them with
 * TraceLog.getInstance().queueGameLog. The event methods (receivePush, foreground,
 * clickNotification, dismissNotification, disable, updatePush) build their map through
 * createEventParams and queue it with codes 401 and 1. sendNewVersion builds its own map and
 * queues it with code 6. The static initializer creates INSTANCE, so the first use of the class
 * also runs the SDK setup in that block. printAPICalledLog is separate from the event path: it
 * formats the calling method's name and arguments and passes them to Logger2.logCalled.
 */
package com.zalvovan.pushnotification.impl;

import android.content.Context;
import android.util.Log;

import app.auth.ActivityManager2;
import app.auth.SdkConfiguration;
import app.auth.TraceLog;

import app.constants.PlatformDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

public final class PushNotificationLog {

    public static final PushNotificationLog INSTANCE;

    private PushNotificationLog() {
    }

    /**
     * Every map gets the same four keys: GameCode, serviceGroupCode "Push", serviceCode "PushKit"
     * and eventType. instanceId and value are added only when they are non-null, so updatePush,
     * which passes two nulls, queues a four-key map. The key here is "GameCode", while
     * sendNewVersion uses "gameCode".
     */
    private final HashMap<String, Object> createEventParams(
            String gameCode,
            String eventType,
            String instanceId,
            Integer value
    ) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("GameCode", gameCode);
        params.put("serviceGroupCode", "Push");
        params.put("serviceCode", "PushKit");
        params.put("eventType", eventType);
        if (instanceId != null) {
            params.put("instanceId", instanceId);
        }
        if (value != null) {
            params.put("value", value);
        }

        return params;
    }

    /**
     * Queues a CLICK event. pushId is stored under instanceId, and value is stored only when
     * non-null. A null gameCode or pushId throws before anything is logged or queued.
     */
    public final void clickNotification(
            String gameCode,
            String pushId,
            Integer value
    ) {
        Intrinsics.checkNotNullParameter(gameCode, "gameCode");
        Intrinsics.checkNotNullParameter(pushId, "pushId");
        Log.v("PushNotificationLog", "clickNotification");
        HashMap<String, Object> map
                = this.createEventParams(gameCode, "CLICK", pushId, value);
        TraceLog.getInstance().queueGameLog(401, 1, map);
    }

    /**
     * Same flow as clickNotification, but with event type PUSH_OFF.
     */
    public final void disable(
            String gameCode,
            String pushId,
            Integer value
    ) {
        Intrinsics.checkNotNullParameter(gameCode, "gameCode");
        Intrinsics.checkNotNullParameter(pushId, "pushId");
        Log.v("PushNotificationLog", "disable");
        HashMap<String, Object> map
                = this.createEventParams(gameCode, "PUSH_OFF", pushId, value);
        TraceLog.getInstance().queueGameLog(401, 1, map);
    }

    /**
     * Same flow as clickNotification, but with event type DISMISS.
     */
    public final void dismissNotification(
            String gameCode,
            String pushId,
            Integer value
    ) {
        Intrinsics.checkNotNullParameter(gameCode, "gameCode");
        Intrinsics.checkNotNullParameter(pushId, "pushId");
        Log.v("PushNotificationLog", "dismissNotification");
        HashMap<String, Object> map
                = this.createEventParams(gameCode, "DISMISS", pushId, value);
        TraceLog.getInstance().queueGameLog(401, 1, map);
    }

    /**
     * Same flow as clickNotification, but with event type RECEIVED_RUN, which is kept distinct
     * from receivePush's RECEIVED.
     */
    public final void foreground(
            String gameCode,
            String pushId,
            Integer value
    ) {
        Intrinsics.checkNotNullParameter(gameCode, "gameCode");
        Intrinsics.checkNotNullParameter(pushId, "pushId");
        Log.v("PushNotificationLog", "foreground");
        HashMap<String, Object> map
                = this.createEventParams(gameCode, "RECEIVED_RUN", pushId, value);
        TraceLog.getInstance().queueGameLog(401, 1, map);
    }

    /**
     * Returns "<returnType> <method name>" and logs a parameter listing through Logger2.logCalled.
     */
    public final String printAPICalledLog(String returnType, Object... params) {
        Intrinsics.checkNotNullParameter(returnType, "returnType");
        Intrinsics.checkNotNullParameter(params, "params");
        Thread currentThread = Thread.currentThread();
        Intrinsics.checkNotNullExpressionValue(currentThread, "Thread.currentThread()");
        StackTraceElement[] stackTraces = currentThread.getStackTrace();

        String caller;
        // Frame index 3 is read as the method to name. Which method that is depends on how many
        // runtime frames sit above this one. With fewer than four frames, "unknownMethod" is used
        // instead of indexing past the array.
        if ((stackTraces != null ? stackTraces.length : 0) >= 4) {
            Intrinsics.checkNotNullExpressionValue(stackTraces[3], "stackTraces[3]");
            caller = stackTraces[3].getMethodName();
        } else {
            caller = "unknownMethod";
        }

        String logTitle = returnType + ' ' + caller;
        String logText = null;

        // With no params, logText stays null and Logger2 receives only the title.
        boolean isParamsEmpty = (params.length == 0);
        if (!isParamsEmpty) {
            StringBuilder sb = new StringBuilder("Parameters");
            Iterator<Object> iter = Arrays.asList(params).iterator();
            while (iter.hasNext()) {
                Object param = iter.next();
                String msg;

                // A Pair whose first element is a String prints as "name : value". Any other
                // argument prints as its simple class name and toString, and a null prints as
                // "null : null". For example, Pair("id", 5) and 7 give "Parameters\nid :
                // 5\nInteger : 7".
                boolean isPair = (param instanceof Pair && ((Pair) param).getFirst() instanceof String);
                if (isPair) {
                    Pair<String, Object> pair = (Pair<String, Object>) param;
                    msg = "\n" + pair.getFirst() + " : " + pair.getSecond();
                } else {
                    msg = '\n' + (param != null ? param.getClass().getSimpleName() : null) + " : " + param;
                }

                sb.append(msg);
            }

            logText = sb.toString();
        }

        Logger2.logCalled(logTitle, logText);
        // Returns the title so the caller can reuse it, for example as the text of its own log.
        return logTitle;
    }

    public final void receivePush(
            String gameCode,
            String pushId,
            Integer value
    ) {
        Intrinsics.checkNotNullParameter(gameCode, "gameCode");
        Intrinsics.checkNotNullParameter(pushId, "pushId");
        Log.v("PushNotificationLog", "receivePush");
        HashMap<String, Object> map
                = this.createEventParams(gameCode, "RECEIVED", pushId, value);
        TraceLog.getInstance().queueGameLog(401, 1, map);
    }

    /**
     * Bypasses createEventParams, so this map has no service or eventType keys and spells the key
     * "gameCode" in lower case. It is queued with code 6 rather than 401.
     */
    public final void sendNewVersion(
            String kitName,
            String version,
            String gameCode
    ) {
        Intrinsics.checkNotNullParameter(kitName, "kitName");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(gameCode, "gameCode");
        HashMap params = new HashMap();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", gameCode);

        TraceLog.getInstance().queueGameLog(6, 1, params);
    }

    /**
     * The only event without an instanceId or value, and it writes no Logcat line.
     */
    public final void updatePush(String gameCode) {
        Intrinsics.checkNotNullParameter(gameCode, "gameCode");
        HashMap map = this.createEventParams(gameCode, "UPDATE_DEVICE", null, null);
        TraceLog.getInstance().queueGameLog(401, 1, map);
    }

    static {
        // INSTANCE is assigned first, so it already exists if anything in the setup below touches
        // this class again.
        INSTANCE = new PushNotificationLog();

        ActivityManager2 activityManager = ActivityManager2.getInstance();
        Intrinsics.checkNotNullExpressionValue(activityManager, "ActivityManager2.getInstance()");
        Context context = activityManager.getContext();
        // When ActivityManager2 has no context yet, the setup is skipped. A static block runs once
        // per class load, so a context set later does not re-trigger it.
        if (context != null) {
            ActivityManager2.getInstance().initialize(context);
            SdkConfiguration.getInstance().load();

            String gameCode = SdkConfig.getClientId();
            // Each of these checks throws if SdkConfig returns null. An exception here fails class
            // initialization, which makes every later use of PushNotificationLog fail too.
            Intrinsics.checkNotNullExpressionValue(gameCode, "SdkConfig.getClientId()");
            String zone = SdkConfig.getLanguage();
            Intrinsics.checkNotNullExpressionValue(zone, "SdkConfig.getLanguage()");
            String majorVersion = SdkConfig.getShortVersion();
            Intrinsics.checkNotNullExpressionValue(majorVersion, "SdkConfig.getShortVersion()");
            SdkConfig.Region sdkType = SdkConfig.getRegion();
            Intrinsics.checkNotNullExpressionValue(sdkType, "SdkConfig.getRegion()");

            PlatformDetails.Configuration settings = new PlatformDetails.Configuration(gameCode, zone, majorVersion, sdkType);
            // PlatformDetails is preloaded only after SdkConfiguration.load(), because the values
            // passed in are read from SdkConfig after that load.
            PlatformDetails.INSTANCE.preload(context, settings);
        }
    }
}
