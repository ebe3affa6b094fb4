/*
 * Builds the game guide URL from the session constant gameGuideUrl, adds the game code as a path
 * segment and, when menuId is set, a fragment that points at that menu. The default config hides
 * the title bar and takes the stroke colour and the floating back button setting from gmc2.
 * onLoadUrl checks sign-in, then the URL constant, and, unless the view was opened from a deep
 * link, the do-not-show-today check, in that order.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri
import com.zalvovan.uiview.WebViewConfig
import zalvovan.session.Logger2
import app.auth.SdkConfiguration
import app.auth.SessionManager

/**
 * Gameguide contents
 *
 * @property menuId game guide page menuId
 */
class GameGuide(private var menuId: String? = null) : Contents() {

    companion object {
        private val TAG = GameGuide::class.java.name
    }

    /**
     * When gmc2 supplies gameGuideFloatingBackButton, the lambda logs an info message and applies
     * that value to useFloatingBackButton.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("gameGuideFloatingBackButton") { config, value ->
            Logger2.logInfo(
                TAG,
                "Since a useFloatingBackButton was set from gmc2, this value is ignored"
            )
            config.useFloatingBackButton(value)
        }

    override val adjustResize: Boolean = false

    override val global: Global
        get() = GameGuideGlobal.INSTANCE

    override fun onLoadUrl(context: Context): URLResult {
        val session = SessionManager.getInstance()

        val result = checkSignIn()
        if (result != null) {
            return result
        }

        val guideUrl = session.getConstant("gameGuideUrl")
        // A missing or empty gameGuideUrl fails only after the sign-in check has passed.
        if (guideUrl.isNullOrEmpty()) {
            return toUrlResult(
                resultFactory.create(
                    2
                )
            )
        }

        val guideUrlWithGameCode = Uri.parse(guideUrl)
            .buildUpon()
            .appendPath(SdkConfiguration.getInstance().gameCode).build().toString()

        var finalUrl = guideUrlWithGameCode
        // For example, guide URL G, game code "X" and menuId "12" give G/X#cont/12; a null or
        // empty menuId leaves no fragment. menuId is inserted as given, without encoding.
        if (!this.menuId.isNullOrEmpty()) {
            finalUrl = "$guideUrlWithGameCode#cont/${this.menuId}"
        }

        Logger2.logDebug(TAG, "GameGuideUrl : $finalUrl")

        // The do-not-show-today check uses the final URL, fragment included, and is skipped for
        // deep links.
        if (!fromDeepLink) {
            val doNotShowTodayResult = checkDoNotShowToday(context, finalUrl)
            if (doNotShowTodayResult != null) {
                return doNotShowTodayResult
            }
        }

        return URLResult(finalUrl, null)
    }
}
