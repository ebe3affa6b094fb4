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

import kotlin.Unit;

/**
 * Receives FCM data messages and logs their receipt. It routes each one either to
 * inGameNotification or to a system notification, depending on pushId and foreground state.
 */
public abstract class AbstractFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "RichNotification";
    private boolean isGameMessage;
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

    /**
     * Called for messages without a pushId when the app is in the background. In the foreground it
     * is called only when foreground game notifications are enabled.
     */
    public abstract void inGameNotification(RemoteMessage remoteMessage);

    /**
     * URL-decodes as UTF-8, so '+' becomes a space. Any decoding error returns the input
     * unchanged, so this never returns null.
     */
    private final String decodeMessage(String str) {
        try {
            String decode = URLDecoder.decode(str, "UTF-8");
            Intrinsics.checkNotNullExpressionValue(decode, "decodeMessage");
            return decode;
        } catch (Exception unused) {
            return str;
        }
    }

    protected final void showNotification(Context context, Map<String, String> map) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(map, "remoteData");
        PushNotificationPayload pushNotificationPayload = new PushNotificationPayload();
        // Below API 24 every notification gets ID 0.
        pushNotificationPayload.setNotificationID(Build.VERSION.SDK_INT >= 24 ? NotificationUtils.INSTANCE.getNotificationId(context) : 0);
        String str = map.get("title");
        // decodeMessage never returns null, so the app label is used only when the title key is
        // absent.
        if (str == null || (str = decodeMessage(str)) == null) {
            str = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        pushNotificationPayload.setTitle(str);
        String str2 = map.get("alert");
        if (str2 == null || (str2 = decodeMessage(str2)) == null) {
            str2 = "";
        }
        pushNotificationPayload.setMessage(str2);
        String str3 = map.get("large-icon");
        if (str3 == null) {
            str3 = "";
        }
        pushNotificationPayload.setLargeIconUrl(str3);
        String str4 = "";
        // content-data is optional JSON. If it fails to parse, the big title, big message, file
        // URL, type and execute URL are left unset.
        String str6 = map.get("content-data");
        if (str6 != null) {
            try {
                JSONObject jSONObject = new JSONObject(str6);
                String optString = jSONObject.optString("big-title", "");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(PushNotificati…ayload.KEY_BIG_TITLE, \"\")");
                pushNotificationPayload.setBigTitle(optString);
                String optString2 = jSONObject.optString("big-alert", "");
                Intrinsics.checkNotNullExpressionValue(optString2, "optString(PushNotificati…load.KEY_BIG_MESSAGE, \"\")");
                pushNotificationPayload.setBigMessage(optString2);
                String optString3 = jSONObject.optString("url", "");
                Intrinsics.checkNotNullExpressionValue(optString3, "optString(PushNotificati…KEY_CONTENT_DATA_URL, \"\")");
                pushNotificationPayload.setFileUrl(optString3);
                pushNotificationPayload.setType(jSONObject.optInt("type", 0));
                JSONObject optJSONObject = jSONObject.optJSONObject("execute-data");
                if (optJSONObject != null) {
                    String optString4 = optJSONObject.optString("url", "");
                    Intrinsics.checkNotNullExpressionValue(optString4, "executeData.optString(Pu…KEY_EXECUTE_DATA_URL, \"\")");
                    pushNotificationPayload.setExecuteUrl(optString4);
                    str4 = optString4;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both request codes come from the clock and stay below 100,000,000, so they fit an int.
        // For example, 5,000,012,345 ms gives click code 12345 and dismiss code 12344, so the two
        // always differ.
        int i = (int) (System.currentTimeMillis() % 100000000);
        PendingIntent notificationClickIntent = getNotificationClickIntent(context, str4, i);
        PendingIntent notificationDismissIntent = getNotificationDismissIntent(context, i - 1);
        // Posting happens in the ImageLoader callback, not here.
        new ImageLoader().setImageBitmapFromPayload(pushNotificationPayload, new ShowNotificationCallback(context, pushNotificationPayload, notificationClickIntent, notificationDismissIntent));
    }

    /**
     * Builds the launcher intent used when the notification is tapped. Returns null when the
     * package has no launch activity. Requires onMessageReceived to have set the game code, pushId
     * and abTest fields first.
     */
    public PendingIntent getNotificationClickIntent(Context context, String executeUrl, int requestCode) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(executeUrl, "executeUrl");
            Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntentForPackage != null) {
                JSONObject jSONObject = new JSONObject();
                String str2 = this.mGameCode;
                if (str2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
                }
                jSONObject.put(GAME_CODE_META_KEY, str2);
                String str3 = this.mPushId;
                if (str3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mPushId");
                }
                jSONObject.put("pushId", str3);
                String str4 = this.mABTest;
                if (str4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mABTest");
                }
                // abTest is sent only when it parses as an integer. An empty or non-numeric value
                // is omitted.
                Number abTest = StringsKt.toIntOrNull(str4);
                if (abTest != null) {
                    jSONObject.put("abTest", abTest.intValue());
                }
                launchIntentForPackage.putExtra("pushClickLog", jSONObject.toString());
                // Execute URLs are attached only to messages that carry a pushId.
                if (!this.isGameMessage && (executeUrl.length() > 0)) {
                    launchIntentForPackage.putExtra("pushExecuteUrl", executeUrl);
                }
                // NEW_TASK plus SINGLE_TOP, so an activity already on top receives the intent
                // instead of a new copy being started.
                launchIntentForPackage.setFlags(805306368);
                // This action matches the filter NotificationClickReceiver registers.
                launchIntentForPackage.setAction(context.getPackageName() + ".push.action.CLICK");
                return PendingIntent.getActivity(context, requestCode, launchIntentForPackage, NotificationUtils.INSTANCE.getUpdateCurrentFlag());
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Broadcast to NotificationDismissReceiver carrying the same game code, pushId and abTest as
     * the click intent.
     */
    public PendingIntent getNotificationDismissIntent(Context context, int requestCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        String str = this.mGameCode;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
        }
        intent.putExtra(GAME_CODE_META_KEY, str);
        String str2 = this.mPushId;
        if (str2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPushId");
        }
        intent.putExtra("pushId", str2);
        String str3 = this.mABTest;
        if (str3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mABTest");
        }
        Number abTest = StringsKt.toIntOrNull(str3);
        if (abTest != null) {
            intent.putExtra("abTest", abTest.intValue());
        }
        intent.setAction("zalvovan.push.action.DISMISS");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent, NotificationUtils.INSTANCE.getUpdateCurrentFlag());
        Intrinsics.checkNotNullExpressionValue(broadcast, "PendingIntent.getBroadca…s.getUpdateCurrentFlag())");
        return broadcast;
    }

    /**
     * The configured game code takes precedence. Otherwise nmconfiguration.xml is read, and ""
     * means no game code was found.
     */
    private final String resolveGameCode() {
        SdkConfiguration sdkConfiguration = SdkConfiguration.getInstance();
        Intrinsics.checkNotNullExpressionValue(sdkConfiguration, "ConfigurationImpl.getInstance()");
        String gameCode = sdkConfiguration.getGameCode();
        if (gameCode != null) {
            return gameCode;
        }
        String readGameCodeFromXml = readGameCodeFromXml();
        return readGameCodeFromXml != null ? readGameCodeFromXml : "";
    }

    /**
     * Returns the text of the first gameCode element, with the tag matched case-insensitively.
     * Returns null when the file is missing, has no such text or fails to parse.
     */
    private final String readGameCodeFromXml() {
        int identifier = getResources().getIdentifier("nmconfiguration", "xml", getPackageName());
        if (identifier == 0) {
            Log.w(TAG, "nmconfiguration.xml file is not found.");
            return null;
        }
        XmlResourceParser xml = null;
        try {
            xml = getResources().getXml(identifier);
            Intrinsics.checkNotNullExpressionValue(xml, "resources.getXml(resourceId)");
            String str = "";
            // 1 = END_DOCUMENT, 2 = START_TAG, 4 = TEXT
            for (int eventType = xml.getEventType(); eventType != 1; eventType = xml.next()) {
                if (eventType == 2) {
                    // Remember the latest tag name so the following TEXT event can be matched to
                    // it.
                    str = xml.getName();
                    Intrinsics.checkNotNullExpressionValue(str, "xmlParser.name");
                } else if (eventType == 4 && StringsKt.equals(str, GAME_CODE_META_KEY, true)) {
                    return xml.getText();
                }
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.");
            e.printStackTrace();
            return null;
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }

    private final boolean hasNoPushId(Map<String, String> map) {
        return TextUtils.isEmpty(map.get("pushId"));
    }

    /**
     * Always logs receipt. It also logs a disable event when the app's notifications are turned
     * off.
     */
    private final void logPushReceived() {
        PushNotificationLog pushNotificationLog = PushNotificationLog.INSTANCE;
        String str = this.mGameCode;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
        }
        String str2 = this.mPushId;
        if (str2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPushId");
        }
        String str3 = this.mABTest;
        if (str3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mABTest");
        }
        pushNotificationLog.receivePush(str, str2, StringsKt.toIntOrNull(str3));
        NotificationUtils notificationUtils = NotificationUtils.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        if (notificationUtils.isNotificationEnabled(applicationContext)) {
            return;
        }
        String str4 = this.mGameCode;
        if (str4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
        }
        String str5 = this.mPushId;
        if (str5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPushId");
        }
        String str6 = this.mABTest;
        if (str6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mABTest");
        }
        pushNotificationLog.disable(str4, str5, StringsKt.toIntOrNull(str6));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intrinsics.checkNotNullParameter(remoteMessage, "message");
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Data: " + data);
        // Order matters: game code, pushId and abTest must be set before logPushReceived and the
        // intent builders read them.
        String resolveGameCode = resolveGameCode();
        this.mGameCode = resolveGameCode;
        if (resolveGameCode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
        }
        // With no game code the message is dropped without logging or showing anything.
        if (!(resolveGameCode.length() > 0)) {
            return;
        }
        String str = data.get("pushId");
        // A missing pushId is logged as "0". isGameMessage still tests the raw data, so such a
        // message is treated as a game message.
        if (str == null) {
            str = "0";
        }
        this.mPushId = str;
        String str2 = data.get("abTest");
        if (str2 == null) {
            str2 = "";
        }
        this.mABTest = str2;
        logPushReceived();
        Intrinsics.checkNotNullExpressionValue(data, "remoteData");
        this.isGameMessage = hasNoPushId(data);
        NotificationUtils notificationUtils = NotificationUtils.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        // In the foreground, each kind is shown only if its foreground setting is enabled. In the
        // background, game messages go to inGameNotification and the rest fall through to a system
        // notification.
        if (notificationUtils.isAppForeground(applicationContext)) {
            PushNotificationLog pushNotificationLog = PushNotificationLog.INSTANCE;
            String str3 = this.mGameCode;
            if (str3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mGameCode");
            }
            String str4 = this.mPushId;
            if (str4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPushId");
            }
            String str5 = this.mABTest;
            if (str5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mABTest");
            }
            pushNotificationLog.foreground(str3, str4, StringsKt.toIntOrNull(str5));
            Context applicationContext2 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext2, "applicationContext");
            PushNotificationDataManager pushNotificationDataManager = new PushNotificationDataManager(applicationContext2);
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
        Context applicationContext3 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext3, "applicationContext");
        showNotification(applicationContext3, data);
    }

    @Override
    public void onNewToken(String str) {
        Intrinsics.checkNotNullParameter(str, "token");
        Log.v(TAG, "onNewToken");
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        // Persists the refreshed FCM token.
        new PushNotificationDataManager(applicationContext).saveRegistrationId(str);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Callback given to ImageLoader. When run, it posts the notification with the payload and intents
     * captured when it was created.
     */
    static final class ShowNotificationCallback extends Lambda<Unit> implements Function0<Unit> {
        final PendingIntent $clickIntent;
        final Context $context;
        final PendingIntent $dismissIntent;
        final PushNotificationPayload $payload;

        public final void invoke_2() {
            new NotificationController().showNotification(this.$context, this.$payload, this.$clickIntent, this.$dismissIntent);
        }

        /**
         * Returns Unit so it satisfies the no-argument function interface.
         */
        @Override
        public Unit invoke() {
            invoke_2();
            return Unit.INSTANCE;
        }

        ShowNotificationCallback(Context context, PushNotificationPayload pushNotificationPayload, PendingIntent pendingIntent, PendingIntent pendingIntent2) {
            super(0);
            this.$context = context;
            this.$payload = pushNotificationPayload;
            this.$clickIntent = pendingIntent;
            this.$dismissIntent = pendingIntent2;
        }
    }
}
