// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid / firebase-messaging
// are not served here): this app instance's id and its FCM registration token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
