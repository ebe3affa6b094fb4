/*
 * In-process broadcast bus. Receivers register in a static list, and send calls each one's
 * onReceive directly with an Intent carrying an action string under EXTRA_ACTION plus any extra
 * bundle. The EXTRA_ and ACTION_ constants name the keys and action values that travel in those
 * Intents, and the getters return the same constants. requestClose packs a WebViewResult into a
 * close action delivered with ActivityManager2's context. sendWithMethodName uses the caller's
 * method name as the action.
 */
package com.zalvovan.uiview.internal.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.auth.ActivityManager2;

import com.zalvovan.uiview.WebViewResult;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

import java.util.ArrayList;

public final class WebViewBroadcast {

    private static final String TAG = WebViewBroadcast.class.getName();
    /**
     * Every access locks this list. Registration refuses duplicates, so each receiver gets at most
     * one call per send.
     */
    private static final ArrayList<WebViewBroadcastReceiver> mListeners = new ArrayList();

    /**
     * Keys under which values travel in each Intent's extras.
     */
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_CLOSE_ID = "closeId";
    public static final String EXTRA_ACTION_CODE = "actionCode";
    public static final String EXTRA_REQUEST_CODE = "requestCode";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_GRANT_RESULTS = "grantResults";
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_EXTRAS = "extras";
    public static final String EXTRA_ORIENTATION = "orientation";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Action values sent under EXTRA_ACTION. The ACTION_ON_ values equal Activity callback names,
     * so sendWithMethodName called from onResume sends the same action as ACTION_ON_RESUME.
     */
    public static final String ACTION_CALL_ON_CLOSED = "callOnClosed";
    public static final String ACTION_CALL_ON_REWARDED = "callOnRewarded";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_ON_RESUME = "onResume";
    public static final String ACTION_ON_PAUSE = "onPause";
    public static final String ACTION_ON_STOP = "onStop";
    public static final String ACTION_ON_DESTROY = "onDestroy";
    public static final String ACTION_ON_CONFIGURATION_CHANGED = "onConfigurationChanged";
    public static final String ACTION_ON_ACTIVITY_RESULT = "onActivityResult";
    public static final String ACTION_ON_REQUEST_PERMISSIONS_RESULT = "onRequestPermissionsResult";
    public static final String ACTION_ON_INITIALIZED_SESSION = "onInitializedSession";
    public static final String ACTION_ON_SIGNED_SESSION = "onSignedSession";
    public static final String ACTION_ON_UPDATED_SESSION = "onUpdatedSession";

    public static final WebViewBroadcast INSTANCE = new WebViewBroadcast();

    private WebViewBroadcast() {
    }

    /**
     * The getters below return the constants above unchanged.
     */
    public static final String getACTION_CALL_ON_CLOSED() {
        return ACTION_CALL_ON_CLOSED;
    }

    public static final String getACTION_CALL_ON_REWARDED() {
        return ACTION_CALL_ON_REWARDED;
    }

    public static final String getACTION_CLOSE() {
        return ACTION_CLOSE;
    }

    public static final String getACTION_ON_ACTIVITY_RESULT() {
        return ACTION_ON_ACTIVITY_RESULT;
    }

    public static final String getACTION_ON_CONFIGURATION_CHANGED() {
        return ACTION_ON_CONFIGURATION_CHANGED;
    }

    public static final String getACTION_ON_DESTROY() {
        return ACTION_ON_DESTROY;
    }

    public static final String getACTION_ON_INITIALIZED_SESSION() {
        return ACTION_ON_INITIALIZED_SESSION;
    }

    public static final String getACTION_ON_PAUSE() {
        return ACTION_ON_PAUSE;
    }

    public static final String getACTION_ON_REQUEST_PERMISSIONS_RESULT() {
        return ACTION_ON_REQUEST_PERMISSIONS_RESULT;
    }

    public static final String getACTION_ON_RESUME() {
        return ACTION_ON_RESUME;
    }

    public static final String getACTION_ON_SIGNED_SESSION() {
        return ACTION_ON_SIGNED_SESSION;
    }

    public static final String getACTION_ON_STOP() {
        return ACTION_ON_STOP;
    }

    public static final String getACTION_ON_UPDATED_SESSION() {
        return ACTION_ON_UPDATED_SESSION;
    }

    public static final String getEXTRA_ACTION() {
        return EXTRA_ACTION;
    }

    public static final String getEXTRA_ACTION_CODE() {
        return EXTRA_ACTION_CODE;
    }

    public static final String getEXTRA_CLOSE_ID() {
        return EXTRA_CLOSE_ID;
    }

    public static final String getEXTRA_DATA() {
        return EXTRA_DATA;
    }

    public static final String getEXTRA_EXTRAS() {
        return EXTRA_EXTRAS;
    }

    public static final String getEXTRA_GRANT_RESULTS() {
        return EXTRA_GRANT_RESULTS;
    }

    public static final String getEXTRA_MESSAGE() {
        return EXTRA_MESSAGE;
    }

    public static final String getEXTRA_ORIENTATION() {
        return EXTRA_ORIENTATION;
    }

    public static final String getEXTRA_PERMISSIONS() {
        return EXTRA_PERMISSIONS;
    }

    public static final String getEXTRA_REQUEST_CODE() {
        return EXTRA_REQUEST_CODE;
    }

    public static final String getEXTRA_RESULT_CODE() {
        return EXTRA_RESULT_CODE;
    }

    /**
     * In a fresh Throwable's trace, index 0 is this method, so index methodDepth + 1 names the
     * frame methodDepth levels above it. A trace too short for that gives "unknown".
     */
    private final String getMethodName(int methodDepth) {
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        if (trace.length <= methodDepth + 1) {
            return "unknown";
        }
        String methodName = trace[methodDepth + 1].getMethodName();
        Intrinsics.checkNotNullExpressionValue(methodName, "trace[methodDepth+1].methodName");
        return methodName;
    }

    public static final void registerReceiver(WebViewBroadcastReceiver receiver) {
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        synchronized (mListeners) {
            // The check uses equals, so a receiver that is equal to a registered one is not added
            // again.
            if (!mListeners.contains(receiver)) {
                mListeners.add(receiver);
            }
        }
    }

    public static final void requestClose() {
        // Closes with RESULT_OK and no close id.
        requestClose(WebViewResult.RESULT_OK);
    }

    public static final void requestClose(WebViewResult result) {
        requestClose(result, null);
    }

    public static final void requestClose(WebViewResult result, String closeId) {
        Bundle bundle = new Bundle();
        // The close id and data are optional. Serializable data (an Integer, a String) keeps its
        // type; other data is sent as its String.valueOf form.
        if (closeId != null) {
            bundle.putString(EXTRA_CLOSE_ID, closeId);
        }
        if (result != null) {
            bundle.putInt(EXTRA_RESULT_CODE, result.getResultCode());
            bundle.putString(EXTRA_MESSAGE, result.getMessage());
            if (result.getData() instanceof Serializable) {
                bundle.putSerializable(EXTRA_DATA, (Serializable) result.getData());
            } else if (result.getData() != null) {
                bundle.putString(EXTRA_DATA, String.valueOf(result.getData()));
            }
        }
        // Receivers get the context that ActivityManager2 holds, not a caller's.
        ActivityManager2 contextHolder = ActivityManager2.getInstance();
        Intrinsics.checkNotNullExpressionValue(contextHolder, "ActivityManager.getInstance()");
        send(contextHolder.getContext(), ACTION_CLOSE, bundle);
    }

    public static final void send(Context context, Bundle extras) {

        Intrinsics.checkNotNullParameter(extras, "extras");
        // Receivers run synchronously on the sending thread while the lock is held. Other threads
        // block on register, unregister and send until every receiver returns. The loop walks a
        // copy, so a receiver that unregisters from onReceive (a closing dialog) does not end it.
        synchronized (mListeners) {
            if (mListeners.size() > 0) {
                for (WebViewBroadcastReceiver listener : new ArrayList<>(mListeners)) {
                    // Each receiver gets its own Intent filled from the same extras, so changes
                    // one receiver makes to its Intent don't reach the next.
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    listener.onReceive(context, intent);
                }
            }
        }
    }

    public static final void send(Context context, String action) {
        Intrinsics.checkNotNullParameter(action, "action");
        // With no bundle the Intent carries only the action.
        send(context, action, null);
    }

    public static final void send(Context context, String action, Bundle bundle) {
        Intrinsics.checkNotNullParameter(action, "action");
        Bundle extras = new Bundle();
        extras.putString(EXTRA_ACTION, action);
        if (bundle != null) {
            // This is added after the action, so a bundle with an "action" key replaces the action
            // passed in.
            extras.putAll(bundle);
        }
        send(context, extras);
    }

    public static final void sendWithMethodName(Context context) {
        // Depth 1 points past sendWithMethodName to its caller; called from a method named
        // onPause, it sends the action "onPause".
        send(context, INSTANCE.getMethodName(1), null);
    }

    public static final void sendWithMethodName(Context context, Bundle extras) {
        send(context, INSTANCE.getMethodName(1), extras);
    }

    public static final void unregisterReceiver(WebViewBroadcastReceiver receiver) {
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        synchronized (mListeners) {
            if (mListeners.contains(receiver)) {
                // Removes the first element equal to the receiver.
                mListeners.remove(receiver);
            }
        }
    }

    public interface WebViewBroadcastReceiver {
        /**
         * Receivers read the action with intent.getStringExtra(EXTRA_ACTION) and any other values
         * under the EXTRA_ keys.
         */
        void onReceive(Context context, Intent intent);
    }
}
