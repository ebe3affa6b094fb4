package zalvovan.session;

import com.zalvovan.googlesignin.GoogleSignInImpl;

import kotlin.jvm.internal.Intrinsics;

/**
 * Singleton entry point; the private constructor leaves INSTANCE as the only instance.
 */
public final class GoogleSignIn2 {
    //region singleton
    private GoogleSignIn2() {}

    public static final GoogleSignIn2 INSTANCE = new GoogleSignIn2();
    //endregion

    //region methods
    /**
     * 구글 로그인 진행
     */
    public final void authenticate(AuthListener listener) {
        // A null listener throws before anything is logged or started.
        Intrinsics.checkNotNullParameter(listener, "listener");

        // Logging
        final String tag = "GoogleSignIn.authenticate()";
        String argFormat = "Parameters (listener : " + listener + ")";
        // logCalled always writes to logcat, while logDebug prints only in debug mode. The
        // callback built below logs the result and forwards it to the listener.
        Logger2.logCalled(tag, argFormat);
        Logger2.logDebug("GoogleSignIn", argFormat);

        // Ask implementation
        GoogleSignInImpl.instance.authenticate(new AuthenticateCallback(tag, listener));
    }
    //endregion

    //region auth interface
    public interface AuthListener {
        /**
         * called on the main thread with the authentication result.
         * @param result result object
         */
        void onAuthenticated(ChannelResult result);
    }
    //endregion
}
