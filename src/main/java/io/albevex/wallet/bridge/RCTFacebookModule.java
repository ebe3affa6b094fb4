/*
 * When JavaScript calls initialize, sets data processing options, then enables auto init,
 * automatic app-event logging and advertiser ID collection before fully initializing the Facebook
 * SDK.
 */
package io.albevex.wallet.bridge;

import com.facebook.FacebookSdk;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

public class RCTFacebookModule extends RCTBaseModule {

    public RCTFacebookModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FacebookModule";
    }

    @Override
    @ReactMethod
    public void initialize() {
        // Posted to the main looper, so the SDK calls run on the UI thread whichever thread
        // delivered the bridge call.
        mainHandler.post(() -> {
            FacebookSdk.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);

            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            FacebookSdk.fullyInitialize();
        });
    }

}
