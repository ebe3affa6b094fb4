// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn
// (play-services-auth is not served here). A sign-in is finished by Google Play services: the app
// starts GoogleSignInClient.getSignInIntent() for result, and the result intent carries either
//   googleSignInAccount  - a Bundle with "id" and "idToken": the user signed in, or
//   googleSignInStatus   - an int status code (12501 the user cancelled, 7 network error, ...), with
//                          an optional googleSignInStatusMessage.
// getSignedInAccountFromIntent reads it; a signed-in account is stored in the app's preferences
// (as Play services keeps it) and getLastSignedInAccount returns it until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String PREFS = "com.google.android.gms.signin";

    /** Application context of the last client made: where a finished sign-in is stored. */
    private static Context storeContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        storeContext = activity.getApplicationContext();
        return new GoogleSignInClient(storeContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // read where getSignedInAccountFromIntent stored it (the store outlives an app instance)
        SharedPreferences prefs = prefs(storeContext != null ? storeContext : context);
        if (!prefs.contains("id") && !prefs.contains("idToken")) {
            return null;
        }
        return new GoogleSignInAccount(prefs.getString("id", null), prefs.getString("idToken", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle account = data == null ? null : data.getBundleExtra("googleSignInAccount");
        if (account != null) {
            GoogleSignInAccount signedIn = new GoogleSignInAccount(account.getString("id"), account.getString("idToken"));
            if (storeContext != null) {
                prefs(storeContext).edit()
                        .putString("id", signedIn.getId())
                        .putString("idToken", signedIn.getIdToken())
                        .apply();
            }
            return Tasks.forResult(signedIn);
        }
        int statusCode = data == null ? 0 : data.getIntExtra("googleSignInStatus", 0);
        if (statusCode != 0) {
            return Tasks.forException(new ApiException(new Status(statusCode, data.getStringExtra("googleSignInStatusMessage"))));
        }
        return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
    }

    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
