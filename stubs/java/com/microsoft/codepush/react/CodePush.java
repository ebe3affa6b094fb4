// Stand-in for Microsoft's CodePush for React Native (com.microsoft.codepush.react.CodePush; not
// served here). CodePush answers where the JS bundle is: an update it downloaded, else the bundle
// packaged in the app's assets. No update can be downloaded here (there is no JS to ask for one), so
// it is always the packaged bundle.
package com.microsoft.codepush.react;

public class CodePush {

    public static String getJSBundleFile() {
        return "assets://index.android.bundle";
    }
}
