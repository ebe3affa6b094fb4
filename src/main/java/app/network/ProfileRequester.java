/*
 * Requests player profiles by posting form fields to authUrl + "/profiles" through
 * HttpRequest.post. The callback gets either an early 65538 result for an empty authUrl or
 * HttpRequest's own result.
 */
package app.network;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;

public class ProfileRequester {

    private static final String TAG = "r3.a";

    /**
     * Calls the callback without a null check, so a callback is required whenever authUrl can be
     * empty.
     */
    private static boolean checkUrl(String authUrl, HttpRequest.ResponseCallback callback) {

        if (TextUtils.isEmpty(authUrl)) {

            callback.onReceive(new ChannelResult(65538, "authUrl is null or empty"), null);
            return false;
        }

        return true;
    }

    public static void requestProfiles(String authUrl, String playerId, String channelCode, String gameCode, List<String> channelKeys, String gameToken, HttpRequest.ResponseCallback callback) {

        Logger2.logDebug(TAG, "Request profiles");

        if (!ProfileRequester.checkUrl(authUrl, callback))
            return;

        String url = authUrl + "/profiles";
        HttpRequest httpRequest = new HttpRequest(url, "POST");
        httpRequest.addHeader("Accept", "application/json");

        Map<String, String> postParams = new HashMap<>();
        // A null gameCode, playerId or gameToken is still put in the map and sent as an empty
        // value by encodeParams.
        postParams.put("gameCode", gameCode);
        postParams.put("playerId", playerId);

        if (channelCode != null)
            postParams.put("channelCode", channelCode);

        StringBuffer keysBuf = new StringBuffer();
        // channelKeys must not be null; the keys are joined with commas, e.g. [a, b] gives "a,b",
        // and an empty list gives "".
        for (String channelKey : channelKeys) {
            if (keysBuf.length() > 0)
                keysBuf.append(",");
            keysBuf.append(channelKey);
        }
        postParams.put("channelKeys", keysBuf.toString());

        postParams.put("gameToken", gameToken);
        httpRequest.post(postParams, callback);
    }

}
