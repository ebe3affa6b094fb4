// Stand-in for React Native's com.facebook.react.ReactNativeHost (react-native is not served here):
// holds the app's React settings and makes the ReactInstanceManager on first use, from
// getPackages(), getJSBundleFile(), getJSMainModuleName() and getUseDeveloperSupport().
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    /** Made once, on the first call; it builds the React context and the packages' native modules. */
    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages(),
                    getJSBundleFile(), getJSMainModuleName(), getUseDeveloperSupport());
        }
        return reactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    /** null: the bundle packaged in the app's assets. */
    protected String getJSBundleFile() {
        return null;
    }
}
