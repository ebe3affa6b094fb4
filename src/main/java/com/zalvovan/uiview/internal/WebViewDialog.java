/*
 * Shows web contents in a full-screen dialog whose view and behaviour come from a controller built
 * lazily from the contents' global object. The constructor sets up the window, captures the owner
 * activity's system bar visibility and cutout mode, and writes session cookies. onCreate registers
 * a broadcast receiver and a keyboard watcher, then loads the URL. dismiss removes those
 * registrations and restores the activity's bars. A process-wide map records which contents names
 * have an open dialog, which Companion.isShowing reads.
 */
package com.zalvovan.uiview.internal;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.internal.manager.KeyboardManager;
import com.zalvovan.uiview.internal.util.CookieUtil;
import com.zalvovan.uiview.internal.util.ViewUtil;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import zalvovan.session.Logger2;

import java.util.ArrayList;
import java.util.HashMap;

import app.auth.SessionManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;

public class WebViewDialog extends Dialog {

    private static final String TAG = WebViewDialog.class.getName();

    public static final Companion Companion = new Companion(null);

    public static final int THEME = android.R.style.Theme_Material_NoActionBar;

    /**
     * Maps a contents name to the tracking ids of its open dialogs; ids are added in onCreate and
     * removed in dismiss, and a name whose list empties stays in the map with an empty list.
     */
    private static final HashMap<String, ArrayList<String>> showingMap = new HashMap<>();

    /** Set once the data directory suffix has been applied in this process. */
    private static boolean dataDirectorySuffixSet = false;

    private final Activity activity;
    private final Lazy<WebViewController> controllerLazy;
    private final Lazy<KeyboardManager> keyboardManagerLazy;
    private final Lazy<WebViewBroadcast.WebViewBroadcastReceiver> receiverLazy;
    /**
     * Read from the owner activity's window on first access, which the constructor triggers at
     * once, so it holds the bars' state from before the dialog existed; dismiss restores that
     * state.
     */
    private final Lazy<Pair<Boolean, Boolean>> activitySystemBarsVisibilityLazy;

    public WebViewDialog(Activity activity, Contents contents, OnWebViewEventListener listener, WebViewConfig.Value config) {
        super(activity, THEME);
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(contents, "contents");
        Intrinsics.checkNotNullParameter(listener, "listener");
        Intrinsics.checkNotNullParameter(config, "config");

        this.activity = activity;
        // The controller is created on first use, inside this constructor; receiverLazy reads from
        // it, so the receiver belongs to this same controller.
        controllerLazy = LazyKt.lazy(() -> contents.getGlobal().getWebViewControllerInternal(activity, this, contents, listener, config));
        keyboardManagerLazy = LazyKt.lazy(() -> new KeyboardManager(this));
        receiverLazy = LazyKt.lazy(() -> getController().getBroadcastReceiver());
        activitySystemBarsVisibilityLazy = LazyKt.lazy(() -> ViewUtil.INSTANCE.getSystemBarsVisibility(activity.getWindow()));

        setOwnerActivity(activity);

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            if (config.getUseDim()) {
                window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // Below Android R these flags are cleared, so this window neither draws system bar
            // backgrounds nor uses a translucent navigation bar.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        // First access to both the controller and the activity's bar visibility, so both are fixed
        // here, before the dialog is shown.
        getController().initSystemBarsVisibility(getActivitySystemBarsVisibility());

        // use the same display cutout mode as the owner activity
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams dialogAttributes = dialogWindow.getAttributes();
                if (dialogAttributes != null) {
                    Window activityWindow = activity.getWindow();
                    WindowManager.LayoutParams activityAttributes = activityWindow != null ? activityWindow.getAttributes() : null;
                    dialogAttributes.layoutInDisplayCutoutMode = activityAttributes != null ? activityAttributes.layoutInDisplayCutoutMode : null;
                }
            }
        }

        // Forum contents skip this; every other contents gets the session manager's common cookies
        // written before onCreate loads the page.
        if (!(contents instanceof Forum)) {
            CookieUtil.INSTANCE.setZalvovanCookies(activity, SessionManager.getInstance().getCommonCookies());
        }
    }

    @Override
    public void dismiss() {
        Logger2.logDebug(TAG, "dismiss");

        WebViewBroadcast.unregisterReceiver(getReceiver());
        getKeyboardManager().unregister();

        // Restoring the bars and notifying the controller go through runOnUiThread, which runs the
        // block at once when dismiss is already on the UI thread and posts it otherwise.
        activity.runOnUiThread(() -> {
            ViewUtil.INSTANCE.setSystemBarsVisibility(activity.getWindow(), getActivitySystemBarsVisibility());

            getController().onDismiss();
        });

        // Only the first matching tracking id is removed, so if another open dialog added the same
        // id, isShowing stays true.
        WebViewDialog.Companion.removeShowing(getController().getContents());

        try {
            super.dismiss();
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        getController().onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getController().onOpened();

        Logger2.logDebug(TAG, "onCreate");

        // For example, two dialogs with the same contents name and ids a and b give the list [a,
        // b]; dismissing a leaves [b], still showing.
        WebViewDialog.Companion.addShowing(getController().getContents());

        // a WebView in a secondary process needs its own data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The suffix has to be set before any WebView is created in the process, hence before
            // setContentView; the static flag limits it to one call per process, and the main
            // process, whose name equals the package name, keeps the default directory.
            String processName = Application.getProcessName();
            if (!dataDirectorySuffixSet && !activity.getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName == null ? "" : processName);
                dataDirectorySuffixSet = true;
            }
        }

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setContentView(getController().getContentView());

        getController().initSoftInputMode(this);

        WebViewBroadcast.registerReceiver(getReceiver());

        KeyboardManager keyboardManager = getKeyboardManager();
        // Read from the dialog's own window after creation; when both entries are false, the
        // keyboard manager is told to keep the bars hidden as the keyboard opens and closes.
        Pair<Boolean, Boolean> systemBarsVisibility = ViewUtil.INSTANCE.getSystemBarsVisibility(getWindow());
        if (!systemBarsVisibility.getFirst() && !systemBarsVisibility.getSecond()) {
            keyboardManager.setKeepImmersiveMode(true);
        }
        keyboardManager.register(isKeyboardShowing -> {
            Logger2.logDebug(TAG, "keyboard : " + isKeyboardShowing);

            getController().onKeyboardVisibilityChanged(isKeyboardShowing);
            return Unit.INSTANCE;
        });

        Logger2.logDebug(TAG, "WebViewDialog url : " + getController().getUrl());
        Logger2.logDebug(TAG, "cookie : " + (CookieManager.getInstance().getCookie(getController().getUrl()) != null ? "present" : "none"));

        getController().loadUrlOnCreate();
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The window is non-focusable only while super.show adds it and becomes focusable right
        // after, so the flag never stays set.
        super.show();
        window = getWindow();
        if (window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private WebViewController getController() {
        return controllerLazy.getValue();
    }

    private KeyboardManager getKeyboardManager() {
        return keyboardManagerLazy.getValue();
    }

    private WebViewBroadcast.WebViewBroadcastReceiver getReceiver() {
        return receiverLazy.getValue();
    }

    private Pair<Boolean, Boolean> getActivitySystemBarsVisibility() {
        return activitySystemBarsVisibilityLazy.getValue();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getTHEME() {
            return THEME;
        }

        private final void addShowing(Contents contents) {
            String contentsName = contents.getGlobal().getContentsName();
            ArrayList<String> trackingIds = WebViewDialog.showingMap.get(contentsName);
            if (trackingIds == null) {
                trackingIds = new ArrayList();
                WebViewDialog.showingMap.put(contentsName, trackingIds);
            }
            trackingIds.add(contents.getTrackingId());
        }

        private final void removeShowing(Contents contents) {
            ArrayList<String> trackingIds = WebViewDialog.showingMap.get(contents.getGlobal().getContentsName());
            if (trackingIds != null) {
                trackingIds.remove(contents.getTrackingId());
            }
        }

        /**
         * True while any tracking id is listed under the contents' name, whatever this contents'
         * own id is; a name never shown yields null and counts as zero.
         */
        public static boolean isShowing(Contents contents) {
            Intrinsics.checkNotNullParameter(contents, "contents");
            ArrayList<String> trackingIds = WebViewDialog.showingMap.get(contents.getGlobal().getContentsName());
            return (trackingIds != null ? trackingIds.size() : 0) > 0;
        }
    }
}
