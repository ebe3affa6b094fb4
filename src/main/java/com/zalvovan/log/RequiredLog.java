/*
 * Keeps one shared JSON object of common log fields (device, app, session and extra parameters)
 * and hands out timestamped copies of it for each log record. The constructor fills every field
 * once. Session, lifecycle and ExtraParams callbacks then post Runnables to LogManager.LogThread,
 * and those Runnables refresh only the fields that may have changed. When a refresh actually
 * changes a value, the registered RequiredLogEventListener is told through onUpdated.
 * buildLogObject copies the current fields and adds a time, a millisecond timestamp and a random
 * key, so the shared object itself never receives per-record values.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import app.adid.SdkUtils;
import app.auth.ActivityManager2;
import app.auth.ChannelManager;
import app.auth.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

import params.ExtraParams;

import listener.SessionLogListener;

import app.device.ChannelIdProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class RequiredLog implements SessionLogListener, ExtraParams.Listener {

  private static final String TAG = "RequiredLog";

  /**
   * Field map shared by every handler below; apart from the constructor's initial fill, its values
   * change only inside Runnables run by LogManager.LogThread, and it is read through the
   * synchronized toJsonString.
   */
  private JSONObject data = new JSONObject();

  private RequiredLog() {
    // With no application context, every context- or session-dependent field is stored as an empty
    // string, so those keys always exist; the fields after the if/else are filled in both cases.
    final Context context = ActivityManager2.getInstance().getApplicationContext();

    try {
      if (context == null) {
        data.put("I_CountryCD", new String());
        data.put("I_PID", new String());
        data.put("I_TID", new String());
        data.put("I_GameVersion", new String());
        data.put("I_UDID", new String());
        data.put("I_PlatformADID", new String());
        data.put("I_City", new String());
        data.put("I_World", new String());
        data.put("I_Region", new String());
        data.put("I_JoinedCountryCode", new String());
      } else {
        data.put("I_CountryCD", SessionManager.getInstance().getCountryCode());
        data.put("I_PID", SessionManager.getInstance().getPlayerId());
        data.put("I_TID", SessionManager.getInstance().getCachedDeviceKey());
        data.put("I_GameVersion", SdkUtils.getAppVersionName(context));
        data.put("I_UDID", getUdid(context));
        data.put("I_PlatformADID", getPlatformAdid(context));
        data.put("I_City", getCity());
        data.put("I_World", getWorld());
        data.put("I_Region", getRegion());
        data.put("I_JoinedCountryCode", getJoinedCountryCode());
      }

      data.put("I_OS", "1"); // 플랫폼 ID(안드로이드 1)
      data.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
      data.put("I_DeviceModel", SdkUtils.getDeviceModel());
      data.put("I_TimeZone", SdkUtils.getTimeZoneOffsetShort());
      data.put("I_LanguageCD", Locale.getDefault().toString());
      data.put("I_SDKVersion", SdkConfig.getVersion());
      data.put("I_ChannelType", "100");
      // Holds the value from getConnectIp, which is the client IP.
      data.put("I_ConnectIP", getConnectIp());
      data.put("I_GameCode", SdkConfig.getClientId());

      // Extra parameters are written last, so an extra key that shares a name with a built-in
      // field such as I_OS replaces the built-in value; keys whose value is null are skipped
      // rather than stored.
      ExtraParams extraParams = ExtraParams.getInstance();
      for (String k : extraParams.getKeys()) {
        String v = extraParams.getValue(k);
        if (v != null) {
          data.put(k, v);
        }
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Callback fired only after a refresh changes at least one stored value; it runs on the log
   * thread that ran the refresh.
   */
  public interface RequiredLogEventListener {
    void onUpdated();
  }

  private RequiredLogEventListener listener;

  public void setRequiredLogEventListener(RequiredLogEventListener listener) {
    this.listener = listener;
  }

  /**
   * Returns whatever fetchAdId gives back at once, empty if it has nothing; when the callback
   * delivers an id later, a task on the log thread overwrites I_PlatformADID, using an empty
   * string if that id is empty.
   */
  private String getPlatformAdid(Context context) {
    String adid = SdkUtils.fetchAdId(context, new SdkUtils.IdCallback() {
          @Override
          public void onReceived(final String adId) {
            synchronized (this) {
              Runnable task = new Runnable() {
                @Override
                public void run() {
                  try {
                    data.put("I_PlatformADID", TextUtils.isEmpty(adId) ? new String() : adId);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              };
              LogManager.LogThread.getInstance().put(task);
            }
          }
        }
    );

    if (TextUtils.isEmpty(adid)) {
      adid = new String();
    }

    return adid;
  }

  /**
   * Uses the Android ID, logging an error and returning an empty string when it is null or empty,
   * so I_UDID is never null.
   */
  private String getUdid(Context context) {
    String udid = SdkUtils.getAndroidId(context);
    if (TextUtils.isEmpty(udid)) {
      Logger2.logError(TAG, "ANDROID_ID is null or empty");
      udid = new String();
    }
    return udid;
  }

  /**
   * Builds a comma-separated list of the codes of every channel that has a non-empty channel id;
   * for example, two such channels with codes 201 and 202 give "201,202". With no matching channel
   * the result is the literal "100", the same value the constructor and onInitializedSession
   * store.
   */
  private String getChannelType() {
    StringBuffer sb = new StringBuffer();
    boolean none = true;

    Context context = ActivityManager2.getInstance().getApplicationContext();
    ChannelManager manager = ChannelManager.getInstance();
    for (String id : manager.getChannelNames()) {
      if (!TextUtils.isEmpty(ChannelIdProvider.getChannelId(context, id))) {
        none = false;
        // The separator is added only before the second and later codes, so there is no leading or
        // trailing comma.
        if (sb.length() > 0) {
          sb.append(",");
        }
        sb.append(manager.getChannel(id).getCode());
      }
    }

    if (none) {
      sb.append("100");
    }

    return sb.toString();
  }

  /**
   * Like the getters below it, this turns a null or empty session value into an empty string so
   * the stored field is never null.
   */
  private String getCity() {
    String town = SessionManager.getInstance().getCity();
    if (TextUtils.isEmpty(town)) {
      town = new String();
    }
    return town;
  }

  /**
   * Returns the session's client IP, or an empty string if it has none.
   */
  private String getConnectIp() {
    String clientIp = SessionManager.getInstance().getClientIp();
    if (TextUtils.isEmpty(clientIp)) {
      clientIp = new String();
    }
    return  clientIp;
  }

  private String getJoinedCountryCode() {
    String joinedCountryCode = SessionManager.getInstance().getJoinedCountryCode();
    if (TextUtils.isEmpty(joinedCountryCode)) {
      joinedCountryCode = new String();
    }
    return joinedCountryCode;
  }

  private String getRegion() {
    String region = SessionManager.getInstance().getRegion();
    if (TextUtils.isEmpty(region)) {
      region = new String();
    }
    return region;
  }

  private String getWorld() {
    String world = SessionManager.getInstance().getWorld();
    if (TextUtils.isEmpty(world)) {
      world = new String();
    }
    return world;
  }

  /**
   * Refreshes only I_TimeZone, comparing the stored offset with the current one so the listener
   * fires only when the device time zone actually changed while paused.
   */
  @Override
  synchronized public void onResume() {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        boolean diff = false;

        try {
          String old = data.optString("I_TimeZone", "");
          String next = SdkUtils.getTimeZoneOffsetShort();
          if (!old.equals(next)) {
            data.put("I_TimeZone", next);
            diff = true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (diff && listener != null) {
          listener.onUpdated();
        }
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  /**
   * Pause, stop and destroy leave every field untouched.
   */
  @Override
  public void onPause() {

  }

  @Override
  public void onStop() {

  }

  @Override
  public void onDestroy() {

  }

  /**
   * Refreshes only I_LanguageCD from the default locale, so a language change made through system
   * settings appears in later records.
   */
  @Override
  public synchronized void onConfigurationChanged(Configuration newConfig) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        boolean diff = false;

        try {
          String old = data.optString("I_LanguageCD", "");
          String next = Locale.getDefault().toString();
          if (!old.equals(next)) {
            data.put("I_LanguageCD", next);
            diff = true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (diff && listener != null) {
          listener.onUpdated();
        }
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  /**
   * Takes the player id from the new session and resets the channel type to "100"; the fallback
   * "100" in optString means a missing key counts as already being "100" and is not rewritten.
   */
  @Override
  public synchronized void onInitializedSession() {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        boolean diff = false;

        try {
          String old = data.optString("I_PID", "");
          String next = SessionManager.getInstance().getPlayerId();
          if (!old.equals(next)) {
            data.put("I_PID", next);
            diff = true;
          }

          old = data.optString("I_ChannelType", "100");
          if (!old.equals("100")) {
            data.put("I_ChannelType", "100");
            diff = true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (diff && listener != null) {
          listener.onUpdated();
        }
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  /**
   * Rewrites every built-in field unconditionally with the same sources as the constructor, then
   * re-copies the extra parameters. Unlike the other handlers it never calls the listener, even
   * when values change.
   */
  @Override
  public synchronized void onCreatedSession() {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        final Context context = ActivityManager2.getInstance().getApplicationContext();

        try {
          data.put("I_CountryCD", SessionManager.getInstance().getCountryCode());
          data.put("I_OS", "1");
          data.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
          data.put("I_DeviceModel", SdkUtils.getDeviceModel());
          data.put("I_PID", SessionManager.getInstance().getPlayerId());
          data.put("I_TimeZone", SdkUtils.getTimeZoneOffsetShort());
          data.put("I_LanguageCD", Locale.getDefault().toString());
          data.put("I_SDKVersion", SdkConfig.getVersion());
          data.put("I_ChannelType", "100");
          data.put("I_ConnectIP", getConnectIp());

          data.put("I_TID", SessionManager.getInstance().getCachedDeviceKey());
          data.put("I_GameVersion", SdkUtils.getAppVersionName(context));
          data.put("I_Region", getRegion());
          data.put("I_UDID", getUdid(context));
          // Calls getPlatformAdid again, so a fresh asynchronous ad-id lookup is started and may
          // overwrite this value later.
          data.put("I_PlatformADID", getPlatformAdid(context));
          data.put("I_JoinedCountryCode", getJoinedCountryCode());
          data.put("I_World", getWorld());
          data.put("I_City", getCity());

          data.put("I_GameCode", SdkConfig.getClientId());


          ExtraParams extraParams = ExtraParams.getInstance();
          for (String k : extraParams.getKeys()) {
            String v = extraParams.getValue(k);
            if (v != null) {
              data.put(k, v);
            }
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }

        // ExtraParams
        // The observer is registered only once a session is created. Extra values changed before
        // then reach data only through the copy loops in the constructor and here.
        ExtraParams extraParams = ExtraParams.getInstance();
        extraParams.addListener(RequiredLog.this);
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  /**
   * The update type chooses which fields are re-read; any type other than 1 to 5 changes nothing
   * and never fires the listener.
   */
  @Override
  public synchronized void onUpdatedSession(final int updateType) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        boolean diff = false;

        try {
          switch (updateType) {
            // Types 1 and 2 affect only the world field.
            case 1:
            case 2:
              String old = data.optString("I_World", "");
              String next = getWorld();
              if (!old.equals(next)) {
                data.put("I_World", next);
                diff = true;
              }
              break;
            // Types 3 and 4 re-read region, joined country, the computed channel list and player
            // id. The diff flag collects changes from all four checks, so a single onUpdated call
            // covers them.
            case 3:
            case 4:
              old = data.optString("I_Region", "");
              next = getRegion();
              if (!old.equals(next)) {
                data.put("I_Region", next);
                diff = true;
              }

              old = data.optString("I_JoinedCountryCode", "");
              next = getJoinedCountryCode();
              if (!old.equals(next)) {
                data.put("I_JoinedCountryCode", next);
                diff = true;
              }

              old = data.optString("I_ChannelType", "100");
              next = getChannelType();
              if (!old.equals(next)) {
                data.put("I_ChannelType", next);
                diff = true;
              }

              old = data.optString("I_PID", "");
              next = SessionManager.getInstance().getPlayerId();
              if (!old.equals(next)) {
                data.put("I_PID", next);
                diff = true;
              }
              break;
            // Type 5 recomputes only the channel list, for example moving from "100" to "201" once
            // a channel id appears.
            case 5:
              old = data.optString("I_ChannelType", "100");
              next = getChannelType();
              if (!old.equals(next)) {
                data.put("I_ChannelType", next);
                diff = true;
              }
              break;
            default:
              break;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (diff && listener != null) {
          listener.onUpdated();
        }
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  /**
   * Re-reads the same region, joined-country and channel fields as update types 3 and 4, but not
   * the player id.
   */
  @Override
  public synchronized void onSignedSession() {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        boolean diff = false;

        try {
          String old = data.optString("I_Region", "");
          String next = getRegion();
          if (!old.equals(next)) {
            data.put("I_Region", next);
            diff = true;
          }

          old = data.optString("I_JoinedCountryCode", "");
          next = getJoinedCountryCode();
          if (!old.equals(next)) {
            data.put("I_JoinedCountryCode", next);
            diff = true;
          }

          old = data.optString("I_ChannelType", "100");
          next = getChannelType();
          if (!old.equals(next)) {
            data.put("I_ChannelType", next);
            diff = true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (diff && listener != null) {
          listener.onUpdated();
        }
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  /*
   * ExtraParams.Listener
   */

  @Override
  public synchronized void notifyElementPut(final Map<String, Object> collections, final String key) {
    // Mirrors one extra parameter into data. The value is cast to String, so a non-String value
    // would throw ClassCastException, which the JSONException handler does not catch. A key not
    // yet present is always stored and counted as a change. A null value makes equals false, and
    // JSONObject.put with null removes the key.
    Runnable task = new Runnable() {
      @Override
      public void run() {
        boolean diff = false;

        try {
          if (data.has(key)) {
            String old = data.getString(key);
            String v = (String)collections.get(key);

            if (!old.equals(v)) {
              data.put(key, v);
              diff = true;
            }
          } else {
            String v = (String)collections.get(key);

            data.put(key, v);
            diff = true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (diff && listener != null) {
          listener.onUpdated();
        }
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  @Override
  synchronized public void notifyElementUpdated(final Map<String, Object> collections, final String key) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        boolean diff = false;

        try {
          if (data.has(key)) {
            String old = data.getString(key);
            String v = (String) collections.get(key);

            if (!old.equals(v)) {
              data.put(key, v);
              diff = true;
            }
          } else {
            String v = (String) collections.get(key);

            data.put(key, v);
            diff = true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (diff && listener != null) {
          listener.onUpdated();
        }
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  /**
   * Removes the key from data even if it is also a built-in field name; the listener fires only
   * when the key existed.
   */
  synchronized public void notifyElementRemoved(Map<String, Object> collections, final String key) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        boolean diff = false;

        if (data.has(key)) {
          data.remove(key);
          diff = true;
        }

        if (diff && listener != null) {
          listener.onUpdated();
        }
      }
    };
    LogManager.LogThread.getInstance().put(task);
  }

  /**
   * Serialising under the instance lock gives callers a snapshot string instead of a view of the
   * live object.
   */
  synchronized String toJsonString() {
    return data.toString();
  }

  /**
   * Holder class, so the singleton and its constructor's reads of the context and session run on
   * first getInstance call, with class initialisation making creation happen once.
   */
  private static class RequiredLogHolder {
    static final RequiredLog instance = new RequiredLog();
  }

  public static RequiredLog getInstance() {
    return RequiredLogHolder.instance;
  }

  /*
   * Internal
   */

  JSONObject buildLogObject() {
    // Each call produces an independent record, and the three fields added here never reach the
    // shared data object.
    JSONObject logObject;

    try {
      // The pattern has a colon before the three-digit milliseconds, e.g. 13:05:09:042, and
      // Locale.US keeps the digits ASCII whatever the device locale.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
      String formatterDate = sdf.format(Calendar.getInstance().getTime());
      // A UUID string is 36 characters with four hyphens; removing them leaves 32 hexadecimal
      // characters, upper-cased with a fixed locale.
      String generatedKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

      // Parsing the serialised snapshot makes a deep copy, so adding I_Now and the other fields
      // cannot change the shared map.
      logObject = new JSONObject(toJsonString());
      logObject.put("I_Now", formatterDate);
      logObject.put("I_NMTimestamp", SdkUtils.currentTimeMillis());
      logObject.put("I_LogKey", generatedKey);
    } catch (JSONException e) {
      // On failure the caller gets an empty object rather than null, so the record is sent without
      // any fields.
      e.printStackTrace();
      logObject = new JSONObject();
    }

    return logObject;
  }
}
