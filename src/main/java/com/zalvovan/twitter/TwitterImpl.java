/*
 * Implements the Twitter sign-in channel as one shared instance. signIn runs an OAuth exchange in
 * three steps: a request token over the network, user approval in an in-app web view, then an
 * access token. It saves the results and passes the user id to ChannelManager to request a channel
 * key. The token, secret and user id are saved through TwitterDataManager, and the user id and
 * token also through ChannelIdProvider. autoSignIn only checks that the saved values exist,
 * setChannel reads them back for AuthNetwork.setChannel, and signOut clears both stores.
 */
package com.zalvovan.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import app.adid.SdkUtils;
import app.auth.ActivityManager2;
import app.auth.ChannelManager;
import app.auth.SdkConfiguration;
import app.auth.SessionManager;
import app.device.ChannelIdProvider;
import app.constants.PlatformDetails;
import zalvovan.auth.AuthNetwork;
import app.channel.ChannelPlugin;
import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;
import zalvovan.session.Session;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewState;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterImpl implements ChannelPlugin {
    private static final String TAG = TwitterImpl.class.getName();
	/**
	 * Created on the first showLoading call and then reused; hideLoading only hides it, so it
	 * stays attached to the view it was first added to.
	 */
	private View loadingView = null;

    /**
     * Private so the only instance is the one built by the holder, which means the version line is
     * logged once.
     */
    private TwitterImpl() {
        Log.i(TAG, "[Plug-in Version] Twitter : " + "4.8.0.3.1");
    }

    /**
     * The holder class is not initialised until getInstance first reads it, so the instance is
     * created lazily and exactly once under the JVM's class-initialisation rules.
     */
    private static class TwitterImplHolder {
        static final TwitterImpl instance = new TwitterImpl();
    }

    public static TwitterImpl getInstance() {
        return TwitterImplHolder.instance;
    }

    @Override
    public String getIdKey() {
        return "twitterKey";
    }

    /**
     * initialize and the callbacks down to onDestroy are empty: no setup, permission result,
     * activity result or lifecycle event changes this plug-in's state.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean checkConfiguration() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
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


    /**
     * Makes no network call: success only means userId, authToken and authTokenSecret are all
     * saved, not that the token is still accepted by the server.
     */
    @Override
    public void autoSignIn(Session.ChannelSignInCallback callback) {
        // updateVersion stores the current version as a side effect, so the new-version log is
        // sent only on the first sign-in after the stored version differs.
        if (updateVersion(ActivityManager2.getInstance().getContext())) {
            TwitterLog.sendNewVersion(getName(), "4.8.0.3.1", SdkConfiguration.getInstance().getGameCode());
        }

        // getActivity may return null; checkSession then reports 196610 through this same lambda,
        // which forwards every outcome with the channel name "Twitter".
        checkSession(ActivityManager2.getInstance().getActivity(), result -> {
            if (result.isSuccess()) {
                Logger2.logDebug(TAG, "Twitter, autoSignIn is succeed.");
            } else {
                Logger2.logDebug(TAG, "Twitter, auto signIn is failed.");
            }
            callback.onChannelSignIn(result, getName());
        });
    }

    @Override
    public void signIn(Session.ConnectCallback callback) {
        if (updateVersion(ActivityManager2.getInstance().getContext())) {
            TwitterLog.sendNewVersion(getName(), "4.8.0.3.1", SdkConfiguration.getInstance().getGameCode());
        }

        // The overlay stays visible through the network calls and the web view, and is hidden at
        // the start of the requestToken callback; hideLoading does nothing if showLoading found no
        // activity, window or ViewGroup root.
        showLoading();

        Activity activity = ActivityManager2.getInstance().getActivity();

        requestToken(activity, (result, userId, token) -> {
            hideLoading();
            if (result.isSuccess()) {
                // Storing the id and token here lets setChannel read them later; on failure
                // nothing is stored and the connect callback gets an empty list.
                ChannelIdProvider.setChannelId(activity, getName(), userId);
                ChannelIdProvider.setChannelToken(activity, getName(), token);
                ChannelManager.getInstance().requestChannelKey(getName(), userId, callback);
            } else {
                callback.onConnect(result, new ArrayList<>());
            }
        });
    }

    @Override
    public void signOut(Session.DisconnectCallback callback) {
        // Channel id and token are cleared before the session values; the callback, when given,
        // always receives Success because clearSession has no failing path.
        Context context = ActivityManager2.getInstance().getContext();
        ChannelIdProvider.setChannelId(context, getName(), null);
        ChannelIdProvider.setChannelToken(context, getName(), null);

        clearSession(result -> {
        	if (callback != null){
        		callback.onChannelDisconnected(result);
        	}
        });
    }

    @Override
    public void print() {
    }

    /**
     * Must stay a numeric string, because setChannel parses it with Integer.parseInt and a
     * non-numeric code would throw NumberFormatException.
     */
    @Override
    public String getCode() {
        return "12";
    }

    @Override
    public String getName() {
        return "Twitter";
    }

    /**
     * Wipes the TwitterDataManager session only when an activity is available, but the listener is
     * told Success either way.
     */
    private void clearSession(SignOutListener listener) {
        Activity activity = ActivityManager2.getInstance().getActivity();
        if (activity != null) {
            TwitterDataManager.clearSessionValue(activity);
        }

        listener.onSignOut(new ChannelResult(0, "Success"));
    }

    /**
     * A null activity gives 196610. Otherwise all three saved values must be non-empty, so a saved
     * token without a secret gives 65538 with detail -902103. Past the activity check the callback
     * must be non-null.
     */
    private void checkSession(Activity activity, AutoSignInCallback callback) {
        Logger2.logVerbose(TAG, "autoSignIn");
        if (activity == null) {
            Logger2.logError(TAG, "Check your parameter on 'activity'");
            if (callback != null) {
                callback.onSignIn(new ChannelResult(196610, "Check your parameter on 'activity'"));
            }
            return;
        }

        String userId = TwitterDataManager.getSessionValue(activity, "userId");
        String authToken = TwitterDataManager.getSessionValue(activity, "authToken");
        String authTokenSecret = TwitterDataManager.getSessionValue(activity, "authTokenSecret");

        ChannelResult result = null;

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(authToken) || TextUtils.isEmpty(authTokenSecret)) {
            result = new ChannelResult(65538, -902103, "userID or authToken or authTokenSecret is null or empty.");
        }

        if (result == null) {
            callback.onSignIn(new ChannelResult(0, "Success"));
        } else {
            callback.onSignIn(result);
        }
    }

    /**
     * Returns null for a null context, otherwise what SdkUtils.getMetaDataString yields for
     * twitter.consumer.key; key and secret are passed to each TwitterNetwork built in
     * requestToken.
     */
    public String getConsumerKey(Context context) {
        if (context == null) {
            Logger2.logError(TAG, "context is null");
            return null;
        }

        return SdkUtils.getMetaDataString(context, "twitter.consumer.key");
    }

    public String getConsumerSecret(Context context) {
        if (context == null) {
            Logger2.logError(TAG, "context is null");
            return null;
        }

        return SdkUtils.getMetaDataString(context, "twitter.consumer.secret");
    }

    /**
     * Drives the whole interactive sign-in; the callback gets a non-null userId and token only in
     * the success call, built from the access-token response.
     */
    private void requestToken(Activity activity, SignInCallback callback) {
        if (activity == null) {
            Logger2.logError(TAG, "Check your parameter on 'activity'");
            if (callback != null) {
                callback.onSignIn(new ChannelResult(196610, -901003, "Check your parameter on 'activity'"), null, null);
            }
            return;
        }

        // Runs when the request-token call completes. The first failing check decides the error
        // and skips the rest, in this order: oauth_token present, oauth_callback_confirmed
        // present, then its value equal to true ignoring case.
        TwitterNetwork.TwitterNetworkCallback networkCallback = (result, requestTokenResponse) -> {
            if (result.isSuccess()) {
                Map<String, String> map = parseQuery(requestTokenResponse);
                ChannelResult error = null;
                if (TextUtils.isEmpty(map.get("oauth_token"))) {
                    error = new ChannelResult(65537, -901102, "oauth_token is empty. " + requestTokenResponse);
                } else if (TextUtils.isEmpty(map.get("oauth_callback_confirmed"))) {
                    error = new ChannelResult(65537, -901112, "oauth_callback_confirmed is empty. " + requestTokenResponse);
                } else if (!map.get("oauth_callback_confirmed").equalsIgnoreCase("true")) {
                    String gameCode = SdkConfiguration.getInstance().getGameCode();
                    error = new ChannelResult(65537, -901103, "callback confirm failed. add callback URL in twitter console " + "nm" + gameCode + "://nmwebview/twittercallback");
                }

                if (error != null) {
                    TwitterLogger.w("[signIn-requestToken] - " + error.toString(), "TWITTER_REQUEST_TOKEN_WARNING", null);
                    callback.onSignIn(error, null, null);
                } else {
                    // Captured by the web view listener and compared with the token returned after
                    // the user approves.
                    String requestToken = map.get("oauth_token");
                    TwitterContents contents = new TwitterContents(requestToken);

                    // Only FAILED and CLOSED lead to a callback; any other state is ignored by
                    // this listener.
                    WebView.contents(contents).listener((state, webViewResult) -> {
                            if (state == WebViewState.FAILED) {
                                callback.onSignIn(new ChannelResult(webViewResult.getResultCode(), webViewResult.getMessage()), null, null);
                            } else if (state == WebViewState.CLOSED) {
                                Logger2.logDebug(TAG, "result : " + webViewResult.getResultCode() + ", " + webViewResult.getMessage());
                                Logger2.logDebug(TAG, "resultString : " + webViewResult.getData());
                                int errorCode = 0;
                                String resultString = "";
                                // The data is either an Integer, used as the detail code only in
                                // the default branch, or a String query after approval; any other
                                // type leaves errorCode 0 and resultString empty.
                                if (webViewResult.getData() instanceof Integer) {
                                    errorCode = (int) webViewResult.getData();
                                }
                                if (webViewResult.getData() instanceof String) {
                                    resultString = webViewResult.getData().toString();
                                }

                                // Result code 0 is reported as a user cancel (131073/-901104), 1
                                // carries the approval query, and any other code is passed through
                                // with the Integer data as its detail code.
                                switch (webViewResult.getResultCode()) {
                                    case 0:
                                        callback.onSignIn(new ChannelResult(131073, -901104, "user canceled signIn."), null, null);
                                        break;
                                    case 1:
                                        Map<String, String> resultMap = parseQuery(resultString);
                                        // equalsIgnoreCase(null) is false, so a missing
                                        // oauth_token, or String data that was absent and parsed
                                        // to an empty map, also ends here with -901107.
                                        if (!requestToken.equalsIgnoreCase(resultMap.get("oauth_token"))) {
                                            ChannelResult tokenError = new ChannelResult(65537, -901107, "requestToken and verifierToken are different.");
                                            TwitterLogger.w("[signIn-requestToken-login] - " + tokenError.toString(), "TWITTER_WEBVIEW_RESPONSE_WARNING", null);
                                            callback.onSignIn(tokenError, null, null);
                                        } else {

                                            // The access-token call carries the approved request
                                            // token and no token secret; oauth_verifier from the
                                            // same query is sent below.
                                            TwitterNetwork network = new TwitterNetwork(getConsumerKey(activity), getConsumerSecret(activity), resultMap.get("oauth_token"), null);
                                            TwitterNetwork.TwitterNetworkCallback accessTokenCallback = (response, accessTokenResponse) -> {
                                                if (response.isSuccess()) {
                                                    Map<String, String> accessTokenValues = parseQuery(accessTokenResponse);
                                                    ChannelResult accessTokenError = null;
                                                    // All four checks always run. Each value that is
                                                    // present is saved to the session right away, even
                                                    // if a later check fails. accessTokenError keeps only the last
                                                    // failure, so a missing screen_name replaces any
                                                    // earlier error.
                                                    if (TextUtils.isEmpty(accessTokenValues.get("oauth_token"))) {
                                                        accessTokenError = new ChannelResult(65537, -901110, "oauth_token is empty. " + accessTokenValues.keySet());
                                                    } else {
                                                        TwitterDataManager.setSessionValue(activity, "authToken", accessTokenValues.get("oauth_token"));
                                                    }

                                                    if (TextUtils.isEmpty(accessTokenValues.get("oauth_token_secret"))) {
                                                        accessTokenError = new ChannelResult(65537, -901114, "oauth_token_secret is empty. " + accessTokenValues.keySet());
                                                    } else {
                                                        TwitterDataManager.setSessionValue(activity, "authTokenSecret", accessTokenValues.get("oauth_token_secret"));
                                                    }

                                                    if (TextUtils.isEmpty(accessTokenValues.get("user_id"))) {
                                                        accessTokenError = new ChannelResult(65537, -901115, "user_id is empty. " + accessTokenValues.keySet());
                                                    } else {
                                                        TwitterDataManager.setSessionValue(activity, "userId", accessTokenValues.get("user_id"));
                                                    }

                                                    if (TextUtils.isEmpty(accessTokenValues.get("screen_name"))) {
                                                        accessTokenError = new ChannelResult(65537, -901116, "screen_name is empty. " + accessTokenValues.keySet());
                                                    }

                                                    if (accessTokenError != null) {
                                                        TwitterLogger.w("[signIn-requestToken-login-accessToken] - " + accessTokenError.toString(), "TWITTER_ACCESS_TOKEN_WARNING", null);
                                                        callback.onSignIn(accessTokenError, null, null);
                                                    } else {
                                                        callback.onSignIn(new ChannelResult(0, "Success"), accessTokenValues.get("user_id"), accessTokenValues.get("oauth_token"));
                                                    }

                                                } else {
                                                    // A 65539 failure is re-tagged with detail -901108
                                                    // but keeps its message; other failure results pass
                                                    // through unchanged.
                                                    if (response.getCode() == 65539) {
                                                        response = new ChannelResult(65539, -901108, response.getMessage());
                                                    }
                                                    TwitterLogger.e("[signIn-requestToken-login-accessToken] - " + response.toString(), "TWITTER_ACCESS_TOKEN_ERROR", null);
                                                    callback.onSignIn(response, null, null);
                                                }
                                            };

                                            network.accessToken(resultMap.get("oauth_verifier"), accessTokenCallback);
                                        }
                                        break;
                                    default:
                                        ChannelResult webViewError = new ChannelResult(webViewResult.getResultCode(), errorCode, webViewResult.getMessage());
                                        TwitterLogger.w("[signIn-requestToken-login] - " + webViewError.toString(), "TWITTER_WEBVIEW_RESPONSE_WARNING", null);
                                        callback.onSignIn(webViewError, null, null);
                                        break;
                                }
                            }
                    }).show();
                }
            } else {
                // Same re-tagging as the access-token step, with detail -901101 for the
                // request-token call.
                if (result.getCode() == 65539) {
                    result = new ChannelResult(65539, -901101, result.getMessage());
                }
                TwitterLogger.e("[signIn-requestToken] - " + result.toString(), "TWITTER_REQUEST_TOKEN_ERROR", null);
                callback.onSignIn(result, null, null);
            }
        };

        // There is no user token yet, so both token arguments are null; networkCallback above runs
        // when this request completes.
        TwitterNetwork network = new TwitterNetwork(getConsumerKey(activity), getConsumerSecret(activity), null, null);
        network.requestToken(networkCallback);
    }

    /**
     * Splits on & and then =, without percent-decoding. A pair must split into exactly two parts:
     * "a=1&b=&c=x=y" gives only {a=1}, since "b=" yields one part and "c=x=y" three. A repeated
     * key keeps its last value, and null or empty input gives an empty map.
     */
    final Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(query)) {
            return map;
        }

        String[] splits = query.split("&");
        for (String kv : splits) {
            String[] kvSplit = kv.split("=");
            if (kvSplit.length == 2) {
                map.put(kvSplit[0], kvSplit[1]);
            }
        }

        return map;
    }

    public interface AutoSignInCallback {
        void onSignIn(ChannelResult result);
    }

    /**
     * userId and token are null on every failure path.
     */
    public interface SignInCallback {
        void onSignIn(ChannelResult result, String userId, String token);
    }

    public interface SignOutListener {
        void onSignOut(ChannelResult result);
    }

	/**
	 * Inflates the overlay only once and tints its indeterminate spinner #FFCC00 with MULTIPLY.
	 * Each call adds it to the window's root view if detached and makes it visible, returning
	 * quietly without an activity, a window or a ViewGroup root.
	 */
	private void showLoading() {
		Logger2.logDebug(TAG, "showLoading");
		Activity activity = ActivityManager2.getInstance().getActivity();
		if (activity == null) {
			Logger2.logDebug(TAG, "activity is null");
			return;
		}

		Window window = activity.getWindow();
		if (window == null) {
			Logger2.logDebug(TAG, "window is null");
			return;
		}

		View rootView = window.getDecorView().getRootView();
		if (rootView instanceof ViewGroup) {
			ViewGroup rootViewGroup = (ViewGroup) rootView;

			if (loadingView == null) {
				loadingView = LayoutInflater.from(activity).inflate(R.layout.layoutId, null);
				
				ProgressBar pbLoading = loadingView.findViewById(R.id.viewId);
				pbLoading.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC00"), PorterDuff.Mode.MULTIPLY);
			}

			// Without this check, addView throws IllegalStateException on a second call, because
			// the view already has a parent.
			if (loadingView.getParent() == null) {
				rootViewGroup.addView(loadingView);
			}
			loadingView.setVisibility(View.VISIBLE);
		} else {
			Logger2.logDebug(TAG, "rootView is not viewGroup");
		}
	}

	/**
	 * Only hides the view; it stays in its parent, so the next showLoading just makes it visible
	 * again.
	 */
	private void hideLoading() {
		Logger2.logDebug(TAG, "hideLoading");
		if (loadingView == null || loadingView.getParent() == null) {
			Logger2.logDebug(TAG, "loadingView == null || loadingView.getParent() == null");
			return;
		}

		loadingView.setVisibility(View.GONE);
	}

    @Override
    public void setChannel(String playerID, String targetPlayerID, String gameToken, final Session.ConnectCallback connectCallback) {
		// The token and user id come from ChannelIdProvider and the secret from
		// TwitterDataManager, as saved by signIn; after signOut or before any sign-in they may be
		// null.
		Context context = ActivityManager2.getInstance().getContext();
		String channelAccessToken = ChannelIdProvider.getChannelToken(context, getName());
		String channelAccessTokenSecret = TwitterDataManager.getSessionValue(context, "authTokenSecret");
		String channelUserId = ChannelIdProvider.getChannelId(context, getName());

		// A server constant chooses which fields to send, e.g.
		// "channelAccessToken,channelAccessTokenSecret,bogus" sends token and secret, logs bogus
		// and omits twitterUserId. Entries are matched exactly, so a space after a comma makes an
		// entry unknown.
		String paramList = SessionManager.getInstance().getConstant("twitterSetChannelParamList");
		if (TextUtils.isEmpty(paramList))
			paramList = "channelAccessToken,twitterUserId";

		String[] param = paramList.split(",");
		Map<String, String> paramsMap = new HashMap<>();
		for (int i = 0; i < param.length; i++) {
			switch (param[i]) {
				case "channelAccessToken":
					paramsMap.put("channelAccessToken", channelAccessToken);
					break;
				case "channelAccessTokenSecret":
					paramsMap.put("channelAccessTokenSecret", channelAccessTokenSecret);
					break;
				case "twitterUserId":
					paramsMap.put("twitterUserId", channelUserId);
					break;
				default:
					Logger2.logWarning(TAG, "unknown param : " + param[i]);
					break;
			}
		}

		// If no entry was recognised the default pair is sent, so the request never carries an
		// empty map.
		if (paramsMap.isEmpty()) {
			Logger2.logWarning(TAG, "twitterSetChannelParamList is invalid : " + paramList);
			paramsMap.put("channelAccessToken", channelAccessToken);
			paramsMap.put("twitterUserId", channelUserId);
		}

		Function2<ChannelResult, JSONObject, Unit> callback = new Function2<ChannelResult, JSONObject, Unit>() {
			@Override
			public Unit invoke(
					final ChannelResult result,
					final JSONObject authData
			) {
				// errorCode 1010 is checked before the result code and becomes 65538/-901117 with
				// errorCause as the message; optInt yields 0 when the field is missing.
				if (authData.optInt("errorCode") == 1010) {
					String message = authData.optString("errorCause");
					connectCallback.onConnect(new ChannelResult(65538, -901117, message), new ArrayList<>());
				} else {
					ChannelResult connectResult = result;
					switch (connectResult.getCode()) {
						// For result 0, errorCode must be present: getInt throws if it is missing
						// or not numeric, giving 196613 with the exception message. A nonzero
						// errorCode turns the success into 65538 with the server's errorMessage.
						case 0:
							try {
								int errorCode = authData.getInt("errorCode");
								if (errorCode != 0) {
									String errorMessage = authData.getString("errorMessage");
									String message = "Acme Auth Server errorCode : " + errorCode + ", " + "resultCode : " + connectResult.getCode() + ", " + "resultMessage : " + errorMessage;
									connectResult = new ChannelResult(65538, message);
								} else {
									connectResult = new ChannelResult(0, "Success");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								String message = e.getMessage();
								connectResult = new ChannelResult(196613, message);
							}
							break;
						// For 65538 a nonzero errorCode only rewrites the message; with errorCode
						// 0 or missing the original result is kept. Any other code is passed on
						// unchanged.
						case 65538:
							int errorCode = authData.optInt("errorCode");
							if (errorCode != 0) {
								String errorMessage = authData.optString("errorMessage");
								String message = "Acme Auth Server errorCode : " + errorCode + ", " + "resultCode : " + connectResult.getCode() + ", " + "resultMessage : " + errorMessage;
								connectResult = new ChannelResult(65538, message);
							}
							break;
						default:
							break;
					}
					connectCallback.onConnect(connectResult, new ArrayList<>());
				}
				return null;
			}
		};

		// The channel code is getCode parsed, i.e. 12, sent with the client id, device key and
		// Android id to the platform base URL.
		int channelCode = Integer.parseInt(getCode());
		String currentClientId = SdkConfig.getClientId();
		String currentDeviceKey = SessionManager.getInstance().getDeviceKey();
		String currentDeviceId = SdkUtils.getAndroidId(context);
		AuthNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getBaseUrl(), currentClientId, playerID, currentDeviceKey, gameToken, channelCode, targetPlayerID, currentDeviceId, paramsMap, callback);
    }

    /**
     * When the saved version differs from 4.8.0.3.1 it stores the new one and returns true, so
     * each change is reported once; getVersion must return non-null, since equals is called on it.
     */
    boolean updateVersion(Context context) {
        String oldVersion = TwitterDataManager.getVersion(context);

        if (!oldVersion.equals("4.8.0.3.1")) {
            TwitterDataManager.setVersion(context, "4.8.0.3.1");
            return true;
        }

        return false;
    }
}
