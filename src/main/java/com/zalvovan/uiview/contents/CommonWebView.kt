/*
 * Supplies web view content that opens the URL given at construction, with a default config whose
 * stroke color and floating back button setting come from byGMC2 calls. CommonWebViewGlobal
 * creates instances from deep links.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import zalvovan.session.Logger2

/**
 * Shows a fixed URL. From a deep link, the URL comes from the "url" query parameter.
 */
internal class CommonWebView(private val fixedUrl: String?) : Contents() {
    override val global: Global get() = CommonWebViewGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor().byGMC2Boolean(
        "commonWebViewFloatingBackButton"
    ) {config, useFloatingBackButton ->
        Logger2.logInfo(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
        config.useFloatingBackButton(useFloatingBackButton)
    }

    override fun onLoadUrl(context: Context): URLResult {
        // Only when not opened from a deep link can checkDoNotShowToday return a result that
        // replaces the page. A null fixedUrl is checked as an empty string, but the returned
        // URLResult keeps it null.
        if (!fromDeepLink) {
            checkDoNotShowToday(context, fixedUrl ?: "")?.let {
                return it
            }
        }

        return URLResult(fixedUrl, null)
    }

    companion object {
        private val TAG = CommonWebView::class.java.name
    }
}
