/*
 * Starts Sign in with Apple through SignInWithAppleImpl and returns the result to the caller on
 * the main thread.
 */
package zalvovan.session;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.signinwithapple.SignInWithAppleImpl;

public final class SignInWithApple {

  public interface AuthenticationCallback {

    public void onAuthenticated(
            final ChannelResult result);
  }



  public static final SignInWithApple INSTANCE = new SignInWithApple();

  private SignInWithApple() {}

  public static final void authenticate(
          final AuthenticationCallback listener
  ) {
    Logger2.logCalled("void SignInWithApple.authenticate()", "Parameters\nlistener : " + listener);
    // The caller's listener is wrapped so that each result, on whatever thread it arrives, is
    // posted to the main looper before it is logged and delivered.
    SignInWithAppleImpl.getInstance().authenticate(new AuthenticationCallback() {
      public void onAuthenticated(final ChannelResult result) {

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
          public final void run() {

            Logger2.logCallback("void SignInWithApple.authenticate()", String.valueOf(result));
            AuthenticationCallback callback = listener;
            // A null listener is allowed: the result is still logged but is not delivered to
            // anyone.
            if (callback != null) {
              callback.onAuthenticated(result);
            }

          }
        });
      }
    });
  }
}
