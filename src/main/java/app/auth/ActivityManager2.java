/*
 * Keeps two process-wide references, the current activity and the application context, and relays
 * the host activity's callbacks. Each relay method calls every channel plugin from ChannelManager
 * first and then every receiver from ReceiverRegistry, in that order. New intents, including those
 * passed to startIntent, go only to DeepLinkRouter. getContext prefers the activity and falls back
 * to the application context. No method takes a lock, so the two fields rely on volatile for
 * cross-thread visibility.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import app.channel.ChannelPlugin;
import app.kit.Receiver;
import zalvovan.session.Logger2;

/**
 * Holds the application context and the current activity of the host, and passes the activity's
 * lifecycle, results and new intents on to the channel plugins, the registered receivers and
 * DeepLinkRouter.
 */
public class ActivityManager2 {
    private static final String TAG = "o3.a";

    /**
     * Volatile so a value set on one thread, such as the UI thread, is seen by readers on other
     * threads without locking.
     */
    private volatile Activity activity;
    private volatile Context applicationContext;

    private ActivityManager2() {}

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and thread-safely on the first getInstance
     * call.
     */
    private static class InstanceHolder {
        static final ActivityManager2 INSTANCE = new ActivityManager2();
    }

    public static ActivityManager2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Keeps the application context of the given context; later calls replace it.
     */
    public void initialize(Context context) {
        setApplicationContext(context);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns the same field as getActivity.
     */
    public Activity getCurrentActivity() {
        return activity;
    }

    /**
     * A null activity clears it; the application context stays.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            // Refreshes the application context from each non-null activity, so setActivity alone
            // is enough to initialize it.
            setApplicationContext(activity);
        }
    }

    /**
     * The activity when there is one, else the application context.
     */
    public Context getContext() {
        // Reads the volatile field once, so the null check and the return see the same value even
        // if another thread clears it in between.
        Activity current = activity;
        return current != null ? current : applicationContext;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context context) {
        if (context == null) {
            // A null context is ignored, and the previously stored application context stays.
            return;
        }
        Context appContext = context.getApplicationContext();
        // Stores the longer-lived application context instead of the passed activity; if
        // getApplicationContext returns null, the given context itself is kept.
        applicationContext = appContext != null ? appContext : context;
    }

    /**
     * Opens an intent addressed to this app (its own scheme) inside the SDK, as a new intent
     * would be.
     */
    public void startIntent(Intent intent) {
        Logger2.logDebug(TAG, "startIntent : " + intent);
        // Launches nothing; the intent takes the same route as one delivered to onNewIntent.
        onNewIntent(intent);
    }

    // region lifecycle relay
    public void onNewIntent(Intent intent) {
        DeepLinkRouter.getInstance().onNewIntent(intent);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (ChannelPlugin plugin : plugins()) {
            plugin.onConfigurationChanged(newConfig);
        }
        for (Receiver receiver : ReceiverRegistry.getInstance().getReceivers()) {
            receiver.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Forwards the codes unchanged to every plugin and receiver, and each one decides whether the
     * requestCode is its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ChannelPlugin plugin : plugins()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
        for (Receiver receiver : ReceiverRegistry.getInstance().getReceivers()) {
            receiver.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ChannelPlugin plugin : plugins()) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        for (Receiver receiver : ReceiverRegistry.getInstance().getReceivers()) {
            receiver.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        for (ChannelPlugin plugin : plugins()) {
            plugin.onResume();
        }
        for (Receiver receiver : ReceiverRegistry.getInstance().getReceivers()) {
            receiver.onResume();
        }
    }

    public void onPause() {
        for (ChannelPlugin plugin : plugins()) {
            plugin.onPause();
        }
        for (Receiver receiver : ReceiverRegistry.getInstance().getReceivers()) {
            receiver.onPause();
        }
    }

    public void onStop() {
        for (ChannelPlugin plugin : plugins()) {
            plugin.onStop();
        }
        for (Receiver receiver : ReceiverRegistry.getInstance().getReceivers()) {
            receiver.onStop();
        }
    }

    public void onDestroy() {
        for (ChannelPlugin plugin : plugins()) {
            plugin.onDestroy();
        }
        for (Receiver receiver : ReceiverRegistry.getInstance().getReceivers()) {
            receiver.onDestroy();
        }
    }
    // endregion

    private List<ChannelPlugin> plugins() {
        // Builds a fresh list on every call, so channels registered after startup are included, in
        // the order of getChannelNames.
        ChannelManager channelManager = ChannelManager.getInstance();
        List<ChannelPlugin> plugins = new ArrayList<>();
        for (String channelName : channelManager.getChannelNames()) {
            plugins.add(channelManager.getChannel(channelName));
        }
        return plugins;
    }
}
