package com.zalvovan.twitter

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * Web view content for Twitter's OAuth authorize page, opened with the request token. Twitter
 * finishes by navigating to <scheme>://nmwebview/twittercallback?oauth_token=..&oauth_verifier=..,
 * which is intercepted here and closes the view with result code 1 and the raw query as data. A
 * page the user closes gives the default result, code 0.
 */
class TwitterContents(private val requestToken: String) : Contents() {

    override val global: Global = TwitterContentsGlobal.instance
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .useDim(true)
        .useFloatingBackButton(true)

    override fun onLoadUrl(context: Context): URLResult {
        val url = Uri.parse("https://api.twitter.com/oauth/authorize").buildUpon()
            .appendQueryParameter("oauth_token", requestToken)
            .build().toString()
        return URLResult(url, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                    && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                    && WebViewDeepLinkUtil.matches(uri.path, "twittercallback")
                ) {
                    // Returning true stops the web view from navigating to the custom scheme.
                    closeThisWebView(WebViewResult(1, "", uri.encodedQuery ?: ""))
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }
    }
}
