/*
 * Wraps a Logger tagged "Twitter" behind static e, w, i and d calls. Errors and warnings are
 * forwarded only when a network transport is found. Otherwise they become a debug line holding
 * only the error code. The connectivity test runs on each e or w call, using the
 * ConnectivityManager obtained from the ActivityManager2 context. The private subclass fills a
 * default context map from SessionManager and SdkConfiguration.
 */
package com.zalvovan.twitter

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

object TwitterLogger {
    @JvmStatic
    fun e(message: String, errorCode: String, params: HashMap<String, Any>? = null) {
        // When no network is found, message and params are discarded and the error code alone is
        // logged at debug level.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, params)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun i(message: String) {
        // No connectivity check here; info and debug messages are forwarded unconditionally.
        BaseLogger.i(message)
    }

    @JvmStatic
    fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun w(message: String, errorCode: String, params: HashMap<String, Any>? = null) {
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, params)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    private object BaseLogger : Logger("Twitter", ModuleInfo("Twitter", "4.8.0.3.1")) {
        @SuppressLint("MissingPermission")
        fun isNetworkConnected(): Boolean {
            // Remains false when the context is missing, when the system call throws, or when no
            // listed transport is present.
            var isConnected = false
            ActivityManager2.getInstance().context?.run {
                try {
                    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
                        // API levels below 23 lack activeNetwork, so the NetworkInfo connected
                        // flag is used instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            activeNetworkInfo?.run {
                                isConnected = this.isConnected
                            }
                        } else {
                            // Null with no active network, so no transport matches and the method
                            // falls through to false.
                            val capabilities = getNetworkCapabilities(activeNetwork)
                            intArrayOf(
                                    NetworkCapabilities.TRANSPORT_CELLULAR,
                                    NetworkCapabilities.TRANSPORT_WIFI,
                                    NetworkCapabilities.TRANSPORT_BLUETOOTH,
                                    NetworkCapabilities.TRANSPORT_ETHERNET,
                                    NetworkCapabilities.TRANSPORT_VPN
                            ).forEach {
                                capabilities?.run {
                                    if (capabilities.hasTransport(it)) {
                                        // Because forEach and run are inline, this exits
                                        // isNetworkConnected with true at the first transport
                                        // present, such as cellular.
                                        return true
                                    }
                                }
                            }
                        }
                    }
                } catch (ignore: Exception) {
                }
            }

            return isConnected
        }

        override fun makeDefaultContext(): HashMap<String, Any> {

            val configZone = SdkConfiguration.getInstance().zone
            // "real" is logged as "prod" and "dev" as "cp-dev". A null zone becomes an empty
            // string, and any other zone is kept as is.
            val zone = when (configZone) {
                "real" -> "prod"
                "dev" -> "cp-dev"
                else -> configZone ?: ""
            }

            val paramKeys = LogKeys
            val session = SessionManager.getInstance()
            val sc = SdkConfiguration.getInstance()

            // Values come from the session and configuration singletons at call time, not from a
            // cached copy.
            return hashMapOf(
                paramKeys.keyOf("playerId") to session.playerId,
                paramKeys.keyOf("worldId") to session.world,
                paramKeys.keyOf("region") to session.region,
                paramKeys.keyOf("zone") to zone,
                paramKeys.keyOf("language") to sc.getDeviceLocale(),
                paramKeys.keyOf("joinedCountryCode") to session.joinedCountryCode,
                paramKeys.keyOf("countryCode") to session.countryCode,
                paramKeys.keyOf("gameCode") to sc.getGameCode(),
                paramKeys.keyOf("udid") to SdkUtils.getAndroidId(ActivityManager2.getInstance().context)
            )
        }
    }
}
