/*
 * Collects a display cutout's safe insets and notch rectangles for an immersive activity on API 28
 * and later, and lets a web page react by calling a named JavaScript function. `init` reads system
 * bar visibility once and stores whether the activity is immersive. When it is, `init` computes
 * `CutoutInfo` right away from the decor view's root insets, then recomputes it from a
 * window-insets listener on the given root view. Subclasses supply the JavaScript function name
 * and argument, and receive `onChangedCutout` on every pass. `sendCutoutInfoToWeb` needs `init` to
 * have run first: it stops unless the immersive flag is set and `cutoutInfo` is non-null.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Insets
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebView
import com.zalvovan.uiview.internal.util.ViewUtil
import zalvovan.session.Logger2

@TargetApi(Build.VERSION_CODES.P)
abstract class BaseCutoutManager(protected val activity: Activity) {
    companion object {
        private val TAG = BaseCutoutManager::class.java.name
    }

    // The extra views are accepted but not used.
    constructor(activity: Activity, rootView: View?, webView: WebView?) : this(activity)

    private var activityImmersiveMode = false

    abstract val jsCutoutFunctionName: String?
    abstract val jsCutoutFunctionParam: String?

    fun init(rootView: View?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        // The activity counts as immersive only when both bars are hidden; for example, a hidden
        // status bar with a visible navigation bar gives false.
        val (statusBarVisible, navBarVisible) = ViewUtil.INSTANCE.getSystemBarsVisibility(activity.window)

        activityImmersiveMode = !(statusBarVisible || navBarVisible)
        // Returning here installs no listener, so `cutoutInfo` stays null and
        // `sendCutoutInfoToWeb` later does nothing.
        if (!activityImmersiveMode) {
            Logger2.logDebug(TAG, "init : not ImmersiveMode")
            return
        }

        if (rootView == null) {
            Logger2.logDebug(TAG, "init : rootView is null")
            return
        }

        Logger2.logDebug(TAG, "init")
        // The insets may be null: the first run below passes rootWindowInsets as it is.
        val onInsets = { v: View, insets: WindowInsets? ->
            val cutout = insets?.displayCutout
                ?: run {
                    Logger2.logDebug(TAG, "onApplyWindowInsets : displayCutout is null")
                    // An empty cutout built here replaces the missing one, so the steps below
                    // always have an object to read; the constructor used depends on the API
                    // level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        DisplayCutout(Insets.of(0, 0, 0, 0), null, null, null, null)
                    } else {
                        DisplayCutout(null, null)
                    }
                }

            val safeInsetTop = cutout.safeInsetTop
            val safeInsetBottom = cutout.safeInsetBottom
            val safeInsetLeft = cutout.safeInsetLeft
            val safeInsetRight = cutout.safeInsetRight

            Logger2.logDebug(
                TAG,
                "safeInsets(original): $safeInsetLeft, $safeInsetTop, $safeInsetRight, $safeInsetBottom"
            )

            onChangedCutout(cutout)

            val screenHeight: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The full screen height is needed to decide which rectangles sit inside the
                // bottom safe inset.
                screenHeight = activity.windowManager.maximumWindowMetrics.bounds.height()
            } else {
                val displayMetrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                screenHeight = displayMetrics.heightPixels
            }

            val fixedNotchPos = arrayListOf<Rect>()
            for (rect in cutout.boundingRects) {
                // Drops rectangles already covered by the top safe inset. With safeInsetTop 80, a
                // rect whose bottom is 80 is skipped and one whose bottom is 100 is kept; a zero
                // inset disables the test.
                if (safeInsetTop != 0 && safeInsetTop >= rect.bottom) {
                    Logger2.logDebug(TAG, "skip top notch rect")
                    continue
                }
                // Likewise for the bottom: with height 2400 and safeInsetBottom 90, rects whose
                // top is 2310 or more are skipped.
                if (safeInsetBottom != 0 && (screenHeight - safeInsetBottom) <= rect.top) {
                    Logger2.logDebug(TAG, "skip bottom notch rect")
                    continue
                }
                fixedNotchPos += rect
            }

            cutoutInfo = CutoutInfo(
                activity.resources.configuration.orientation,
                safeInsetTop,
                safeInsetBottom,
                safeInsetLeft,
                safeInsetRight,
                fixedNotchPos
            )
            insets
        }
        // Returns the insets unchanged so dispatch goes on normally; the lambda's own result is
        // discarded.
        val listener = View.OnApplyWindowInsetsListener { v, insets -> onInsets(v, insets); insets }

        // onInsets runs once now with the current insets, so cutoutInfo is filled before any
        // inset change. If rootWindowInsets is null, the empty fallback cutout is used.
        val windowInsets = activity.window?.decorView?.rootWindowInsets
        onInsets(rootView, windowInsets)
        // Replaces any listener set earlier on this view, so repeated `init` calls do not stack
        // listeners.
        rootView.setOnApplyWindowInsetsListener(listener)
    }

    /**
     * Called on every insets pass before `cutoutInfo` is reassigned, so during this call
     * `cutoutInfo` still holds the previous result, or null on the first pass.
     */
    abstract fun onChangedCutout(cutout: DisplayCutout)

    /**
     * Rebuilt on every insets pass; `sendCutoutInfoToWeb` only checks that it is non-null and does
     * not send its fields.
     */
    var cutoutInfo: CutoutInfo? = null

    fun sendCutoutInfoToWeb(webView: WebView?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        if (webView == null) {
            Logger2.logDebug(TAG, "webview is null")
            return
        }

        if (!activityImmersiveMode) {
            Logger2.logDebug(TAG, "sendCutoutInfoToWeb : not ImmersiveMode")
            return
        }

        if (cutoutInfo == null) {
            Logger2.logDebug(TAG, "sendCutoutInfoToWeb : cutoutInfo is null")
            return
        }

        if (null == jsCutoutFunctionName) {
            Logger2.logDebug(TAG, "jsCutoutFunctionName is null")
            return
        }

        // `evaluateJavascript` hands back a JSON-encoded result, so a defined function yields the
        // quoted text "function". Only then is the function called, with the parameter inserted
        // as-is as its argument list; a null parameter gives an empty call.
        webView.evaluateJavascript("typeof $jsCutoutFunctionName", object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                if (!value.isNullOrEmpty() && "\"function\"".equals(value, true)) {
                    Logger2.logDebug(TAG, "Called js cutout function : $jsCutoutFunctionParam")
                    webView.evaluateJavascript(
                        "$jsCutoutFunctionName(${jsCutoutFunctionParam ?: ""})",
                        null
                    )
                } else {
                    Logger2.logDebug(TAG, "not defined js cutout function")
                }
            }
        })
    }

    /**
     * Holds the safe insets in pixels and the cutout rectangles left after the top and bottom
     * filtering.
     */
    data class CutoutInfo(
        val screenOrientation: Int, /* Configuration.ORIENTATION_ */
        val safeInsetTop: Int,
        val safeInsetBottom: Int,
        val safeInsetLeft: Int,
        val safeInsetRight: Int,
        val notchPosition: ArrayList<Rect>
    )
}
