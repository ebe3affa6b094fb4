/*
 * Routes URIs coming out of the web view to the right handler: external apps, the store, the
 * clipboard, JavaScript callbacks in the page, or the SDK's own activity manager. Most handlers
 * read query parameters from the incoming Uri, check that they are non-empty, and then either call
 * back into the page with loadUrl("javascript:...") or hand a new Uri to startDeepLink.
 * startDeepLink is the common exit point: URIs whose scheme equals SCHEME go to ActivityManager2,
 * and any other scheme goes through context.startActivity. The Uri builders at the end produce the
 * scheme-specific callback, close, reward and purchase URIs that other handlers and callers
 * dispatch.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import app.adid.SdkUtils
import app.auth.ActivityManager2
import app.auth.SdkConfiguration
import app.auth.SessionManager
import com.zalvovan.uiview.WebViewResult
import params.ExtraParams
import zalvovan.session.Logger2
import org.json.JSONObject
import java.net.URISyntaxException

object WebViewDeepLinkUtil {
    private val TAG = WebViewDeepLinkUtil::class.java.name
    /**
     * Computed on every read, so it follows the current gameCode; with no configuration or no
     * gameCode it is just the bare prefix.
     */
    val SCHEME: String
        get() = "nm" + (SdkConfiguration.getInstance()?.gameCode ?: "")
    val SCHEME_IAP: String
        get() = "nmiap" + (SdkConfiguration.getInstance()?.gameCode ?: "")

    const val SCHEME_MARKET = "market"
    const val SCHEME_INTENT = "intent"



    const val PATH_RUN = "run"
    const val PATH_SHOW = "show"
    const val PATH_PURCHASE = "purchase"
    const val PATH_REWARD = "reward"
    const val PATH_COPY = "copy"
    const val PATH_PASTE = "paste"

    const val HOST_CURRENT_KIT = "nmwebview"
    const val HOST_APP_EVENT = "app.event.manager"

    fun startDeepLink(context: Context?, url: String?) {
        // A null url parses as an empty Uri with no scheme, so the overload below logs an error
        // and does nothing.
        startDeepLink(context, Uri.parse(url ?: ""))
    }

    fun startDeepLink(context: Context?, uri: Uri) {
        if (context == null) {
            Logger2.logWarning(TAG, "context is null")
            return
        }

        val scheme = uri.scheme
        if (scheme == null) {
            Logger2.logError(TAG, "invalid uri : $uri")
            return
        }

        Logger2.logVerbose(TAG, "deeplink : $uri")

        // A plain ACTION_VIEW intent lets the system pick the handler from the Uri itself.
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity fails.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (scheme == SCHEME) {
            ActivityManager2.getInstance().startIntent(intent)
        } else {
            // Failures such as no app handling the scheme are printed and swallowed, so callers
            // cannot tell whether the launch happened.
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun startPurchaseDeepLink(activity: Activity, uri: Uri, trackingId: String): Boolean {
        val productCode = uri.getQueryParameter("productCode")
        return if (!productCode.isNullOrEmpty()) {
            // The page's productCode is not launched directly; it is rebuilt into a SCHEME_IAP
            // purchase Uri carrying store, player and tracking data.
            startDeepLink(activity, getPurchaseUri(trackingId, productCode))
            true
        } else {
            Logger2.logDebug(TAG, "/purchase productCode is null or empty")
            false
        }
    }

    fun startRunDeepLink(activity: Activity, gameCode: String?, runnable: Runnable? = null): Boolean {
        Logger2.logDebug(TAG, "/run gameCode:$gameCode")
        return if (!gameCode.isNullOrEmpty()) {
            val gameInfoUrl = SessionManager.getInstance().getConstant("gameInfoUrl")
            // The session's gameInfoUrl and the optional runnable are passed through; true means
            // the dialog was requested, not that the game ran.
            DialogUtil.showRunOrInstallGame(activity, gameInfoUrl, gameCode, runnable)
            true
        } else {
            Logger2.logDebug(TAG, "/run gameCode is null or empty")
            false
        }
    }

    fun startShowDeepLink(activity: Activity, uri: Uri): Boolean {
        val url = uri.getQueryParameter("url")
        Logger2.logDebug(TAG, "/show url:$url")
        return if (!url.isNullOrEmpty()) {
            // The url parameter goes back through startDeepLink, so a nested Uri with SCHEME still
            // reaches ActivityManager2.
            startDeepLink(activity, url)
            true
        } else {
            Logger2.logDebug(TAG, "/show url is null or empty")
            false
        }
    }

    fun startPasteDeepLink(context: Context, view: WebView?, callback: String?) {
        // The clipboard is read before the callback is checked.
        val clipData = SdkUtils.getClipboardText(context)
        Logger2.logVerbose("clipData", clipData)
        if (callback.isNullOrEmpty()) {
            Logger2.logDebug(TAG, "callback is null or empty")
            return
        }

        if (!clipData.isNullOrEmpty()) {
            // JSONObject.quote turns the clipboard text into an escaped JavaScript string literal,
            // so quotes or newlines in it stay inside the single argument.
            view?.loadUrl("javascript:$callback(${JSONObject.quote(clipData)})")
        } else {
            Logger2.logWarning(TAG, "clipData is null or empty")
        }
    }

    fun startCopyDeepLink(context: Context?, uri: Uri) {
        val copyText = uri.getQueryParameter("text")
        Logger2.logVerbose("copyText", copyText)
        if (!copyText.isNullOrEmpty()) {
            // With a null context or no clipboard service the cast gives null and nothing is
            // copied, with no log entry.
            val manager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clipData = ClipData.newPlainText("simple text", copyText)
            manager?.setPrimaryClip(clipData)
        } else {
            Logger2.logWarning(TAG, "copyText is null or empty")
        }
    }

    fun startRewardDeepLink(activity: Activity, uri: Uri, view: WebView?) {
        // The rewarded broadcast is sent whether or not a page callback is present or a view
        // exists.
        WebViewBroadcast.send(activity.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)
        val callback = uri.getQueryParameter("callback")
        if (!callback.isNullOrEmpty() && view != null) {
            view.loadUrl("javascript:$callback()")
        }
    }

    //Deeplink to ask native to show other kit
    fun startOtherKitDeepLink(activity: Activity, uri: Uri, closeKitName: String, callbackKitName: String, trackingId: String) {
        // The original Uri keeps its scheme and parameters; close, closeId and callback are
        // appended so the receiver knows which kit to close and which to call back.
        val target = uri.buildUpon().appendQueryParameter("close", closeKitName)
                .appendQueryParameter("closeId", trackingId)
                .appendQueryParameter("callback", callbackKitName).build()
        startDeepLink(activity, target)
    }

    //Starts the app event deeplink, then requests closing the view
    fun startAppEventDeepLink(activity: Activity, uri: Uri, trackingId: String) {
        startDeepLink(activity, uri)
        // Closing is requested whatever startDeepLink did, since it returns nothing and swallows
        // launch errors.
        WebViewBroadcast.requestClose(WebViewResult.RESULT_OK, trackingId)
    }

    fun startIntentDeepLink(activity: Activity, uri: Uri, view: WebView?) {
        var intent: Intent? = null
        try {
            // URI_INTENT_SCHEME parses the intent: syntax, including extras such as
            // browser_fallback_url and the target package.
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing component and selector and adding CATEGORY_BROWSABLE keeps the parsed URI
            // from naming an exact component; only activities that accept browsable intents can
            // match.
            intent.component = null
            intent.selector = null
            activity.startActivity(intent)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        } catch (e: ActivityNotFoundException) {
            // intent is set here, since only parseUri can leave it null and it would throw
            // URISyntaxException instead.
            val fallback = intent?.getStringExtra("browser_fallback_url")
            if (!fallback.isNullOrEmpty()) {
                // If there is a fallback URL, navigate to it.
                view?.loadUrl(fallback)
                return
            }

            val packageName = intent?.`package`
            if (!packageName.isNullOrEmpty())
                startDeepLink(activity, "market://details?id=$packageName")
        }
    }

    fun getCallbackUri(kitName: String): Uri {
        // Gives <SCHEME>://<kitName>/callback; the builder makes the path absolute because an
        // authority is set.
        val callback = Uri.Builder().scheme(SCHEME)
                .authority(kitName)
                .path("callback")
                .build()
        Logger2.logInfo(TAG, callback.toString())
        return callback
    }

    fun getCloseUri(kitName: String, closeId: String?): Uri {
        val close = Uri.Builder().scheme(SCHEME)
                .authority(kitName)
                .path("close")
                .appendQueryParameter("closeId", closeId?: "")
                .build()
        Logger2.logInfo(TAG, close.toString())
        return close
    }

    fun getRewardedUri(): Uri {
        // Yields <SCHEME>://app.event.manager/purchase?resultCode=0.
        val uri = Uri.Builder()
                .scheme(SCHEME)
                .authority(HOST_APP_EVENT)
                .path(PATH_PURCHASE)
                .appendQueryParameter("resultCode", "0")
                .build()
        Logger2.logInfo(TAG, uri.toString())
        return uri
    }


    private fun getPurchaseUri(trackingId: String, productCode: String): Uri {
        val builder = Uri.Builder()
        // The receiver is told to answer on app.event.manager/purchase through the callbackUri
        // parameter.
        builder.scheme(SCHEME_IAP)
                .authority("purchase")
                .appendQueryParameter("storeType", SdkConfiguration.getInstance().market)
                .appendQueryParameter("gameCode", SdkConfiguration.getInstance().gameCode)
                .appendQueryParameter("productCode", productCode)
                .appendQueryParameter("playerId", SessionManager.getInstance().playerId)
                .appendQueryParameter("trackingId", trackingId)
                .appendQueryParameter("pMode", "WV")
                .appendQueryParameter("callbackUri", "$HOST_APP_EVENT/$PATH_PURCHASE")

        val paramKeys = ExtraParams.getInstance().keys
        // Every key currently held in ExtraParams is appended as its own query parameter after the
        // fixed ones.
        paramKeys?.forEach {
            builder.appendQueryParameter(it, ExtraParams.getInstance().getValue(it))
        }

        val worldId = SessionManager.getInstance().world
        // worldId is added only when the session has a non-empty world.
        if (!worldId.isNullOrEmpty()) {
            builder.appendQueryParameter("worldId", worldId)
        }

        val uri = builder.build()
        Logger2.logInfo(TAG, uri.toString())
        return uri
    }

    fun matches(url: String?, path: String?): Boolean {
        // Every slash is removed before a case-insensitive compare, so "/Run/" matches "run"; a
        // null url matches only a null path.
        val checkPath = url?.replace("/", "")
        return checkPath.equals(path, ignoreCase = true)
    }
}
