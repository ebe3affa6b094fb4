/*
 * Runs a self-certification page in a web view and turns how it ends into a result. onLoadUrl
 * builds the page URL from a session constant and encodes the game code, token and player ID as a
 * query that is sent as bytes along with it. The web client watches each loading URL for the
 * success or failure path, records success in isSucceed and requests closing. onClosed then reads
 * that flag to log a failure and to map the close result to the failed or canceled code. Trace
 * logs are queued on open, on success and on failure.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

import zalvovan.session.Logger2
import zalvovan.session.SdkConfig

import app.auth.SessionManager
import app.auth.TraceLog

class SelfCertification: Contents() {

    companion object {
        private val TAG = SelfCertification::class.java.name

        private const val URL_PATH_SUCCESS = "/catchMobileSelfAuthComplete"
        private const val URL_PATH_FAILED = "/catchMobileSelfAuthError"

        private const val DETAIL_ID_OPENED = 30
        private const val DETAIL_ID_FAILED = 31
        private const val DETAIL_ID_SUCCEED = 32
    }

    override val defaultConfig = WebViewConfig()
        .byGMC2StrokeColor()

    /**
     * The page always gets a title bar and a progress bar, and none of dim, floating back button,
     * controller bar, not-show-today or immersive mode.
     */
    override val forcedConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(true)
        .useDim(false)
        .useFloatingBackButton(false)
        .useControllerBar(false)
        .useProgressBar(true)
        .useNotShowToday(false)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override val global: Global
        get() = SelfCertificationGlobal.INSTANCE

    /**
     * Set only by the success page and read by onClosed; nothing in this class resets it.
     */
    private var isSucceed = false

    /**
     * Queues a game log with category 1 and the given detail ID, tagged with the client ID and the
     * tracking ID.
     */
    private fun sendLog(detailId: Int) {
        TraceLog.getInstance().queueGameLog(1, detailId, hashMapOf<String, Any>(
            "GameCode" to SdkConfig.getClientId(),
            "TrackingId" to trackingId
        ))
    }

    override fun getWebViewClient(controller: BaseWebViewController) = object : NMWebViewClient(controller) {
        override fun onPageLoading(view: WebView?, url: String?): Boolean {
            when {
                // Matching is a case-insensitive substring test on the whole URL, so the path may
                // appear anywhere, including in a query string; success is checked first.
                url?.contains(URL_PATH_SUCCESS, ignoreCase = true) == true -> {
                    Logger2.logDebug(TAG, "Succeed self certification")
                    // Set before requestClose so that onClosed sees the success and does not
                    // rewrite the result.
                    isSucceed = true
                    sendLog(DETAIL_ID_SUCCEED)

                    WebViewBroadcast.requestClose()
                }
                url?.contains(URL_PATH_FAILED, ignoreCase = true) == true -> {
                    Logger2.logDebug(TAG, "Failed self certification")
                    // isSucceed stays false here, so onClosed logs it as failed and keeps the
                    // failed result.
                    WebViewBroadcast.requestClose(resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED))
                }
            }
            // Both matches still fall through to the base handling, whose return value decides
            // whether loading continues.
            return super.onPageLoading(view, url)
        }
    }

    override fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult? {
        var handleResult = result
        // Any non-null result reaching here without a success page is logged as failed and, unless
        // it is the failed result, replaced by the canceled code. A null result passes through
        // unchanged and is not logged.
        if (!isSucceed && result != null) {
            sendLog(DETAIL_ID_FAILED)
            // Compared by code, so only the failed code survives and any other code becomes the
            // canceled code.
            if (result.resultCode != resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED).resultCode)
                handleResult = resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED)
        }

        return handleResult
    }

    override fun onLoadUrl(context: Context): URLResult {
        // A missing or empty constant falls through to a result built from code 2.
        SessionManager.getInstance().getConstant("selfCertificationUrl")?.let {
            if (it.isNotEmpty()) {
                // Path segments are appended to the base, so a base path /base becomes
                // /base/s3/mobileSelfAuth, and any existing query is kept.
                val url = Uri.parse(it)
                    .buildUpon()
                    .appendPath("s3").appendPath("mobileSelfAuth").build().toString()

                val query = Uri.Builder()
                    .appendQueryParameter("gameCode", SdkConfig.getClientId())
                    .appendQueryParameter("gameToken", SessionManager.getInstance().gameToken ?: "")
                    .appendQueryParameter("playerId", SessionManager.getInstance().playerId ?: "")
                    .build().encodedQuery

                // The parameters travel in the encoded query, not in the URL, and the query is
                // passed as UTF-8 bytes.
                return URLResult(url, query?.toByteArray())
            }
        }

        return toUrlResult(resultFactory.create(2))
    }

    override fun onOpened(activity: Activity) {
        sendLog(DETAIL_ID_OPENED)
    }
}
