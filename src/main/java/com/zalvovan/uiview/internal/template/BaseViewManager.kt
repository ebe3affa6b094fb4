/*
 * Base for a screen that hosts a web view. It inflates a layout on demand, and whenever the
 * content view object changes it clears its view cache, runs a fixed sequence of subclass init
 * hooks, and re-initializes the cutout manager on `mainFrame`. Subclasses provide the layout and
 * each view reference, usually through the caching `findViewById`. The class also offers helpers
 * that set the error, progress, back/forward, floating back and refresh/stop controls from the
 * config. `setContentView` swaps the layout, notifies the controller, and then reads `contentView`
 * to trigger re-initialization.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import com.zalvovan.uiview.internal.webkit.NMWebView
import zalvovan.session.Logger2

abstract class BaseViewManager(
    protected val controller: WebViewController,
    protected val config: WebViewConfig.Value
) {
    companion object {
        private val TAG = BaseViewManager::class.java.name
    }

    /**
     * Read from the config when the object is built; open so subclasses can replace it.
     */
    protected open val useNotShowToday = config.useNotShowToday

    val activity = controller.activity

    private var _contentView: View? = null
    val contentView: View
        get() {
            if (_contentView == null) {
                Logger2.logDebug(TAG, "contentView first inflate")
                _contentView = inflate()
            }
            // A view is treated as new when its hashCode differs from the stored one. The stored
            // value starts at 0, so the first inflated view triggers initialization.
            if (contentViewHashCode != (_contentView?.hashCode() ?: 0)) {
                Logger2.logDebug(TAG, "contentViewHashCode not matched")
                // The hash is updated before `initViews` runs, so `findViewById` calls made during
                // init read `contentView` without starting initialization again.
                contentViewHashCode = _contentView?.hashCode() ?: 0
                // Clearing the cache makes lookups resolve against the new view tree instead of
                // returning views from the old one.
                foundViews.clear()
                initViews()
                // Runs after `initViews`, so `mainFrame` is resolved from the new tree; a null
                // manager skips cutout handling.
                cutoutManager?.init(mainFrame)
            }
            return _contentView!!
        }

    protected abstract fun inflate(): View
    /**
     * The layout is inflated without a parent, so its root's layout_ attributes get no
     * parent-generated layout params.
     */
    protected fun inflate(layoutId: Int): View {
        return LayoutInflater.from(activity).inflate(layoutId, null)
    }

    protected fun reinflate(contentViewLayoutId: Int) {
        setContentView(contentViewLayoutId)
    }

    /**
     * Built once on first use and kept for the life of this manager.
     */
    protected val localeContext: Context by lazy {
        WebViewUtil.INSTANCE.getLocaleContext(controller.activity)
    }

    private var contentViewHashCode = 0

    fun setContentView(layoutId: Int) {
        setContentView(inflate(layoutId))
    }

    /**
     * Order matters: the view is stored, the controller is notified, and reading `contentView`
     * then runs initialization if the view object changed. With no argument, the subclass's
     * `inflate()` supplies the view.
     */
    fun setContentView(contentView: View = inflate()) {
        _contentView = contentView
        controller.setContentView()
        this.contentView
    }

    abstract val webView: WebView?

    abstract fun onOrientationChanged(orientation: Int)
    abstract fun onKeyboardVisibilityChanged(visible: Boolean)

    open fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration is reported as `ORIENTATION_UNDEFINED`.
        val orientation = newConfig?.orientation ?: Configuration.ORIENTATION_UNDEFINED
        onOrientationChanged(orientation)
    }

    abstract val cutoutManager: BaseCutoutManager?

    abstract val mainFrame: ViewGroup?
    abstract val safeArea: ViewGroup?
    abstract val dimmedLayout: ViewGroup?

    abstract val titleBar: ViewGroup?
    abstract val titleText: TextView?
    abstract val titleUnderline: View?
    abstract val closeButton: Button?

    abstract val progressBar: ProgressBar?

    abstract val errorLayout: ViewGroup?
    abstract val errorImage: ImageView?
    abstract val errorText: TextView?

    abstract val floatingBackButton: Button?

    abstract val controllerBar: ViewGroup?
    abstract val controllerBarBack: View?
    abstract val controllerBarForward: View?
    abstract val controllerBarRefresh: View?
    abstract val controllerBarStop: View?
    abstract val controllerBarBrowser: View?
    abstract val controllerBarShare: View?

    abstract val notShowToday: ViewGroup?
    abstract val notShowTodayCheckBox: CheckBox?
    abstract val notShowTodayText: TextView?

    abstract val customViews: Map<String, View>?

    private fun initViews() {
        // `initDefault` runs first, so the JavaScript bridge and user agent are set before the
        // subclass hooks, including `initWebView`, run.
        initDefault()
        initMain(mainFrame, safeArea, dimmedLayout)
        initClose(closeButton)
        initTitleBar(titleBar, titleText, titleUnderline)
        initProgressBar(progressBar)
        initWebView(webView)
        initErrorView(errorLayout, errorImage, errorText)
        initFloatingBack(floatingBackButton)
        initNotShowToday(notShowToday, notShowTodayCheckBox, notShowTodayText)
        initControllerBar(
            controllerBar,
            controllerBarBack,
            controllerBarForward,
            controllerBarRefresh,
            controllerBarStop,
            controllerBarBrowser,
            controllerBarShare
        )
        initCustomViews(customViews)
    }

    @SuppressLint("AddJavascriptInterface")
    private fun initDefault() {
        // Exposes the interface to page scripts as `window.native`; it is added again on every
        // re-initialization.
        webView?.let { it.addJavascriptInterface(NMJavascriptInterface(it, controller), "native") }
        // Pages upload files through FileUploader (openFileChooser), the JS path for Android 4.4+.
        (webView as? NMWebView)?.addFileUploader(activity)

        appendExtraUserAgent(webView)
        Logger2.logInfo(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    /**
     * Appends the configured extra user agent to the web view's own, separated by a space. A web
     * view kept across a re-initialization already ends with it and is left as it is.
     */
    protected fun appendExtraUserAgent(webView: WebView?) {
        val extraUserAgent = config.extraUserAgent ?: return
        val ua = webView?.settings?.userAgentString
        // For example, with extra "App/1", a user agent ending in " App/1" is left alone;
        // otherwise " App/1" is appended.
        if (ua?.endsWith(" $extraUserAgent") != true)
            webView?.settings?.userAgentString = "$ua $extraUserAgent"
    }

    abstract fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?)

    abstract fun initClose(closeButton: Button?)

    abstract fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?)

    abstract fun initProgressBar(progressBar: ProgressBar?)

    abstract fun initWebView(webView: WebView?)

    abstract fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?)

    abstract fun initFloatingBack(floatingBackButton: Button?)

    abstract fun initControllerBar(
        controllerBar: ViewGroup?,
        back: View?,
        forward: View?,
        refresh: View?,
        stop: View?,
        browser: View?,
        share: View?
    )

    abstract fun initNotShowToday(
        notShowToday: ViewGroup?,
        checkBox: CheckBox?,
        text: TextView?
    )

    abstract fun initCustomViews(customViews: Map<String, View>?)

    private val foundViews = hashMapOf<Int, View>()

    @Suppress("UNCHECKED_CAST")
    protected fun <T : View> findViewById(id: Int): T? {
        return foundViews[id] as? T
            ?: (contentView.findViewById<View>(id) as? T)
                ?.also {
                    foundViews[id] = it
                }
    }

    fun setErrorViewVisible(visible: Boolean) {
        if (visible) {
            // The web view is removed from layout, while the title is hidden but keeps its space,
            // so the title bar does not shift.
            webView?.visibility = View.GONE
            titleText?.visibility = View.INVISIBLE
            errorLayout?.visibility = View.VISIBLE
            // Stops any load still in progress while the error page is shown.
            webView?.stopLoading()
        } else {
            webView?.visibility = View.VISIBLE
            titleText?.visibility = View.VISIBLE
            errorLayout?.visibility = View.GONE
        }
    }

    fun setProgressBarVisible(visible: Boolean) {
        // `config.useProgressBar` overrides the request, so a disabled progress bar stays hidden.
        if (visible && config.useProgressBar) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    fun syncControllerBarBackForward() {
        // Each button is enabled only when the config allows it and the history permits that move;
        // a null web view disables both.
        controllerBarBack?.isEnabled = config.controllerBarConfig.useBack && (webView?.canGoBack() ?: false)
        controllerBarForward?.isEnabled = config.controllerBarConfig.useForward && (webView?.canGoForward() ?: false)
    }

    fun syncFloatingBack() {
        // The floating button is used only when the controller bar is off and the floating button
        // is on; in every other case the button is hidden.
        val webView = when {
            config.useControllerBar -> null
            config.useFloatingBackButton -> this.webView
            else -> null
        }

        if (webView != null && webView.canGoBack()) {
            floatingBackButton?.visibility = View.VISIBLE
        } else {
            floatingBackButton?.visibility = View.GONE
        }
    }

    fun toggleRefreshStop(showRefresh: Boolean) {
        // With refresh disabled in the config, a disabled stop button is always shown and
        // `showRefresh` is ignored.
        if (!config.controllerBarConfig.useRefresh) {
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarStop?.isEnabled = false
            controllerBarRefresh?.visibility = View.GONE
            controllerBarRefresh?.isEnabled = false
        } else {
            controllerBarStop?.isEnabled = true
            controllerBarRefresh?.isEnabled = true

            // Exactly one of refresh and stop is visible: refresh when `showRefresh` is true, stop
            // when it is false.
            if (showRefresh) {
                controllerBarRefresh?.visibility = View.VISIBLE
                controllerBarStop?.visibility = View.GONE
            } else {
                controllerBarStop?.visibility = View.VISIBLE
                controllerBarRefresh?.visibility = View.GONE
            }
        }
    }

}
