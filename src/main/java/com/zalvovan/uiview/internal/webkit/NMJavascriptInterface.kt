/*
 * Bridges JSON messages from a page's script to native actions and answers them by calling a
 * script function named in the message. postMessage parses the message on the calling thread, then
 * on the main thread lets a subclass claim the method through onPostMessage before falling back to
 * the built-in methods, and hands any result to callback. Value lookups go through getValue, which
 * turns the "param" key or keys into a JSON object of the values found. WebView calls and logging
 * are posted to the shared main-thread handler.
 */
package com.zalvovan.uiview.internal.webkit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewUtil

import zalvovan.auth.AuthStore
import zalvovan.session.Logger2

import app.constants.PlatformDetails
import app.constants.PrefsStore
import app.auth.SessionManager

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class NMJavascriptInterface(
    protected val webView: WebView,
    protected val controller: WebViewController
) {
    /**
     * Bound to the main looper so that WebView calls, which must run on the UI thread, happen
     * there even though the bridge method is invoked from another thread.
     */
    protected val handler: Handler = Handler(Looper.getMainLooper())

    protected open fun close() {
        handler.post { controller.close() }
    }

    /**
     * Hook for subclasses: returning true in first claims the method, and second becomes the
     * callback result; the default false sends every method to the built-in table.
     */
    protected open fun onPostMessage(method: String, jsonObj: JSONObject) =
        false to (null as String?)

    @JavascriptInterface
    fun postMessage(json: String?) {
        // Null, empty or malformed input all become null here, so the posted block only logs a
        // warning and never answers.
        val jsonObj =
            try {
                if (json.isNullOrEmpty()) {
                    null
                } else {
                    JSONObject(json)
                }
            } catch (e: JSONException) {
                null
            }
        handler.post {
            log(json.toString())
            if (jsonObj == null) {
                logW("Json parsing failed")
                return@post
            }
            val method = jsonObj.optString(KEY_METHOD)
            val onPostMessageResult = onPostMessage(method, jsonObj)
            val result =
                if (onPostMessageResult.first) {
                    onPostMessageResult.second
                } else {
                    // An unknown method returns without calling back, while share and close still
                    // call back, just with no result.
                    when (method) {
                        "getSDKValue" -> getSDKValue(jsonObj)
                        "getClientValue" -> getClientValue(jsonObj)
                        "share" -> {
                            share(jsonObj)
                            null
                        }
                        "close" -> {
                            close()
                            null
                        }
                        else -> {
                            logW("Not defined method")
                            return@post
                        }
                    }
                }
            callback(jsonObj, result)
        }
    }

    private fun logW(message: String) {
        log(message, "w")
    }

    /**
     * Every message also goes to the page console; the level is lowercased, so "W" works, and a
     * level outside d, e, i, w and v reaches only the console.
     */
    protected fun log(message: String, level: String = "d") {
        handler.post {
            webView.evaluateJavascript("console.log(" + JSONObject.quote(message) + ")", null)
            when (level.lowercase(Locale.ENGLISH)) {
                "d" -> Logger2.logDebug(TAG, message)
                "e" -> Logger2.logError(TAG, message)
                "i" -> Logger2.logInfo(TAG, message)
                "w" -> Logger2.logWarning(TAG, message)
                "v" -> Logger2.logVerbose(TAG, message)
            }
        }
    }

    private fun callback(jsonObj: JSONObject, result: String?) {
        // Without a callback name nothing is sent back to the page.
        val callback = jsonObj.optString(KEY_CALLBACK)
        if (callback.isNullOrEmpty()) {
            return
        }

        if (!result.isNullOrEmpty()) {
            // A result that parses as a JSON object is nested as an object; any other text is
            // stored as a plain string.
            val resultObj =
                try {
                    JSONObject(result)
                } catch (e: JSONException) {
                    result
                }
            jsonObj.put(KEY_RESULT, resultObj)
        }
        handler.post {
            // The request object, now carrying "result", is quoted into one string literal, so the
            // page receives something like cb("{\"method\":...}") and must parse it itself.
            val script = callback + "(" + JSONObject.quote(jsonObj.toString()) + ")"
            webView.evaluateJavascript(script, null)
        }
    }

    private fun share(jsonObj: JSONObject) {
        val param = jsonObj.optString(KEY_PARAM)
        handler.post {
            val context = webView.context
            WebViewUtil.INSTANCE.share(context, param)
        }
    }

    /**
     * Looks each key up in the controller's user data; when there is no user data, the key is left
     * out.
     */
    private fun getClientValue(jsonObj: JSONObject) =
        getValue(jsonObj) { controller.userData?.get(it)?.orNull() }

    // Stored sign-in and session values go only to a page of a domain that gets the kit's cookies.
    private fun getSDKValue(jsonObj: JSONObject) =
        if (!CookieUtil.INSTANCE.isZalvovanDomain(webView.context, webView.url)) null
        else getValue(jsonObj) {
            // Sources are tried in this order and an empty string counts as missing, so a key
            // stored empty in the auth store still falls through to the platform constants.
            getAuthData(it)?.orNull()
                ?: PlatformDetails.getConstant(it)?.orNull()
                ?: PrefsStore.instance.getSetting(webView.context, it)?.orNull()
                ?: SessionManager.getInstance().allParams[it]?.orNull()
        }

    // Reads the value through the auth store's non-public accessor.
    private fun getAuthData(key: String):
            String? {
        try {
            val authStore = AuthStore::class.java
            val declaredMethod =
                authStore.getDeclaredMethod(
                    "readValue",
                    Context::class.java,
                    String::class.java,
                )
            declaredMethod.isAccessible = true
            val field = authStore.getDeclaredField("INSTANCE")
            val auth = field.get(null)
            val result =
                declaredMethod.invoke(auth, webView.context, key)
            return result as? String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Example: param ["a","b"] where only a maps to "1" gives {"a":"1"}; keys without a value are
     * left out rather than set to null.
     */
    private fun getValue(jsonObj: JSONObject, getter: (String) -> String?): String? {
        val keys =
            ArrayList<String>().also {
                val param = jsonObj.opt(KEY_PARAM)
                when (param) {
                    is JSONArray -> {
                        val length = param.length()
                        for (i in 0 until length) {
                            // Array elements of any type become key strings through toString.
                            it.add(param.get(i).toString())
                        }
                    }

                    is String -> {
                        it.add(param)
                    }

                    else -> {
                        logW("Invalid param. String or StringArray required")
                        return null
                    }
                }
            }
        // Values are looked up only when the message has a callback key, since the result would
        // otherwise have nowhere to go.
        return jsonObj.opt(KEY_CALLBACK)?.let {
            JSONObject().also {
                keys.forEach { key ->
                    val value = getter(key)
                    value?.let { str -> it.put(key, str) }
                }
            }.toString()
        } ?: run {
            logW("callback is null")
            null
        }
    }

    private fun String.orNull() = this.ifEmpty { null }

    companion object {
        private val TAG = NMJavascriptInterface::class.java.name

        private const val KEY_METHOD = "method"
        private const val KEY_CALLBACK = "callback"
        private const val KEY_PARAM = "param"

        private const val KEY_RESULT = "result"
    }
}
