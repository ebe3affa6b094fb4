package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zalvovan.pushnotification.impl.PushNotificationLog;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import kotlin.Unit;

/**
 * Listens for the package's ".push.action.CLICK" broadcast. It logs the click and opens an http or
 * https execute URL through ACTION_VIEW.
 */
public final class NotificationClickReceiver {
    public static final NotificationClickReceiver instance = new NotificationClickReceiver();
    private static BroadcastReceiver receiver;

    private NotificationClickReceiver() {
    }

    public final void setOnIntentEventReceiver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d("NotificationClick", "Set intent event receiver");
        // The static field makes registration happen once per process. Later calls do nothing,
        // even with another context.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context2, Intent intent) {
                    if (context2 != null) {
                        NotificationClickReceiver.instance.handleClickIntent(context2, intent);
                    } else {
                        Log.w("NotificationClick", "Context is null");
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(context.getPackageName() + ".push.action.CLICK");
            // From API 33 the receiver is registered as not exported, so other apps cannot deliver
            // to it.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
        }
    }

    private final void handleClickIntent(Context context, Intent intent) {
        try {
            if (intent != null) {
                String stringExtra = intent.getStringExtra("broadcastSenderName");
                if (stringExtra != null) {
                    Log.d("NotificationClick", "Received new intent event from " + stringExtra);
                }
                String stringExtra2 = intent.getStringExtra("pushClickLog");
                if (stringExtra2 != null) {
                    JSONObject jSONObject = new JSONObject(stringExtra2);
                    String optString = jSONObject.optString("gameCode");
                    String optString2 = jSONObject.optString("pushId");
                    // abTest is null when the key is absent, and -1 when present but not
                    // convertible to an integer.
                    Integer valueOf = jSONObject.has("abTest") ? Integer.valueOf(jSONObject.optInt("abTest", -1)) : null;
                    Intrinsics.checkNotNullExpressionValue(optString, "gameCode");
                    // Clicks are logged only when a game code is present.
                    if (optString.length() > 0) {
                        PushNotificationLog pushNotificationLog = PushNotificationLog.INSTANCE;
                        Intrinsics.checkNotNullExpressionValue(optString2, "pushId");
                        pushNotificationLog.clickNotification(optString, optString2, valueOf);
                    }
                }
                String stringExtra3 = intent.getStringExtra("pushExecuteUrl");
                if (stringExtra3 != null) {
                    Intrinsics.checkNotNullExpressionValue(stringExtra3, "url");
                    if (stringExtra3.length() > 0 && (StringsKt.startsWith(stringExtra3, "http://", false) || StringsKt.startsWith(stringExtra3, "https://", false))) {
                        Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(stringExtra3));
                        // NEW_TASK is needed because a receiver context is not an activity.
                        intent2.setFlags(268435456);
                        context.startActivity(intent2);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
