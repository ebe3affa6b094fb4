/*
 * Coordinates sign-in, connection and sign-out across a name-keyed registry of ChannelPlugin
 * objects, held in one process-wide instance. requestChannelKey asks the key API which player owns
 * a channel ID. It then binds the channel to the current player through setChannelAndConnect, or
 * returns options that the app passes back through selectChannel. Those options lead to
 * loadExistingPlayer or createNewPlayerChannel, which fetch an access token from the auth API,
 * persist player fields in AuthStore, sign out the other channels and update SessionManager.
 * Results reach callers through the notify helpers, which post to the current Activity's UI thread
 * when an Activity exists and call the callback directly otherwise. connectToChannel shares two
 * volatile fields with those helpers to reject rapid repeat calls.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalvovan.log.ZalvovanLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import zalvovan.auth.AuthStore;
import app.account.ChannelKeyApi;
import app.adid.SdkUtils;
import app.adid.ThreadPoolManager;
import app.channel.ChannelPlugin;
import app.constants.PlatformDetails;
import app.device.ChannelIdProvider;
import app.device.DeviceInfo;
import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;
import zalvovan.session.Session;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Channel로 로그인 및 로그아웃을 관리
 * </p>
 *
 */
public class ChannelManager {

    /**
     * Log tag passed to every Logger2 call in this class.
     */
    static final String TAG = "o3.d";

    /**
     * Written only by setChannelSignInListener; notifyChannelSignIn copies it into a local once,
     * so a concurrent clear between its null check and the posted call cannot turn the call into a
     * null dereference.
     */
    private volatile Session.ChannelSignInCallback channelSignInListener;
    /**
     * Millisecond time of the last connectToChannel call that passed the duplicate check; the
     * plugin's signIn callback sets it back to 0, which closes the one-second window early.
     */
    private volatile long lastConnectTime = 0;
    /**
     * Set by connectToChannel before the plugin signs in and cleared by notifyConnect;
     * connectToChannel rejects a call only while this is true and under a second has passed since
     * lastConnectTime.
     */
    private volatile boolean connectInProgress = false;
    /**
     * Plain HashMap keyed by ChannelPlugin.getName(), filled by registerChannel; registering a
     * second plugin under the same name replaces the first, and every loop here walks its key set.
     */
    Map<String, ChannelPlugin> channelMap;

    /**
     * Delivers an auto sign-in result to the stored listener and drops it when none is set. The
     * listener runs on the current Activity's UI thread when one exists, otherwise synchronously
     * on the calling thread.
     */
    private void notifyChannelSignIn(final ChannelResult result, final String channel) {
        Logger2.logDebug(TAG, "responseChannelSignInConnnected" + result + ", channel : " + channel);
        Activity activity = ActivityManager2.getInstance().getActivity();
        final Session.ChannelSignInCallback listener = channelSignInListener;
        if (listener != null) {
            if (activity == null) {
                listener.onChannelSignIn(result, channel);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChannelSignIn(result, channel);
                    }
                });
            }
        }
    }

    /**
     * Ends a connect flow after a plugin or server has answered; passing true always clears
     * connectInProgress, so the next connectToChannel call is not rejected by the duplicate
     * window.
     */
    final void notifyConnect(final String channelCode, final String channelID, Session.ConnectCallback callback, final ChannelResult result, final List<Session.ChannelConnectOption> list) {
        dispatchConnect(channelCode, channelID, callback, result, list, true);
    }

    /**
     * The flag reset and the success log both happen before the callback check, so they take
     * effect even with no listener. connectToChannel passes false for its early rejections, so a
     * rejected second call does not clear the flag that belongs to a connect still in flight.
     */
    private void dispatchConnect(final String channelCode, final String channelID, Session.ConnectCallback callback, final ChannelResult result, final List<Session.ChannelConnectOption> list, boolean resetConnectInProgress) {
        if (resetConnectInProgress) {
            this.connectInProgress = false;
        }

        final Activity activity = ActivityManager2.getInstance().getActivity();

        if (result.isSuccess()) {
            ZalvovanLog.connectToChannel(channelCode, channelID);
        }

        if (callback == null) {
            Logger2.logVerbose(TAG, "responseOnConnect. listener is null");
            return;
        }

        // Without an Activity the callback runs synchronously on whatever thread delivered the
        // result, after a warning is logged.
        if (activity == null) {
            Logger2.logWarning(TAG, "responseOnConnect. activity is null");
            callback.onConnect(result, list);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onConnect(result, list);
                }
            });
        }
    }

    /**
     * Same delivery rule as the connect path, with no flag reset and no logging of the disconnect
     * itself.
     */
    private void notifyDisconnect(Session.DisconnectCallback callback, final ChannelResult result) {
        final Activity activity = ActivityManager2.getInstance().getActivity();

        if (callback == null) {
            Logger2.logVerbose(TAG, "responseOnDisconenct. listener is null");
            return;
        }

        if (activity == null) {
            Logger2.logWarning(TAG, "responseOnDisconenct. activity is null");
            callback.onChannelDisconnected(result);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onChannelDisconnected(result);
                }
            });
        }
    }

    /**
     * Completes every selectChannel, loadExistingPlayer and createNewPlayerChannel flow; a null
     * callback ends here silently, and otherwise the same UI-thread rule as the connect path
     * applies.
     */
    final void notifySelect(String channel, Session.ChannelOptionCallback callback, final ChannelResult result) {
        final Activity activity = ActivityManager2.getInstance().getActivity();

        if (callback == null) {
            Logger2.logVerbose(TAG, "responseOnSelect. listener is null");
            return;
        }

        if (activity == null) {
            Logger2.logWarning(TAG, "responseOnSelect. activity is null");
            callback.onOptionSelected(result);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onOptionSelected(result);
                }
            });
        }
    }

    /**
     * Binds channelName to playerID through the plugin, passing playerID as both the previous and
     * the target player. The name must be registered, because the looked-up plugin is used
     * directly. On success it reads the plugin code and the channel ID from ChannelIdProvider. On
     * failure code and ID stay null. Every outcome ends in notifyConnect, which clears
     * connectInProgress.
     */
    final void setChannelAndConnect(final String channelName, final String playerID, final String gameToken, Session.ConnectCallback callback) {
        final ChannelPlugin channel = channelMap.get(channelName);
        channel.setChannel(playerID, playerID, gameToken, new Session.ConnectCallback() {
            @Override
            public void onConnect(ChannelResult result, List<Session.ChannelConnectOption> list) {
                String channelId = null;
                String code = null;

                if (result.isSuccess()) {
                    Context appContext = ActivityManager2.getInstance().getApplicationContext();
                    code = channel.getCode();
                    channelId = ChannelIdProvider.getChannelId(appContext, channelName);
                    // Only when the target is the session's current player are the channel ID
                    // saved under the plugin's ID key and session update 5 fired; for any other
                    // playerID the caller does its own persisting.
                    if (playerID.equals(SessionManager.getInstance().getPlayerId())) {
                        String channelIdKey = channel.getIdKey();
                        SessionManager.getInstance().saveCustomValue(channelIdKey, channelId);
                        SessionManager.getInstance().onSessionUpdated(5);
                    }
                }

                notifyConnect(code, channelId, callback, result, list);
            }
        });

    }

    /**
     * Creates a player whose identifiers are generated locally: each UUID loses its hyphens and is
     * upper-cased, so 123e4567-e89b-12d3-a456-426614174000 becomes
     * 123E4567E89B12D3A456426614174000. The steps are to fetch the advertising ID, request an
     * access token for the new player and device key, bind the channel through
     * setChannelAndConnect, and only after a successful bind persist the player. Every outcome
     * reaches the callback through notifySelect.
     */
    final void createNewPlayerChannel(final String channelName, Session.ChannelConnectOption option, final Session.ChannelOptionCallback callback) {
        final String playerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        // The device key is generated here, not read from DeviceInfo as loadExistingPlayer does,
        // and on success it is saved alongside the new player.
        final String deviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        StringBuffer sbLog = new StringBuffer();
        sbLog.append("newPlayerID : ").append(playerID);
        Logger2.logDebug(TAG, sbLog.toString());

        // Runs when PlayerAuthApi answers. A failed transport result is forwarded with the
        // endpoint path appended, unless its code is 65538; that code falls through so that the
        // body's errorCode decides the outcome.
        final Function2<ChannelResult, JSONObject, Unit> onResponse = new Function2<ChannelResult, JSONObject, Unit>() {
            @Override
            public Unit invoke(ChannelResult channelResult, JSONObject jsonObject) {
                if (!channelResult.isSuccess() && channelResult.getCode() != 65538) {
                    ChannelResult result = new ChannelResult(channelResult.getCode(), channelResult.getDetailCode(), channelResult.getCodeName() + " : " + channelResult.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                    notifySelect(channelName, callback, result);
                    return null;
                }

                // errorCode defaults to -1 when absent, so a body without it counts as failure.
                // For -1 the transport detail code is kept; any other nonzero value carries the
                // server's code and message. Both are reported under code 65538.
                int errorCode = jsonObject.optInt("errorCode", -1);
                String errorMessage = jsonObject.optString("errorMessage");
                ChannelResult result;

                if (errorCode != 0) {
                    if (errorCode == -1) {
                        result = new ChannelResult(65538, channelResult.getDetailCode(), channelResult.getCodeName() + " : " + channelResult.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                    } else {
                        result = new ChannelResult(65538, errorCode, "Contoso auth server is fail errorCode : " + errorCode + " ,errorMessage : " + errorMessage);
                    }
                    notifySelect(channelName, callback, result);
                    return null;
                }

                // A missing resultData, player or accessToken throws JSONException, reported below
                // as 196613/-103004. gameRegion and joinedCountryCode fall back to an empty
                // string, and cipherKeyList falls back to null.
                try {
                    JSONObject resultData = jsonObject.getJSONObject("resultData");

                    final JSONObject player = resultData.getJSONObject("player");

                    final String accessToken = resultData.getString("accessToken");
                    final String gameRegion = player.optString("gameRegion");
                    final String joinedCountryCode = player.optString("joinedCountryCode");
                    final JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

                    // The channel is bound before anything is stored, so a failed bind leaves the
                    // saved player untouched and only the failure result reaches the callback.
                    setChannelAndConnect(channelName, playerID, accessToken, new Session.ConnectCallback() {
                        @Override
                        public void onConnect(ChannelResult result, List<Session.ChannelConnectOption> list) {
                            if (result.isSuccess()) {
                                Context appContext = ActivityManager2.getInstance().getApplicationContext();
                                Map<String, Object> values = new HashMap<>();
                                values.put("playerID", playerID);
                                values.put("deviceKey", deviceKey);
                                values.put("gameToken", accessToken);
                                values.put("region", gameRegion);
                                values.put("joinedCountryCode", joinedCountryCode);
                                values.put("connectedChannelsByAuthServer", SessionManager.getInstance().extractKeyFields(player));
                                values.put("cipherKeyList", cipherKeyList);
                                values.put("worldID", null); // clear the stored world ID
                                // Persisting the player fields needs an application context; with
                                // none, these values are not written.
                                if (appContext != null) {
                                    AuthStore.INSTANCE.saveValues(appContext, values);
                                }

                                ChannelPlugin channel = channelMap.get(channelName);
                                // Records the channel ID under the plugin's ID key in the
                                // connected-channel map, the same map requestChannelKey reads
                                // through loadChannelValue to decide whether this channel is
                                // already linked.
                                AuthStore.INSTANCE.saveConnectedChannel(appContext, channel.getIdKey(), ChannelIdProvider.getChannelId(appContext, channelName));
                                // Leaves only this channel signed in once it has been bound to the
                                // new player.
                                signOutOthers(channelName);

                                // Sign-in logging runs on the shared thread pool, so this callback
                                // does not wait for it.
                                ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ZalvovanLog.signIn(ActivityManager2.getInstance().getApplicationContext());
                                    }
                                });
                                // The new-player path fires session update 3; loadExistingPlayer
                                // fires 4, and setChannelAndConnect fires 5 for the current
                                // player.
                                SessionManager.getInstance().onSessionUpdated(3);

                                ZalvovanLog.connectToChannel(channel.getCode(), ChannelIdProvider.getChannelId(appContext, channelName));
                            }
                            // Reached on both success and failure of the bind, so the caller
                            // always receives exactly one result from this branch.
                            notifySelect(channelName, callback, result);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = new ChannelResult(196613, -103004, e.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                    notifySelect(channelName, callback, result);
                }

                return null;
            }
        };

        // The advertising ID is fetched asynchronously first, so the token request starts only
        // inside its callback, and onResponse runs later still when the API answers.
        final Context appContext = ActivityManager2.getInstance().getApplicationContext();
        SdkUtils.fetchAdId(appContext, new SdkUtils.IdCallback() {
            @Override
            public void onReceived(String adid) {
                PlayerAuthApi.instance.getAccessToken(PlatformDetails.INSTANCE.getBaseUrl(), playerID, deviceKey, SdkConfig.getClientId(),
                        SdkUtils.getAndroidId(appContext), DeviceInfo.getCountryCode(appContext), adid, onResponse);
            }
        });
    }

    /**
     * Routes a chosen option by its type. Cancel signs the plugin out and reports success at once.
     * CreateChannelConnection and LoadChannelConnection start the matching player flow. Any other
     * type is reported as unsupported (196611/-103101) with the type as its message. An
     * unregistered plugin ends with 196611/-103102 before the type is examined.
     */
    private void handleChannelOption(final String channelName, Session.ChannelConnectOption option, Session.ChannelOptionCallback callback) {
        ChannelPlugin channel = getChannel(channelName);
        ChannelResult result;
        if (channel == null) {
            String errorMsg = channelName + " SDK not found";
            Logger2.logError(TAG, errorMsg);
            result = new ChannelResult(196611, -103102, errorMsg);
            notifySelect(channelName, callback, result);
            return;
        }

        if (option.getType() == Session.ConnectOptionType.Cancel) {
            // signOut gets a null callback, so the success reported next does not wait for the
            // sign-out to finish.
            channel.signOut(null);
            result = new ChannelResult(0, "Success");
            notifySelect(channelName, callback, result);

        } else if (option.getType() == Session.ConnectOptionType.CreateChannelConnection) {
            Logger2.logDebug(TAG, "Select set channel at new playerID");
            createNewPlayerChannel(channelName, option, callback);

        } else if (option.getType() == Session.ConnectOptionType.LoadChannelConnection) {
            Logger2.logDebug(TAG, "Select existing player ID");
            loadExistingPlayer(channelName, option, callback);

        } else {
            String errorMsg = "Not Supported Option";
            Logger2.logError(TAG, errorMsg);

            result = new ChannelResult(196611, -103101, "" + option.getType());
            notifySelect(channelName, callback, result);
        }
    }

    /**
     * Private so that the only instance is the one built by SingletonHolder.
     */
    private ChannelManager() {
        this.channelMap = new HashMap<>();
    }

    /**
     * The holder class is initialized on first access and class initialization runs once, so every
     * caller receives the same instance.
     */
    public static ChannelManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Looks up a channel ID stored under the plugin's ID key in AuthStore's connected-channel map.
     * It returns null when the map is missing or lacks the key, and requestChannelKey treats that
     * null as no channel linked on this device.
     */
    private String loadChannelValue(Context context, String key) {
        Map<String, String> connectedChannels = AuthStore.INSTANCE.getConnectedChannels(context);
        if (connectedChannels != null && connectedChannels.containsKey(key)) {
            return connectedChannels.get(key);
        }
        return null;
    }

    /**
     * Switches the session to the player named in the option. The plugin is first re-bound from
     * the current session player and token to the target player. Only on success are other
     * channels signed out, the advertising ID fetched and a token requested for the target player
     * with this device's stored key. The response is then saved, the session marked signed and
     * updated with 4, and the token call's own result passed to notifySelect. A failed bind
     * forwards the plugin's result unchanged.
     */
    final void loadExistingPlayer(final String channelName, Session.ChannelConnectOption option, final Session.ChannelOptionCallback callback) {
        final String playerID = option.getPlayerId();
        String previousPlayerID = SessionManager.getInstance().getPlayerId();
        String previousGameToken = SessionManager.getInstance().getGameToken();
        final ChannelPlugin channel = this.channelMap.get(channelName);
        channel.setChannel(previousPlayerID, playerID, previousGameToken, new Session.ConnectCallback() {
            @Override
            public void onConnect(final ChannelResult result, List<Session.ChannelConnectOption> list) {

                if (result.isSuccess()) {
                    Logger2.logDebug(TAG, "channelConnectOptionPlayerID : " + playerID);
                    final Context appContext = ActivityManager2.getInstance().getApplicationContext();
                    // Other channels are signed out before the token request, so they stay signed
                    // out even when that request later fails.
                    signOutOthers(channelName);

                    Function2<ChannelResult, JSONObject, Unit> onResponse = new Function2<ChannelResult, JSONObject, Unit>() {
                        @Override
                        public Unit invoke(ChannelResult channelResult, JSONObject jsonObject) {

                            // Same transport rule as the new-player handler: only code 65538
                            // continues to the body's errorCode.
                            if (!channelResult.isSuccess() && channelResult.getCode() != 65538) {
                                ChannelResult result = new ChannelResult(channelResult.getCode(), channelResult.getDetailCode(), channelResult.getCodeName() + " : " + channelResult.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                notifySelect(channelName, callback, result);
                                return null;
                            }

                            int errorCode = jsonObject.optInt("errorCode", -1);
                            String errorMessage = jsonObject.optString("errorMessage");
                            ChannelResult result;

                            if (errorCode != 0) {
                                // A 403 sends no notifySelect. The message comes from errorCause,
                                // the OK label is resolved by resource name, and pressing OK kills
                                // the current process. This path needs a non-null Activity, both
                                // for the label and for the dialog.
                                if (errorCode == 403) { // shows the error cause, then ends the process
                                    final String errorCause = jsonObject.optString("errorCause");
                                    final Activity activity = ActivityManager2.getInstance().getActivity();
                                    final String okButtonLabel = activity.getString(SdkUtils.getStringId(activity, "nm_uiview_ok"));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setPositiveButton(okButtonLabel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                }
                                            });
                                            builder.setMessage(errorCause);
                                            builder.show();
                                        }
                                    });
                                    return null;
                                } else if (errorCode == 410) {
                                    result = new ChannelResult(-101104, -101104, errorMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                } else if (errorCode == -1) {
                                    result = new ChannelResult(65538, channelResult.getDetailCode(), channelResult.getCodeName() + " : " + channelResult.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                } else { // error from auth server
                                    result = new ChannelResult(65538, errorCode, "Contoso Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                }
                                notifySelect(channelName, callback, result);
                                return null;
                            }

                            // A JSON failure here is reported as 196613/-101004, without the
                            // endpoint suffix the other errors carry.
                            try {
                                JSONObject resultData = jsonObject.getJSONObject("resultData");

                                JSONObject player = resultData.getJSONObject("player");

                                final String accessToken = resultData.getString("accessToken");
                                final String gameRegion = player.optString("gameRegion");
                                final String joinedCountryCode = player.optString("joinedCountryCode");
                                final JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

                                // deviceKey is not stored in this path, since the request used
                                // DeviceInfo.getDeviceKey. The terms-of-service flag is stored as
                                // the string TRUE.
                                Map<String, Object> values = new HashMap<>();
                                values.put("playerID", playerID);
                                values.put("gameToken", accessToken);
                                values.put("region", gameRegion);
                                values.put("joinedCountryCode", joinedCountryCode);
                                values.put("connectedChannelsByAuthServer", SessionManager.getInstance().extractKeyFields(player));
                                values.put("cipherKeyList", cipherKeyList);
                                values.put("worldID", null); // clear the stored world ID
                                values.put("shownTermsOfService", "TRUE");

                                if (appContext != null) {
                                    AuthStore.INSTANCE.saveValues(appContext, values);
                                }

                                // Runs only after the values above are written: the session is
                                // marked signed first, then update 4 is fired.
                                SessionManager.getInstance().onSessionSigned();
                                SessionManager.getInstance().onSessionUpdated(4);

                                ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ZalvovanLog.signIn(ActivityManager2.getInstance().getApplicationContext());
                                    }
                                });

                                ZalvovanLog.connectToChannel(channel.getCode(), ChannelIdProvider.getChannelId(appContext, channelName));
                                // Success is reported with the transport result of the token call
                                // rather than a newly built one.
                                notifySelect(channelName, callback, channelResult);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                result = new ChannelResult(196613, -101004, e.getMessage());
                                notifySelect(channelName, callback, result);
                            }
                            return null;
                        }
                    };

                    // As in the new-player path, the token request waits for the asynchronous
                    // advertising-ID lookup.
                    SdkUtils.fetchAdId(appContext, new SdkUtils.IdCallback() {
                        @Override
                        public void onReceived(String adid) {
                            PlayerAuthApi.instance.getAccessToken(PlatformDetails.INSTANCE.getBaseUrl(), playerID, DeviceInfo.getDeviceKey(appContext), SdkConfig.getClientId(),
                                    SdkUtils.getAndroidId(appContext), DeviceInfo.getCountryCode(appContext), adid, onResponse);
                        }
                    });

                } else {
                    // A failed plugin bind skips the token request, the sign-out of other channels
                    // and all storage.
                    notifySelect(channelName, callback, result);
                }
            }
        });
    }

    /**
     * Reads the owner of a channel key from a key-API response: playerId and gameRegion are
     * required and throw JSONException when missing, and joinedCountryCode falls back to an empty
     * string. The triple's order is player, region, country.
     */
    final Triple<String, String, String> parseResultData(JSONObject jsonObject) throws JSONException {
        JSONObject resultData = jsonObject.getJSONObject("resultData");

        final String playerID = resultData.getString("playerId");
        final String region = resultData.getString("gameRegion");
        final String joinedCountryCode = resultData.optString("joinedCountryCode", "");

        return new Triple<>(playerID, region, joinedCountryCode);
    }

    /**
     * Asks each registered plugin to print itself, in the HashMap's iteration order.
     */
    public void printChannels() {
        for (String channelKey : this.channelMap.keySet()) {
            ChannelPlugin channelPlugin = this.channelMap.get(channelKey);
            channelPlugin.print();
        }
    }

    /**
     * Asks the key API which player owns channelID on this channel and decides how to connect,
     * using the session's player, token and region plus the channel ID stored for the plugin's
     * key. errorCode 0 with the same owner reports success. errorCode 0 with a different owner
     * offers or runs a load. 404 with no stored ID binds to the current player. 404 with a stored
     * ID offers or runs player creation.
     */
    public void requestChannelKey(final String channelName, final String channelID, final Session.ConnectCallback callback) {
        final ChannelPlugin channel = channelMap.get(channelName);
        if (channel == null) {
            // An unregistered name reports 196611 with the placeholder code "0" and an empty
            // option list.
            notifyConnect("0", channelID, callback, new ChannelResult(196611, "Not supported API"), new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        final String code = channel.getCode();
        final String key = channel.getIdKey();
        final String playerID;
        final String gameToken;
        final String region;
        final String inChannelID;

        SessionManager sessionManager = SessionManager.getInstance();
        inChannelID = loadChannelValue(ActivityManager2.getInstance().getApplicationContext(), key);
        String gameCode = SdkConfig.getClientId();
        gameToken = sessionManager.getGameToken();
        playerID = sessionManager.getPlayerId();
        region = sessionManager.getRegion();

        // The plugin code must parse as a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException before any request is sent.
        ChannelKeyApi.INSTANCE.requestChannelKey(PlatformDetails.INSTANCE.getBaseUrl(), gameCode, playerID, gameToken, Integer.parseInt(code), channelID, new Function2<ChannelResult, JSONObject, Unit>() {
            @Override
            public Unit invoke(ChannelResult channelResult, JSONObject jsonObject) {
                // Only transport code 65538 continues into body parsing; any other failure is
                // reported with a null channel ID.
                if (!channelResult.isSuccess() && channelResult.getCode() != 65538) {
                    ChannelResult result = new ChannelResult(channelResult.getCode(), channelResult.getDetailCode(), channelResult.getCodeName() + " : " + channelResult.getMessage() + " (/mobileauth/v2/channels/{channelCode}/channelKeys/{channelKey})");
                    notifyConnect(code, null, callback, result, new ArrayList<Session.ChannelConnectOption>());
                    return null;
                }

                try {
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    boolean isExistingPlayer = false;
                    ChannelResult result;
                    Triple<String, String, String> resultData = null;
                    boolean isSamePlayer;
                    // -1 means the body had no errorCode, and 404 is handled as no existing owner.
                    // Any other nonzero value is reported as a server error; if that body lacks
                    // errorMessage, getString throws into the catch below.
                    switch (errorCode) {
                        case 0:
                            resultData = parseResultData(jsonObject);
                            isExistingPlayer = true;
                            // Compares the key's owner with the session's current player ID.
                            isSamePlayer = resultData.getFirst().equals(playerID);
                            break;
                        case -1:
                            result = new ChannelResult(65538, channelResult.getDetailCode(), channelResult.getCodeName() + " : " + channelResult.getMessage() + " (/mobileauth/v2/channels/{channelCode}/channelKeys/{channelKey})");
                            notifyConnect(code, channelID, callback, result, new ArrayList<Session.ChannelConnectOption>());
                            return null;
                        case 404:
                            isSamePlayer = false;
                            break;
                        default:
                            String errorMessage = jsonObject.getString("errorMessage");
                            result = new ChannelResult(65538, errorCode, "Contoso Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (/mobileauth/v2/channels/{channelCode}/channelKeys/{channelKey})");
                            notifyConnect(code, channelID, callback, result, new ArrayList<Session.ChannelConnectOption>());
                            return null;
                    }

                    // Example: the session player is A and the response names owner B, so
                    // isExistingPlayer is true and isSamePlayer is false. A Load option carrying
                    // B's ID and region is then built.
                    if (isExistingPlayer) {
                        if (isSamePlayer) {
                            notifyConnect(code, channelID, callback, channelResult, new ArrayList<Session.ChannelConnectOption>());
                        } else {
                            final List<Session.ChannelConnectOption> list = new ArrayList<>();
                            String existingPlayerID, existingRegion;
                            if (resultData != null) {
                                existingPlayerID = resultData.getFirst();
                                existingRegion = resultData.getSecond();
                            } else {
                                existingPlayerID = null;
                                existingRegion = null;
                            }
                            final Session.ChannelConnectOption selectedChannelCloudConnectionOption = new Session.ChannelConnectOption(Session.ConnectOptionType.LoadChannelConnection, existingPlayerID, channelName, channelID, existingRegion);
                            // With options enabled, the app receives 327682/-102101 and a list: an
                            // optional Cancel option describing the current player and stored
                            // channel ID, followed by the Load option. The app later passes one of
                            // them to selectChannel. Without options, the load runs immediately
                            // and its outcome becomes the connect result.
                            if (channel.provideOption()) {
                                if (channel.provideCancelOption()) {
                                    list.add(new Session.ChannelConnectOption(Session.ConnectOptionType.Cancel, playerID, channelName, inChannelID, region));
                                }
                                list.add(selectedChannelCloudConnectionOption);
                                result = new ChannelResult(327682, -102101, list.toString());
                                notifyConnect(code, channelID, callback, result, list);
                            } else {
                                loadExistingPlayer(channelName, selectedChannelCloudConnectionOption, new Session.ChannelOptionCallback() {
                                    @Override
                                    public void onOptionSelected(ChannelResult channelResult) {
                                        // Reports the load outcome as the connect result through
                                        // notifyConnect; the list passed here is still empty.
                                        notifyConnect(code, channelID, callback, channelResult, list);
                                    }
                                });
                            }
                        }
                    } else {
                        // No channel ID is stored locally for this plugin, so the channel is bound
                        // to the current player with no choice offered.
                        if (inChannelID == null) {
                            setChannelAndConnect(channelName, playerID, gameToken, callback);
                        } else {
                            // A channel ID is stored locally, but the key has no owner on the
                            // server. The app either receives 327683/-102102 with an optional
                            // Cancel and a Create option, or player creation runs directly.
                            final List<Session.ChannelConnectOption> list = new ArrayList<>();
                            final Session.ChannelConnectOption newPlayerChannelCloudConnectionOption = new Session.ChannelConnectOption(Session.ConnectOptionType.CreateChannelConnection, null, channelName, channelID, region);
                            if (channel.provideOption()) {
                                if (channel.provideCancelOption()) {
                                    list.add(new Session.ChannelConnectOption(Session.ConnectOptionType.Cancel, playerID, channelName, inChannelID, region));
                                }
                                list.add(newPlayerChannelCloudConnectionOption);
                                result = new ChannelResult(327683, -102102, list.toString());
                                notifyConnect(code, channelID, callback, result, list);
                            } else {
                                createNewPlayerChannel(channelName, newPlayerChannelCloudConnectionOption, new Session.ChannelOptionCallback() {
                                    @Override
                                    public void onOptionSelected(ChannelResult channelResult) {
                                        notifyConnect(code, channelID, callback, channelResult, list);
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Also catches a missing errorMessage or a resultData that fails to parse,
                    // reporting 196613/-102004 with a null channel ID.
                    ChannelResult result = new ChannelResult(196613, -102004, e.getMessage());
                    notifyConnect(code, null, callback, result, new ArrayList<Session.ChannelConnectOption>());
                }

                return null;
            }
        });
    }

    /**
     * Signs out every registered plugin; each result goes to an empty callback and is discarded.
     */
    void signOutAll() {
        for (String channelName : getChannelNames()) {
            ChannelPlugin channel = channelMap.get(channelName);
            Logger2.logVerbose(TAG, "try to channelSignIn " + channelName);
            channel.signOut(new Session.DisconnectCallback() {
                @Override
                public void onChannelDisconnected(ChannelResult result) {

                }
            });
        }
    }

    /**
     * Entry point for an option the app chose after a connect returned choices. Checks run in this
     * order: null channel, null option, null callback, unregistered channel. A null option with a
     * null callback reaches notifySelect, which returns quietly; a null callback with a valid
     * option only logs.
     */
    public void selectChannel(String channel, Session.ChannelConnectOption channelConnectOption, Session.ChannelOptionCallback callback) {
        ChannelResult result;
        if (channel == null) {
            Logger2.logError(TAG, "Channel is null");
            if (callback != null) {
                result = new ChannelResult(196610, -103103, "Channel is null");
                notifySelect(channel, callback, result);
            }
            return;
        }

        if (channelConnectOption == null) {
            result = new ChannelResult(196610, -103100, "channelConnectOption is null");
            notifySelect(channel, callback, result);
            return;
        }

        if (callback == null) {
            String errorMsg = "ChannelLoginListener is null";
            Logger2.logError(TAG, errorMsg);
            return;
        }

        if (channelMap.containsKey(channel)) {
            handleChannelOption(channel, channelConnectOption, callback);
        } else {
            result = new ChannelResult(196611, -103102, "Not supported API");
            notifySelect(channel, callback, result);
        }
    }

    /**
     * <p>
     * channel 로그인 이벤트를 전달 받을 callback 함수 설정
     * </p>
     *
     * @param callback
     */
    public void setChannelSignInListener(Session.ChannelSignInCallback callback) {

        Logger2.logVerbose(TAG, "setChannelSignInListener. channelSignInListener : " + callback);

        // Passing null clears any stored listener, so later auto sign-in results are dropped by
        // notifyChannelSignIn; both branches only change the logged text.
        if (callback == null) {
            Logger2.logVerbose(TAG, "channelSignInListener is null. try to delete previous channelSingInListenr");
            String logMessage = "saved channelSignInListener is null";
            if (channelSignInListener == null) {
                logMessage = "saved channelSignInListener is null";
            } else {
                channelSignInListener = null;
                logMessage = "saved channelSignInListener is removed";
            }
            Logger2.logVerbose(TAG, logMessage);
            return;
        }

        Logger2.logVerbose(TAG, "previous channelSignInListener : " + this.channelSignInListener);
        this.channelSignInListener = callback;
        Logger2.logVerbose(TAG, "after channelSignInListener : " + callback);
        Logger2.logVerbose(TAG, "setChannelSignInListener was set");
    }

    /**
     * Must run before initializeAll and the connect calls, which see only registered names.
     */
    void registerChannel(ChannelPlugin channel) {
        channelMap.put(channel.getName(), channel);
    }

    /**
     * For each registered plugin, compares the channel ID in json under the plugin's ID key with
     * the one ChannelIdProvider holds locally. Plugins with no local ID are skipped. Matching
     * non-empty IDs trigger the plugin's auto sign-in, reported to the listener. A mismatch or a
     * missing json ID signs the plugin out. Example: json maps idKey to x1 and the local ID is x1,
     * so auto sign-in runs; a local x2 leads to sign-out.
     */
    void autoSignIn(JSONObject json) {
        if (json == null) {
            return;
        }
        Context appContext = ActivityManager2.getInstance().getApplicationContext();
        for (String channelName : getChannelNames()) {
            final ChannelPlugin channel = channelMap.get(channelName);
            String serverChannelId = json.optString(channel.getIdKey(), new String());
            String sdkChannelId = ChannelIdProvider.getChannelId(appContext, channelName);
            if (TextUtils.isEmpty(sdkChannelId)) {
                continue;
            }

            if (!TextUtils.isEmpty(serverChannelId) && sdkChannelId.equals(serverChannelId)) {
                Logger2.logVerbose(TAG, "try to channelSignIn " + channelName);
                channel.autoSignIn(new Session.ChannelSignInCallback() {
                    @Override
                    public void onChannelSignIn(ChannelResult result, String channelId) {
                        notifyChannelSignIn(result, channelId);
                    }
                });
            } else {
                Logger2.logVerbose(TAG, "not matched channel: " + channelName);
                channel.signOut(new Session.DisconnectCallback() {
                    @Override
                    public void onChannelDisconnected(ChannelResult result) {
                    }
                });
            }
        }
    }

    /**
     * Signs out every plugin except the named one, each with a null callback; a name that is not
     * registered excludes nothing, so every plugin is signed out.
     */
    public void signOutOthers(String excludedChannelName) {
        for (String channelName : getChannelNames()) {
            if (!channelName.equals(excludedChannelName)) {
                ChannelPlugin channel = channelMap.get(channelName);
                channel.signOut(null);
            }
        }
    }

    /**
     * Returns true for an empty registry and stops at the first plugin whose check fails.
     */
    public boolean isConfigurationValid() {
        for (String channelName : this.channelMap.keySet()) {
            ChannelPlugin channel = this.channelMap.get(channelName);
            if (!channel.checkConfiguration()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a plugin sign-in after these checks, in order: callback, name, registration,
     * duplicate window, authentication. Rejections before the window use dispatchConnect without
     * resetting the flag. The authentication failure goes through notifyConnect, which clears the
     * flag this call has just set.
     */
    public void connectToChannel(final String channelName, final Session.ConnectCallback callback) {

        Logger2.logVerbose(TAG, "API called : connectToChannel");
        if (callback == null) {
            String errorMsg = "ChannelLoginListener is null";
            Logger2.logError(TAG, errorMsg);
            return;
        }

        ChannelResult result;

        if (channelName == null) {
            Logger2.logError(TAG, "ChannelName is null");
            result = new ChannelResult(196610, -102103, "ChannelName is null");
            dispatchConnect(channelName, null, callback, result, new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        final ChannelPlugin channel = this.channelMap.get(channelName);

        if (channel == null) {
            Logger2.logError(TAG, "Channel is null: " + channelName);
            result = new ChannelResult(196611, -102100, "Not supported API");
            dispatchConnect(channelName, null, callback, result, new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        // ignores a repeated call within one second while a connection is in progress
        if (System.currentTimeMillis() - this.lastConnectTime < 1000 && this.connectInProgress) {
            // Example: a call accepted at t=10,000 ms sets both fields. A second call at 10,400
            // ms, with the flag still set, is rejected with 196614/-102104. A call at 11,200 ms
            // passes even if the first is still running.
            result = new ChannelResult(196614, -102104, "Already API called : connectToChannel");
            dispatchConnect(channel.getCode(), null, callback, result, new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        // The timestamp is updated only for calls that pass the window check, before
        // authentication is verified.
        this.lastConnectTime = System.currentTimeMillis();
        // For one fixed channel name, when a particular class is loadable, connectInProgress stays
        // false, so the duplicate window never rejects repeat calls for that channel.
        if ("Facebook".equals(channel.getName()) && SdkUtils.isClassAvailable("com.facebook.unity.FB")) {
            Logger2.logDebug(TAG, "connect To Channel by Unity facebook sdk");
        } else {
            this.connectInProgress = true;
        }

        // Without a game token there is no player to link, so the call ends before the plugin is
        // asked to sign in.
        if (SessionManager.getInstance().getGameToken() == null) {
            String errorMsg = "Not authenticated";
            Logger2.logError(TAG, errorMsg);

            result = new ChannelResult(196609, -102001, "Not authenticated");
            notifyConnect(channel.getCode(), null, callback, result, new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        // lastConnectTime is zeroed on any result. On success the callback runs directly on the
        // delivering thread, bypassing notifyConnect's UI-thread posting and connect log; a
        // failure goes through notifyConnect.
        channel.signIn(new Session.ConnectCallback() {
            @Override
            public void onConnect(ChannelResult result, List<Session.ChannelConnectOption> list) {
                lastConnectTime = 0;
                if (result.isSuccess()) {
                    callback.onConnect(result, list);
                } else {
                    notifyConnect(channel.getCode(), null, callback, result, list);
                }
            }
        });
    }

    /**
     * The channel ID is read before signOut starts. The disconnect is logged only when the
     * sign-out code is 0 and that ID is non-empty. The callback then runs on the plugin's
     * delivering thread rather than through notifyDisconnect.
     */
    public void disconnectFromChannel(final String channelName, Session.DisconnectCallback callback) {
        Logger2.logVerbose(TAG, "API called : disconnectFromChannel");
        if (callback == null) {
            String errorMsg = "ChannelLogoutListener is null";
            Logger2.logError(TAG, errorMsg);
            return;
        }

        ChannelResult result;

        if (channelName == null) {
            String errorMsg = "Channel is null";
            Logger2.logError(TAG, errorMsg);
            if (callback != null) {
                result = new ChannelResult(196610, -104101, "Channel is null");
                notifyDisconnect(callback, result);
            }
            return;
        }

        final ChannelPlugin channel = this.channelMap.get(channelName);

        if (channel == null) {
            Logger2.logError(TAG, "Channel is null: " + channelName);
            result = new ChannelResult(196611, -104100, "Not supported API");
            notifyDisconnect(callback, result);
            return;
        }

        final String channelId = ChannelIdProvider.getChannelId(ActivityManager2.getInstance().getApplicationContext(), channelName);
        channel.signOut(new Session.DisconnectCallback() {
            @Override
            public void onChannelDisconnected(ChannelResult result) {
                if (result.getCode() == 0 && !TextUtils.isEmpty(channelId)) {
                    ZalvovanLog.disconnectFromChannel(channel.getCode(), channelId);
                }

                if (callback != null) {
                    callback.onChannelDisconnected(result);
                }
            }
        });
    }

    /**
     * Returns null for an unregistered name.
     */
    public ChannelPlugin getChannel(String channelName) {
        return channelMap.get(channelName);
    }

    /**
     * Returns null whenever no game token is held, even if a channel ID is stored.
     */
    public String getChannelId(String channelName) {
        if (SessionManager.getInstance().getGameToken() == null) {
            Logger2.logVerbose(TAG, "getChannelID. Not SignIn . return null : " + channelName);
            return null;
        }

        Context appContext = ActivityManager2.getInstance().getApplicationContext();
        return ChannelIdProvider.getChannelId(appContext, channelName);
    }

    /**
     * Returns the HashMap's live key view, not a copy, so later registrations show up in it.
     */
    public Set<String> getChannelNames() {
        return this.channelMap.keySet();
    }

    /**
     * Calls initialize on every registered plugin, in map order.
     */
    void initializeAll() {
        for (String channelName : channelMap.keySet()) {
            ChannelPlugin channel = channelMap.get(channelName);
            channel.initialize();
        }
    }

    /**
     * Holder class whose static field is built on first access to getInstance.
     */
    private static class SingletonHolder {
        final static ChannelManager instance = new ChannelManager();
    }

}
