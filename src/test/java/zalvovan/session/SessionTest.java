/*
 * Tests Session against a shared PlatformServer under Robolectric. Before each test, the static
 * session flag and the auth state are cleared and a fresh activity with the needed permissions is
 * built. createSession and signIn turn the callback APIs into blocking calls: the callback fills
 * an AtomicReference, and await runs the main looper until it is set. The tests check three
 * things: creating a session loads the server's constants, bad or repeated creation is refused
 * with fixed codes, and a guest player survives repeated sign-ins until resetSession.
 */
package zalvovan.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static zalvovan.session.CoreTestSupport.await;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.SessionManager;
import platform.CoreApi;
import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final PlatformServer server = PlatformServer.shared();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Session and SessionManager are singletons that outlive a test in the same JVM, so
        // without this reset a test could start from the previous test's session.
        CoreTestSupport.setSessionCreated(false);
        activity = CoreTestSupport.activity();
    }

    private ChannelResult createSession() throws Exception {
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        // result::set is the callback; await runs the main looper for up to 20 seconds and fails
        // with "no callback" if it was never called.
        Session.createSession2(activity, result::set);
        return await(result);
    }

    private ChannelResult signIn() throws Exception {
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        Session.getInstance().signIn(result::set);
        return await(result);
    }

    @Test
    public void createSessionLoadsThePlatformConstants() throws Exception {
        assertEquals(0, createSession().getCode());
        assertNotNull(Session.getInstance());
        assertEquals(server.url("/auth"), SessionManager.getInstance().getConstant("authUrl"));
    }

    @Test
    public void createSessionRefusesWhatItCannotStart() throws Exception {
        AtomicReference<ChannelResult> noActivity = new AtomicReference<>();
        // The result is read without await, so a null activity must be answered before
        // createSession2 returns.
        Session.createSession2(null, noActivity::set);
        assertEquals(196610, noActivity.get().getCode());

        SdkConfig.setClientId("");
        AtomicReference<ChannelResult> noGameCode = new AtomicReference<>();
        Session.createSession2(activity, noGameCode::set);
        // The client id is put back before the assertion, so a failing assert cannot leave the
        // empty id set for later tests.
        SdkConfig.setClientId(null);
        assertEquals(-100101, noGameCode.get().getDetailCode());

        AtomicReference<ChannelResult> first = new AtomicReference<>();
        AtomicReference<ChannelResult> second = new AtomicReference<>();
        // No looper runs between these two calls, so the second one arrives while the first is
        // still pending and is refused at once, while the first still finishes with 0.
        Session.createSession2(activity, first::set);
        Session.createSession2(activity, second::set);
        assertEquals(196614, second.get().getCode());
        assertEquals(0, await(first).getCode());
    }

    @Test
    public void signInMakesAGuestPlayerThatStaysUntilReset() throws Exception {
        createSession();
        Session session = Session.getInstance();
        assertEquals(0, signIn().getCode());
        String playerId = session.getPlayerID();
        // The server's player record is what the session's fields are checked against, and the
        // game token must map back to the same player.
        Map<String, Object> player = CoreApi.players(server).get(playerId);
        assertEquals(player.get("joinedCountryCode"), session.getJoinedCountryCode());
        assertEquals(playerId, CoreApi.tokens(server).get(session.getGameToken()).get("playerId"));
        assertEquals("KR", session.getCountryCode());

        // A second sign-in keeps the same guest rather than making another one.
        assertEquals(0, signIn().getCode());
        assertEquals(playerId, session.getPlayerID());

        session.resetSession();
        // resetSession already holds a new player id before any sign-in; the following signIn is
        // what makes the server know that id.
        String newPlayerId = session.getPlayerID();
        assertNotEquals(playerId, newPlayerId);
        assertEquals(0, signIn().getCode());
        assertTrue(CoreApi.players(server).containsKey(newPlayerId));
    }
}
