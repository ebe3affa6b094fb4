/*
 * Schedules local notifications as delayed one-time WorkManager jobs and cancels them.
 * setLocalNotification validates its arguments, takes an ID from
 * NotificationUtils.getNotificationId and passes it to enqueueNotification, which picks the worker
 * class, packs the payload through createWorkData and enqueues the request under the unique name
 * "NSP-Local-<id>". Every request carries the tag "NSP-Local-Notification", so
 * cancelAllLocalNotifications reaches them all, while cancelLocalNotification cancels one by its
 * unique name. The workerClass field is shared object state, set by setLocalNotificationWorker and
 * replaced by enqueueNotification whenever the manifest meta-data names a worker. The foreground
 * flag is stored and read through PushNotificationDataManager.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.local.NMLocalNotificationWorker
import com.zalvovan.pushnotification.notification.NotificationUtils
import zalvovan.session.Logger2
import app.adid.SdkUtils
import java.util.concurrent.TimeUnit

object LocalPushNotification {

    /**
     * Worker class for every request built while it is set; it starts as NMLocalNotificationWorker
     * and persists across calls until replaced.
     */
    private var workerClass: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java

    private fun createWorkData(
        notificationID: Int,
        groupID: Int,
        payload: PushNotificationPayload
    ): Data {
        // Input read by the worker; groupID here is already offset, so 300000005 gives the group
        // key "NSP-Local-300000005".
        val dataBuilder = Data.Builder()
            .putInt("notificationID", notificationID)
            .putInt("groupID", groupID)
            .putString("groupKey", "NSP-Local-$groupID")
            .putString("title", payload.title)
            .putString("alert", payload.message)
            .putInt("type", payload.type)
            .putString("url", payload.executeUrl)
            .putString("fileUrl", payload.fileUrl)
            .putString("large-icon", payload.largeIconUrl)
            .putString("big-title", payload.bigTitle)
            .putString("big-alert", payload.bigMessage)
        payload.extras?.let {
            // Extras keys get a prefix so they cannot clash with the fixed keys above, e.g.
            // "color" becomes "extras_color"; the prefixed names are also stored as the
            // "extraKeys" array.
            val extrasMap = it.mapKeys { mapKey -> "extras_${mapKey.key}" }
            dataBuilder.putStringArray("extraKeys", extrasMap.keys.toTypedArray())
            dataBuilder.putAll(extrasMap)
        }
        return dataBuilder.build()
    }

    private fun enqueueNotification(
        context: Context,
        seconds: Int,
        groupID: Int,
        payload: PushNotificationPayload,
        notificationID: Int
    ) {
        var customWorker = SdkUtils.getMetaDataString(context, "com.zalvovan.pushnotification.Worker")
        // A non-blank meta-data value overrides workerClass for this and later calls, including a
        // class set through setLocalNotificationWorker.
        if (!customWorker.isNullOrBlank()) {
            Logger2.logDebug("LocalPushNotification", "setNotification - customWorker: $customWorker")
            // Falls back to the default worker when the configured class cannot be used
            var customWorkerClass: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java
            try {
                customWorkerClass = Class.forName(customWorker).asSubclass(ListenableWorker::class.java)
            } catch (e: ClassCastException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
            // When the lookup failed, this resets workerClass to the default worker rather than
            // keeping the previous class.
            workerClass = customWorkerClass
        }
        // Moves the group into its own range, e.g. groupID 5 becomes 300000005; the group tag
        // below still uses the raw groupID.
        val requestGroupID = 300_000_000 + groupID
        // Before Android N the group's ID is used as the notification ID
        val newNotificationID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) notificationID else requestGroupID
        val workData = createWorkData(newNotificationID, requestGroupID, payload)
        val workRequest =
            OneTimeWorkRequest.Builder(workerClass)
                .setInputData(workData)
                .setInitialDelay(seconds.toLong(), TimeUnit.SECONDS)
                .addTag("NSP-Local-Notification")
                .addTag("NSP-Local-Group-$groupID")
                .build()
        // The unique name uses the ID returned to the caller, which lets cancelLocalNotification
        // find it; APPEND chains the request behind pending work of the same name instead of
        // replacing it.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("NSP-Local-$notificationID", ExistingWorkPolicy.APPEND, workRequest)
    }

    fun cancelAllLocalNotifications(context: Context): Boolean {
        PushNotificationLog.INSTANCE.printAPICalledLog("void", context)
        Logger2.logDebug("LocalPushNotification", "cancelAllNotification")
        // Cancels every request enqueued here, since each one carries this tag; the result is
        // always true.
        WorkManager.getInstance(context).cancelAllWorkByTag("NSP-Local-Notification")
        return true
    }

    fun cancelLocalNotification(context: Context, notificationID: Int): Boolean {
        PushNotificationLog.INSTANCE.printAPICalledLog("Boolean", context, notificationID)
        Logger2.logDebug("LocalPushNotification", "cancelNotification - notificationID: $notificationID")
        // IDs of zero or below return false without touching WorkManager.
        if (notificationID <= 0) {
            Logger2.logDebug("LocalPushNotification", "notificationID must be greater than 0.")
            return false
        }
        WorkManager.getInstance(context)
            .cancelUniqueWork("NSP-Local-$notificationID")
        return true
    }

    fun enabledForegroundLocalNotification(context: Context): Boolean {
        PushNotificationLog.INSTANCE.printAPICalledLog("Boolean", context)
        val enabled = PushNotificationDataManager(context).enabledForegroundLocalNotification()
        Logger2.logDebug("LocalPushNotification", "enabledForegroundNotification - enable: $enabled")
        return enabled
    }

    fun setEnabledForegroundLocalNotification(context: Context, enabled: Boolean) {
        PushNotificationLog.INSTANCE.printAPICalledLog("void", context, enabled)
        Logger2.logDebug("LocalPushNotification", "setEnabledForegroundNotification - enable: $enabled")
        PushNotificationDataManager(context).setEnabledForegroundLocalNotification(enabled)
    }

    fun setLocalNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload): Int {
        PushNotificationLog.INSTANCE.printAPICalledLog("Int", context, "seconds" to seconds, "groupID" to groupID, payload)
        Logger2.logDebug("LocalPushNotification", "setNotification - seconds: $seconds, groupID: $groupID, payload: $payload")
        // Each failed check returns its own negative code and schedules nothing; a groupID of 0
        // passes.
        if (seconds <= 0) {
            Logger2.logDebug("LocalPushNotification", "seconds must be greater than 0.")
            return -1
        }
        if (groupID < 0) {
            Logger2.logDebug("LocalPushNotification", "groupID must be equal to or greater than 0.")
            return -2
        }
        if (payload.message.isEmpty()) {
            Logger2.logDebug("LocalPushNotification", "payload.content is empty.")
            return -4
        }
        // The ID is fetched only after validation passes, then both returned and used in the
        // unique work name.
        val notificationID = NotificationUtils.getNotificationId(context)
        enqueueNotification(context, seconds, groupID, payload, notificationID)
        Logger2.logDebug("LocalPushNotification", "setNotification - notificationID: $notificationID")
        return notificationID
    }

    fun setLocalNotificationWorker(workerClass: Class<out ListenableWorker>) {
        PushNotificationLog.INSTANCE.printAPICalledLog("void", workerClass)
        Logger2.logDebug("LocalPushNotification", "setNotificationWorker - workerClass: ${workerClass.name}")
        // Applies to requests enqueued afterwards unless manifest meta-data names a worker, which
        // enqueueNotification then uses instead.
        this.workerClass = workerClass
    }
}
