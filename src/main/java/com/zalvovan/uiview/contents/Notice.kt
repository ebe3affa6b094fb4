package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.notice.NoticeLog
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

import zalvovan.session.ChannelResult
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig

import app.auth.SessionManager

import app.network.HttpRequest

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come from the nested Intro and InGame subclasses, each
 * of which fixes the location.
 */
open class Notice private constructor(location: Int): LocationContents(location) {

    /**
     * Carries the (rtnCode, totalCount) pair from the callback-based request so the sync wrapper
     * can return both as one value.
     */
    private data class RequestNoticeCountResponse(
            val returnCode: Int,
            val noticeCount: Int
    )

    /**
     * Epoch milliseconds at open; stays 0 if onOpened never runs, and that 0 is still passed to
     * sendClosedLog.
     */
    private var openedTime: Long = 0

    /**
     * Defaults are no title bar, a dimmed background and a floating back button; each
     * byGMC2Boolean lambda applies the remote value for its key to the matching setting.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig().useTitleBar(false).useDim(true).useFloatingBackButton(true)
            .byGMC2Boolean("useGNB") { config, value ->
                Logger2.logInfo(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
                config.useTitleBar(value)
            }
            .byGMC2Boolean("useDim") { config, value ->
                Logger2.logInfo(TAG, "Since a useDim was set from gmc2, this value is ignored")
                config.useDim(value)
            }
            .byGMC2Boolean("noticeFloatingBackButton") { config, value ->
                Logger2.logInfo(TAG, "Since a noticeFloatingBackButton was set from gmc2, this value is ignored")
                config.useFloatingBackButton(value)
            }
            .byGMC2StrokeColor()

    override val global: Global get() = NoticeGlobal.INSTANCE

    override fun onOpened(activity: Activity) {
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult? {
        NoticeLog.INSTANCE.sendClosedLog(openedTime)
        return super.onClosed(activity, result)
    }

    override fun onLoadUrl(context: Context): URLResult {

        // A non-null result from checkSignIn ends loading and is returned unchanged.
        checkSignIn()?.run { return this }

        val noticeUrl = SessionManager.getInstance().getConstant("noticeUrl")
        // Without a configured notice URL, nothing is loaded and result code 2 is returned.
        if (noticeUrl.isNullOrEmpty()) {

            val result = resultFactory.create(2)
            return toUrlResult(result)
        }

        // 10001 is the intro location
        if(location == NoticeGlobal.LOCATION_INTRO) {
            // A deep-link open bypasses the skip-count and do-not-show-today checks but still
            // queries the notice count.
            if(!fromDeepLink) {

                checkSkipCount(context)?.run { return this }

                checkDoNotShowToday(context, noticeUrl)?.run { return this }
            }
            val response = requestNoticeCountSync()
            // A null response becomes code -99 and count 0, which takes the error branch and
            // yields result 14 with the message "returnCode : -99".
            val returnCode = response?.run { returnCode } ?: -99
            val noticeCount = response?.run { noticeCount } ?: 0

            // Both 0 and -1 count as success; only then does a zero count give
            // RESULT_CODE_NOTICE_EMPTY, while a nonzero count falls through to build the list URL.
            if(returnCode == 0 || returnCode == -1) {
                if(noticeCount == 0) {
                    val result = resultFactory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY)
                    return toUrlResult(result)
                }
            } else {
                val message = "returnCode : $returnCode"
                val result = resultFactory.create(14, error = message)
                return toUrlResult(result)
            }
        }

        val url = Uri.parse(noticeUrl).buildUpon()
                .appendPath(SdkConfig.getClientId())
                .appendPath("list")
                .build()
                .toString()
        Logger2.logVerbose(TAG, "url :$url")

        // Cookies are set before the URL is returned so that the first page request can carry
        // them.
        val params = SessionManager.getInstance().cookieForPromotionView
        CookieUtil.INSTANCE.setZalvovanCookies(context, params)

        return Contents.URLResult(url, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object: NMWebViewClient(controller) {

            override fun onPageLoading(view: WebView?, url: String?): Boolean {

                val uri = Uri.parse(url ?: "")
                if(url != null && url.contains("run://")) {
                    Logger2.logDebug(TAG, "RUN WINDOW")

                    val activity = view?.context as? Activity
                    if(activity == null) {
                        Logger2.logWarning(TAG, "context is not Activity")
                        return false
                    }

                    // Without a query there is no game code to extract, yet the link is still
                    // consumed by returning true.
                    if (url.contains("?")) {
                        // the game code follows the 6 characters of "run://"
                        val gameCode = url.split("?")[0].substring(6)
                        // Android's Uri.getQueryParameter throws UnsupportedOperationException on
                        // opaque URIs; the null fallback then leads to the game-info dialog.
                        val packageName = try {
                            uri.getQueryParameter("packageName")
                        } catch (e: UnsupportedOperationException) {
                            e.printStackTrace()
                            null
                        }

                        Logger2.logVerbose(TAG, "gameCode : $gameCode")
                        Logger2.logVerbose(TAG, "packageName : $packageName")

                        // With no package name, the dialog gets the gameInfoUrl constant and the
                        // game code; otherwise it works from the package name alone.
                        if(packageName.isNullOrEmpty()) {
                            val gameInfoUrl = SessionManager.getInstance().getConstant("gameInfoUrl")
                            DialogUtil.showRunOrInstallGame(activity, gameInfoUrl, gameCode, null)
                        } else {
                            DialogUtil.showRunOrInstallGame(activity, packageName)
                        }

                        NoticeLog.INSTANCE.sendRunGameLog(gameCode)
                        return true
                    }

                    Logger2.logDebug(TAG, "gameCode is null or empty")
                    return true
                }

                // The URL type only decides whether a deep-link log is sent; navigation is still
                // handed to the superclass below.
                URLType.get(url, NoticeGlobal.INSTANCE.contentsName)?.run {

                    when(this) {
                        URLType.SHOW -> {
                            val contentsUrl = uri.getQueryParameter("url")
                            if(!contentsUrl.isNullOrEmpty()) {
                                NoticeLog.INSTANCE.sendDeepLinkLog()
                            }
                        }
                        URLType.RUN -> {
                            val gameCode = uri.getQueryParameter("gamecode")
                            if(!gameCode.isNullOrEmpty()) {
                                NoticeLog.INSTANCE.sendDeepLinkLog()
                            }
                        }
                        URLType.OLD_SHOW,
                        URLType.OLD_REWARD,
                        URLType.OLD_WEB_SHOP,
                        URLType.OLD_PASTE,
                        URLType.OTHER_KIT,
                        URLType.MARKET,
                        URLType.APP_EVENT -> {
                            NoticeLog.INSTANCE.sendDeepLinkLog()
                        }
                        URLType.DEFAULT -> {
                            // mobileNotice pages count as deep links only when they differ from
                            // this Notice's own url, so the notice page itself is not logged.
                            if(url != null && url.contains("mobileNotice") && url != this@Notice.url) {
                                NoticeLog.INSTANCE.sendDeepLinkLog()
                            }
                        }
                        else -> {
                        }
                    }
                }

                return super.onPageLoading(view, url)
            }
        }
    }

    private fun requestNoticeCount(callback: ((Int, Int) -> Unit)? = null) {

        Logger2.logDebug(TAG, "Request noticeCount")
        val session = SessionManager.getInstance()
        val webViewUrl = session.getConstant("webviewUrl")
        val clientId = SdkConfig.getClientId()
        val marketType = SdkConfig.getDeviceId()

        val url = StringBuffer()
                .append(webViewUrl)
                .append("/mobileNotice/")
                .append(clientId)
                .append("/getNoticeCount")
                .toString()

        val body = HashMap<String, String>().apply {
            put("marketType", marketType)
        }

        HttpRequest(url, "POST").post(body, object: HttpRequest.ResponseCallback {
            override fun onReceive(result: ChannelResult, response: String?) {

                // A failed request reports (-99, 0), the same values onLoadUrl uses when there is
                // no response.
                if(!result.isSuccess) {
                    callback?.invoke(-99, 0)
                    return
                }

                var json: JSONObject? = null
                try {
                    // A null or unparseable body leaves json null, giving -99 and 0; a parsed body
                    // missing rtnCode reads as 0 through optInt and so counts as success.
                    json = JSONObject(response ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val totalCount = json?.run { optInt("totalCount") } ?: 0
                val rtnCode = json?.run { optInt("rtnCode") } ?: -99

                callback?.invoke(rtnCode, totalCount)
            }
        })
    }

    private fun requestNoticeCountSync(): RequestNoticeCountResponse? {
        // Wraps the callback request through WebViewUtil.toSync, with the callback submitting the
        // paired result to it.
        return WebViewUtil.INSTANCE.toSync<RequestNoticeCountResponse> {
            requestNoticeCount { returnCode, noticeCount ->
                it.submit(RequestNoticeCountResponse(returnCode, noticeCount))
            }
        }
    }

    /**
     * Only Intro uses the intro location that triggers the gating checks and count request; InGame
     * goes straight to building the URL.
     */
    class Intro: Notice(NoticeGlobal.LOCATION_INTRO)
    class InGame: Notice(NoticeGlobal.LOCATION_INGAME)

    companion object {
        /**
         * The full class name used as the tag for every log call here.
         */
        internal val TAG = Notice::class.java.name
    }
}
