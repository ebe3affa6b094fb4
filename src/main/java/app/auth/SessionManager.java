package app.auth;

import android.content.Context;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adid.SdkUtils;
import app.constants.PlatformDetails;
import app.device.DeviceInfo;
import com.zalvovan.log.RequiredLog;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.logger.Logger;
import com.zalvovan.uiview.WebViewPlugin;
import com.zalvovan.uiview.contents.Contents;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import zalvovan.auth.AuthStore;
import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;
import zalvovan.session.Session;

/**
 * The session: drives AuthState (NONE → INITIALIZING → INITIALIZED → SIGNIN_COMPLETE), fetches the
 * platform constants, signs the device in as a guest player and answers the session values that the
 * other modules read. Values live in AuthStore and PlatformDetails; this class keeps only the state,
 * the tasks that wait for the constants and the session listeners.
 */
public class SessionManager {
    private static final String TAG = "o3.k";
    private static final int RECEIVER_ID_WEBVIEW = 1;
    private static final int RECEIVER_ID_COMMON_LOG = 2;
    private static final int RECEIVER_ID_REQUIRED_LOG = 3;

    private volatile AuthState state = AuthState.NONE;
    private final List<Runnable> pendingTasks = Collections.synchronizedList(new ArrayList<Runnable>());
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private boolean modulesRegistered = false;
    private boolean sessionCreated = false;

    private SessionManager() {}

    private static class InstanceHolder {
        static final SessionManager INSTANCE = new SessionManager();
    }

    public static SessionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // region modules
    /**
     * The one place where the program joins its modules to the SDK core. Session.initSdk runs it
     * once, before the channel configuration is checked:
     * channel plugins with ChannelManager.registerChannel, kits with TransferRegistry.addTransfer,
     * lifecycle receivers with ReceiverRegistry.register, deep link handlers (by uri host) with
     * DeepLinkRouter.registerHandler, and session listeners with addSessionListener.
     */
    public synchronized void registerModules() {
        if (modulesRegistered) {
            return;
        }
        modulesRegistered = true;

        // sign-in channels, by their getName()
        ChannelManager channelManager = ChannelManager.getInstance();
        channelManager.registerChannel(com.zalvovan.facebook.FacebookImpl.getInstance());
        channelManager.registerChannel(com.zalvovan.googlesignin.GoogleSignInImpl.getInstance());
        channelManager.registerChannel(com.zalvovan.twitter.TwitterImpl.getInstance());
        channelManager.registerChannel(com.zalvovan.signinwithapple.SignInWithAppleImpl.getInstance());

        // web views: lifecycle receiver, session listener, and handler of the kit deep links
        // (nm<gameCode>://<contents name>/...)
        WebViewPlugin webViewPlugin = WebViewPlugin.getInstance();
        ReceiverRegistry.getInstance().register(RECEIVER_ID_WEBVIEW, 0, webViewPlugin);
        addSessionListener(webViewPlugin);
        for (Contents.Global contents : Contents.Companion.getGLOBALS().values()) {
            DeepLinkRouter.getInstance().registerHandler(contents.getContentsName(), webViewPlugin::onDeepLink);
        }

        // logs: the "Log" kit takes TraceLog's messages; the common log fields follow the session
        // and the lifecycle; the fallback LogManager resends its stored logs every minute (the
        // monitoring logger starts when the constants arrive: initMonitoringLogger)
        TransferRegistry.getInstance().addTransfer(com.zalvovan.log.impl.LogManager.getInstance());
        ReceiverRegistry.getInstance().register(RECEIVER_ID_COMMON_LOG, 0, CommonLogManager.getInstance());
        addSessionListener(CommonLogManager.getInstance());
        ReceiverRegistry.getInstance().register(RECEIVER_ID_REQUIRED_LOG, 0, RequiredLog.getInstance());
        addSessionListener(RequiredLog.getInstance());
        com.zalvovan.log.LogManager.getInstance().makeLogTimer();
    }

    /**
     * Points the monitoring logger (com.zalvovan.logger.Logger) at the upload URL and key of the
     * constants "monitoringLogUrl" and "monitoringLogAuthenticate"; without a URL it stays local.
     */
    private void initMonitoringLogger() {
        Context context = context();
        String url = getConstant("monitoringLogUrl");
        if (context == null || TextUtils.isEmpty(url)) {
            Logger2.logWarning(TAG, "monitoring log url is not set");
            return;
        }
        try {
            Logger.init(context, new URL(url));
        } catch (MalformedURLException e) {
            Logger2.logWarning(TAG, "monitoring log url is not valid : " + url);
            return;
        }
        Logger.setAuthenticateValue(getConstant("monitoringLogAuthenticate"));
    }

    public void addSessionListener(SessionListener listener) {
        if (listener != null && !sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }
    // endregion

    // region state
    public AuthState getState() {
        return state;
    }

    /**
     * Runnables that wait for the constants. They run once, on the thread that delivers the
     * constants, as soon as the session is initialized.
     */
    public List<Runnable> getPendingTasks() {
        return pendingTasks;
    }

    /**
     * Starts the session: initializes the channel plugins and fetches the constants.
     */
    public void initialize(Session.ResultCallback callback) {
        ChannelManager.getInstance().initializeAll();
        fetchConstants(callback);
    }

    /**
     * Fetches the constants for the configured game, zone and version. Cached constants answer at
     * once and the server's answer only refreshes them; otherwise the callback waits for the
     * server. Success makes the session INITIALIZED, failure leaves it at NONE.
     */
    public void fetchConstants(final Session.ResultCallback callback) {
        Context context = ActivityManager2.getInstance().getApplicationContext();
        if (context == null) {
            deliver(callback, new ChannelResult(196610, -100003, "Context is null. call createSession"));
            return;
        }

        state = AuthState.INITIALIZING;
        PlatformDetails.Configuration configuration = new PlatformDetails.Configuration(
                SdkConfig.getClientId(), SdkConfig.getLanguage(), SdkConfig.getShortVersion(), SdkConfig.getRegion());
        PlatformDetails.INSTANCE.initialize(context, configuration, new PlatformDetails.ConfigListener() {
            @Override
            public void onInitialized(ChannelResult result) {
                onConstantsLoaded(result, callback);
            }

            @Override
            public void onUpdated(ChannelResult result) {
                Logger2.logDebug(TAG, "constants updated : " + result);
            }
        });
    }

    private void onConstantsLoaded(ChannelResult result, Session.ResultCallback callback) {
        if (!result.isSuccess()) {
            state = AuthState.NONE;
            deliver(callback, result);
            return;
        }

        if (state.compareStage(AuthState.INITIALIZED) < 0) {
            state = AuthState.INITIALIZED;
        }
        initMonitoringLogger();
        for (SessionListener listener : sessionListeners) {
            listener.onInitializedSession();
        }
        boolean created;
        synchronized (this) {
            created = !sessionCreated;
            sessionCreated = true;
        }
        if (created) {
            for (SessionListener listener : sessionListeners) {
                listener.onCreatedSession();
            }
        }

        List<Runnable> tasks;
        synchronized (pendingTasks) {
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }

        deliver(callback, result);
    }

    private static void deliver(Session.ResultCallback callback, ChannelResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
    // endregion

    // region sign-in
    /**
     * Signs this device in as a guest player: the stored player id and device key (new ones on
     * the first sign-in), the ad id, then an access token from the auth server. The token and the
     * player's values go to AuthStore, the session becomes SIGNIN_COMPLETE and the channels whose
     * ids the server knows sign in automatically. With newPlayer, new ids are made first.
     */
    public void signIn(final Session.SignInCallback callback, boolean newPlayer) {
        if (state.compareStage(AuthState.INITIALIZED) < 0) {
            deliverSignIn(callback, new ChannelResult(196609, -101001, "Session is not initialized. call createSession"));
            return;
        }

        final Context context = ActivityManager2.getInstance().getApplicationContext();
        if (newPlayer) {
            regenerateIds();
        }

        String storedPlayerID = AuthStore.INSTANCE.getPlayerID(context);
        String storedDeviceKey = AuthStore.INSTANCE.getDeviceKey(context);
        final String playerID = TextUtils.isEmpty(storedPlayerID) ? newId() : storedPlayerID;
        final String deviceKey = TextUtils.isEmpty(storedDeviceKey) ? newId() : storedDeviceKey;

        final Function2<ChannelResult, JSONObject, Unit> onResponse = new Function2<ChannelResult, JSONObject, Unit>() {
            @Override
            public Unit invoke(ChannelResult channelResult, JSONObject jsonObject) {
                onAccessToken(context, playerID, deviceKey, channelResult, jsonObject, callback);
                return Unit.INSTANCE;
            }
        };

        SdkUtils.fetchAdId(context, new SdkUtils.IdCallback() {
            @Override
            public void onReceived(String adId) {
                PlayerAuthApi.instance.getAccessToken(PlatformDetails.INSTANCE.getBaseUrl(), playerID, deviceKey,
                        SdkConfig.getClientId(), SdkUtils.getAndroidId(context), DeviceInfo.getCountryCode(context), adId, onResponse);
            }
        });
    }

    private void onAccessToken(Context context, String playerID, String deviceKey, ChannelResult channelResult,
                               JSONObject jsonObject, Session.SignInCallback callback) {
        final String path = " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)";
        // As in ChannelManager: transport failures end here, and 65538 lets the body's errorCode
        // decide.
        if (!channelResult.isSuccess() && channelResult.getCode() != 65538) {
            deliverSignIn(callback, new ChannelResult(channelResult.getCode(), channelResult.getDetailCode(),
                    channelResult.getCodeName() + " : " + channelResult.getMessage() + path));
            return;
        }

        int errorCode = jsonObject.optInt("errorCode", -1);
        if (errorCode == -1) {
            deliverSignIn(callback, new ChannelResult(65538, channelResult.getDetailCode(),
                    channelResult.getCodeName() + " : " + channelResult.getMessage() + path));
            return;
        }
        if (errorCode != 0) {
            deliverSignIn(callback, new ChannelResult(65538, errorCode, "Contoso Auth Server errorCode : " + errorCode
                    + ", errorMessage : " + jsonObject.optString("errorMessage") + path));
            return;
        }

        try {
            JSONObject resultData = jsonObject.getJSONObject("resultData");
            JSONObject player = resultData.getJSONObject("player");
            String accessToken = resultData.getString("accessToken");
            JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

            Map<String, Object> values = new HashMap<>();
            values.put("playerID", playerID);
            values.put("deviceKey", deviceKey);
            values.put("gameToken", accessToken);
            values.put("region", player.optString("gameRegion"));
            values.put("joinedCountryCode", player.optString("joinedCountryCode"));
            values.put("connectedChannelsByAuthServer", extractKeyFields(player));
            values.put("cipherKeyList", cipherKeyList);
            AuthStore.INSTANCE.saveValues(context, values);

            onSessionSigned();
            ChannelManager.getInstance().autoSignIn(player);
            deliverSignIn(callback, new ChannelResult(0, "Success"));
        } catch (JSONException e) {
            deliverSignIn(callback, new ChannelResult(196613, -101004, e.getMessage() + path));
        }
    }

    private static void deliverSignIn(Session.SignInCallback callback, ChannelResult result) {
        if (callback != null) {
            callback.onSignIn(result);
        }
    }

    /**
     * 32 upper-case hex digits, the form of the player ids and device keys.
     */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Starts over as a new guest: new player id and device key, no game token, channels or world;
     * the channels sign out. A signed-in session goes back to INITIALIZED until the next signIn.
     */
    public void regenerateIds() {
        Context context = ActivityManager2.getInstance().getApplicationContext();
        if (context == null) {
            Logger2.logError(TAG, "regenerateIds. context is null");
            return;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("playerID", newId());
        values.put("deviceKey", newId());
        values.put("gameToken", null);
        values.put("region", null);
        values.put("joinedCountryCode", null);
        values.put("worldID", null);
        values.put("connectedChannelsByAuthServer", null);
        values.put("cipherKeyList", null);
        AuthStore.INSTANCE.saveValues(context, values);
        ChannelManager.getInstance().signOutAll();
        if (state == AuthState.SIGNIN_COMPLETE) {
            state = AuthState.INITIALIZED;
        }
    }

    /**
     * Marks the session signed in and tells the session listeners.
     */
    public void onSessionSigned() {
        state = AuthState.SIGNIN_COMPLETE;
        for (SessionListener listener : sessionListeners) {
            listener.onSignedSession();
        }
    }

    /**
     * Tells the session listeners what changed: 1, 2 world; 3 new player with a channel; 4 an
     * existing player loaded; 5 a channel connected.
     */
    public void onSessionUpdated(int sessionStatus) {
        for (SessionListener listener : sessionListeners) {
            listener.onUpdatedSession(sessionStatus);
        }
    }

    /**
     * Records a value of the session's player; the channel ids go to the connected channels (keys
     * such as "facebookKey").
     */
    public void saveCustomValue(String key, String value) {
        Context context = ActivityManager2.getInstance().getApplicationContext();
        if (context == null || key == null || value == null) {
            return;
        }
        AuthStore.INSTANCE.saveConnectedChannel(context, key, value);
    }

    /**
     * The string fields of a player record whose name contains "Key": the ids of the channels
     * connected to that player, e.g. {"googleIdKey": "1234"}.
     */
    public Map<String, String> extractKeyFields(JSONObject player) {
        Map<String, String> fields = new HashMap<>();
        if (player == null) {
            return fields;
        }
        Iterator<String> keys = player.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = player.opt(key);
            if (key.contains("Key") && value instanceof String) {
                fields.put(key, (String) value);
            }
        }
        return fields;
    }
    // endregion

    // region values
    private static Context context() {
        return ActivityManager2.getInstance().getApplicationContext();
    }

    public String getConstant(String key) {
        return PlatformDetails.INSTANCE.getConstant(key);
    }

    public String getPlayerId() {
        Context context = context();
        return context != null ? AuthStore.INSTANCE.getPlayerID(context) : null;
    }

    public String getGameToken() {
        Context context = context();
        return context != null ? AuthStore.INSTANCE.getGameToken(context) : null;
    }

    public String getDeviceKey() {
        Context context = context();
        return context != null ? AuthStore.INSTANCE.getDeviceKey(context) : null;
    }

    /**
     * The device key, as the logs send it (I_TID).
     */
    public String getCachedDeviceKey() {
        return getDeviceKey();
    }

    public String getRegion() {
        Context context = context();
        return context != null ? AuthStore.INSTANCE.getRegion(context) : null;
    }

    public String getWorld() {
        Context context = context();
        return context != null ? AuthStore.INSTANCE.getWorldID(context) : null;
    }

    public String getJoinedCountryCode() {
        Context context = context();
        return context != null ? AuthStore.INSTANCE.getJoinedCountryCode(context) : null;
    }

    public String getCountryCode() {
        Context context = context();
        return context != null ? PlatformDetails.INSTANCE.getCountryCode(context) : null;
    }

    public String getCity() {
        Context context = context();
        return context != null ? PlatformDetails.INSTANCE.getCity(context) : null;
    }

    /**
     * The client ip the platform saw.
     */
    public String getClientIp() {
        Context context = context();
        return context != null ? PlatformDetails.INSTANCE.getClientIp(context) : null;
    }
    // endregion

    // region params
    /**
     * The channels connected to the player by the auth server, e.g. {"facebookKey": "1234"}.
     */
    public Map<String, String> getAllParams() {
        Context context = context();
        Map<String, String> channels = context != null ? AuthStore.INSTANCE.getConnectedChannels(context) : null;
        return channels != null ? channels : new HashMap<String, String>();
    }

    /**
     * getAllParams as a JSON object string.
     */
    public String getExtraJson() {
        return new JSONObject(getAllParams()).toString();
    }

    /**
     * The session values that go with each request as headers.
     */
    public Map<String, String> getLogParams() {
        Map<String, String> params = new HashMap<>();
        params.put("GameCode", SdkConfig.getClientId());
        params.put("PlayerID", getPlayerId());
        params.put("DeviceKey", getDeviceKey());
        return params;
    }

    /**
     * The session values the web pages read from cookies.
     */
    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new HashMap<>();
        cookies.put("NMGameCode", SdkConfig.getClientId());
        cookies.put("NMMarketType", SdkConfig.getDeviceId());
        cookies.put("NMPlayerID", getPlayerId());
        cookies.put("NMGameToken", getGameToken());
        cookies.put("NMDeviceKey", getDeviceKey());
        cookies.put("NMRegion", getRegion());
        cookies.put("NMWorld", getWorld());
        cookies.put("NMCountryCode", getCountryCode());
        cookies.put("NMJoinedCountryCode", getJoinedCountryCode());
        return cookies;
    }

    public Map<String, String> getCookieForPromotionView() {
        return getCommonCookies();
    }
    // endregion
}
