/*
 * Decides, for each navigation in a WebView, whether the page loads normally or the URL is handled
 * as an app action. Both shouldOverrideUrlLoading overloads pass the URL to onPageLoading, which
 * sorts it into a URLType and sends every non-DEFAULT type to a WebViewDeepLinkUtil handler. Those
 * URLs are consumed, so the WebView does not navigate to them. Page lifecycle callbacks keep the
 * isError flag: onPageStarted clears it, main-frame errors set it through onReceiveError, and
 * onPageFinished passes it to the controller. The framework overrides are final, so subclasses
 * change behaviour only through onPageLoading and onReceiveError.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import zalvovan.session.Logger2
import java.util.Locale

open class NMWebViewClient(protected val controller: BaseWebViewController) : WebViewClient() {
    /**
     * Holds whether the current page failed, from onPageStarted until the next onPageStarted.
     * Other code can read it, but only this class and its subclasses can set it.
     */
    var isError = false
        protected set

    enum class URLType {
        DEFAULT,
        SHOW,
        RUN,
        PURCHASE,
        REWARD,
        COPY,
        PASTE,
        APP_EVENT,
        OTHER_KIT,
        INTENT,
        MARKET,
        OLD_SHOW,
        OLD_RUN,
        OLD_REWARD,
        OLD_PASTE,
        OLD_WEB_SHOP,
        UNKNOWN_DEEPLINK;

        companion object {
            @JvmStatic
            operator fun get(url: String?, contentsName: String): URLType? {
                if (url != null) {
                    val uri = Uri.parse(url)
                    if (uri.scheme == null) {
                        return null
                    }

                    if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)) {
                        if (WebViewDeepLinkUtil.matches(uri.host, "nmwebview")) {
                            // A deep link with host "nmwebview" and an empty path is still a deep
                            // link, so it gets UNKNOWN_DEEPLINK rather than DEFAULT.
                            if (uri.path.isNullOrEmpty()) {
                                return UNKNOWN_DEEPLINK
                            }
                            return if (WebViewDeepLinkUtil.matches(uri.path, "show")) {
                                SHOW
                            } else if (WebViewDeepLinkUtil.matches(uri.path, "run")) {
                                RUN
                            } else if (WebViewDeepLinkUtil.matches(uri.path, "purchase")) {
                                PURCHASE
                            } else if (WebViewDeepLinkUtil.matches(uri.path, "reward")) {
                                REWARD
                            } else if (WebViewDeepLinkUtil.matches(uri.path, "copy")) {
                                COPY
                            } else if (WebViewDeepLinkUtil.matches(uri.path, "paste")) {
                                PASTE
                            } else {
                                UNKNOWN_DEEPLINK
                            }
                        } else if (WebViewDeepLinkUtil.matches(uri.host, "app.event.manager")) {
                            return APP_EVENT
                        } else {
                            return OTHER_KIT
                        }
                    } else if (WebViewDeepLinkUtil.matches(uri.scheme, "intent")) {
                        return INTENT
                    } else if (WebViewDeepLinkUtil.matches(uri.scheme, "market")) {
                        return MARKET
                    } else if (url.contains(contentsName) && uri.host == HOST_CLICK && uri.path == PATH_DEEPLINK) {
                        return OLD_SHOW
                    } else if (url.contains(SCHEME_COMMON_WEBSHOP) && uri.host == HOST_CLICK) {
                        return OLD_WEB_SHOP
                    } else if (url.startsWith("run://")) {
                        return OLD_RUN
                    } else if (url.lowercase(Locale.ENGLISH).startsWith(REWARD_URL.lowercase(Locale.ENGLISH))) {
                        return OLD_REWARD
                    } else if (url.lowercase(Locale.ENGLISH).startsWith(ACTION_COUPON_INPUT.lowercase(Locale.ENGLISH))) {
                        return OLD_PASTE
                    }
                    return DEFAULT
                }
                return null
            }
        }
    }

    /**
     * The scheme must always match. Host and path are checked only when a target is given, so
     * passing only a scheme accepts any host and path.
     */
    protected fun isMatchedUrl(originUrl: String, targetScheme: String, targetHost: String? = null, targetPath: String? = null): Boolean {
        val uri = Uri.parse(originUrl)
        if (!WebViewDeepLinkUtil.matches(uri.scheme, targetScheme)) {
            return false
        }
        if (targetHost != null) {
            if (!WebViewDeepLinkUtil.matches(uri.host, targetHost)) {
                return false
            }
        }
        if (targetPath != null) {
            if (!WebViewDeepLinkUtil.matches(uri.path, targetPath)) {
                return false
            }
        }
        return true
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        Logger2.logDebug(TAG, "doUpdateVisitedHistory : $url")
        super.doUpdateVisitedHistory(view, url, isReload)
        val webViewController = controller
        // Only WebViewController instances get visited-history updates; other
        // BaseWebViewController subtypes are skipped.
        if (webViewController is WebViewController) {
            webViewController.doUpdateVisitedHistory(view, url, isReload)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Logger2.logDebug(TAG, "onPageFinished : $url")
        // Cookie sync runs before the controller hears the page finished.
        CookieUtil.INSTANCE.sync()
        // isError reflects any main-frame error reported since the last onPageStarted.
        controller.onPageFinished(view, url, isError)
        (view as? NMWebView)?.setTitle(view?.title)
        super.onPageFinished(view, url)
    }

    /**
     * Returning true consumes the URL. Returning false for a missing view, a non-Activity context,
     * an empty URL or a missing scheme lets the WebView load the page itself.
     */
    protected open fun onPageLoading(view: WebView?, url: String?): Boolean {
        if (view == null) {
            Logger2.logWarning(TAG, "view is null")
            return false
        }
        val context = view.context
        if (context !is Activity) {
            Logger2.logWarning(TAG, "context is not Activity")
            return false
        }

        if (url.isNullOrEmpty()) {
            Logger2.logWarning(TAG, "url is null or empty.")
            return false
        }

        val uri: Uri? = Uri.parse(url)
        if (uri == null) {
            Logger2.logWarning(TAG, "Uri.parse(url) is null.")
            return false
        }

        Logger2.logDebug(TAG, "scheme: ${uri.scheme}, host: ${uri.host}, path: ${uri.path}")

        val scheme = uri.scheme
        if (scheme.isNullOrEmpty()) {
            Logger2.logDebug(TAG, "scheme is null of empty.")
            return false
        }

        // The scheme was checked above and URLType.get parses the same string, so it returns a
        // type here.
        val urlType = URLType[url, controller.contentsName]
        if (urlType != null) {
            when (urlType) {
                URLType.SHOW -> WebViewDeepLinkUtil.startShowDeepLink(context, uri)
                URLType.RUN -> WebViewDeepLinkUtil.startRunDeepLink(context, uri.getQueryParameter("gamecode"))
                // The legacy web shop link is handled the same way as a new-style purchase link.
                URLType.PURCHASE, URLType.OLD_WEB_SHOP -> WebViewDeepLinkUtil.startPurchaseDeepLink(context, uri, controller.trackingId)
                URLType.REWARD -> WebViewDeepLinkUtil.startRewardDeepLink(context, uri, view)
                URLType.COPY -> WebViewDeepLinkUtil.startCopyDeepLink(context, uri)
                URLType.PASTE -> WebViewDeepLinkUtil.startPasteDeepLink(context, view, uri.getQueryParameter("callback"))
                URLType.APP_EVENT -> WebViewDeepLinkUtil.startAppEventDeepLink(context, uri, controller.trackingId)
                URLType.OTHER_KIT -> WebViewDeepLinkUtil.startOtherKitDeepLink(context, uri, controller.contentsName, controller.callbackKitName, controller.trackingId)
                URLType.INTENT -> WebViewDeepLinkUtil.startIntentDeepLink(context, uri, view)
                URLType.MARKET -> WebViewDeepLinkUtil.startDeepLink(context, uri)
                URLType.OLD_SHOW -> {
                    Logger2.logDebug(TAG, "click event")
                    WebViewDeepLinkUtil.startDeepLink(context, uri.getQueryParameter("url"))
                }
                URLType.OLD_RUN -> {
                    Logger2.logDebug(TAG, "RUN WINDOW")
                    val gamecode = url!!.substring("run://".length)
                    WebViewDeepLinkUtil.startRunDeepLink(context, gamecode)
                }
                URLType.OLD_REWARD -> {
                    Logger2.logDebug(TAG, "showViewListener.onRewarded")
                    // The rewarded broadcast is sent even when no action parameter follows.
                    WebViewBroadcast.send(context.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)
                    // Load whatever follows the action parameter
                    val actionIndex = url!!.indexOf(ACTION_STRING)
                    if (actionIndex > -1) {
                        val substring = url.substring(actionIndex + ACTION_STRING.length)
                        Logger2.logDebug("shouldOverrideUrlLoading - substring", substring)
                        view?.loadUrl(substring)
                    }
                }
                // The legacy coupon link pastes using the fixed callback name "inputApply", not
                // one taken from the URL.
                URLType.OLD_PASTE -> WebViewDeepLinkUtil.startPasteDeepLink(context, view, "inputApply")
                // Unknown deep links are only logged. They still count as non-DEFAULT, so the
                // WebView does not navigate to them.
                URLType.UNKNOWN_DEEPLINK -> {
                    val path = uri.path
                    if (path.isNullOrEmpty()) {
                        Logger2.logWarning(TAG, "path is null or empty")
                    }
                }
                else -> {
                }
            }
        }
        // Only DEFAULT lets the WebView continue loading; every other type has already been
        // handled above.
        return urlType != URLType.DEFAULT
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger2.logDebug(TAG, "onPageStarted : $url")
        // The flag is reset before the controller is notified, so each page starts with no error.
        isError = false
        controller.onPageStarted(view, url, favicon)
    }

    /**
     * Subclasses can extend this hook. Calling super keeps the log and the isError update.
     */
    protected open fun onReceiveError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Logger2.logWarning(TAG, "onReceivedError : $failingUrl : [$errorCode] $description")
        isError = true
    }

    /**
     * The older overload routes through the same hook as the request-based one, so both report
     * errors the same way.
     */
    final override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        onReceiveError(view, errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    final override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // The condition is true when the request is null or is for the main frame. Failures of
        // sub-resources such as images do not set isError. A null error is reported as code 0.
        if (request?.isForMainFrame != false) {
            onReceiveError(view, error?.errorCode ?: 0, error?.description?.toString(), request?.url?.toString())
        }
        super.onReceivedError(view, request, error)
    }

    final override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Logger2.logDebug(TAG, "shouldOverrideUrlLoading : " + request?.url?.toString())
        // super is asked only when onPageLoading declines the URL.
        return onPageLoading(view, request?.url?.toString()) || super.shouldOverrideUrlLoading(view, request)
    }

    final override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Logger2.logDebug(TAG, "shouldOverrideUrlLoading : $url")
        return onPageLoading(view, url) || super.shouldOverrideUrlLoading(view, url)
    }

    companion object {
        /**
         * Marks where the URL to load begins inside a legacy reward URL.
         */
        private const val ACTION_STRING = "action="

        private const val REWARD_URL = "receiverewardok"

        private const val ACTION_COUPON_INPUT = "couponinput"


        const val HOST_CLICK = "click"
        private const val PATH_DEEPLINK = "/deeplink"

        const val SCHEME_COMMON_WEBSHOP = "commonwebshop"
        const val RUN_URL = "run://"

        /**
         * Uses the base WebViewClient class name, so log lines are tagged with the framework class
         * name, not this subclass.
         */
        private val TAG = WebViewClient::class.java.name
    }
}
