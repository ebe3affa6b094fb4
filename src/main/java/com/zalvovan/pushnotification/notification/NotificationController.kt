/*
 * Builds a notification from a push payload on the "default" channel and posts it. The title and
 * message are HTML-formatted, there is an optional large icon, and an expanded style is used when
 * a big title, big message or image is present. On Android N and later it also posts a group
 * summary under the payload's group ID, so notifications that share a group key are bundled.
 * showNotification is the entry point: it returns early for an empty message and ensures the
 * channel exists before building.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.pushnotification.PushNotificationPayload

class NotificationController {

    /**
     * From N on, fromHtml needs an explicit mode, and LEGACY keeps the old block spacing. Older
     * versions use the one-argument form.
     */
    private fun toSpanned(html: String): Spanned {
        val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        else Html.fromHtml(html)

        return spanned
    }

    /**
     * Returns "" when the package manager or the label is missing, so the summary's title and text
     * can be empty.
     */
    private fun getAppName(context: Context): String {
        val packageManager = context.packageManager ?: return ""
        val appName =
            context.applicationInfo.loadLabel(packageManager)?.toString() ?: return ""
        return appName
    }

    /**
     * getIdentifier returns 0 when the app has no drawable named "push_icon", and then the app's
     * own icon is used.
     */
    private fun getNotificationIcon(context: Context): Int {
        val resources = context.resources
        val iconId = resources.getIdentifier("push_icon", "drawable", context.packageName)

        if (iconId != 0) {
            return iconId
        }

        return context.applicationInfo.icon
    }

    /**
     * GROUP_ALERT_CHILDREN keeps the summary silent, so only the individual notifications alert.
     * Because the summary is posted under groupID, posting it again replaces the earlier summary.
     */
    private fun buildGroupNotification(context: Context, payload: PushNotificationPayload): Notification {
        val appName = getAppName(context)
        val builder = NotificationCompat.Builder(context, "default").apply {
            setContentTitle(appName)
            setContentText(appName)
            setSmallIcon(getNotificationIcon(context))
            setPriority(NotificationCompat.PRIORITY_MAX)
            setGroup(payload.groupKey)
            setGroupSummary(true)
            setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            setAutoCancel(true)
        }

        return builder.build()
    }

    @Suppress("DEPRECATION")
    fun showNotification(context: Context, payload: PushNotificationPayload, contentIntent: PendingIntent? = null, deleteIntent: PendingIntent? = null) {
        // An empty message posts nothing at all, neither the notification nor the group summary.
        if (payload.message.isEmpty())
            return

        NotificationChannelManager.createDefaultChannel(context)

        val nmBuilder = NotificationCompat.Builder(context, "default")

        // title
        nmBuilder.setContentTitle(toSpanned(payload.title))

        // message
        nmBuilder.setContentText(toSpanned(payload.message))

        // small icon
        nmBuilder.setSmallIcon(getNotificationIcon(context))

        // On Android O and later the channel's importance and settings take precedence over the
        // priority and defaults set here.
        nmBuilder.setPriority(NotificationCompat.PRIORITY_MAX)

        nmBuilder.setDefaults(
            NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS
        )

        nmBuilder.setAutoCancel(true) // be dismissed after the user clicks it.

        // Bundling notification available for SDK_INT >= Android N
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nmBuilder.setGroup(payload.groupKey).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        }

        payload.largeIconBitmap?.let { nmBuilder.setLargeIcon(it) }

        // Rich Notification (RichMedia)
        if (payload.imageBitmap != null || payload.bigMessage.isNotEmpty() || payload.bigTitle.isNotEmpty()) {
            fun createRichMediaStyle(): NotificationCompat.Style {
                var bigTitle = payload.bigTitle
                if (bigTitle.isEmpty())
                    bigTitle = payload.title

                var bigContent = payload.bigMessage
                if (bigContent.isEmpty())
                    bigContent = payload.message

                // big text is used unless an image is available
                var style: NotificationCompat.Style = NotificationCompat.BigTextStyle()
                    .setBigContentTitle(toSpanned(bigTitle)).bigText(toSpanned(bigContent))

                // With an image, BigPictureStyle replaces the big text. The big content then
                // becomes the summary text, and the null bigLargeIcon hides the large icon while
                // the notification is expanded.
                payload.imageBitmap?.let {
                    val s =
                        NotificationCompat.BigPictureStyle().bigPicture(it).bigLargeIcon(null as? Bitmap?)
                            .setBigContentTitle(toSpanned(bigTitle))
                            .setSummaryText(toSpanned(bigContent))

                    if (s != null)
                        style = s
                }

                return style
            }

            val richMediaStyle = createRichMediaStyle()
            nmBuilder.setStyle(richMediaStyle)
        }

        contentIntent?.let { nmBuilder.setContentIntent(it) }
        deleteIntent?.let { nmBuilder.setDeleteIntent(it) }

        val notification = nmBuilder.build()

        val managerCompat = NotificationManagerCompat.from(context)
        // Posting again with the same notification ID replaces the shown notification instead of
        // adding a new one.
        managerCompat.notify(payload.notificationID, notification)

        // The summary is posted after its child, so the group already has a member when the
        // summary appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val groupNotification = buildGroupNotification(context, payload)
            managerCompat.notify(payload.groupID, groupNotification)
        }
    }
}
