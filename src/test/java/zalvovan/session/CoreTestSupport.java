package zalvovan.session;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.auth.AuthState;
import app.auth.SessionManager;

/** Shared by the core tests: an activity to start from, the main looper run until a callback comes or a condition holds, the session put back, a Google id token. */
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

    /** Runs the main looper (and the threads it waits for) until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** An id token as Google gives it, a JWT whose subject is the account id (unsigned here). */
    public static String googleIdToken(String user) throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(new JSONObject().put("sub", user).toString().getBytes(StandardCharsets.UTF_8)) + ".";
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
