// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient
// (play-services-auth is not served here). getSignInIntent is the intent of Google Play services'
// sign-in screen (action com.google.android.gms.auth.GOOGLE_SIGN_IN, package com.google.android.gms,
// extras serverClientId and idRequested from the options); the app starts it for result and hands
// the result intent to GoogleSignIn.getSignedInAccountFromIntent. signOut forgets the stored account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(PLAY_SERVICES_PACKAGE);
        intent.putExtra("serverClientId", options.serverClientId);
        intent.putExtra("idRequested", options.idRequested);
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
