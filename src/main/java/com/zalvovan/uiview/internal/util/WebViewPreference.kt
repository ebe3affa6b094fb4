/*
 * Gives key-value access to one SharedPreferences file per Config.fileName, plus a companion
 * "<fileName>.NotShowToday" file that records on which day a key was dismissed. Instances are
 * created through with() and cached by file name, so every caller that uses the same name shares
 * one object and its Config. The general getters read raw stored values as strings and parse them,
 * so a value's stored type need not match the getter used. Skip counts are kept per player under
 * "<skipCountKey>_<playerId>".
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.SharedPreferences
import zalvovan.session.Logger2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WebViewPreference private constructor(context: Context, private val config: Config) {
    private val pref = context.applicationContext.getSharedPreferences(config.fileName, Context.MODE_PRIVATE)
    private val notShowTodayPref = context.applicationContext.getSharedPreferences(config.fileName + ".NotShowToday", Context.MODE_PRIVATE)

    companion object {
        private const val FILE_NAME = "ZalvovanS.WebView"
        private const val KEY_VERSION = "ZalvovanS.WebViewVersion"
        private val TAG = WebViewPreference::class.java.name
        private val instanceMap = HashMap<String, WebViewPreference>()

        fun getKitVersion(context: Context): String {
            // An unset version reads as "1.0.0".
            return with(context, Config(FILE_NAME))["ZalvovanS.WebViewVersion", "1.0.0"]
        }
        fun saveKitVersion(context: Context, version: String) {
            with(context, Config(FILE_NAME)).apply {
                // An empty version deletes the key, so the next read returns the default again.
                if (version.isEmpty()) {
                    remove(KEY_VERSION)
                } else {
                    put(KEY_VERSION, version)
                }
            }
        }

        fun with(context: Context, preferenceConfig: Config): WebViewPreference {
            // Keyed only by fileName: a later call with the same name but a different skipCountKey
            // gets the first instance and its Config.
            instanceMap[preferenceConfig.fileName] ?: WebViewPreference(context, preferenceConfig).also { instanceMap[preferenceConfig.fileName] = it }
            return instanceMap[preferenceConfig.fileName]!!
        }

        private val today: String
            get() = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    }

    operator fun get(key: String, defValue: String) : String {
        // Reading through all plus toString accepts any stored type, e.g. an Int stored with
        // putInt(5) reads back as "5".
        return pref.all[key]?.toString() ?: defValue
    }

    operator fun get(key: String, defValue: Int) : Int {
        return try {
            get(key, defValue.toString()).toInt()
        } catch (e: NumberFormatException) {
            defValue
        }
    }

    fun getLong(key: String, defValue: Long) : Long {
        return try {
            get(key, defValue.toString()).toLong()
        } catch (e: NumberFormatException) {
            defValue
        }
    }

    fun put(key: String, value: String) {
        pref.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Int) {
        pref.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        pref.edit().putLong(key, value).apply()
    }
    
    fun remove(key: String) {
        pref.edit().remove(key).apply()
    }

    fun saveNotShowToday(key: String?) {
        // First drops every String entry dated on an earlier day, so the file holds only today's
        // dismissals.
        this.removeNotUse()
        if (key != null) {
            notShowTodayPref.edit().putString(key, today).apply()
        }
    }

    fun isNotShowToday(key: String): Boolean {
        // A missing key compares "" with the date and gives false.
        return today == notShowTodayPref.getString(key, "")
    }

    fun getSkipCount(playerId: String?): Long {
        val skipCountKey = config.skipCountKey
        if (skipCountKey.isNullOrEmpty()) {
            Logger2.logWarning(TAG, "skipCountKey is empty")
            return 0L
        }
        if (!playerId.isNullOrEmpty()) {
            // E.g. skipCountKey "skip" and player "p1" read "skip_p1", or 0 if it was never set.
            return pref.getLong("${skipCountKey}_$playerId", 0L)
        } else {
            Logger2.logWarning(TAG, "playerId is empty")
        }
        return 0L
    }

    fun setSkipCount(playerId: String?, skipCount: Long) {
        val skipCountKey = config.skipCountKey
        if (skipCountKey.isNullOrEmpty()) {
            Logger2.logWarning(TAG, "skipCountKey is empty")
            return
        }
        if (!playerId.isNullOrEmpty()) {
            pref.edit().run {
                if (playerId.isEmpty()) remove("${skipCountKey}_$playerId") else putLong("${skipCountKey}_$playerId", skipCount)
            }.apply()
        } else {
            Logger2.logWarning(TAG, "playerId is empty")
        }
    }

    private fun removeNotUse() {
        val dateMap = notShowTodayPref.all
        for ((key, value) in dateMap) {
            // Entries that are not Strings, or are dated today, are kept.
            if (value !is String || value == today) {
                continue
            }
            println("Delete not use data")
            notShowTodayPref.edit().remove(key).apply()
        }
    }

    /**
     * skipCountKey is optional; without it the skip-count methods only log a warning and return 0
     * or do nothing.
     */
    data class Config(val fileName: String, val skipCountKey: String? = null)
}
