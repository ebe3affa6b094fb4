/*
 * Decides whether a channel-connect web page may be opened for the default, guest or link
 * location, and handles the page's request to connect an account channel. onLoadUrl runs a chain
 * of checks before returning the page URL. These cover sign-in, do-not-show-today, configuration,
 * per-player exposure count and date, and reward status fetched synchronously from the server. A
 * connect deep link caught by the WebView client runs Session.connectToChannel, reloads the page
 * on success and shows a localized dialog. On close, the default location records the exposure
 * date and count in ChannelConnectPreference, which onLoadUrl reads on the next open.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.webkit.WebView
import app.auth.ChannelManager
import app.auth.SessionManager
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import app.network.HttpRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import zalvovan.session.ChannelResult
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig
import zalvovan.session.Session
import app.adid.SdkUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The private constructor and three nested subclasses limit instances to the three known
 * locations; location picks the message prefix and the branch taken in onLoadUrl.
 */
open class ChannelConnect private constructor(location: Int) : LocationContents(location) {
    class Default : ChannelConnect(ChannelConnectGlobal.LOCATION_DEFAULT)
    class Guest : ChannelConnect(ChannelConnectGlobal.LOCATION_GUEST)
    class Link : ChannelConnect(ChannelConnectGlobal.LOCATION_LINK)

    companion object {
        private val TAG = ChannelConnect::class.java.name
    }

    /**
     * Prefixes messages of results built by factories here, e.g. a failure in the guest location
     * starts with "GuestLocation | "; the else branch cannot be reached through the three
     * subclasses.
     */
    private val resultMessagePrefix = when (location) {
        ChannelConnectGlobal.LOCATION_DEFAULT -> "DefaultLocation | "
        ChannelConnectGlobal.LOCATION_GUEST -> "GuestLocation | "
        ChannelConnectGlobal.LOCATION_LINK -> "LinkLocation | "
        else -> "UnknownLocation | "
    }

    override val global: Contents.Global
        get() = ChannelConnectGlobal.INSTANCE
    /**
     * Each byGMC2 lambda applies a remotely configured value to the config, so the hard-coded
     * value just before it, such as useTitleBar(false), serves as the default.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .byGMC2Boolean("channel_connect_use_gnb") { config, use ->
            Logger2.logInfo(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            config.useTitleBar(use)
        }
        .useDim(true)
        .byGMC2Boolean("channel_connect_use_dim") { config, use ->
            Logger2.logInfo(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(use)
        }
        .strokeColor("#5d5dc8")
        .byGMC2StrokeColor("channel_connect_stroke_color")
        .useFloatingBackButton(false)
        .byGMC2Boolean("channel_connect_floating_back_button") { config, use ->
            Logger2.logInfo(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(use)
        }

    /**
     * Asks the channel-connect server for reward status and reports through callback: code 2 when
     * no domain is set, 14 on a transport or API error, 4 on an unparsable body, or 0 with the
     * parsed JSON as data.
     */
    private fun getChannelConnectStatus(callback: (WebViewResult) -> Unit) {
        Logger2.logDebug(TAG, "Request /channelreward/status")

        val factory = WebViewResult.Factory(ChannelConnectGlobal.INSTANCE.contentsCodeInternal, resultMessagePrefix)
        val domain = ChannelConnectConfig.INSTANCE.channelConnectDomain
        // Without a domain no URL can be built, so the request is skipped and code 2 is reported
        // at once.
        if (domain.isEmpty()) {
            callback(factory.create(2))
            return
        }

        val url = Uri.parse(domain).buildUpon()
            .appendPath("channelreward")
            .appendPath("status")
            .build().toString()

        val params = hashMapOf<String, String>()
        params["gameCode"] = SdkConfig.getClientId()
        params["playerId"] = SessionManager.getInstance().playerId
        params["os"] = "AOS"
        params["localeCode"] = Locale.getDefault().toString()

        // characterId is optional and is left out entirely when null or empty rather than sent
        // blank.
        ChannelConnectConfig.INSTANCE.characterId.let {
            if (!it.isNullOrEmpty()) {
                params["characterId"] = it
            }
        }

        // The connected-channel value is only sent when it is non-empty.
        ChannelConnectChannelManager.INSTANCE.getConnectedChannels().let {
            if (it.isNotEmpty()) {
                params["channels"] = it
            }
        }

        val request = HttpRequest(url, "GET").apply {
            addHeader("Accept", "application/json")
        }
        request.post(params, object : HttpRequest.ResponseCallback {
            override fun onReceive(result: ChannelResult, response: String?) {
                if (!result.isSuccess) {
                    callback(
                        factory.create(
                            14,
                            statusCode = result.code,
                            detail = "(${result.code}) ${result.message}"
                        )
                    )
                    return
                }

                // A null response becomes "", which JSONObject rejects, so it falls into the
                // code-4 path with an empty detail.
                val data = try {
                    JSONObject(response ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    callback(
                        factory.create(
                            4,
                            detail = response ?: ""
                        )
                    )
                    return
                }

                // A missing errorCode defaults to -1, so a body without it fails the same way as
                // any non-zero code.
                val errorCode = data.optInt("errorCode", -1)
                if (errorCode != 0) {
                    callback(
                        factory.create(
                            14,
                            statusCode = result.code,
                            detail = "(${result.code}) ${result.message}"
                        )
                    )
                    return
                }

                // Success carries the whole response object as data, and onLoadUrl reads
                // "resultData" from it.
                callback(WebViewResult(0, "", data))
            }
        })
    }

    /**
     * Waits until the async callback submits its result through the continuation; if toSync yields
     * null, a code-0 result from resultFactory is returned instead.
     */
    private fun getChannelConnectStatusSync(): WebViewResult =
        (WebViewUtil.INSTANCE.toSync<WebViewResult> { continuation ->
            getChannelConnectStatus { continuation.submit(it) }
        }) ?: resultFactory.create(0)

    /**
     * Looks up a string resource by name in the locale-adjusted context, so keys such as
     * "auth.channel.<code>" can be built at runtime; a missing resource yields "", which callers
     * treat as absent.
     */
    private fun getString(activity: Activity, key: String, vararg formatArgs: Any): String {
        val localeContext = WebViewUtil.INSTANCE.getLocaleContext(activity)
        return try {
            val resId = SdkUtils.getResourceId(localeContext, "string", key)
            localeContext.getString(resId, *formatArgs)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Each precondition (WebView, live Activity, non-empty channelcode, initialized Session) ends
     * the call with only a debug log when it fails, so a bad link does nothing visible.
     */
    private fun startConnectDeepLink(webView: WebView?, uri: Uri) {
        if (webView == null) {
            Logger2.logDebug(TAG, "/connect webView is null")
            return
        }

        val context = webView.context
        val activity = context as? Activity
        if (activity == null || activity.isFinishing) {
            Logger2.logDebug(TAG, "/connect activity is null or finishing")
            return
        }

        val channelCode = uri.getQueryParameter("channelcode")
        Logger2.logDebug(TAG, "/connect channelCode:$channelCode")

        if (channelCode.isNullOrEmpty()) {
            Logger2.logDebug(TAG, "/connect channelCode is null or empty")
            return
        }

        val session = Session.getInstance()
        if (session == null) {
            Logger2.logDebug(TAG, "session is not initialized")
            return
        }

        // firstOrNull stops at the first channel whose code equals channelcode and captures its
        // name and idKey as side effects; if none matches, channelName stays null and is still
        // passed to connectToChannel.
        var channelName: String? = null
        var idKey: String? = null
        ChannelManager.getInstance().channelNames.firstOrNull {
            val channel = ChannelManager.getInstance().getChannel(it)
            if (channel != null && channel.code == channelCode) {
                channelName = channel.name
                idKey = channel.idKey
                true
            } else {
                false
            }
        }
        Logger2.logDebug(TAG, "channelName : $channelName")

        session.connectToChannel(channelName, object : Session.ConnectCallback {
            override fun onConnect(
                result: ChannelResult,
                options: List<Session.ChannelConnectOption>
            ) {
                Logger2.logVerbose(TAG, "connectToChannel callback | onConnect : $result")

                val resultCode = result.code
                // Each result code maps to a localized dialog message, and the code groups below
                // choose which message is shown.
                val msg = when (resultCode) {
                    0 -> {
                        // Prefers the localized channel name; when the resource is missing, the ""
                        // result falls back to the internal channel name.
                        var channelDisplayName = getString(activity, "auth.channel.$channelCode")
                        if (channelDisplayName.isEmpty())
                            channelDisplayName = channelName.orEmpty()

                        val clientId = SdkConfig.getClientId()
                        val channelId = session.getChannelID(channelName)

                        ChannelConnectLog.INSTANCE.sendChannelConnectedLog(clientId, channelCode, channelId)

                        // Adds the channel to the list returned by
                        // getConnectedChannelsByChannelConnect, naming it by removing every "Key"
                        // from idKey, e.g. "fooKey" becomes "foo".
                        if (!idKey.isNullOrEmpty()) {
                            val channelNameForChannelConnect = idKey!!.replace("Key", "")
                            ChannelConnectChannelManager.INSTANCE.getConnectedChannelsByChannelConnect()
                                .add(channelNameForChannelConnect)
                        }

                        // Reloads the channel-connect page so it reflects the new connection,
                        // while the success message is built and shown below.
                        val url = ChannelConnectConfig.INSTANCE.channelConnectUrl
                        Logger2.logVerbose(TAG, "url : $url")
                        webView.loadUrl(url)

                        getString(activity, "auth.msg.5", channelDisplayName)
                    }
                    65539,
                    65540 -> {
                        val sb = StringBuilder()
                        sb.append(getString(activity, "auth.error.3")).append('\n')
                        // The second line formats the numeric result code into "auth.error.1", so
                        // the dialog shows the code under the general error text.
                        sb.append(getString(activity, "auth.error.1", resultCode)).toString()
                    }
                    131073 -> getString(activity, "auth.cancel")
                    196614 -> getString(activity, "auth.progress")
                    327682 -> {
                        // For this code, the first option of type Cancel is selected with a null
                        // callback before the message is shown.
                        for (option in options)
                            if (option.type == Session.ConnectOptionType.Cancel) {
                                session.selectChannelConnectOption(option, null)
                                break
                            }

                        getString(activity, "auth.msg.8")
                    }
                    else -> {
                        val sb = StringBuilder()
                        sb.append(getString(activity, "auth.error.2")).append('\n')
                        sb.append(getString(activity, "auth.error.1", resultCode)).toString()
                    }
                }

                // The connect callback can arrive after the activity has started finishing; then
                // the message is only logged, because no dialog is shown on a finishing activity.
                if (!activity.isFinishing) {
                    DialogUtil.showDialog(activity) {
                        it.setMessage(msg)
                            .setPositiveButton(getString(activity, "auth.msg.9")) { dialog, _ -> dialog.dismiss() }
                    }
                } else {
                    Logger2.logWarning(TAG, "activity is finishing : $msg")
                }
            }
        })
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        object : NMWebViewClient(controller) {
            // URLs whose scheme matches WebViewDeepLinkUtil.SCHEME, with host "nmwebview" and path
            // "connect", are handled here and reported as consumed; any other URL, including a
            // null one parsed as empty, goes to the base handling.
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                    && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                    && WebViewDeepLinkUtil.matches(uri.path, "connect")
                ) {
                    startConnectDeepLink(view, uri)
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }

    /**
     * Every close sends a closed log, but only the default location stamps the exposure date and
     * increments the exposure count, and only for a non-empty player ID; onLoadUrl later checks
     * both values.
     */
    override fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult? {
        ChannelConnectLog.INSTANCE.sendClosedLog(location)

        if (location == ChannelConnectGlobal.LOCATION_DEFAULT) {
            val playerId: String? = SessionManager.getInstance()?.playerId
            activity.applicationContext?.also {
                if (!playerId.isNullOrEmpty()) {
                    ChannelConnectPreference.INSTANCE.apply {
                        saveExposeDate(activity, playerId)
                        addExposedCount(activity, playerId)
                    }
                }
            }
        }
        return super.onClosed(activity, result)
    }

    /**
     * Checks run in order and the first failure is returned as a URLResult carrying its result
     * code: unsupported location (7), sign-in, do-not-show-today, missing URL (2), then the
     * location's own rules.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val factory = WebViewResult.Factory(global.contentsCodeInternal, resultMessagePrefix)

        // Only the default, guest and link locations are supported
        when (location) {
            ChannelConnectGlobal.LOCATION_DEFAULT,
            ChannelConnectGlobal.LOCATION_GUEST,
            ChannelConnectGlobal.LOCATION_LINK,
            -> {
            }
            else -> return toUrlResult(factory.create(
                7,
                detail = location.toString()
            ))
        }

        checkSignIn(resultMessagePrefix)?.also { return@onLoadUrl it }

        // Opens from a deep link skip the do-not-show-today check, so an explicit request still
        // opens the page.
        if (!fromDeepLink) {
            checkDoNotShowToday(
                context,
                ChannelConnectConfig.INSTANCE.channelConnectDomain,
                resultMessagePrefix
            )?.also { return@onLoadUrl it }
        }

        if (ChannelConnectConfig.INSTANCE.channelConnectUrl.isEmpty()) return toUrlResult(
            factory.create(2)
        )

        when (location) {
            // The default location also requires its enabled flag, a player ID (code 15 when
            // missing), a lifetime exposure count below the maximum, no exposure yet today, and an
            // unclaimed reward.
            ChannelConnectGlobal.LOCATION_DEFAULT -> {
                if (!ChannelConnectConfig.INSTANCE.isDefaultLocationEnabled) {
                    return toUrlResult(
                        factory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED)
                    )
                }

                val playerId: String? = SessionManager.getInstance()?.playerId
                if (playerId.isNullOrEmpty()) {
                    return toUrlResult(factory.create(15))
                }

                val exposedCount =
                    ChannelConnectPreference.INSTANCE.getExposedCount(context, playerId)
                val maxDefaultLocationCount = ChannelConnectConfig.INSTANCE.maxDefaultLocationCount
                // Example: with a maximum of 3 and 3 recorded exposures, the result is
                // impression-exceeded with detail "3 / 3".
                if (exposedCount >= maxDefaultLocationCount) {
                    return toUrlResult(
                        factory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED,
                            detail = "$exposedCount / $maxDefaultLocationCount"
                        )
                    )
                }

                // The date is formatted as yyyyMMdd with Locale.US so its digits are ASCII, and it
                // is compared to the stored exposure date by plain string equality.
                val today =
                    SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                val lastViewDate =
                    ChannelConnectPreference.INSTANCE.getExposedDate(context, playerId)
                if (lastViewDate == today) {
                    return toUrlResult(
                        factory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY)
                    )
                }

                var isConnectedAnyChannel: Boolean =
                    ChannelConnectChannelManager.INSTANCE.isConnectedAnyChannel
                // A player with no connected channel is shown the page without any status request.
                if (!isConnectedAnyChannel) {
                    return URLResult(ChannelConnectConfig.INSTANCE.channelConnectUrl, null)
                }

                // Waits here for the status request to finish before deciding.
                val result = getChannelConnectStatusSync()

                // Starts as true, so an empty or missing channelRewards array counts as every
                // reward already done.
                var isAnyChannelsRewardReceivedOrDelivered = true
                val data = result.data as? JSONObject
                // Data that is not a JSONObject means the status request did not succeed, and that
                // result is returned as is.
                if (data == null) {
                    return URLResult(result)
                } else {
                    val resultData = data.optJSONObject("resultData")
                    val channelRewards =
                        resultData?.optJSONArray("channelRewards") ?: JSONArray()

                    var i = 0
                    while (i < channelRewards.length()) {
                        val channelReward = channelRewards.optJSONObject(i)
                        val status = channelReward.optString("status")
                        // An entry whose status is blank or is neither "R" nor "E"
                        // (case-insensitive) means a reward is outstanding; e.g. statuses R and E
                        // hide the page, while R and N show it.
                        if (status.isNullOrEmpty() || !status.equals("R", true) && !status.equals(
                                "E",
                                true
                            )
                        ) {
                            isAnyChannelsRewardReceivedOrDelivered = false
                            break
                        }
                        i++
                    }
                }
                // When every reward is done, the exposure count is set to the maximum, so later
                // calls stop at the impression check without a network request.
                return if (isAnyChannelsRewardReceivedOrDelivered) {
                    ChannelConnectPreference.INSTANCE.saveExposedCount(
                        context,
                        playerId,
                        ChannelConnectConfig.INSTANCE.maxDefaultLocationCount
                    )
                    toUrlResult(
                        factory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD)
                    )
                } else {
                    URLResult(ChannelConnectConfig.INSTANCE.channelConnectUrl, null)
                }
            }
            // The guest location is refused for players who already have a connected channel, and
            // also when the location is disabled.
            ChannelConnectGlobal.LOCATION_GUEST -> {
                if (ChannelConnectChannelManager.INSTANCE.isConnectedAnyChannel) {
                    return toUrlResult(
                        factory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST)
                    )
                }
                if (!ChannelConnectConfig.INSTANCE.isGuestLocationEnabled) {
                    return toUrlResult(
                        factory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED)
                    )
                }
            }
            // The link location has no checks beyond the shared ones above.
            ChannelConnectGlobal.LOCATION_LINK -> {
            }
            else -> return toUrlResult(factory.create(0))
        }

        return URLResult(ChannelConnectConfig.INSTANCE.channelConnectUrl, null)
    }

}
