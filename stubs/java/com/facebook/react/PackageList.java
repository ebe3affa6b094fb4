// Stand-in for React Native's generated com.facebook.react.PackageList (autolinking; react-native
// is not served here). It lists the packages of the autolinked native libraries; none of them can be
// had here (their JS host cannot run), so the list starts empty and the app adds its own packages.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /** A new mutable list on each call, as the generated class returns. */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
