// Stand-in for the Facebook SDK's com.facebook.FacebookException (facebook-android-sdk is not served
// here): the error a login, token refresh or Graph call reports.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
