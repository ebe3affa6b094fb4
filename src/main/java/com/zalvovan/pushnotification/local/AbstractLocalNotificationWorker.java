/*
 * Base WorkManager worker that rebuilds a PushNotificationPayload from its input Data and passes
 * it to the subclass's localNotification. If the app is in the foreground and
 * PushNotificationDataManager reports foreground local notifications disabled, it returns success
 * without building anything. Otherwise it copies the fields with defaults, collects the extras,
 * and asks ImageLoader to attach bitmaps before invoking localNotification. doWork returns success
 * right after starting the image load. When remote images are involved, the notification is
 * therefore posted later on an ImageLoader thread.
 */
package com.zalvovan.pushnotification.local;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.pushnotification.impl.PushNotificationDataManager;
import com.zalvovan.pushnotification.notification.ImageLoader;
import com.zalvovan.pushnotification.notification.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class AbstractLocalNotificationWorker extends Worker {
    
    public static final AbstractLocalNotificationWorker.Companion Companion
            = new AbstractLocalNotificationWorker.Companion(null);

    /**
     * Returns success in every path. It does not report whether the notification was actually
     * shown.
     */
    @Override
    public ListenableWorker.Result doWork() {
        NotificationUtils notificationUtils = NotificationUtils.INSTANCE;
        Context appContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
        boolean isAppForeground = notificationUtils.isAppForeground(appContext);
        Context foregroundContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(foregroundContext, "applicationContext");
        boolean foregroundLocalEnabled = (new PushNotificationDataManager(foregroundContext)).enabledForegroundLocalNotification();

        // Only the combination of foreground and disabled stops the work. When the app is in the
        // background, the notification is always built.
        if (isAppForeground) {
            if (!foregroundLocalEnabled) {
                Log.d("LocalNotificationWorker", "Foreground Local Notification Disabled");
                ListenableWorker.Result disabledResult = ListenableWorker.Result.success();
                Intrinsics.checkNotNullExpressionValue(disabledResult, "Result.success()");
                return disabledResult;
            }
        }

        PushNotificationPayload payload = new PushNotificationPayload();
        Data inputData = this.getInputData();
        // Missing keys fall back to fixed defaults: notificationID 0, groupID 300000000 and
        // groupKey "Local".
        payload.setNotificationID(
                inputData.getInt("notificationID", 0));

        payload.setGroupID(
                this.getInputData().getInt("groupID", 300000000));
        String groupKey = this.getInputData().getString("groupKey");
        if (groupKey == null) {
            groupKey = "Local";
        }

        payload.setGroupKey(groupKey);
        String title = this.getInputData().getString("title");
        // A blank title such as "   " counts as missing, just like null, and is replaced by the
        // application label.
        boolean titleMissing = title == null ? true : StringsKt.isBlank(title);
        if (titleMissing) {
            // Fall back to the application label when no title is given
            ApplicationInfo applicationInfo = this.getApplicationContext().getApplicationInfo();
            Context labelContext = this.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(labelContext, "applicationContext");
            title = applicationInfo.loadLabel(labelContext.getPackageManager()).toString();
        }

        payload.setTitle(title);
        String message = this.getInputData().getString("alert");
        // Missing strings become "" rather than null. ImageLoader treats an empty fileUrl or
        // large-icon value as "no image" and calls length() on them, so these defaults must stay
        // non-null.
        if (message == null)  message = "";
        payload.setMessage(message);
        payload.setType(this.getInputData().getInt("type", 0));
        String executeUrl = this.getInputData().getString("url");
        if (executeUrl == null)  executeUrl = "";
        payload.setExecuteUrl(executeUrl);
        String fileUrl = this.getInputData().getString("fileUrl");
        if (fileUrl == null) fileUrl = "";
        payload.setFileUrl(fileUrl);
        String bigTitle = this.getInputData().getString("big-title");
        if ((bigTitle == null))
            bigTitle = "";
        payload.setBigTitle(bigTitle);
        String bigMessage = this.getInputData().getString("big-alert");
        if (bigMessage == null) bigMessage = "";
        payload.setBigMessage(bigMessage);
        String largeIconUrl = this.getInputData().getString("large-icon");
        if (largeIconUrl == null) largeIconUrl = "";
        payload.setLargeIconUrl(largeIconUrl);
        // Extras are set only when an "extraKeys" array is present. Each listed key is looked up
        // in the full input data, and keys with no value there are skipped.
        String[] extraKeys = this.getInputData().getStringArray("extraKeys");
        if ((extraKeys != null)) {
            Data extrasInputData = this.getInputData();
            Intrinsics.checkNotNullExpressionValue(extrasInputData, "inputData");
            Map keyValueMap = extrasInputData.getKeyValueMap();
            Intrinsics.checkNotNullExpressionValue(keyValueMap, "inputData.keyValueMap");
            Map extrasMap = new HashMap();
            int arraySize = extraKeys.length;
            for(int idx = 0; idx < arraySize; ++idx) {
                String key = extraKeys[idx];
                Intrinsics.checkNotNullExpressionValue(key, "key");
                // Extras are stored with an "extras_" prefix in the input data
                String extraName = StringsKt.replace(key, "extras_", "", false);
                Object extraValue = keyValueMap.get(key);
                if ((extraValue != null)) {
                    extrasMap.put(extraName, extraValue);
                }
            }

            payload.setExtras(extrasMap);
        }

        (new ImageLoader()).setImageBitmapFromPayload(payload, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Log.d("LocalNotificationWorker", "doWork - PayLoad: " + payload);
                // Runs on the worker thread when no image has to be downloaded. Otherwise it runs
                // on an ImageLoader pool thread after the downloads finish or time out.
                AbstractLocalNotificationWorker.this.localNotification(payload);
                return Unit.INSTANCE;
            }
        });
        // This can be reached before localNotification has run, because remote images are loaded
        // asynchronously.
        ListenableWorker.Result result = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(result, "Result.success()");
        return result;
    }

    /**
     * Receives the payload with the bitmap fields set only for images that loaded. A failed load
     * leaves that bitmap unset.
     */
    public abstract void localNotification(PushNotificationPayload payload);

    public abstract Intent getIntent(PushNotificationPayload payload);

    public AbstractLocalNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParams, "workerParams");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
