// Part of the Facebook SDK stand-in (facebook-android-sdk is not served here): where the SDK finds
// the app's Facebook app id (manifest meta-data com.facebook.sdk.ApplicationId, an "fb" prefix
// dropped, as the SDK reads it) and the Graph API (system property facebook.graph.url, which points it
// at a server on this machine; else Facebook's own host).
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSettings {
    private FacebookSettings() {
    }

    public static String applicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object appId = info.metaData == null ? null : info.metaData.get("com.facebook.sdk.ApplicationId");
            if (!(appId instanceof String)) {
                return null;
            }
            String id = (String) appId;
            return id.toLowerCase().startsWith("fb") ? id.substring(2) : id;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String graphUrl() {
        return System.getProperty("facebook.graph.url", "https://graph.facebook.com/v16.0");
    }
}
