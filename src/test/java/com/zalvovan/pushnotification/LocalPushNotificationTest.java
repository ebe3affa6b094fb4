package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // MainApplication is not in the build yet
public class LocalPushNotificationTest {

    @Test
    public void aLocalNotificationIsScheduledThroughWorkManagerAndPostedWithItsSummary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A WorkManager of this test's app, as the program's (MainApplication) is; the static one
        // would outlive the app of an earlier test in this JVM.
        Configuration config = new Configuration.Builder()
                .setDefaultProcessName(context.getPackageName()).setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        PushNotificationPayload payload = new PushNotificationPayload();
        payload.setMessage("Hello");

        assertEquals(-4, LocalPushNotification.INSTANCE.setLocalNotification(context, 5, 2, new PushNotificationPayload()));
        assertEquals(1, LocalPushNotification.INSTANCE.setLocalNotification(context, 5, 2, payload));
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("NSP-Local-1").get(5, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // The 5 s delay runs on the main looper's clock (time moves on while the test waits); the
        // worker then posts from the executor.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(manager).size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(5);
        }
        Notification child = shadowOf(manager).getNotification(1);
        assertNotNull(child);
        assertEquals("Hello", child.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("NSP-Local-300000002", child.getGroup());
        assertNotNull(shadowOf(manager).getNotification(300000002));
    }
}
