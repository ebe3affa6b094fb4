/*
 * Opens the customer support web page for one of five locations, each a nested subclass that
 * passes its location code to the private constructor. onLoadUrl reads the consultUrl constant and
 * stops with a result when it is empty or when checkSignIn returns one. Otherwise it builds a URL
 * carrying device, game, player and channel details as query parameters. Only outside deep links
 * can checkDoNotShowToday replace that URL with its own result. onOpened queues a trace log entry.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import com.zalvovan.uiview.WebViewConfig
import app.adid.SdkUtils
import app.auth.ChannelManager
import app.auth.SdkConfiguration
import app.auth.SessionManager
import app.auth.TraceLog
import params.ExtraParams
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig
import org.json.JSONObject
import java.util.Locale

/**
 * Because the constructor is private, the nested location classes are the only way to create
 * instances.
 */
internal open class CustomerSupport private constructor(
    location: Int
) : LocationContents(location) {
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useFloatingBackButton(true)
        .byGMC2Boolean("customerSupportFloatingBackButton") { config, useFloatingBackButton ->
            Logger2.logInfo(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(useFloatingBackButton)
        }
    override val global: Global get() = CustomerSupportGlobal.INSTANCE

    class Home : CustomerSupport(CustomerSupportGlobal.LOCATION_HOME)
    class Faq : CustomerSupport(CustomerSupportGlobal.LOCATION_FAQ)
    class Inquiry : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY)
    class Guide : CustomerSupport(CustomerSupportGlobal.LOCATION_GUIDE)
    class InquiryHistory : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY_HISTORY)

    override fun onOpened(activity: Activity) {
        sendOpenedLog()
    }

    override fun onLoadUrl(context: Context): URLResult {
        val consultUrl = SessionManager.getInstance()?.getConstant("consultUrl")
        Logger2.logDebug(TAG, "consultUrl: $consultUrl")
        if (consultUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        checkSignIn()?.let {
            return it
        }

        // The full URL is built before the do-not-show-today check, so that check receives the URL
        // with all query parameters. Coupon, by contrast, passes only the base URL.
        val url = getCustomerSupportUrl(context, consultUrl)
        Logger2.logDebug(TAG, "url: $url")

        if (!fromDeepLink) {
            checkDoNotShowToday(context, url)?.let {
                return it
            }
        }

        return URLResult(url, null)
    }

    private fun getCustomerSupportUrl(context: Context, url: String?): String {
        val sessionManager = SessionManager.getInstance()
        val countryCode = sessionManager.getCountryCode()
        val appConfig = SdkConfiguration.getInstance()
        // Falls back to the default Locale in string form, such as en_US, when the configured
        // device locale is null or empty.
        val lcLocale = appConfig.getDeviceLocale().takeIf {
            !it.isNullOrEmpty()
        } ?: Locale.getDefault().toString()
        val osVersion = Build.VERSION.RELEASE
        val gameVersion = SdkUtils.getAppVersionName(context)
        val device = Build.MODEL
        val playerId = SessionManager.getInstance().getPlayerId()
        val clientId = SdkConfig.getClientId()

        // urlparam is the location's name, looked up by location in getLOCATION_NAMES. The player
        // id fills four separate parameters, and the server URL is sent as nmlocalizedlevel.
        val builder = Uri.parse(url).buildUpon()
            .appendQueryParameter("urlparam", CustomerSupportGlobal.INSTANCE.getLOCATION_NAMES().get(location))
            .appendQueryParameter("gameCode", clientId)
            .appendQueryParameter("consultType", "SDTY0003")
            .appendQueryParameter("consultUserPinId", playerId)
            .appendQueryParameter("pinId", playerId)
            .appendQueryParameter("nickName", playerId)
            .appendQueryParameter("userId", playerId)
            .appendQueryParameter("partnerCode", "zalvovan")
            .appendQueryParameter("osType", "DVTY0001")
            .appendQueryParameter("osVersion", osVersion)
            .appendQueryParameter("gameVersion", gameVersion)
            .appendQueryParameter("lcCountry", countryCode)
            .appendQueryParameter("lcLocale", lcLocale)
            .appendQueryParameter("device", device)
            .appendQueryParameter("channelUserId", getChannelUserIDs())
            .appendQueryParameter("nickNameOpenFlag", "1")
            .appendQueryParameter("store", SdkConfig.getDeviceId())
            .appendQueryParameter("sdkVer", SdkConfig.getVersion())
            .appendQueryParameter("nmlocalizedlevel", SdkConfig.getServerUrl())

        // Every ExtraParams key is appended after the fixed parameters. appendQueryParameter never
        // replaces an existing name, so a key equal to a fixed name appears twice in the URL.
        ExtraParams.getInstance().getKeys()?.forEach { key ->
            builder.appendQueryParameter(key, ExtraParams.getInstance().getValue(key))
        }
        return builder.build().toString()
    }

    private fun getChannelUserIDs(): String {
        // Maps each channel name to its id as JSON, skipping channels whose id is null or empty.
        // Channels a with id 7 and b with an empty id give {"a":"7"}, and no channels give {}.
        val channelUserIDs = JSONObject()

        ChannelManager.getInstance().getChannelNames()?.forEach { channelName ->
            val userID = ChannelManager.getInstance().getChannelId(channelName)
            if (userID.isNullOrEmpty()) {
                return@forEach
            }

            channelUserIDs.put(channelName, userID)
        }

        return channelUserIDs.toString()
    }

    private fun sendOpenedLog() {
        val logParams = hashMapOf<String, Any>("GameCode" to SdkConfig.getClientId())
        // Same log id as Coupon, but with code 24.
        TraceLog.getInstance().queueGameLog(LOG_ID, 24, logParams)
    }

    companion object {
        private const val LOG_ID = 102
        private val TAG = CustomerSupport::class.java.name
    }
}
