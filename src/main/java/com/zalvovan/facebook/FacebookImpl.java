/*
 * Links a Facebook login to the game's player accounts as a single ChannelPlugin instance, and
 * answers several older social calls with a fixed reply. Interactive sign-in runs signIn, then the
 * Facebook login screen, then loginCallback (reached through callbackManager, which
 * onActivityResult must feed), then requestBusinessIds. requestBusinessIds picks a channel ID,
 * stores it and the token through ChannelIdProvider, and passes the waiting callback to
 * ChannelManager.requestChannelKey. On that path, pendingCallback is the shared state: each
 * outcome answers it once, sets it to null and unregisters the login callback. setChannel and
 * requestProfiles call the auth server and turn its JSON into ChannelResult values, while
 * fetchDeferredAppLinkData reads campaign parameters from a deferred app link and queues them as a
 * log.
 */
package com.zalvovan.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;
import zalvovan.session.Session;
import zalvovan.session.SocialProfiles;

import app.auth.ActivityManager2;
import app.auth.ChannelManager;
import app.auth.SdkConfiguration;
import app.auth.SessionManager;

import app.network.HttpRequest;
import app.network.ProfileRequester;

import app.constants.PlatformDetails;

import zalvovan.auth.AuthNetwork;

import app.channel.ChannelPlugin;

import kotlin.Unit;

import app.device.ChannelIdProvider;

import app.adid.SdkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements ChannelPlugin {
    private static final String TAG = FacebookImpl.class.getName();

    /**
     * The nested holder class is initialised by the JVM only on the first getInstance call, and
     * class initialisation is thread-safe, so exactly one instance is created without explicit
     * locking.
     */
    private static class FacebookImplHolder {
        static final FacebookImpl instance = new FacebookImpl();
    }

    /**
     * Created once in the constructor, registered with LoginManager before each interactive login,
     * fed by onActivityResult, and unregistered when that login ends.
     */
    private CallbackManager callbackManager;
    /**
     * Caller's callback for an interactive login in progress; signIn sets it just before the login
     * screen opens, and loginCallback or requestBusinessIds answer and clear it. A second
     * interactive signIn before the first ends overwrites it, so only the later caller is
     * answered.
     */
    private Session.ConnectCallback pendingCallback;

    /**
     * Posts nothing; a non-null callback is answered synchronously with code 196611 and the
     * message "deprecated at 1.1.0", and a null callback makes the call a no-op. deleteInviters,
     * inviteFriends, postPhoto, requestFBFriends, requestInviters and requestMyProfile follow the
     * same pattern with an empty list or profile.
     */
    public void postStatusUpdate(final String apiName, String message, String link, String picture, String name, String caption,
                                 String description, final SocialProfiles.ResultCallback resultCallback) {

        if (resultCallback != null) {
            ChannelResult result = new ChannelResult(196611, "deprecated at 1.1.0");
            resultCallback.onResult(result);
        }
    }

    /**
     * Same fixed reply as the other overload; imageMap is not read.
     */
    public void postStatusUpdate(final String apiName, String message, String link, String picture, String name, String caption,
                                 Map<String, String> imageMap, final SocialProfiles.ResultCallback resultCallback) {

        if (resultCallback != null) {
            ChannelResult result = new ChannelResult(196611, "deprecated at 1.1.0");
            resultCallback.onResult(result);
        }
    }

    /**
     * Creating callbackManager here guarantees it exists before signIn registers it or
     * onActivityResult forwards to it.
     */
    private FacebookImpl() {
        Log.i(TAG, "[Plug-in Version] Facebook : 4.8.0.1.2");
        callbackManager = CallbackManager.Factory.create();
    }

    public static FacebookImpl getInstance() {
        return FacebookImplHolder.instance;
    }

    /**
     * "1" is parsed to the int 1 in setChannel and sent as the string channel code in
     * requestProfiles.
     */
    @Override
    public String getCode() {
        return "1";
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    /**
     * Name of the JSON field read from each player entry in requestProfiles to find that player's
     * Facebook channel ID.
     */
    @Override
    public String getIdKey() {
        return "facebookKey";
    }

    /**
     * Checking for the class by name first keeps FacebookSdk from being touched when the Facebook
     * library is absent, where loading it would throw a NoClassDefFoundError.
     */
    @Override
    public void print() {
        if (!SdkUtils.isClassAvailable("com.facebook.AccessToken")) {
            Logger2.logInfo(TAG, "Not found Facebook SDK");
            return;
        }
        Log.i(TAG, "Facebook SDK version " + FacebookSdk.getSdkVersion());
    }

    @Override
    public boolean checkConfiguration() {
        return true;
    }

    @Override
    public void initialize() {
    }

    /**
     * Sends the Facebook token stored by an earlier sign-in to the auth server through
     * AuthNetwork, linking the channel to playerID or targetPlayerID. The answer arrives
     * asynchronously in completionHandler, which always reports through callback.onConnect with an
     * empty options list.
     */
    @Override
    public void setChannel(final String playerID, final String targetPlayerID, final String gameToken, final Session.ConnectCallback callback) {
        final Context context = ActivityManager2.getInstance().getContext();
        String channelAccessToken = ChannelIdProvider.getChannelToken(context, getName());

        Map<String, String> data = new HashMap<>();
        data.put("channelAccessToken", channelAccessToken);

        // Result codes other than 65538 and 0 fall through the switch and reach the callback
        // unchanged. For code 0: {"errorCode":0} gives (0, "Success");
        // {"errorCode":5,"errorMessage":"x"} gives 65538 with "errorCode : 5, resultCode : 0,
        // resultMessage : x"; a missing errorCode throws and gives 196613.
        Function2<ChannelResult, JSONObject, Unit> completionHandler = new Function2<ChannelResult, JSONObject, Unit>() {
            @Override
            public Unit invoke(ChannelResult channelResult, JSONObject channelData) {
                ChannelResult result = channelResult;
                int resultCode = result.getCode();

                switch (resultCode) {
                    case 65538:
                        // optInt returns 0 for a missing or non-numeric field, so a 65538 result
                        // without an errorCode is passed on with its own message.
                        int errorCode = channelData.optInt("errorCode");
                        if (errorCode != 0) {
                            String errorMessage = channelData.optString("errorMessage");
                            result = new ChannelResult(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + errorMessage);
                        }
                        break;
                    case 0:
                        try {
                            // Unlike optInt above, getInt throws when the field is absent, so a
                            // success reply without errorCode turns into the parsing-failure
                            // result.
                            errorCode = channelData.getInt("errorCode");
                            if (errorCode != 0) {
                                String errorMessage = channelData.getString("errorMessage");
                                result = new ChannelResult(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + errorMessage);
                            } else {
                                result = new ChannelResult(0, "Success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = new ChannelResult(196613, e.getMessage());
                            FacebookLogger.w("[setChannel] - " + result.toString(), "FACEBOOK_JSON_PARSING_WARNING", null);
                        }
                        break;
                }

                // Every branch, including the unchanged pass-through, ends here, so the caller is
                // answered exactly once per server reply.
                callback.onConnect(result, new ArrayList<Session.ChannelConnectOption>());
                return null;
            }
        };

        int channelCode = Integer.parseInt(getCode());

        String clientId = SdkConfig.getClientId();
        String deviceKey = SessionManager.getInstance().getDeviceKey();
        String DeviceID = SdkUtils.getAndroidId(context);

        AuthNetwork.INSTANCE.setChannel(
                PlatformDetails.INSTANCE.getBaseUrl(),
                clientId,
                playerID,
                deviceKey,
                gameToken,
                channelCode,
                targetPlayerID,
                DeviceID,
                data,
                completionHandler);
    }

    public void deleteInviters(List<String> inviters, final SocialProfiles.SimpleCallback callback) {
        if (callback != null) {
            ChannelResult result = new ChannelResult(196611, "deprecated at 1.1.0");
            callback.onResult(result);
        }
    }

    /**
     * Same fixed deprecated reply; the list passed to the callback is always empty.
     */
    public void inviteFriends(final String message, final String type, final SocialProfiles.IdsCallback callback) {
        if (callback != null) {
            ChannelResult result = new ChannelResult(196611, "deprecated at 1.1.0");
            callback.onResult(result, new ArrayList<>());
        }
    }

    public void postPhoto(final String photoUrl, final Bitmap photoBitmap, final SocialProfiles.CompletionCallback completionCallback) {
        if (completionCallback != null) {
            ChannelResult result = new ChannelResult(196611, "deprecated at 1.1.0");
            completionCallback.onResult(result);
        }
    }

    public void requestFBFriends(final SocialProfiles.ProfileListCallback profileListCallback) {
        if (profileListCallback != null) {
            ChannelResult result = new ChannelResult(196611, "deprecated at 1.1.0");
            profileListCallback.onResult(result, new ArrayList<>());
        }
    }

    public void requestInviters(final SocialProfiles.ProfilesCallback callback) {
        if (callback != null) {
            ChannelResult result = new ChannelResult(196611, "deprecated at 1.1.0");
            callback.onResult(result, new ArrayList<>());
        }
    }

    public void requestMyProfile(final SocialProfiles.ProfileCallback completionCallback) {
        if (completionCallback != null) {
            ChannelResult result = new ChannelResult(196611, "deprecated at 1.1.0");
            completionCallback.onResult(result, new SocialProfiles.FacebookProfile());
        }
    }

    /**
     * Looks up game player IDs for a list of Facebook channel IDs and delivers a map from channel
     * ID to player ID. It checks the game token, then the ID list, then authUrl, and the first one
     * missing answers with an empty map before any network call.
     */
    public void requestProfiles(final List<String> channelIDList, final SocialProfiles.DataCallback dataCallback) {
        SessionManager sessionManager = SessionManager.getInstance();
        String gameToken = sessionManager.getGameToken();

        if (TextUtils.isEmpty(gameToken)) {
            ChannelResult channelResult = new ChannelResult(196609, "gameToken is null or empty");
            if (dataCallback != null) {
                dataCallback.onResult(channelResult, new HashMap<String, String>());
            }
            return;
        }

        // A null list and an empty list are both rejected; size() <= 0 is the same as isEmpty for
        // a list.
        if (channelIDList == null || channelIDList.size() <= 0) {
            ChannelResult channelResult = new ChannelResult(196610, "channelIDList is null or empty");
            if (dataCallback != null) {
                dataCallback.onResult(channelResult, new HashMap<String, String>());
            }
            return;
        }

        String authUrl = sessionManager.getConstant("authUrl");
        if (TextUtils.isEmpty(authUrl)) {
            ChannelResult channelResult = new ChannelResult(65538, "authUrl is null or empty");
            if (dataCallback != null) {
                dataCallback.onResult(channelResult, new HashMap<String, String>());
            }
            return;
        }

        String loginID = sessionManager.getPlayerId();
        String channelCode = getCode();
        String clientID = SdkConfig.getClientId();

        // onReceive gets the transport outcome and the raw body; the body is parsed only when that
        // outcome is a success.
        ProfileRequester.requestProfiles(authUrl, loginID, channelCode, clientID, channelIDList, gameToken, new HttpRequest.ResponseCallback() {
            @Override
            public void onReceive(ChannelResult channelResult, String responseBody) {
                Map<String, String> profileMap;
                if (channelResult.isSuccess()) {

                    int resultCode;
                    JSONArray players;
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        resultCode = jsonObject.getInt("resultCode");

                        // The resultCode inside the body is separate from the transport result:
                        // any value but 200 is reported as 65538 with the code in the message, and
                        // no players are read.
                        if (200 != resultCode) {
                            if (dataCallback != null) {
                                channelResult = new ChannelResult(65538, "Result code : " + resultCode);
                                dataCallback.onResult(channelResult, new HashMap<String, String>());
                            }
                            return;
                        }
                        // A missing resultData object or players array throws JSONException and
                        // ends in the catch with code 196613.
                        players = jsonObject.getJSONObject("resultData").getJSONArray("players");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        channelResult = new ChannelResult(196613, "No players data");
                        FacebookLogger.w("[requestProfiles] - " + e.getMessage(), "FACEBOOK_JSON_PARSING_WARNING", null);

                        if (dataCallback != null) {
                            dataCallback.onResult(channelResult, new HashMap<String, String>());
                        }
                        return;
                    }

                    // Example: players [{"playerId":"p1","facebookKey":"c1"},
                    // {"playerId":"","facebookKey":"c2"}, "x"] gives {"c1":"p1"}, because the
                    // empty playerId and the non-object entry are skipped.
                    profileMap = new HashMap<>();
                    for (int index = 0; index < players.length(); index++) {
                        JSONObject playerData = players.optJSONObject(index);

                        if (playerData == null) {
                            continue;
                        }

                        // The null fallback plus TextUtils.isEmpty treats a missing field and an
                        // empty string alike.
                        String playerID = playerData.optString("playerId", null);
                        String channelID = playerData.optString(getIdKey(), null);

                        if (!TextUtils.isEmpty(playerID) && !TextUtils.isEmpty(channelID)) {
                            // When two players share a channel ID, the later entry overwrites the
                            // earlier one.
                            profileMap.put(channelID, playerID);
                        }
                    }

                    channelResult = new ChannelResult(0, "Success");
                    if (dataCallback != null) {
                        dataCallback.onResult(channelResult, profileMap);
                    }
                    return;
                }
                // A failed transport result is passed on unchanged, together with an empty map.
                if (dataCallback != null) {
                    dataCallback.onResult(channelResult, new HashMap<String, String>());
                }
            }
        });
    }

    /**
     * Receives the outcome of an interactive login through callbackManager. On success,
     * requestBusinessIds finishes the sign-in; on cancel (code 131073) or error (65538 in the
     * Facebook domain), the pending caller is answered here. Each outcome unregisters, so the next
     * signIn starts from a fresh registration.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Logger2.logVerbose(TAG, "onSuccess : " + loginResult);
            requestBusinessIds();
        }

        @Override
        public void onCancel() {
            Logger2.logVerbose(TAG, "onCancel");
            if (pendingCallback != null) {
                ChannelResult channelResult = new ChannelResult(131073, "onCancel");
                pendingCallback.onConnect(channelResult, new ArrayList<Session.ChannelConnectOption>());
                pendingCallback = null;
            }
            unregisterLoginCallback();
        }

        @Override
        public void onError(FacebookException e) {
            Logger2.logWarning(TAG, "onError : " + e);

            ChannelResult channelResult = new ChannelResult("FACEBOOK_DOMAIN", 65538, e.getMessage());
            FacebookLogger.e("[signIn] - " + channelResult.toString(), "FACEBOOK_LOGIN_ERROR", null);

            if (pendingCallback != null) {
                pendingCallback.onConnect(channelResult, new ArrayList<Session.ChannelConnectOption>());
                pendingCallback = null;
            }
            unregisterLoginCallback();
        }
    };

    /**
     * Opens the Facebook login screen on the current activity; its result comes back through
     * onActivityResult and callbackManager. When the shared list is null, the fallback list of
     * email and public_profile is built locally and not stored back, so it is rebuilt on each
     * call.
     */
    private void requestReadPermissions() {
        Activity activity = ActivityManager2.getInstance().getActivity();
        List<String> facebookPermissions;

        // Adds to the shared SocialProfiles.facebookPermissions list in place. The contains check keeps
        // repeated sign-ins from adding "public_profile" twice.
        if ((facebookPermissions = SocialProfiles.facebookPermissions) != null) {

            if (!facebookPermissions.contains("public_profile")) {
                facebookPermissions.add("public_profile");
            } else {
                Logger2.logVerbose(TAG, "public_profile already included");
            }

        } else {
            Logger2.logVerbose(TAG, "facebookPermissions is null");

            facebookPermissions = new ArrayList<>();
            facebookPermissions.add("email");
            facebookPermissions.add("public_profile");
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, facebookPermissions);
    }

    /**
     * Called at the end of every login outcome, so loginCallback is attached only while a login
     * started by signIn is in flight.
     */
    private void unregisterLoginCallback() {
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    /**
     * After an interactive login, reads the user's business-scoped IDs from the Graph API and
     * picks the one belonging to this app as the channel ID. Every path answers pendingCallback,
     * directly or through requestChannelKey, and unregisters the login callback.
     */
    private void requestBusinessIds() {
        GraphRequestBatch batch = new GraphRequestBatch();

        // The configured timeout is in seconds and the batch takes milliseconds; 30 becomes 30000.
        batch.setTimeout(SdkConfig.getHttpTimeOutSec() * 1000);

        // Without a current token there is nothing to query, so the caller gets 196609 and no
        // request is sent.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            if (pendingCallback != null) {
                ChannelResult channelResult = new ChannelResult(196609, "AccessToken is null");

                pendingCallback.onConnect(channelResult, new ArrayList<Session.ChannelConnectOption>());
                pendingCallback = null;
            }
            unregisterLoginCallback();
            return;
        }

        batch.add(new GraphRequest(accessToken, "/me/ids_for_business", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                Logger2.logDebug(TAG, "/me/ids_for_business callback " + graphResponse);

                // A null response or a body that is not a JSON object ends with code 65538 and no
                // channel ID is stored.
                if (graphResponse != null && graphResponse.getJSONObject() != null) {
                    JSONObject response = graphResponse.getJSONObject();
                    String applicationId = accessToken.getApplicationId();

                    try {
                        if (response.has("data")) {
                            JSONArray dataArray = response.getJSONArray("data");
                            // The first entry whose app.id equals the token's application ID wins,
                            // and the return skips the fallback below. Example: data
                            // [{"id":"B1","app":{"id":"A9"}}, {"id":"B2","app":{"id":"A1"}}] with
                            // application ID A1 stores B2.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject appData = dataArray.getJSONObject(i);
                                // An entry without an app object or id field throws here and ends
                                // in the catch with code 196613, even if a later entry would have
                                // matched.
                                JSONObject app = appData.getJSONObject("app");
                                String id = app.getString("id");

                                if (applicationId.equals(id)) {
                                    String channelID = appData.getString("id");
                                    String channelToken = accessToken.getToken();

                                    Context context = ActivityManager2.getInstance().getContext();

                                    ChannelIdProvider.setChannelId(context, getName(), channelID);
                                    ChannelIdProvider.setChannelToken(context, getName(), channelToken);

                                    Logger2.logDebug(TAG, "Facebook\nchannelID : " + channelID);

                                    if (pendingCallback != null) {
                                        // requestChannelKey takes over answering the caller, so
                                        // the field is cleared to keep later code from answering
                                        // twice.
                                        ChannelManager.getInstance().requestChannelKey(getName(), channelID, pendingCallback);
                                        pendingCallback = null;
                                    }

                                    unregisterLoginCallback();
                                    return;
                                }
                            }

                            // Reached when data is present but no entry matches, including an
                            // empty data array.
                            Logger2.logError(TAG, "//////////////////////////////////////////////////////////////////////////////");
                            Logger2.logError(TAG, "//                                  ERROR                                   //");
                            Logger2.logError(TAG, "// Your application is not set 'Business API'.                              //");
                            Logger2.logError(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
                            Logger2.logError(TAG, "//////////////////////////////////////////////////////////////////////////////");

                            // No business-scoped ID for this app: fall back to the app-scoped user ID
                            String channelID = accessToken.getUserId();
                            String channelToken = accessToken.getToken();

                            Context context = ActivityManager2.getInstance().getContext();

                            ChannelIdProvider.setChannelId(context, getName(), channelID);
                            ChannelIdProvider.setChannelToken(context, getName(), channelToken);

                            if (pendingCallback != null) {
                                ChannelManager.getInstance().requestChannelKey(getName(), channelID, pendingCallback);
                                pendingCallback = null;
                            }

                            unregisterLoginCallback();
                        } else {
                            // A response without a "data" field ends the sign-in with code 65538
                            // and stores nothing.
                            ChannelResult channelResult = new ChannelResult(65538, "Facebook error \"data\" is empty");
                            FacebookLogger.e("[requestIDsForBusiness] - " + channelResult.toString(), "FACEBOOK_GRAPH_RESPONSE_ERROR", null);

                            if (pendingCallback != null) {
                                pendingCallback.onConnect(channelResult, new ArrayList<Session.ChannelConnectOption>());
                                pendingCallback = null;
                            }

                            unregisterLoginCallback();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        FacebookLogger.w("[requestIDsForBusiness] - " + e.getMessage(), "FACEBOOK_JSON_PARSING_WARNING", null);

                        if (pendingCallback != null) {
                            ChannelResult channelResult = new ChannelResult(196613, "Fail to JSONException");
                            pendingCallback.onConnect(channelResult, new ArrayList<Session.ChannelConnectOption>());
                            pendingCallback = null;
                        }

                        unregisterLoginCallback();
                    }
                } else {
                    ChannelResult channelResult = new ChannelResult(65538, "Facebook /me/ids_for_business's result is null");
                    FacebookLogger.e("[requestIDsForBusiness] - " + channelResult.toString(), "FACEBOOK_GRAPH_RESPONSE_ERROR", null);

                    if (pendingCallback != null) {
                        pendingCallback.onConnect(channelResult, new ArrayList<Session.ChannelConnectOption>());
                        pendingCallback = null;
                    }

                    unregisterLoginCallback();
                }
            }
        }));
        // Runs in the background; onCompleted fires later, so this method returns before the
        // caller is answered.
        batch.executeAsync();
    }

    /**
     * Silent sign-in without any login screen; it works only when the SDK already holds a token,
     * which it refreshes before storing the user ID and token. It answers with 196611 when the SDK
     * classes are missing, 196609 when there is no token, 0 after a refresh, or 65537 in the
     * Facebook domain when the refresh fails. It does not call requestChannelKey.
     */
    @Override
    public void autoSignIn(final Session.ChannelSignInCallback callback) {
        if (!SdkUtils.isClassAvailable("com.facebook.AccessToken")) {
            Logger2.logError(TAG, "Facebook SDK not found");

            if (callback != null) {
                callback.onChannelSignIn(new ChannelResult(196611, "Facebook SDK not found"), getName());
            }
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            if (callback != null) {
                callback.onChannelSignIn(new ChannelResult(196609, "AccessToken is null"), getName());
            }
            return;
        }

        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                // Uses the app-scoped user ID from the token, not the business-scoped lookup done
                // after an interactive login.
                String channelID = accessToken.getUserId();
                String channelToken = accessToken.getToken();

                Logger2.logVerbose(TAG, "facebookChannelID : " + channelID);

                final Context context = ActivityManager2.getInstance().getContext();

                ChannelIdProvider.setChannelId(context, getName(), channelID);
                ChannelIdProvider.setChannelToken(context, getName(), channelToken);

                if (callback != null) {
                    ChannelResult channelResult = new ChannelResult(0, "Success");
                    callback.onChannelSignIn(channelResult, getName());
                }
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException e) {
                Logger2.logWarning(TAG, "OnTokenRefreshFailed : " + e);
                FacebookLogger.w("[autoSignIn-refreshCurrentAccessTokenAsync] - " + e.getMessage(), "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                if (callback != null) {
                    ChannelResult channelResult = new ChannelResult("FACEBOOK_DOMAIN", 65537, e.getMessage());
                    callback.onChannelSignIn(channelResult, getName());
                }
            }
        });
    }

    /**
     * Has three outcomes: no SDK classes or an SDK that is not fully initialised answer at once;
     * an existing token is refreshed and passed to requestChannelKey; no token, or a failed
     * refresh, opens the interactive login answered through pendingCallback.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void signIn(Session.ConnectCallback callback) {
        // The version report runs only when an activity exists, because the && stops before
        // updateVersionIfNeeded otherwise, and at most once per stored plug-in version change.
        if (ActivityManager2.getInstance().getActivity() != null && updateVersionIfNeeded(ActivityManager2.getInstance().getContext())) {
            FacebookLog.sendNewVersion("Facebook", "4.8.0.1.2", SdkConfiguration.getInstance().getGameCode());
        }

        ArrayList<Session.ChannelConnectOption> channelConnectOptions;
        ChannelResult channelResult;
        if (!SdkUtils.isClassAvailable("com.facebook.AccessToken")) {
            Logger2.logError(TAG, "Facebook SDK not found");

            channelResult = new ChannelResult(196611, "Facebook SDK not found");
            channelConnectOptions = new ArrayList<>();
        } else if (FacebookSdk.isFullyInitialized()) {
            if (AccessToken.getCurrentAccessToken() == null) {
                // The callback is registered before the login screen opens so that the result
                // coming back through callbackManager has a receiver.
                LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
                pendingCallback = callback;
                requestReadPermissions();
            } else {
                final Session.ConnectCallback connectCallback = callback;

                // This branch answers connectCallback through requestChannelKey directly;
                // pendingCallback is not used unless the refresh fails.
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        String channelID = accessToken.getUserId();
                        String channelToken = accessToken.getToken();

                        Logger2.logVerbose(TAG, "facebookChannelID : " + channelID);

                        final Context context = ActivityManager2.getInstance().getContext();

                        ChannelIdProvider.setChannelId(context, getName(), channelID);
                        ChannelIdProvider.setChannelToken(context, getName(), channelToken);

                        ChannelManager.getInstance().requestChannelKey(getName(), channelID, connectCallback);
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException e) {
                        FacebookLogger.w("[signIn-refreshCurrentAccessTokenAsync] - " + e.getMessage(), "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                        // A failed refresh falls back to the interactive login, with the same
                        // caller as the pending callback.
                        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
                        pendingCallback = connectCallback;
                        requestReadPermissions();
                    }
                });
            }
            // Both async paths answer later, so the method leaves here; the onConnect below serves
            // only the two synchronous failure branches.
            return;
        } else {
            Logger2.logError(TAG, "Facebook SDK is NOT initialized");
            channelResult = new ChannelResult(196610, "Facebook SDK is NOT initialized");
            channelConnectOptions = new ArrayList<>();
        }

        // callback is used here without a null check, so callers must pass one.
        callback.onConnect(channelResult, channelConnectOptions);
    }

    /**
     * Clears the stored channel ID and token, then logs out of Facebook, and reports success
     * without checking the logout. When the SDK classes are missing, it answers 196611 and clears
     * nothing.
     */
    @Override
    public void signOut(Session.DisconnectCallback callback) {
        if (!SdkUtils.isClassAvailable("com.facebook.AccessToken")) {
            if (callback != null) {
                callback.onChannelDisconnected(new ChannelResult(196611, "Facebook SDK not found"));
            }
            return;
        }

        Context context = ActivityManager2.getInstance().getContext();

        ChannelIdProvider.setChannelId(context, getName(), null);
        ChannelIdProvider.setChannelToken(context, getName(), null);

        LoginManager.getInstance().logOut();

        if (callback != null) {
            callback.onChannelDisconnected(new ChannelResult(0, "Success"));
        }
    }

    /**
     * The host must forward activity results here; without this, loginCallback never fires and the
     * pending caller is never answered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!SdkUtils.isClassAvailable("com.facebook.AccessToken")) {
            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The remaining lifecycle hooks are empty; this plug-in keeps no per-activity state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration config) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    // Stores the current plug-in version and reports whether it changed
    boolean updateVersionIfNeeded(Context context) {
        String version = FacebookDataManager.getVersion(context);
        // If the stored value differs from the current plug-in version, the current version is
        // saved and true is returned; the next call then returns false, so signIn sends one report
        // per change.
        if (!version.equals("4.8.0.1.2")) {
            FacebookDataManager.setVersion(context, "4.8.0.1.2");
            return true;
        }
        return false;
    }

    /**
     * Filled by the deferred-link callback and read by sendDeepLinkLog right after. Being static,
     * they keep the values of the last link that was handled.
     */
    private static String deepLinkUrl;
    private static String campaignName;
    private static String adSetName;
    private static String adName;

    /**
     * Asks the Facebook SDK for a deferred app link and, when one with a target URI exists,
     * records its URL and campaign parameters and queues a log. A null context, a missing link or
     * a missing target URI ends without any log.
     */
    public void fetchDeferredAppLinkData() {
        Context context = ActivityManager2.getInstance().getContext();
        if (context == null) {
            Logger2.logError(TAG, "context is null");
            return;
        }

        AppLinkData.fetchDeferredAppLinkData(context,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (appLinkData == null) {
                            return;
                        }

                        Uri targetUri = appLinkData.getTargetUri();
                        if (targetUri == null) {
                            return;
                        }

                        // Example: a target URI whose query is campaignName=c1&adName=a1 gives
                        // campaignName "c1", adSetName null and adName "a1".
                        deepLinkUrl = targetUri.toString();

                        try {
                            // Android's Uri.getQueryParameter throws UnsupportedOperationException
                            // for opaque, non-hierarchical URIs; the catch keeps the log going
                            // with whatever was read.
                            campaignName = targetUri.getQueryParameter("campaignName");
                            adSetName = targetUri.getQueryParameter("adSetName");
                            adName = targetUri.getQueryParameter("adName");
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }

                        // Uses the context captured when the fetch started, not a fresh lookup.
                        sendDeepLinkLog(context);
                    }
                });
    }

    /**
     * Builds a flat map from the static link fields and app details; missing parameters go in as
     * null values, and ad tracking is sent as 1 or 0.
     */
    private static void sendDeepLinkLog(Context context) {
        Map<String, Object> logMap = new HashMap<>();

        logMap.put("Campaign_Name", campaignName);
        logMap.put("ADSet_Name", adSetName);
        logMap.put("AD_Name", adName);
        logMap.put("match_type", "DeepLink");
        logMap.put("app_version", SdkUtils.getAppVersionName(context));
        logMap.put("app_name", context.getPackageName());
        logMap.put("DeepLink", deepLinkUrl);
        logMap.put("src_sdk", "Facebook");
        logMap.put("google_ad_tracking", SdkUtils.isAdTrackingEnabled() ? 1 : 0);

        FacebookLog.sendFacebookDeepLinkLog(logMap);
    }
}
