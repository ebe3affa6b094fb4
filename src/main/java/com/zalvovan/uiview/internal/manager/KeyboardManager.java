/*
 * Detects whether the soft keyboard is open in a dialog by comparing, on each global layout of the
 * decor view, the content area's height with the root view's height. register installs one
 * listener; below Android R it can first re-hide the system bars, then it reports visibility to
 * the callback only when the content height changes. unregister removes that same listener. The
 * keep-immersive flag is read on every layout, so changing it takes effect from the next one.
 */
package com.zalvovan.uiview.internal.manager;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.zalvovan.uiview.internal.util.ViewUtil;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import zalvovan.session.Logger2;

import kotlin.TuplesKt;
import kotlin.Unit;

public final class KeyboardManager {

    private static final String TAG = KeyboardManager.class.getName();
    private static final boolean DEBUG = false;

    public static final Companion Companion = new Companion(null);

    private final Dialog dialog;
    /**
     * Last root height seen; when it changes, latestContentHeight is cleared so the next content
     * height is reported even if it equals the old one.
     */
    private Integer latestScreenHeight;
    private Integer latestContentHeight;

    private boolean isKeyboardShowing;
    private boolean isKeepImmersiveMode;

    /**
     * Kept so unregister removes the same listener instance that register added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

    public final boolean isKeepImmersiveMode() {
        return isKeepImmersiveMode;
    }

    public final boolean isKeyboardShowing() {
        return isKeyboardShowing;
    }

    public final void register(Function1<? super Boolean, Unit> onKeyboardVisibilityChangeListener) {
        Intrinsics.checkNotNullParameter(onKeyboardVisibilityChangeListener, "onKeyboardVisibilityChangeListener");

        Window window = dialog.getWindow();
        if (window == null) {
            Logger2.logWarning(TAG, "window is null");
            return;
        }
        View contentView = dialog.findViewById(android.R.id.content);
        View decorView = window.getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "window.decorView");
        ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        if (viewTreeObserver != null) {
            onGlobalLayoutListener = () -> {
                Logger2.logDebug(TAG, "onGlobalLayout");
                // Below Android R with immersive mode kept, every layout hides both bars on the
                // dialog and owner activity windows; while the keyboard shows, the decor view's
                // hide-navigation flag is then flipped from its current value.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isKeepImmersiveMode()) {
                    ViewUtil.INSTANCE.setSystemBarsVisibility(dialog.getWindow(), TuplesKt.to(false, false));
                    ViewUtil.INSTANCE.setSystemBarsVisibility(dialog.getOwnerActivity() != null ? dialog.getOwnerActivity().getWindow() : null, TuplesKt.to(false, false));
                    if (isKeyboardShowing()) {
                        View decorViewToUpdate = window.getDecorView();
                        Intrinsics.checkNotNullExpressionValue(decorViewToUpdate, "window.decorView");
                        View decorViewToRead = window.getDecorView();
                        Intrinsics.checkNotNullExpressionValue(decorViewToRead, "window.decorView");
                        decorViewToUpdate.setSystemUiVisibility(decorViewToRead.getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
                View rootView = decorView.getRootView();
                Intrinsics.checkNotNullExpressionValue(rootView, "decorView.rootView");
                int screenHeight = rootView.getHeight();

                {
                    if (latestScreenHeight != null && latestScreenHeight == screenHeight) {

                    } else {
                        latestScreenHeight = screenHeight;
                        latestContentHeight = null;
                    }
                }

                // With a 2000-pixel screen the threshold is 1700: content of 1500 counts as
                // showing, 1800 as hidden.
                int contentHeight = ViewUtil.INSTANCE.getAdjustResizeContentHeight(dialog.getWindow(), contentView);
                // the keyboard counts as shown when the content is below 85% of the screen height
                boolean isShowing = contentHeight < screenHeight * 0.85f;

                {
                    // The callback fires only when the content height differs from the last
                    // reported one or was reset by a screen height change; a new height with
                    // unchanged visibility still fires.
                    if (latestContentHeight != null && latestContentHeight == contentHeight) {

                    } else {
                        isKeyboardShowing = isShowing;
                        onKeyboardVisibilityChangeListener.invoke(isKeyboardShowing);
                        latestContentHeight = contentHeight;
                    }
                }
            };
            try {
                // A failed add, which ViewTreeObserver signals when it is no longer alive, is only
                // printed and leaves no listener attached.
                viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            Logger2.logWarning(TAG, "viewTreeObserver is null");
        }
    }

    public final void setKeepImmersiveMode(boolean keepImmersiveMode) {
        isKeepImmersiveMode = keepImmersiveMode;
    }

    /**
     * A missing window, decor view or observer ends the call without removing anything.
     */
    public final void unregister() {
        Window window = dialog.getWindow();
        if (window == null) return;
        View decorView = window.getDecorView();
        if (decorView == null) return;
        ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        if (viewTreeObserver == null) return;
        viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public KeyboardManager(Dialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        this.dialog = dialog;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
