package zalvovan.session;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.auth.AuthState;
import app.auth.SessionManager;

/** Shared by the core tests: an activity to start from, the main looper run until a callback comes, the session put back. */
public final class CoreTestSupport {
    private CoreTestSupport() {}

    /** An activity of an app that holds the permissions the SDK checks. */
    public static Activity activity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper (where Volley delivers) until the callback has set the value. */
    public static <T> T await(AtomicReference<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no callback", value.get());
        return value.get();
    }

    /** The SDK's singletons outlive a test: marks the session created or not, its state NONE. */
    public static void setSessionCreated(boolean created) throws Exception {
        Field sessionCreated = Session.class.getDeclaredField("sessionCreated");
        sessionCreated.setAccessible(true);
        sessionCreated.set(null, created);
        Field state = SessionManager.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(SessionManager.getInstance(), AuthState.NONE);
    }
}
