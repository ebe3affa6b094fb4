/*
 * Follows a remote push from delivery to its logs. An FCM message reaching NMFcmListenerService
 * posts a notification whose click and delete intents carry the push id, the click-log JSON and
 * the execute URL. Click and dismiss broadcasts each send a push event to the shared
 * PlatformServer's log server. awaitPushLog polls the server's logs while running the main looper.
 */
package com.zalvovan.pushnotification.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.constants.PlatformDetails;
import platform.LogApi;
import platform.PlatformServer;
import zalvovan.session.ChannelResult;
import zalvovan.session.CoreTestSupport;
import zalvovan.session.SdkConfig;
import zalvovan.session.Session;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Click action name built from the package name. The posted notification's content intent must
     * use it, and the click test broadcasts it.
     */
    private final String clickAction = app.getPackageName() + ".push.action.CLICK";
    private final PlatformServer server = PlatformServer.shared();

    /** A created session: the platform constants (log server) that the logs go to. */
    @Before
    public void setUp() throws Exception {
        CoreTestSupport.setSessionCreated(false);
        AtomicReference<ChannelResult> created = new AtomicReference<>();
        Session.createSession2(CoreTestSupport.activity(), created::set);
        assertEquals(0, CoreTestSupport.await(created).getCode());
    }

    @Test
    public void anFcmMessagePostsANotificationWhoseClickCarriesTheLogAndTheUrl() throws Exception {
        // Delivered as FCM does: the message's data as extras of a MESSAGING_EVENT start.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "T").putExtra("alert", "Hello").putExtra("pushId", "77")
                .putExtra("content-data", "{\"execute-data\":{\"url\":\"https://example.test/e\"}}");
        // The service is created and started directly with the intent FCM would deliver; no
        // Firebase delivery takes place.
        Robolectric.buildService(NMFcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is posted off the test thread, so this polls for up to 10 s until
        // anything appears, then reads id 1.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(manager).size() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(clickAction, click.getAction());
        // The click log holds the game code and push id as compact JSON. The URL is taken from the
        // execute-data object inside content-data.
        assertEquals("{\"gameCode\":\"albevexwallet\",\"pushId\":\"77\"}", click.getStringExtra("pushClickLog"));
        assertEquals("https://example.test/e", click.getStringExtra("pushExecuteUrl"));
        // The delete intent carries the push id that the dismiss side logs.
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals("77", dismiss.getStringExtra("pushId"));
    }

    /** Runs the main looper until the log server has a push event of this type for the push. */
    private void awaitPushLog(String eventType, String pushId) throws Exception {
        // Both fields must appear in the same log body. Each is written with its closing quote, so
        // an id that is only a prefix of another does not match.
        String[] parts = {"\"eventType\":\"" + eventType + "\"", "\"instanceId\":\"" + pushId + "\""};
        long end = System.currentTimeMillis() + 20000;
        // Every log is rescanned on each pass. Idling the main looper lets a queued send run, and
        // after 20 s the wait ends in fail.
        while (System.currentTimeMillis() < end) {
            for (Map<String, String> log : LogApi.logs(server)) {
                if (log.get("body").contains(parts[0]) && log.get("body").contains(parts[1])) {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        fail("no " + eventType + " log");
    }

    @Test
    public void theClickBroadcastLogsAndOpensAnHttpUrl() throws Exception {
        // A fresh id per run keeps a log that another test left on the shared server from
        // satisfying the wait.
        String pushId = "c" + System.nanoTime();
        app.sendBroadcast(new Intent(clickAction).setPackage(app.getPackageName())
                .putExtra("pushClickLog", "{\"gameCode\":\"albevexwallet\",\"pushId\":\"" + pushId + "\"}")
                .putExtra("pushExecuteUrl", "https://example.test/e"));
        // The receiver runs on the main looper, so idle delivers the broadcast before the started
        // VIEW activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.test/e", opened.getDataString());
        awaitPushLog("CLICK", pushId);
    }

    @Test
    public void aClickInANewProcessFindsTheConstantsTheSessionSaved() {
        // Captured before the static field is cleared, so the preloaded value can be compared with
        // the one the session set up.
        String logUrl = PlatformDetails.INSTANCE.getConstant("logUrl");
        // a new process holds no constants; PushNotificationLog preloads the saved ones
        ReflectionHelpers.setStaticField(PlatformDetails.class, "constants", null);
        // preload is given a configuration built from the current SdkConfig values, and it must
        // restore an equal logUrl from what was saved.
        PlatformDetails.INSTANCE.preload(app, new PlatformDetails.Configuration(SdkConfig.getClientId(),
                SdkConfig.getLanguage(), SdkConfig.getShortVersion(), SdkConfig.getRegion()));
        assertEquals(logUrl, PlatformDetails.INSTANCE.getConstant("logUrl"));
    }

    @Test
    public void theDismissReceiverLogs() throws Exception {
        String pushId = "d" + System.nanoTime();
        // Sent explicitly to NotificationDismissReceiver with its own action, unlike the click,
        // which is addressed by action and package.
        app.sendBroadcast(new Intent(app, NotificationDismissReceiver.class).setAction("zalvovan.push.action.DISMISS")
                .putExtra("gameCode", "albevexwallet").putExtra("pushId", pushId));
        awaitPushLog("DISMISS", pushId);
    }
}
