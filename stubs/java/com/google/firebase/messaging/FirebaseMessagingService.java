// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging is
// not served here). FCM delivers to the app's service that handles the action
// com.google.firebase.MESSAGING_EVENT: it starts that service with the message's data as string extras
// (message_type absent or "gcm"; "deleted_messages" when messages were dropped), and a new token with
// action com.google.firebase.messaging.NEW_TOKEN and extra "token". As in Firebase, each intent is
// handled off the main thread, one at a time, through onMessageReceived / onDeletedMessages /
// onNewToken, and the service stops itself (stopSelfResult) when the intent is done.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "Firebase-Messaging-Intent-Handle"));

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            try {
                handleIntent(intent);
            } finally {
                stopSelfResult(startId);
            }
        });
        return START_REDELIVER_INTENT;
    }

    private void handleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_MESSAGING_EVENT.equals(action)) {
            String messageType = intent.getStringExtra("message_type");
            if (messageType == null || "gcm".equals(messageType)) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            } else if ("deleted_messages".equals(messageType)) {
                onDeletedMessages();
            } else {
                Log.w("FirebaseMessaging", "Received message with unknown type: " + messageType);
            }
        } else {
            Log.d("FirebaseMessaging", "Unknown intent action: " + action);
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
