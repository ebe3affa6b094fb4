/*
 * setChannel builds the channel-link URL by appending path segments to the host. It puts the
 * device keys, the target player and every channel parameter into one JSON body, then posts that
 * body as JSON with the game code and game token as headers. The outcome reaches the caller only
 * through the listener passed to NetworkRequest.executeJson, since the method itself returns
 * nothing.
 */
package zalvovan.auth;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkRequest;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import zalvovan.session.ChannelResult;

/**
 * Links a channel to a player on the auth server: POST
 * {host}/mobileauth/v2/players/{playerID}/channels/{channelCode} with the session's game token,
 * answered with {errorCode, errorMessage}. The body carries the device keys, the player the
 * channel is to be linked to and the channel's own credentials (params).
 */
public final class AuthNetwork {
    public static final AuthNetwork INSTANCE = new AuthNetwork();

    private AuthNetwork() {}

    public final void setChannel(
            String host,
            String gameCode,
            String playerID,
            String deviceKey,
            String gameToken,
            int channelCode,
            String targetPlayerID,
            String nmDeviceKey,
            Map<String, String> params,
            Function2<? super ChannelResult, ? super JSONObject, Unit> listener
    ) {
        // appendPath encodes each segment, so a player id that contains a slash stays one segment.
        // Channel code 3 gives {host}/mobileauth/v2/players/{playerID}/channels/3.
        final String url = Uri.parse(host)
                .buildUpon()
                .appendPath("mobileauth").appendPath("v2")
                .appendPath("players").appendPath(playerID)
                .appendPath("channels").appendPath(String.valueOf(channelCode))
                .build()
                .toString();

        JSONObject body = new JSONObject();
        try {
            body.put("deviceKey", deviceKey);
            body.put("nmDeviceKey", nmDeviceKey);
            body.put("targetPlayerId", targetPlayerID);
            if (params != null) {
                // Params are written after the fixed keys, so a param named deviceKey, nmDeviceKey
                // or targetPlayerId replaces the fixed value in the body.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    body.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and the request still goes out with whatever had been
            // put before it.
            e.printStackTrace();
        }

        final NetworkRequest<JSONObject> request = new NetworkRequest<>(url, "POST", NetworkRequest.Companion.getJsonConverter());

        final Map<String, String> headers = new HashMap<>();
        // Both Accept and Content-Type are JSON, matching the JSON body sent and the JSON response
        // expected.
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("GameCode", gameCode);
        headers.put("AccessToken", gameToken);
        request.addHeaders(headers);

        request.executeJson(body, listener);
    }
}
