/*
 * Tests the push services under Robolectric. Each service is built with its start intent, and the
 * effects are read from shadows: started activities, posted notifications and windows added to the
 * window manager. GCMPopupService runs once with isShowPopup false, where it launches the app, and
 * once with overlay permission, where it shows a popup whose run button opens the given URL. Both
 * runs cancel the notification named by notificationID. LocalPushService and LocalPushJobService
 * each post a notification from a message and an id, one through a start intent and one through
 * job extras.
 */
package com.zalvovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Posts a notification under the given id, so the test can later check that the service
     * cancels it.
     */
    private void postNotification(int id) {
        manager.notify(id, new Notification.Builder(app, "default").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theStartedPopupServiceLaunchesTheAppAndCancelsItsNotification() {
        postNotification(7);
        Intent start = new Intent(app, GCMPopupService.class)
                .putExtra("isShowPopup", false).putExtra("notificationID", 7).putExtra("pushId", "77");
        // startCommand(0, 1) passes flags 0 and start id 1 and runs onStartCommand at once on the
        // test thread.
        Robolectric.buildService(GCMPopupService.class, start).create().startCommand(0, 1);

        Intent launched = shadowOf(app).getNextStartedActivity();
        // The started activity must be the app's own launch activity, compared by component.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), launched.getComponent());
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void thePopupShowsAnOverlayWhoseRunButtonOpensTheUrlAndCancelsTheNotification() {
        // Granting SYSTEM_ALERT_WINDOW lets the service add its overlay window.
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        postNotification(8);
        // The message is URL-encoded, so %20 must be shown as a space, as checked below.
        Intent start = new Intent(app, GCMPopupService.class).putExtra("title", "T").putExtra("message", "Hello%20there")
                .putExtra("url", "https://example.test/e").putExtra("notificationID", 8);
        GCMPopupService service = Robolectric.buildService(GCMPopupService.class, start).create().startCommand(0, 1).get();

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The popup is the first view the service added to the window manager.
        View popup = windows.getViews().get(0);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) popup.getLayoutParams()).type);
        assertEquals("Hello there", ((TextView) popup.findViewById(app.getResources()
                .getIdentifier("nm_push_message", "id", app.getPackageName()))).getText().toString());
        View run = popup.findViewById(app.getResources().getIdentifier("nm_push_run", "id", app.getPackageName()));
        long now = SystemClock.uptimeMillis();
        // the service stays while its popup is attached, through the first touch too
        run.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // ACTION_UP completes the click, which must open the URL, cancel notification 8, stop the
        // service and remove the popup window.
        run.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        assertEquals("https://example.test/e", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(manager).getNotification(8));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void theLocalPushServicesPostTheirMessage() {
        Intent start = new Intent(app, LocalPushService.class).putExtra("message", "Hi").putExtra("notificationId", 5);
        Robolectric.buildService(LocalPushService.class, start).create().startCommand(0, 1);
        assertEquals("Hi", text(shadowOf(manager).getNotification(5)));

        PersistableBundle extras = new PersistableBundle();
        extras.putString("message", "Job");
        extras.putInt("notificationId", 6);
        // Only the job id 1 and the extras are set; every other constructor argument is null or
        // false.
        JobParameters job = new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null);
        // onStartJob is called directly on the created service rather than through the job
        // scheduler, so the notification is posted before the next line.
        Robolectric.buildService(LocalPushJobService.class).create().get().onStartJob(job);
        assertEquals("Job", text(shadowOf(manager).getNotification(6)));
    }
}
