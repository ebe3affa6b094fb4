/*
 * Gives JavaScript setters and getters over SdkConfig for debug logging, client id and language,
 * plus a version string and a forced zone kept in static fields. Setters are asynchronous bridge
 * calls while getters are blocking synchronous ones, so a getter called right after a setter may
 * still see the old value.
 */
package io.albevex.wallet.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import zalvovan.session.SdkConfig;

public class RCTConfigurationModule extends RCTBaseModule {

    private static String BUILD_DEPLOY = "Production";
    private static String FORCE_ZONE = null;

    public RCTConfigurationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NMGConfigurationModule";
    }

    @ReactMethod
    public void setUseLog(boolean logable) {
        SdkConfig.setDebugMode(logable);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean useLog() {
        return SdkConfig.isDebugMode();
    }

    @ReactMethod
    public void setGameCode(String gameCode) {
        SdkConfig.setClientId(gameCode);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String gameCode() {
        return SdkConfig.getClientId();
    }

    @ReactMethod
    public void setSdkZone(String zone) {
        SdkConfig.setLanguage(zone);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String sdkZone() {
        return SdkConfig.getLanguage();
    }

    /**
     * With BUILD_DEPLOY set to "Production", or deployMode false, the bare version is returned;
     * otherwise the deploy name is appended, so "Staging" would give "2.3.1.Staging".
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String appVersion(boolean deployMode) {
        return "Production".equals(BUILD_DEPLOY) || !deployMode ? "2.3.1" : String.format("%s.%s", "2.3.1", BUILD_DEPLOY);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String forceZone() {
        // FORCE_ZONE starts as null, which reaches JavaScript as null.
        return FORCE_ZONE;
    }
}
