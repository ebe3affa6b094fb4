package io.albevex.wallet;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import platform.PlatformServer;
import zalvovan.session.CoreTestSupport;

/** Shared by the app's tests: the app as Android starts it, its bridge modules, and a JS callback. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** The platform server up, MainActivity created and resumed in an app that holds its install-time permissions; no session yet. */
    public static ActivityController<MainActivity> launch() throws Exception {
        PlatformServer.shared();
        CoreTestSupport.setSessionCreated(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The module that MainApplication's React host made under this name. */
    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getNativeModule(name);
    }

    /** A JS callback: keeps the arguments of each call. */
    public static final class Js implements Callback {
        private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        /** Runs the main looper (its clock too) and waits for background work until the first call came; its arguments. */
        public Object[] await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (calls.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
            }
            assertFalse("the callback was not called", calls.isEmpty());
            return calls.get(0);
        }
    }
}
