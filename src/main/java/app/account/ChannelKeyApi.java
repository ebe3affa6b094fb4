/*
 * Looks up, on the auth server, the player for one channel's user id by sending a GET to
 * mobileauth/v2/channels/{channelCode}/channelKeys/{channelKey} under the given host. The request
 * carries the game code, player id and game token as headers. NetworkRequest's JSON converter
 * turns the body into a JSONObject, and the caller's listener receives both the result and that
 * object. The class keeps no state.
 */
package app.account;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.network.NetworkRequest;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import zalvovan.session.ChannelResult;

/**
 * Asks the auth server which player a channel's user id (channel key) belongs to. The body is
 * {errorCode:0, resultData:{playerId, gameRegion, joinedCountryCode}}, or errorCode 404 when no
 * player holds the key.
 */
public final class ChannelKeyApi {
    public static final ChannelKeyApi INSTANCE = new ChannelKeyApi();

    private ChannelKeyApi() {}

    public final void requestChannelKey(
            String host,
            String gameCode,
            String playerID,
            String gameToken,
            int channelCode,
            String channelKey,
            Function2<? super ChannelResult, ? super JSONObject, Unit> listener
    ) {
        final String url = Uri.parse(host)
                .buildUpon()
                .appendPath("mobileauth").appendPath("v2")
                .appendPath("channels").appendPath(String.valueOf(channelCode))
                .appendPath("channelKeys").appendPath(channelKey)
                .build()
                .toString();

        final NetworkRequest<JSONObject> request = new NetworkRequest<>(url, "GET", NetworkRequest.Companion.getJsonConverter());

        // These headers name the caller's own session, which is separate from the player being
        // looked up.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("GameCode", gameCode);
        headers.put("PlayerID", playerID);
        headers.put("AccessToken", gameToken);
        request.addHeaders(headers);

        // The method returns nothing, so the outcome reaches the caller only through the listener.
        request.execute(listener);
    }
}
