/*
 * Gives JS synchronous access to device details as "NMGUtilModule": model, OS release string,
 * device key and the fixed OS type "android". It also has an IDFA permission request that here
 * only answers through the callback, without asking the system.
 */
package io.albevex.wallet.bridge;

import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import zalvovan.session.DeviceUtil;

import app.adid.SdkUtils;

public class RCTUtilModule extends RCTBaseModule {

  public RCTUtilModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "NMGUtilModule";
  }

  @ReactMethod
  public void requestIDFAPermission(Callback callback) {
    mainHandler.post( ()-> {
      if (callback != null) {
        // Always answers the fixed value 3 and shows no system prompt.
        callback.invoke(3);
      }
    });
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String deviceModel() {
    return SdkUtils.getDeviceModel();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String osVersion() {
    // This is the release string, such as "13", not the numeric API level.
    return Build.VERSION.RELEASE;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String deviceKey() {
    return DeviceUtil.getDeviceKey();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String osType() {
    return "android";
  }

}
