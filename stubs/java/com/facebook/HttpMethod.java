// Stand-in for the Facebook SDK's com.facebook.HttpMethod (facebook-android-sdk is not served here).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
