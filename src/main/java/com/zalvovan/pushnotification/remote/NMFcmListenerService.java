package com.zalvovan.pushnotification.remote;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import g5.ParamChecks;

import java.util.Map;

/**
 * Default service that shows game messages as ordinary system notifications, the same way as
 * notices.
 */
public class NMFcmListenerService extends AbstractFcmListenerService {
    @Override
    public void inGameNotification(RemoteMessage remoteMessage) {
        ParamChecks.checkParameterNotNull(remoteMessage, "message");
        Context applicationContext = getApplicationContext();
        ParamChecks.checkExpressionNotNull(applicationContext, "applicationContext");
        Map<String, String> data = remoteMessage.getData();
        ParamChecks.checkExpressionNotNull(data, "message.data");
        showNotification(applicationContext, data);
    }
}
