/*
 * Posts a local notification from a started service, optionally with custom RemoteViews and a
 * bundled raw sound. onStartCommand resets the id and sound, then reads the message, id and sound
 * file name from the intent extras into fields. It then either stops the service when
 * isNotificationValid fails, or calls showNotification, which posts on the "default" channel from
 * createChannel and stops the service afterwards. Custom folded and unfolded layouts are used only
 * when a shared-preferences flag, an isCustomized extra and an API level of 23 or lower all allow
 * it. A sound is chosen only when the notification stream volume is non-zero.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import zalvovan.session.Logger2;

import app.adid.SdkUtils;

public class LocalPushService extends Service
{
    private final String tag = "LocalPushService";
    public final String messageKey = "message";
    public final String notificationIdKey = "notificationId";
    public final String soundFileKey = "soundFileName";

    private String messageText;
    private int notificationId;
    private String soundFile;

    /**
     * Same rule as the job variant: the message must be non-empty and the id must be zero or more;
     * an id of -1 from a wrong-typed extra fails.
     */
    private boolean isNotificationValid()
    {
        boolean isValidText = true;
        boolean isValidNotificationId = true;

        if (TextUtils.isEmpty(messageText))
            isValidText = false;

        if (notificationId < 0)
            isValidNotificationId = false;

        return isValidText && isValidNotificationId;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Fills the folded custom layout, found by name, with an optional background color, the
     * current time, the icon, and an HTML title and message. A color that Color.parseColor
     * rejects, such as "#12345" (five hex digits) or "red1", is logged, and the layout's own
     * background is kept.
     */
    private RemoteViews buildFoldedView(int smallIconId, String title, String message, String backgroundColor) {
        int layout = SdkUtils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_folded_view");
        RemoteViews remoteView = new RemoteViews(getPackageName(), layout);

        if (false == TextUtils.isEmpty(backgroundColor)) {
            try {
                remoteView.setInt(SdkUtils.getIdId(getApplicationContext(), "nm_push_custom_notification"), "setBackgroundColor", Color.parseColor(backgroundColor));
            } catch (IllegalArgumentException e) {
                Logger2.logError(tag, "invalid backgroundColor : " + backgroundColor);
            }
        }
        remoteView.setLong(SdkUtils.getIdId(getApplicationContext(),"nm_push_time"), "setTime", SdkUtils.currentTimeMillis());
        remoteView.setImageViewResource(SdkUtils.getIdId(getApplicationContext(), "nm_push_icon_image"), smallIconId);
        remoteView.setTextViewText(SdkUtils.getIdId(getApplicationContext(), "nm_push_title"), Html.fromHtml(title));
        remoteView.setTextViewText(SdkUtils.getIdId(getApplicationContext(), "nm_push_content"), Html.fromHtml(message));

        return remoteView;
    }

    /**
     * True only when customizedPush in the NM_PUSH_CUSTOM preferences is exactly "true". A missing
     * key reads as "" and gives false, and "TRUE" also gives false.
     */
    private boolean isCustomized() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("NM_PUSH_CUSTOM", MODE_PRIVATE);
        String customizedPush = prefs.getString("customizedPush", "");

        return !TextUtils.isEmpty(customizedPush) && true == customizedPush.equals("true");
    }

    /**
     * Needed on API 26 and later before posting on the "default" channel; earlier versions skip
     * it.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel =
                        new NotificationChannel("default", "default", importance);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                Logger2.logError(tag, "notificationManager is null");
            }
        }
    }

    private void showNotification(Bundle extras)
    {
        String packageName = getPackageName();
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        // With no launch activity, the service stops without posting anything.
        if (notificationIntent == null) {
            stopSelf();
            return;
        }

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(extras);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Using notificationId as the request code keeps the PendingIntents of different
        // notifications apart.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent, SdkUtils.getPendingIntentFlags());
        CharSequence label = getPackageManager().getApplicationLabel(getApplicationInfo());
        int smallIconId = SdkUtils.getDrawableId(getApplicationContext(), "push_icon");

        if (smallIconId == 0) {
            // default icon : application's icon
            smallIconId = SdkUtils.getAppIconResId(getApplicationContext());
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default");

        // Add Custom RemoteView
        boolean isCustomizedPush = extras.getBoolean("isCustomized", true);
        String backgroundColor = extras.getString("backgroundColor");
        if ((true == isCustomized()) && (true == isCustomizedPush) && (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M)){
            RemoteViews unfoldedView = buildUnfoldedView(smallIconId, label.toString(), messageText, backgroundColor);
            RemoteViews foldedView = buildFoldedView(smallIconId, label.toString(), messageText, backgroundColor);

            // The folded view also serves as the heads-up view.
            builder.setCustomBigContentView(unfoldedView).setCustomContentView(foldedView).setCustomHeadsUpContentView(foldedView);
        }

        // The standard title, text and style are set even when custom views are attached; both
        // stay on the builder.
        builder.setSmallIcon(smallIconId)
                .setContentTitle(Html.fromHtml((String) label))
                .setContentText(Html.fromHtml(messageText))
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(messageText)).setBigContentTitle(Html.fromHtml((String) label)));

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int streamNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        Logger2.logDebug(tag, "streamNotificationVolume : " + streamNotificationVolume);
        // A notification volume of 0 skips sound selection, leaving only the vibrate and lights
        // defaults.
        if (streamNotificationVolume != 0) {
            // set sound
            if (false == TextUtils.isEmpty(soundFile))  {
                String uri = "android.resource://" + getApplicationContext().getPackageName() + "/raw";
                uri += "/";

                String[] snd = soundFile.split("\\.");
                uri += snd[0];

                int resourceId = SdkUtils.getResourceId(getApplicationContext(), "raw", snd[0]);
                if (resourceId == 0) {
                    Logger2.logDebug("ZalvovanS.Push", "Sound file not setting. set default.");
                    // When the raw resource is missing, DEFAULT_ALL replaces vibrate and lights
                    // with every default, including the default sound.
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }
                else    builder.setSound(Uri.parse(uri));
            }
        }
        else {
            Logger2.logDebug("ZalvovanS.Push", "streamNotificationVolume is 0. no sound.");
        }

        //Generate Notification
        notificationManager.notify(notificationId, builder.build());

        // Stops after posting, so each successful command ends the service.
        stopSelf();
    }

    /**
     * Same filling as buildFoldedView but for the unfolded text layout; both layouts use the same
     * view ids.
     */
    private RemoteViews buildUnfoldedView(int smallIconId, String title, String message, String backgroundColor) {
        int layout = SdkUtils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");
        RemoteViews remoteView = new RemoteViews(getPackageName(), layout);

        if (false == TextUtils.isEmpty(backgroundColor)) {
            try {
                remoteView.setInt(SdkUtils.getIdId(getApplicationContext(), "nm_push_custom_notification"), "setBackgroundColor", Color.parseColor(backgroundColor));
            } catch (IllegalArgumentException e) {
                Logger2.logError(tag, "invalid backgroundColor : " + backgroundColor);
            }
        }
        remoteView.setLong(SdkUtils.getIdId(getApplicationContext(),"nm_push_time"), "setTime", SdkUtils.currentTimeMillis());
        remoteView.setImageViewResource(SdkUtils.getIdId(getApplicationContext(), "nm_push_icon_image"), smallIconId);
        remoteView.setTextViewText(SdkUtils.getIdId(getApplicationContext(), "nm_push_title"), Html.fromHtml(title));
        remoteView.setTextViewText(SdkUtils.getIdId(getApplicationContext(), "nm_push_content"), Html.fromHtml(message));

        return remoteView;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger2.logVerbose(tag, "Local push start");

        createChannel();

        // a restarted sticky service receives a null intent
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            // Id and sound are reset for each command, so a missing id key means 0 and a missing
            // sound key means no custom sound.
            notificationId = 0;
            soundFile = null;
            for (String key : extras.keySet()) {
                Logger2.logDebug(tag, "key : " + key + ", value : " + extras.get(key));
            }

            if (extras.containsKey(messageKey)) {
                messageText = extras.getString(messageKey);
                Logger2.logInfo(tag, "message : " + messageText);
            }

            if (extras.containsKey(notificationIdKey)) {
                // A value that is not an int yields the -1 default, which isNotificationValid
                // rejects.
                notificationId = extras.getInt(notificationIdKey, -1);
                Logger2.logInfo(tag, "notificationId : " + notificationId);
            }

            if (extras.containsKey(soundFileKey)) {
                soundFile = extras.getString(soundFileKey);
                Logger2.logInfo(tag, "soundFileName : " + soundFile);
            }
        }

        boolean isPass = isNotificationValid();
        if (!isPass)
            stopSelf();
        else
            showNotification(extras);

        // Returns Service's default result; a restart after the process is killed delivers a null
        // intent, which is why intent is checked above.
        return super.onStartCommand(intent, flags, startId);
    }
}
