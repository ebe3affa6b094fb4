/*
 * Runs one web-view dialog built from a Contents object and a config. It lazily gets a view
 * manager from the contents and passes page, chrome, keyboard and configuration events to that
 * manager and to the event listener. Host lifecycle events arrive as broadcast intents at the
 * receiver returned by getBroadcastReceiver. That receiver first offers each action to the
 * contents, then maps it to showing or hiding the dialog, pausing or resuming the web view, or
 * closing. onDismiss is the teardown step: it releases the keyboard layout listener, drops pending
 * resume callbacks and destroys an NMWebView.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import zalvovan.session.Logger2
import java.util.HashMap

/**
 * Every view operation goes through viewManager, so the manager's nullable views (webView,
 * mainFrame, titleText, progressBar) make most calls silently do nothing when that view is absent.
 */
open class WebViewController(override val activity: Activity,
                                 val dialog: Dialog,
                                 override val contents: Contents,
                                 val listener: OnWebViewEventListener,
                                 val config : WebViewConfig.Value): BaseWebViewController {
    final override val contentsName: String
    final override val callbackKitName: String
    val softInputMode: Int
    val url: String
    /**
     * Set only by initSoftInputMode when the contents ask for SOFT_INPUT_ADJUST_RESIZE, otherwise
     * null; onDismiss hands it back to ViewUtil for release.
     */
    private var forcedAdjustSizeListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Bound to the main looper so the delayed resume runs on the UI thread; the broadcast receiver
     * and onDismiss share it, which lets dismissal cancel a pending resume.
     */
    private val resumeHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first access with this controller and the config, so the first call to any accessor
     * below creates the manager.
     */
    val viewManager: BaseViewManager by lazy {
        contents.getViewManagerInternal(this, config)
    }

    init {
        contentsName = contents.global.contentsName
        // Falls back to the global contents name when the contents give a null or empty callback
        // kit name, e.g. "" becomes contentsName.
        callbackKitName =
            if (contents.callbackKitName.isNullOrEmpty()) contents.global.contentsName else contents.callbackKitName!!
        softInputMode = contents.softInputMode
        url = contents.url
    }

    /**
     * The callback is not stored; the custom view is simply placed in the manager's main frame,
     * and nothing happens if that frame is null.
     */
    override fun addFullScreenView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        viewManager.mainFrame?.addView(view)
    }

    /**
     * The listener gets CLOSED only when the contents return a non-null result; the dialog is
     * dismissed either way.
     */
    override fun close(result: WebViewResult?) {
        contents.onClosedInternal(activity, this, result)?.also {
            listener.onEvent(WebViewState.CLOSED, it)
        }
        dialog.dismiss()
    }

    override fun doNotShowToday() {
        // The flag is stored under the contents' own key, so each contents tracks its own "not
        // today" state before the dialog closes with no result.
        WebViewPreference.with(activity, contents.global.preferenceConfigInternal).saveNotShowToday(contents.doNotShowTodayKey)
        close(null)
    }

    fun getBroadcastReceiver(): WebViewBroadcast.WebViewBroadcastReceiver = object : WebViewBroadcast.WebViewBroadcastReceiver {
        private val handler = resumeHandler

        override fun onReceive(context: Context?, intent: Intent) {
            val extras = intent.extras
            if (extras == null) {
                Logger2.logWarning(TAG, "extras is null")
                return
            }
            Logger2.logDebug(TAG, extras.toString())

            // A missing action becomes an empty string, which matches no branch and is logged as
            // unknown unless the contents consume it.
            val action = extras.getString(WebViewBroadcast.EXTRA_ACTION) ?: ""
            // The contents get first refusal; returning true skips all default handling below.
            if (contents.onReceivedBroadcastInternal(activity, action, extras, this@WebViewController)) {
                return
            }

            if (action == WebViewBroadcast.ACTION_CALL_ON_CLOSED) {
                listener.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
            } else if (action == WebViewBroadcast.ACTION_CALL_ON_REWARDED) {
                listener.onEvent(WebViewState.REWARDED, WebViewResult.RESULT_OK)
            } else if (action == WebViewBroadcast.ACTION_CLOSE) {
                // With no close id in the extras, any controller receiving the broadcast closes;
                // with an id, only the one whose trackingId equals it does.
                if (extras.get(WebViewBroadcast.EXTRA_CLOSE_ID) != null && extras.get(WebViewBroadcast.EXTRA_CLOSE_ID) != contents.trackingId) {
                    return
                }
                // Int.MIN_VALUE marks an absent code: then close gets null, otherwise e.g. code 0
                // with no message gives WebViewResult(0, "", data).
                val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE, Int.MIN_VALUE)
                val message = extras.getString(WebViewBroadcast.EXTRA_MESSAGE)
                val data = extras.get(WebViewBroadcast.EXTRA_DATA)
                var webViewResult: WebViewResult? = null
                if (resultCode != Int.MIN_VALUE) {
                    webViewResult = WebViewResult(resultCode, message ?: "", data)
                }
                close(webViewResult)
            } else if (action == WebViewBroadcast.ACTION_ON_RESUME) {
                // Earlier pending resumes are dropped, so several ON_RESUME broadcasts within 300
                // ms lead to a single onResume and show.
                handler.removeCallbacksAndMessages(null)
                // Resume the hidden dialog and its web view after a short delay
                handler.postDelayed({
                    viewManager.webView?.onResume()
                    dialog.show()
                }, 300)
            } else if (action == WebViewBroadcast.ACTION_ON_PAUSE) {
                viewManager.webView?.onPause()
            } else if (action == WebViewBroadcast.ACTION_ON_STOP) {
                // Hiding instead of dismissing keeps the dialog and web view alive so ON_RESUME
                // can show them again.
                dialog.hide()
            } else if (action == WebViewBroadcast.ACTION_ON_DESTROY) {
                close(null)
            } else if (action == WebViewBroadcast.ACTION_ON_CONFIGURATION_CHANGED) {
                // Only the orientation is copied into a fresh Configuration; every other field
                // keeps its default value.
                val newConfig = Configuration()
                newConfig.orientation = extras.getInt(WebViewBroadcast.EXTRA_ORIENTATION)
                this@WebViewController.onConfigurationChanged(newConfig)
            } else if (action == WebViewBroadcast.ACTION_ON_INITIALIZED_SESSION) {

            } else if (action == WebViewBroadcast.ACTION_ON_SIGNED_SESSION) {

            } else if (action == WebViewBroadcast.ACTION_ON_UPDATED_SESSION) {
                val actionCode = extras.getInt(WebViewBroadcast.EXTRA_ACTION_CODE)
            } else if (action == WebViewBroadcast.ACTION_ON_ACTIVITY_RESULT) {
                (viewManager.webView as? NMWebView)?.onActivityResult(extras)
            } else if (action == WebViewBroadcast.ACTION_ON_REQUEST_PERMISSIONS_RESULT) {
                val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                val permissions = extras.getStringArray(WebViewBroadcast.EXTRA_PERMISSIONS)
                val grantResults = extras.getIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS)
            } else {
                Logger2.logWarning(TAG, "unknown action")
            }
        }
    }

    override val trackingId: String
        get() = contents.trackingId

    override val userData: HashMap<String, String>?
        get() = config.userData

    val contentView: View
        get() = viewManager.contentView

    val webChromeClient: NMWebChromeClient
        get() = contents.getWebChromeClientInternal(this)

    val webViewClient: NMWebViewClient
        get() = contents.getWebViewClientInternal(this)

    /**
     * With adjust-resize, ViewUtil resizes the dialog itself and returns a layout listener kept
     * for release; any other mode goes straight to the dialog window.
     */
    fun initSoftInputMode(dialog: Dialog) {
        if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            // 직접 조절
            forcedAdjustSizeListener = ViewUtil.INSTANCE.applyAdjustResize(dialog)
        } else {
            // 시스템 동작에 맡김.
            dialog.window?.setSoftInputMode(softInputMode)
        }
    }

    fun initSystemBarsVisibility(activitySystemBarsVisibility : Pair<Boolean, Boolean>) {
        // Immersive mode hides both bars on the dialog and on its owner activity; otherwise the
        // dialog copies the pair passed in from the activity.
        if (config.useImmersiveSticky == WebViewConfig.ImmersiveMode.USE) {
            ViewUtil.INSTANCE.setSystemBarsVisibility(dialog.window, Pair(false, false))
            ViewUtil.INSTANCE.setSystemBarsVisibility(dialog.ownerActivity?.window, Pair(false, false))
        } else {
            ViewUtil.INSTANCE.setSystemBarsVisibility(dialog.window, activitySystemBarsVisibility)
        }
    }

    open fun loadUrlOnCreate() {
        // Null post data means a plain loadUrl; otherwise the URL is loaded with postUrl and those
        // bytes as the POST body.
        if (contents.postData == null) {
            viewManager.webView?.loadUrl(url)
        } else {
            viewManager.webView?.postUrl(url, contents.postData ?: ByteArray(0))
        }
    }

    fun onBackPressed() {
        // Back is handled in order: leave full-screen video, then go back in history, and only
        // close once neither applies.
        if (viewManager.webView is NMWebView && (viewManager.webView as NMWebView).isFullScreen) {
            (viewManager.webView as NMWebView).onHideCustomView()
        } else if (viewManager.webView != null && viewManager.webView!!.canGoBack()) {
            viewManager.webView?.goBack()
        } else {
            onBackPressedClose()
        }
    }

    /**
     * Open so subclasses can change what happens when back has nothing left to undo.
     */
    open fun onBackPressedClose() {
        close()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        viewManager.onConfigurationChanged(newConfig)
    }

    fun onDismiss() {
        // Releasing the resize listener and clearing the handler here stops a delayed resume from
        // calling show on a dismissed dialog.
        ViewUtil.INSTANCE.releaseForcedAdjustSize(dialog, forcedAdjustSizeListener)
        resumeHandler.removeCallbacksAndMessages(null)

        viewManager.webView?.let {
            if (it is NMWebView) {
                it.onDestroy()
            }
        }
    }

    fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        viewManager.onKeyboardVisibilityChanged(isVisible)
    }

    /**
     * The listener hears OPENED before the contents' own open hook runs.
     */
    fun onOpened() {
        listener.onEvent(WebViewState.OPENED, WebViewResult.RESULT_OK)
        contents.onOpenedInternal(activity, this)
    }

    /**
     * Page end hides the progress bar, resyncs back and forward controls, shows the refresh button
     * state and shows the error view only when isError is set.
     */
    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        viewManager.run {
            setProgressBarVisible(false)
            syncFloatingBack()
            syncControllerBarBackForward()
            toggleRefreshStop(true)
            setErrorViewVisible(isError)
            // Cutout info is sent to the page only when the dialog is not dimmed.
            if (!config.useDim) {
                cutoutManager?.sendCutoutInfoToWeb(viewManager.webView)
            }
        }
    }

    /**
     * History changes without a page load still need the back and forward controls refreshed.
     */
    open fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        viewManager.run {
            syncFloatingBack()
            syncControllerBarBackForward()
        }
    }

    /**
     * Mirrors onPageFinished: progress bar shown and the refresh/stop toggle flipped the other
     * way.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        viewManager.run {
            setProgressBarVisible(true)
            syncFloatingBack()
            syncControllerBarBackForward()
            toggleRefreshStop(false)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewManager.progressBar?.progress = newProgress
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // Without a title view the title is ignored.
        viewManager.titleText ?: return
        var result = title ?: ""
        if (result.isNotEmpty() && (result.contains("://") || result.length > 50)) {
            result = ""
        }
        viewManager.titleText?.text = result
    }

    fun setContentView() {
        // Reading contentView here creates the view manager if nothing has touched it yet.
        dialog.setContentView(viewManager.contentView)
    }

    companion object {
        /**
         * Log tag shared by the receiver's warnings and debug output.
         */
        internal val TAG = WebViewController::class.java.name
    }

}
