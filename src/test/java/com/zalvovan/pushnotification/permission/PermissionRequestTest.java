/*
 * Tests PushNotification.requestNotificationPermission. On recent API levels it starts
 * PermissionRequestActivity to ask for POST_NOTIFICATIONS and reports the user's answer as a code:
 * 0 when granted and -1 when denied. Below API 33 it reports -99 straight away, before the call
 * returns. requestAnswering plays the system's part by building the started activity and feeding
 * it the answer.
 */
package com.zalvovan.pushnotification.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.zalvovan.pushnotification.PushNotification;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single permission the activity is expected to request, reused both for granting it and
     * for the simulated answer.
     */
    private final String[] permission = {Manifest.permission.POST_NOTIFICATIONS};

    /** Asks, answers the system dialog of PermissionRequestActivity as the user does, returns the code. */
    private int requestAnswering(int answer) {
        AtomicReference<Integer> code = new AtomicReference<>();
        PushNotification.requestNotificationPermission(app, code::set);
        // The request starts the activity from the application, and Robolectric records the
        // intent. The activity is then built from that same intent, so it sees whatever the
        // request put into it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, started).create().get();
        assertEquals(permission[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // On a grant the shadow application also receives the permission, so any check of the real
        // permission state agrees with the answer array.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        // Delivers the answer as the system dialog would. Idling the main looper then runs
        // anything the answer posted before the code is read.
        activity.onRequestPermissionsResult(9999, permission, new int[] {answer});
        shadowOf(Looper.getMainLooper()).idle();
        return code.get();
    }

    @Test
    public void theRequestAnswersZeroWhenGrantedAndMinusOneWhenDenied() {
        assertEquals(-1, requestAnswering(PackageManager.PERMISSION_DENIED));
        assertEquals(0, requestAnswering(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void belowApi33TheRequestAnswersMinus99() {
        // SDK_INT is a static final field, so it is changed by reflection. The finally block sets
        // it back to 35 so later tests in the same process see that level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            AtomicReference<Integer> code = new AtomicReference<>();
            PushNotification.requestNotificationPermission(app, code::set);
            // No looper idling happens here, so the -99 must already have been delivered during
            // the call.
            assertEquals(-99, (int) code.get());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
