/*
 * Tests the log pipeline end to end against the shared platform server. setUp creates a session so
 * the log kit gets its constants; the tests then send logs through CommonLog or the SDK log call,
 * and entry scans the bodies the server received for one whose I_LogDes carries this test's mark.
 * The retry test uses reflection to wait for LogManager's reprocessing thread to be ready and to
 * read its fail queue. It advances the Robolectric main looper in 15 s steps so the delayed
 * resends run. The slim-mode test changes a server constant and restores it in finally, because
 * later tests share the server.
 */
package com.zalvovan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import com.zalvovan.log.impl.QueueFile;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.SessionManager;
import platform.CoreApi;
import platform.LogApi;
import platform.PlatformServer;
import zalvovan.session.ChannelResult;
import zalvovan.session.CoreTestSupport;
import zalvovan.session.Session;

@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {
    private final PlatformServer server = PlatformServer.shared();
    /**
     * Each test instance gets a fresh UUID, so entries from other tests or earlier runs on the
     * shared server never match.
     */
    private final String mark = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        // Marking the session as not created makes createSession2 run its full setup again,
        // including fetching the constants.
        CoreTestSupport.setSessionCreated(false);
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        Session.createSession2(CoreTestSupport.activity(), result::set);
        assertEquals(0, CoreTestSupport.await(result).getCode());
    }

    /** {body, entry} of the first log body posted to the path that holds a matching entry, or null. */
    private JSONObject[] entry(String path, Predicate<JSONObject> match) throws Exception {
        for (Map<String, String> log : new ArrayList<>(LogApi.logs(server))) { // a copy: the server adds meanwhile
            JSONObject body = new JSONObject(log.get("body"));
            JSONArray entries = body.getJSONArray("I_LogDes");
            // The path check sits in the loop condition, so a body posted to another path is
            // parsed but its entries are never tested.
            for (int i = 0; log.get("path").equals(path) && i < entries.length(); i++) {
                if (match.test(entries.getJSONObject(i))) {
                    return new JSONObject[] {body, entries.getJSONObject(i)};
                }
            }
        }
        return null;
    }

    private JSONObject[] awaitEntry(String path, Predicate<JSONObject> match) throws Exception {
        // The one-element array lets the lambda store its match, because a captured local must be
        // effectively final.
        JSONObject[][] found = new JSONObject[1][];
        CoreTestSupport.until(() -> {
            try {
                return (found[0] = entry(path, match)) != null;
            } catch (Exception e) {
                // entry throws checked exceptions that the condition lambda cannot declare, so
                // they are rethrown as an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        });
        return found[0];
    }

    private boolean marked(JSONObject entry) {
        JSONObject logDes = entry.optJSONObject("I_LogDes");
        // The mark is matched anywhere in the serialized I_LogDes, so it does not matter which key
        // it sits under.
        return logDes != null && logDes.toString().contains(mark);
    }

    @Test
    public void gameLogReachesTheLogServer() throws Exception {
        CommonLog.sendGameLog(101, 3, "7", Map.of("k", mark));

        // Index 1 is the matching entry; index 0 would be the whole posted body.
        JSONObject entry = awaitEntry("/securelog/", this::marked)[1];
        assertEquals(101, entry.getInt("I_LogId"));
        assertEquals(3, entry.getInt("I_LogDetailId"));
        assertEquals("7", entry.getString("I_PCSeq"));
        assertEquals(mark, entry.getJSONObject("I_LogDes").getString("k"));
        assertEquals("albevexwallet", entry.getString("I_GameCode"));
        assertEquals("1", entry.getString("I_OS"));
    }

    @Test
    public void sdkLogGoesThroughTheLogKit() throws Exception {
        ZalvovanLog.sendPush(mark);

        JSONObject entry = awaitEntry("/securelog/", this::marked)[1];
        // The SDK call is logged under id 103, detail 2 with a game code of its own, and the app's
        // game code moves into I_LogDes.GameCode.
        assertEquals(103, entry.getInt("I_LogId"));
        assertEquals(2, entry.getInt("I_LogDetailId"));
        assertEquals("netmarbles", entry.getString("I_GameCode"));
        assertEquals("albevexwallet", entry.getJSONObject("I_LogDes").getString("GameCode"));
    }

    private void signIn() throws Exception {
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        Session.getInstance().signIn(result::set);
        assertEquals(0, CoreTestSupport.await(result).getCode());
    }

    /** Waits until the log thread has run everything queued before (CommonLog.getElements answers from it). */
    private void awaitLogThread() throws Exception {
        AtomicReference<String> elements = new AtomicReference<>();
        CommonLog.getElements(elements::set);
        CoreTestSupport.await(elements);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared by that
        // class itself, not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The reprocessing thread's own queue file of failed logs (ZalvovanOrigin_Fail_Log). */
    private static QueueFile originFailFile() throws Exception {
        Object reprocessing = field(com.zalvovan.log.impl.LogManager.getInstance(), "reprocessingThread");
        return (QueueFile) field(field(reprocessing, "handler"), "originLogQueue");
    }

    @Test
    public void failedLogIsKeptAndResentWithItsRetryCount() throws Exception {
        signIn(); // starts the reprocessing thread
        // a batch that can't be sent (no context key) while the queues are empty leaves the way free
        Object handler = field(field(com.zalvovan.log.impl.LogManager.getInstance(), "reprocessingThread"), "handler");
        // Waits up to 200 rounds for reprocessingLogState 0. Each round idles the main looper for
        // 15 s of virtual time and then sleeps 20 ms of real time so the other threads can run.
        for (int i = 0; (int) field(handler, "reprocessingLogState") != 0 && i < 200; i++) { // till READY
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            Thread.sleep(20);
        }
        com.zalvovan.log.impl.LogManager.getInstance().reprocessLog("", new JSONArray().put(new JSONObject().put("k", "v")));
        // Plans two 500 replies for posts that carry the mark, so the first send and its first
        // retry both fail.
        LogApi.planReplies(server, mark, "500", "500");

        CommonLog.sendGameLog(101, 3, "0", Map.of("k", mark));
        // the second failure goes to the fail file; the resend from there waits 15 s, 45 s... (up to 1215 s)
        JSONObject[] found = null;
        // 120 rounds of 15 s give 1800 s of virtual time, more than the longest 1215 s wait named
        // above.
        for (int i = 0; found == null && i < 120; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            Thread.sleep(50);
            found = entry("/securelog/", this::marked);
        }
        assertNotNull("not resent", found);
        // The resent entry records two failed attempts and the status of the last one as its
        // reason.
        assertEquals(2, found[1].getInt("I_RetryCount"));
        assertEquals("500", found[1].getString("I_RetryReason"));
        // After the resend succeeds, the entry must leave the fail file, so the test waits for its
        // size to reach 0.
        CoreTestSupport.until(() -> {
            try {
                return originFailFile().size() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void logContextTurnsOnTheSlimMode() throws Exception {
        // constants returns the server's live map, so a value put into it is what the next fetch
        // returns.
        Map<String, String> constants = constants();
        Locale locale = Locale.getDefault();
        constants.put("useDietGameLog", "true");
        try {
            setUp(); // fetches the constants again
            // Running setUp again refetches the constants; this waits until SessionManager holds
            // the new value.
            CoreTestSupport.until(() -> "true".equals(SessionManager.getInstance().getConstant("useDietGameLog")));
            signIn();
            awaitLogThread();
            // a changed element sends the log context again (the first sign-in of the process sends it anyway)
            Locale.setDefault(Locale.CANADA_FRENCH);
            Session.getInstance().onConfigurationChanged(new Configuration());
            awaitLogThread();
            CoreTestSupport.until(() -> com.zalvovan.log.impl.LogManager.getInstance().getGameLogState() == 2);

            CommonLog.sendGameLog(101, 3, "0", Map.of("k", mark));
            JSONObject[] found = awaitEntry("/securelog/", this::marked);
            String contextKey = found[0].getString("I_NMLogContextKey");
            // The session id goes into the context stored on the server under the body's
            // I_NMLogContextKey and is left out of the entry itself.
            assertTrue(LogApi.contexts(server).get(contextKey).contains("\"I_NMSessionID\""));
            assertFalse(found[1].has("I_NMSessionID"));
        } finally {
            Locale.setDefault(locale);
            constants.put("useDietGameLog", "false");
            setUp();
            CoreTestSupport.until(() -> "false".equals(SessionManager.getInstance().getConstant("useDietGameLog")));
        }
    }

    /** The live constants of this app's region and version on the server. */
    private Map<String, String> constants() {
        List<Map<String, Object>> fetches = server.requests("/gmc2/v4/constants/");
        // Uses the most recent constants request. The path begins with /, so split gives an empty
        // first element, and /gmc2/v4/constants/ fills indices 0 to 3; segments 4 and 6 are thus
        // the first and third parts after that prefix.
        String[] segments = fetches.get(fetches.size() - 1).get("path").toString().split("/");
        return CoreApi.constants(server, segments[4], segments[6]);
    }
}
