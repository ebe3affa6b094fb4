// Stand-in for the Facebook SDK's com.facebook.AccessToken (facebook-android-sdk is not served here):
// the token a Facebook login gave, with the user and app it is for. The current one is set by a
// finished login (LoginManager), cleared by logOut, and kept in memory for the process.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public final class AccessToken {

    /** How long a token lasts when it is made or refreshed (Facebook's long-lived tokens: 60 days). */
    public static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;

    public AccessToken(String accessToken, String applicationId, String userId, Date expirationTime) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = expirationTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /**
     * Extends the current token's life and makes the result the current token; answers on the main
     * thread. Fails when there is no token or it has already expired (the user must log in again).
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken current = getCurrentAccessToken();
            if (current == null) {
                if (callback != null) callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
                return;
            }
            if (current.isExpired()) {
                if (callback != null) callback.OnTokenRefreshFailed(new FacebookException("The access token has expired"));
                return;
            }
            AccessToken refreshed = new AccessToken(current.token, current.applicationId, current.userId,
                    new Date(System.currentTimeMillis() + LIFETIME_MS));
            setCurrentAccessToken(refreshed);
            if (callback != null) callback.OnTokenRefreshed(refreshed);
        });
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " app:" + applicationId + " expires:" + expires + "}";
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
