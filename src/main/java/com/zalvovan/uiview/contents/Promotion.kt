/*
 * Loads location-specific promotions and configures the web view that shows them. Subclasses fix
 * the location; onLoadUrl validates it, runs the sign-in and skip checks, then blocks on
 * PromotionRequester until a response arrives and stores the returned list and config. That stored
 * state feeds forcedConfig and isShowInvisibly, so both reflect server values only after onLoadUrl
 * has run. Once opened, the class sends a show log and routes purchase-result broadcasts to the
 * PromotionController. The view manager and web client fall back to generic versions when the
 * controller is some other type.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.promotion.PromotionConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionData
import com.zalvovan.uiview.contents.internal.promotion.PromotionLog
import com.zalvovan.uiview.contents.internal.promotion.PromotionRequester
import com.zalvovan.uiview.contents.internal.promotion.PromotionViewManager
import com.zalvovan.uiview.contents.internal.promotion.PromotionWebViewClient
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

import zalvovan.session.Logger2

open class Promotion(location: Int): LocationContents(location) {

    companion object {
        internal  val TAG = Promotion::class.java.name

        const val ACTION_PURCHASE_RESULT = "purchaseResult"
    }

    class Main: Promotion(PromotionGlobal.LOCATION_MAIN)
    class Event: Promotion(PromotionGlobal.LOCATION_EVENT)
    class Etc: Promotion(PromotionGlobal.LOCATION_ETC)
    class Monitoring: Promotion(PromotionGlobal.LOCATION_MONITORING)

    internal var promotionList: List<PromotionData>? = null
        private set
    private var promotionConfig: PromotionConfig? = null

    /**
     * Dim is on and the title bar off by default, and the byGMC2 hooks map the GMC2 values named
     * useDim and promotionFloatingBackButton onto useDim and useFloatingBackButton.
     */
    override val defaultConfig = WebViewConfig().useDim(true).useTitleBar(false).byGMC2StrokeColor()
        .byGMC2Boolean("useDim") { config, value ->
            Logger2.logInfo(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .byGMC2Boolean("promotionFloatingBackButton") { config, value ->
            Logger2.logInfo(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    /**
     * Rebuilt on every read from the config stored by onLoadUrl; before that, or when the response
     * carried no config, both values are passed as null.
     */
    override val forcedConfig: WebViewConfig
        get() = WebViewConfig()
            .strokeColor(promotionConfig?.strokeColor)
            .useDim(promotionConfig?.useDim)

    override val global: Contents.Global
        get() = PromotionGlobal.INSTANCE

    /**
     * A controller that is not a PromotionController makes the cast throw, and the generic
     * ViewManager is returned instead; getWebViewClient below does the same with NMWebViewClient.
     */
    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        try {
            PromotionViewManager(controller as PromotionController, config)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            ViewManager(controller, config)
        }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        try {
            PromotionWebViewClient(controller as PromotionController)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            NMWebViewClient(controller)
        }

    /**
     * True only when at least one promotion is loaded and the first has the image contents type; a
     * null or empty list gives false.
     */
    override val isShowInvisibly: Boolean
        get() = promotionList?.isNotEmpty() == true && promotionList?.get(0)?.contentsType == PromotionData.CONTENTS_TYPE_IMAGE

    override fun onLoadUrl(context: Context): Contents.URLResult {
        // Locations outside 1..1000, such as 0 or 1001, fail with result code 7 and the location
        // as the message; 850 skips the sign-in check, while 5 goes through it.
        if (location !in 1..1000) {
            return toUrlResult(resultFactory.create(7, message = location.toString()))
        } else if (location !in 801..900) {
            // Monitoring locations (801..900) are loaded without sign-in
            checkSignIn()?.let { return it }
        }

        // Only the main location is subject to the skip-count check, and a non-null result from it
        // ends loading early.
        if (location == PromotionGlobal.LOCATION_MAIN) {
            checkSkipCount(context)?.let { return it }
        }

        // toSync blocks until the listener submits a response; a null return is replaced by a
        // result built from code 0 with no list or config.
        val (result, promotionList, config) = WebViewUtil.INSTANCE.toSync { continuation: Continuation<PromotionResponse> ->
            PromotionRequester.requestPromotion(location, fromDeepLink, object : PromotionRequester.OnResponsePromotionListener {
                override fun onResponse(result: WebViewResult, promotionList: List<PromotionData>?, config: PromotionConfig?) {
                    continuation.submit(PromotionResponse(result, promotionList, config))
                }
            })
        } ?: PromotionResponse(resultFactory.create(0), null, null)

        // Stored even when the request failed, so a failed load clears the list and config left by
        // an earlier load.
        this.promotionList = promotionList
        this.promotionConfig = config

        return if (result == WebViewResult.RESULT_OK) {
            Contents.URLResult(promotionList.toString(), null)
        } else {
            Contents.URLResult(result)
        }
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        with(controller as? PromotionController) {
            // Without a PromotionController, the log gets a null promotion and index 0.
            PromotionLog.sendShowLog(activity.applicationContext, this?.currentPromotion, this?.promotionIndex ?: 0)
        }
    }

    override fun onReceivedBroadcast(
        activity: Activity,
        action: String,
        extras: Bundle,
        controller: WebViewController
    ): Boolean = when(action) {
        // Each extra is read as a string and is null when absent; the broadcast counts as handled
        // even when the controller is not a PromotionController and nothing is forwarded.
        ACTION_PURCHASE_RESULT -> {
            with(extras) {
                val resultCode = getString("resultCode")
                val resultMessage = getString("resultMessage")
                val productCode = getString("productCode")

                (controller as? PromotionController)?.apply {
                    onReceivedPurchaseResult(productCode, resultCode, resultMessage)
                }
            }

            true
        }
        else -> super.onReceivedBroadcast(activity, action, extras, controller)
    }

    /**
     * Bundles the three listener arguments so they can pass through the single-value continuation
     * and be destructured in onLoadUrl.
     */
    private data class PromotionResponse(
        val result: WebViewResult,
        val promotionList: List<PromotionData>?,
        val config: PromotionConfig?
    )
}
