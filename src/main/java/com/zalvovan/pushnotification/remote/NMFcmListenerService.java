/*
 * A concrete FCM listener that shows game messages as regular notifications by passing their data
 * to showNotification, the same path used for notices.
 */
package com.zalvovan.pushnotification.remote;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public class NMFcmListenerService extends AbstractFcmListenerService {
    @Override
    public void inGameNotification(RemoteMessage remoteMessage) {
        Intrinsics.checkNotNullParameter(remoteMessage, "message");
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        Map<String, String> data = remoteMessage.getData();
        Intrinsics.checkNotNullExpressionValue(data, "message.data");
        showNotification(applicationContext, data);
    }
}
