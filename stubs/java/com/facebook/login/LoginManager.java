// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (facebook-android-sdk is not served
// here). A login is finished by the Facebook app: logInWithReadPermissions starts its login activity
// for result (request code 0xface) with the app id (manifest meta-data com.facebook.sdk.ApplicationId)
// and the permissions asked; the answer comes back as the activity result, which the activity hands
// to the CallbackManager. Result extras, as that app gives them:
//   access_token, user_id           - the login succeeded (expires_in: seconds; granted_scopes and
//                                     denied_scopes: comma lists, else the permissions asked)
//   error, error_message            - it failed (error "access_denied": the user declined = cancel)
//   RESULT_CANCELED without error   - the user left the login
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {

    /** The Facebook app's login activity. */
    public static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
    public static final String LOGIN_ACTIVITY = "com.facebook.katana.ProxyAuth";

    private static LoginManager instance;

    /** The login started last and not yet answered: its app id and asked permissions. */
    private String pendingApplicationId;
    private Set<String> pendingPermissions;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManagerImpl) callbackManager).unregisterCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pendingApplicationId = FacebookSettings.applicationId(activity);
        pendingPermissions = permissions == null ? new LinkedHashSet<>() : new LinkedHashSet<>(permissions);
        Intent intent = new Intent().setClassName(FACEBOOK_APP_PACKAGE, LOGIN_ACTIVITY);
        intent.putExtra("client_id", pendingApplicationId);
        intent.putExtra("scope", TextUtils.join(",", pendingPermissions));
        intent.putExtra("response_type", "token");
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (pendingPermissions == null) {
            return false;
        }
        String applicationId = pendingApplicationId;
        Set<String> asked = pendingPermissions;
        pendingApplicationId = null;
        pendingPermissions = null;

        Bundle extras = data == null ? null : data.getExtras();
        String error = extras == null ? null : extras.getString("error");
        if (error != null) {
            if ("access_denied".equals(error) || "OAuthAccessDeniedException".equals(error)) {
                callback.onCancel();
            } else {
                String message = extras.getString("error_message");
                callback.onError(new FacebookException(message != null ? message : error));
            }
            return true;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = extras == null ? null : extras.getString("access_token");
        String userId = extras == null ? null : extras.getString("user_id");
        if (token == null || userId == null) {
            callback.onError(new FacebookException("Login result has no access_token and user_id"));
            return true;
        }
        if (applicationId == null) {
            callback.onError(new FacebookException(
                    "A valid Facebook app id must be set in the AndroidManifest.xml (com.facebook.sdk.ApplicationId)"));
            return true;
        }
        long lifetimeMs = AccessToken.LIFETIME_MS;
        Object expiresIn = extras.get("expires_in");
        if (expiresIn != null) {
            lifetimeMs = Long.parseLong(String.valueOf(expiresIn)) * 1000;
        }
        Set<String> granted = scopes(extras.getString("granted_scopes"), asked);
        Set<String> denied = scopes(extras.getString("denied_scopes"), Collections.<String>emptySet());

        AccessToken accessToken = new AccessToken(token, applicationId, userId,
                new Date(System.currentTimeMillis() + lifetimeMs));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken, granted, denied));
        return true;
    }

    private static Set<String> scopes(String commaList, Set<String> fallback) {
        if (commaList == null) {
            return new LinkedHashSet<>(fallback);
        }
        Set<String> scopes = new LinkedHashSet<>();
        for (String scope : Arrays.asList(commaList.split(","))) {
            if (!scope.trim().isEmpty()) scopes.add(scope.trim());
        }
        return scopes;
    }
}
