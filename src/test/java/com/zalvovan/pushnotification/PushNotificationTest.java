/*
 * Exercises remote push registration and the allow flags against the in-process PlatformServer,
 * after each setUp has created a session and signed in a guest. register turns the Kotlin callback
 * of registerForRemoteNotification into an AtomicReference that CoreTestSupport.await blocks on.
 * Both tests register before anything else, so the device and flags they read back belong to the
 * signed-in player.
 */
package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zalvovan.session.CoreTestSupport.await;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvovan.pushnotification.PushNotification.AllowType;
import com.zalvovan.pushnotification.PushNotification.AllowTypes;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;
import platform.PlatformServer;
import platform.PushApi;
import zalvovan.session.ChannelResult;
import zalvovan.session.CoreTestSupport;
import zalvovan.session.Session;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final PlatformServer server = PlatformServer.shared();
    private Context context;

    /** A created session with a signed-in guest player, as the app has before it registers. */
    @Before
    public void setUp() throws Exception {
        // Clears the session-created flag first, so createSession2 does not see the session left
        // by a previous test.
        CoreTestSupport.setSessionCreated(false);
        Activity activity = CoreTestSupport.activity();
        context = activity.getApplicationContext();
        AtomicReference<ChannelResult> created = new AtomicReference<>();
        Session.createSession2(activity, created::set);
        assertEquals(0, await(created).getCode());
        AtomicReference<ChannelResult> signedIn = new AtomicReference<>();
        Session.getInstance().signIn(signedIn::set);
        assertEquals(0, await(signedIn).getCode());
    }

    private ChannelResult register() throws Exception {
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        // The callback is a Kotlin function type, so it must return Unit.INSTANCE. await waits for
        // the reference to be set and returns the result.
        PushNotification.INSTANCE.registerForRemoteNotification(context, r -> {
            result.set(r);
            return Unit.INSTANCE;
        });
        return await(result);
    }

    @Test
    public void registrationSendsTheTokenWithPlayerAndDevice() throws Exception {
        // (A player's new game token also registers by itself once PushNotification is in use.)
        assertEquals(0, register().getCode());

        assertTrue(PushNotification.INSTANCE.isRegistered(context));
        // Devices are grouped by player id. Only the first device recorded for the current player
        // is examined.
        Map<String, Map<String, Object>> devices = PushApi.devices(server).get(Session.getInstance().getPlayerID());
        Map<String, Object> device = devices.values().iterator().next();
        // The stored registration id must equal the Firebase instance token, which shows that the
        // device's own token was sent. The operate type and OS type fields are checked as the
        // server stored them.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), device.get("registrationId"));
        assertEquals("U", device.get("operateType"));
        assertEquals(0, device.get("osType"));
    }

    @Test
    public void allowFlagsRoundTripThroughTheServer() throws Exception {
        assertEquals(0, register().getCode());
        AtomicReference<ChannelResult> set = new AtomicReference<>();
        PushNotification.INSTANCE.setAllowPushNotification(context,
                new AllowTypes(AllowType.ON, AllowType.OFF, AllowType.NONE), r -> {
                    set.set(r);
                    return Unit.INSTANCE;
                });
        assertEquals(0, await(set).getCode());

        AtomicReference<AllowTypes> got = new AtomicReference<>();
        // The getter's callback asserts the result code itself, then hands the flags to the
        // reference that await reads.
        PushNotification.INSTANCE.getAllowPushNotification(context, (r, types) -> {
            assertEquals(0, r.getCode());
            got.set(types);
            return Unit.INSTANCE;
        });
        // NONE leaves the night flag as the registration's agreements had it (off for KR players).
        assertEquals(new AllowTypes(AllowType.ON, AllowType.OFF, AllowType.OFF), await(got));
    }
}
