/*
 * Checks that a local notification whose payload has no message is refused. One with a message is
 * enqueued as unique WorkManager work, and after its delay it posts the message in a group
 * together with a summary notification. The main looper is driven forward so the delay can pass,
 * and the shadow NotificationManager is polled until both posts appear.
 */
package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationTest {

    @Test
    public void aLocalNotificationIsScheduledThroughWorkManagerAndPostedWithItsSummary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PushNotificationPayload payload = new PushNotificationPayload();
        payload.setMessage("Hello");

        // A payload with no message set is answered with -4. The one carrying a message returns 1,
        // and that 1 shows up again below as the unique work's suffix and as the posted
        // notification's id.
        assertEquals(-4, LocalPushNotification.INSTANCE.setLocalNotification(context, 5, 2, new PushNotificationPayload()));
        assertEquals(1, LocalPushNotification.INSTANCE.setLocalNotification(context, 5, 2, payload));
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("NSP-Local-1").get(5, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // The 5 s delay runs on the main looper's clock (time moves on while the test waits); the
        // worker then posts from the executor.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The wait is capped at 10 s of wall-clock time. Each pass advances the looper one second
        // and sleeps briefly so the executor can post. Two notifications are expected: the message
        // and its group summary.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(manager).size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(5);
        }
        Notification child = shadowOf(manager).getNotification(1);
        assertNotNull(child);
        assertEquals("Hello", child.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The message joins a group whose name ends in 300000002, and a notification with that
        // same id, the summary, must also be posted.
        assertEquals("NSP-Local-300000002", child.getGroup());
        assertNotNull(shadowOf(manager).getNotification(300000002));
    }
}
