/*
 * Provides the web view contents for the login page. It builds the page URL from a session
 * constant and the client ID. It intercepts the page's redirect to the nmwebview authenticate deep
 * link and packs that link's query parameters into a JSON string, which becomes the close result.
 * The authenticated flag links these paths: only that redirect sets it, and onClosed turns any
 * other non-null close into a user cancel.
 */
package com.zalvovan.signinwithapple

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import zalvovan.session.SdkConfig
import app.auth.SessionManager
import org.json.JSONObject
import java.util.Locale

class SiwaContents : Contents() {
    companion object {
        private val tag = SiwaContents::class.java.name
    }

    override val global: Global = SiwaContentsGlobal.instance
    /**
     * Starts with no title bar and with dim and the floating back button on, then applies the
     * named byGMC2 settings on top.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .useDim(true)
        .useFloatingBackButton(true)
        .byGMC2Boolean("signInWithAppleUseDim") { config, value -> config.useDim(value) }
        .byGMC2Boolean("signInWithAppleUseFloatingBackButton") { config, value -> config.useFloatingBackButton(value) }
        .byGMC2StrokeColor("signInWithAppleStrokeColor")

    private var authenticated: Boolean = false

    /**
     * Returns an error result instead of a URL when the constant is missing or empty. Otherwise
     * the client ID is appended as a new path segment, so a base value V becomes V/clientId.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val viewUrl = SessionManager.getInstance()?.getConstant("signInWithAppleViewUrl")
        if (viewUrl.isNullOrEmpty()) {
            return URLResult(WebViewResult(-9001006, "signInWithAppleViewUrl is null or empty", null))
        }

        return URLResult("$viewUrl/${SdkConfig.getClientId()}", null)
    }

    override fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult? {
        if (result != null && !authenticated) {
            return WebViewResult(-9001002, "User canceled.", null)
        }
        return super.onClosed(activity, result)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Scheme, host and path are compared case-insensitively with slashes removed, so a
             * path of /authenticate/ matches. A matching URL is handled here and not loaded.
             */
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (uri.scheme.matchesIgnoringSlashes(WebViewDeepLinkUtil.SCHEME.lowercase(Locale.ENGLISH))
                    && uri.host.matchesIgnoringSlashes("nmwebview")
                    && uri.path.matchesIgnoringSlashes("authenticate")
                ) {
                    handleAuthenticateResult(uri)
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    /**
     * Missing parameters become empty strings, which authenticate then reports as empty fields or
     * an unknown result code.
     */
    private fun handleAuthenticateResult(uri: Uri) {
        Log.d(tag, "authenticate : ${uri.getQueryParameter("resultCode")}")

        val responseData = JSONObject().apply {
            put("resultCode", uri.getQueryParameter("resultCode") ?: "")
            put("resultMessage", uri.getQueryParameter("resultMessage") ?: "")
            put("user", uri.getQueryParameter("user") ?: "")
            put("authorizationCode", uri.getQueryParameter("authorizationCode") ?: "")
            put("identityToken", uri.getQueryParameter("identityToken") ?: "")
        }.toString()

        // Set before closing, so onClosed passes this result through instead of replacing it with
        // a cancel.
        authenticated = true
        closeThisWebView(WebViewResult(0, "", responseData))
    }

    /**
     * A null receiver stays null and never equals the other string, so a missing scheme, host or
     * path never matches.
     */
    private fun String?.matchesIgnoringSlashes(other: String): Boolean {
        return (this?.replace("/", "")).equals(other, true)
    }
}
