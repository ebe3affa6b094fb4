/*
 * Gives JavaScript a blocking synchronous call that returns PlatformDetails.ApiConfig.getGMC2 for
 * a host string, so the value arrives without a callback or promise.
 */
package io.albevex.wallet.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import app.constants.PlatformDetails;

public class RCTGMC2ServiceModule extends RCTBaseModule {

    public RCTGMC2ServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "GMC2ServiceModule";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getGMC2(String host) {
        return PlatformDetails.ApiConfig.getGMC2(host);
    }
}
