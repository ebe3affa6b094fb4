/*
 * Maintains one shared JSON object of common log fields (device, app, session, player and locale
 * values), which other logging code copies into each log record, and keeps it current as session
 * and lifecycle callbacks arrive. The constructor fills the first values. Later callbacks queue
 * runnables on LogThread that compare each field with its fresh source; when any field changed,
 * they notify the event listener on the main thread and resend the log context. The log context is
 * a snapshot of these fields sent under a random key, and a success reply moves the game or
 * platform log state to 2 only while its key is still the current one. The class also builds
 * device-data maps, queued as game logs when a session is created and then on a repeating timer.
 */
package com.zalvovan.log.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.device.ChannelIdProvider;

import com.zalvovan.log.CommonLog;
import com.zalvovan.log.ZalvovanLog;

import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

import app.auth.ChannelManager;
import app.auth.ActivityManager2;
import app.auth.SessionManager;
import app.auth.TraceLog;

import params.ExtraParams;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import listener.SessionLogListener;

import org.json.JSONException;
import org.json.JSONObject;

import zalvovan.auth.AuthStore;

import app.adid.SdkUtils;

/**
 * Singleton listener for session lifecycle events and extra-parameter changes; the private
 * constructor and the holder class make getInstance the only way to reach the instance.
 */
public class CommonLogManager implements SessionLogListener, ExtraParams.Listener {
    private static final String TAG = "CommonLogManager";
    /**
     * Receiver of onUpdated calls. It is read inside the posted main-thread runnable, so a
     * listener set after a change was posted still gets that notification.
     */
    private CommonLog.CommonLogEventListener eventListener;
    /**
     * Epoch seconds at which onStop saw another package's activity on top; onResume subtracts it
     * from the current epoch seconds to measure the time spent away.
     */
    private long backgroundTimeSeconds;
    /**
     * Current session id: 32 uppercase hex characters from a UUID with its dashes stripped. It is
     * mirrored into I_NMSessionID and replaced only by onResume after a long enough absence.
     */
    private String sessionId;
    /**
     * Key of the most recent game log context sent. It starts as an empty string and is compared
     * with the key in a success callback, so only the latest send can move the game log state to
     * 2.
     */
    private String gameLogContextKey;
    /**
     * Same role as the game key, for the platform log context and the platform log state.
     */
    private String platformLogContextKey;
    /**
     * Set by onStop when the app leaves the foreground and cleared by the first onResume that
     * follows; that resume is the only point where the session timeout is checked.
     */
    private boolean isInBackground = false;
    /**
     * Shared field set read by every log record. Most updates run inside runnables queued on
     * LogThread, and readers get a copy through getElementsString rather than this object.
     */
    JSONObject elements;
    /**
     * Reacts only when the changed key set contains "playerID", and then refreshes I_PlatformADID.
     * Without a context it logs a warning and skips the refresh. It always returns Unit.
     */
    private final Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit> playerIdChangeListener = new Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit>() {
        @Override
        public Unit invoke(Set<String> keys, Map<String, ?> oldValues, Map<String, ?> newValues) {
            if (keys.contains("playerID")) {
                Logger2.logDebug(CommonLogManager.TAG, "PLAYER_ID Changed");
                Context context = ActivityManager2.getInstance().getContext();
                if (context == null) {
                    Logger2.logWarning(CommonLogManager.TAG, "context == null");
                    return Unit.INSTANCE;
                }
                try {
                    // getPlatformAdId may return an empty string now and later write the real id
                    // through its own queued callback, so this value can be replaced shortly
                    // after.
                    CommonLogManager.this.elements.put("I_PlatformADID", CommonLogManager.this.getPlatformAdId(context));
                    return Unit.INSTANCE;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return Unit.INSTANCE;
                }
            }
            return Unit.INSTANCE;
        }
    };

    /**
     * Returns "" for null or empty text and the text unchanged when its first character is already
     * uppercase; otherwise only the first character is uppercased. So "abc" becomes "Abc" and
     * "aBC" becomes "ABC".
     */
    private String capitalize(String text) {
        return (text == null || text.length() == 0) ? "" : Character.isUpperCase(text.charAt(0)) ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Builds a new sender for each send. Its success callbacks hop onto LogThread before reading
     * the current keys, so the comparison runs on the same thread on which sendLogContext replaces
     * those keys.
     */
    private LogContextSender createLogContextSender() {
        LogContextSender logContextSender = new LogContextSender();
        logContextSender.setOnSendListener(new LogContextSender.OnSendListener() {
            @Override
            public void onSuccessGame(final String key) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A reply carrying an older key means a newer context has been sent since.
                        // Ignoring it leaves the state at 1 until the newest send succeeds.
                        if (key.equals(CommonLogManager.this.gameLogContextKey)) {
                            LogManager.getInstance().changeGameLogState(2);
                        }
                    }
                };
                LogThread.getInstance().put(runnable);
            }

            @Override
            public void onSuccessPlatform(final String key) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(CommonLogManager.this.platformLogContextKey)) {
                            LogManager.getInstance().changePlatformLogState(2);
                        }
                    }
                };
                LogThread.getInstance().put(runnable);
            }

            // Failures change nothing, so the state stays at the 1 that sendLogContext set before
            // sending.
            @Override
            public void onFailureGame() {
            }

            @Override
            public void onFailurePlatform() {
            }
        });
        return logContextSender;
    }

    /**
     * Produces a fresh 32-character lowercase hex key from a random UUID with its four dashes
     * removed, so each send gets its own key for the success callbacks to match.
     */
    private String createContextKey() {
        return UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns whatever ad id fetchAdId hands back at once, with null or empty mapped to "". When
     * the callback fires, it queues a LogThread task that writes the received id, or "" if it is
     * empty, straight into I_PlatformADID. That write skips the compare-and-notify path, so
     * listeners are not told of it.
     */
    String getPlatformAdId(Context context) {
        String adId = SdkUtils.fetchAdId(context, new SdkUtils.IdCallback() {
            @Override
            public void onReceived(final String receivedAdId) {
                synchronized (this) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String value = "";
                                if (!TextUtils.isEmpty(receivedAdId)) {
                                    value = receivedAdId;
                                }
                                CommonLogManager.this.elements.put("I_PlatformADID", value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    LogThread.getInstance().put(runnable);
                }
            }
        });
        return TextUtils.isEmpty(adId) ? "" : adId;
    }

    /**
     * Returns the Android id from SdkUtils, or "" after an info log when that id is null or empty,
     * so the I_UDID value is never null.
     */
    String getUdid(Context context) {
        String androidId = SdkUtils.getAndroidId(context);
        if (TextUtils.isEmpty(androidId)) {
            Logger2.logInfo(TAG, "ANDROID_ID is null or empty");
            return "";
        }
        return androidId;
    }

    /**
     * Works like getPlatformAdId but for the app set id and the I_NMAppSetID field: an immediate
     * value now and a possible overwrite later on LogThread, with no listener notification.
     */
    String getAppSetId(Context context) {
        String appSetId = SdkUtils.fetchAppSetId(context, new SdkUtils.AppSetIdCallback() {
            @Override
            public void onGetAppSetId(final String receivedAppSetId) {
                synchronized (this) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String value = "";
                                if (!TextUtils.isEmpty(receivedAppSetId)) {
                                    value = receivedAppSetId;
                                }
                                CommonLogManager.this.elements.put("I_NMAppSetID", value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    LogThread.getInstance().put(runnable);
                }
            }
        });
        return TextUtils.isEmpty(appSetId) ? "" : appSetId;
    }

    /**
     * Joins the codes of each channel known to ChannelManager that has a non-empty channel id on
     * this device, separated by commas in the order getChannelNames yields them. For example, two
     * such channels with codes "1" and "2" give "1,2", and no qualifying channel gives "100".
     */
    private String getChannelType() {
        StringBuffer stringBuffer = new StringBuffer();
        Context context = ActivityManager2.getInstance().getContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        boolean noChannel = true;
        for (String channelName : channelManager.getChannelNames()) {
            if (!TextUtils.isEmpty(ChannelIdProvider.getChannelId(context, channelName))) {
                noChannel = false;
                // The comma goes only between entries, so a single channel yields just its code.
                if (stringBuffer.length() > 0) {
                    stringBuffer.append(",");
                }
                stringBuffer.append(channelManager.getChannel(channelName).getCode());
            }
        }
        // The default code is used only when no channel had an id. It is also the value that
        // onCreatedSession and onInitializedSession write.
        if (noChannel) {
            stringBuffer.append("100");
        }
        return stringBuffer.toString();
    }

    /**
     * These session getters turn null or empty into "", so put never receives null; in org.json a
     * null value would remove the field instead of storing it.
     */
    String getCity() {
        String city = SessionManager.getInstance().getCity();
        return TextUtils.isEmpty(city) ? "" : city;
    }

    /**
     * The connect IP feeds both I_ConnectIP and I_NMMobileIP, so the two fields hold the same
     * text.
     */
    String getConnectIp() {
        String clientIp = SessionManager.getInstance().getClientIp();
        return TextUtils.isEmpty(clientIp) ? "" : clientIp;
    }

    /**
     * Synchronized serialisation of the shared fields. Callers parse the string back to get an
     * independent copy they can extend without touching the shared object.
     */
    synchronized String getElementsString() {
        return this.elements.toString();
    }

    /**
     * Starts from a copy of the shared fields and adds per-record values: I_Now as local time text
     * in yyyy-MM-dd HH:mm:ss:SSS form, I_NMTimestamp and I_NMEventTime from one SdkUtils
     * millisecond reading, and I_LogKey as a fresh 32-character lowercase hex id. A parse failure
     * yields an empty object rather than null, so callers always get a usable JSONObject.
     */
    JSONObject buildLogElements() {
        try {
            // A new formatter is created on each call because SimpleDateFormat instances are not
            // safe to share between threads; Locale.US keeps the digits ASCII whatever the device
            // locale.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US).format(Calendar.getInstance().getTime());
            String logKey = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
            JSONObject jsonObject = new JSONObject(getElementsString());
            jsonObject.put("I_Now", now);
            // One reading serves both time fields, so they are equal within a record.
            long currentTime = SdkUtils.currentTimeMillis();
            jsonObject.put("I_NMTimestamp", currentTime);
            jsonObject.put("I_LogKey", logKey);
            jsonObject.put("I_NMEventTime", currentTime);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Returns 1 or 0 for roaming on or off, or -1 when it cannot be read. Apps targeting Android
     * 13 or later take the TelephonyManager path, which also needs Android 10 or later on the
     * device and at least one of the two permissions. Apps with older targets read the global
     * data_roaming setting, with -1 as its default. Any exception, such as a package that is not
     * found or a security failure, also gives -1.
     */
    private int getDataRoaming(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // Branches on the app's own target SDK taken from its ApplicationInfo, not on the
            // device's SDK level; the device level is checked next.
            if (packageManager.getApplicationInfo(packageName, 0).targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.Q) {
                    String[] permissions = {"android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE"};
                    boolean granted = false;
                    for (int index = 0; index < 2; index++) {
                        String permission = permissions[index];
                        // Either permission is enough; a granted result from this check sets granted.
                        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                            granted = true;
                        }
                    }
                    if (granted) {
                        // isDataRoamingEnabled exists from API 29, which the enclosing device
                        // check guarantees here.
                        return ((TelephonyManager) context.getSystemService("phone")).isDataRoamingEnabled() ? 1 : 0;
                    }
                    return -1;
                }
                return -1;
            }
            return Settings.Global.getInt(context.getContentResolver(), "data_roaming", -1);
        } catch (Exception unused) {
            return -1;
        }
    }

    /**
     * Returns the device data resend period in seconds: the deviceDataTimeInterval constant if it
     * parses and lies strictly between 60 and 3600, otherwise 300. So "600" gives 600, while "60",
     * "3600", "-5" or "abc" all give 300.
     */
    long getDeviceDataInterval() {
        String value = SessionManager.getInstance().getConstant("deviceDataTimeInterval");
        long interval = 300;
        if (!TextUtils.isEmpty(value)) {
            try {
                long configured = Long.parseLong(value);
                if (configured > 60 && configured < 3600) {
                    interval = configured;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return interval;
    }

    /**
     * Snapshot of the shared fields used as the game log context. It is null on a parse failure,
     * which sendLogContext treats as a reason to send nothing.
     */
    private JSONObject createGameLogContext() {
        try {
            return new JSONObject(getElementsString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Free bytes on the data partition, computed as available blocks times block size; for
     * example, 1000 blocks of 4096 bytes give 4096000.
     */
    private long getAvailableInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    String getJoinedCountryCode() {
        String joinedCountryCode = SessionManager.getInstance().getJoinedCountryCode();
        return TextUtils.isEmpty(joinedCountryCode) ? "" : joinedCountryCode;
    }

    /**
     * Same snapshot as the game context, but with I_GameCode overwritten by a fixed code, so the
     * platform context carries that code in place of the client id.
     */
    private JSONObject createPlatformLogContext() {
        try {
            JSONObject jsonObject = new JSONObject(getElementsString());
            jsonObject.put("I_GameCode", "netmarbles");
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    String getRegion() {
        String region = SessionManager.getInstance().getRegion();
        return TextUtils.isEmpty(region) ? "" : region;
    }

    /**
     * Session timeout in seconds, compared with the time spent in background: sessionIdTimeout if
     * it parses to a value from 1 to 43199, otherwise 1800. So "600" gives 600, and "0" or "43200"
     * give 1800.
     */
    private long getSessionIdTimeout() {
        String value = SessionManager.getInstance().getConstant("sessionIdTimeout");
        long timeout = 1800L;
        if (!TextUtils.isEmpty(value)) {
            try {
                long configured = Long.parseLong(value);
                if (configured > 0 && configured < 43200) {
                    timeout = configured;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return timeout;
    }

    /**
     * Total bytes on the data partition, computed as block count times block size.
     */
    private long getTotalInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    String getWorld() {
        String world = SessionManager.getInstance().getWorld();
        return TextUtils.isEmpty(world) ? "" : world;
    }

    /**
     * Posts to the main looper so the listener runs on the UI thread. The string was captured when
     * the LogThread task ran, so later changes do not reach this delivery.
     */
    private void notifyElements(final CommonLog.ElementListener elementListener, final String elementsString) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CommonLog.ElementListener listener = elementListener;
                if (listener != null) {
                    listener.onGetElements(elementsString);
                }
            }
        });
    }

    /**
     * The notification carries no data: the listener learns that something changed, not what
     * changed.
     */
    private void notifyUpdated() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (CommonLogManager.this.eventListener != null) {
                    CommonLogManager.this.eventListener.onUpdated();
                }
            }
        });
    }

    /**
     * Marks both log states as 1, then picks a branch from the two diet flags. Both true sends the
     * game and platform contexts together under two new keys; game only sends the game context
     * with flag true; platform only sends the platform context with flag false; neither only logs.
     * A null context stops the send, but the states stay at 1 and the stored keys keep their old
     * values.
     */
    private void sendLogContext(boolean dietGameLog, boolean dietPlatformLog) {
        if (LogManager.getInstance().getGameLogState() != 1) {
            LogManager.getInstance().changeGameLogState(1);
        }
        if (LogManager.getInstance().getPlatformLogState() != 1) {
            LogManager.getInstance().changePlatformLogState(1);
        }
        if (dietGameLog && dietPlatformLog) {
            JSONObject gameLogContext = createGameLogContext();
            JSONObject platformLogContext = createPlatformLogContext();
            if (gameLogContext == null) {
                Logger2.logInfo(TAG, "game log context is null");
                return;
            } else if (platformLogContext == null) {
                Logger2.logInfo(TAG, "platform log context is null");
                return;
            } else {
                // Keys are stored before sending, so a success reply arriving later on LogThread
                // finds them set.
                this.gameLogContextKey = createContextKey();
                this.platformLogContextKey = createContextKey();
                createLogContextSender().send(this.gameLogContextKey, this.platformLogContextKey, gameLogContext, platformLogContext);
                return;
            }
        }
        // Reached only when the first branch did not return, so dietPlatformLog is false here and
        // only the game context is sent.
        if (dietGameLog && !dietPlatformLog) {
            JSONObject gameLogContext = createGameLogContext();
            if (gameLogContext == null) {
                Logger2.logInfo(TAG, "game log context is null");
                return;
            }
            String key = createContextKey();
            this.gameLogContextKey = key;
            createLogContextSender().send(true, key, gameLogContext);
        } else if (dietGameLog || !dietPlatformLog) {
            Logger2.logDebug(TAG, "game & platform Log is origin Log");
        } else {
            // Remaining case: only the platform log uses a context.
            JSONObject platformLogContext = createPlatformLogContext();
            if (platformLogContext == null) {
                Logger2.logInfo(TAG, "platform log context is null");
                return;
            }
            String key = createContextKey();
            this.platformLogContextKey = key;
            createLogContextSender().send(false, key, platformLogContext);
        }
    }

    /**
     * Resends the context after a field change, but only once both log states have left 0. Until
     * then, onSignedSession performs the first send.
     */
    private void updateLogContext() {
        if (LogManager.getInstance().getGameLogState() == 0 || LogManager.getInstance().getPlatformLogState() == 0) {
            Logger2.logDebug(TAG, "cannot update: current state is init state");
        } else {
            sendLogContext(LogConfiguration.isDietGameLog(), LogConfiguration.isDietPlatformLog());
        }
    }

    /**
     * The first call triggers initialisation of CommonLogHolder and so runs the constructor
     * exactly once.
     */
    public static CommonLogManager getInstance() {
        return CommonLogHolder.INSTANCE;
    }

    /**
     * Compares the version stored by LogDataManager with the one written here. On a mismatch it
     * stores that value and returns true, so only the first call after a change returns true and
     * later calls return false.
     */
    boolean isNewVersion(Context context) {
        String version = LogDataManager.getVersion(context);
        if (version.equals("4.8.0.2.1")) {
            return false;
        }
        LogDataManager.setVersion(context, "4.8.0.2.1");
        return true;
    }

    /**
     * Collects values that change while the app runs: battery properties, memory info, internal
     * storage sizes and process CPU time, as boxed numbers keyed by name. Battery and memory keys
     * are added only when their system services are present, and two battery keys also depend on
     * the SDK level, so the key set varies by device.
     */
    public Map<String, Object> getChangeableDeviceData(Context context) {
        HashMap deviceData = new HashMap();
        deviceData.put("GameCode", SdkConfig.getClientId());
        int sdkInt = Build.VERSION.SDK_INT;
        // The service is looked up by its string name; a null result skips all the battery keys.
        BatteryManager batteryManager = (BatteryManager) context.getSystemService("batterymanager");
        if (batteryManager != null) {
            int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            int chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            int currentAverage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
            int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            long energyCounter = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
            deviceData.put("batteryPropertyCapacity", Integer.valueOf(capacity));
            deviceData.put("batteryPropertyChargeCounter", Integer.valueOf(chargeCounter));
            deviceData.put("batteryPropertyCurrentAverage", Integer.valueOf(currentAverage));
            deviceData.put("batteryPropertyCurrentNow", Integer.valueOf(currentNow));
            deviceData.put("batteryPropertyEnergyCounter", Long.valueOf(energyCounter));
            // isCharging is read only from Android 6.0 and BATTERY_PROPERTY_STATUS only from 8.0,
            // the levels at which these APIs appeared.
            if (sdkInt >= Build.VERSION_CODES.M) {
                deviceData.put("isCharging", Integer.valueOf(batteryManager.isCharging() ? 1 : 0));
            }
            if (sdkInt >= Build.VERSION_CODES.O) {
                deviceData.put("batteryPropertyStatus", Integer.valueOf(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)));
            }
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long availMem = memoryInfo.availMem;
            long threshold = memoryInfo.threshold;
            // Booleans in these maps are stored as 1 or 0.
            int lowMemory = memoryInfo.lowMemory ? 1 : 0;
            deviceData.put("availMem", Long.valueOf(availMem));
            deviceData.put("threshold", Long.valueOf(threshold));
            deviceData.put("lowMemory", Integer.valueOf(lowMemory));
            deviceData.put("totalMem", Long.valueOf(memoryInfo.totalMem));
        }
        deviceData.put("availableInternalMemorySize", Long.valueOf(getAvailableInternalMemorySize()));
        deviceData.put("totalInternalMemorySize", Long.valueOf(getTotalInternalMemorySize()));
        // Milliseconds of CPU time used by this process.
        deviceData.put("elapsedCpuTime", Long.valueOf(android.os.Process.getElapsedCpuTime()));
        return deviceData;
    }

    /**
     * Collects mostly fixed device and app facts: package name and install times, display metrics,
     * global and system settings, stream volumes, power state and the notification setting, then
     * merges in getChangeableDeviceData. Settings that cannot be read default to -1 (-1.0 for font
     * scale), and keys are left out where a service is missing or the SDK level is too low.
     */
    public Map<String, Object> getDeviceData(Context context) {
        HashMap deviceData = new HashMap();
        deviceData.put("GameCode", SdkConfig.getClientId());
        String packageName = context.getPackageName();
        boolean ignoringBatteryOptimizations = false;
        deviceData.put("packageName", packageName);
        // A package that is not found only drops the two install-time keys; collection continues.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            long lastUpdateTime = packageInfo.lastUpdateTime;
            deviceData.put("firstInstallTime", Long.valueOf(firstInstallTime));
            deviceData.put("lastUpdateTime", Long.valueOf(lastUpdateTime));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixel and dpi counts are widened to long, while xdpi, ydpi and density stay float.
        long widthPixels = displayMetrics.widthPixels;
        long heightPixels = displayMetrics.heightPixels;
        long densityDpi = displayMetrics.densityDpi;
        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;
        float density = displayMetrics.density;
        deviceData.put("widthPixels", Long.valueOf(widthPixels));
        deviceData.put("heightPixels", Long.valueOf(heightPixels));
        deviceData.put("densityDpi", Long.valueOf(densityDpi));
        deviceData.put("xdpi", Float.valueOf(xdpi));
        deviceData.put("ydpi", Float.valueOf(ydpi));
        deviceData.put("density", Float.valueOf(density));
        int autoTime = Settings.Global.getInt(context.getContentResolver(), "auto_time", -1);
        int autoTimeZone = Settings.Global.getInt(context.getContentResolver(), "auto_time_zone", -1);
        int airplaneModeOn = Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", -1);
        int bluetoothOn = Settings.Global.getInt(context.getContentResolver(), "bluetooth_on", -1);
        int adbEnabled = Settings.Global.getInt(context.getContentResolver(), "adb_enabled", -1);
        // Roaming goes through getDataRoaming because newer targets must read it from
        // TelephonyManager rather than from the global setting.
        int dataRoaming = getDataRoaming(context);
        int wifiOn = Settings.Global.getInt(context.getContentResolver(), "wifi_on", -1);
        int developmentSettingsEnabled = Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", -1);
        int wifiSleepPolicy = Settings.Global.getInt(context.getContentResolver(), "wifi_sleep_policy", -1);
        int wifiMaxDhcpRetryCount = Settings.Global.getInt(context.getContentResolver(), "wifi_max_dhcp_retry_count", -1);
        deviceData.put("autoTime", Integer.valueOf(autoTime));
        deviceData.put("autoTimeZone", Integer.valueOf(autoTimeZone));
        deviceData.put("airplaneModeOn", Integer.valueOf(airplaneModeOn));
        deviceData.put("bluetoothOn", Integer.valueOf(bluetoothOn));
        deviceData.put("adbEnabled", Integer.valueOf(adbEnabled));
        deviceData.put("dataRoaming", Integer.valueOf(dataRoaming));
        deviceData.put("wifiOn", Integer.valueOf(wifiOn));
        deviceData.put("developmentSettingEnabled", Integer.valueOf(developmentSettingsEnabled));
        deviceData.put("wifiSleepPolicy", Integer.valueOf(wifiSleepPolicy));
        deviceData.put("wifiMaxDhcpRetryCount", Integer.valueOf(wifiMaxDhcpRetryCount));
        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        if (audioManager != null) {
            int streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int streamNotification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int streamVoiceCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int streamSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            int streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int streamDtmf = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
            deviceData.put("streamMusic", Integer.valueOf(streamMusic));
            deviceData.put("streamRing", Integer.valueOf(streamRing));
            deviceData.put("streamNotification", Integer.valueOf(streamNotification));
            deviceData.put("streamVoiceCall", Integer.valueOf(streamVoiceCall));
            deviceData.put("streamSystem", Integer.valueOf(streamSystem));
            deviceData.put("streamAlarm", Integer.valueOf(streamAlarm));
            deviceData.put("streamDtmf", Integer.valueOf(streamDtmf));
        }
        // System settings follow the same -1 default rule as the global ones above.
        float fontScale = Settings.System.getFloat(context.getContentResolver(), "font_scale", -1.0f);
        int screenBrightness = Settings.System.getInt(context.getContentResolver(), "screen_brightness", -1);
        int userRotation = Settings.System.getInt(context.getContentResolver(), "user_rotation", -1);
        int autoCaps = Settings.System.getInt(context.getContentResolver(), "auto_caps", -1);
        int autoPunctuate = Settings.System.getInt(context.getContentResolver(), "auto_punctuate", -1);
        int autoReplace = Settings.System.getInt(context.getContentResolver(), "auto_replace", -1);
        deviceData.put("fontScale", Float.valueOf(fontScale));
        deviceData.put("screenBrightness", Integer.valueOf(screenBrightness));
        deviceData.put("userRotation", Integer.valueOf(userRotation));
        deviceData.put("textAutoCaps", Integer.valueOf(autoCaps));
        deviceData.put("textAutoPunctuate", Integer.valueOf(autoPunctuate));
        deviceData.put("textAutoReplace", Integer.valueOf(autoReplace));
        int sdkInt = Build.VERSION.SDK_INT;
        PowerManager powerManager = (PowerManager) context.getSystemService("power");
        if (powerManager != null) {
            deviceData.put("isInteractive", Integer.valueOf(powerManager.isInteractive() ? 1 : 0));
            deviceData.put("isPowerSaveMode", Integer.valueOf(powerManager.isPowerSaveMode() ? 1 : 0));
            // The idle mode and battery optimisation checks need Android 6.0, so both keys appear
            // only from that level.
            if (sdkInt >= Build.VERSION_CODES.M) {
                boolean isDeviceIdleMode = powerManager.isDeviceIdleMode();
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    ignoringBatteryOptimizations = true;
                }
                deviceData.put("isDeviceIdleMode", Integer.valueOf(isDeviceIdleMode ? 1 : 0));
                deviceData.put("isIgnoringBatteryOptimizations", Integer.valueOf(ignoringBatteryOptimizations ? 1 : 0));
            }
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (notificationManager != null) {
            deviceData.put("areNotificationsEnabled", Integer.valueOf(notificationManager.areNotificationsEnabled() ? 1 : 0));
        }
        // putAll runs last, so a key present in both maps, such as GameCode, takes the changeable
        // map's value.
        deviceData.putAll(getChangeableDeviceData(context));
        return deviceData;
    }

    /**
     * Reads the field set inside a LogThread task, as the updates do, then hands the string to the
     * listener on the main thread; an empty string is replaced by "{}".
     */
    public void getElements(final CommonLog.ElementListener elementListener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String elementsString = CommonLogManager.this.getElementsString();
                if (TextUtils.isEmpty(elementsString)) {
                    elementsString = "{}";
                }
                CommonLogManager.this.notifyElements(elementListener, elementsString);
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * Returns "" until the first context send assigns a key.
     */
    public String getGameLogContextKey() {
        return this.gameLogContextKey;
    }

    public String getPlatformLogContextKey() {
        return this.platformLogContextKey;
    }

    @Override
    public synchronized void notifyElementPut(final Map<String, Object> map, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                try {
                    if (CommonLogManager.this.elements.has(key)) {
                        String current = CommonLogManager.this.elements.getString(key);
                        // A null value fails equals and is then put, which removes the field while
                        // still counting as a change.
                        String value = (String) map.get(key);
                        if (!current.equals(value)) {
                            CommonLogManager.this.elements.put(key, value);
                            changed = true;
                        }
                    } else {
                        String value = (String) map.get(key);
                        CommonLogManager.this.elements.put(key, value);
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (changed) {
                    CommonLogManager.this.notifyUpdated();
                    CommonLogManager.this.updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * Queues removal of the key and notifies only if the key was present, so removing an unknown
     * key does nothing.
     */
    public synchronized void notifyElementRemoved(Map<String, Object> map, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed;
                if (CommonLogManager.this.elements.has(key)) {
                    CommonLogManager.this.elements.remove(key);
                    changed = true;
                } else {
                    changed = false;
                }
                if (changed) {
                    CommonLogManager.this.notifyUpdated();
                    CommonLogManager.this.updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void notifyElementUpdated(final Map<String, Object> map, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                try {
                    if (CommonLogManager.this.elements.has(key)) {
                        String current = CommonLogManager.this.elements.getString(key);
                        String value = (String) map.get(key);
                        if (!current.equals(value)) {
                            CommonLogManager.this.elements.put(key, value);
                            changed = true;
                        }
                    } else {
                        String value = (String) map.get(key);
                        CommonLogManager.this.elements.put(key, value);
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (changed) {
                    CommonLogManager.this.notifyUpdated();
                    CommonLogManager.this.updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public synchronized void onConfigurationChanged(Configuration configuration) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                try {
                    // With "" as the default, a missing field differs from any non-empty locale
                    // and is then written.
                    String current = CommonLogManager.this.elements.optString("I_LanguageCD", "");
                    String locale = Locale.getDefault().toString();
                    if (!current.equals(locale)) {
                        CommonLogManager.this.elements.put("I_LanguageCD", locale);
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (changed) {
                    CommonLogManager.this.notifyUpdated();
                    CommonLogManager.this.updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onCreatedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The context may be null here; of the code below, only the device-data logs check
                // it for null.
                final Context context = ActivityManager2.getInstance().getContext();
                // Each field is put in its own try, so one failure does not stop the rest.
                try {
                    CommonLogManager.this.elements.put("I_CountryCD", SessionManager.getInstance().getCountryCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_OS", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_DeviceModel", SdkUtils.getDeviceModel());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_PID", SessionManager.getInstance().getPlayerId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_TimeZone", SdkUtils.getTimeZoneOffsetShort());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_LanguageCD", Locale.getDefault().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_SDKVersion", SdkConfig.getVersion());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The channel type goes back to the default; onSignedSession and update type 5
                    // compute the real list later.
                    CommonLogManager.this.elements.put("I_ChannelType", "100");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_ConnectIP", CommonLogManager.this.getConnectIp());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_TID", SessionManager.getInstance().getCachedDeviceKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_GameVersion", SdkUtils.getAppVersionName(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_Region", CommonLogManager.this.getRegion());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_UDID", CommonLogManager.this.getUdid(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_PlatformADID", CommonLogManager.this.getPlatformAdId(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_NMAppSetID", CommonLogManager.this.getAppSetId(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_JoinedCountryCode", CommonLogManager.this.getJoinedCountryCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_World", CommonLogManager.this.getWorld());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_City", CommonLogManager.this.getCity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_GameCode", SdkConfig.getClientId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    CommonLogManager.this.elements.put("I_NMMobileIP", CommonLogManager.this.getConnectIp());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The I_NMOAID and I_NMHMID fields are set only in the NChina region, and I_NMHMID
                // only when LogConfiguration.isMidEnabled() is true. A null HMID is stored as "".
                if (SdkConfig.getRegion() == SdkConfig.Region.NChina) {
                    try {
                        CommonLogManager.this.elements.put("I_NMOAID", SdkUtils.fetchHuaweiAdId(context, null));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (LogConfiguration.isMidEnabled()) {
                        try {
                            String hmid = SdkUtils.getHashedDeviceId(context);
                            if (hmid == null) {
                                hmid = "";
                            }
                            CommonLogManager.this.elements.put("I_NMHMID", hmid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Extra parameters come after the fields above, so a key they share overrides that
                // field; null values are skipped.
                for (String key : ExtraParams.getInstance().getKeys()) {
                    String value = ExtraParams.getInstance().getValue(key);
                    if (value != null) {
                        try {
                            CommonLogManager.this.elements.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Registers this instance with ExtraParams so that later parameter changes reach
                // its listener methods.
                ExtraParams.getInstance().addListener(CommonLogManager.this);
                // If the app-open log has already been sent, a zone-changed log goes out in its
                // place.
                AppOpenLogManager appOpenLogManager = AppOpenLogManager.instance;
                if (appOpenLogManager.isSentAppOpenLog()) {
                    appOpenLogManager.sendZoneChangedLog();
                } else {
                    appOpenLogManager.sendAppOpenLog();
                }
                if (context != null) {
                    // The full device data is queued with the arguments 7 and 1, while the
                    // repeating task below uses 7 and 2 with only the changeable subset.
                    TraceLog.getInstance().queueGameLog(7, 1, CommonLogManager.this.getDeviceData(context));
                }
                // Interval in seconds; with the default 300, the timer starts after 300000 ms and
                // ticks every 300000 ms.
                final long interval = CommonLogManager.this.getDeviceDataInterval();
                // The delay places the first repeating send one full interval after the full
                // device data above.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Restarts on finish so changeable device data keeps being sent every interval.
                        new CountDownTimer(Long.MAX_VALUE, interval * 1000) {
                            @Override
                            public void onFinish() {
                                start();
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // The context was captured when the session was created; if it was
                                // null, ticks still fire but send nothing.
                                if (context != null) {
                                    TraceLog.getInstance().queueGameLog(7, 2, CommonLogManager.this.getChangeableDeviceData(context));
                                }
                            }
                        }.start();
                    }
                }, interval * 1000);
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public synchronized void onInitializedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                try {
                    String current = CommonLogManager.this.elements.optString("I_PID", "");
                    String playerId = SessionManager.getInstance().getPlayerId();
                    if (!current.equals(playerId)) {
                        CommonLogManager.this.elements.put("I_PID", playerId);
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // With "100" as the default, a missing field is treated as already correct and
                    // is not written.
                    if (!CommonLogManager.this.elements.optString("I_ChannelType", "100").equals("100")) {
                        CommonLogManager.this.elements.put("I_ChannelType", "100");
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String current = CommonLogManager.this.elements.optString("I_World", "");
                    String world = CommonLogManager.this.getWorld();
                    if (!current.equals(world)) {
                        CommonLogManager.this.elements.put("I_World", world);
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (changed) {
                    CommonLogManager.this.notifyUpdated();
                    CommonLogManager.this.updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(runnable);
        if (isNewVersion(ActivityManager2.getInstance().getContext())) {
            ZalvovanLog.sendNewVersion("Log", "4.8.0.2.1", SdkConfig.getClientId());
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public synchronized void onResume() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed;
                try {
                    String current = CommonLogManager.this.elements.optString("I_TimeZone", "");
                    // Any textual difference from the stored offset counts as a change.
                    String timeZone = SdkUtils.getTimeZoneOffsetShort();
                    if (!current.equals(timeZone)) {
                        CommonLogManager.this.elements.put("I_TimeZone", timeZone);
                        changed = true;
                    } else {
                        changed = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    changed = false;
                }
                // Cleared before the timeout check, so only the first resume after a background
                // stop can renew the session.
                if (CommonLogManager.this.isInBackground) {
                    CommonLogManager.this.isInBackground = false;
                    if ((System.currentTimeMillis() / 1000) - CommonLogManager.this.backgroundTimeSeconds > CommonLogManager.this.getSessionIdTimeout()) {
                        // Uppercase form, unlike the lowercase context keys.
                        CommonLogManager.this.sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
                        try {
                            CommonLogManager.this.elements.put("I_NMSessionID", CommonLogManager.this.sessionId);
                            changed = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (changed) {
                    CommonLogManager.this.notifyUpdated();
                    CommonLogManager.this.updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onSignedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                try {
                    String current = CommonLogManager.this.elements.optString("I_Region", "");
                    String region = CommonLogManager.this.getRegion();
                    if (!current.equals(region)) {
                        CommonLogManager.this.elements.put("I_Region", region);
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String current = CommonLogManager.this.elements.optString("I_JoinedCountryCode", "");
                    String joinedCountryCode = CommonLogManager.this.getJoinedCountryCode();
                    if (!current.equals(joinedCountryCode)) {
                        CommonLogManager.this.elements.put("I_JoinedCountryCode", joinedCountryCode);
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String current = CommonLogManager.this.elements.optString("I_ChannelType", "100");
                    String channelType = CommonLogManager.this.getChannelType();
                    if (!current.equals(channelType)) {
                        CommonLogManager.this.elements.put("I_ChannelType", channelType);
                        changed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // On the first sign-in, updateLogContext still sees a state of 0 and skips, so the
                // block below covers that case without sending twice.
                if (changed) {
                    CommonLogManager.this.notifyUpdated();
                    CommonLogManager.this.updateLogContext();
                }
                if (LogManager.getInstance().getGameLogState() == 0 || LogManager.getInstance().getPlatformLogState() == 0) {
                    boolean isDietGameLog = LogConfiguration.isDietGameLog();
                    boolean isDietPlatformLog = LogConfiguration.isDietPlatformLog();
                    // The states are set to 1 even when neither diet flag is set; in that case
                    // nothing is sent, but later updates are no longer blocked.
                    LogManager.getInstance().changeGameLogState(1);
                    LogManager.getInstance().changePlatformLogState(1);
                    LogManager.getInstance().startReprocessLog();
                    if (isDietGameLog || isDietPlatformLog) {
                        CommonLogManager.this.sendLogContext(isDietGameLog, isDietPlatformLog);
                    }
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public void onStop() {
        Context context = ActivityManager2.getInstance().getContext();
        // Only one task is requested, which is enough to see whether another package is in front.
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
        if (runningTasks != null && runningTasks.size() != 0) {
            if (runningTasks.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                return;
            }
            this.isInBackground = true;
            this.backgroundTimeSeconds = System.currentTimeMillis() / 1000;
            return;
        }
        Logger2.logDebug(TAG, "onStop. taskInfo is null or empty");
    }

    @Override
    public synchronized void onUpdatedSession(final int updateType) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed;
                if (updateType != 1 && updateType != 2) {
                    if (updateType != 3 && updateType != 4) {
                        changed = false;
                        if (updateType == 5) {
                            try {
                                // The default "100" matches what getChannelType returns when no
                                // channel has an id, so in that case nothing is written.
                                String current = CommonLogManager.this.elements.optString("I_ChannelType", "100");
                                String channelType = CommonLogManager.this.getChannelType();
                                if (!current.equals(channelType)) {
                                    CommonLogManager.this.elements.put("I_ChannelType", channelType);
                                    changed = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        changed = false;
                        try {
                            String current = CommonLogManager.this.elements.optString("I_Region", "");
                            String region = CommonLogManager.this.getRegion();
                            if (!current.equals(region)) {
                                CommonLogManager.this.elements.put("I_Region", region);
                                changed = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String current = CommonLogManager.this.elements.optString("I_JoinedCountryCode", "");
                            String joinedCountryCode = CommonLogManager.this.getJoinedCountryCode();
                            if (!current.equals(joinedCountryCode)) {
                                CommonLogManager.this.elements.put("I_JoinedCountryCode", joinedCountryCode);
                                changed = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String current = CommonLogManager.this.elements.optString("I_ChannelType", "100");
                            String channelType = CommonLogManager.this.getChannelType();
                            if (!current.equals(channelType)) {
                                CommonLogManager.this.elements.put("I_ChannelType", channelType);
                                changed = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String current = CommonLogManager.this.elements.optString("I_PID", "");
                            String playerId = SessionManager.getInstance().getPlayerId();
                            if (!current.equals(playerId)) {
                                CommonLogManager.this.elements.put("I_PID", playerId);
                                changed = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    changed = false;
                    try {
                        String current = CommonLogManager.this.elements.optString("I_World", "");
                        String world = CommonLogManager.this.getWorld();
                        if (!current.equals(world)) {
                            CommonLogManager.this.elements.put("I_World", world);
                            changed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (changed) {
                    CommonLogManager.this.notifyUpdated();
                    CommonLogManager.this.updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * Replaces any earlier listener; null stops notifications, since notifyUpdated checks for null
     * when its task runs.
     */
    public void setCommonLogEventListener(CommonLog.CommonLogEventListener commonLogEventListener) {
        this.eventListener = commonLogEventListener;
    }

    /**
     * Builds the first field set in this order: placeholders or session values depending on the
     * context, then device and SDK fields, then extra parameters, then I_NMMarket. It also draws
     * the first session id and clears both context keys to "".
     */
    private CommonLogManager() {
        Log.i(TAG, "[Plug-in Version] Log : 4.8.0.2.1");
        this.elements = new JSONObject();
        Context context = ActivityManager2.getInstance().getContext();
        this.sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        // Registration comes after elements is created, because the listener writes into it.
        AuthStore.INSTANCE.addListener(this.playerIdChangeListener);
        this.gameLogContextKey = "";
        this.platformLogContextKey = "";
        // Without a context, the context-dependent fields get "" so the keys exist with string
        // values until a session callback refills them.
        if (context == null) {
            try {
                this.elements.put("I_CountryCD", "");
                this.elements.put("I_PID", "");
                this.elements.put("I_TID", "");
                this.elements.put("I_GameVersion", "");
                this.elements.put("I_UDID", "");
                this.elements.put("I_PlatformADID", "");
                this.elements.put("I_NMAppSetID", "");
                this.elements.put("I_City", "");
                this.elements.put("I_World", "");
                this.elements.put("I_Region", "");
                this.elements.put("I_JoinedCountryCode", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                this.elements.put("I_CountryCD", SessionManager.getInstance().getCountryCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_PID", SessionManager.getInstance().getPlayerId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_TID", SessionManager.getInstance().getCachedDeviceKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_GameVersion", SdkUtils.getAppVersionName(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_UDID", getUdid(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // As with the other ad id call, this may be "" now and be filled in later on
                // LogThread.
                this.elements.put("I_PlatformADID", getPlatformAdId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_NMAppSetID", getAppSetId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_City", getCity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_World", getWorld());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_Region", getRegion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.elements.put("I_JoinedCountryCode", getJoinedCountryCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            this.elements.put("I_OS", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_DeviceModel", SdkUtils.getDeviceModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_TimeZone", SdkUtils.getTimeZoneOffsetShort());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_LanguageCD", Locale.getDefault().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_SDKVersion", SdkConfig.getVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_ChannelType", "100");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_ConnectIP", getConnectIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_GameCode", SdkConfig.getClientId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The session id drawn above is published here; onResume later replaces the field and
            // the member together.
            this.elements.put("I_NMSessionID", this.sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_NMMobileIP", getConnectIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Only the first letter of manufacturer and model is capitalised; I_DeviceModel above
            // comes from SdkUtils instead.
            this.elements.put("I_NMManufacturer", capitalize(Build.MANUFACTURER));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.elements.put("I_NMModel", capitalize(Build.MODEL));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Extra parameters override earlier fields with the same key; null values are skipped.
        for (String key : ExtraParams.getInstance().getKeys()) {
            String value = ExtraParams.getInstance().getValue(key);
            if (value != null) {
                try {
                    this.elements.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Written only when non-empty and not already set, so an I_NMMarket supplied through extra
        // parameters takes precedence.
        String market = SdkConfig.getDeviceId();
        if (!TextUtils.isEmpty(market) && !this.elements.has("I_NMMarket")) {
            try {
                this.elements.put("I_NMMarket", market);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holder idiom: the JVM initialises this class, and so creates the instance, on first access
     * from getInstance, and class initialisation is thread-safe.
     */
    private static class CommonLogHolder {
        static final CommonLogManager INSTANCE = new CommonLogManager();
    }
}
