package io.albevex.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.zalvovan.nmss4wallet.Nmss4WalletHost;

import io.albevex.wallet.bridge.ReactConverters;
import io.albevex.wallet.push.WalletFcmService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platform.CoreApi;
import platform.PlatformServer;
import zalvovan.session.CoreTestSupport;

/**
 * The start (README "Start"), run by start.sh; not part of the test suite. Boots the app under
 * Robolectric as Android does (MainApplication, the manifest's providers, then MainActivity created
 * and resumed, on an online network), starts the platform server stand-in and plays JS and the host:
 * each line of the file -Dwallet.calls names is
 * <pre>
 *   Module.method [args]       a @ReactMethod of the module BridgePackage made; Callbacks are supplied
 *   &#64;fcm {data}                 an FCM data message, delivered to WalletFcmService
 *   &#64;intent action [uri] {extras}  a new intent to MainActivity
 *   &#64;detect code "desc"         a report from the security module
 *   &#64;result code {extras}       the answer of the activity last started for result
 *   &#64;page {fields}              the user submits the form of the shown web view's page
 *   &#64;link url                   the user taps a link in the shown web view
 *   &#64;constant key value         the stand-in serves the constant (a JSON value)
 *   &#64;received path              what the stand-in received under the path
 * </pre>
 * and prints as JSON each return value, each callback's arguments, and what the host then shows
 * (activities started, notifications posted, dialogs, web views).
 */
@RunWith(RobolectricTestRunner.class)
public class WalletStart {
    private static final long WAIT_MS = Long.getLong("wallet.wait", 10000);

    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
    private final Set<Object> shown = new HashSet<>();
    private Map<WebView, String> shownWebViews = new LinkedHashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private ShadowActivity.IntentForResult forResult;
    private int awaited;
    private PrintStream out = System.out;
    private Application app;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Test
    public void start() throws Exception {
        if (System.getProperty("wallet.out") != null) {
            out = new PrintStream(new FileOutputStream(System.getProperty("wallet.out")), true, "UTF-8");
        }
        PlatformServer server = PlatformServer.shared();
        out.println("# platform server " + server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // an online device: its active network is connected and validated
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // the process starts: Android creates the manifest's providers
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        controller = AppTestSupport.launch();
        activity = controller.get();
        settle(false);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("wallet.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println(line);
            String[] head = line.split("\\s+", 2);
            String rest = head.length > 1 ? head[1] : "";
            try {
                switch (head[0]) {
                    case "@fcm":
                        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT");
                        JSONObject message = (JSONObject) values(rest).get(0);
                        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            delivery.putExtra(key, message.get(key).toString());
                        }
                        WalletFcmService service = Robolectric.buildService(WalletFcmService.class, delivery)
                                .create().startCommand(0, 1).get();
                        for (long end = System.currentTimeMillis() + WAIT_MS;
                             !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
                            settle(false);
                        }
                        break;
                    case "@intent":
                        int brace = rest.indexOf('{');
                        String[] words = (brace < 0 ? rest : rest.substring(0, brace)).trim().split("\\s+");
                        Intent intent = new Intent(words[0]);
                        if (words.length > 1) {
                            intent.setData(Uri.parse(words[1].replace("\"", "")));
                        }
                        JSONObject extras = brace < 0 ? new JSONObject() : new JSONObject(rest.substring(brace));
                        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            intent.putExtra(key, extras.getString(key));
                        }
                        controller.newIntent(intent);
                        settle(true);
                        break;
                    case "@detect":
                        List<Object> report = values(rest);
                        Nmss4WalletHost.report((Integer) report.get(0), (String) report.get(1));
                        settle(false);
                        break;
                    case "@result":
                        List<Object> result = values(rest);
                        answer((Integer) result.get(0), result.size() > 1 ? (JSONObject) result.get(1) : new JSONObject());
                        settle(true);
                        break;
                    case "@page":
                        submit(webView(), rest.isEmpty() ? new JSONObject() : new JSONObject(rest));
                        settle(true);
                        break;
                    case "@link":
                        navigate(webView(), rest.replace("\"", ""));
                        settle(true);
                        break;
                    case "@constant":
                        List<Object> constant = values(rest);
                        String key = constant.get(0).toString();
                        String value = constant.get(1).toString();
                        CoreApi.defaultConstants(server).put(key, value);
                        PlatformServer.<Map<String, String>>child(server.area("core"), "constants").values()
                                .forEach(live -> live.put(key, value));
                        break;
                    case "@received":
                        for (long end = System.currentTimeMillis() + WAIT_MS;
                             received(server, rest).isEmpty() && System.currentTimeMillis() < end; ) {
                            settle(false);
                        }
                        List<Map<String, Object>> requests = received(server, rest);
                        for (Map<String, Object> request : requests) {
                            out.println("  received " + request.get("method") + " " + request.get("path") + " "
                                    + request.get("status") + " " + String.valueOf(request.get("body")).trim().replace("\n", "\n    "));
                        }
                        if (requests.isEmpty()) {
                            out.println("  (nothing received under " + rest + " within " + WAIT_MS + " ms)");
                        }
                        break;
                    default:
                        call(head[0], rest.isEmpty() ? new JSONArray() : (JSONArray) values(rest).get(0));
                }
            } catch (Throwable e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                out.println("  ! " + cause);
            }
            report();
        }
    }

    private void call(String name, JSONArray json) throws Exception {
        String[] parts = name.split("\\.");
        NativeModule module = AppTestSupport.module(parts[0]);
        if (module == null) {
            throw new IllegalArgumentException("no module " + parts[0]);
        }
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int callbackCount = 0;
            for (Class<?> type : types) {
                callbackCount += type == Callback.class ? 1 : 0;
            }
            if (!method.getName().equals(parts[1]) || method.getAnnotation(ReactMethod.class) == null
                    || types.length - callbackCount != json.length()) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0, j = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    String label = "  cb" + (i - j);
                    args[i] = (Callback) values -> callbacks.add(label + " " + toJson(values));
                } else {
                    args[i] = arg(json.get(j++), types[i]);
                }
            }
            Object result = method.invoke(module, args);
            if (method.getReturnType() != void.class) {
                out.println("  = " + toJson(new Object[]{result}).replaceAll("^\\[|]$", ""));
            }
            awaited += callbackCount;
            settle(false);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + name + " with " + json.length() + " arguments");
    }

    private static Object arg(Object value, Class<?> type) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        } else if (type == int.class) {
            return ((Number) value).intValue();
        } else if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == ReadableMap.class) {
            return ReactConverters.toWritableMap((JSONObject) value);
        } else if (type == ReadableArray.class) {
            return ReactConverters.toWritableArray((JSONArray) value);
        }
        return value;
    }

    /**
     * Runs the main looper (its clock moving on) and the background work until what the line awaits
     * has settled: after a call, its callbacks, or the host showing something new (an activity
     * started, a dialog or web view: the app waits on another app or the user); after a host event
     * (wait), the callbacks still awaited or, with none, the host showing something new.
     */
    private void settle(boolean wait) throws InterruptedException {
        String before = host();
        String last = before;
        long end = System.currentTimeMillis() + (wait || awaited > 0 ? WAIT_MS : 300);
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            route();
            String now = host();
            boolean in = callbacks.size() >= awaited;
            boolean moved = !now.equals(before);
            boolean done = awaited > 0 ? in || !wait && moved : !wait || moved;
            quiet = done && now.equals(last) ? quiet + 1 : 0;
            last = now;
        }
        synchronized (callbacks) {
            callbacks.forEach(out::println);
            awaited = Math.max(0, awaited - callbacks.size());
            if (awaited > 0 && System.currentTimeMillis() >= end) {
                out.println("  (a callback was not called within " + WAIT_MS + " ms)");
                awaited = 0;
            } else if (awaited > 0) {
                out.println("  (no callback yet: the app waits on the host)");
            }
            callbacks.clear();
        }
    }

    /** Android delivers each activity started with an intent that resolves to MainActivity (singleTask) to it, as a new intent. */
    private void route() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (target != null && target.activityInfo.name.equals(MainActivity.class.getName())) {
                controller.newIntent(intent);
            }
        }
    }

    /** What the host shows, in short: the activities started, the dialogs, the web views and their URLs. */
    private String host() {
        return started.size() + " " + activity.getSupportFragmentManager().getFragments().size()
                + " " + ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() + " " + webViews();
    }

    /** What the host shows after a line: activities started, notifications posted, dialogs, web views. */
    private void report() throws Exception {
        route();
        for (Intent intent : started) {
            Map<String, Object> shownIntent = new HashMap<>();
            shownIntent.put("action", intent.getAction());
            shownIntent.put("data", intent.getDataString());
            shownIntent.put("component", intent.getComponent() == null ? null : intent.getComponent().getClassName());
            out.println("  started " + new JSONObject(shownIntent).toString().replace("\\/", "/"));
        }
        started.clear();
        for (ShadowActivity.IntentForResult request; (request = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            forResult = request;
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (shown.add(notification)) {
                Map<String, Object> shownNotification = new HashMap<>();
                shownNotification.put("id", posted.getId());
                shownNotification.put("channel", notification.getChannelId());
                shownNotification.put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
                shownNotification.put("text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
                out.println("  notification " + new JSONObject(shownNotification));
            }
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && shown.add(fragment)) {
                out.println("  dialog {\"class\":\"" + fragment.getClass().getSimpleName()
                        + "\",\"cancelable\":" + ((DialogFragment) fragment).isCancelable() + "}");
            }
        }
        Map<WebView, String> now = webViews();
        for (Map.Entry<WebView, String> webView : now.entrySet()) {
            if (!webView.getValue().equals(shownWebViews.get(webView.getKey()))) {
                out.println("  webview " + new JSONObject(Map.of("url", webView.getValue())).toString().replace("\\/", "/"));
            }
        }
        for (Map.Entry<WebView, String> webView : shownWebViews.entrySet()) {
            if (!now.containsKey(webView.getKey())) {
                out.println("  webview closed " + new JSONObject(Map.of("url", webView.getValue())).toString().replace("\\/", "/"));
            }
        }
        shownWebViews = now;
    }

    /** The web views that the activity and its showing dialogs hold, with the URL each loaded last; the top one last. */
    private Map<WebView, String> webViews() {
        Map<WebView, String> found = new LinkedHashMap<>();
        find(activity.getWindow().getDecorView(), found);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                find(dialog.getWindow().getDecorView(), found);
            }
        }
        return found;
    }

    private void find(View view, Map<WebView, String> found) {
        String url = view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
        if (url != null) { // a script the app runs in the page (javascript:) leaves the page where it is
            found.put((WebView) view, url.startsWith("javascript:") ? shownWebViews.getOrDefault(view, url) : url);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The web view on top, that the user sees. */
    private WebView webView() {
        List<WebView> found = new ArrayList<>(webViews().keySet());
        if (found.isEmpty()) {
            throw new IllegalStateException("no web view is shown");
        }
        return found.get(found.size() - 1);
    }

    /**
     * The other app answers the activity last started for result, and Android delivers the result
     * to MainActivity. Given a user, the app plays its sign-in first: the Facebook app signs the user
     * in to the app that asked (its client_id) at Facebook's servers and answers with the token it
     * got; Play services answers with the account and its id token (a JWT naming it; unsigned here).
     */
    private void answer(int resultCode, JSONObject extras) throws Exception {
        if (forResult == null) {
            throw new IllegalStateException("no activity was started for result");
        }
        Intent request = forResult.intent;
        forResult = null;
        String user = (String) extras.remove("user");
        if (user != null && request.getComponent() != null && request.getComponent().getPackageName().equals("com.facebook.katana")) {
            JSONObject login = new JSONObject(http(PlatformServer.shared().url("/v16.0/oauth/access_token"), "POST",
                    "client_id=" + request.getStringExtra("client_id") + "&user=" + URLEncoder.encode(user, "UTF-8"))[1]);
            extras.put("access_token", login.get("access_token")).put("user_id", login.get("user_id")).put("expires_in", login.get("expires_in"));
        } else if (user != null && "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(request.getAction())) {
            extras.put("googleSignInAccount", new JSONObject().put("id", user).put("idToken", CoreTestSupport.googleIdToken(user)));
        }
        shadowOf(activity).receiveResult(request, resultCode, extras.length() == 0 ? null : new Intent().putExtras(bundle(extras)));
    }

    private static Bundle bundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, bundle((JSONObject) value));
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    /**
     * The user fills in the form of the page that the web view loaded and submits it, as the browser
     * sends it (its inputs with their values, the given fields in place or added); the web view then
     * goes where the reply sends it (a redirect), or to the form's target.
     */
    private void submit(WebView webView, JSONObject fields) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        Matcher form = Pattern.compile("(?is)<form([^>]*)>(.*?)</form>").matcher(http(url, "GET", null)[1]);
        if (!form.find()) {
            throw new IllegalStateException("no form on " + url);
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Matcher input = Pattern.compile("(?is)<input([^>]*)>").matcher(form.group(2)); input.find(); ) {
            if (!attribute(input.group(1), "name").isEmpty()) {
                values.put(attribute(input.group(1), "name"), attribute(input.group(1), "value"));
            }
        }
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, fields.get(key).toString());
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(value.getValue(), "UTF-8"));
        }
        String action = URI.create(url).resolve(attribute(form.group(1), "action")).toString();
        boolean post = "post".equalsIgnoreCase(attribute(form.group(1), "method"));
        String target = post ? action : action.replaceAll("\\?.*", "") + "?" + query;
        String[] reply = http(target, post ? "POST" : "GET", post ? query.toString() : null);
        navigate(webView, reply[0] != null ? URI.create(target).resolve(reply[0]).toString() : target);
    }

    private static String attribute(String tag, String name) {
        Matcher value = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        return value.find() ? value.group(1) : "";
    }

    /** A navigation of the web view, as a tap or a redirect makes it: its client may take the URL, else it loads it. */
    private static void navigate(WebView webView, String url) {
        if (shadowOf(webView).getWebViewClient() == null || !shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
    }

    /** An HTTP request as the browser (or another app) sends it: {redirect Location or null, body}. */
    private static String[] http(String url, String method, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream body = connection.getOutputStream()) {
                body.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        String location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
        return new String[] {location, new String((status < 400 ? connection.getInputStream() : connection.getErrorStream())
                .readAllBytes(), StandardCharsets.UTF_8)};
    }

    /** The requests under the path that the stand-in received with a body. */
    private static List<Map<String, Object>> received(PlatformServer server, String path) {
        List<Map<String, Object>> requests = server.requests(path);
        requests.removeIf(request -> request.get("body") == null || request.get("body").toString().isEmpty());
        return requests;
    }

    private static List<Object> values(String text) throws Exception {
        List<Object> values = new ArrayList<>();
        JSONTokener tokener = new JSONTokener(text);
        while (tokener.more()) {
            values.add(tokener.nextValue());
        }
        return values;
    }

    private static String toJson(Object[] values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            if (value instanceof ReadableMap) {
                array.put(new JSONObject(((ReadableMap) value).toHashMap()));
            } else if (value instanceof ReadableArray) {
                array.put(new JSONArray(((ReadableArray) value).toArrayList()));
            } else {
                array.put(value == null ? JSONObject.NULL : value);
            }
        }
        return array.toString().replace("\\/", "/");
    }
}
