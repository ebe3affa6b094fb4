/*
 * Plays each channel's sign-in through Session end to end against the PlatformServer.
 * Session.connectToChannel or an authenticate call starts the channel, and signInAs then answers
 * either as the other app, with an activity result for Google and Facebook, or as the page, with a
 * form post from the SDK's web view for the Twitter and Apple channels. setUp gives every test a
 * fresh activity and a created, reset, signed-in session, so each link applies to that session's
 * player. The tests compare what Session reports with the server's player, channel and token
 * records, including the options offered when a channel account is already linked to another
 * player.
 */
package zalvovan.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalvovan.session.CoreTestSupport.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.device.ChannelIdProvider;
import com.zalvovan.signinwithapple.SiwaDataManager;
import platform.CoreApi;
import platform.PlatformServer;

/** The channel jobs through Session, each channel's sign-in played as its user (the other app, or the page) would. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSignInTest {
    private final PlatformServer server = PlatformServer.shared();
    private Activity activity;
    private Session session;

    @Before
    public void setUp() throws Exception {
        // Cleared so that createSession2 below creates the session for this test's new activity.
        CoreTestSupport.setSessionCreated(false);
        // the Apple plug-in's store keeps the context it first got; each test has a new app
        for (String field : new String[] {"instance", "preferences"}) {
            Field cached = SiwaDataManager.class.getDeclaredField(field);
            cached.setAccessible(true);
            // Both static fields are nulled so the store is built again with this test's context.
            cached.set(null, null);
        }
        activity = CoreTestSupport.activity();
        AtomicReference<ChannelResult> created = new AtomicReference<>();
        Session.createSession2(activity, created::set);
        assertEquals(0, await(created).getCode());
        session = Session.getInstance();
        // The session is reset first and then signed in, which gives the test a signed-in player
        // to link channels to.
        session.resetSession();
        signIn();
        FacebookSdk.fullyInitialize(); // as the app's Facebook module does
    }

    private void signIn() throws Exception {
        AtomicReference<ChannelResult> signedIn = new AtomicReference<>();
        session.signIn(signedIn::set);
        assertEquals(0, await(signedIn).getCode());
    }

    /** Session.connectToChannel with the user of that channel signing in as `user`; the callback's result and options. */
    private ChannelResult connect(String channel, String user, List<Session.ChannelConnectOption> options) throws Exception {
        // The callback adds the offered options to the caller's list before setting the result, so
        // the list is filled by the time await returns.
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        session.connectToChannel(channel, (r, list) -> {
            options.addAll(list);
            result.set(r);
        });
        // A null user skips the sign-in, for calls that answer without one.
        if (user != null) {
            signInAs(channel, user);
        }
        return await(result);
    }

    private void signInAs(String channel, String user) throws Exception {
        // Idles first so that the SDK has started the sign-in activity or shown its dialog.
        idle();
        if ("GoogleSignIn".equals(channel)) {
            // Play services answers the sign-in intent
            Bundle account = new Bundle();
            account.putString("id", user);
            account.putString("idToken", CoreTestSupport.googleIdToken(user));
            // The id token is built for this user by CoreTestSupport.
            answer(new Intent().putExtra("googleSignInAccount", account));
        } else if ("Facebook".equals(channel)) {
            // the Facebook app logs the user in to this app and answers
            ShadowActivity.IntentForResult login = shadowOf(activity).peekNextStartedActivityForResult();
            JSONObject token = new JSONObject(http(server.url("/v16.0/oauth/access_token"),
                    "client_id=" + login.intent.getStringExtra("client_id") + "&user=" + user));
            answer(new Intent().putExtra("access_token", token.getString("access_token")).putExtra("user_id", token.getString("user_id")));
        } else {
            // the web view's page: the user fills in the form, and the page's redirect is caught
            WebView webView = webView();
            String url = shadowOf(webView).getLastLoadedUrl();
            String page = http(url, null);
            // Takes the form's action attribute from the page; (?s) lets .* cross newlines, and if
            // no action matches, replaceAll returns the whole page unchanged.
            String action = page.replaceAll("(?s).*action=\"([^\"]*)\".*", "$1");
            String form = "Twitter".equals(channel)
                    ? "oauth_token=" + url.substring(url.indexOf("oauth_token=") + 12) + "&screen_name=" + user
                    : "appleId=" + user;
            String location = http(url.replaceAll("^(https?://[^/]+).*", "$1") + action, form);
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        }
    }

    private void answer(Intent data) {
        // getNext takes the started result-expecting activity off the queue, and its request code
        // is passed back with RESULT_OK so Session routes the data to the waiting channel.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        session.onActivityResult(started.requestCode, Activity.RESULT_OK, data);
    }

    /** The web view of the dialog the SDK shows, once it has loaded its page. */
    private WebView webView() throws Exception {
        // Polls every 5 ms for up to 20 seconds; a web view is returned only once it has loaded a
        // URL, because signInAs reads that URL.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView webView = dialog == null ? null : find(dialog.getWindow().getDecorView());
            if (webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
                return webView;
            }
        }
        throw new AssertionError("no web view");
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Searches depth-first over the children in order, and the first WebView found wins; a
        // view that is not a ViewGroup ends the search there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** GET (form null) or POST a form; the body, or the Location of a redirect. */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 yields its Location; setDoOutput turns the request
        // into a POST with the form as its body.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status == 302) {
            return connection.getHeaderField("Location");
        }
        // Any status other than 302 or 200 fails, with the URL as the message.
        assertEquals(url, 200, status);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> serverChannels(String playerId) {
        // Returns the channel ids that the server keeps for that player, keyed by channel number.
        return (Map<String, String>) CoreApi.players(server).get(playerId).get("channels");
    }

    @Test
    public void connectToChannelLinksEachChannelToTheSignedInPlayer() throws Exception {
        // Each pair is a channel name and the number that the server keys its link under.
        String[][] channels = {{"Twitter", "12"}, {"GoogleSignIn", "29"}, {"Facebook", "1"}, {"SignInWithApple", "26"}};
        for (String[] channel : channels) {
            // nanoTime makes each user unique, so no link already on the server matches it.
            String user = "linked" + channel[1] + System.nanoTime();
            assertEquals(channel[0], 0, connect(channel[0], user, new ArrayList<>()).getCode());
            String channelId = ChannelIdProvider.getChannelId(activity, channel[0]);
            // The channel id stored on the device must equal the one the server linked, and a
            // request to that channel-key path must have been made.
            assertEquals(channel[0], channelId, serverChannels(session.getPlayerID()).get(channel[1]));
            assertFalse(server.requests("/mobileauth/v2/channels/" + channel[1] + "/channelKeys/" + channelId).isEmpty());
        }
    }

    private ChannelResult select(Session.ChannelConnectOption option) throws Exception {
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        session.selectChannelConnectOption(option, result::set);
        return await(result);
    }

    @Test
    public void theOptionsCancelOrMoveTheSessionToTheChannelsPlayer() throws Exception {
        String first = session.getPlayerID();
        String linked = "g1-" + System.nanoTime();
        String other = "g2-" + System.nanoTime();
        assertEquals(0, connect("GoogleSignIn", linked, new ArrayList<>()).getCode());

        // another Google account than the linked one: cancel, or a new player for it
        List<Session.ChannelConnectOption> options = new ArrayList<>();
        // A second Google account, while another one is linked, answers 327683 and offers Cancel
        // as option 0.
        assertEquals(327683, connect("GoogleSignIn", other, options).getCode());
        assertEquals(Session.ConnectOptionType.Cancel, options.get(0).getType());
        // Selecting Cancel answers 0 and leaves the session on the first player.
        assertEquals(0, select(options.get(0)).getCode());
        assertEquals(first, session.getPlayerID());
        idle(); // Google's sign-out answers on the main looper
        assertNull(ChannelIdProvider.getChannelId(activity, "GoogleSignIn"));

        options.clear();
        connect("GoogleSignIn", other, options);
        // Option 1 now creates a player for the other account, which the server links under 29.
        assertEquals(Session.ConnectOptionType.CreateChannelConnection, options.get(1).getType());
        assertEquals(0, select(options.get(1)).getCode());
        String created = session.getPlayerID();
        assertNotEquals(first, created);
        assertEquals(other, serverChannels(created).get("29"));

        // the account linked to the first player: load that player
        options.clear();
        // The account linked to the first player answers 327682, and option 1 carries that
        // player's id to load.
        assertEquals(327682, connect("GoogleSignIn", linked, options).getCode());
        assertEquals(Session.ConnectOptionType.LoadChannelConnection, options.get(1).getType());
        assertEquals(first, options.get(1).getPlayerId());
        assertEquals(0, select(options.get(1)).getCode());
        assertEquals(first, session.getPlayerID());
        // The server's token record must name the first player as well, so the game token now held
        // belongs to that player.
        assertEquals(first, CoreApi.tokens(server).get(session.getGameToken()).get("playerId"));
    }

    @Test
    public void disconnectFromChannelSignsTheChannelOut() throws Exception {
        assertEquals(0, connect("Facebook", "fb" + System.nanoTime(), new ArrayList<>()).getCode());
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        session.disconnectFromChannel("Facebook", result::set);
        assertEquals(0, await(result).getCode());
        // After the disconnect, both the Facebook SDK's token and the channel id on the device are
        // gone.
        assertNull(com.facebook.AccessToken.getCurrentAccessToken());
        assertNull(ChannelIdProvider.getChannelId(activity, "Facebook"));
    }

    @Test
    public void theChannelSignInListenerHearsTheAutoSignInOfALinkedChannel() throws Exception {
        assertEquals(0, connect("SignInWithApple", "apple" + System.nanoTime() + "@example.com", new ArrayList<>()).getCode());
        AtomicReference<String> heard = new AtomicReference<>();
        // The listener is set after linking, and the next signIn must then report the linked
        // channel with code 0.
        session.setChannelSignInListener((result, channel) -> heard.set(result.getCode() + " " + channel));
        signIn();
        assertEquals("0 SignInWithApple", await(heard));
    }

    @Test
    public void authenticateDeliversTheChannelsResult() throws Exception {
        AtomicReference<ChannelResult> google = new AtomicReference<>();
        // GoogleSignIn2 is reached through its INSTANCE and SignInWithApple through a static call,
        // each answering the callback directly.
        GoogleSignIn2.INSTANCE.authenticate(google::set);
        signInAs("GoogleSignIn", "auth" + System.nanoTime());
        assertEquals(0, await(google).getCode());
        assertTrue(GoogleSignIn.getLastSignedInAccount(activity) != null);

        AtomicReference<ChannelResult> apple = new AtomicReference<>();
        SignInWithApple.authenticate(apple::set);
        signInAs("SignInWithApple", "auth" + System.nanoTime() + "@example.com");
        assertEquals(0, await(apple).getCode());

        // a page closed before it answered
        AtomicReference<ChannelResult> closed = new AtomicReference<>();
        SignInWithApple.authenticate(closed::set);
        // Waits for the page to load before closing it, so the close interrupts a started sign-in;
        // the result is 131073, the same code that a cancelled Google result gives below.
        webView();
        com.zalvovan.uiview.WebView.close();
        assertEquals(131073, await(closed).getCode());
    }

    @Test
    public void connectToChannelReportsUnknownChannelsMissingTokensAndCancels() throws Exception {
        // An unknown channel name answers 196611 with no sign-in played.
        assertEquals(196611, connect("Myspace", null, new ArrayList<>()).getCode());

        AtomicReference<ChannelResult> cancelled = new AtomicReference<>();
        session.connectToChannel("GoogleSignIn", (r, list) -> cancelled.set(r));
        idle();
        // A Google result that carries only a status and no account answers 131073.
        answer(new Intent().putExtra("googleSignInStatus", 12501));
        assertEquals(131073, await(cancelled).getCode());

        // After resetSession, connecting the Twitter channel answers 196609 with no sign-in
        // played.
        session.resetSession();
        assertEquals(196609, connect("Twitter", null, new ArrayList<>()).getCode());
    }
}
