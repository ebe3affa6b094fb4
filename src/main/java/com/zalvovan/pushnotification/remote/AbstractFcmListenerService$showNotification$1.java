package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Context;

import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.pushnotification.notification.NotificationController;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Callback given to ImageLoader. When run, it posts the notification with the payload and intents
 * captured when it was created.
 */
final class AbstractFcmListenerService$showNotification$1 extends Lambda<Unit> implements Function0<Unit> {
    final PendingIntent $clickIntent;
    final Context $context;
    final PendingIntent $dismissIntent;
    final PushNotificationPayload $payload;

    public final void invoke_2() {
        new NotificationController().showNotification(this.$context, this.$payload, this.$clickIntent, this.$dismissIntent);
    }

    /**
     * Returns Unit so it satisfies the no-argument function interface.
     */
    @Override
    public Unit invoke() {
        invoke_2();
        return Unit.INSTANCE;
    }

    AbstractFcmListenerService$showNotification$1(Context context, PushNotificationPayload pushNotificationPayload, PendingIntent pendingIntent, PendingIntent pendingIntent2) {
        super(0);
        this.$context = context;
        this.$payload = pushNotificationPayload;
        this.$clickIntent = pendingIntent;
        this.$dismissIntent = pendingIntent2;
    }
}
