/*
 * Builds the URL that a forum web view loads and logs forum events while it is open. onLoadUrl
 * first checks sign-in and the forum config, then builds a target URL for the official, guild or
 * intro type. It wraps that URL as redirect_url inside the session's ovenUrl and adds the non-null
 * common cookies as query parameters. The web view client catches sendlog deep links and passes
 * them to TraceLog, onOpened records the open time, and onClosed queues a close log with the
 * elapsed time. isSendOpenedLog and openedTime are per-instance state shared by these callbacks,
 * so remainTime is only meaningful if onOpened ran before onClosed.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumConfig
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.contents.internal.forum.ForumViewManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig
import app.auth.SdkConfiguration
import app.auth.SessionManager
import app.auth.TraceLog
import org.json.JSONException
import org.json.JSONObject
import app.adid.SdkUtils

/**
 * forum Contents
 */
open class Forum private constructor(private val type: Int, private val guildId: String? = null) : Contents() {

    companion object {
        private val TAG = Forum::class.java.name

        /**
         * Log id used in two places: it is the only id that sendLog(uri) forwards from sendlog
         * links, and the close log is queued under it with detail id 7.
         */
        private const val LOG_ID = 600
    }

    /**
     * The constructor is private, so instances come from these nested subclasses; each one fixes
     * the type, and only Guild sets guildId.
     */
    internal class Official : Forum(ForumGlobal.TYPE_OFFICIAL)
    internal class Guild(guildId: String) :
        Forum(ForumGlobal.TYPE_GUILD, guildId)
    internal class Intro :
        Forum(ForumGlobal.TYPE_INTRO)

    /**
     * Guard that lets the detail-6 log go out only once for each Forum instance, however many
     * sendlog links carry it.
     */
    private var isSendOpenedLog = false
    /**
     * Set in onOpened and read in sendCloseLog; if the view closes without onOpened having run, it
     * stays 0 and remainTime becomes the raw current time in milliseconds.
     */
    private var openedTime: Long = 0L

    override fun getViewManager(
        controller: WebViewController,
        config: WebViewConfig.Value
    ): BaseViewManager {
        return ForumViewManager(controller, config)
    }

    override val defaultConfig = WebViewConfig()

    /**
     * Chrome applied to every forum view: no title or controller bar, with a dim, stroke colour,
     * floating back button and progress bar, and no immersive mode.
     */
    override val forcedConfig = WebViewConfig()
        .useTitleBar(false)
        .useControllerBar(false)
        .useDim(true)
        .strokeColor("#006DCD")
        .useFloatingBackButton(true)
        .useProgressBar(true)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override val global: Global
        get() = ForumGlobal

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Every URL that loads is checked; only a matching scheme, host "nmwebview" and path
             * "sendlog" triggers logging, and the load still goes to super, so its return value
             * decides the navigation either way. A null url is parsed as an empty string and so
             * never matches.
             */
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME) &&
                    WebViewDeepLinkUtil.matches(uri.host, "nmwebview") &&
                    WebViewDeepLinkUtil.matches(uri.path, "sendlog")
                ) {
                    sendLog(uri)
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onClosed(
        activity: Activity,
        controller: BaseWebViewController,
        result: WebViewResult?
    ): WebViewResult? {
        // The close log is queued before super.onClosed runs, so it goes out whatever result super
        // returns.
        sendCloseLog()
        return super.onClosed(activity, controller, result)
    }

    override fun onLoadUrl(context: Context): URLResult {
        // A non-null result from checkSignIn ends the load before any config or network work is
        // done.
        val result = checkSignIn()
        if (result != null) {
            return result
        }

        var url: String? = null
        // Checked before the type switch because the official, guild and intro URLs are all built
        // on forumWebViewUrl.
        if (ForumConfig.INSTANCE.forumWebViewUrl.isNullOrEmpty()) {
            Logger2.logDebug(TAG, "forumWebViewUrl is empty")
            return toUrlResult(
                resultFactory.create(
                    2
                )
            )
        }

        when (this.type) {
            ForumGlobal.TYPE_OFFICIAL -> {
                // Synchronous network call, so it blocks the thread that runs onLoadUrl. A
                // non-zero code equal to the one from resultFactory.create(14) is turned into
                // CAFE_NOT_EXIST, with the original code and message kept in the message; any
                // other failure is returned unchanged.
                val cafeIdRet = ForumNetwork.getCafeIdSync()
                if (cafeIdRet.resultCode != 0) {
                    if (cafeIdRet.resultCode == resultFactory.create(
                            14
                        ).resultCode
                    ) {
                        return toUrlResult(
                            resultFactory.create(
                                WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST,
                                message = "(${cafeIdRet.resultCode}) ${cafeIdRet.message}"
                            )
                        )
                    }
                    return toUrlResult(cafeIdRet)
                } else {
                    // Data that is not a String yields an empty cafe id rather than a failure.
                    val cafeId = (cafeIdRet.data as? String) ?: ""
                    url = makeCafeIdUrl(cafeId)
                }
            }
            ForumGlobal.TYPE_GUILD -> {
                // The guild URL adds one path segment, clientId_guildId; for example, client id
                // "abc" and guild "7" give forumWebViewUrl/abc_7.
                url = Uri.parse(ForumConfig.INSTANCE.forumWebViewUrl)
                    .buildUpon().appendPath(SdkConfig.getClientId() + "_" + this.guildId).build()
                    .toString()
            }
            ForumGlobal.TYPE_INTRO -> {
                if (!ForumConfig.INSTANCE.forumIntroEnable) {
                    return toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_FORUM_INTRO_DISABLE
                        )
                    )
                } else {
                    // The skip-count and do-not-show-today checks apply only when the view was not
                    // opened from a deep link, and a non-null result from either one ends the
                    // load.
                    if (!fromDeepLink) {
                        checkSkipCount(context)?.also {
                            return it
                        }
                        checkDoNotShowToday(context, ForumConfig.INSTANCE.forumWebViewUrl)?.also {
                            return it
                        }
                    }

                    if (ForumConfig.INSTANCE.forumApiUrl.isNullOrEmpty()) {
                        Logger2.logDebug(TAG, "forumApiUrl is empty")
                        return toUrlResult(
                            resultFactory.create(
                                2
                            )
                        )
                    } else {
                        // Also a synchronous call. A missing response is treated as result code
                        // -99, so it fails the check below with the message "returnCode : -99";
                        // the checks then run in order: result code, notice exists, cafe id
                        // present.
                        val resp = ForumNetwork.requestNoticeExistSync()
                        val resultCode = resp?.resultCode ?: -99
                        val noticeExist = resp?.noticeExist ?: false
                        val cafeId = (resp?.cafeId ?: "")

                        if (resultCode != 0) {
                            return toUrlResult(
                                resultFactory.create(
                                    14,
                                    message = "returnCode : $resultCode"
                                )
                            )
                        }

                        if (!noticeExist) {
                            return toUrlResult(
                                resultFactory.create(
                                    WebViewResult.RESULT_CODE_FORUM_NOTICE_EMPTY
                                )
                            )
                        }

                        if (cafeId.isEmpty()) {
                            return toUrlResult(
                                resultFactory.create(
                                    WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST
                                )
                            )
                        }

                        url = makeCafeIdUrl(cafeId)
                    }
                }
            }
            else -> {
                // Any other type fails, and the type number is put in the message.
                return toUrlResult(
                    resultFactory.create(
                        WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                        message = this.type.toString()
                    )
                )
            }
        }

        // Runs after the target URL is built, including after any network calls, so a missing
        // ovenUrl still discards that work and fails.
        val ovenUrl = SessionManager.getInstance().getConstant("ovenUrl")
        if (ovenUrl.isNullOrEmpty()) {
            Logger2.logWarning(TAG, "ovenUrl is null")
            return toUrlResult(
                resultFactory.create(
                    2
                )
            )
        } else {
            // The result has the shape ovenUrl?redirect_url=<encoded target>&callType=0, followed
            // by one parameter for each cookie; the builder encodes the target URL as a query
            // value.
            val uriBuilder = Uri.parse(ovenUrl).buildUpon()
                .appendQueryParameter("redirect_url", url)
                .appendQueryParameter("callType", "0")

            val commonCookies: Map<String, String?> = SessionManager.getInstance().commonCookies
            // Cookies with a null value are skipped, and the rest are appended in the map's
            // iteration order.
            for ((k, v) in commonCookies) {
                if (v == null) {
                    continue
                } else {
                    uriBuilder.appendQueryParameter(k, v)
                }
            }

            url = uriBuilder.build().toString()
        }

        return URLResult(url, null)
    }

    /**
     * Appends the cafe id to forumWebViewUrl as a single path segment, which the builder encodes.
     */
    private fun makeCafeIdUrl(cafeId: String): String {
        return Uri.parse(ForumConfig.INSTANCE.forumWebViewUrl)
            .buildUpon().appendPath(cafeId).build().toString()
    }

    /**
     * Missing parameters default to "0", "0" and "{}", so a link without logId parses to 0, never
     * equals LOG_ID and sends nothing. A non-numeric id, bad JSON or a NullPointerException is
     * caught and printed; any other exception reaches the caller, which is the onPageLoading
     * override.
     */
    private fun sendLog(uri: Uri) {
        val logId = uri.getQueryParameter("logId") ?: "0"
        val logDetailId = uri.getQueryParameter("logDetailId") ?: "0"
        val logDes = uri.getQueryParameter("logDes") ?: "{}"

        try {
            val _logId = logId.toInt()
            val _logDetailId = logDetailId.toInt()
            val params: MutableMap<String, Any> = SdkUtils.toMap(JSONObject(logDes))

            if (_logId == LOG_ID) {
                // Detail 6 goes out once, with trackingId added, and only after it is queued is
                // the flag set; every other detail under LOG_ID is forwarded each time without
                // trackingId.
                if (_logDetailId == 6) { /* sent only once, with the tracking id added */
                    if (!this.isSendOpenedLog) {
                        params["trackingId"] = this.trackingId
                        sendLog(_logId, _logDetailId, params)
                        this.isSendOpenedLog = true
                    }
                } else {
                    sendLog(_logId, _logDetailId, params)
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun sendLog(logId: Int, logDetailId: Int, params: Map<String, Any>) {
        TraceLog.getInstance().queueGameLog(logId, logDetailId, params)
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        super.onOpened(activity, controller)
        // The open time is taken after super.onOpened returns, so remainTime in sendCloseLog
        // counts from that point.
        this.openedTime = System.currentTimeMillis()
    }

    private fun sendCloseLog() {
        val gameCode = SdkConfiguration.getInstance().gameCode
        // Only Guild sets guildId, so Official and Intro both report 10 here.
        val forumType = if (this.guildId == null) 10 else 20 /* OFFICIAL: 10, GUILD: 20 */
        val pid = SessionManager.getInstance().playerId
        val callType = 0
        // Elapsed milliseconds since onOpened; for example, opened at 1000 and closed at 46000
        // gives 45000.
        val remainTime = System.currentTimeMillis() - this.openedTime
        val param = hashMapOf<String, Any>(
            "gameCode" to gameCode,
            "forumType" to forumType,
            "pid" to pid,
            "callType" to callType,
            "remainTime" to remainTime,
            "trackingId" to this.trackingId
        )
        TraceLog.getInstance().queueGameLog(LOG_ID, 7, param)
    }
}
