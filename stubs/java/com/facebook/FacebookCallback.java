// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (facebook-android-sdk is not served
// here): how a login ends.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
