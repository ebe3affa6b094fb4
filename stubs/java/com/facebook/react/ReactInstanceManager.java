// Stand-in for React Native's com.facebook.react.ReactInstanceManager (react-native is not served
// here). It builds the ReactApplicationContext and the native modules of every package, in package
// order, and initializes them as React Native does once its JS instance is up. The JS bundle itself
// cannot run here (there is no JS engine): whoever plays JS calls the modules' @ReactMethods.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private static final String TAG = "ReactInstanceManager";

    private final List<ReactPackage> packages;
    private final ReactApplicationContext reactContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages, String jsBundleFile,
                         String jsMainModuleName, boolean useDeveloperSupport) {
        this.packages = new ArrayList<>(packages);
        this.reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : this.packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                NativeModule existing = modules.put(module.getName(), module);
                if (existing != null) {
                    throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                            + " tried to override " + existing.getClass().getSimpleName()
                            + " for module name " + module.getName());
                }
            }
        }
        for (NativeModule module : modules.values()) {
            module.initialize();
        }
        Log.i(TAG, "native modules " + modules.keySet() + "; JS "
                + (useDeveloperSupport ? "from the packager, module " + jsMainModuleName
                        : "bundle " + (jsBundleFile != null ? jsBundleFile : "assets://index.android.bundle"))
                + " is not run (no JS engine here)");
    }

    public List<ReactPackage> getPackages() {
        return Collections.unmodifiableList(packages);
    }

    /** The modules made from the packages, in creation order. */
    public List<NativeModule> getNativeModules() {
        return new ArrayList<>(modules.values());
    }

    /** The module whose getName() is moduleName, or null. */
    public NativeModule getNativeModule(String moduleName) {
        return modules.get(moduleName);
    }

    /** The activity that hosts React has come to the front: it becomes the context's current activity. */
    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (activity == reactContext.getCurrentActivity()) {
            reactContext.onHostDestroy();
        }
    }
}
