/*
 * Supplies React Native with this package's native modules: createNativeModules builds ten
 * modules, each given the same ReactApplicationContext, and createViewManagers contributes no
 * views.
 */
package io.albevex.wallet.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BridgePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        // A new list and new module instances are built on every call, so nothing is shared
        // between two calls.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new RCTSessionModule(reactContext));
        modules.add(new RCTConfigurationModule(reactContext));
        modules.add(new RCTPushNotificationModule(reactContext));
        modules.add(new RCTUtilModule(reactContext));
        modules.add(new RCTFacebookModule(reactContext));
        modules.add(new RCTPreferenceModule(reactContext));
        modules.add(new RCTGMC2ServiceModule(reactContext));
        modules.add(new RCTLogModule(reactContext));
        modules.add(new RCTFileModule(reactContext));
        modules.add(new RCTPushModule(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(
            ReactApplicationContext reactContext) {
        // The empty list means this package adds native modules only and registers no custom view
        // types.
        return Collections.emptyList();
    }
}
