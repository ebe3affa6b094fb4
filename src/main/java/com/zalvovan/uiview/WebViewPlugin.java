/*
 * Bridges the host app's lifecycle and session callbacks to the web-view contents layer. Lifecycle
 * events such as pause, resume, stop, destroy, activity results, permission results and
 * configuration changes are packed into a Bundle. Each Bundle is handed to
 * WebViewBroadcast.sendWithMethodName with the application context of the activity that
 * ActivityManager2 currently reports. Session events are logged and forwarded to
 * Contents.Companion, and initialization, sign-in and updates are also broadcast afterwards. One
 * shared instance is built lazily on the first Companion.getInstance call, and the Companion also
 * sets and reads a static deep-link listener.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.internal.util.WebViewLog;
import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import zalvovan.session.Logger2;
import common.ShowCallback;

import app.auth.ActivityManager2;
import app.auth.SdkConfiguration;
import app.auth.SessionListener;
import app.kit.Receiver;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WebViewPlugin implements Receiver, SessionListener {

	public static final Companion Companion = new Companion(null);
	private static final String TAG = WebViewPlugin.class.getName();

	/**
	 * Holds the shared plugin; InstanceInitializer supplies the constructor call, which runs only
	 * when getValue is first reached through Companion.getInstance.
	 */
	private static final Lazy instanceLazy = LazyKt.lazy(InstanceInitializer.INSTANCE);
	/**
	 * Static, so the listener set through the Companion belongs to the whole process, not to one
	 * plugin object; it starts as null.
	 */
	private static OnWebViewEventListener onDeepLinkListener;

	public WebViewPlugin() {
        // Logs the plugin name and kit version each time an instance is built; through getInstance
        // that happens once.
        Log.i(TAG, "[Plug-in Version] " + "WebView" + " : " + "4.8.0.1.3");
	}

    /**
     * Looks up the current activity on every call instead of caching it, so callbacks use
     * whichever activity ActivityManager2 holds at that moment; the result may be null.
     */
    private final Activity getActivity() {
        ActivityManager2 activityManager = ActivityManager2.getInstance();
        Intrinsics.checkNotNullExpressionValue(activityManager, "ActivityManager.getInstance()");
        return activityManager.getActivity();
    }

    private final Context getAppContext() {
        Activity activity = getActivity();
        // With no current activity this yields null, and the broadcast calls below receive that
        // null context.
        return activity != null ? activity.getApplicationContext() : null;
    }

	/**
	 * Returns true only when the stored kit version differs from 4.8.0.1.3, and it saves 4.8.0.1.3
	 * at the same time. An older stored value or no value gives true once, and the next call gives
	 * false. A null context gives false and writes nothing.
	 */
	private final boolean isNewVersion(Context context) {
        boolean newVersion = false;
        if (context != null) {
            WebViewPreference.Companion companion = WebViewPreference.Companion;
            if (!Intrinsics.areEqual(companion.getKitVersion(context), "4.8.0.1.3")) {
                companion.saveKitVersion(context, "4.8.0.1.3");
                newVersion = true;
            }
        }
		return newVersion;
	}

	public static final WebViewPlugin getInstance() {
		return Companion.getInstance();
	}

    public void close() {
	}

	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Carries the request code, the result code, the result URI as text and the result extras.
		Bundle extras = new Bundle();
		extras.putInt(WebViewBroadcast.getEXTRA_REQUEST_CODE(), requestCode);
		extras.putInt(WebViewBroadcast.getEXTRA_RESULT_CODE(), resultCode);
		String dataKey = WebViewBroadcast.getEXTRA_DATA();
		Uri uri;
		String dataString;
		// Uses an empty string when there is no intent, the intent has no URI, or the text is
		// null, so the data key is set in every case.
		if (data == null || (uri = data.getData()) == null || (dataString = uri.toString()) == null) {
            dataString = "";
        }
		extras.putString(dataKey, dataString);
		// Unlike the data string, this entry is a null Bundle when no intent is given.
		extras.putBundle(WebViewBroadcast.getEXTRA_EXTRAS(), data != null ? data.getExtras() : null);
		WebViewBroadcast.sendWithMethodName(this.getAppContext(), extras);
	}

	@Override
	public void setLocation(int x, int y) {

	}

	@Override
    public void onConfigurationChanged(final Configuration newConfig) {
		Bundle extras = new Bundle();
		// A null configuration is sent as ORIENTATION_UNDEFINED instead of failing.
		extras.putInt(WebViewBroadcast.getEXTRA_ORIENTATION(), newConfig != null ? newConfig.orientation : Configuration.ORIENTATION_UNDEFINED);
		WebViewBroadcast.sendWithMethodName(this.getAppContext(), extras);
	}

	@Override
	public void onCreatedSession() {
		Logger2.logDebug(TAG, "onCreatedSession");
		// The version check runs before Contents is notified. When the check reports a change, a
		// new-version log carrying the game code is sent, once per version change.
		if (this.isNewVersion(getAppContext())) {
            String gameCode = SdkConfiguration.getInstance().getGameCode();
            WebViewLog.Companion companion = WebViewLog.Companion;
            // Throws if the configuration returns no game code, before anything is sent.
            Intrinsics.checkNotNullExpressionValue(gameCode, "gameCode");
            companion.sendNewVersion("WebView", "4.8.0.1.3", gameCode);
		}
        Contents.Companion.onCreatedSession();
	}

	@Override
	public void onDeepLink(final Uri uri) {
        Logger2.logDebug(TAG, "onDeepLink: " + uri);
        Activity activity = getActivity();
        // The activity may be null here; it is passed on unchanged.
        Contents.Companion.onDeepLink(activity, uri);
	}

	@Override
	public void onDestroy() {
		// Destroy, pause, resume and stop attach no extras to their broadcasts.
		WebViewBroadcast.sendWithMethodName(this.getAppContext());
	}

	@Override
	public void onInitializedSession() {
		Logger2.logDebug(TAG, "onInitializedSession");
        // Contents is notified before the broadcast, the same order used in onSignedSession and
        // onUpdatedSession.
        Contents.Companion.onInitializedSession();
		WebViewBroadcast.sendWithMethodName(this.getAppContext());
	}

	@Override
    public void onPause() {
		WebViewBroadcast.sendWithMethodName(this.getAppContext());
	}

	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		Bundle extras = new Bundle();
		extras.putInt(WebViewBroadcast.getEXTRA_REQUEST_CODE(), requestCode);
		// Both arrays are stored as given, including null.
		extras.putStringArray(WebViewBroadcast.getEXTRA_PERMISSIONS(), permissions);
		extras.putIntArray(WebViewBroadcast.getEXTRA_GRANT_RESULTS(), grantResults);
		WebViewBroadcast.sendWithMethodName(this.getAppContext(), extras);
	}

	@Override
	public void onResume() {
		WebViewBroadcast.sendWithMethodName(this.getAppContext());
	}

	@Override
	public void onSignedSession() {
        Logger2.logDebug(TAG, "onSignedSession");
        Contents.Companion.onSignedSession();
		WebViewBroadcast.sendWithMethodName(this.getAppContext());
	}

	@Override
	public void onStop() {
        WebViewBroadcast.sendWithMethodName(this.getAppContext());
	}

	@Override
	public void onUpdatedSession(int actionCode) {
		Logger2.logDebug(TAG, "onUpdatedSession : " + actionCode);
        // The action code goes to Contents and also into the broadcast under EXTRA_ACTION_CODE.
        Contents.Companion.onUpdatedSession(actionCode);
		Bundle extras = new Bundle();
		extras.putInt(WebViewBroadcast.getEXTRA_ACTION_CODE(), actionCode);
		WebViewBroadcast.sendWithMethodName(this.getAppContext(), extras);
	}

    /**
     * Loads nothing, because this entry point has no URL to open. It logs two warnings, then calls
     * onShow on a non-null callback at once.
     */
    public void show(int location, ShowCallback callback) {
        Logger2.logWarning(TAG, "Cannot know url to load");
        Logger2.logWarning(TAG, "Use this API: WebView.contents().show()");
        if (callback != null) {
            callback.onShow();
        }
    }

	public static final class Companion {

		private Companion() {
		}

		public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
			this();
		}

		public static /* synthetic */ void getInstance$annotations() {
		}

        /**
         * The first call builds the plugin through InstanceInitializer; later calls return the
         * same object.
         */
        public final WebViewPlugin getInstance() {
            return (WebViewPlugin) WebViewPlugin.instanceLazy.getValue();
        }

        public static OnWebViewEventListener getOnDeepLinkListener() {
            return WebViewPlugin.onDeepLinkListener;
        }

		public static void setOnDeepLinkListener(OnWebViewEventListener listener) {
            WebViewPlugin.onDeepLinkListener = listener;
        }
	}

	/**
	 * Function object handed to LazyKt.lazy; the lazy holder runs invoke, which creates the
	 * plugin, on first access.
	 */
	static final class InstanceInitializer extends Lambda<WebViewPlugin> implements Function0<WebViewPlugin> {

		public static final InstanceInitializer INSTANCE = new InstanceInitializer();


		InstanceInitializer() {
			super(0);
		}

		@Override
		public final WebViewPlugin invoke() {
			return new WebViewPlugin();
		}
	}
}
