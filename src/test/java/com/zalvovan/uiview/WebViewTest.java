/*
 * Drives the WebView facade end to end in Robolectric against the shared PlatformServer, with a
 * session created and a guest signed in before each test. show registers a listener that records
 * each state change as state plus result code into events, then waits for the first. page pulls
 * the platform WebView out of the latest dialog's frame so its shadow can report loaded URLs,
 * clients and JavaScript interfaces. The tests cover opening and closing, each contents type's URL
 * or failure code, deep links, the JavaScript bridge, link schemes, the chrome client and file
 * upload.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalvovan.session.CoreTestSupport.await;
import static zalvovan.session.CoreTestSupport.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;

import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.contents.SelfCertification;
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface;
import com.zalvovan.webview.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.auth.ActivityManager2;
import app.auth.SessionManager;
import platform.PlatformServer;
import platform.WebApi;
import zalvovan.session.ChannelResult;
import zalvovan.session.CoreTestSupport;
import zalvovan.session.Session;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Game code of the app under test. It appears in deep-link schemes, server paths and expected
     * URLs.
     */
    private static final String GAME = "albevexwallet";
    private final PlatformServer server = PlatformServer.shared();
    /**
     * Listener events as state plus code, in arrival order. show clears the list, so index 0 is
     * always the latest show's first event.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.setSessionCreated(false);
        activity = CoreTestSupport.activity();
        AtomicReference<ChannelResult> created = new AtomicReference<>();
        Session.createSession2(activity, created::set);
        assertEquals(0, await(created).getCode());
        AtomicReference<ChannelResult> signed = new AtomicReference<>();
        Session.getInstance().signIn(signed::set);
        assertEquals(0, await(signed).getCode());
    }

    /** Shows the web view and returns its first event, e.g. "OPENED 0". */
    private String show(WebView webView) throws Exception {
        events.clear();
        // The listener can fire after show returns, so until polls for the first event. Later
        // events such as CLOSED are appended to the same list.
        webView.listener((state, result) -> events.add(state + " " + result.getResultCode())).show();
        until(() -> !events.isEmpty());
        return events.get(0);
    }

    /** The web view of the dialog on top (promotions and the forum add theirs to the frame). */
    private static android.webkit.WebView page() {
        // Child 0 of the frame in the most recent dialog, so with several dialogs open it is the
        // top one that is read.
        ViewGroup frame = ShadowDialog.getLatestDialog().findViewById(R.id.nm_webview_webview_frame);
        return (android.webkit.WebView) frame.getChildAt(0);
    }

    /**
     * Builds the expected failure event from the negated sum contentsCode * 10000 + 1000 + code.
     * For example, failed(0, 3) gives FAILED -1003 and failed(1, 6) gives FAILED -11006.
     */
    private static String failed(int contentsCode, int code) {
        return "FAILED " + -(contentsCode * 10000 + 1000 + code);
    }

    @Test
    public void showOpensTheUrlAndCloseClosesIt() throws Exception {
        String url = server.url("/gameguide/page");
        assertEquals("OPENED 0", show(WebView.contents(url)));
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());

        // close works through the main looper, so idling lets the CLOSED event and the dismissal
        // happen before they are checked.
        WebView.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CLOSED 0", events.get(events.size() - 1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a user close, by the back button or the close button, reports CLOSED 0 as well
        show(WebView.contents(url));
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("CLOSED 0", events.get(events.size() - 1));
        show(WebView.contents(url));
        ShadowDialog.getLatestDialog().findViewById(R.id.nm_webview_close).performClick();
        assertEquals("CLOSED 0", events.get(events.size() - 1));

        // With no current activity held, showing fails with -1003 (contents code 0, code 3)
        // instead of opening.
        ActivityManager2.getInstance().setActivity(null);
        assertEquals(failed(0, 3), show(WebView.contents(url)));
    }

    @Test
    public void eachContentsOpensItsServedUrlOrRefusesWithItsCode() throws Exception {
        String player = SessionManager.getInstance().getPlayerId();
        // A served promotion with seq 7, which the Event row expects in its page path. It is
        // copied into a ConcurrentHashMap because Map.of returns an immutable map.
        WebApi.promotions(server, GAME).add(new ConcurrentHashMap<>(Map.of("seq", 7, "location", 2, "priority", 1,
                "exposureType", "PID", "type", "HTML", "todayEnable", false)));
        // Gives the forum an official cafe id, so Forum.Official resolves to the forum page for
        // c1.
        WebApi.forum(server, GAME).put("officialCafeId", "c1");
        // Each row pairs a contents with one of three expectations: the URL prefix it must load, a
        // FAILED event built by failed, or null when only the OPENED event can be checked.
        Object[][] table = {
                {new Notice.InGame(), server.url("/notice/" + GAME + "/list")},
                {new Notice.Intro(), failed(1, 6)}, // not yet past the skip count
                {new Promotion.Event(), server.url("/promotion/page/7")},
                {new Promotion.Etc(), failed(9, WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION)},
                {new CustomerSupport.Faq(), server.url("/consult?urlparam=faq&gameCode=" + GAME + "&consultType=SDTY0003&consultUserPinId=" + player)},
                {new GameGuide("m7"), server.url("/gameguide/" + GAME + "#cont/m7")},
                {new Coupon(), server.url("/coupon/coupon/events")},
                {new Forum.Official(), server.url("/oven?redirect_url=" + Uri.encode(server.url("/forum/web/c1")) + "&callType=0")},
                {new ChannelConnect.Link(), server.url("/channelconnect/channelreward?gameCode=" + GAME + "&playerId=" + player)},
                {new ChannelConnect.Guest(), failed(5, WebViewResult.RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED)},
                {new SelfCertification(), null}, // posted: no loaded url to read
        };
        for (Object[] row : table) {
            String expected = (String) row[1];
            String event = show(WebView.contents((Contents) row[0]));
            // A refused contents opens nothing, so there is no page to read and no dialog to
            // close; the loop moves on to the next row.
            if (expected != null && expected.startsWith("FAILED")) {
                assertEquals(row[0].getClass().getName(), expected, event);
                continue;
            }
            assertEquals(row[0].getClass().getName(), "OPENED 0", event);
            if (expected != null) {
                String loaded = shadowOf(page()).getLastLoadedUrl();
                // startsWith is used because the loaded URL may carry more parameters after the
                // expected prefix. The message shows both URLs for a failing row.
                assertTrue(loaded + " from " + expected, loaded.startsWith(expected));
            }
            // Closing and idling here means each row starts with no web view open.
            WebView.close();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void selfCertificationAnswersItsFailurePageAsFailedAndAUserCloseAsCanceled() throws Exception {
        show(WebView.contents(new SelfCertification()));
        // Simulates the page navigating to the server's failure path, which the client turns into
        // a close.
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), server.url("/catchMobileSelfAuthError"));
        until(() -> events.get(events.size() - 1).startsWith("CLOSED"));
        // The close event carries the failure code in the same form as failed, -(60000 + 1000 +
        // code), but with CLOSED as the state.
        assertEquals(failed(6, WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED).replace("FAILED", "CLOSED"), events.get(events.size() - 1));

        show(WebView.contents(new SelfCertification()));
        // For self certification a back press is a cancel, reported with the canceled code rather
        // than CLOSED 0.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(failed(6, WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED).replace("FAILED", "CLOSED"), events.get(events.size() - 1));
    }

    @Test
    public void kitDeepLinkShowsNotice() throws Exception {
        // A VIEW intent using the app's nm-plus-game-code scheme, handed over as a new intent. The
        // notice host opens the in-game notice list, as the assertion below shows.
        ActivityManager2.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nm" + GAME + "://notice/show?location=10002")));
        // The dialog appears asynchronously, so this waits both for a WebViewDialog and for its
        // page to have loaded a URL.
        until(() -> ShadowDialog.getLatestDialog() instanceof com.zalvovan.uiview.internal.WebViewDialog
                && shadowOf(page()).getLastLoadedUrl() != null);
        assertEquals(server.url("/notice/" + GAME + "/list"), shadowOf(page()).getLastLoadedUrl());
        WebView.close();
    }

    @Test
    public void commonWebViewDeepLinkLoadsItsUrlAsGiven() throws Exception {
        // The URL contains an encoded plus and is encoded again inside the deep link. The
        // assertion shows it is decoded exactly once, so the %2B survives.
        String url = server.url("/gameguide/page?q=a%2Bb");
        ActivityManager2.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nm" + GAME + "://commonwebview/show?url=" + Uri.encode(url))));
        until(() -> ShadowDialog.getLatestDialog() instanceof com.zalvovan.uiview.internal.WebViewDialog
                && shadowOf(page()).getLastLoadedUrl() != null);
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());
        WebView.close();
    }

    @Test
    public void pageBridgeAnswersClientValuesAndSdkValuesOnlyToKitDomains() throws Exception {
        // addData supplies a client value that the page can fetch by name through the bridge.
        show(WebView.contents(server.url("/gameguide/bridge")).config(new WebViewConfig().addData("nick", "Kim")));
        android.webkit.WebView page = page();
        // The bridge is registered under the name native. postMessage takes JSON naming a method,
        // its params and a callback, and the answer arrives as an evaluated call to that callback.
        NMJavascriptInterface bridge = (NMJavascriptInterface) shadowOf(page).getJavascriptInterface("native");
        bridge.postMessage("{\"method\":\"getClientValue\",\"param\":[\"nick\"],\"callback\":\"onValue\"}");
        until(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onValue("));
        // The answer is a JSON string inside the JavaScript call, which is why the quotes around
        // result and nick are escaped.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\\\"result\\\":{\\\"nick\\\":\\\"Kim\\\"}"));

        // the game token goes to the kit's own page, and not to a page the user followed a link to
        String token = SessionManager.getInstance().getGameToken();
        bridge.postMessage("{\"method\":\"getSDKValue\",\"param\":[\"gameToken\"],\"callback\":\"onKit\"}");
        until(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onKit("));
        assertTrue(token.length() > 0 && shadowOf(page).getLastEvaluatedJavascript().contains(token));
        // loadUrl changes the page's current URL to a host outside the kit's server, and the same
        // request must then leave the token out.
        page.loadUrl("https://example.test/x");
        bridge.postMessage("{\"method\":\"getSDKValue\",\"param\":[\"gameToken\"],\"callback\":\"onOther\"}");
        until(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onOther("));
        assertFalse(shadowOf(page).getLastEvaluatedJavascript().contains(token));
        WebView.close();
    }

    @Test
    public void pageLinkSchemesCopyRunAndShow() throws Exception {
        // Gives the game other a store package, so run links for it can resolve to a market URL.
        WebApi.game(server, "other").put("googlePackage", "com.other.game");
        show(WebView.contents(server.url("/gameguide/links")));
        android.webkit.WebView page = page();
        WebViewClient client = shadowOf(page).getWebViewClient();

        // The copy command is reported as handled, and its text lands on the clipboard.
        assertTrue(client.shouldOverrideUrlLoading(page, "nm" + GAME + "://nmwebview/copy?text=hi"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // show opens the decoded URL through a started activity. run, with the game not installed,
        // opens the market page of the looked-up package.
        assertTrue(client.shouldOverrideUrlLoading(page, "nm" + GAME + "://nmwebview/show?url=" + Uri.encode("https://example.test/x")));
        assertEquals("https://example.test/x", nextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(page, "nm" + GAME + "://nmwebview/run?gamecode=other"));
        assertEquals("market://details?id=com.other.game", nextStartedActivity().getDataString());
        WebView.close();

        // a notice's own run:// link (game code, then an empty packageName) looks the game up too
        show(WebView.contents(new Notice.InGame()));
        assertTrue(shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "run://other?packageName="));
        assertEquals("market://details?id=com.other.game", nextStartedActivity().getDataString());
        // and so does one without a packageName
        assertTrue(shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "run://other?x=1"));
        assertEquals("market://details?id=com.other.game", nextStartedActivity().getDataString());
        WebView.close();

        // an installed game is asked for first: Start runs it, and Back on the next ask runs nothing
        ComponentName game = new ComponentName("com.other.game", "com.other.game.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        show(WebView.contents(server.url("/gameguide/links")));
        android.webkit.WebView links = page();
        String run = "nm" + GAME + "://nmwebview/run?gamecode=other";
        assertTrue(shadowOf(links).getWebViewClient().shouldOverrideUrlLoading(links, run));
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button) != null);
        // The right button starts the game's launcher component.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
        assertEquals(game, nextStartedActivity().getComponent());
        assertTrue(shadowOf(links).getWebViewClient().shouldOverrideUrlLoading(links, run));
        until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button) != null);
        // Back on the second prompt dismisses it, and after idling no activity has been started.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        WebView.close();
    }

    private Intent nextStartedActivity() throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        // updateAndGet keeps the first non-null intent it finds. An intent already taken from the
        // shadow's queue is therefore not lost while until retries.
        until(() -> next.updateAndGet(intent -> intent != null ? intent : shadowOf(activity).getNextStartedActivity()) != null);
        return next.get();
    }

    @Test
    public void chromeClientShowsAlertsAndOpensWindowsInPlace() throws Exception {
        show(WebView.contents(server.url("/gameguide/chrome")));
        android.webkit.WebView page = page();
        List<Boolean> answers = new ArrayList<>();
        // The JsResult receiver records whether the alert was confirmed. Pressing the positive
        // button once leaves answers as a single true.
        JsResult result = new JsResult(done -> answers.add(done.getResult()));
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(), "hello", result));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), answers);

        android.webkit.WebView.WebViewTransport transport = page.new WebViewTransport();
        // Calls onCreateWindow as the platform would, with a message whose obj is the transport.
        // The chrome client puts a popup web view into that transport.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        android.webkit.WebView popup = transport.getWebView();
        // When the popup starts loading, the original page loads that URL instead, which is how
        // the window opens in place.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, server.url("/gameguide/popup"), null);
        assertEquals(server.url("/gameguide/popup"), shadowOf(page).getLastLoadedUrl());
        WebView.close();
    }

    @Test
    public void fileUploaderUploadsThePickedFileAndAnswersThePage() throws Exception {
        // Maps the png extension to image/png so the picked file's type can be resolved.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // Registers PickedFiles under the authority that the picked URI below uses.
        Robolectric.setupContentProvider(PickedFiles.class, "com.zalvovan.uiview.test");
        show(WebView.contents(server.url("/gameguide/upload")));
        android.webkit.WebView page = page();
        ((FileUploader) shadowOf(page).getJavascriptInterface("FileUploader")).openFileChooser(server.url("/webview/upload"),
                "{\"owner\":\"p1\",\"nick\":\"김\"}", "{\"extensions\":[\"png\"],\"maxSize\":1000}", "onUploaded");
        // openFileChooser starts a picker for a result. Its request code is read so the result can
        // be routed back through ActivityManager2.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // Returns the picked content URI as the chooser would, which starts the upload.
        ActivityManager2.getInstance().onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.zalvovan.uiview.test/pic.png")));
        // The page is answered by loading a javascript URL that calls onUploaded with the HTTP
        // status and the server's JSON response.
        until(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:onUploaded("));
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("\"200\", \"{\\\"resultCode\\\":0"));
        Map<String, Object> upload = WebApi.uploads(server).get(WebApi.uploads(server).size() - 1);
        assertEquals("pic.png", upload.get("name"));
        // The form fields arrive as given, including the non-ASCII value.
        assertEquals(Map.of("owner", "p1", "nick", "김"), upload.get("fields"));
        WebView.close();
    }

    /** A picked file: one 3-byte png. */
    public static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A MatrixCursor row must be as long as its column list, so the caller's projection
            // needs exactly three columns. They receive the name, the size 3 and the mime type, in
            // that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"pic.png", 3, "image/png"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open creates a new temporary file holding the 3 bytes that query reports as
                // the size.
                File file = File.createTempFile("pic", ".png");
                Files.write(file.toPath(), new byte[] {1, 2, 3});
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // openFile may only throw FileNotFoundException, so any other failure is wrapped
                // in an unchecked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The provider only serves reads: writes store nothing and report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
