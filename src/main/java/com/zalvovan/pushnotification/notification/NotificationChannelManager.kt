/*
 * Makes sure a notification channel with ID "default" exists on Android O and later. It creates
 * the channel with high importance, lights and vibration only when no registered channel already
 * has that ID, and does nothing on older versions, which have no channels. The notification
 * builders post to "default", so this runs before they notify.
 */
package com.zalvovan.pushnotification.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat

class NotificationChannelManager {

    companion object {
        fun createDefaultChannel(context: Context) {
            val sdk = Build.VERSION.SDK_INT

            if (sdk >= Build.VERSION_CODES.O) {
                var defaultChannelExist = false
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Checking first means the settings below apply only when the channel is first
                // created. An existing channel is never rebuilt.
                for (channel in notificationManager.notificationChannels) {
                    if (channel.id == "default") {
                        defaultChannelExist = true
                        break
                    }
                }

                if (defaultChannelExist == false) {
                    val channelId = "default" // The id of the channel.
                    val channelName = "Default channel" // The user-visible name of the channel.
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val defaultChannel = NotificationChannel(channelId, channelName, importance)

                    defaultChannel.description = "this is default channel."
                    // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides
                    // its content.
                    defaultChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                    defaultChannel.lightColor = Color.GREEN
                    defaultChannel.enableLights(true)
                    defaultChannel.enableVibration(true)

                    notificationManager.createNotificationChannel(defaultChannel)
                }
            }
        }
    }
}
