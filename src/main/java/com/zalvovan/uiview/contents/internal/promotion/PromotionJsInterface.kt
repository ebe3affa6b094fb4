package com.zalvovan.uiview.contents.internal.promotion

import android.webkit.WebView
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface

/**
 * The "native" interface of one promotion page. A close from the page that is on top moves on to
 * the next promotion, as the close button does; pages below it cannot close it.
 */
class PromotionJsInterface(
    webView: WebView,
    private val promotionController: PromotionController,
    private val index: Int
) : NMJavascriptInterface(webView, promotionController) {
    override fun close() {
        handler.post {
            if (index == promotionController.promotionIndex) {
                promotionController.onClickClose()
            }
        }
    }
}
