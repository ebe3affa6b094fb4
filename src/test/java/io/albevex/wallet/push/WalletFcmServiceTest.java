/*
 * Delivers one Firebase messaging intent to WalletFcmService and checks both of its outputs: the
 * notifications it posts and the message it keeps in the inbox. The _savePushMessage preference is
 * set first so that the message is saved. Notifying and saving do not finish on the test thread,
 * so each is polled against one shared 20-second deadline.
 */
package io.albevex.wallet.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReadableArray;

import io.albevex.wallet.AppTestSupport;
import io.albevex.wallet.AppTestSupport.Js;
import io.albevex.wallet.bridge.RCTPreferenceModule;
import io.albevex.wallet.bridge.RCTPushModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalletFcmServiceTest {

    @Test
    public void aMessageIsNotifiedWithItsLinkAndKeptInTheInbox() throws Exception {
        Js saved = new Js();
        // Awaited so that the flag is stored before the service starts.
        AppTestSupport.<RCTPreferenceModule>module("PreferenceModule").setBoolean(1, "_savePushMessage", saved);
        saved.await();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "t").putExtra("alert", "hi")
                .putExtra("content-data", "{\"big-alert\":\"B\",\"execute-data\":{\"url\":\"nmabc://x\"}}");
        Robolectric.buildService(WalletFcmService.class, message).create().startCommand(0, 1);

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 20000;
        // Waits until two notifications are posted, the message under id 1 and another under id
        // 200000000, idling the main looper so that posted work runs.
        while (shadowOf(manager).size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("default", shown.getChannelId());
        assertEquals("t", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap intent uses the package-scoped CLICK action and carries the url from
        // content-data's execute-data as pushExecuteUrl.
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".push.action.CLICK", click.getAction());
        assertEquals("nmabc://x", click.getStringExtra("pushExecuteUrl"));
        assertNotNull(shadowOf(manager).getNotification(200000000));

        ReadableArray all;
        do { // the inbox insert runs on its own IO coroutine
            Js inbox = new Js();
            AppTestSupport.<RCTPushModule>module("WalletPushModule").getAll(inbox);
            all = (ReadableArray) inbox.await()[0];
        } while (all.size() == 0 && System.currentTimeMillis() < end);
        assertEquals("hi", all.getMap(0).getString("message"));
    }
}
