/*
 * Makes a dialog's content fit above the on-screen keyboard, and reads or sets whether the status
 * and navigation bars are visible. On API 30 and up, applyAdjustResize pads the content view's
 * bottom by the keyboard inset. Below API 30 it uses the window's adjust-resize input mode when
 * both bars show. Otherwise it installs a layout listener that sets the content height to the
 * visible frame's bottom minus the view's top on screen. A listener returned by the apply methods
 * goes back to releaseForcedAdjustSize, which detaches it and restores MATCH_PARENT.
 */
package com.zalvovan.uiview.internal.util;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import zalvovan.session.Logger2;

public final class ViewUtil {

    static final String TAG = ViewUtil.class.getName();

    public static final ViewUtil INSTANCE = new ViewUtil();

    private ViewUtil() {
    }

    /**
     * Undoes applyForcedAdjustResize by removing the listener and resetting the height. A null
     * listener, which applyAdjustResize returns outside the forced path, does nothing here.
     */
    private final void releaseForcedAdjustSize(View contentView, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {

        Logger2.logDebug(TAG, "releaseForcedAdjustSize");

        if (onGlobalLayoutListener == null) {
            Logger2.logDebug(TAG, "onGlobalLayoutListener == null");
            return;
        }

        if (contentView != null) {
            ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver();
            viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener);

            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            contentView.requestLayout();
        }
    }

    /**
     * The result is non-null only when the forced layout-listener path was taken and a content
     * view exists.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener applyAdjustResize(Dialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

        View contentView = dialog.findViewById(android.R.id.content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (contentView == null) {
                Logger2.logDebug(TAG, "contentView is null");
                return null;
            }
            contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public final WindowInsets onApplyWindowInsets(View view, WindowInsets inset) {
                    if (inset != null) {
                        // The IME inset's bottom is the keyboard height. For an 800 px keyboard
                        // the content gets 800 px of bottom padding, and a hidden keyboard gives
                        // 0, which restores the full area. Left, top and right padding are set to
                        // 0.
                        Insets insets = inset.getInsets(WindowInsets.Type.ime());
                        if (insets != null) {
                            Logger2.logDebug(TAG, "adjustResize bottom : " + insets.bottom);
                            view.setPadding(0, 0, 0, insets.bottom);
                            return inset;
                        }
                    }
                    Logger2.logDebug(TAG, "inset is null");
                    return inset;
                }
            });
        } else {
            Pair<Boolean, Boolean> systemBarsVisibility = getSystemBarsVisibility(dialog.getWindow());
            // With both bars visible the window's own adjust-resize mode is used; if either bar is
            // hidden, the height is forced instead.
            if (systemBarsVisibility.getFirst() && systemBarsVisibility.getSecond()) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            } else {
                // On this path contentView may be null, and then the call logs and returns null.
                onGlobalLayoutListener = applyForcedAdjustResize(dialog.getWindow(), contentView);
            }
        }
        return onGlobalLayoutListener;
    }

    public final ViewTreeObserver.OnGlobalLayoutListener applyForcedAdjustResize(Dialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");

        Window window = dialog.getWindow();
        View contentView = dialog.findViewById(android.R.id.content);
        return applyForcedAdjustResize(window, contentView);
    }

    public final ViewTreeObserver.OnGlobalLayoutListener applyForcedAdjustResize(Window window, View rootView) {
        if (rootView == null) {
            Logger2.logWarning(TAG, "rootView is null");
            return null;
        }
        // Runs on every layout pass of the root view's tree until released.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                Logger2.logDebug(TAG, "applyForcedAdjustResize");
                int adjustResizeContentHeight = ViewUtil.INSTANCE.getAdjustResizeContentHeight(window, rootView);
                // Skips a height of 0 (no decor view) and a height already in place. The layout
                // that requestLayout starts then finds the heights equal, so it stops instead of
                // looping.
                if (adjustResizeContentHeight != 0 && rootView.getMeasuredHeight() != adjustResizeContentHeight) {
                    Logger2.logDebug(TAG, "applyForcedAdjustResize : " + adjustResizeContentHeight);
                    ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                    // With no layout params the height isn't stored, yet a layout is still
                    // requested.
                    if (lp != null) {
                        lp.height = adjustResizeContentHeight;
                    }
                    rootView.requestLayout();
                }
            }
        };
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(listener);
        }
        return listener;
    }

    public final int getAdjustResizeContentHeight(Dialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");

        return getAdjustResizeContentHeight(dialog.getWindow(), dialog.findViewById(android.R.id.content));
    }

    /**
     * Returns the visible frame's bottom, the screen y where the keyboard or bottom bar begins,
     * minus the root view's top on screen. For example, bottom 1400 and top 80 give 1320. A null
     * rootView keeps the location at 0, which returns the frame bottom; a missing window or decor
     * view returns 0.
     */
    public final int getAdjustResizeContentHeight(Window window, View rootView) {
        View decorView = window != null ? window.getDecorView() : null;
        if (decorView == null) {
            return 0;
        }

        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);

        int[] location = new int[2];
        if (rootView != null) {
            rootView.getLocationOnScreen(location);
        }
        return rect.bottom - location[1];
    }

    /**
     * Returns a pair of (status bar visible, navigation bar visible). When this can't be known, as
     * with no decor view or no root insets before the view is attached, both bars count as
     * visible.
     */
    public final Pair<Boolean, Boolean> getSystemBarsVisibility(Window window) {
        View decorView = window != null ? window.getDecorView() : null;
        if (decorView == null) {
            return TuplesKt.to(true, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets == null) {
                return TuplesKt.to(true, true);
            }
            return TuplesKt.to(insets.isVisible(WindowInsets.Type.statusBars()), insets.isVisible(WindowInsets.Type.navigationBars()));
        } else {
            // Below API 30 one flag answers for both bars: with LAYOUT_FULLSCREEN set, both are
            // reported hidden.
            boolean hide = (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
            return TuplesKt.to(!hide, !hide);
        }
    }

    /**
     * Divides by the system display density and truncates toward zero; at density 2.75, 100 px
     * gives 36.36, which becomes 36 dp.
     */
    public final int pixelToDp(int pixel) {
        Resources resources = Resources.getSystem();
        Intrinsics.checkNotNullExpressionValue(resources, "Resources.getSystem()");
        return (int) (pixel / resources.getDisplayMetrics().density);
    }

    /**
     * Pass the listener that applyAdjustResize or applyForcedAdjustResize returned for this same
     * dialog.
     */
    public final void releaseForcedAdjustSize(Dialog dialog, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");

        releaseForcedAdjustSize(dialog.findViewById(android.R.id.content), onGlobalLayoutListener);
    }

    /**
     * On API 30 and up, each bar is shown or hidden on its own. Below API 30, only the case with
     * both bars false hides anything; any other pair clears the flags and shows both.
     */
    public final void setSystemBarsVisibility(Window window, Pair<Boolean, Boolean> systemBarsVisibility) {
        Intrinsics.checkNotNullParameter(systemBarsVisibility, "systemBarsVisibility");

        if (window == null) {
            return;
        }

        // Fullscreen only when both bars are requested hidden.
        boolean fullscreen = !systemBarsVisibility.getFirst() && !systemBarsVisibility.getSecond();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decorView = window.getDecorView();
            Intrinsics.checkNotNullExpressionValue(decorView, "window.decorView");
            WindowInsetsController insetsController = decorView.getWindowInsetsController();
            if (systemBarsVisibility.getFirst()) {
                if (insetsController != null)
                    insetsController.show(WindowInsets.Type.statusBars());
            } else {
                if (insetsController != null)
                    insetsController.hide(WindowInsets.Type.statusBars());
            }
            if (systemBarsVisibility.getSecond()) {
                if (insetsController != null)
                    insetsController.show(WindowInsets.Type.navigationBars());
            } else {
                if (insetsController != null)
                    insetsController.hide(WindowInsets.Type.navigationBars());
            }

            if (fullscreen) {
                // Lets content draw behind the bars; swiping then shows the bars only for a
                // moment.
                window.setDecorFitsSystemWindows(false);
                if (insetsController != null)
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View decorView = window.getDecorView();
            Intrinsics.checkNotNullExpressionValue(decorView, "window.decorView");
            if (fullscreen) {
                // Hides both bars and lays content out beneath them. The sticky immersive flag
                // keeps them hidden after a swipe reveals them briefly.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
}
