/*
 * Shows a dialog with a transparent background and no title that stays fullscreen except while the
 * soft keyboard is visible. calculateSize runs from onCreate, onResume and onConfigurationChanged.
 * It sets FLAG_FULLSCREEN and registers a global layout listener that measures the visible frame
 * and calls keyboradOn or keyboardOff. mLayoutListener holds the last listener so that a repeated
 * call removes it before adding a new one.
 */
package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

public class ZalvovanDialog extends Dialog {
    private String TAG = ZalvovanDialog.class.getSimpleName();
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public ZalvovanDialog(Context context) {
        super(context);
    }

    /**
     * The theme argument is not read; SdkConfig.themeId is passed instead.
     */
    public ZalvovanDialog(Context context, int theme) {
        super(context, SdkConfig.themeId);
    }

    /**
     * Does nothing unless SdkConfig.loggingEnabled is true.
     */
    private void calculateSize() {
        if (!SdkConfig.loggingEnabled) {
            Logger2.logError(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : false");
            return;
        }

        Window window = getWindow();
        if (window == null) {
            Logger2.logError(TAG, "window is null");
            return;
        }

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final View decordView = window.getDecorView();
        if (decordView == null) {
            Logger2.logError(TAG, "decordView is null");
            return;
        }

        final ViewTreeObserver viewTreeObs = decordView.getViewTreeObserver();
        if (viewTreeObs == null) {
            Logger2.logError(TAG, "decordView is null");
            return;
        }
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect visibleRect = new Rect();
                decordView.getWindowVisibleDisplayFrame(visibleRect);
                // Example: with a 2000 px root the threshold is 300, and a visible bottom at 1200
                // gives 800, which counts as the keyboard showing.
                int heightDiff = decordView.getRootView().getHeight() - visibleRect.bottom;
                double rootViewHight = decordView.getRootView().getHeight() * 0.15;

                if (heightDiff > rootViewHight) { // if more than 15% of the screen, it's probably a keyboard...
                    keyboradOn();
                } else {
                    keyboardOff();
                }
            }
        };

        // ViewTreeObserver throws IllegalStateException once the observer is no longer alive; that
        // case is only printed here.
        try {
            if (mLayoutListener != null) {
                viewTreeObs.removeGlobalOnLayoutListener(mLayoutListener);
            }
            viewTreeObs.addOnGlobalLayoutListener(layoutListener);
            mLayoutListener = layoutListener;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and then sets FLAG_FULLSCREEN to return the window to fullscreen once the keyboard is
     * gone.
     */
    private void keyboardOff() {
        Window window = getWindow();
        if (window == null) {
            Logger2.logError(TAG, "window is null");
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Leaves fullscreen and resizes the window so the content sits above the keyboard.
     */
    private void keyboradOn() {
        Window window = getWindow();
        if (window == null) {
            Logger2.logError(TAG, "window is null");
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void onConfigurationChanged() {
        calculateSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        calculateSize();
    }

    public void onResume() {
        calculateSize();
    }
}
