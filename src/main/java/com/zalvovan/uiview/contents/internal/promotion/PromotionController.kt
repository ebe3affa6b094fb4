/*
 * Runs a promotion dialog whose web views show a list of promotions one at a time, with
 * promotionIndex marking the current one. WebView callbacks reach the base controller only when
 * they come from the view manager's current web view. In invisible-show mode the dialog appears
 * when the current page finishes or after a two-second timeout, whichever comes first. Close
 * actions log first and then call closePromotion, which either advances to the next web view and
 * logs a show, or closes. Purchase results go back to the page as a JavaScript callback.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Promotion
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference
import zalvovan.session.Logger2

class PromotionController(activity: Activity, dialog: Dialog, promotionContents: Promotion, listener: OnWebViewEventListener,
                          config: WebViewConfig.Value)
    : WebViewController(activity, dialog, promotionContents, listener, config) {

    private val promotionContents: Promotion
    /**
     * Non-null only while a timed show is pending; showDialogWhenPageFinished treats it as the
     * flag, and both show paths clear it so the dialog is not shown twice.
     */
    private var delayedShowHandler: Handler? = null

    // Currently does nothing.
    private fun fixKitkatBug(url: String?) {}

    var promotionIndex = 0
    /**
     * Callbacks from any web view other than the current one are dropped by the overrides below.
     */
    private fun isCurrentWebView(webView: WebView?): Boolean {
        return webView == viewManager.webView
    }

    private fun showDialogDelayed() {
        // When not in invisible-show mode nothing is scheduled, delayedShowHandler stays null, and
        // the page-finished path does nothing either.
        if (!contents.isShowInvisibly) return
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // The timeout shows the dialog only while the first promotion is current.
            if (promotionIndex == 0) {
                Logger2.logDebug(TAG, "showDialogDelayed")
                dialog.show()
                delayedShowHandler = null
            }
        }, SHOW_DIALOG_TIMEOUT)
        delayedShowHandler = handler
    }

    private fun showDialogWhenPageFinished(webView: WebView?, url: String?) {
        if (delayedShowHandler == null) return
        if (isCurrentWebView(webView)) {
            Logger2.logDebug(TAG, "showDialogWhenPageFinished")
            // Cancels the pending timeout so the dialog is not shown a second time.
            delayedShowHandler?.removeCallbacksAndMessages(null)
            delayedShowHandler = null
            dialog.show()
        }
    }

    /**
     * Null when the list is null or the index is past its end, e.g. size 3 and index 3 gives null.
     */
    val currentPromotion: PromotionData?
        get() {
            val size = promotionList?.size ?: 0
            return if (promotionIndex < size) promotionList?.get(promotionIndex) else null
        }
    val promotionList: List<PromotionData>?
        get() {
            return promotionContents.promotionList
        }

    fun closePromotion() {
        val viewManager = viewManager as? PromotionViewManager
        // A missing PromotionViewManager, or nextWebView returning false, closes the whole dialog;
        // otherwise the show log is sent for whatever promotion is now current.
        if (viewManager == null || !viewManager.nextWebView()) {
            close()
        } else {
            fixKitkatBug(this.viewManager.webView?.url)
            val applicationContext = activity.applicationContext
            PromotionLog.sendShowLog(applicationContext, currentPromotion, promotionIndex)
        }
    }

    override fun doNotShowToday() {
        // The log is sent before closePromotion so it names the promotion being dismissed, not the
        // next one.
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, PromotionLog.CLOSE_TYPE_NOT_SHOW_TODAY)
        val global = contents.global
        val pref = WebViewPreference.with(activity, global.preferenceConfigInternal)
        pref.saveNotShowToday(currentPromotion?.url)
        closePromotion()

    }

    override fun doUpdateVisitedHistory(webView: WebView?, url: String?, isReload: Boolean) {
        if (isCurrentWebView(webView)) super.doUpdateVisitedHistory(webView, url, isReload)
    }

    /**
     * Loads nothing here; it only schedules the delayed show.
     */
    override fun loadUrlOnCreate() {
        Logger2.logDebug(TAG, "loadUrlOnCreate")
        showDialogDelayed()
    }

    override fun onBackPressedClose() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, PromotionLog.CLOSE_TYPE_DEFAULT)

        closePromotion()
    }

    fun onClickClose(): Boolean {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, PromotionLog.CLOSE_TYPE_DEFAULT)
        closePromotion()
        return true
    }

    /**
     * Logs the error-view click and returns false, while onClickClose closes and returns true.
     */
    fun onClickErrorView(): Boolean {
        PromotionLog.sendClickLog(currentPromotion, promotionIndex, PromotionLog.CLICK_TYPE_ERROR_VIEW)
        return false
    }

    override fun onPageFinished(webView: WebView?, url: String?, isError: Boolean) {
        showDialogWhenPageFinished(webView, url)
        if (isCurrentWebView(webView)) {
            Logger2.logDebug(TAG, "isWebViewVisible onPageFinished")
            val viewManager = viewManager as? PromotionViewManager
            viewManager?.syncScrollArrow()
            fixKitkatBug(url)
            super.onPageFinished(webView, url, isError)
        }
    }

    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        if (isCurrentWebView(webView)) super.onPageStarted(webView, url, favicon)
    }

    override fun onProgressChanged(webView: WebView?, newProgress: Int) {
        if (isCurrentWebView(webView)) super.onProgressChanged(webView, newProgress)
    }

    internal var purchaseCallback: String? = null
    fun onReceivedPurchaseResult(productCode: String?, result: String?, data: String?) {
        // Produces e.g. javascript:cb('p1', 'ok', 'x'), with each argument escaped for a
        // single-quoted string.
        val javascriptCommand = "javascript:" + purchaseCallback + "('" + escapeJsArgument(productCode) + "', '" +
                escapeJsArgument(result) + "', '" + escapeJsArgument(data) + "')"
        Logger2.logDebug(TAG, "webview sendPurchaseResult $javascriptCommand")
        val webView = viewManager.webView
        webView?.loadUrl(javascriptCommand)
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    private fun escapeJsArgument(value: String?): String {
        // A null value becomes the text "null". Backslashes are escaped first so the backslashes
        // added for quotes and newlines are not doubled; e.g. it's becomes it\'s.
        return value.toString().replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
    }

    override fun onReceivedTitle(webView: WebView?, title: String?) {
        if (isCurrentWebView(webView)) super.onReceivedTitle(webView, title)
    }

    companion object {
        /**
         * In milliseconds, so the fallback show fires two seconds after loadUrlOnCreate.
         */
        private const val SHOW_DIALOG_TIMEOUT: Long = 2000
        private val TAG = PromotionController::class.java.name
    }

    init {
        this.promotionContents = promotionContents
    }
}
