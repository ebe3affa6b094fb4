// Stand-in for the Facebook SDK's com.facebook.GraphResponse (facebook-android-sdk is not served
// here): what the Graph API answered to one request; getJSONObject() is null when it failed.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final GraphRequest request;
    private final int statusCode;
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(GraphRequest request, int statusCode, JSONObject jsonObject, String error) {
        this.request = request;
        this.statusCode = statusCode;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: " + request + " responseCode: " + statusCode + ", graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
