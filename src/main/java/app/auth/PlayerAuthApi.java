/*
 * Sends HTTP requests to a per-device access token URL on a mobile auth service. It has two calls:
 * a PUT that passes the game token as a header, and a GET that can add optional query parameters.
 * Both build the same path, attach JSON and GameCode headers, and then hand the caller's listener
 * to NetworkRequest.execute.
 */
package app.auth;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import app.network.NetworkRequest;
import zalvovan.session.ChannelResult;

public final class PlayerAuthApi {
    /**
     * This is the single shared instance, and the private constructor prevents any other from
     * being made.
     */
    public static final PlayerAuthApi instance = new PlayerAuthApi();
    private PlayerAuthApi() {}

    public final void putAccessToken(
            String host,
            String playerID,
            String deviceKey,
            String gameCode,
            String gameToken,
            Function2<
                    ? super ChannelResult,
                    ? super JSONObject,
                    Unit> listener
    ) {
        final String url = Uri.parse(host)
                .buildUpon()
                .appendPath("mobileauth").appendPath("v2")
                .appendPath("players").appendPath(playerID)
                .appendPath("deviceKeys").appendPath(deviceKey)
                .appendPath("accessToken")
                .build()
                .toString();

        final NetworkRequest request = new NetworkRequest<>(url, "PUT", NetworkRequest.Companion.getJsonConverter());

        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // The game token is sent only in this header, never in the URL.
        headers.put("AccessToken", gameToken);
        headers.put("GameCode", gameCode);

        request.addHeaders(headers);

        // Headers are added before execute, so the sent request includes them.
        request.execute(listener);
    }

    public final void getAccessToken(
            String host,
            String playerID,
            String deviceKey,
            String gameCode,
            String nmDeviceKey,
            String countryCode,
            String adId,
            Function2<
                    ? super ChannelResult,
                    ? super JSONObject,
                    Unit> listener
    ) {
        final Uri.Builder uriBuilder = Uri.parse(host)
                .buildUpon()
                .appendPath("mobileauth").appendPath("v2")
                .appendPath("players").appendPath(playerID)
                .appendPath("deviceKeys").appendPath(deviceKey)
                .appendPath("accessToken");

        // Optional query parameters are only added when present
        if (nmDeviceKey != null) {
            // Parameters are added in the order nmDeviceKey, countryCode, adId. If only
            // countryCode is "US", the URL ends with ?countryCode=US.
            uriBuilder.appendQueryParameter("nmDeviceKey", nmDeviceKey);
        }

        if (countryCode != null) {
            uriBuilder.appendQueryParameter("countryCode", countryCode);
        }

        if (adId != null) {
            uriBuilder.appendQueryParameter("adId", adId);
        }

        final String url = uriBuilder.build().toString();

        final NetworkRequest request = new NetworkRequest<>(url, "GET", NetworkRequest.Companion.getJsonConverter());

        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // Unlike the PUT, this request sends no AccessToken header.
        headers.put("GameCode", gameCode);

        request.addHeaders(headers);

        request.execute(listener);
    }
}
