/*
 * Receives push messages from Firebase Cloud Messaging and turns them into system notifications.
 * onMessageReceived records the message's push and A/B ids in fields, stores the message in a
 * local database when a preference allows it, then passes the message to the base service.
 * inGameNotification reads the title, text, icon and a JSON content-data payload from the data
 * map, builds click and dismiss intents, and waits for loadImages to decode or download the
 * images. The completion listener then builds the notification, chooses a big-picture or big-text
 * style, and on Android 7.0 and later also posts a group summary. Notification ids come from a
 * counter kept in shared preferences.
 */
package io.albevex.wallet.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.prefs.PrefManager;
import app.push.PushMessage;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.remote.AbstractFcmListenerService;

import io.albevex.wallet.db.PushDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

public class WalletFcmService extends AbstractFcmListenerService {

    private static String TAG = "WalletFcmService";

    /**
     * A cached pool creates threads on demand, so the outer runnable in loadImages can call
     * invokeAll on this same pool without waiting for a free thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Overwritten by every onMessageReceived and read only when the click intent is built, on the
     * same thread before the images load.
     */
    private String pushId;
    /**
     * A/B test label of the latest message. It is added to the click log only when the message
     * carried one.
     */
    private String abTest;

    /**
     * Builds the summary that bundles the per-message notifications posted in group "Default".
     * GROUP_ALERT_CHILDREN keeps the summary itself silent, so only the children alert. It is
     * always posted under one fixed id, so each post replaces the previous summary instead of
     * adding another.
     */
    private Notification createSummaryNotification() {
        final String appName = getAppName();
        NotificationCompat.Builder groupBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "default")
                        .setContentTitle(appName)
                        .setContentTitle(appName)
                        .setContentText(appName)
                        .setSmallIcon(getNotificationIcon())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setGroup("Default")
                        .setGroupSummary(true)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setAutoCancel(true);

        return groupBuilder.build();
    }

    private void loadImages(String strBigPic, String strLargeIcon, CompletionListener listener) {

        final Bitmap[] images = new Bitmap[2];

        List<Callable<Object>> tasks = new ArrayList<>();
        if (!strBigPic.isEmpty()) {
            if (strBigPic.contains("http://") || strBigPic.contains("https://")) {
                tasks.add(
                        new Callable<Object>() {
                            @Override
                            public Object call() {
                                images[0] = downloadBitmap(strBigPic);
                                return this;
                            }
                        });
            } else {
                images[0] = decodeSampledBitmap(strBigPic);
            }
        }

        if (!strLargeIcon.isEmpty()) {
            if (strLargeIcon.contains("http://") || strLargeIcon.contains("https://")) {
                tasks.add(
                        new Callable<Object>() {
                            @Override
                            public Object call() {
                                images[1] = downloadBitmap(strLargeIcon);
                                return this;
                            }
                        });
            } else {
                images[1] = decodeSampledBitmap(strLargeIcon);
            }
        }
        if (tasks.isEmpty()) {
            listener.onComplete(images[0], images[1]);
            return;
        }
        executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits at most 20 seconds for all downloads together and cancels the
                            // tasks still running at that point. The listener then gets whatever
                            // slots are filled. It still runs if this wait is interrupted.
                            executor.invokeAll(tasks, 20000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        listener.onComplete(images[0], images[1]);
                    }
                });
    }

    /**
     * Completion callback for the database insert. It only logs the outcome, and null is returned
     * for the Kotlin Unit result type.
     */
    private static Unit onPushSaved(Boolean success) {
        Logger2.logDebug("#####", String.format("saved push messages : %b", success));
        return null;
    }

    /**
     * Builds the activity intent opened by tapping a notification. The app's launch intent carries
     * a JSON click log with the client id, pushId and an optional abTest value, plus the execute
     * URL when that is non-empty. Returns null when the package has no launch intent, and the
     * notification then gets no content intent.
     */
    @Override
    public PendingIntent getNotificationClickIntent(Context context, String executeUrl, int requestCode) {
        PackageManager manager = context.getPackageManager();
        Intent launchIntent = manager.getLaunchIntentForPackage(context.getPackageName());

        String executeUrlText = (executeUrl == null ? "null" : executeUrl);
        Logger2.logDebug("#####", String.format("executeUrl : %s", executeUrlText));

        if (launchIntent != null) {
            Logger2.logDebug("#####", String.format("mPushId : %s", pushId));
            // If the JSON cannot be built, the click log extra is left out, but the intent is
            // still returned.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("gameCode", SdkConfig.getClientId());
                // A missing push id is sent as an empty string rather than left out.
                jsonObject.put("pushId", pushId == null ? "" : pushId);

                if (abTest != null) {
                    Logger2.logDebug("#####", String.format("mABTest : %s", abTest));
                    jsonObject.put("abTest", abTest);
                }
                launchIntent.putExtra("pushClickLog", jsonObject.toString());
            } catch (Exception e) {
            }
            if (executeUrl != null && executeUrl.length() > 0) {
                launchIntent.putExtra("pushExecuteUrl", executeUrl);
            }
            launchIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A package-specific action. Together with the request code, it separates this intent
            // from the app's other PendingIntents.
            launchIntent.setAction(context.getPackageName() + ".push.action.CLICK");

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so inGameNotification passes a fresh code for each message.
            // FLAG_IMMUTABLE exists only from API 23, hence the version check.
            return PendingIntent.getActivity(
                            context,
                            requestCode,
                            launchIntent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    ? PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE
                                    : PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Logger2.logDebug("#####", "launchIntent is null");

        return null;
    }

    /**
     * Must run before a notification is posted on channel "default" on Android 8.0 and later.
     * Calling it for each message only registers the same channel again, and an existing channel
     * keeps its importance.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0
            CharSequence name = "Default channel";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("default", name, importance);
            mChannel.setDescription("this is default channel.");
            // Shows the notification on a secure lock screen but hides its content there.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Returns an id for each notification so a new message does not replace older ones. A missing
     * value reads as 0 and yields 1, and each call adds one. Once the stored value reaches
     * 200,000,000, the next call restarts at 1. apply() writes asynchronously, but the in-memory
     * value updates at once, so back-to-back calls see the new count.
     */
    private int nextNotificationId() {
        String PREFERENCENAME = "NotificationID";
        String KEY = "notificationId";
        int PUSH_NOTIFICATION_ID = 200000000;

        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCENAME, Context.MODE_PRIVATE);

        int notificationId = pref.getInt(KEY, 0);
        if (notificationId >= PUSH_NOTIFICATION_ID) {
            notificationId = 0;
        }

        notificationId++;
        pref.edit().putInt(KEY, notificationId).apply();

        return notificationId;
    }

    /*
     * 커스텀 포맷
     * {
     *    "title":"타이틀",              // 옵션 (없으면 앱 이름)
     *    "alert":"내용",
     *    "large-icon":"",              // 옵션 (파일 경로 또는 http/https URL)
     *    "content-data": {
     *         "big-title": "",         // 옵션 (대용량 메시지 제목)
     *         "big-alert": "",         // 옵션 (대용량 메시지 내용)
     *         "url": "",               // 옵션 (큰 그림 이미지: 파일 경로 또는 http/https URL)
     *         "execute-data": {
     *               "url": ""          // 옵션 (푸시 클릭 시에 대한 엑션을 위한 사용자 정의 값)
     *         }
     *    }
     * }
     */
    @Override
    public void inGameNotification(RemoteMessage message) {
        Logger2.logDebug(TAG, "inGameNotification");

        Context context = getApplicationContext();
        // Stays 0 before Android 7.0, so on those versions every message reuses id 0 and replaces
        // the previous notification.
        int id = 0;
        Map<String, String> data = message.getData();
        String title = null;
        String alert = "";
        String largeIconUrl = "";

        // content-data
        String strBigTitle = "";
        String strBigAlert = "";

        String url = "";
        String strExecuteUrl = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            id = nextNotificationId();
        }

        // Custom Format rearrange
        title = data.get("title");
        // A missing title falls back to the app label. A missing alert or large-icon becomes an
        // empty string, so the later isEmpty checks need no null test.
        if (title == null) {
            title = getAppName();
        }
        alert = data.get("alert");
        if (alert == null) alert = "";
        largeIconUrl = data.get("large-icon");
        if (largeIconUrl == null) largeIconUrl = "";

        // key: content-data
        String strContentData = data.get("content-data");

        // Invalid JSON leaves the big title, big alert, picture URL and execute URL all empty. The
        // result is a notification with no expanded style and no execute URL.
        if (strContentData != null) {
            try {
                // value: json

                JSONObject json = new JSONObject(strContentData);
                strBigTitle = json.optString("big-title", "");
                strBigAlert = json.optString("big-alert", "");
                url = json.optString("url", "");
                JSONObject jsonExecuteUrl = json.optJSONObject("execute-data");
                if (jsonExecuteUrl != null) {
                    strExecuteUrl = jsonExecuteUrl.optString("url", "");
                }
            } catch (JSONException ignore) {
            }
        }

        final String currentTitle = title;
        final String currentContentText = alert;
        final String currentLargeIcon = largeIconUrl;
        final String currentBigTitle = strBigTitle;
        final String currentBigAlert = strBigAlert;
        final String currentBigPicture = url;
        final String currentExecuteUrl = strExecuteUrl;
        final int notificationId = id;
        // Request code for the click intent. The dismiss intent uses one less, so the two never
        // share a code. The modulo keeps the value within int range: for a clock reading ending in
        // 00123456, the key is 123,456 and the dismiss code is 123,455.
        int requestKey = (int) (System.currentTimeMillis() % 100000000L);
        final PendingIntent clickIntent = getNotificationClickIntent(context,
                currentExecuteUrl, requestKey);
        final PendingIntent dismissIntent = getNotificationDismissIntent(context, requestKey - 1);
        // The values above are final copies because the anonymous listener captures them, and it
        // may run later on a pool thread.
        loadImages(
                currentBigPicture,
                currentLargeIcon,
                new CompletionListener() {
                    @Override
                    public void onComplete(Bitmap bigPicture, Bitmap largeIcon) {
                        // 안드로이드 8.0 부터 부여도에 따른 채널링 관리 구현
                        createNotificationChannel();

                        // PRIORITY_MAX and the default sound, vibration and lights take effect
                        // before Android 8.0. From 8.0 on, the channel's importance and settings
                        // apply instead.
                        NotificationCompat.Builder builder =
                                new NotificationCompat.Builder(context, "default")
                                        .setContentTitle(toSpanned(currentTitle))
                                        .setContentText(toSpanned(currentContentText))
                                        .setSmallIcon(getNotificationIcon())
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setAutoCancel(true);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The group is set only on the versions where the summary below is
                            // posted, so older versions get ungrouped notifications.
                            builder.setGroup("Default").setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                        }

                        // The images loadImages loaded; null when loading failed or timed out.
                        if (largeIcon != null) {
                            builder.setLargeIcon(largeIcon);
                        }

                        // If there is a bigPicture, use bigPictureStyle.
                        // Otherwise, if there is a bigAlert or bigTitle, use bigTextStyle.
                        if (bigPicture != null
                                || !currentBigAlert.isEmpty()
                                || !currentBigTitle.isEmpty()) {
                            // Title and text fall back to the normal ones. With a loaded picture
                            // and empty big fields, the expanded view shows the picture, the
                            // normal title and the alert as summary. With no picture, a big-alert
                            // of "Sale" and no big-title, it uses BigTextStyle with the normal
                            // title over "Sale".
                            String uiBigTitle = currentTitle;
                            if (!currentBigTitle.isEmpty()) {
                                uiBigTitle = currentBigTitle;
                            }

                            String uiBigAlert = currentContentText;
                            if (!currentBigAlert.isEmpty()) {
                                uiBigAlert = currentBigAlert;
                            }

                            boolean bUseBigTextStyle = (bigPicture == null);
                            NotificationCompat.Style style = null;
                            if (bUseBigTextStyle) {
                                style =
                                        new NotificationCompat.BigTextStyle()
                                                .setBigContentTitle(toSpanned(uiBigTitle))
                                                .bigText(toSpanned(uiBigAlert));
                            } else {
                                // A null big large icon hides the large icon while the
                                // notification is expanded, leaving the picture as the only image.
                                style =
                                        new NotificationCompat.BigPictureStyle()
                                                .bigPicture(bigPicture)
                                                .bigLargeIcon((Bitmap) null)
                                                .setBigContentTitle(toSpanned(uiBigTitle))
                                                .setSummaryText(toSpanned(uiBigAlert));
                            }
                            builder.setStyle(style);
                        }

                        if (clickIntent != null) {
                            builder.setContentIntent(clickIntent);
                        }
                        if (dismissIntent != null) {
                            builder.setDeleteIntent(dismissIntent);
                        }

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        // On Android 7.0 and later, each message has its own counter id, so
                        // earlier notifications stay visible.
                        notificationManager.notify(notificationId, builder.build());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            notificationManager.notify(200000000, createSummaryNotification());
                        }
                    }
                });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null) {
            Logger2.logDebug(
                    "#####", String.format(
                            "getData: %s", remoteMessage.getData().toString()));

            pushId = remoteMessage.getData().get("pushId");
            abTest = remoteMessage.getData().get("abTest");

            // A message without "alert" is kept with an empty text, as inGameNotification shows it.
            PushMessage pushMessage =
                    new PushMessage(
                            Objects.toString(remoteMessage.getData().get("alert"), ""),
                            remoteMessage.getData().get("title"),
                            remoteMessage.getData().get("content-data"));

            PrefManager prefManager = PrefManager.Companion.getInstance(this);
            // Messages are stored only when the "_savePushMessage" preference is true. The insert
            // reports its result through onPushSaved.
            boolean bIsSavePushMsg = prefManager.getBoolean("_savePushMessage");
            if (bIsSavePushMsg) {
                PushDatabase.Companion.getInstance(this)
                        .insert(
                                pushMessage,
                                saved -> onPushSaved(saved));
            } else {
                Logger2.logDebug("#####", "push message save flag disable. not save");
            }
        } else {
            Logger2.logDebug("#####", "getData is null");
            // Cleared so that a message without data does not carry the previous message's ids
            // into its click log.
            pushId = null;
            abTest = null;

        }
        super.onMessageReceived(remoteMessage);
    }

    private interface CompletionListener {
        void onComplete(Bitmap bigPicture, Bitmap largeIcon);
    }

    /**
     * Picks a power-of-two downsampling factor aimed at roughly 1000x400. It doubles only while
     * both halved sides, divided by the factor, still reach the limits. For 4000x1600, the halves
     * are 2000x800, and the factor goes 1, 2, 4 and stops because 800/4 is below 400, giving a
     * 1000x400 bitmap. An image too large in only one direction, such as 3000x300, keeps factor 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int MAX_ICON_HEIGHT = 400;
        final int MAX_ICON_WIDTH = 1000;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > MAX_ICON_HEIGHT || width > MAX_ICON_WIDTH) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= MAX_ICON_HEIGHT
                    && (halfWidth / inSampleSize) >= MAX_ICON_WIDTH) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Two passes: the first reads only the size, so the second can decode at reduced scale without
     * loading the full image. If the file cannot be read, no size is found, the factor stays 1 and
     * the second decode returns null, which is returned.
     */
    private Bitmap decodeSampledBitmap(String path) {
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns null for a malformed URL, a network error or data that does not decode as an image.
     * Connecting and each read wait at most 15 seconds, while loadImages stops waiting after 20
     * seconds overall.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;

        try {
            URL requestURL = new URL(url);
            URLConnection urlConnection = requestURL.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.connect();

            // try-with-resources closes the stream even when decoding throws.
            try (InputStream inputStream = urlConnection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Title and text are treated as HTML, so tags render as styling and entities are decoded.
     * FROM_HTML_MODE_LEGACY gives the same result as the older single-argument call.
     */
    @SuppressWarnings("deprecation")
    private Spanned toSpanned(String htmlString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }

    /**
     * Looks up the launcher icon by name at runtime. getIdentifier returns 0 when no mipmap of
     * that name exists, and the application icon is used instead.
     */
    private int getNotificationIcon() {
        int notificationIcon = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());

        if (notificationIcon == 0) {
            notificationIcon = getApplicationInfo().icon;
        }

        return notificationIcon;
    }

    /**
     * The label used as the fallback notification title and as the summary's title and text.
     */
    private String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }
}
