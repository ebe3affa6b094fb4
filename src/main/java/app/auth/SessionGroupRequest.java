/*
 * Builds the session-group URL under the given host, sends it as a GET request with identity
 * headers, and passes the outcome to the caller's listener.
 */
package app.auth;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.network.NetworkRequest;
import zalvovan.session.ChannelResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SessionGroupRequest {

    public static final Companion Companion = new Companion();

    public final void requestSessionGroup(String host,
                             boolean tls,
                             String playerID,
                             String gameToken,
                             String gameCode,
                             Function2<? super ChannelResult, ? super JSONObject, Unit> listener) {
        String url =
                Uri.parse(host)
                        .buildUpon()
                        .appendPath("session")
                        .appendPath("v2")
                        .appendPath("sessionGroup")
                        .appendQueryParameter("tls", String.valueOf(tls))
                        .build()
                        .toString();
        NetworkRequest request = new NetworkRequest<>(url, "GET", NetworkRequest.Companion.getJsonConverter());
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The game token goes out under the AccessToken header name, beside the player ID and game
        // code headers.
        headers.put("PlayerID", playerID);
        headers.put("AccessToken", gameToken);
        headers.put("GameCode", gameCode);
        request.addHeaders(headers);
        // The listener receives a ChannelResult together with the JSONObject produced by the JSON
        // converter.
        request.execute(listener);
    }

    public SessionGroupRequest() {
    }

    public static final class Companion {

        private Companion() {
        }

    }

}
