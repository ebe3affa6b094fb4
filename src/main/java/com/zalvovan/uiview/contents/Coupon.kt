/*
 * Opens the coupon events page as web view content. onLoadUrl reads the couponUrl constant from
 * the session. It stops with a result when that constant is missing, when checkSignIn returns one,
 * or, outside deep links, when checkDoNotShowToday returns one. Otherwise it writes session
 * cookies and returns the events URL. onOpened queues a trace log entry each time the contents
 * open.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.util.CookieUtil
import app.adid.SdkUtils
import app.auth.SessionManager
import app.auth.TraceLog
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig
import java.util.Locale

internal class Coupon : Contents() {
    /**
     * The floating back button starts on. The byGMC2Boolean callback passes the boolean it
     * receives for couponFloatingBackButton to the config.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor()
        .useFloatingBackButton(true)
        .byGMC2Boolean("couponFloatingBackButton") { config, useFloatingBackButton ->
            Logger2.logInfo(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(useFloatingBackButton)
        }

    override val global: Global get() = CouponGlobal.INSTANCE

    override fun onOpened(activity: Activity) {
        sendOpenedLog()
    }

    override fun onLoadUrl(context: Context): URLResult {
        val couponUrl = SessionManager.getInstance()?.getConstant("couponUrl")
        if (couponUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        // Sign-in is checked before the do-not-show-today check, so a result from checkSignIn
        // takes precedence.
        checkSignIn()?.let {
            return it
        }

        if (!fromDeepLink) {
            checkDoNotShowToday(context, couponUrl)?.let {
                return it
            }
        }

        // Cookies are written before the URL is returned. The reference cookie holds the base
        // couponUrl, not the events URL built below.
        setCouponCookie(context, couponUrl)

        // Appends two path segments, so a base path /api becomes /api/coupon/events.
        val eventsUrl = Uri.parse(couponUrl).buildUpon()
            .appendPath("coupon")
            .appendPath("events").build().toString()
        return URLResult(eventsUrl, null)
    }

    private fun sendOpenedLog() {
        val logParams = hashMapOf<String, Any>("GameCode" to SdkConfig.getClientId())
        // Uses log id 102 with code 6. CustomerSupport queues the same id with code 24.
        TraceLog.getInstance().queueGameLog(LOG_ID, 6, logParams)
    }

    private fun setCouponCookie(context: Context, reference: String) {
        val sessionManager = SessionManager.getInstance()
        val cookies = hashMapOf(
            "marketType" to SdkConfig.getDeviceId(),
            "gameCode" to SdkConfig.getClientId(),
            "gameToken" to sessionManager.getGameToken(),
            "channelingCode" to "100",
            "userId" to sessionManager.getPlayerId(),
            "reference" to reference,
            "couponVersion" to SdkConfig.getVersion(),
            "timeZone" to SdkUtils.getTimeZoneOffset(),
            "NS_Lang" to Locale.getDefault().toString(),
            "NS_Region" to sessionManager.getRegion()
        )
        CookieUtil.INSTANCE.setZalvovanCookies(context, cookies)
    }

    companion object {
        private const val LOG_ID = 102
        private val TAG = Coupon::class.java.name
    }
}
