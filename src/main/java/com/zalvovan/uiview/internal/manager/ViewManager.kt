/*
 * Binds an inflated web view layout to its controller: it picks a plain or dimmed layout, resolves
 * each child view by id, and attaches click handlers that drive the WebView or call back into the
 * controller. Every view property is a getter that looks the view up again on each read, so
 * handlers reach whatever view is current when they fire, and views the chosen layout lacks come
 * back null and are skipped through safe calls. In dimmed mode, the orientation and keyboard
 * callbacks rewrite margins through MarginHelper, saving them so later keyboard changes can
 * restore them. Subclasses can take over close and error-view clicks by returning true from the
 * open hooks.
 */
package com.zalvovan.uiview.internal.manager

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.adid.SdkUtils
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.view.RoundRelativeLayout
import com.zalvovan.webview.R
import zalvovan.session.Logger2

/**
 * Open so subclasses can override onClickClose and onClickErrorView to intercept those clicks.
 */
open class ViewManager(controller: WebViewController, config: WebViewConfig.Value) :
    BaseViewManager(controller, config) {

    /**
     * Built on first read rather than at construction, and given this manager so it can reach the
     * views below.
     */
    override val cutoutManager: BaseCutoutManager by lazy {
        CutoutManager(activity, this, config)
    }

    /**
     * Only the useDim flag decides the layout, so views that exist in only one of the two layouts
     * resolve to null in the other.
     */
    override fun inflate(): View {
        // select layout
        return inflate(if (config.useDim) R.layout.nm_webview_dimmed else R.layout.nm_webview)
    }

    // view member

    override val mainFrame
        get() = findViewById<ViewGroup>(R.id.nm_webview_frame)

    override val safeArea
        get() = findViewById<ViewGroup>(R.id.nm_webview_safe_area)

    override val dimmedLayout
        get() = findViewById<ViewGroup>(R.id.nm_webview_dimmed_area)

    override val titleBar
        get() = findViewById<ViewGroup>(R.id.nm_webview_titlebar)

    override val titleText
        get() = findViewById<TextView>(R.id.nm_webview_title)

    override val titleUnderline
        get() = findViewById<View>(R.id.nm_webview_title_stroke_view)

    override val closeButton
        get() = findViewById<Button>(R.id.nm_webview_close)

    override val controllerBar
        get() = findViewById<ViewGroup>(R.id.nm_webview_controller)

    override val controllerBarBack
        get() = findViewById<View>(R.id.nm_webview_backpressed)

    override val controllerBarForward
        get() = findViewById<View>(R.id.nm_webview_forward)

    override val controllerBarRefresh
        get() = findViewById<View>(R.id.nm_webview_refresh)

    override val controllerBarStop
        get() = findViewById<View>(R.id.nm_webview_stop)

    override val controllerBarBrowser
        get() = findViewById<View>(R.id.nm_webview_browser)

    override val controllerBarShare
        get() = findViewById<View>(R.id.nm_webview_share)

    override val progressBar
        get() = findViewById<ProgressBar>(R.id.nm_webview_progressbar)

    override val webView
        get() = findViewById<WebView>(R.id.nm_webview_webview)

    /**
     * No custom views are supplied here, and initCustomViews ignores whatever it is given.
     */
    override val customViews: Map<String, View>? = null

    override val notShowToday
        get() = findViewById<ViewGroup>(R.id.nm_webview_not_show_today)

    override val notShowTodayCheckBox
        get() = findViewById<CheckBox>(R.id.nm_webview_not_show_today_checkbox)

    override val notShowTodayText
        get() = findViewById<TextView>(R.id.nm_webview_not_show_today_text)

    override val floatingBackButton
        get() = findViewById<Button>(R.id.nm_webview_floating_back)

    override val errorLayout
        get() = findViewById<ViewGroup>(R.id.nm_webview_error_layout)

    /**
     * Relies on child order inside the error layout: the image must be child 0 and the text child
     * 1, otherwise the cast yields null.
     */
    override val errorImage
        get() = errorLayout?.getChildAt(0) as? ImageView

    override val errorText
        get() = errorLayout?.getChildAt(1) as? TextView

    // view initialize

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        // GONE rather than INVISIBLE, so a hidden title bar takes no space.
        titleBar?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE

        // Color.parseColor throws IllegalArgumentException if the configured stroke color string
        // cannot be parsed.
        titleUnderline?.setBackgroundColor(Color.parseColor(config.getStrokeColor()))
    }

    override fun initWebView(webView: WebView?) {
        // Both clients come from the controller, so page and chrome events are handled there, not
        // in this class.
        webView?.webViewClient = controller.webViewClient
        webView?.webChromeClient = controller.webChromeClient
    }

    override fun initClose(closeButton: Button?) {
        closeButton?.setOnClickListener {
            Logger2.logDebug(TAG, "User Click : closeButton")

            // A true result from the hook means a subclass handled the click, and the controller
            // is not closed.
            if (!onClickClose()) {
                controller.close()
            }
        }
    }

    override fun initProgressBar(progressBar: ProgressBar?) {
        // The progress bar starts hidden whatever the config says.
        progressBar?.visibility = View.GONE
    }

    override fun initCustomViews(customViews: Map<String, View>?) {

    }

    override fun initControllerBar(
        controllerBar: ViewGroup?,
        back: View?,
        forward: View?,
        refresh: View?,
        stop: View?,
        browser: View?,
        share: View?
    ) {
        // With no history the click only logs and does nothing.
        back?.setOnClickListener {
            Logger2.logDebug(TAG, "User Click : backButton")

            webView?.also { webView->
                if (webView.canGoBack()) {
                    webView.goBack()
                }
            }
        }

        forward?.setOnClickListener {
            Logger2.logDebug(TAG, "User Click : forwardButton")

            webView?.also { webView->
                if (webView.canGoForward()) {
                    webView.goForward()
                }
            }
        }

        // Refresh and stop swap visibility with each other, so after either click only the
        // opposite button is shown.
        refresh?.setOnClickListener {
            Logger2.logVerbose(TAG, "User Click : refreshButton")

            webView?.reload()
            refresh.visibility = View.GONE
            stop?.visibility = View.VISIBLE
        }

        stop?.setOnClickListener {
            Logger2.logVerbose(TAG, "User Click : stopButton")

            webView?.stopLoading()
            stop.visibility = View.GONE
            refresh?.visibility = View.VISIBLE
        }

        browser?.setOnClickListener {
            Logger2.logVerbose(TAG, "User Click : browserButton")

            // The URL may be null here; it is passed on unchecked.
            WebViewDeepLinkUtil.startDeepLink(activity, webView?.url)
        }

        share?.setOnClickListener {
            Logger2.logDebug(TAG, "User Click : shareButton")

            // A null URL and an empty URL log the same warning; only a non-empty URL is shared.
            webView?.url?.also { currentUrl ->
                if (currentUrl.isEmpty()) {
                    Logger2.logWarning(TAG, "share: currentUrl is null")
                    return@setOnClickListener
                }

                WebViewUtil.INSTANCE.share(activity, currentUrl)
            } ?: Logger2.logWarning(TAG, "share: currentUrl is null")
        }

        // Listeners above are attached even when the bar is hidden; only visibility and enabled
        // state depend on the config.
        if (config.useControllerBar) {
            controllerBar?.visibility = View.VISIBLE
            syncControllerBarBackForward()
            browser?.isEnabled = config.controllerBarConfig.useBrowser
            share?.isEnabled = config.controllerBarConfig.useShare
            toggleRefreshStop(false)
        } else {
            controllerBar?.visibility = View.GONE
        }
    }

    /**
     * Bottom margin rule: 6 dp when the not-show-today row is shown, otherwise a dimension
     * resource that differs between dimmed and plain mode.
     */
    protected fun adjustFloatingBackMargin() {
        val floatingBackBtn = floatingBackButton ?: return

        val applicationContext = activity.applicationContext

        val marginLayoutParams =
            floatingBackBtn.layoutParams as? ViewGroup.MarginLayoutParams

        if (useNotShowToday) {
            val marginPx = SdkUtils.dpToPx(6F, applicationContext)
            marginLayoutParams?.bottomMargin = marginPx
        } else {
            if (config.useDim) {
                marginLayoutParams?.bottomMargin = WebViewUtil.INSTANCE.getDimensionPx(
                    applicationContext,
                    R.dimen.nm_webview_dimmed_floating_back_margin
                )
            } else {
                marginLayoutParams?.bottomMargin = WebViewUtil.INSTANCE.getDimensionPx(
                    applicationContext,
                    R.dimen.nm_webview_floating_back_margin
                )
            }
        }

        // Reassigning the params makes the new margin take effect; nothing is written back if the
        // params are not margin params.
        marginLayoutParams?.apply {
            floatingBackBtn.layoutParams = this
        }
    }

    override fun initNotShowToday(
        notShowToday: ViewGroup?,
        notShowTodayCheckBox: CheckBox?,
        notShowTodayText: TextView?
    ) {
        notShowToday?.visibility = if (useNotShowToday)
            View.VISIBLE
        else
            View.GONE

        // Only the checkbox calls the controller; the text forwards its click through
        // performClick, so both paths toggle the box and reach the same handler.
        notShowTodayCheckBox?.setOnClickListener {
            controller.doNotShowToday()
        }

        notShowTodayText?.apply {
            setOnClickListener {
                notShowTodayCheckBox?.performClick()
            }

            // Text comes from localeContext; an empty or null result keeps the text set in the
            // layout.
            val notShowTodayStr = localeContext
                .getString(R.string.nm_webview_not_show_today)

            if (!notShowTodayStr.isNullOrEmpty()) {
                this.text = notShowTodayStr
            }
        }
    }

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.apply {
            setOnClickListener {
                Logger2.logVerbose(TAG, "User Click : floatingBackButton")

                webView?.also { webView ->
                    if (webView.canGoBack()) {
                        webView.goBack()
                    }
                }
            }

            // The margin is set once at init, after the listener, and only when the button exists.
            adjustFloatingBackMargin()
        }

        syncFloatingBack()
    }

    /**
     * Default false lets the error-view click go on to reload; a subclass returns true to stop the
     * reload.
     */
    protected open fun onClickErrorView(
        errorLayout: ViewGroup?,
        errorImage: ImageView?,
        errorText: TextView?
    ): Boolean {
        return false
    }

    override fun initErrorView(
        errorLayout: ViewGroup?,
        errorImage: ImageView?,
        errorText: TextView?
    ) {
        val errorStr = localeContext
            .getString(R.string.nm_uiview_network_error)

        if (!errorStr.isNullOrEmpty()) {
            errorText?.text = errorStr
        }

        // Tapping the error layout reloads the page unless the hook intercepts it.
        errorLayout?.setOnClickListener {
            Logger2.logVerbose(TAG, "errorView click")

            if (onClickErrorView(errorLayout, errorImage, errorText)) {
                // intercept error view click event
                return@setOnClickListener
            }

            webView?.reload()
        }
    }

    override fun initMain(
        mainFrame: ViewGroup?,
        safeArea: ViewGroup?,
        dimmedLayout: ViewGroup?
    ) {
        // Only the border tint is applied here; the three views are not otherwise touched.
        syncBorderColor()
    }

    protected open fun onClickClose(): Boolean {
        return false
    }

    // observer event callback

    override fun onOrientationChanged(orientation: Int) {
        // Plain layouts keep their margins across rotation; only dimmed mode is adjusted.
        if (!config.useDim) {
            return
        }

        val resources = activity.resources ?: run {
            Logger2.logWarning(TAG, "resources is null")
            return
        }

        // for webview dimmed
        closeButton?.apply {
            (layoutParams as? MarginLayoutParams)?.apply {
                // The dimensions are re-read on each rotation, and saveOriginMargin then records
                // the result as the baseline for the helper.
                topMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_top)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_right)
                layoutParams = this
            }

            MarginHelper.with(this).saveOriginMargin()
        }

        dimmedLayout?.apply {
            (layoutParams as? MarginLayoutParams)?.apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                bottomMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                leftMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                layoutParams = this
            }

            MarginHelper.with(this).saveOriginMargin()
        }
    }

    private fun syncBorderColor() {
        // SRC_ATOP tints only the drawn pixels of the background with the stroke color; nothing
        // happens when the dimmed layout or its background is absent.
        dimmedLayout?.background?.setColorFilter(Color.parseColor(config.getStrokeColor()), PorterDuff.Mode.SRC_ATOP)
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        if (!config.useDim) {
            Logger2.logVerbose(TAG, "not use dim")
            return
        }

        // for webview dimmed
        arrayOf(
            safeArea,
            dimmedLayout
        ).forEach {
            // The same margin handling is applied to both the safe area and the dimmed layout.
            it?.apply {
                if (visible) {
                    // Restoring before saving means a second visible call in a row does not record
                    // the already-zeroed margins as the ones to return to.
                    MarginHelper.with(this).also { marginHelper ->
                        marginHelper.restoreCurrentMargin()
                        marginHelper.saveCurrentMargin()

                        (layoutParams as? MarginLayoutParams)?.apply {
                            // Top and bottom margins are zeroed while the keyboard shows to give
                            // the content more height; left and right margins are kept.
                            topMargin = 0
                            bottomMargin = 0
                            layoutParams = this
                        }
                    }
                } else {
                    MarginHelper.with(this).restoreCurrentMargin()
                }
            }
        }

        // While the keyboard shows, the title bar, close button and controller bar all hide; when
        // it hides, title bar and controller bar come back only if enabled, e.g. visible=false
        // with useControllerBar=false keeps the bar GONE.
        titleBar?.visibility = if (!visible && config.useTitleBar) View.VISIBLE else View.GONE
        closeButton?.visibility = if (visible) View.GONE else View.VISIBLE
        controllerBar?.visibility = if (visible || !config.useControllerBar) View.GONE else View.VISIBLE
        (dimmedLayout as? RoundRelativeLayout)?.apply {
            // Corners are rounded with a full border only while the keyboard is hidden;
            // syncBorderColor runs again because the newly set background drawable has no tint
            // yet.
            isRound = !visible
            setBackgroundResource(if (!visible) R.drawable.nm_webview_border_full else R.drawable.nm_webview_border_leftright)
            syncBorderColor()
        }
    }

    companion object {
        /**
         * The fully qualified class name, so subclasses log under this same tag.
         */
        private val TAG = ViewManager::class.java.name
    }
}
