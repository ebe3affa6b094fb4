/*
 * Receives the sign-in result from the implementation, writes it to the SDK logs under the
 * caller's tag, and hands it to the listener on the Android main thread.
 */
package zalvovan.session;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Function adapter handed to the sign-in implementation; the arity of 1 is passed to Lambda.
 */
final class AuthenticateCallback extends Lambda<Unit> implements Function1<Object, Unit> {
    final String tag;
    final GoogleSignIn2.AuthListener listener;

    AuthenticateCallback(String tag, GoogleSignIn2.AuthListener listener) {
        super(1);
        this.tag = tag;
        this.listener = listener;
    }

    @Override
    public Unit invoke(Object o) {
        // The generic entry point casts, so anything other than a ChannelResult ends in
        // ClassCastException.
        invoke((ChannelResult) o);
        return Unit.INSTANCE;
    }

    public final void invoke(ChannelResult result) {
        Intrinsics.checkNotNullParameter(result, "result");

        // The callback log goes to Logcat and, when Logger2.enabled is set, to the trace file; the
        // debug line appears only in debug mode.
        Logger2.logCallback(tag, result.toString());
        Logger2.logDebug("GoogleSignIn", tag + "_callback " + result);

        // dispatch callback on the main thread
        new Handler(Looper.getMainLooper()).post(() -> dispatchResult(this.listener, result));
    }

    private static final void dispatchResult(GoogleSignIn2.AuthListener listener, ChannelResult result) {
        Intrinsics.checkNotNullParameter(listener, "$listener");
        Intrinsics.checkNotNullParameter(result, "$result");

        listener.onAuthenticated(result);
    }
}
