/*
 * Launches MainActivity under Robolectric and checks how it wires the React bridge, the security
 * module host and push clicks. One test checks the session lifecycle relay and the license, one
 * checks push-click filtering, and one checks the security notice dialog.
 */
package io.albevex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.zalvovan.nmss4wallet.Nmss4WalletHost;

import com.facebook.react.bridge.ReadableMap;

import io.albevex.wallet.bridge.BridgePackage;
import io.albevex.wallet.bridge.RCTSessionModule;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import dialog.DetectDialog;
import zalvovan.session.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startMakesTheBridgeAndRelaysTheLifecycleToSession() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.getReactNativeHost().getReactInstanceManager().getPackages().get(0) instanceof BridgePackage);
        ActivityController<MainActivity> activity = AppTestSupport.launch();
        assertEquals("2.3.1", Nmss4WalletHost.license());

        AppTestSupport.Js created = new AppTestSupport.Js();
        AppTestSupport.<RCTSessionModule>module("NMGSessionModule").createSession(created);
        // The test takes code 0 in the callback's first argument as a created session, which the
        // relay check below needs.
        assertEquals(0, ((ReadableMap) created.await()[0]).getInt("code"));
        // Clears the log first so that only lines from this pause and resume are searched.
        ShadowLog.clear();
        activity.pause().resume();
        String relayed = ShadowLog.getLogsForTag("GameSdk API").toString();
        assertTrue(relayed.contains("Session.onPause()") && relayed.contains("Session.onResume()"));

        activity.pause().stop().destroy();
        // Destroying the activity must clear the license.
        assertNull(Nmss4WalletHost.license());
    }

    @Test
    public void pushClickOpensItsGameLinkOnly() throws Exception {
        SdkConfig.setClientId("abc");
        try {
            ActivityController<MainActivity> activity = AppTestSupport.launch();
            String click = app().getPackageName() + ".push.action.CLICK";
            activity.newIntent(new Intent(click).putExtra("pushExecuteUrl", "nmabc://x"));
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("nmabc://x", started.getDataString());

            // A URL with another scheme, or the right URL on an intent without the push-click
            // action, must start nothing.
            activity.newIntent(new Intent(click).putExtra("pushExecuteUrl", "https://elsewhere/x"));
            activity.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("pushExecuteUrl", "nmabc://x"));
            // The main looper's clock moves 1.5 s, so a start posted with a delay would show up
            // before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            // The client id is static, so it is reset even on failure to keep other tests from
            // seeing it.
            SdkConfig.setClientId(null);
        }
    }

    @Test
    public void securityReportShowsTheNoticeThatCannotBeDismissed() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        assertTrue(Nmss4WalletHost.report(1, "x"));
        // The dialog is added through the main looper, so it is idled before the fragment list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog instanceof DetectDialog);
        assertFalse(dialog.isCancelable());
        assertTrue(dialog.getDialog().isShowing());
    }

    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }
}
