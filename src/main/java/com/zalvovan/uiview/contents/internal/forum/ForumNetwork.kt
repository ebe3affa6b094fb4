/*
 * Fetches forum data over HTTP: the official cafe id and whether a notice exists. Each request
 * builds its URL from ForumConfig and sends a Cookie header assembled from SdkConfig,
 * SessionManager and other session values. The result comes back through a callback, and the Sync
 * variants wrap those callbacks with WebViewUtil.toSync so callers get a return value instead.
 * getCookie supplies the mandatory base fields, and getExtensionCookie appends optional fields to
 * that base. getCafeId reports failures with codes 2, 13, 4 and 14, while requestNoticeExist uses
 * -99 for its early failures.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.net.Uri
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.internal.util.WebViewUtil
import zalvovan.session.ChannelResult
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig
import app.network.HttpRequest
import org.json.JSONException
import org.json.JSONObject
import app.auth.SessionManager
import params.ExtraParams
import app.adid.SdkUtils
import java.security.InvalidParameterException
import java.util.Locale

internal object ForumNetwork {
    private val TAG = ForumNetwork::class.java.name
    private const val SUCCESS = "SUCCESS"

    private val resultFactory = WebViewResult.Factory(ForumGlobal.contentsCodeInternal)

    internal fun getCafeId(onResult: (WebViewResult) -> Unit) {
        // An empty server URL ends the call with code 2 before any cookie is built or any request
        // is sent.
        if (ForumConfig.INSTANCE.forumServerUrl.isEmpty()) {
            onResult(resultFactory.create(2))
            return
        }

        val requestUrl = Uri.parse(ForumConfig.INSTANCE.forumServerUrl)
            .buildUpon()
            .appendPath("cafe")
            .appendPath("officialCafeId")
            .build()
            .toString()
        val request = HttpRequest(requestUrl, "GET")
        // getCookie throws when a mandatory value is missing. That exception leaves getCafeId
        // itself, so onResult is never called in that case.
        request.addHeader("Cookie", getCookie())

        request.get(object : HttpRequest.ResponseCallback {
            override fun onReceive(result: ChannelResult, bodyString: String?) {
                if (!result.isSuccess) {
                    onResult(
                        resultFactory.create(
                            13,
                            debugMessage = "result not success | $result"
                        )
                    )
                    return
                }

                val json = try {
                    // A null body becomes "", which JSONObject rejects. So a missing body also
                    // ends in code 4, with an empty debug message.
                    JSONObject(bodyString ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    onResult(
                        resultFactory.create(
                            4,
                            debugMessage = bodyString ?: ""
                        )
                    )
                    return
                }

                val resultCode = json.optString("resultCode")
                // The comparison ignores case, so "success" counts as well. optString returns ""
                // when cafeId is absent, so a success result may carry an empty id.
                if (resultCode.equals(SUCCESS, true)) {
                    onResult(WebViewResult(0, "", json.optString("cafeId")))
                } else {
                    val resultMessage = json.optString("resultMessage")
                    onResult(
                        resultFactory.create(
                            14,
                            debugMessage = "resultCode != SUCCESS | [$resultCode] $resultMessage"
                        )
                    )
                }
            }
        })
    }

    fun getCafeIdSync(): WebViewResult {
        // When toSync yields null, the caller receives resultFactory.create(0) instead.
        return WebViewUtil.INSTANCE.toSync<WebViewResult> { cont -> getCafeId { cont.submit(it) } } ?: resultFactory.create(0)
    }

    /**
     * Builds pairs in a fixed order, each followed by "; ". Example: client id g1, locale en_US,
     * player p, token t gives "callType=0; NMGameCode=g1; NMLanguage=en_US; NMPlayerID=p;
     * NMGameToken=t; ". The first null or empty value is logged and stops the build with an
     * exception.
     */
    private fun getCookie(): String {
        val nmGameCode: String? = SdkConfig.getClientId()
        val nmLanguage = Locale.getDefault().toString()
        val nmPlayerID = SessionManager.getInstance().playerId
        val nmGameToken = SessionManager.getInstance().gameToken

        return StringBuilder().apply {
            append("callType=0; ")

            if (nmGameCode?.isNotEmpty() == true) {
                append("NMGameCode=").append(nmGameCode).append("; ")
            } else {
                Logger2.logError(TAG, "Not Authenticated: NMGameCode is null")
                throw InvalidParameterException("NMGameCode is null")
            }

            // Locale.toString never returns null, so only an empty string reaches the else branch.
            if (nmLanguage.isNotEmpty() == true) {
                append("NMLanguage=").append(Locale.getDefault().toString()).append("; ")
            } else {
                Logger2.logError(TAG, "Not Authenticated: NMLanguage is null")
                throw InvalidParameterException("NMLanguage is null")
            }

            if (nmPlayerID?.isNotEmpty() == true) {
                append("NMPlayerID=").append(nmPlayerID).append("; ")
            } else {
                Logger2.logError(TAG, "Not Authenticated: NMPlayerID is null")
                throw InvalidParameterException("NMPlayerID is null")
            }

            if (nmGameToken?.isNotEmpty() == true) {
                append("NMGameToken=").append(nmGameToken).append("; ")
            } else {
                Logger2.logError(TAG, "Not Authenticated: NMGameToken is null")
                // Unlike the three checks above, a missing game token raises IllegalStateException
                // rather than InvalidParameterException.
                throw IllegalStateException("Not Authenticated: NMGameToken is null")
            }
        }.toString().also {
            Logger2.logDebug(TAG, "generate cookie")
        }
    }

    /**
     * Starts from getCookie, so it throws in the same cases. The optional fields are appended only
     * when non-empty; an empty or null one is skipped with a warning rather than failing. The
     * NMMarketType value is taken from SdkConfig.getDeviceId.
     */
    private fun getExtensionCookie(): String {
        val session = SessionManager.getInstance()
        val nmMarketType = SdkConfig.getDeviceId()
        val nmRegion = session.region
        val nmWorld = session.world
        val nmJoinedCountryCode = session.joinedCountryCode
        val nmCountryCode = session.countryCode
        val nmCharacterID = ExtraParams.getInstance().getValue("NMCharacterID")
        val nmTimeZone = SdkUtils.getTimeZoneOffsetShort()

        return StringBuilder(getCookie()).apply {
            if (nmMarketType?.isNotEmpty() == true) {
                append("NMMarketType=").append(nmMarketType).append("; ")
            } else {
                Logger2.logWarning(TAG, "NMMarketType is null")
            }

            if (nmRegion?.isNotEmpty() == true) {
                append("NMRegion=").append(nmRegion).append("; ")
            } else {
                Logger2.logWarning(TAG, "Not Authenticated: NMRegion is null")
            }

            if (nmWorld?.isNotEmpty() == true) {
                append("NMWorld=").append(nmWorld).append("; ")
            } else {
                Logger2.logWarning(TAG, "Not Authenticated: NMWorld is null")
            }

            if (nmJoinedCountryCode?.isNotEmpty() == true) {
                append("NMJoinedCountryCode=").append(nmJoinedCountryCode).append("; ")
            } else {
                Logger2.logWarning(TAG, "Not Authenticated: NMJoinedCountryCode is null")
            }

            if (nmCountryCode?.isNotEmpty() == true) {
                append("NMCountryCode=").append(nmCountryCode).append("; ")
            } else {
                Logger2.logWarning(TAG, "Not Authenticated: NMCountryCode is null")
            }

            if (nmCharacterID?.isNotEmpty() == true) {
                append("NMCharacterID=").append(nmCharacterID).append("; ")
            } else {
                Logger2.logWarning(TAG, "Not Authenticated: NMCharacterID is null")
            }

            if (nmTimeZone?.isNotEmpty() == true) {
                append("NMTimeZone=").append(nmTimeZone).append("; ")
            } else {
                Logger2.logWarning(TAG, "Not Authenticated: NMTimeZone is null")
            }
        }.toString().also {
            Logger2.logDebug(TAG, "generate extensionCookie")
        }
    }

    /**
     * Bundles the three callback values of requestNoticeExist so the Sync variant can return them
     * as one object.
     */
    data class RequestNoticeExistResponse(
        val resultCode: Int,
        val noticeExist: Boolean,
        val cafeId: String
    )

    // callback(resultCode, noticeExist, cafeId)
    fun requestNoticeExist(callback: ((Int, Boolean, String) -> Unit)? = null) {
        Logger2.logDebug(TAG, "Request updateNoticeExist")
        /**
         * With no API URL, the callback receives (-99, false, "") and no request is made. Because
         * the callback is optional, that result may go nowhere.
         */
        if (ForumConfig.INSTANCE.forumApiUrl.isEmpty()) {
            Logger2.logDebug(TAG, "forumApiUrl is empty")
            callback?.invoke(-99, false, "")
            return
        }

        /**
         * The path comes out as api/game/<client id>/information/exist, appended under the
         * configured API URL.
         */
        val requestUrl = Uri.parse(ForumConfig.INSTANCE.forumApiUrl)
            .buildUpon()
            .appendPath("api").appendPath("game")
            .appendPath(SdkConfig.getClientId())
            .appendPath("information")
            .appendPath("exist")
            .build()
        val request = HttpRequest(requestUrl.toString(), "GET")
        /**
         * getExtensionCookie may throw here, before the request is sent.
         */
        request.addHeader("Cookie", getExtensionCookie())

        request.get(object : HttpRequest.ResponseCallback {
            override fun onReceive(result: ChannelResult, bodyString: String?) {
                // A transport failure yields the same (-99, false, "") as a missing URL, so
                // callers cannot tell the two apart.
                if (!result.isSuccess) {
                    callback?.invoke(-99, false, "")
                    return
                }

                // A parse failure is only printed, and json stays null. The defaults below then
                // give code -99, exist false and cafeId "".
                var json: JSONObject? = null
                try {
                    json = JSONObject(bodyString ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // A body that parses but has no "code" field yields 0 from optInt, not -99.
                val code = json?.optInt("code") ?: -99
                val exist = json?.optBoolean("exist") ?: false
                val cafeId = json?.optString("cafeId") ?: ""
                callback?.invoke(code, exist, cafeId)
            }
        })
    }

    /**
     * Returns whatever toSync yields, including null. Unlike getCafeIdSync, there is no fallback
     * value.
     */
    fun requestNoticeExistSync(): RequestNoticeExistResponse? {
        return WebViewUtil.INSTANCE.toSync<RequestNoticeExistResponse> { cont ->
            requestNoticeExist { resultCode, noticeExist, cafeId ->
                cont.submit(RequestNoticeExistResponse(resultCode, noticeExist, cafeId))
            }
        }
    }
}
