/*
 * Reads and writes the push module's settings in two SharedPreferences files: one for the settings
 * and one for the notification ID counter. Every setter uses apply(), so the new value is seen at
 * once in memory and written to disk in the background. The push-allow flag is kept per player,
 * and the player is remembered from the last load, so loadPushAllowFlag must run before
 * savePushAllowFlag.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context
import android.content.SharedPreferences

/**
 * Push settings kept in the app's SharedPreferences. The notification ID counter lives in the
 * "NotificationID" file under "notificationId", the same counter WalletFcmService advances, so
 * both hand out IDs from one sequence.
 */
class PushNotificationDataManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("sdk.PushNotification", Context.MODE_PRIVATE)

    private val idPrefs: SharedPreferences =
        context.getSharedPreferences("NotificationID", Context.MODE_PRIVATE)

    /**
     * The three foreground flags and autoEnabled read true until they are set to false.
     */
    fun enabledForegroundLocalNotification(): Boolean = prefs.getBoolean("foregroundLocal", true)

    fun setEnabledForegroundLocalNotification(enabled: Boolean) =
        prefs.edit().putBoolean("foregroundLocal", enabled).apply()

    fun enabledForegroundGameNotification(): Boolean = prefs.getBoolean("foregroundGame", true)

    fun setEnabledForegroundGameNotification(enabled: Boolean) =
        prefs.edit().putBoolean("foregroundGame", enabled).apply()

    fun enabledForegroundNoticeNotification(): Boolean = prefs.getBoolean("foregroundNotice", true)

    fun setEnabledForegroundNoticeNotification(enabled: Boolean) =
        prefs.edit().putBoolean("foregroundNotice", enabled).apply()

    fun autoEnabled(): Boolean = prefs.getBoolean("autoEnabled", true)

    fun setAutoEnabled(enabled: Boolean) = prefs.edit().putBoolean("autoEnabled", enabled).apply()

    /**
     * Reads false until setCallRegister(true) is stored.
     */
    fun callRegister(): Boolean = prefs.getBoolean("callRegister", false)

    fun setCallRegister(called: Boolean) = prefs.edit().putBoolean("callRegister", called).apply()

    /**
     * Null until setVersion has run; pushInfo below behaves the same way.
     */
    fun getVersion(): String? = prefs.getString("version", null)

    fun setVersion(version: String) = prefs.edit().putString("version", version).apply()

    /** The player of the last [loadPushAllowFlag]; [savePushAllowFlag] saves for that player. */
    private var playerID: String? = null

    /**
     * Player "p1" reads the key "pushAllowFlag_p1"; defaultFlag comes back when nothing was saved
     * for that player.
     */
    fun loadPushAllowFlag(playerID: String, defaultFlag: Int): Int {
        this.playerID = playerID
        return prefs.getInt("pushAllowFlag_$playerID", defaultFlag)
    }

    /**
     * Writes under the player of the last load, not under a player passed in.
     */
    fun savePushAllowFlag(flag: Int) = prefs.edit().putInt("pushAllowFlag_$playerID", flag).apply()

    fun loadPushInfo(): String? = prefs.getString("pushInfo", null)

    fun savePushInfo(pushInfo: String) = prefs.edit().putString("pushInfo", pushInfo).apply()

    fun saveRegistrationId(registrationId: String) =
        prefs.edit().putString("registrationId", registrationId).apply()

    /**
     * Reads 0 before any ID is stored. Reading does not advance the counter; the caller stores the
     * next value with setNextNotificationID.
     */
    fun getNotificationID(): Int = idPrefs.getInt("notificationId", 0)

    fun setNextNotificationID(notificationID: Int) =
        idPrefs.edit().putInt("notificationId", notificationID).apply()
}
