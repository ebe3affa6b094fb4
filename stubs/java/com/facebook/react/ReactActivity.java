// Stand-in for React Native's com.facebook.react.ReactActivity (react-native is not served here):
// an androidx AppCompatActivity that would show the JS root component getMainComponentName(). There
// is no JS engine here, so it shows nothing; like React Native's activity delegate it tells the app's
// ReactInstanceManager when it is resumed (it becomes the current activity that modules see) and
// destroyed.
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {

    /** The JS component registered under this name would be the root view. */
    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReactInstanceManager manager = reactInstanceManager();
        if (manager != null) {
            manager.onHostResume(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReactInstanceManager manager = reactInstanceManager();
        if (manager != null) {
            manager.onHostDestroy(this);
        }
    }

    private ReactInstanceManager reactInstanceManager() {
        if (getApplication() instanceof ReactApplication) {
            return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        }
        return null;
    }
}
