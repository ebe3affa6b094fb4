/*
 * Intercepts URLs loaded inside the promotion web view and turns promotion deep links into
 * actions, logging clicks and closes against the controller's current promotion and its index.
 * onPageLoading checks the sku-list and KakaoTalk schemes first, then classifies the URL with
 * URLType and sends it to a handler for show, run, purchase, market and other kinds, falling back
 * to the base client. Purchase links store the page's callback on the controller and rebuild a
 * purchase URI from the promotion. The sku-list link writes the stored SKU list into the page's
 * sessionStorage and then calls back a named page function.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import zalvovan.session.Logger2
import org.json.JSONObject
import app.adid.SdkUtils

class PromotionWebViewClient internal constructor(private val promotionController: PromotionController) : NMWebViewClient(promotionController) {
    companion object {
        private val TAG = PromotionWebViewClient::class.java.name
    }

    private fun isKakaoTalk(uri: Uri): Boolean {
        return WebViewDeepLinkUtil.matches(uri.scheme, "kakaotalk")
    }

    private fun isSkuList(uri: Uri): Boolean {
        // Matches the nmwebview/skulist path under the shared deep-link scheme.
        return isMatchedUrl(uri.toString(), WebViewDeepLinkUtil.SCHEME, "nmwebview", "skulist")
    }

    // 카카오톡 딥링크
    private fun startKakaoTalkDeepLink(activity: Activity, uri: Uri) {
        // If no app handles the kakaotalk URI, the Play Store details page for KakaoTalk is opened
        // instead.
        var intent: Intent
        try {
            intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"))
            activity.startActivity(intent)
        }
    }

    private fun startMarketDeepLink(context:Context, url:String) {
        WebViewDeepLinkUtil.startDeepLink(context, url)
    }

    // 구매처리 딥링크
    private fun startPurchaseDeepLink(activity:Activity, uri:Uri, promotion:PromotionData?, promotionIndex:Int) {
        // The callback is saved on the controller before productCode is checked, so it is replaced
        // even when the purchase is refused.
        val productId = uri.getQueryParameter("productCode")
        promotionController.purchaseCallback = uri.getQueryParameter("callback")
        if (productId == null || productId.isEmpty()) {
            Logger2.logDebug(TAG, "/purchase productCode is null or empty")
            // A missing productCode shows a failure dialog using strings from the locale context,
            // and a missing string resource only prints the stack trace.
            val localeContext = WebViewUtil.INSTANCE.getLocaleContext(activity)
            try {
                val msg = localeContext.getString(SdkUtils.getStringId(localeContext, "nm_webview_purchase_fail"))
                val confirm = localeContext.getString(SdkUtils.getStringId(localeContext, "nm_webview_confirm"))
                DialogUtil.showDialog(activity) {
                    it.setMessage(msg)
                    it.setPositiveButton(confirm, null)
                    it
                }
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        } else {
            // A click is logged only after the purchase deep link has been started, with the
            // product code attached.
            val deepLinkUri = getPurchaseUri(promotion, productId)
            WebViewDeepLinkUtil.startDeepLink(activity, deepLinkUri)
            PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_PURCHASE, productId)
        }
    }

    fun getPurchaseUri(promotion: PromotionData?, productCode: String): Uri {
        val popupKey = promotion?.seq ?: 0
        val builder = Uri.Builder()
        builder.scheme(WebViewDeepLinkUtil.SCHEME)
        builder.authority("iap")
        builder.path("purchase")
        builder.appendQueryParameter("productCode", productCode)
        builder.appendQueryParameter("popupKey", popupKey.toString())
        builder.appendQueryParameter("trackingId", promotion?.trackingId ?: "")
        builder.appendQueryParameter("type", "PR")
        builder.appendQueryParameter("purchaseResult", "promotion")
        builder.appendQueryParameter("serviceType", "PROMOTION")
        builder.appendQueryParameter("serviceKey", popupKey.toString())
        val deepLinkUri = builder.build()
        Logger2.logInfo(TAG, deepLinkUri.toString())
        return deepLinkUri
    }

    // 런처 실행 딥링크
    private fun startRunDeepLink(activity:Activity, uri:Uri, promotion:PromotionData?, promotionIndex:Int) {
        val gameCode = uri.getQueryParameter("gamecode")
        Logger2.logDebug(TAG, "/run gameCode:$gameCode")
        // An empty or missing gamecode returns without logging a click or launching anything.
        if (TextUtils.isEmpty(gameCode)) {
            Logger2.logDebug(TAG, "/run gameCode is null or empty")
            return
        }
        PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_RUN_GAME)

        // The lambda logs a run-game close and closes the base client's controller when
        // WebViewDeepLinkUtil invokes it.
        WebViewDeepLinkUtil.startRunDeepLink(activity, gameCode) {
            PromotionLog.sendCloseLog(promotion, promotionIndex, PromotionLog.CLOSE_TYPE_RUN_GAME)
            controller.close()
        }
    }

    // 링크 새창 실행 딥링크
    private fun startShowDeepLink(context:Context, uri:Uri, promotion:PromotionData?, promotionIndex:Int) {
        val linkUrl = uri.getQueryParameter("url")
        Logger2.logDebug(TAG, "/show url:$linkUrl")
        // An empty url parameter is ignored, and the click is logged only when a link will
        // actually be opened.
        if (linkUrl == null || linkUrl.isEmpty()) {
            Logger2.logDebug(TAG, "/show url is null or empty")
            return
        }
        PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_SHOW)
        WebViewDeepLinkUtil.startDeepLink(context, linkUrl)
    }

    private fun startSkuListDeepLink(context:Context, uri:Uri, webView: WebView?) {
        // The SKU list is written to sessionStorage before the callback script is sent, so the
        // callback finds SkuList already set; JSONObject.quote turns the list into a JavaScript
        // string literal.
        val skuList = PromotionPreference.with(context).getSkuList()
        Logger2.logDebug(TAG, "skuList: $skuList")
        if (skuList != null && !skuList.isEmpty()) {
            val script = "(function(){" +
                    "window.sessionStorage.setItem('SkuList'," + JSONObject.quote(skuList) + ");" +
                    "})()"
            webView?.evaluateJavascript(script, null)
        }
        // No callback is run when the parameter is missing or empty, but the storage step above
        // still happens.
        uri.getQueryParameter("callback")?.takeIf { it.isNotEmpty() }?.also { callback ->
            webView?.evaluateJavascript(buildCallbackScript(callback), null)
        }
    }

    // 콜백 이름(점으로 구분된 경로 포함)을 문자열로 전달하여 해당 함수를 호출
    private fun buildCallbackScript(callback: String): String {
        // Walks the dotted name from window and calls the function with its parent object as this.
        // For example, app.ui.done resolves window.app.ui.done and calls it with this set to
        // app.ui. If any segment is missing, o becomes undefined and nothing is called.
        return "(function(){" +
                "var p=" + JSONObject.quote(callback) + ".split('.'),o=window,t=null;" +
                "for(var i=0;i<p.length;i++){t=o;o=(o==null)?undefined:o[p[i]];}" +
                "if(typeof o==='function'){o.call(t);}" +
                "})()"
    }

    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        // A web view whose context is not an Activity is left to load normally.
        val activity = view?.context as? Activity ?: return false
        val controller = promotionController
        val promotion = controller.currentPromotion
        val promotionIndex = controller.promotionIndex
        val uri = Uri.parse(url ?: "")

        var ret: Boolean

        // These two checks run before URLType classification, so sku-list and KakaoTalk URLs never
        // reach the typed handlers or the base client.
        if (isSkuList(uri)) {
            startSkuListDeepLink(activity, uri, view)
            return true
        }

        // 카카오톡 딥링크
        if (isKakaoTalk(uri)) {
            startKakaoTalkDeepLink(activity, uri)
            return true
        }

        // Returning true means the URL was handled here, while the branches that call super leave
        // the decision to the base client.
        val type = NMWebViewClient.URLType.get(url, this.controller.contentsName)
        if (type == null) {
            ret = super.onPageLoading(view, url)
        } else {

            when (type) {
                URLType.SHOW -> {
                    startShowDeepLink(activity, uri, promotion, promotionIndex)
                    ret = true
                }
                URLType.RUN -> {
                    startRunDeepLink(activity, uri, promotion, promotionIndex)
                    ret = true
                }
                URLType.PURCHASE -> {
                    startPurchaseDeepLink(activity, uri, promotion, promotionIndex)
                    ret = true
                }
                URLType.APP_EVENT -> {
                    // An app-event link counts as both a click and a close before the base client
                    // handles it.
                    PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_DEEPLINK)
                    PromotionLog.sendCloseLog(promotion, promotionIndex, PromotionLog.CLOSE_TYPE_DEEPLINK)
                    ret = super.onPageLoading(view, url)
                }
                URLType.MARKET -> {
                    // The raw URL, not the parsed uri, is passed on.
                    startMarketDeepLink(activity, url ?: "")
                    ret = true
                }
                URLType.OTHER_KIT -> {
                    PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_DEEPLINK)
                    ret = super.onPageLoading(view, url)
                }
                URLType.DEFAULT -> {
                    if (!promotion?.url.equals(url, true)) {
                        Logger2.logDebug(TAG, "DEFAULT WINDOW")
                        PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_DEFAULT)
                    }
                    ret = super.onPageLoading(view, url)
                }

                else -> {
                    ret = super.onPageLoading(view, url)
                }
            }
        }
        return ret
    }
}
