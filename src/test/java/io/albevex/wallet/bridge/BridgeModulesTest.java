/*
 * Drives each React bridge module the way JS would: it fetches the module by its registered name
 * from the app's React host and reads results from a Js callback that the call helper waits on.
 * Tests that need a live session first go through session(), which launches MainActivity and
 * creates, and optionally signs in, a session via NMGSessionModule. Results are checked as the
 * argument arrays the callbacks receive, where a map whose code is 0 marks success. Some tests
 * also look past the module at what it stored: the preference file, the CDN file on disk and the
 * push database.
 */
package io.albevex.wallet.bridge;

import static io.albevex.wallet.AppTestSupport.module;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.FacebookSdk;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import io.albevex.wallet.AppTestSupport;
import io.albevex.wallet.AppTestSupport.Js;
import io.albevex.wallet.db.PushDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.push.PushMessage;
import kotlin.Unit;
import platform.LogApi;
import platform.PlatformServer;
import zalvovan.session.CoreTestSupport;

/** The bridge modules as JS calls them, from the React host that MainApplication made. */
@RunWith(RobolectricTestRunner.class)
public class BridgeModulesTest {
    /**
     * Used to build the URLs the modules are expected to answer with and to read back what they
     * sent.
     */
    private final PlatformServer server = PlatformServer.shared();

    /**
     * Gives a new Js callback to a bridge method and blocks in await, returning the arguments the
     * callback was invoked with.
     */
    private static Object[] call(java.util.function.Consumer<Js> method) throws InterruptedException {
        Js js = new Js();
        method.accept(js);
        return js.await();
    }

    /**
     * Reads the code field of the first callback argument, which must be a map; session and push
     * calls report 0 on success.
     */
    private static int code(Object[] result) {
        return ((ReadableMap) result[0]).getInt("code");
    }

    /** MainActivity up and a session created through NMGSessionModule, signed in when asked. */
    private RCTSessionModule session(boolean signIn) throws Exception {
        AppTestSupport.launch();
        RCTSessionModule session = module("NMGSessionModule");
        // createSession must answer 0 before signIn is tried; a nonzero code at either step fails
        // the test at once.
        assertEquals(0, code(call(session::createSession)));
        if (signIn) {
            assertEquals(0, code(call(session::signIn)));
        }
        return session;
    }

    @Test
    public void configurationModuleKeepsTheSdkSettings() {
        RCTConfigurationModule config = module("NMGConfigurationModule");
        config.setSdkZone("dev");
        config.setUseLog(true);
        config.setGameCode("g1");
        assertEquals("dev", config.sdkZone());
        assertTrue(config.useLog());
        assertEquals("g1", config.gameCode());
        // The game code is set to null before appVersion and forceZone are read, so both are
        // checked with no game code set; forceZone is null because nothing in this test set it.
        config.setGameCode(null);
        assertEquals("2.3.1", config.appVersion(true));
        assertNull(config.forceZone());
    }

    @Test
    public void preferenceModuleStoresEachTypeEncoded() throws Exception {
        RCTPreferenceModule prefs = module("PreferenceModule");
        // Each setter answers through the callback with a code and message pair; setBoolean takes
        // the flag as an int, here 1, and getBoolean gives that int back.
        assertArrayEquals(new Object[] {0, "Success"}, call(js -> prefs.setString("v", "k", js)));
        assertArrayEquals(new Object[] {0, "Success"}, call(js -> prefs.setBoolean(1, "b", js)));
        assertArrayEquals(new Object[] {0, "Success"}, call(js -> prefs.setInt(7, "i", js)));
        WritableMap object = ReactConverters.toWritableMap(new JSONObject("{\"a\":\"b\",\"n\":{\"m\":[1,true]}}"));
        call(js -> prefs.setObject(object, "o", js));
        assertEquals("v", prefs.getString("k"));
        assertEquals(1, prefs.getBoolean("b"));
        assertEquals(7, prefs.getInt("i"));
        // Maps are compared through their HashMap string forms, so the nested object with its
        // mixed array must come back with the same structure and values.
        assertEquals(object.toHashMap().toString(), prefs.getObject("o").toHashMap().toString());
        // Reads the raw preference file: neither k as a key nor v as a value may appear there as a
        // plain entry.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("io.nmn.wallet.pref", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("k=") || stored.contains("=v"));

        // remove answers with a lowercase success message, unlike the setters.
        assertArrayEquals(new Object[] {0, "success"}, call(js -> prefs.remove("k", js)));
        assertNull(prefs.getString("k"));
        // An empty key is refused: the first callback argument is 1001 rather than 0.
        assertEquals(1001, call(js -> prefs.setString("v", "", js))[0]);
    }

    @Test
    public void utilModuleDescribesTheDevice() throws Exception {
        RCTUtilModule util = module("NMGUtilModule");
        // On Android the IDFA request answers with the single value 3.
        assertArrayEquals(new Object[] {3}, call(util::requestIDFAPermission));
        assertTrue(util.deviceModel().equalsIgnoreCase(Build.MODEL));
        assertEquals(Build.VERSION.RELEASE, util.osVersion());
        assertEquals("android", util.osType());
        // ANDROID_ID is written before the session is created, and deviceKey then reports that
        // value; deviceModel is compared ignoring case.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        session(false);
        assertEquals("a1b2", util.deviceKey());
    }

    @Test
    public void gmc2ModuleAnswersThePlatformConstants() throws Exception {
        session(false);
        // Once a session exists, the ovenUrl constant is the server's /oven URL.
        assertEquals(server.url("/oven"), AppTestSupport.<RCTGMC2ServiceModule>module("GMC2ServiceModule").getGMC2("ovenUrl"));
    }

    @Test
    public void fileModuleKeepsTheCdnFileEncodedAndDropsABadOne() throws Exception {
        RCTFileModule files = module("FileModule");
        // Nothing has been written yet, so loading answers only false.
        assertArrayEquals(new Object[] {false}, call(files::loadCdnFile));
        Object[] written = call(js -> files.writeCdnFile("{\"cdn\":\"http://cdn/1\"}", false, js));
        assertEquals(true, written[0]);
        File file = new File((String) written[1]);
        // The file on disk must not hold the JSON as plain text, yet loading gives back the exact
        // string that was written.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("cdn"));
        assertArrayEquals(new Object[] {true, "{\"cdn\":\"http://cdn/1\"}"}, call(files::loadCdnFile));
        // A second write, of the non-JSON text other, answers false together with the existing
        // file's path.
        assertArrayEquals(new Object[] {false, file.getPath()}, call(js -> files.writeCdnFile("other", false, js)));

        // Overwriting the file with plain text makes the next load answer false with an empty
        // string and delete the file.
        Files.write(file.toPath(), "not encoded".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(new Object[] {false, ""}, call(files::loadCdnFile));
        assertFalse(file.exists());
    }

    @Test
    public void walletPushModuleWorksOnTheInbox() throws Exception {
        RCTPushModule inbox = module("WalletPushModule");
        // Starts from an empty inbox so the counts below see only this test's rows.
        assertEquals(0, call(inbox::deleteAll)[0]);
        PushDatabase db = PushDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
        // PushDatabase takes Kotlin function callbacks, so each lambda returns Unit.INSTANCE after
        // passing its result to the Js callback.
        call(js -> db.insert(new PushMessage("older", null, null), ok -> { js.invoke(ok); return Unit.INSTANCE; }));
        // The pause gives the two rows different times, so getAll, which the assertions read
        // newest first, puts newer at index 0.
        Thread.sleep(10);
        call(js -> db.insert(new PushMessage("newer", "t", "{\"x\":1}"), ok -> { js.invoke(ok); return Unit.INSTANCE; }));

        ReadableArray all = (ReadableArray) call(inbox::getAll)[0];
        assertEquals(2, all.size());
        ReadableMap newest = all.getMap(0);
        assertEquals("newer", newest.getString("message"));
        assertEquals("t", newest.getString("title"));
        int id = newest.getInt("id");
        // get answers 0 and the row's map, and a freshly inserted row is unread.
        Object[] got = call(js -> inbox.get(id, js));
        assertEquals(0, got[0]);
        assertFalse(((ReadableMap) got[1]).getBoolean("isRead"));

        // The row map read back is copied with only isRead set to true and sent whole to update.
        WritableMap read = ReactConverters.toWritableMap(new JSONObject(((ReadableMap) got[1]).toHashMap()).put("isRead", true));
        assertEquals(0, call(js -> inbox.update(read, js))[0]);
        assertTrue(((ReadableMap) call(js -> inbox.get(id, js))[1]).getBoolean("isRead"));
        assertEquals(0, call(js -> inbox.deleteAt(id, js))[0]);
        // After deleteAt, get for that id answers only -1.
        assertArrayEquals(new Object[] {-1}, call(js -> inbox.get(id, js)));
        assertEquals(0, call(inbox::deleteAll)[0]);
        assertEquals(0, ((ReadableArray) call(inbox::getAll)[0]).size());

        // an inbox that an earlier install keeps, at the schema version that PushDatabase declares
        Context app = RuntimeEnvironment.getApplication();
        // The database file is deleted and rebuilt by hand, with the PushMessage table, a
        // master-table row and user version 2, so it is a file that PushDatabase did not create in
        // this run.
        app.deleteDatabase("push-database");
        SQLiteDatabase kept = app.openOrCreateDatabase("push-database", Context.MODE_PRIVATE, null);
        kept.execSQL("CREATE TABLE `PushMessage` (`message` TEXT NOT NULL, `title` TEXT, `extra` TEXT, `isRead` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL)");
        kept.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        kept.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(?, ?)", new Object[] {42, "244d32902281e5827cc6bdfab9275d4f"});
        kept.execSQL("INSERT INTO PushMessage (message,isRead,time) VALUES(?, ?, ?)", new Object[] {"kept", 0, 1});
        kept.setVersion(2);
        kept.close();
        // Clears the cached instance so getInstance opens the hand-built file instead of returning
        // the database opened earlier.
        ReflectionHelpers.setStaticField(PushDatabase.class, "INSTANCE", null);
        PushDatabase reopened = PushDatabase.Companion.getInstance(app);
        Object[] keptMessages = call(js -> reopened.getAll(list -> { js.invoke(list); return Unit.INSTANCE; }));
        // The row inserted by SQL must be readable through PushDatabase, so the existing schema
        // and version were accepted without losing the row.
        assertEquals("kept", ((List<PushMessage>) keptMessages[0]).get(0).getMessage());
    }

    @Test
    public void pushNotificationModuleRegistersAndKeepsItsSettings() throws Exception {
        // POST_NOTIFICATIONS is granted and the session signed in before registering; on failure
        // the message shows the whole result map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        session(true);
        RCTPushNotificationModule push = module("NMGPushNotificationModule");
        Object[] registered = call(push::registerForRemoteNotification);
        assertEquals(((ReadableMap) registered[0]).toHashMap().toString(), 0, code(registered));
        assertTrue(push.isRegistered());
        assertEquals(0, code(call(js -> push.setAllowPushNotification(true, false, true, js))));
        Object[] allowed = call(push::getAllowPushNotification);
        // getAllowPushNotification answers with the three flags at indices 1 to 3, in the order
        // they were set.
        assertArrayEquals(new Object[] {true, false, true}, new Object[] {allowed[1], allowed[2], allowed[3]});

        push.setForegroundPushGame(false);
        assertFalse(push.foregroundPushGame());
        push.gotoPushSetting();
        // The looper is idled so that anything gotoPushSetting posted to it has run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // With notifications enabled the answer is 2; after the shadow NotificationManager
        // disables them, it is 1.
        assertArrayEquals(new Object[] {2}, call(push::isNotificationSettingEnabled));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertArrayEquals(new Object[] {1}, call(push::isNotificationSettingEnabled));
    }

    @Test
    public void sessionModuleCreatesSignsInAndRefusesWhatItCannotDo() throws Exception {
        // With the created flag cleared and no activity launched yet, createSession fails with
        // code 196610 and detail code -100003.
        CoreTestSupport.setSessionCreated(false);
        RCTSessionModule session = module("NMGSessionModule");
        Map<String, Object> noActivity = ((ReadableMap) call(session::createSession)[0]).toHashMap();
        assertEquals(196610, noActivity.get("code"));
        assertEquals(-100003, noActivity.get("detailCode"));

        // After session() launches MainActivity and signs in, the player id and game token are
        // set.
        session(true);
        assertNotNull(session.playerId());
        assertNotNull(session.gameToken());
        ReadableMap params = ReactConverters.toWritableMap(new JSONObject("{\"a\":\"b\"}"));
        String oven = session.makeOvenUrl("https://back", params);
        // The redirect target is percent-encoded as redirect_url, and each params entry follows as
        // its own query pair, here a=b; startsWith leaves room for further pairs.
        assertTrue(oven, oven.startsWith(server.url("/oven") + "?redirect_url=https%3A%2F%2Fback&a=b"));
        // The channel numbers 12 and 7 give different detail codes, -1001 and -1002, in the first
        // callback map.
        assertEquals(-1001, ((ReadableMap) call(js -> session.authenticate("12", js))[0]).getInt("detailCode"));
        assertEquals(-1002, ((ReadableMap) call(js -> session.authenticate("7", js))[0]).getInt("detailCode"));
        // the Google credential names the web client id that the Google plug-in signs in with
        assertEquals("wallet-web.apps.googleusercontent.com", session.credential("29").getString("googleClientId"));
    }

    @Test
    public void facebookModuleSetsUpTheSdk() {
        // Creating the module is all the test does; idling the main looper lets the SDK finish its
        // set-up before it is checked.
        module("FacebookModule");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FacebookSdk.isFullyInitialized());
        assertNotNull(FacebookSdk.getDataProcessingOptions());
    }

    @Test
    public void logModuleSendsGameLogsToTheLogServer() throws Exception {
        session(false);
        RCTLogModule log = module("NMGLogModule");
        // A unique mark lets the poll pick out this test's log from everything the server has
        // received.
        String mark = "mark-" + System.nanoTime();
        log.sendGameLog(101, 3, ReactConverters.toWritableMap(new JSONObject().put("k", mark)));
        CoreTestSupport.until(() -> LogApi.logs(server).toString().contains(mark));
    }
}
