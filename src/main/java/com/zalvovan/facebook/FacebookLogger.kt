/*
 * Sends the Facebook plug-in's errors and warnings to a private Logger subclass, but only while
 * the device has a network. When it is offline, a short debug line with the error code goes out
 * instead. The network check reads the context held by ActivityManager2. Each log call gets its
 * default fields from the current SessionManager and SdkConfiguration through makeDefaultContext.
 */
package com.zalvovan.facebook

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.zalvovan.logger.Logger

import app.auth.ActivityManager2
import app.auth.SessionManager
import app.auth.SdkConfiguration

import q3.LogKeys
import q3.ModuleInfo

import app.adid.SdkUtils

object FacebookLogger {
    /**
     * From Java this is a static method with no overloads, so Java callers must pass params, which
     * may be null.
     */
    @JvmStatic
    fun e(message: String, errorCode: String, params: HashMap<String, Any>? = null) {
        // Errors are sent only while a network is up. Offline, only the error code goes to the
        // debug log.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, params)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, params: HashMap<String, Any>? = null) {
        // Same offline rule as e().
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, params)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    /**
     * Holds the tag "Facebook" and this module's ModuleInfo; because it is private, e and w are
     * the only way in.
     */
    private object BaseLogger : Logger("Facebook", ModuleInfo("Facebook", "4.8.0.1.2")) {
        /**
         * If the network-state permission is missing, the resulting exception is caught below and
         * counts as offline.
         */
        @SuppressLint("MissingPermission")
        fun isNetworkConnected(): Boolean {
            // With no context yet, every log is treated as offline.
            val context = ActivityManager2.getInstance().context ?: return false
            try {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // activeNetwork exists only from API 23, so older devices fall back on the network
                // info.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return manager.activeNetworkInfo?.isConnected == true
                }
                // No active network, or no capabilities for it, counts as offline.
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
                // Connected means the active network has any one of these five transports; whether
                // it actually reaches the internet is not checked.
                return intArrayOf(
                        NetworkCapabilities.TRANSPORT_CELLULAR,
                        NetworkCapabilities.TRANSPORT_WIFI,
                        NetworkCapabilities.TRANSPORT_BLUETOOTH,
                        NetworkCapabilities.TRANSPORT_ETHERNET,
                        NetworkCapabilities.TRANSPORT_VPN
                ).any { capabilities.hasTransport(it) }
            } catch (ignore: Exception) {
                return false
            }
        }

        override fun makeDefaultContext(): HashMap<String, Any?> {
            // Zone names are mapped for the log: "real" becomes "prod", "dev" becomes "cp-dev",
            // any other value passes unchanged and null becomes an empty string.
            val zone = when (val configZone = SdkConfiguration.getInstance().zone) {
                "real" -> "prod"
                "dev" -> "cp-dev"
                else -> configZone ?: ""
            }
            val session = SessionManager.getInstance()
            val sc = SdkConfiguration.getInstance()

            // Built anew per log call from the current session and configuration.
            return hashMapOf(
                LogKeys.keyOf("playerId") to session.playerId,
                LogKeys.keyOf("worldId") to session.world,
                LogKeys.keyOf("region") to session.region,
                LogKeys.keyOf("zone") to zone,
                LogKeys.keyOf("language") to sc.getDeviceLocale(),
                LogKeys.keyOf("joinedCountryCode") to session.joinedCountryCode,
                LogKeys.keyOf("countryCode") to session.countryCode,
                LogKeys.keyOf("gameCode") to sc.getGameCode(),
                LogKeys.keyOf("udid") to SdkUtils.getAndroidId(ActivityManager2.getInstance().context)
            )
        }
    }
}
