/*
 * Wraps a Logger tagged "SignInWithApple" and exposes static e, w, i and d calls to it. Errors and
 * warnings reach that logger only while the device reports a usable network. Offline, they shrink
 * to a debug line that keeps just the error code. Connectivity is checked again on every e or w
 * call, through the system ConnectivityManager and the context held by ActivityManager2. The
 * private subclass also supplies a default context map read from the session and SDK configuration
 * singletons.
 */
package com.zalvovan.signinwithapple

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

object SiwaLogger {
    @JvmStatic
    fun e(message: String, errorCode: String, params: HashMap<String, Any>? = null) {
        // Offline, the message and params are dropped and only the error code reaches the debug
        // log.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, params)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun i(message: String) {
        // Info and debug calls skip the connectivity check and are forwarded every time.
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

    private object BaseLogger : Logger("SignInWithApple", ModuleInfo("SignInWithApple", "4.8.0.1.2")) {
        @SuppressLint("MissingPermission")
        fun isNetworkConnected(): Boolean {
            // Stays false if the context is null, if a system call throws, or if no listed
            // transport matches, so every failure counts as offline.
            var isConnected = false
            ActivityManager2.getInstance().context?.run {
                try {
                    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
                        // Before API 23 there is no activeNetwork, so the older NetworkInfo
                        // connected flag decides.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            activeNetworkInfo?.run {
                                isConnected = this.isConnected
                            }
                        } else {
                            // Null when there is no active network; the loop below then matches
                            // nothing and false is returned.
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
                                        // forEach and run are inline, so this returns true from
                                        // isNetworkConnected itself on the first matching
                                        // transport, for example Wi-Fi.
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
            // Maps the configured zone for the log context: "real" becomes "prod", "dev" becomes
            // "cp-dev", null becomes an empty string, and any other value passes through
            // unchanged.
            val zone = when (configZone) {
                "real" -> "prod"
                "dev" -> "cp-dev"
                else -> configZone ?: ""
            }

            val paramKeys = LogKeys
            val session = SessionManager.getInstance()
            val sc = SdkConfiguration.getInstance()

            // Each value is read from the singletons when this method runs, so the map reflects
            // session state at that moment.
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
