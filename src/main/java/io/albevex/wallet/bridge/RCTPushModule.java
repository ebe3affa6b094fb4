/*
 * Bridges a PushDatabase of PushMessage records to JS as "WalletPushModule". Each method forwards
 * to an asynchronous database call and reports to an optional callback. Status methods report 0
 * for success and -1 for failure. Records are built from a ReadableMap on update, and turned back
 * into WritableMaps by get and getAll.
 */
package io.albevex.wallet.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import io.albevex.wallet.db.PushDatabase;

import app.push.PushMessage;

public class RCTPushModule extends RCTBaseModule {

  private PushDatabase db;

  public RCTPushModule(ReactApplicationContext context) {
    super(context);
    db = PushDatabase.Companion.getInstance(context);
  }

  @Override
  public String getName() {
    return "WalletPushModule";
  }

  @ReactMethod
  public void update(ReadableMap map, Callback callback) {
    try {
      // A PushMessage constructor or db.update call that throws here is caught and reported as -1.
      // The update listener itself always reports 0 and ignores result.
      PushMessage message = new PushMessage(map);
      db.update(message, (result) -> {
        if (callback != null) {
          callback.invoke(0);
        }
        return null;
      });
    } catch (Exception e) {
      if (callback != null) {
        callback.invoke(-1);
      }
    }
  }

  @ReactMethod
  public void get(int id, Callback callback) {
    db.get(id, (message) -> {
      if (callback != null) {
        // A null message means no record for id, and JS gets only -1 with no map.
        if (message != null) {
          callback.invoke(0, message.toWritableMap());
        } else {
          callback.invoke(-1);
        }
      }
      return null;
    });
  }

  @ReactMethod
  public void getAll(Callback callback) {
    // The array is created before the query and filled inside the listener. JS receives just the
    // array, with no status code, and an empty list gives an empty array.
    WritableArray array = Arguments.createArray();
    db.getAll((list) -> {
      if (callback != null) {
        for (PushMessage message : list) {
          array.pushMap(message.toWritableMap());
        }
        callback.invoke(array);
      }
      return null;
    });
  }


  @ReactMethod
  public void deleteAt(int id, Callback callback) {
    db.deleteAt(id, (result) -> {
      if (callback != null) {
        int errCode = 0;
        // A false result from the database becomes -1, and true becomes 0.
        if (!result) {
          errCode = -1;
        }
        callback.invoke(errCode);
      }
      return null;
    });
  }

  @ReactMethod
  public void deleteAll(Callback callback) {
    db.deleteAll((result) -> {
      if (callback != null) {
        int errCode = 0;
        if (!result) {
          errCode = -1;
        }
        callback.invoke(errCode);
      }
      return null;
    });
  }
}
