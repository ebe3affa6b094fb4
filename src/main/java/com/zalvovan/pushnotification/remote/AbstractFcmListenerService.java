/*
 * Handles incoming Firebase Cloud Messaging data messages and new registration tokens; subclasses
 * decide how game messages are shown through inGameNotification. onMessageReceived resolves the
 * game code and stores it in instance fields with the pushId and abTest values, then logs receipt.
 * It then passes the message to inGameNotification, shows it through showNotification, or drops
 * it, depending on app foreground state and whether the message has a pushId. showNotification
 * builds a PushNotificationPayload and two PendingIntents whose builders read those same fields,
 * so onMessageReceived must set them first. The finished payload goes to ImageLoader with a
 * callback that posts it through NotificationController.
 */
package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.pushnotification.impl.PushNotificationDataManager;
import com.zalvovan.pushnotification.impl.PushNotificationLog;
import com.zalvovan.pushnotification.notification.ImageLoader;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.net.URLDecoder;
import java.util.Map;

import kotlin.text.StringsKt;

import app.auth.SdkConfiguration;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import kotlin.Unit;

public abstract class AbstractFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "RichNotification";
    /**
     * True when the current message has no pushId; such messages never get the execute URL on
     * their click intent.
     */
    private boolean isGameMessage;
    /**
     * mABTest, mGameCode and mPushId hold the values of the message being handled; each read
     * throws UninitializedPropertyAccessException if the field was never assigned.
     */
    private String mABTest;
    private String mGameCode;
    private String mPushId;
    public static final Companion Companion = new Companion(null);
    private static final String GAME_CODE_META_KEY = "gameCode";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public abstract void inGameNotification(RemoteMessage remoteMessage);

    /**
     * Returns the URL-decoded text, so "Hello+World%21" becomes "Hello World!", or the input
     * unchanged if decoding throws, as on a lone "%".
     */
    private final String decodeMessage(String message) {
        try {
            String decoded = URLDecoder.decode(message, "UTF-8");
            Intrinsics.checkNotNullExpressionValue(decoded, "decodeMessage");
            return decoded;
        } catch (Exception unused) {
            return message;
        }
    }

    protected final void showNotification(Context context, Map<String, String> remoteData) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(remoteData, "remoteData");
        PushNotificationPayload pushNotificationPayload = new PushNotificationPayload();
        // The notification id comes from NotificationUtils on API 24 and later; older versions
        // always use 0.
        pushNotificationPayload.setNotificationID(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationUtils.INSTANCE.getNotificationId(context) : 0);
        String title = remoteData.get("title");
        // A missing title falls back to the application label from its ApplicationInfo.
        if (title == null || (title = decodeMessage(title)) == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        pushNotificationPayload.setTitle(title);
        String message = remoteData.get("alert");
        if (message == null || (message = decodeMessage(message)) == null) {
            message = "";
        }
        pushNotificationPayload.setMessage(message);
        String largeIconUrl = remoteData.get("large-icon");
        if (largeIconUrl == null) {
            largeIconUrl = "";
        }
        pushNotificationPayload.setLargeIconUrl(largeIconUrl);
        String executeUrl = "";
        // content-data is a JSON string holding the expanded-view fields and an optional
        // execute-data object, whose url becomes the click URL.
        String contentDataText = remoteData.get("content-data");
        if (contentDataText != null) {
            try {
                JSONObject contentData = new JSONObject(contentDataText);
                String bigTitle = contentData.optString("big-title", "");
                Intrinsics.checkNotNullExpressionValue(bigTitle, "optString(PushNotificati…ayload.KEY_BIG_TITLE, \"\")");
                pushNotificationPayload.setBigTitle(bigTitle);
                String bigMessage = contentData.optString("big-alert", "");
                Intrinsics.checkNotNullExpressionValue(bigMessage, "optString(PushNotificati…load.KEY_BIG_MESSAGE, \"\")");
                pushNotificationPayload.setBigMessage(bigMessage);
                String fileUrl = contentData.optString("url", "");
                Intrinsics.checkNotNullExpressionValue(fileUrl, "optString(PushNotificati…KEY_CONTENT_DATA_URL, \"\")");
                pushNotificationPayload.setFileUrl(fileUrl);
                pushNotificationPayload.setType(contentData.optInt("type", 0));
                JSONObject executeData = contentData.optJSONObject("execute-data");
                if (executeData != null) {
                    String executeDataUrl = executeData.optString("url", "");
                    Intrinsics.checkNotNullExpressionValue(executeDataUrl, "executeData.optString(Pu…KEY_EXECUTE_DATA_URL, \"\")");
                    pushNotificationPayload.setExecuteUrl(executeDataUrl);
                    executeUrl = executeDataUrl;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The remainder keeps the code within 0 to 99,999,999. A clock of 5,300,000,042 ms gives
        // 42, and the dismiss intent gets 41.
        int clickRequestCode = (int) (System.currentTimeMillis() % 100000000);
        PendingIntent notificationClickIntent = getNotificationClickIntent(context, executeUrl, clickRequestCode);
        PendingIntent notificationDismissIntent = getNotificationDismissIntent(context, clickRequestCode - 1);
        // Both intents are built before this call because the callback carries them; invoking the
        // callback is what posts the notification.
        new ImageLoader().setImageBitmapFromPayload(pushNotificationPayload, new ShowNotificationCallback(context, pushNotificationPayload, notificationClickIntent, notificationDismissIntent));
    }

    public PendingIntent getNotificationClickIntent(Context context, String executeUrl, int requestCode) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(executeUrl, "executeUrl");
            // The service's own package manager and package name are used, while the PendingIntent
            // is created with the passed context.
            Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntentForPackage != null) {
                JSONObject pushClickLog = new JSONObject();
                String gameCode = this.mGameCode;
                if (gameCode == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
                }
                pushClickLog.put(GAME_CODE_META_KEY, gameCode);
                String pushId = this.mPushId;
                if (pushId == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mPushId");
                }
                pushClickLog.put("pushId", pushId);
                String abTestText = this.mABTest;
                if (abTestText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mABTest");
                }
                // abTest is added only when the text parses as an int: "7" gives 7, while "" or
                // "B" leaves the key out.
                Number abTest = StringsKt.toIntOrNull(abTestText);
                if (abTest != null) {
                    pushClickLog.put("abTest", abTest.intValue());
                }
                launchIntentForPackage.putExtra("pushClickLog", pushClickLog.toString());
                // Game messages never carry the execute URL; other messages carry it only when it
                // is non-empty.
                if (!this.isGameMessage && (executeUrl.length() > 0)) {
                    launchIntentForPackage.putExtra("pushExecuteUrl", executeUrl);
                }
                launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // This action string matches the one NotificationClickReceiver filters on.
                launchIntentForPackage.setAction(context.getPackageName() + ".push.action.CLICK");
                return PendingIntent.getActivity(context, requestCode, launchIntentForPackage, NotificationUtils.INSTANCE.getUpdateCurrentFlag());
            }
            // Null when the package has no launchable activity.
            return null;
        } catch (Throwable thrown) {
            // JSONObject.put declares a checked JSONException, which is rethrown unchanged; the
            // RuntimeException return type only lets the call follow a throw keyword.
            throw sneakyThrow(thrown);
        }
    }

    public PendingIntent getNotificationDismissIntent(Context context, int requestCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        String gameCode = this.mGameCode;
        if (gameCode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
        }
        intent.putExtra(GAME_CODE_META_KEY, gameCode);
        String pushId = this.mPushId;
        if (pushId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPushId");
        }
        intent.putExtra("pushId", pushId);
        String abTestText = this.mABTest;
        if (abTestText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mABTest");
        }
        Number abTest = StringsKt.toIntOrNull(abTestText);
        if (abTest != null) {
            intent.putExtra("abTest", abTest.intValue());
        }
        // The intent names NotificationDismissReceiver explicitly, so delivery does not depend on
        // this action string.
        intent.setAction("zalvovan.push.action.DISMISS");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent, NotificationUtils.INSTANCE.getUpdateCurrentFlag());
        Intrinsics.checkNotNullExpressionValue(broadcast, "PendingIntent.getBroadca…s.getUpdateCurrentFlag())");
        return broadcast;
    }

    /**
     * Prefers the game code from SdkConfiguration, then the one in the nmconfiguration XML
     * resource. It returns an empty string when neither is found, which makes onMessageReceived
     * drop the message.
     */
    private final String resolveGameCode() {
        SdkConfiguration sdkConfiguration = SdkConfiguration.getInstance();
        Intrinsics.checkNotNullExpressionValue(sdkConfiguration, "ConfigurationImpl.getInstance()");
        String gameCode = sdkConfiguration.getGameCode();
        if (gameCode != null) {
            return gameCode;
        }
        String xmlGameCode = readGameCodeFromXml();
        return xmlGameCode != null ? xmlGameCode : "";
    }

    /**
     * Walks the XML events, remembering the most recent start tag name, and returns the first text
     * seen while that tag is gameCode, ignoring case. Returns null when the resource is absent,
     * has no such text or fails to parse; the parser is closed in each case.
     */
    private final String readGameCodeFromXml() {
        // getIdentifier returns 0 when no resource with that name and type exists.
        int resourceId = getResources().getIdentifier("nmconfiguration", "xml", getPackageName());
        if (resourceId == 0) {
            Log.w(TAG, "nmconfiguration.xml file is not found.");
            return null;
        }
        XmlResourceParser xmlParser = null;
        try {
            xmlParser = getResources().getXml(resourceId);
            Intrinsics.checkNotNullExpressionValue(xmlParser, "resources.getXml(resourceId)");
            String tagName = "";
            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xmlParser.getName();
                    Intrinsics.checkNotNullExpressionValue(tagName, "xmlParser.name");
                } else if (eventType == XmlPullParser.TEXT && StringsKt.equals(tagName, GAME_CODE_META_KEY, true)) {
                    return xmlParser.getText();
                }
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.");
            e.printStackTrace();
            return null;
        } finally {
            if (xmlParser != null) {
                xmlParser.close();
            }
        }
    }

    /**
     * True for a missing or empty pushId, which marks the message as a game message.
     */
    private final boolean hasNoPushId(Map<String, String> remoteData) {
        return TextUtils.isEmpty(remoteData.get("pushId"));
    }

    /**
     * Records receipt first, then also records a disable event when notifications are turned off
     * for the app.
     */
    private final void logPushReceived() {
        PushNotificationLog pushNotificationLog = PushNotificationLog.INSTANCE;
        String receivedGameCode = this.mGameCode;
        if (receivedGameCode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
        }
        String receivedPushId = this.mPushId;
        if (receivedPushId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPushId");
        }
        String receivedAbTest = this.mABTest;
        if (receivedAbTest == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mABTest");
        }
        pushNotificationLog.receivePush(receivedGameCode, receivedPushId, StringsKt.toIntOrNull(receivedAbTest));
        NotificationUtils notificationUtils = NotificationUtils.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        if (notificationUtils.isNotificationEnabled(applicationContext)) {
            return;
        }
        String disabledGameCode = this.mGameCode;
        if (disabledGameCode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
        }
        String disabledPushId = this.mPushId;
        if (disabledPushId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPushId");
        }
        String disabledAbTest = this.mABTest;
        if (disabledAbTest == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mABTest");
        }
        pushNotificationLog.disable(disabledGameCode, disabledPushId, StringsKt.toIntOrNull(disabledAbTest));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intrinsics.checkNotNullParameter(remoteMessage, "message");
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Data: " + data);
        String gameCode = resolveGameCode();
        this.mGameCode = gameCode;
        if (gameCode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
        }
        // An empty game code ends handling here: nothing is logged, shown or passed to
        // inGameNotification.
        if (!(gameCode.length() > 0)) {
            return;
        }
        String pushId = data.get("pushId");
        if (pushId == null) {
            // A missing pushId is logged as "0", but isGameMessage below is decided from the raw
            // data, where it still counts as absent.
            pushId = "0";
        }
        this.mPushId = pushId;
        String abTest = data.get("abTest");
        if (abTest == null) {
            abTest = "";
        }
        this.mABTest = abTest;
        logPushReceived();
        Intrinsics.checkNotNullExpressionValue(data, "remoteData");
        // Set before any click intent is built, because getNotificationClickIntent reads it.
        this.isGameMessage = hasNoPushId(data);
        NotificationUtils notificationUtils = NotificationUtils.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        // In the foreground, a game message goes to inGameNotification only if that is enabled,
        // and a notice reaches showNotification only if that is enabled. In the background, game
        // messages go to inGameNotification and notices to showNotification. For example, a
        // foreground message with pushId "12" and notice notifications enabled reaches
        // showNotification.
        if (notificationUtils.isAppForeground(applicationContext)) {
            PushNotificationLog pushNotificationLog = PushNotificationLog.INSTANCE;
            String foregroundGameCode = this.mGameCode;
            if (foregroundGameCode == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
            }
            String foregroundPushId = this.mPushId;
            if (foregroundPushId == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPushId");
            }
            String foregroundAbTest = this.mABTest;
            if (foregroundAbTest == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mABTest");
            }
            pushNotificationLog.foreground(foregroundGameCode, foregroundPushId, StringsKt.toIntOrNull(foregroundAbTest));
            Context dataManagerContext = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(dataManagerContext, "applicationContext");
            PushNotificationDataManager pushNotificationDataManager = new PushNotificationDataManager(dataManagerContext);
            if (this.isGameMessage) {
                if (pushNotificationDataManager.enabledForegroundGameNotification()) {
                    inGameNotification(remoteMessage);
                    return;
                }
                Log.d(TAG, "enabledForegroundGameNotification(false)");
                return;
            } else if (!pushNotificationDataManager.enabledForegroundNoticeNotification()) {
                Log.d(TAG, "enabledForegroundNoticeNotification(false)");
                return;
            }
        } else if (this.isGameMessage) {
            inGameNotification(remoteMessage);
            return;
        }
        Context notificationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(notificationContext, "applicationContext");
        showNotification(notificationContext, data);
    }

    @Override
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        Log.v(TAG, "onNewToken");
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        new PushNotificationDataManager(applicationContext).saveRegistrationId(token);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A zero-argument Kotlin function handed to ImageLoader; invoking it posts the prepared
     * payload with its click and dismiss intents through a new NotificationController.
     */
    static final class ShowNotificationCallback extends Lambda<Unit> implements Function0<Unit> {
        final PendingIntent clickIntent;
        final Context context;
        final PendingIntent dismissIntent;
        final PushNotificationPayload payload;

        public final void postNotification() {
            new NotificationController().showNotification(this.context, this.payload, this.clickIntent, this.dismissIntent);
        }

        @Override
        public Unit invoke() {
            postNotification();
            return Unit.INSTANCE;
        }

        ShowNotificationCallback(Context context, PushNotificationPayload payload, PendingIntent clickIntent, PendingIntent dismissIntent) {
            // The Lambda superclass takes the function's arity, here 0.
            super(0);
            this.context = context;
            this.payload = payload;
            this.clickIntent = clickIntent;
            this.dismissIntent = dismissIntent;
        }
    }
}
