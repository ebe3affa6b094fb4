/*
 * Posts a local notification when a scheduled job runs. onStartJob copies the job's persistable
 * extras into a Bundle, reads the message text and notification id into fields, and checks them
 * with isValid. If they pass, it calls showNotification, which builds a notification on the
 * "default" channel that createChannel registers on API 26 and later. Tapping it opens the app's
 * launch activity with the same extras. All work runs synchronously, so onStartJob returns false
 * on every path.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import zalvovan.session.Logger2;

import app.adid.SdkUtils;

public class LocalPushJobService extends JobService
{
    private final String tag = "LocalPushService";
    public final String messageKey = "message";
    public final String notificationIdKey = "notificationId";

    private String messageText;
    private int notificationId;


    /**
     * Passes when the message is non-empty and the id is not negative. An id key holding a non-int
     * value makes getInt return its -1 default, which fails here.
     */
    private boolean isValid()
    {
        boolean isValidText = true;
        boolean isValidNotificationId = true;

        if (TextUtils.isEmpty(messageText))
            isValidText = false;

        if (notificationId < 0)
            isValidNotificationId = false;

        return isValidText && isValidNotificationId;
    }

    /**
     * Runs on every job; the platform accepts createNotificationChannel for an id that already
     * exists, so repeat calls do not fail.
     */
    private void createChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null)
            {
                Logger2.logError(tag, "notificationManager is null");
                return;
            }

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel("default", "default", importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private boolean showNotification(Bundle extras)
    {
        String packageName = getPackageName();
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        // With no launch activity for the package, no notification is posted and false is
        // returned.
        if (notificationIntent == null)
            return false;

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(extras);

        // notificationId is the request code, so PendingIntents of different notifications stay
        // apart even though their intents differ only in extras.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent, SdkUtils.getPendingIntentFlags());
        CharSequence label = getPackageManager().getApplicationLabel(getApplicationInfo());
        int smallIconId = SdkUtils.getDrawableId(getApplicationContext(), "push_icon");
        // The push_icon drawable is optional; when it is absent, the application's icon is used.
        if (smallIconId == 0) {
            // default icon : application's icon
            smallIconId = SdkUtils.getAppIconResId(getApplicationContext());
        }

        // The channel id "default" must match the one registered in createChannel for the
        // notification to appear on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default");

        builder.setSmallIcon(smallIconId)
                .setContentTitle( Html.fromHtml((String) label))
                .setContentText(Html.fromHtml(messageText))
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(messageText)).setBigContentTitle(Html.fromHtml((String) label)))
        ;

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Posting with an id already shown replaces that notification instead of adding a new
            // one.
            notificationManager.notify(notificationId, builder.build());
        } else {
            Logger2.logDebug(tag, "notificationManager is null");
            return false;
        }

        return true;
    }
    
    @Override
    public boolean onStartJob(JobParameters job)
    {
        Logger2.logInfo(tag, "on start job: " + job.getJobId());

        Logger2.logVerbose(tag, "Local push start");

        createChannel();

        PersistableBundle jobExtras = job.getExtras();
        Bundle extras = new Bundle(jobExtras);
        for (String key : extras.keySet()) {
            Logger2.logDebug(tag, "key : " + key + ", value : " + extras.get(key));
        }

        if (extras.containsKey(messageKey)) {
            messageText = extras.getString(messageKey);
            Logger2.logInfo(tag, "message : " + messageText);
        }

        // Reset for each job, so a missing id key means 0 (accepted), while an unreadable one
        // gives -1 (rejected).
        notificationId = 0;
        if (extras.containsKey(notificationIdKey)) {
            notificationId = extras.getInt(notificationIdKey, -1);
            Logger2.logInfo(tag, "notificationId : " + notificationId);
        }

        boolean isPass = isValid();
        Logger2.logVerbose(tag, "isPass : " + isPass);

        if (!isPass) {
            return false;
        }

        boolean isSuccess = showNotification(extras);
        Logger2.logInfo(tag, "setNotification isSuccess : " + isSuccess);

        // Returns false even after posting, because nothing continues in the background and
        // jobFinished is never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job)
    {
        Logger2.logInfo(tag, "on stop job: " + job.getJobId());

        // Returning false asks the scheduler not to reschedule a job that was stopped.
        return false;
    }
}
