// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid / firebase-messaging
// are not served here). There is no FCM backend to register with, so the instance makes its own
// identity on first use: a random instance id, and a registration token "<id>:<random UUID>", kept for
// the life of the process (the stand-in has no context to store it in). Messages for that token are
// delivered to the app's FirebaseMessagingService by whoever plays FCM (see FirebaseMessagingService).
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id;
    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        token = id + ":" + UUID.randomUUID();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
