/*
 * Holds notification helpers: a stored rolling notification-ID counter, PendingIntent flags chosen
 * by SDK level, a foreground check for this process, and a check that both app notifications and
 * the "default" channel are enabled.
 */
package com.zalvovan.pushnotification.notification

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

object NotificationUtils {

    /**
     * Reads the stored ID, adds one, then saves and returns the result. If the value read is 5, 6
     * is stored and returned. A value of 200000000 or more is reset to 0 first, so 1 is returned.
     */
    fun getNotificationId(context: Context): Int {
        val dm = PushNotificationDataManager(context)

        var notificationID = dm.getNotificationID()

        if (notificationID >= 200000000)
            notificationID = 0

        dm.setNextNotificationID(++notificationID)

        return notificationID
    }

    /**
     * FLAG_IMMUTABLE exists from API 23 and is added there, and apps targeting Android 12 or later
     * must set a mutability flag.
     */
    fun getUpdateCurrentFlag(): Int {
        val sdk = Build.VERSION.SDK_INT

        return if (sdk >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT
        }
    }

    /**
     * Returns true only when this process's own entry reports IMPORTANCE_FOREGROUND. A null
     * process list or no matching pid gives false.
     */
    fun isAppForeground(context: Context): Boolean {
        val pid = android.os.Process.myPid()
        val activityManager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        activityManager.getRunningAppProcesses()?.forEach { appProcess ->
            if (appProcess.pid == pid) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true
            }
        }

        return false
    }

    /**
     * The app-wide setting is checked first. On O and later, the "default" channel must also not
     * have importance NONE. If that lookup throws, for example because the channel was never
     * created, the result stays true.
     */
    fun isNotificationEnabled(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
            return false

        var isDefaultNotificationChannelEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nmm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            try {
                isDefaultNotificationChannelEnabled =
                    (nmm.getNotificationChannel("default").importance != NotificationManager.IMPORTANCE_NONE)
            } catch (_: Exception) {
            }
        }

        return isDefaultNotificationChannelEnabled
    }
}
