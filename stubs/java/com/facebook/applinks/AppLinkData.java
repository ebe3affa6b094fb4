// Stand-in for the Facebook SDK's com.facebook.applinks.AppLinkData (facebook-android-sdk is not
// served here): the deep link of the ad that led to this install. fetchDeferredAppLinkData asks the
// Graph API (POST <app id>/activities, event DEFERRED_APP_LINK; see internal.FacebookSettings for where
// it is) off the calling thread and hands the answer's link to the handler there, or null when there
// is none (no app id, no link, or the call failed).
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.FacebookSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkData {

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        final String applicationId = FacebookSettings.applicationId(context);
        final String packageName = context.getPackageName();
        new Thread(() -> {
            AppLinkData data = null;
            if (applicationId != null) {
                Bundle params = new Bundle();
                params.putString("event", "DEFERRED_APP_LINK");
                params.putString("application_package_name", packageName);
                GraphResponse response = new GraphRequest(null, applicationId + "/activities", params,
                        HttpMethod.POST, null).executeAndWait();
                data = fromResponse(response.getJSONObject());
            }
            completionHandler.onDeferredAppLinkDataFetched(data);
        }, "AppLinkData").start();
    }

    /** The link is applink_url, else the target_url inside applink_args (a JSON text). */
    private static AppLinkData fromResponse(JSONObject json) {
        if (json == null) {
            return null;
        }
        String url = json.optString("applink_url", "");
        if (url.isEmpty()) {
            try {
                url = new JSONObject(json.optString("applink_args", "{}")).optString("target_url", "");
            } catch (JSONException e) {
                url = "";
            }
        }
        return url.isEmpty() ? null : new AppLinkData(Uri.parse(url));
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
