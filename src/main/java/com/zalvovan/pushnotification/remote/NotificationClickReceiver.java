/*
 * Registers one process-wide broadcast receiver for the package's push click action and handles
 * the intents it receives. setOnIntentEventReceiver creates and registers the receiver only on the
 * first call and keeps it in a static field, so later calls do nothing. handleClickIntent first
 * logs a click event from the pushClickLog JSON extra. It then opens pushExecuteUrl in a viewer
 * when the value is an http or https address.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalvovan.pushnotification.impl.PushNotificationLog;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import kotlin.Unit;

public final class NotificationClickReceiver {
    public static final NotificationClickReceiver instance = new NotificationClickReceiver();
    /**
     * Shared by all calls; this class never clears or unregisters it.
     */
    private static BroadcastReceiver receiver;

    private NotificationClickReceiver() {
    }

    public final void setOnIntentEventReceiver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d("NotificationClick", "Set intent event receiver");
        // Because of the null check, registration happens once and stays tied to the context
        // passed on that first call.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // A null context is only logged, since starting the viewer needs one.
                    if (receiverContext != null) {
                        NotificationClickReceiver.instance.handleClickIntent(receiverContext, intent);
                    } else {
                        Log.w("NotificationClick", "Context is null");
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(context.getPackageName() + ".push.action.CLICK");
            // The receiver is registered as not exported, so other apps cannot deliver to it. Below
            // API 33 ContextCompat guards it with the app's own signature permission instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    private final void handleClickIntent(Context context, Intent intent) {
        try {
            if (intent != null) {
                String senderName = intent.getStringExtra("broadcastSenderName");
                if (senderName != null) {
                    Log.d("NotificationClick", "Received new intent event from " + senderName);
                }
                String pushClickLogText = intent.getStringExtra("pushClickLog");
                if (pushClickLogText != null) {
                    JSONObject pushClickLog = new JSONObject(pushClickLogText);
                    String gameCode = pushClickLog.optString("gameCode");
                    String pushId = pushClickLog.optString("pushId");
                    // abTest is null when the key is absent and -1 when it is present but not an
                    // int.
                    Integer abTest = pushClickLog.has("abTest") ? Integer.valueOf(pushClickLog.optInt("abTest", -1)) : null;
                    Intrinsics.checkNotNullExpressionValue(gameCode, "gameCode");
                    // A click with an empty or missing gameCode is not logged, because optString
                    // returns "" for a missing key.
                    if (gameCode.length() > 0) {
                        PushNotificationLog pushNotificationLog = PushNotificationLog.INSTANCE;
                        Intrinsics.checkNotNullExpressionValue(pushId, "pushId");
                        pushNotificationLog.clickNotification(gameCode, pushId, abTest);
                    }
                }
                String url = intent.getStringExtra("pushExecuteUrl");
                if (url != null) {
                    Intrinsics.checkNotNullExpressionValue(url, "url");
                    if (url.length() > 0 && (StringsKt.startsWith(url, "http://", false) || StringsKt.startsWith(url, "https://", false))) {
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        // Starting an activity from a receiver context requires NEW_TASK.
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(viewIntent);
                    }
                }
            }
        } catch (Throwable thrown) {
            // A malformed pushClickLog makes the JSONObject constructor throw a checked
            // JSONException, which is rethrown out of onReceive, and the URL step after it is then
            // skipped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
