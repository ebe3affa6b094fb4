/*
 * Turns a push payload into a notification whose tap relaunches the app's launch activity, then
 * passes the payload and that tap intent to NotificationController for display. getIntent builds
 * the launch intent from the execute URL and the payload extras. localNotification wraps that
 * intent in an activity PendingIntent keyed by the payload's notification ID. When the package has
 * no launch intent, the notification is shown with no content intent.
 */
package com.zalvovan.pushnotification.local

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.work.WorkerParameters
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.notification.NotificationController
import com.zalvovan.pushnotification.notification.NotificationUtils
import zalvovan.session.Logger2
import java.io.Serializable

class NMLocalNotificationWorker(context: Context, workerParams: WorkerParameters) :
    AbstractLocalNotificationWorker(context, workerParams) {

    companion object {
        private val TAG = "NMLocalNotificationWorker"
    }

    /**
     * Copies each entry into the Bundle by checking its runtime type in order, so String and
     * primitive values keep their type. Parcelable is tested before Serializable, so a value that
     * is both is stored as Parcelable. Any other value is stored as its toString, and a null value
     * is stored as a null String.
     */
    private fun toBundle(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()

        for ((k, v) in map.entries) {

            when (v) {
                is String -> bundle.putString(k, v)
                is Int -> bundle.putInt(k, v)
                is Long -> bundle.putLong(k, v)
                is Float -> bundle.putFloat(k, v)
                is Double -> bundle.putDouble(k, v)
                is Boolean -> bundle.putBoolean(k, v)
                is Parcelable -> bundle.putParcelable(k, v)
                is Serializable -> bundle.putSerializable(k, v)
                else -> bundle.putString(k, v?.toString())
            }
        }

        return bundle
    }

    override fun getIntent(payload: PushNotificationPayload): Intent? {
        val pm = applicationContext.packageManager
        val intent = pm.getLaunchIntentForPackage(applicationContext.packageName)

        intent?.let {
            // The URL extra is added only when the URL is non-empty, so a missing "pushExecuteUrl"
            // means there is no URL.
            if (payload.executeUrl.isNotEmpty())
                it.putExtra("pushExecuteUrl", payload.executeUrl)

            // extra
            payload.extras?.let { extras ->
                it.putExtras(toBundle(extras))
            }

            // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new
            // copy. NEW_TASK allows the launch from outside an activity.
            it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            // An action built from the package name marks this launch as a notification click.
            it.action = "${applicationContext.packageName}.push.action.CLICK"

            return it
        }

        return null
    }

    override fun localNotification(payload: PushNotificationPayload) {

        Logger2.logDebug(TAG, "localNotification - payload: $payload")

        val intent = getIntent(payload)
        // Using the notification ID as the request code gives each notification its own
        // PendingIntent. With FLAG_UPDATE_CURRENT, a repeated ID replaces the extras of the
        // earlier intent.
        val contentIntent: PendingIntent? = intent?.let {
            PendingIntent.getActivity(
                applicationContext,
                payload.notificationID,
                it,
                NotificationUtils.getUpdateCurrentFlag()
            )
        }

        NotificationController().showNotification(applicationContext, payload, contentIntent)
    }
}
