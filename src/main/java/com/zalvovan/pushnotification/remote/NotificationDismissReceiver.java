/*
 * Logs a push notification dismissal when a broadcast carries the dismiss action, reading the game
 * code, push id and optional A/B test value from the extras and passing them to
 * PushNotificationLog. Any other case is dropped with no log call: a null intent, another action,
 * no extras, an empty game code or a null context.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalvovan.pushnotification.impl.PushNotificationLog;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationDismissReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A null action becomes an empty string, so the comparison below fails without needing
            // a separate null check.
            String actionOrEmpty = "";
            String action = intent.getAction();
            if (action != null) {
                actionOrEmpty = action;
            }
            if (Intrinsics.areEqual(actionOrEmpty, "zalvovan.push.action.DISMISS")) {
                Log.d("NotificationDismiss", "Received event : push notification dismiss");
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String gameCode = extras.getString("gameCode", "");
                    String pushId = extras.getString("pushId", "");
                    // abTest stays null when the key is absent, so a missing value is kept apart
                    // from an explicit 0, which getInt alone would also return.
                    Integer abTest = null;
                    if (extras.containsKey("abTest")) {
                        abTest = Integer.valueOf(extras.getInt("abTest"));
                    }
                    Intrinsics.checkNotNullExpressionValue(gameCode, "gameCode");
                    // A missing or empty game code stops the event here; the context is only
                    // tested for null and is not passed on.
                    if (gameCode.length() > 0 && context != null) {
                        PushNotificationLog pushNotificationLog = PushNotificationLog.INSTANCE;
                        Intrinsics.checkNotNullExpressionValue(pushId, "pushId");
                        pushNotificationLog.dismissNotification(gameCode, pushId, abTest);
                    }
                }
            }
        }
    }
}
