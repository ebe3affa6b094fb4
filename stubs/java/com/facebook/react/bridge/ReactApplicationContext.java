// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (react-native is not
// served here): the application context handed to native modules, which also knows the activity
// that hosts React now (set by the ReactInstanceManager when that activity resumes).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

public class ReactApplicationContext extends ContextWrapper {

    private WeakReference<Activity> currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /** The resumed React activity, or null before one resumes and after it is destroyed. */
    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        currentActivity = null;
    }
}
