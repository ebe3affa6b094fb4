package io.albevex.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.react.ReactApplication;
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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import platform.PlatformServer;

/**
 * The start (README "Start"), run by start.sh; not part of the test suite. Boots the app under
 * Robolectric as Android does (MainApplication, then MainActivity created and resumed), starts the
 * platform server stand-in and plays JS: each line of the file -Dwallet.calls names is
 * <pre>
 *   Module.method [args]     a @ReactMethod of the module BridgePackage made; Callbacks are supplied
 *   &#64;fcm {data}               an FCM data message, delivered to WalletFcmService
 *   &#64;intent action {extras}   a new intent to MainActivity
 *   &#64;detect code "desc"       a report from the security module
 * </pre>
 * and prints as JSON each return value, each callback's arguments, and what the host then shows
 * (activities started, notifications posted, dialogs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TargetSdkShadow.class)
public class WalletStart {
    private static final long WAIT_MS = Long.getLong("wallet.wait", 10000);

    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
    private final Set<Object> shown = new HashSet<>();
    private PrintStream out = System.out;

    @Test
    public void start() throws Exception {
        if (System.getProperty("wallet.out") != null) {
            out = new PrintStream(new FileOutputStream(System.getProperty("wallet.out")), true, "UTF-8");
        }
        out.println("# platform server " + PlatformServer.shared().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> activity = AppTestSupport.launch();
        settle(0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("wallet.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println(line);
            String[] head = line.split("\\s+", 2);
            try {
                List<Object> args = values(head.length > 1 ? head[1] : "");
                switch (head[0]) {
                    case "@fcm":
                        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT");
                        JSONObject message = (JSONObject) args.get(0);
                        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            delivery.putExtra(key, message.get(key).toString());
                        }
                        WalletFcmService service = Robolectric.buildService(WalletFcmService.class, delivery)
                                .create().startCommand(0, 1).get();
                        for (long end = System.currentTimeMillis() + WAIT_MS;
                             !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
                            settle(0);
                        }
                        break;
                    case "@intent":
                        Intent intent = new Intent((String) args.get(0));
                        JSONObject extras = args.size() > 1 ? (JSONObject) args.get(1) : new JSONObject();
                        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            intent.putExtra(key, extras.getString(key));
                        }
                        activity.newIntent(intent);
                        settle(0);
                        break;
                    case "@detect":
                        Nmss4WalletHost.report((Integer) args.get(0), (String) args.get(1));
                        settle(0);
                        break;
                    default:
                        call(head[0], args.isEmpty() ? new JSONArray() : (JSONArray) args.get(0));
                }
            } catch (Throwable e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                out.println("  ! " + cause);
            }
            report(app, activity.get());
        }
    }

    private void call(String name, JSONArray json) throws Exception {
        String[] parts = name.split("\\.");
        NativeModule module = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getNativeModule(parts[0]);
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
            callbacks.clear();
            Object result = method.invoke(module, args);
            if (method.getReturnType() != void.class) {
                out.println("  = " + toJson(new Object[]{result}).replaceAll("^\\[|]$", ""));
            }
            settle(callbackCount);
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

    /** Runs the main looper (its clock moving on) and the background work until the callbacks are in. */
    private void settle(int callbackCount) throws InterruptedException {
        long end = System.currentTimeMillis() + (callbackCount > 0 ? WAIT_MS : 300);
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            quiet = callbacks.size() >= callbackCount ? quiet + 1 : 0;
        }
        synchronized (callbacks) {
            callbacks.forEach(out::println);
            if (callbacks.size() < callbackCount) {
                out.println("  (a callback was not called within " + WAIT_MS + " ms)");
            }
            callbacks.clear();
        }
    }

    /** What the host shows after a line: activities started, notifications posted, dialogs. */
    private void report(Application app, MainActivity activity) throws Exception {
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            Map<String, Object> intent = new HashMap<>();
            intent.put("action", started.getAction());
            intent.put("data", started.getDataString());
            intent.put("component", started.getComponent() == null ? null : started.getComponent().getClassName());
            out.println("  started " + new JSONObject(intent).toString().replace("\\/", "/"));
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
