/*
 * Implements a sign-in channel plug-in backed by Google Play services. The host calls one shared
 * singleton to sign in, auto sign-in, authenticate, sign out and link a channel on the server.
 * Each user-facing flow first runs createPrecheckError. It then drives the shared GoogleSignInAuth
 * through a signIn callback followed by a getGoogleSignInUser callback, and maps the outcome to a
 * ChannelResult with an operation-specific base code. The client id and the auth object are lazily
 * created static state, resolved through the activity current at first use and then kept.
 * Successful sign-ins save the Google id and id token in ChannelIdProvider under getName(), where
 * setChannel later reads the token back.
 */
package com.zalvovan.googlesignin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import app.device.ChannelIdProvider;

import app.constants.PlatformDetails;

import zalvovan.session.ChannelResult;
import zalvovan.session.DeviceUtil;
import zalvovan.session.Logger2;
import zalvovan.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.auth.ActivityManager2;
import app.auth.ChannelManager;
import app.auth.SdkConfiguration;
import app.auth.SessionManager;

import zalvovan.auth.AuthNetwork;

import org.json.JSONException;

import app.channel.ChannelPlugin;

import app.adid.SdkUtils;

/**
 * Singleton plug-in: the constructor is private and the only instance is built in the static
 * initializer.
 */
public final class GoogleSignInImpl implements ChannelPlugin {

    /**
     * Shared by the lazy initializers and the callbacks below, which call instance rather than
     * this.
     */
    public static final GoogleSignInImpl instance;
    /**
     * Resolved once, on the first getClientId call; a later activity change does not refresh the
     * cached value.
     */
    private static final Lazy clientId = LazyKt.lazy(() -> {
        // Web client id generated from google-services.json, empty when the resource is missing
        int resourceId = SdkUtils.getResourceId(ActivityManager2.getInstance().getActivity(), "string", "default_web_client_id");
        return resourceId != 0 ? ActivityManager2.getInstance().getActivity().getResources().getString(resourceId) : "";
    });
    /**
     * Built on first use with the activity at that moment and the cached client id. The same
     * object then serves every flow and receives onActivityResult.
     */
    private static final Lazy googleSignInAuth = LazyKt.lazy(() ->
            new GoogleSignInAuth(ActivityManager2.getInstance().getActivity(), GoogleSignInImpl.instance.getClientId()));

    /**
     * The lifecycle hooks here are no-ops; sign-in results reach this plug-in only through
     * onActivityResult.
     */
    @Override
    public void initialize() {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    /**
     * setChannel parses this with Integer.parseInt and sends it as the channel code, so it must
     * stay a decimal integer string.
     */
    public String getCode() {
        return "29";
    }

    public String getIdKey() {
        return "googleIdKey";
    }

    /**
     * Used as the storage key in ChannelIdProvider, as the channel name for requestChannelKey, and
     * as the name reported to sign-in callbacks.
     */
    public String getName() {
        return "GoogleSignIn";
    }

    private GoogleSignInImpl() {
    }

    static {
        // Logs the hard-coded plug-in version once, when the class loads.
        instance = new GoogleSignInImpl();
        String version = "4.7.0.1.3";
        StringBuilder sb = new StringBuilder();
        sb.append("[Plug-in Version] GoogleSignInWithoutPGS : ");
        sb.append(version);
        Log.i("GoogleSignInImpl", sb.toString());
    }

    public static final GoogleSignInImpl getInstance() {
        return instance;
    }

    final String getClientId() {
        return (String) clientId.getValue();
    }

    final GoogleSignInAuth getGoogleSignInAuth() {
        return (GoogleSignInAuth) googleSignInAuth.getValue();
    }

    /**
     * Writes the new version before returning true. The next call therefore sees a match and
     * returns false, so the version log is sent once per version change.
     */
    private final boolean updateStoredVersion(Context context) {
        GoogleSignInDataManager dataManager = new GoogleSignInDataManager();
        if (Intrinsics.areEqual(dataManager.getVersion(context), "4.7.0.1.3")) {
            return false;
        }
        dataManager.setVersion(context, "4.7.0.1.3");
        return true;
    }

    private final void sendVersionLogIfChanged() {
        Context context = ActivityManager2.getInstance().getContext();
        // With no context the stored version is left untouched, so the check is simply retried on
        // the next sign-in call.
        if (context != null && updateStoredVersion(context)) {
            new GoogleSignInLog().sendNewVersion("GoogleSignInWithoutPGS", "4.7.0.1.3", SdkConfiguration.getInstance().getGameCode());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the shared auth object. The sign-in callbacks below
        // only fire if the host routes results here.
        getGoogleSignInAuth().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public void setChannel(String playerId, String targetPlayerId, String gameToken, Session.ConnectCallback connectCallback) {
        // The token was saved by signIn before requestChannelKey. A missing token is sent as an
        // empty string rather than null.
        String idToken = ChannelIdProvider.getChannelToken(ActivityManager2.getInstance().getContext(), instance.getName());
        Map<String, String> extra = new HashMap<>();
        extra.put("googleIdToken", idToken != null ? idToken : "");
        extra.put("googleClientId", instance.getClientId());
        // Null player id, game token and target id are sent as empty strings. The callback maps
        // the transport result and the JSON body to one ChannelResult and hands it to
        // connectCallback.
        AuthNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getBaseUrl(), SdkConfiguration.getInstance().getGameCode(), playerId != null ? playerId : "", SessionManager.getInstance().getDeviceKey(), gameToken != null ? gameToken : "", Integer.parseInt(instance.getCode()), targetPlayerId != null ? targetPlayerId : "", DeviceUtil.getDeviceKey(), extra, (result, response) -> {
            int code = result.getCode();
            ChannelResult channelResult;
            if (code != 0) {
                // Any nonzero code other than 65538 is passed through unchanged, with domain and
                // message joined into the text.
                if (code != 65538) {
                    channelResult = new ChannelResult(result.getCode(), result.getDetailCode(),
                            result.getDomain() + " : " + result.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                } else {
                    // optInt yields 0 when errorCode is absent or not numeric. In that case the
                    // transport's own detail code is kept instead.
                    int errorCode = response.optInt("errorCode");
                    if (errorCode != 0) {
                        String errorMessage = response.optString("errorMessage");
                        channelResult = new ChannelResult(65538, errorCode,
                                "errorCode : " + errorCode + ", errorMessage : " + errorMessage
                                + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    } else {
                        channelResult = new ChannelResult(65538, result.getDetailCode(),
                                result.getDomain() + " : " + result.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    }
                }
            } else {
                // On transport success the body is read strictly: a missing errorCode or
                // errorMessage throws and is reported as 196613 / -1403201.
                try {
                    int errorCode = response.getInt("errorCode");
                    // Example: body {"errorCode":12,"errorMessage":"x"} gives ChannelResult(65538,
                    // 12, "errorCode : 12, errorMessage : x (...)").
                    if (errorCode != 0) {
                        String errorMessage = response.getString("errorMessage");
                        channelResult = new ChannelResult(65538, errorCode,
                                "errorCode : " + errorCode + ", errorMessage : " + errorMessage
                                + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    } else {
                        channelResult = new ChannelResult(0, "Success");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    channelResult = new ChannelResult(196613, -1403201,
                            e.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                }
            }
            if (connectCallback != null) {
                // The connect callback always receives an empty list from this path.
                connectCallback.onConnect(channelResult, new ArrayList<>());
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void signIn(Session.ConnectCallback connectCallback) {
        sendVersionLogIfChanged();
        // Precheck detail codes for sign-in: -1402001 without Play services, -1402003 without an
        // activity, -1402002 for a blank client id.
        ChannelResult precheckError = createPrecheckError(-1402000);
        if (precheckError != null) {
            if (connectCallback != null) {
                connectCallback.onConnect(precheckError, CollectionsKt.emptyList());
            }
            return;
        }
        Activity activity = ActivityManager2.getInstance().getActivity();
        GoogleSignInAuth auth = getGoogleSignInAuth();
        // Two steps: signIn establishes the session, then getGoogleSignInUser fetches the user
        // whose fields are validated and stored.
        auth.signIn(activity, (resultCode, error, signedInUser) -> {
            Logger2.logDebug("GoogleSignInImpl", "signIn result code:" + resultCode + ", error:" + error);
            if (resultCode == GoogleSignInAuth.ResultCode.SUCCESS) {
                getGoogleSignInAuth().getGoogleSignInUser(activity, (userResultCode, userError, user) -> {
                    Logger2.logDebug("GoogleSignInImpl", "getGoogleSignInUser result code:" + userResultCode + ", error:" + userError + ", user:" + user);
                    if (userResultCode == GoogleSignInAuth.ResultCode.SUCCESS) {
                        Pair<Integer, String> invalid = user.validate();
                        if (invalid != null) {
                            // The detail is the base minus the validation code. For example,
                            // validate returning (4, msg) gives -1402004.
                            ChannelResult channelResult = new ChannelResult("GOOGLE_DOMAIN", 65537, -1402000 - invalid.getFirst().intValue(), invalid.getSecond());
                            if (connectCallback != null) {
                                connectCallback.onConnect(channelResult, CollectionsKt.emptyList());
                            }
                            return Unit.INSTANCE;
                        }
                        // setChannel reads the id token back through ChannelIdProvider, so the id
                        // and token are saved before requestChannelKey is called.
                        ChannelIdProvider.setChannelId(activity, getName(), user.getGoogleId());
                        ChannelIdProvider.setChannelToken(activity, getName(), user.getIdToken());
                        // On success the callback is handed to ChannelManager, which reports the
                        // final result; this method does not call it again.
                        ChannelManager.getInstance().requestChannelKey(getName(), user.getGoogleId(), connectCallback);
                    } else {
                        ChannelResult channelResult = createResultError(-1402000, userResultCode, userError);
                        if (connectCallback != null) {
                            connectCallback.onConnect(channelResult, CollectionsKt.emptyList());
                        }
                    }
                    return Unit.INSTANCE;
                });
            } else {
                ChannelResult channelResult = createResultError(-1402000, resultCode, error);
                if (connectCallback != null) {
                    connectCallback.onConnect(channelResult, CollectionsKt.emptyList());
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Base -1405000. Unlike signIn, nothing is validated or stored, and listener is invoked
     * directly, so it must not be null.
     */
    public final void authenticate(final Function1<? super ChannelResult, Unit> listener) {
        sendVersionLogIfChanged();
        ChannelResult precheckError = createPrecheckError(-1405000);
        if (precheckError != null) {
            listener.invoke(precheckError);
            return;
        }
        Activity activity = ActivityManager2.getInstance().getActivity();
        GoogleSignInAuth auth = getGoogleSignInAuth();
        auth.signIn(activity, (resultCode, error, signedInUser) -> {
            Logger2.logDebug("GoogleSignInImpl", "signIn result code:" + resultCode + ", error:" + error);
            if (resultCode == GoogleSignInAuth.ResultCode.SUCCESS) {
                getGoogleSignInAuth().getGoogleSignInUser(activity, (userResultCode, userError, user) -> {
                    Logger2.logDebug("GoogleSignInImpl", "getGoogleSignInUser result code:" + userResultCode + ", error:" + userError);
                    // createResultError turns a successful user fetch into ChannelResult(0,
                    // "Success"), so every outcome reaches the listener here.
                    listener.invoke(createResultError(-1405000, userResultCode, userError));
                    return Unit.INSTANCE;
                });
            } else {
                listener.invoke(createResultError(-1405000, resultCode, error));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Base -1401000. This flow only continues when an existing sign-in is reported; it never
     * starts one from scratch.
     */
    public void autoSignIn(Session.ChannelSignInCallback channelSignInCallback) {
        sendVersionLogIfChanged();
        ChannelResult precheckError = createPrecheckError(-1401000);
        if (precheckError != null) {
            if (channelSignInCallback != null) {
                channelSignInCallback.onChannelSignIn(precheckError, instance.getName());
            }
            return;
        }
        Activity activity = ActivityManager2.getInstance().getActivity();
        GoogleSignInAuth auth = getGoogleSignInAuth();
        if (!auth.isSignedIn(activity)) {
            // Without a prior sign-in, signIn is never called and the caller gets detail -1401005.
            ChannelResult channelResult = new ChannelResult(196610, -1401005, "Not authenticated GoogleSignIn.");
            if (channelSignInCallback != null) {
                channelSignInCallback.onChannelSignIn(channelResult, getName());
                return;
            }
            return;
        }
        getGoogleSignInAuth().signIn(activity, (resultCode, error, signedInUser) -> {
            Logger2.logDebug("GoogleSignInImpl", "signIn result code:" + resultCode + ", error:" + error);
            if (resultCode == GoogleSignInAuth.ResultCode.SUCCESS) {
                getGoogleSignInAuth().getGoogleSignInUser(activity, (userResultCode, userError, user) -> {
                    Logger2.logDebug("GoogleSignInImpl", "getGoogleSignInUser result code:" + userResultCode + ", error:" + userError + ", user:" + user);
                    if (userResultCode == GoogleSignInAuth.ResultCode.SUCCESS) {
                        Pair<Integer, String> invalid = user.validate();
                        if (invalid != null) {
                            ChannelResult channelResult = new ChannelResult("GOOGLE_DOMAIN", 65537, -1401000 - invalid.getFirst().intValue(), invalid.getSecond());
                            if (channelSignInCallback != null) {
                                channelSignInCallback.onChannelSignIn(channelResult, getName());
                            }
                            return Unit.INSTANCE;
                        }
                        // When no id is stored yet, any validated account is accepted and saved
                        // below.
                        String savedUserId = ChannelIdProvider.getChannelId(activity, getName());
                        if (savedUserId != null) {
                            // A different Google account than the stored channel user: sign it out again
                            if (!Intrinsics.areEqual(savedUserId, user.getGoogleId())) {
                                // The sign-out runs asynchronously; the mismatch result below is
                                // delivered without waiting for it, and the stored id and token
                                // stay as they were.
                                getGoogleSignInAuth().signOut(() -> {
                                    Logger2.logDebug("GoogleSignInImpl", "Channel user id is not matched.");
                                    return Unit.INSTANCE;
                                });
                                ChannelResult channelResult = new ChannelResult("NETMARBLES_DOMAIN", 131074, -1401106, "Channel user id is not matched.");
                                if (channelSignInCallback != null) {
                                    channelSignInCallback.onChannelSignIn(channelResult, getName());
                                }
                                return Unit.INSTANCE;
                            }
                        }
                        ChannelIdProvider.setChannelId(activity, getName(), user.getGoogleId());
                        ChannelIdProvider.setChannelToken(activity, getName(), user.getIdToken());
                    }
                    // Reached both after a successful save and when getGoogleSignInUser failed.
                    // createResultError returns Success for code 0. Unlike signIn, a successful
                    // auto sign-in never calls requestChannelKey.
                    ChannelResult channelResult = createResultError(-1401000, userResultCode, userError);
                    if (channelSignInCallback != null) {
                        channelSignInCallback.onChannelSignIn(channelResult, getName());
                    }
                    return Unit.INSTANCE;
                });
            } else {
                ChannelResult channelResult = createResultError(-1401000, resultCode, error);
                if (channelSignInCallback != null) {
                    channelSignInCallback.onChannelSignIn(channelResult, getName());
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Base -1404000. The stored id and token are cleared only inside the completion callback, so
     * Success is reported after the auth sign-out finishes.
     */
    public void signOut(Session.DisconnectCallback disconnectCallback) {
        ChannelResult precheckError = createPrecheckError(-1404000);
        if (precheckError != null) {
            if (disconnectCallback != null) {
                disconnectCallback.onChannelDisconnected(precheckError);
            }
            return;
        }
        final Activity activity = ActivityManager2.getInstance().getActivity();
        getGoogleSignInAuth().signOut(() -> {
            ChannelIdProvider.setChannelId(activity, GoogleSignInImpl.instance.getName(), null);
            ChannelIdProvider.setChannelToken(activity, GoogleSignInImpl.instance.getName(), null);
            ChannelResult channelResult = new ChannelResult(0, "Success");
            if (disconnectCallback != null) {
                disconnectCallback.onChannelDisconnected(channelResult);
            }
            return Unit.INSTANCE;
        });
    }


    /**
     * Only logs warnings and always returns true; the same checks block actual calls in
     * createPrecheckError.
     */
    public boolean checkConfiguration() {
        if (!SdkUtils.isClassAvailable("com.google.android.gms.auth.api.signin.GoogleSignIn")) {
            Logger2.logWarning("GoogleSignInImpl", "play-services was not found.");
        }
        if (ActivityManager2.getInstance().getActivity() != null && StringsKt.isBlank(instance.getClientId())) {
            Logger2.logWarning("GoogleSignInImpl", "ClientId was not found. Check google-services.json or google-services gradle plugin in build.gradle");
        }
        return true;
    }

    /**
     * Logs the Play services version when that integer resource exists. It then logs the client
     * id, which resolves and caches it on first use.
     */
    public void print() {
        String tag = "GoogleSignInImpl";
        Context context = ActivityManager2.getInstance().getContext();
        if (context != null) {
            int resourceId = SdkUtils.getResourceId(context, "integer", "google_play_services_version");
            if (resourceId != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("GooglePlayService SDK version ");
                sb.append(context.getResources().getInteger(resourceId));
                Log.i(tag, sb.toString());
            }
        }
        StringBuilder clientIdMessage = new StringBuilder();
        clientIdMessage.append("clientId : ");
        clientIdMessage.append(instance.getClientId());
        Logger2.logDebug(tag, clientIdMessage.toString());
    }

    /**
     * Returns null when every check passes. Callers treat a non-null result as final and report it
     * without starting a sign-in. Each failure subtracts a small offset from the caller's base
     * code.
     */
    private final ChannelResult createPrecheckError(int baseCode) {
        if (!SdkUtils.isClassAvailable("com.google.android.gms.auth.api.signin.GoogleSignIn")) {
            return new ChannelResult(196611, baseCode - 1, "play-services was not found.");
        }
        // The activity is checked first: the client id is resolved through it and cached once read.
        if (ActivityManager2.getInstance().getActivity() == null) {
            return new ChannelResult(196610, baseCode - 3, "Activity is null. try again after createSession.");
        }
        if (StringsKt.isBlank(instance.getClientId())) {
            return new ChannelResult(196610, baseCode - 2, "clientId is null or empty.");
        }
        return null;
    }

    /**
     * Maps an auth result code to a ChannelResult. Canceled maps to 131073 and error to 65537
     * under GOOGLE_DOMAIN; success yields Success; any other code is passed through as-is. Every
     * non-success branch reads error, so it must be non-null there. Example: base -1401000 with
     * error (7, "msg") on ERROR gives detail -1401007.
     */
    final ChannelResult createResultError(int baseCode, int resultCode, Pair<Integer, String> error) {
        if (resultCode == GoogleSignInAuth.ResultCode.CANCELED) {
            return new ChannelResult(131073, baseCode - error.getFirst().intValue(), error.getSecond());
        } else if (resultCode != GoogleSignInAuth.ResultCode.ERROR) {
            // Success returns before error is touched, which lets callers pass a null error for a
            // successful result.
            return resultCode != GoogleSignInAuth.ResultCode.SUCCESS ? new ChannelResult("GOOGLE_DOMAIN", resultCode, baseCode - error.getFirst().intValue(), error.getSecond()) : new ChannelResult(0, "Success");
        } else {
            return new ChannelResult("GOOGLE_DOMAIN", 65537, baseCode - error.getFirst().intValue(), error.getSecond());
        }
    }
}
