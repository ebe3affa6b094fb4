/*
 * Exposes a PrefManager key/value store to JavaScript under the name "PreferenceModule". Setters
 * are asynchronous and report to an optional callback with an error code and message. Getters are
 * synchronous, so they block the JS thread until they return. Booleans cross the bridge as ints.
 * Objects are stored as JSON text by routing setObject through setString and getObject through
 * getString. The PrefManager instance is fetched once in the constructor, and every method uses
 * it.
 */
package io.albevex.wallet.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.PrefManager;

public class RCTPreferenceModule extends RCTBaseModule {

  private PrefManager prefManager;

  public RCTPreferenceModule(ReactApplicationContext context) {
    super(context);
    prefManager = PrefManager.Companion.getInstance(context);
  }

  @Override
  public String getName() {
    return "PreferenceModule";
  }

  @ReactMethod
  public void remove(String key, Callback callback) {
    // The callback gets (0, "success") whatever value the manager passes in success.
    prefManager.remove(key, (success) -> {
      if (callback != null) {
        callback.invoke(0, "success");
      }
      // The listener must return a value, so null is returned; nothing reads it.
      return null;
    });
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isAvailablePreference() {
    // Is false only if getInstance returned null in the constructor. In that case every other
    // method would fail on the null field.
    return prefManager != null;
  }

  // boolean preference
  @ReactMethod
  public void setBoolean(int value, String key, Callback callback) {
    prefManager.setBoolean(value, key, (errCode, errStr) -> {
      if (callback != null) {
        callback.invoke(errCode, errStr);
      }
      return null;
    });
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public int getBoolean(String key) {
    // Folds the stored boolean into 1 or 0, the same int form that setBoolean takes.
    return prefManager.getBoolean(key) ? 1 : 0;
  }

  // int preference
  @ReactMethod
  public void setInt(int value, String key, Callback callback) {
    prefManager.setInt(value, key, (errCode, errStr) -> {
      if (callback != null) {
        callback.invoke(errCode, errStr);
      }
      return null;
    });
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public int getInt(String key) {
    return prefManager.getInt(key);
  }

  // string preference
  @ReactMethod
  public void setString(String val, String key, Callback callback) {
    prefManager.setString(val, key, (errCode, errStr) -> {
      if (callback != null) {
        callback.invoke(errCode, errStr);
      }
      return null;
    });
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getString(String key) {
    return prefManager.getString(key);
  }

  // object(map) preference
  @ReactMethod
  public void setObject(ReadableMap map, String key, Callback callback) {
    String json = null;
    try {
      // A null map stores null through setString. A failed conversion reports -2000 and writes
      // nothing.
      json = (map != null) ? ReactConverters.toJsonObject(map).toString() : null;
    } catch (JSONException e) {
      if (callback != null) {
        callback.invoke(-2000, "json convert fail");
      }
      return;
    }
    // Delegating keeps the callback's (errCode, errStr) the same as for plain strings.
    setString(json, key, callback);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap getObject(String key) {
    String json = getString(key);
    WritableMap map = null;
    // A missing key comes back as null, so JS gets null rather than an empty map.
    if (json == null) {
      return null;
    }
    Arguments.createMap();
    try {
      // If the stored text is not a JSON object, the exception is dropped and map stays null. JS
      // then sees the same null as for a missing key.
      map = ReactConverters.toWritableMap(new JSONObject(json));
    } catch (JSONException e) {}
    return map;
  }
}
