/*
 * Shows forum content in a popup: the web view goes into a frame inside a dimmed area, and that
 * area is sized to a 16:9 box that fits the safe area. The box leaves room for display cutouts and
 * the close button. initMain and onOrientationChanged call applyRatio, which waits through getSize
 * for the safe area's layout to settle, then computes the size and caches it per orientation in
 * dimmedLayoutSize. Later calls for a cached orientation apply the stored size at once. Keyboard
 * changes stretch the dimmed area's height or restore the cached height, and the close button's
 * RelativeLayout rules are rebuilt per orientation.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.webview.R
import zalvovan.session.Logger2
import java.util.HashMap

@Suppress("PrivatePropertyName")
internal class ForumViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value
) : ViewManager(controller, config) {
    companion object {
        private val TAG = ForumViewManager::class.java.name
    }

    /**
     * Created on first access from the activity, so the same instance serves as webView for the
     * lifetime of this manager.
     */
    private val nmWebView by lazy {
        NMWebView(activity)
    }
    override val webView: WebView?
        get() = nmWebView
    /**
     * Cutout insets are read only through cutoutInfo when applyRatio computes a new size.
     */
    override val cutoutManager: BaseCutoutManager by lazy {
        object : CutoutManager(activity, this@ForumViewManager, config) {
            override fun onChangedCutout(cutout: DisplayCutout) {
            }

        }
    }

    /**
     * Keyed by Configuration orientation; the value is the dimmed layout's (width, height) in
     * pixels. Each orientation is measured once and reused afterwards.
     */
    private val dimmedLayoutSize = HashMap<Int, Pair<Int, Int>>()
    /**
     * Main-looper handler used only by getSize's debounce, so clearing all its messages affects
     * nothing else in this class.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Listener from the most recent getSize call; older listeners compare themselves with it and
     * drop out.
     */
    private var sizeListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun inflate(): View {
        return inflate(R.layout.nm_forum)
    }

    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        super.initMain(mainFrame, safeArea, dimmedLayout)
        // Runs after super.initMain, presumably because applyRatio reads safeArea and
        // dimmedLayout.
        applyRatio(orientation)
    }

    override fun initWebView(view: WebView?) {
        super.initWebView(view)
        (view?.parent as? ViewGroup)?.run {
            removeView(view)
        }

        findViewById<ViewGroup>(R.id.nm_webview_webview_frame)?.run {
            addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun initClose(button: Button?) {
        super.initClose(button)
        moveCloseButton(orientation)
    }

    override fun initFloatingBack(button: Button?) {
        button?.run {
            setOnClickListener {
                Logger2.logVerbose(TAG, "User Click : floatingBackButton")
                // Back walks the web history first and closes the controller only when no page is
                // left to go back to.
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                } else {
                    controller.close()
                }
            }
        }
    }

    override fun initNotShowToday(container: ViewGroup?, checkBox: CheckBox?, textView: TextView?) {
        super.initNotShowToday(container, checkBox, textView)

        // The "not show today" row is kept only for Forum.Intro contents.
        if (controller.contents !is Forum.Intro) {
            container?.visibility = View.GONE
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // The content view is reset first, so the ratio and close-button rules apply to the views
        // that are current after the change.
        setContentView()
        applyRatio(orientation)
        moveCloseButton(orientation)
    }

    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        dimmedLayout?.run {
            dimmedLayout?.layoutParams?.apply {
                // Visible keyboard: fill the parent. Hidden: the cached height for the current
                // orientation, or WRAP_CONTENT before any size has been cached.
                height = when(isVisible) {
                    true -> ViewGroup.LayoutParams.MATCH_PARENT
                    else -> dimmedLayoutSize[orientation]?.second ?: ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }.let {
                layoutParams = it
            }
        }
    }

    private fun moveCloseButton(orientation: Int) {
        closeButton?.run {
            (layoutParams as? RelativeLayout.LayoutParams)?.apply {
                // RelativeLayout rules persist across calls, so each branch removes the other
                // branch's rules; otherwise a rotated layout would carry both sets.
                when (orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        addRule(RelativeLayout.ABOVE, R.id.nm_webview_dimmed_area)
                        addRule(RelativeLayout.ALIGN_RIGHT, R.id.nm_webview_dimmed_area)
                        removeRule(RelativeLayout.RIGHT_OF)
                        removeRule(RelativeLayout.ALIGN_TOP)
                    }
                    else -> {
                        addRule(RelativeLayout.RIGHT_OF, R.id.nm_webview_dimmed_area)
                        addRule(RelativeLayout.ALIGN_TOP, R.id.nm_webview_dimmed_area)
                        removeRule(RelativeLayout.ABOVE)
                        removeRule(RelativeLayout.ALIGN_RIGHT)
                    }
                }
            }
                .let {
                    // Reassigning layoutParams makes the view request a new layout with the
                    // changed rules.
                    layoutParams = it
                }
        } ?: run {
            Logger2.logError(TAG, "closeButton is null")
        }
    }

    private val orientation: Int
        get() {
            // Null resources or configuration count as landscape, which also matches
            // moveCloseButton's else branch.
            return activity.resources?.configuration?.orientation ?: Configuration.ORIENTATION_LANDSCAPE
        }

    private fun applyRatio(orientation: Int) {
        safeArea?.run safeArea@{
            dimmedLayout?.run {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.run params@{
                    Logger2.logDebug(TAG, "orientation : $orientation")

                    // Cached path: the stored size is applied immediately, without waiting for
                    // layout.
                    dimmedLayoutSize[orientation]?.run {
                        Logger2.logDebug(TAG, "savedSize : $this")
                        width = first
                        height = second
                        layoutParams = this@params
                        this@safeArea.visibility = View.VISIBLE
                    } ?: run {
                        val value = TypedValue()
                        try {
                            // The percentage comes from a dimen resource read as a raw float.
                            activity.resources?.getValue(R.dimen.nm_forum_popup_percent, value, true)
                        }
                        catch (e: Resources.NotFoundException) {
                            e.printStackTrace()
                        }
                        val ratio = value.float
                        // Measurement waits until the safe area's layout has been quiet, so width
                        // and height reflect its settled size.
                        getSize(this@safeArea) { width, height ->
                            val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
                            val cutoutInfo = getCutoutLongShortMax(orientation)
                            val cutoutLong = cutoutInfo.first
                            val cutoutShort = cutoutInfo.second

                            val parentLong = Math.max(width, height)
                            val parentShort = Math.min(width, height)
                            Logger2.logDebug(TAG, "parentSize : $parentLong, $parentShort")

                            // Keep a 16:9 child inside the parent, leaving room for cutouts and the close button
                            val standardShort: Int = (parentShort * ratio).toInt()
                            // The short-axis cutout inset is subtracted twice, once for each side.
                            var childShort: Int = Math.min(standardShort, parentShort - (cutoutShort * 2))
                            var childLong = childShort * 16 / 9

                            var margin = WebViewUtil.INSTANCE.getDimensionPx(activity, R.dimen.nm_forum_margin)
                            // The close button's size plus its margin plus the long-axis cutout
                            // replaces the plain margin when larger. Example: cutout 0, size 48
                            // and margin 16 give 64, which beats a margin of 40.
                            val closeButtonSpace = cutoutLong + WebViewUtil.INSTANCE.getDimensionPx(activity, R.dimen.nm_forum_close_button_size) +
                                    WebViewUtil.INSTANCE.getDimensionPx(activity, R.dimen.nm_forum_close_button_margin)
                            var tag = ""
                            if (closeButtonSpace > margin) {
                                margin = closeButtonSpace
                                tag = "(cutout)"
                            }
                            Logger2.logDebug(TAG, "margin$tag : $margin")

                            // Shrinks along the long axis and rederives the short side to keep
                            // 16:9; integer division truncates.
                            if (childLong + (margin * 2) > parentLong) {
                                Logger2.logDebug(TAG, "childSize is over")
                                childLong = parentLong - (margin * 2)
                                childShort = childLong * 9 / 16
                            }
                            Logger2.logDebug(TAG, "childSize : $childLong, $childShort")

                            // In portrait the long axis is vertical, so the long side becomes the
                            // height.
                            if (isPortrait) {
                                this@params.width = childShort
                                this@params.height = childLong
                            } else {
                                this@params.width = childLong
                                this@params.height = childShort
                            }
                            // Cached so later calls and the keyboard handler reuse this size
                            // without measuring again.
                            dimmedLayoutSize[orientation] = Pair(this@params.width, this@params.height)
                            layoutParams = this@params
                            // The safe area is made visible only once the computed size has been
                            // applied.
                            this@safeArea.visibility = View.VISIBLE
                        }
                    }
                }
                    ?: run {
                        Logger2.logError(TAG, "dimmedLayout layoutParams is null")
                    }
            } ?: run {
                Logger2.logError(TAG, "dimmedLayout is null")
            }
        } ?: run {
            Logger2.logError(TAG, "safeArea is null")
        }
    }

    private fun getCutoutLongShortMax(orientation: Int): Pair<Int, Int> {
        // Returns (long-axis inset, short-axis inset). In portrait the long axis is vertical, so
        // top 80 and left/right 0 give (80, 0). With no cutoutInfo the result is (0, 0).
        val cutout = cutoutManager?.cutoutInfo?.run {
            val cutoutHorizontalMax = Math.max(safeInsetLeft, safeInsetRight)
            val cutoutVerticalMax = Math.max(safeInsetTop, safeInsetBottom)
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                Pair(cutoutVerticalMax, cutoutHorizontalMax)
            else
                Pair(cutoutHorizontalMax, cutoutVerticalMax)

        } ?: Pair(0, 0)

        // Logged only when both axes have an inset.
        if (cutout.first != 0 && cutout.second != 0)
            Logger2.logDebug(TAG, "cutout : $cutout")
        return cutout
    }

    /**
     * Each layout pass cancels whatever is pending on this handler and reposts, so the callback
     * runs once layout has been quiet for 100 ms. The listener is removed once the callback runs,
     * and a listener from an earlier call removes itself on its next layout pass.
     */
    private fun getSize(view: View, onGetSize: (Int, Int) -> Unit) {
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (sizeListener !== this) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    return
                }
                // Clears the previous delayed callback so the 100 ms wait restarts on every layout
                // pass.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(Runnable {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Checked again because a newer getSize call may have replaced this listener
                    // during the delay; a stale callback then reports nothing.
                    if (sizeListener === this) {
                        sizeListener = null
                        onGetSize(view.width, view.height)
                    }
                }, 100)
            }
        }
        // Stored before registering, so the first layout pass already sees this listener as
        // current.
        sizeListener = listener
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }
}
