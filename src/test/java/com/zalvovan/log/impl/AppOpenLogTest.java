/*
 * Checks that the app-open log goes out once per process. Setting up LogContentProvider starts it
 * as at process start. The test then pumps the main looper in real time until a new body appears
 * on the /appstart/ path, because Volley delivers its results there. A second sendAppOpenLog call
 * must post nothing more.
 */
package com.zalvovan.log.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.LogApi;
import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AppOpenLogTest {
    private final PlatformServer server = PlatformServer.shared();

    /** The log bodies posted to the AppStartLogUrl meta-data (https://applog.example/appstart). */
    private List<Map<String, String>> appOpenLogs() {
        List<Map<String, String>> logs = new ArrayList<>(LogApi.logs(server));
        // Only /appstart/ posts are kept. Counts are compared with before because the shared
        // server still holds logs from other tests.
        logs.removeIf(log -> !log.get("path").equals("/appstart/"));
        return logs;
    }

    /** Runs the main looper for a while of real time (Volley delivers there). */
    private static void runFor(long millis) throws Exception {
        // Idles the looper every 5 ms until the real-time deadline, so callbacks posted from
        // network threads get run.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void appOpenLogGoesOnceToTheMetaDataUrl() throws Exception {
        int before = appOpenLogs().size();
        Robolectric.setupContentProvider(LogContentProvider.class); // as at process start
        AppOpenLogManager.instance.setSentAppOpenLog(false); // (a new process: earlier tests may have sent it)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Up to 2000 rounds of 10 ms, about 20 s, stopping as soon as a new log appears.
        for (int i = 0; i < 2000 && appOpenLogs().size() == before; i++) {
            runFor(10);
        }
        List<Map<String, String>> logs = appOpenLogs();
        assertEquals(before + 1, logs.size());
        // The new log sits at index before, right after those already counted; its first entry is
        // the app-open one, with id 4 and detail 6.
        JSONObject entry = new JSONObject(logs.get(before).get("body")).getJSONArray("I_LogDes").getJSONObject(0);
        assertEquals(4, entry.getInt("I_LogId"));
        assertEquals(6, entry.getInt("I_LogDetailId"));
        assertEquals("albevexwallet", entry.getJSONObject("I_LogDes").getString("GameCode"));

        // The sent flag is now set, so this call must post nothing; the 500 ms run gives any stray
        // post time to arrive.
        AppOpenLogManager.instance.sendAppOpenLog();
        runFor(500);
        assertEquals(before + 1, appOpenLogs().size());
    }
}
