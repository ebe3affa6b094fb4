// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (play-services-auth is not served here): what a Google sign-in asks for - the user's id, and an ID
// token for the given server client id.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** The user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, null);

    final boolean idRequested;
    final String serverClientId;

    private GoogleSignInOptions(boolean idRequested, String serverClientId) {
        this.idRequested = idRequested;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean idRequested;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            this.idRequested = options.idRequested;
            this.serverClientId = options.serverClientId;
        }

        public Builder requestId() {
            idRequested = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idRequested, serverClientId);
        }
    }
}
