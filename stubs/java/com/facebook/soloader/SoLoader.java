// Stand-in for com.facebook.soloader.SoLoader (Meta's native-library loader for React Native; not
// served here). init records the app's native library folder; loadLibrary would load React Native's
// own .so files from there, but none exist here (the JS engine cannot run), so nothing else is kept.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    private static String nativeLibraryDir;

    /** nativeExopackage: whether native libraries come from an exopackage folder (debug installs). */
    public static void init(Context context, boolean nativeExopackage) {
        nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
    }

    public static boolean isInitialized() {
        return nativeLibraryDir != null;
    }
}
