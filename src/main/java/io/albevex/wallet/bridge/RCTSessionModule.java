/*
 * Exposes the Session SDK to JS as "NMGSessionModule". It covers creating, resetting and signing
 * in to a session, connecting and disconnecting login channels, and channel authentication. It
 * also reads session values, builds a redirect URL and returns channel credentials. JS sends
 * channels as codes, and ChannelCodeMapper turns them into SDK channel names, and names back into
 * codes for the sign-in listener. Asynchronous SDK calls are posted to mainHandler and answer an
 * optional callback with a ChannelResult mapped by ReactConverters.errorToMap. After a successful
 * channel connect or option selection, the player ID is passed to the Nmss4WalletSa instance.
 */
package io.albevex.wallet.bridge;

import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zalvovan.nmss4wallet.Nmss4WalletSa;
import com.zalvovan.signinwithapple.SignInWithAppleImpl;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import zalvovan.session.ChannelResult;
import zalvovan.session.DeviceUtil;
import zalvovan.session.GoogleSignIn2;
import zalvovan.session.Logger2;
import zalvovan.session.Session;
import zalvovan.session.SignInWithApple;

import app.auth.SessionManager;
import app.adid.SdkUtils;
import app.prefs.ChannelCodeMapper;
import app.prefs.PrefKeys;
import app.device.ChannelIdProvider;

public class RCTSessionModule extends RCTBaseModule {

  public RCTSessionModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "NMGSessionModule";
  }

  @ReactMethod
  public void finish() {
    // Ends the whole process, not just the activity, and JS gets no reply.
    System.exit(0);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String joinedCountryCode() {
    return Session.getInstance().getJoinedCountryCode();
  }


  @ReactMethod(isBlockingSynchronousMethod = true)
  public String countryCode() {
    return Session.getInstance().getCountryCode();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String playerId() {
    return Session.getInstance().getPlayerID();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String gameToken() {
    return Session.getInstance().getGameToken();
  }

  @ReactMethod
  public void createSession(Callback callback) {
    mainHandler.post(() -> {
      // The current activity is read when the posted task runs on the main thread, not when JS
      // makes the call.
      Session.createSession2(this.getReactApplicationContext().getCurrentActivity(), (result) -> {
        if (result.isSuccess()) {
          // The device key is saved only on success, so a failed creation leaves any previously
          // saved key in place.
          PrefKeys.saveDeviceKey(DeviceUtil.getDeviceKey());
        }
        if (callback != null) {
          callback.invoke(ReactConverters.errorToMap(result));
        }
      });
    });
  }

  @ReactMethod
  public void signIn(Callback callback) {
    mainHandler.post( ()-> Session.getInstance()
        .signIn((result) -> {
          if (callback != null) {
            callback.invoke(ReactConverters.errorToMap(result));
          }
        }));
  }

  @ReactMethod
  public void resetSession() {
    mainHandler.post(() -> Session.getInstance().resetSession());
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String channelId(String channelCode) {
    // The code from JS is mapped to a channel name before the lookup, as in the other channel
    // methods.
    return Session.getInstance().getChannelID(ChannelCodeMapper.toChannelName(channelCode));
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String connectedChannelsByAuthServer() {
    return Session.getInstance().getConnectedChannelsByAuthServer();
  }

  @ReactMethod
  public void connectToChannel(String channelCode, Callback callback) {
    // Mapping and logging run on the calling thread, and only the SDK call is posted.
    String channelName = ChannelCodeMapper.toChannelName(channelCode);
    Logger2.logDebug("Session", "connectToChannel : " + channelCode);
    mainHandler.post( ()-> Session.getInstance()
        .connectToChannel(channelName, (result, list) -> {
          Logger2.logDebug("Session", "connectToChannel result " + result);
          if (callback != null) {
            WritableArray array = Arguments.createArray();
            // A null or empty option list gives JS an empty array. Otherwise each option becomes
            // one map, in list order.
            if (list != null && list.size() > 0) {
              for (Session.ChannelConnectOption option : list) {
                array.pushMap(ReactConverters.channelRequestToMap(option));
              }
            }
            Logger2.logDebug("Session", "connectToChannel result callback " + array);
            // This sits inside the callback check, so the player ID goes to the secure module only
            // when JS passed a callback.
            setUserIdToSecureModule(result);
            callback.invoke(ReactConverters.errorToMap(result), array);
          }
        }));
  }

  @ReactMethod
  public void selectChannelConnectOption(ReadableMap map, Callback callback) {
    // The map is converted on the calling thread, before the task is posted.
    Session.ChannelConnectOption channelConnectOption = ReactConverters.mapToChannelRequest(map);
    mainHandler.post( ()-> Session.getInstance().selectChannelConnectOption(channelConnectOption, (result) -> {
      // Here the player ID is forwarded whether or not a callback was given.
      setUserIdToSecureModule(result);
      if (callback != null) {
        callback.invoke(ReactConverters.errorToMap(result));
      }
    }));
  }

  @ReactMethod
  public void setChannelSignInListener(Callback callback) {
    mainHandler.post( ()-> Session.getInstance().setChannelSignInListener((result, channelName) -> {
      if (callback != null) {
        // The SDK's channel name is turned back into a code, so JS sees the same codes it sends.
        callback.invoke(ReactConverters.errorToMap(result), ChannelCodeMapper.toChannelCode(channelName));
      }
    }));
  }

  @ReactMethod
  public void disconnectFromChannel(String channelCode, Callback callback) {
    mainHandler.post(() -> Session.getInstance()
        .disconnectFromChannel(ChannelCodeMapper.toChannelName(channelCode), (result) -> {
          if (callback != null) {
            callback.invoke(ReactConverters.errorToMap(result));
          }
        }));
  }

  private void setUserIdToSecureModule(ChannelResult result) {
    // Only a successful result forwards the player ID. Any exception from the secure module is
    // dropped, so the session result still reaches JS.
    if (result.isSuccess()) {
      try {
        Nmss4WalletSa.getInstObj().SetUserId(Session.getInstance().getPlayerID());
      } catch (Exception e) {}
    }
  }

  @ReactMethod
  public void authenticate(String channel, Callback callback) {
    mainHandler.post(() -> {
      if (callback != null) {
        try {
          // "1" and "12" answer -1001 without calling any SDK. "26" and "29" start an
          // authentication flow, and any other code answers -1002. A null channel makes the String
          // switch throw NullPointerException, which the catch reports as -1099. With no callback,
          // nothing runs at all.
          switch (channel) {
            case "1":   // facebook
            case "12":  // twitter
              callback.invoke(ReactConverters.errorToMap(new ChannelResult("WALLET_DOMAIN", 196611, -1001, "current channel is not support")));
              break;
            case "26":
              SignInWithApple.authenticate((result) -> callback.invoke(ReactConverters.errorToMap(result)));
              break;
            case "29":
              GoogleSignIn2.INSTANCE.authenticate((result) -> callback.invoke(ReactConverters.errorToMap(result)));
              break;
            default:
              callback.invoke(ReactConverters.errorToMap(new ChannelResult("WALLET_DOMAIN", 196610, -1002, "channelCode is invalid")));
              break;
          }
        } catch (Exception ex) {
          callback.invoke(ReactConverters.errorToMap(new ChannelResult("WALLET_DOMAIN", 65537, -1099, "unknown error")));
        }
      }

    });
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String makeOvenUrl(String redirectUrl, ReadableMap params) {
    String ovenizedUrl = "";
    // Without an ovenUrl constant, an empty string is returned. Parameters are appended in order:
    // redirect_url, then JS params, then session params. Appending never replaces, so a repeated
    // key appears twice. Null values become empty. For example, base plus redirect "r", params
    // {a:"1"} and session {b:null} gives base?redirect_url=r&a=1&b=.
    String ovenUrl = SessionManager.getInstance().getConstant("ovenUrl");
    if (ovenUrl != null && !ovenUrl.isEmpty()) {
      Map<String, String> paramMap = SessionManager.getInstance().getAllParams();
      Uri.Builder builder = Uri.parse(ovenUrl).buildUpon().appendQueryParameter("redirect_url", redirectUrl);
      if (params != null) {
        ReadableMapKeySetIterator iterator = params.keySetIterator();
        while (iterator.hasNextKey()) {
          String key = iterator.nextKey();
          String paramValue = params.getString(key);
          builder.appendQueryParameter(key, (paramValue != null) ? paramValue : "");
        }
      }
      for (String key : paramMap.keySet()) {
        String paramValue = paramMap.get(key);
        builder.appendQueryParameter(key, (paramValue != null) ? paramValue : "");
      }
      ovenizedUrl = builder.build().toString();
    }
    return ovenizedUrl;
  }


  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap credential(String channelCode) {
    // Returns a map and never null. An unknown code gives an empty map. An exception keeps only
    // what was put before it, and for "26" a null dataMap leaves the map empty.
    WritableMap map = Arguments.createMap();
    try {
      switch (channelCode) {
        case "1":
          map.putString("channelAccessToken", ChannelIdProvider.getChannelToken(context, "Facebook"));
          break;
        case "12":
          String channelAccessToken = ChannelIdProvider.getChannelToken(context, "Twitter");
          String twitterUserId = ChannelIdProvider.getChannelId(context, "Twitter");
          map.putString("channelAccessToken", channelAccessToken);
          map.putString("twitterUserId", twitterUserId);
          break;
        case "26":
          // Reads the field named credentialData by reflection, and setAccessible lifts Java
          // access checks. If the field does not exist, the exception leaves the map empty.
          Field credentialData = SignInWithAppleImpl.getInstance().getClass().getDeclaredField("credentialData");
          credentialData.setAccessible(true);

          @SuppressWarnings("unchecked")
          HashMap<Object, String> dataMap = (HashMap<Object, String>) credentialData.get(SignInWithAppleImpl.getInstance());
          map.putString("user", dataMap.get("user"));
          map.putString("authorizationCode", dataMap.get("authorizationCode"));
          map.putString("identityToken", dataMap.get("identityToken"));
          break;
        case "29":
          String idToken = ChannelIdProvider.getChannelToken(context, "GoogleSignIn");
          // The Google client ID comes from the app's metadata under "google.client.id", not from
          // the session.
          String clientId = SdkUtils.getMetaDataString(context, "google.client.id");
          map.putString("googleIdToken", idToken);
          map.putString("googleClientId", clientId);
          break;
        default:
          break;
      }
    } catch (Exception e) {}
    return map;
  }

}
