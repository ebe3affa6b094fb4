/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the core endpoints that the
 * SDK's session layer calls, as app/constants/ConstantsClient, app/auth/PlayerAuthApi,
 * app/auth/ChannelManager (channel keys and links) and app/network/ProfileRequester send them:
 * constants per region and version, access tokens and players, channel keys, channel links,
 * profiles. App errors come back as HTTP 200 with errorCode (resultCode for profiles) in the body.
 */
package platform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreApi implements PlatformServer.Api {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(PlatformServer server) {
        Map<String, String> defaults = defaultConstants(server);
        String base = server.baseUrl();
        for (String[] url : new String[][] {
                {"logUrl", "/gamelog"}, {"secureLogUrl", "/securelog"}, {"logContextUrl", "/context"},
                {"authUrl", "/auth"}, {"ovenUrl", "/oven"}, {"pushUrl", "/push"},
                {"webviewUrl", "/webview"}, {"noticeUrl", "/notice"}, {"promotionUrl", "/promotion"},
                {"couponUrl", "/coupon"}, {"consultUrl", "/consult"}, {"gameGuideUrl", "/gameguide"},
                {"gameInfoUrl", "/gameinfo"}, {"selfCertificationUrl", "/selfcert"},
                {"signInWithAppleViewUrl", "/siwa"}, {"forumServerUrl", "/forum/server"},
                {"forumApiUrl", "/forum/api"}, {"forumWebViewUrl", "/forum/web"},
                {"channel_connect_url", "/channelconnect"}}) {
            defaults.put(url[0], base + url[1]);
        }
        // HttpRequest treats every reply from the latency URL's host:port as a latency probe, so it
        // names this server by another host name than the other URLs.
        defaults.put("latencyUrl", "http://localhost:" + server.port() + "/latency");
        defaults.put("channelViewConf", "{\"guestPopupEnable\":false,\"defaultPopupEnable\":false,\"maxDefaultPopupCount\":3}");
        defaults.put("advertisingIdEnabledDefault", "true");
        defaults.put("twitterSetChannelParamList", "channelAccessToken,twitterUserId");
        defaults.put("skipCount", "3");
        defaults.put("saveLogMaxSize", "1000");
        defaults.put("mid", "false");
        defaults.put("originGameLog", "");
        defaults.put("originPlatformLog", "");
        defaults.put("useDietGameLog", "false");
        defaults.put("useDietGameLogInCountry", "");
        defaults.put("useDietPlatformLog", "false");
        defaults.put("useDietPlatformLogInCountry", "");
        // the AES key and IV (Base64) that log-context replies are encrypted with, postfix 1
        defaults.put("IV_1", randomBase64(16));
        defaults.put("KEY_1", randomBase64(16));
        defaults.put("forumIntroEnable", "false");
        for (String flag : new String[] {"useGNB", "noticeFloatingBackButton", "promotionFloatingBackButton",
                "couponFloatingBackButton", "customerSupportFloatingBackButton", "gameGuideFloatingBackButton",
                "channel_connect_use_gnb", "channel_connect_floating_back_button",
                "signInWithAppleUseFloatingBackButton"}) {
            defaults.put(flag, "false");
        }
        for (String flag : new String[] {"useDim", "channel_connect_use_dim", "signInWithAppleUseDim"}) {
            defaults.put(flag, "true");
        }
        defaults.put("strokeColor", "#000000");
        defaults.put("channel_connect_stroke_color", "#000000");

        geoIp(server).put("127.0.0.1", new ConcurrentHashMap<>(Map.of("country", "KR", "city", "Seoul")));

        server.handle("/gmc2/v4/constants", call -> constants(server, call));
        server.handle("/mobileauth/v2/players", call -> player(server, call));
        server.handle("/mobileauth/v2/channels", call -> channelKey(server, call));
        server.handle("/auth/profiles", call -> profiles(server, call));
    }

    // region store (plain maps in server.area("core"))

    /** The constants that a region and version starts with; other areas may add theirs when they register. */
    public static Map<String, String> defaultConstants(PlatformServer server) {
        return PlatformServer.child(server.area("core"), "defaultConstants");
    }

    /** The live constants of a region and version; a change gives them a new checksum. */
    public static Map<String, String> constants(PlatformServer server, String region, String version) {
        Map<String, Map<String, String>> all = PlatformServer.child(server.area("core"), "constants");
        return all.computeIfAbsent(region + "/" + version, k -> new ConcurrentHashMap<>(defaultConstants(server)));
    }

    /** Players by id: playerId, gameCode, gameRegion, joinedCountryCode, deviceKeys, channels (code → key), cipherKeys. */
    public static Map<String, Map<String, Object>> players(PlatformServer server) {
        return PlatformServer.child(server.area("core"), "players");
    }

    /** Access tokens issued: token → playerId, deviceKey, gameCode. */
    public static Map<String, Map<String, String>> tokens(PlatformServer server) {
        return PlatformServer.child(server.area("core"), "tokens");
    }

    /** Channel links: "code/channelKey" → playerId. */
    public static Map<String, String> channelLinks(PlatformServer server) {
        return PlatformServer.child(server.area("core"), "channelLinks");
    }

    /** Geo-IP data: client ip → country, city. Other addresses are "A1" (anonymous). */
    public static Map<String, Map<String, String>> geoIp(PlatformServer server) {
        return PlatformServer.child(server.area("core"), "geoip");
    }

    /** Whether the token was issued by CoreApi to this player. */
    static boolean tokenOf(PlatformServer server, String token, String playerId) {
        Map<String, String> issued = token == null ? null : tokens(server).get(token);
        return issued != null && issued.get("playerId").equals(playerId);
    }

    // endregion

    /** GET /gmc2/v4/constants/{region}/versions/{version}?localeCode&timezone&checksum, header GameCode. */
    private static void constants(PlatformServer server, Call call) throws Exception {
        String region = call.segment(3);
        String version = call.segment(5);
        if (!"GET".equals(call.method()) || region == null || !"versions".equals(call.segment(4)) || version == null) {
            call.text(404, "unknown resource");
            return;
        }
        if (isEmpty(call.header("GameCode"))) {
            call.json(Call.error(400, "GameCode header is missing"));
            return;
        }
        Map<String, String> constants = constants(server, region, version);
        Map<String, String> sorted = new TreeMap<>(constants);
        String checksum = sha256(new JSONObject(sorted).toString());
        Map<String, String> geo = geo(server, call);
        JSONObject data = new JSONObject()
                .put("checksum", checksum)
                .put("geolocation", geo.get("country"))
                .put("clientIp", call.clientIp())
                .put("geoIp", new JSONObject().put("isoCity", geo.get("city")));
        boolean unchanged = checksum.equals(call.query("checksum"));
        if (!unchanged) {
            data.put("constants", new JSONObject(sorted));
        }
        call.json(new JSONObject()
                .put("errorCode", unchanged ? 10002 : 0)
                .put("errorMessage", unchanged ? "Constants unchanged" : "Success")
                .put("resultData", data));
    }

    /**
     * /mobileauth/v2/players/{pid}/deviceKeys/{dk}/accessToken: GET issues a token (a new player on
     * first sign-in), PUT renews one (header AccessToken).
     * POST /mobileauth/v2/players/{pid}/channels/{code}: links a channel key (see link).
     */
    private static void player(PlatformServer server, Call call) throws Exception {
        String playerId = call.segment(3);
        if ("deviceKeys".equals(call.segment(4)) && "accessToken".equals(call.segment(6)) && call.segment(7) == null) {
            accessToken(server, call, playerId, call.segment(5));
        } else if ("channels".equals(call.segment(4)) && call.segment(5) != null && call.segment(6) == null
                && "POST".equals(call.method())) {
            link(server, call, playerId, call.segment(5));
        } else {
            call.text(404, "unknown resource");
        }
    }

    private static void accessToken(PlatformServer server, Call call, String playerId, String deviceKey) throws Exception {
        String gameCode = call.header("GameCode");
        if (isEmpty(gameCode)) {
            call.json(Call.error(400, "GameCode header is missing"));
            return;
        }
        Map<String, Object> player;
        synchronized (server.area("core")) {
            if ("PUT".equals(call.method())) {
                Map<String, String> token = tokens(server).get(String.valueOf(call.header("AccessToken")));
                if (token == null || !playerId.equals(token.get("playerId")) || !deviceKey.equals(token.get("deviceKey"))) {
                    call.json(Call.error(401, "Invalid access token"));
                    return;
                }
            } else if (!"GET".equals(call.method())) {
                call.text(405, "GET or PUT");
                return;
            }
            player = players(server).get(playerId);
            if (player == null) {
                String country = call.query("countryCode");
                if (country == null || !country.matches("[A-Za-z]{2}")) {
                    country = geo(server, call).get("country");
                }
                country = country.toUpperCase(Locale.ENGLISH);
                player = new ConcurrentHashMap<>();
                player.put("playerId", playerId);
                player.put("gameCode", gameCode);
                player.put("joinedCountryCode", country);
                player.put("gameRegion", gameRegion(country));
                player.put("deviceKeys", new ArrayList<String>());
                player.put("channels", new ConcurrentHashMap<String, String>());
                player.put("cipherKeys", new ArrayList<>(List.of(randomBase64(16))));
                players(server).put(playerId, player);
            } else if (!gameCode.equals(player.get("gameCode"))) {
                call.json(Call.error(404, "Player " + playerId + " does not exist in game " + gameCode));
                return;
            }
            @SuppressWarnings("unchecked")
            List<String> deviceKeys = (List<String>) player.get("deviceKeys");
            if (!deviceKeys.contains(deviceKey)) {
                deviceKeys.add(deviceKey);
            }
            for (String name : new String[] {"nmDeviceKey", "adId"}) {
                if (call.query(name) != null) {
                    player.put(name, call.query(name));
                }
            }
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        tokens(server).put(accessToken, new ConcurrentHashMap<>(Map.of("playerId", playerId, "deviceKey", deviceKey, "gameCode", gameCode)));
        @SuppressWarnings("unchecked")
        List<String> cipherKeys = (List<String>) player.get("cipherKeys");
        call.json(new JSONObject()
                .put("errorCode", 0)
                .put("errorMessage", "Success")
                .put("resultData", new JSONObject()
                        .put("accessToken", accessToken)
                        .put("player", playerJson(player))
                        .put("cipherKeyList", new JSONArray(cipherKeys))));
    }

    /**
     * GET /mobileauth/v2/channels/{code}/channelKeys/{key}, headers AccessToken (and PlayerID, its
     * player): the player that holds the channel key (errorCode 0 with playerId, gameRegion,
     * joinedCountryCode), or 404.
     */
    private static void channelKey(PlatformServer server, Call call) throws Exception {
        String code = call.segment(3);
        String key = call.segment(5);
        if (!"GET".equals(call.method()) || code == null || !"channelKeys".equals(call.segment(4)) || key == null || call.segment(6) != null) {
            call.text(404, "unknown resource");
            return;
        }
        Map<String, String> token = tokens(server).get(String.valueOf(call.header("AccessToken")));
        if (token == null || (!isEmpty(call.header("PlayerID")) && !call.header("PlayerID").equals(token.get("playerId")))) {
            call.json(Call.error(401, "Invalid access token"));
            return;
        }
        String holder = channelLinks(server).get(code + "/" + key);
        Map<String, Object> player = holder == null ? null : players(server).get(holder);
        if (player == null) {
            call.json(Call.error(404, "No player holds channel key " + key + " of channel " + code));
            return;
        }
        call.json(new JSONObject()
                .put("errorCode", 0)
                .put("errorMessage", "Success")
                .put("resultData", new JSONObject()
                        .put("playerId", holder)
                        .put("gameRegion", player.get("gameRegion"))
                        .put("joinedCountryCode", player.get("joinedCountryCode"))));
    }

    /**
     * POST /mobileauth/v2/players/{pid}/channels/{code}, header AccessToken (a token of pid); a
     * JSON or form body (or query) with targetPlayerId (default pid), deviceKey, nmDeviceKey and
     * the channel's own fields. The channel key is the body's channelKey, twitterUserId or user,
     * else the one its credential names: the Facebook user id that channelAccessToken (a token of
     * ChannelSignInApi's Graph) was issued for, or the subject of googleIdToken (a JWT). The key
     * is linked to the target player, in place of that player's earlier key of the channel; a key
     * held by another player gives 409.
     */
    private static void link(PlatformServer server, Call call, String playerId, String code) throws Exception {
        if (!tokenOf(server, call.header("AccessToken"), playerId)) {
            call.json(Call.error(401, "Invalid access token"));
            return;
        }
        String target = firstNonEmpty(call.param("targetPlayerId"), call.param("targetPlayerID"), playerId);
        String key = firstNonEmpty(call.param("channelKey"), call.param("twitterUserId"), call.param("user"),
                facebookUserId(server, call.param("channelAccessToken")), googleSubject(call.param("googleIdToken")));
        synchronized (server.area("core")) {
            Map<String, Object> player = players(server).get(target);
            if (player == null) {
                call.json(Call.error(404, "Player " + target + " does not exist"));
                return;
            }
            if (isEmpty(key)) {
                call.json(Call.error(400, "No channel key for channel " + code));
                return;
            }
            String holder = channelLinks(server).get(code + "/" + key);
            if (holder != null && !holder.equals(target)) {
                call.json(Call.error(409, "Channel key is linked to another player").put("errorCause", "Channel key is linked to another player"));
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, String> channels = (Map<String, String>) player.get("channels");
            String previous = channels.put(code, key);
            if (previous != null && !previous.equals(key)) {
                channelLinks(server).remove(code + "/" + previous);
            }
            channelLinks(server).put(code + "/" + key, target);
        }
        call.json(new JSONObject()
                .put("errorCode", 0)
                .put("errorMessage", "Success")
                .put("resultData", new JSONObject().put("playerId", target).put("channelCode", code).put("channelKey", key)));
    }

    /**
     * POST {authUrl}/profiles, form gameCode, playerId, channelCode (optional), channelKeys (comma
     * list), gameToken: resultCode 200 with the players that hold those keys, each as playerId and
     * the channel's id key.
     */
    private static void profiles(PlatformServer server, Call call) throws Exception {
        if (!"POST".equals(call.method())) {
            call.text(405, "POST");
            return;
        }
        Map<String, String> form = call.form();
        if (!tokenOf(server, form.get("gameToken"), form.get("playerId"))) {
            call.json(new JSONObject().put("resultCode", 401).put("resultMessage", "Invalid game token"));
            return;
        }
        String channelCode = form.get("channelCode");
        JSONArray players = new JSONArray();
        for (String key : String.valueOf(form.get("channelKeys")).split(",")) {
            for (Map.Entry<String, String> link : channelLinks(server).entrySet()) {
                String[] codeAndKey = link.getKey().split("/", 2);
                if (codeAndKey[1].equals(key) && (isEmpty(channelCode) || codeAndKey[0].equals(channelCode))) {
                    players.put(new JSONObject().put("playerId", link.getValue()).put(idKey(codeAndKey[0]), key));
                }
            }
        }
        call.json(new JSONObject()
                .put("resultCode", 200)
                .put("resultMessage", "Success")
                .put("resultData", new JSONObject().put("players", players)));
    }

    // region helpers

    /** The player as the SDK reads it: region, joined country, and the id key of each linked channel. */
    @SuppressWarnings("unchecked")
    private static JSONObject playerJson(Map<String, Object> player) throws Exception {
        JSONObject json = new JSONObject()
                .put("playerId", player.get("playerId"))
                .put("gameRegion", player.get("gameRegion"))
                .put("joinedCountryCode", player.get("joinedCountryCode"));
        for (Map.Entry<String, String> channel : ((Map<String, String>) player.get("channels")).entrySet()) {
            json.put(idKey(channel.getKey()), channel.getValue());
        }
        return json;
    }

    /** The field a channel's key goes under, as the plugins' getIdKey() name it. */
    static String idKey(String channelCode) {
        switch (channelCode) {
            case "1":
                return "facebookKey";
            case "12":
                return "twitterKey";
            case "26":
                return "signInWithAppleKey";
            case "29":
                return "googleIdKey";
            default:
                return "channel" + channelCode + "Key";
        }
    }

    /** The user id that a Facebook access token of ChannelSignInApi's Graph was issued for, or null. */
    private static String facebookUserId(PlatformServer server, String accessToken) {
        Map<String, String> token = ChannelSignInApi.facebookTokens(server).get(String.valueOf(accessToken));
        return token == null ? null : token.get("userId");
    }

    /** The "sub" claim (the account id) of a Google id token, a JWT (header.payload.signature), or null. */
    private static String googleSubject(String idToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        try {
            return parts.length < 2 ? null
                    : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("sub", null);
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static String gameRegion(String country) {
        switch (country) {
            case "KR":
                return "KOREA";
            case "JP":
                return "JAPAN";
            case "CN":
                return "CHINA";
            default:
                return "GLOBAL";
        }
    }

    private static Map<String, String> geo(PlatformServer server, Call call) {
        Map<String, String> geo = geoIp(server).get(call.clientIp());
        return geo != null ? geo : Map.of("country", "A1", "city", "");
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String randomBase64(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getEncoder().encodeToString(random);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    // endregion
}
