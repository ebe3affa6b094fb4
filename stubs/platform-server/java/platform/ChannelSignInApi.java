/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the sign-in services that
 * the channel plug-ins reach besides the auth server.
 * - Twitter's OAuth 1.0a steps on api.twitter.com (com/zalvovan/twitter TwitterNetwork and
 *   TwitterContents): request token, authorize page, access token. Requests are signed with
 *   HMAC-SHA1 from the registered app's consumer secret; a bad signature gives 401.
 * - The Sign in with Apple page (constant signInWithAppleViewUrl, SiwaContents): it takes the
 *   user's Apple ID and sends the browser to nm<gameCode>://nmwebview/authenticate with the result.
 * - Facebook's Graph API on graph.facebook.com as the Facebook SDK stand-in calls it: the login
 *   that the Facebook app makes (oauth/access_token) and /me/ids_for_business.
 */
package platform;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelSignInApi implements PlatformServer.Api {
    /** The Twitter app the wallet is registered as: its manifest's twitter.consumer.key/secret. */
    public static final String TWITTER_CONSUMER_KEY = "WalletTwitterKey";
    public static final String TWITTER_CONSUMER_SECRET = "WalletTwitterSecret0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    @Override
    public void register(PlatformServer server) {
        PlatformServer.<String>child(server.area("twitter"), "apps").put(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
        server.handle("/oauth/request_token", call -> requestToken(server, call));
        server.handle("/oauth/authorize", call -> authorize(server, call));
        server.handle("/oauth/access_token", call -> accessToken(server, call));
        server.handle("/siwa", call -> signInWithApple(server, call));
        server.handle("/v16.0", call -> graph(server, call));
    }

    /** Twitter's request tokens: token → consumerKey, secret, callback, then verifier, userId, screenName. */
    public static Map<String, Map<String, String>> twitterRequestTokens(PlatformServer server) {
        return PlatformServer.child(server.area("twitter"), "requestTokens");
    }

    /** Twitter's access tokens: token → secret, userId, screenName, consumerKey. */
    public static Map<String, Map<String, String>> twitterAccessTokens(PlatformServer server) {
        return PlatformServer.child(server.area("twitter"), "accessTokens");
    }

    /** Facebook access tokens issued by the Graph login: token → user, appId, userId. */
    public static Map<String, Map<String, String>> facebookTokens(PlatformServer server) {
        return PlatformServer.child(server.area("facebook"), "tokens");
    }

    // region Twitter

    /** POST /oauth/request_token, signed, with oauth_callback. */
    private static void requestToken(PlatformServer server, Call call) throws Exception {
        Map<String, String> oauth = verifiedOAuth(server, call, "");
        if (oauth == null) {
            return;
        }
        String callback = oauth.get("oauth_callback");
        if (isEmpty(callback)) {
            twitterError(call, 417, "Callback URL not approved for this client application.");
            return;
        }
        String token = randomToken(24);
        String secret = randomToken(32);
        twitterRequestTokens(server).put(token, new TreeMap<>(Map.of(
                "consumerKey", oauth.get("oauth_consumer_key"), "secret", secret, "callback", callback)));
        call.text(200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    /**
     * GET /oauth/authorize?oauth_token: the page where the user signs in and allows the app. Its
     * form comes back as POST (oauth_token, screen_name, or cancel) and sends the browser to the
     * app's callback with oauth_token and oauth_verifier (denied=token when the user declines).
     */
    private static void authorize(PlatformServer server, Call call) throws Exception {
        String token = call.param("oauth_token");
        Map<String, String> requestToken = token == null ? null : twitterRequestTokens(server).get(token);
        if (requestToken == null || requestToken.containsKey("verifier")) {
            call.reply(400, "text/html; charset=utf-8", page("Twitter", "<p>This page is no longer valid.</p>"));
            return;
        }
        if ("GET".equals(call.method())) {
            call.reply(200, "text/html; charset=utf-8", page("Authorize app", "<form method=\"post\" action=\"/oauth/authorize\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                    + "<input name=\"screen_name\" placeholder=\"Username\">"
                    + "<button type=\"submit\">Authorize app</button>"
                    + "<button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button></form>"));
            return;
        }
        String callback = requestToken.get("callback");
        String separator = callback.contains("?") ? "&" : "?";
        String screenName = call.param("screen_name");
        if (call.param("cancel") != null || isEmpty(screenName)) {
            twitterRequestTokens(server).remove(token);
            call.redirect(callback + separator + "denied=" + token);
            return;
        }
        Map<String, String> users = PlatformServer.child(server.area("twitter"), "users");
        String userId = users.computeIfAbsent(screenName, name -> String.valueOf(1_000_000_000L + users.size() + 1));
        String verifier = randomToken(24);
        requestToken.put("verifier", verifier);
        requestToken.put("userId", userId);
        requestToken.put("screenName", screenName);
        call.redirect(callback + separator + "oauth_token=" + token + "&oauth_verifier=" + verifier);
    }

    /**
     * POST /oauth/access_token, signed, with oauth_token (the authorized request token) and
     * oauth_verifier. The step is signed with the consumer secret alone: the request token's
     * secret is not asked for here.
     */
    private static void accessToken(PlatformServer server, Call call) throws Exception {
        Map<String, String> oauth = verifiedOAuth(server, call, "");
        if (oauth == null) {
            return;
        }
        String token = oauth.get("oauth_token");
        Map<String, String> requestToken = token == null ? null : twitterRequestTokens(server).get(token);
        String verifier = firstNonNull(call.form().get("oauth_verifier"), oauth.get("oauth_verifier"));
        if (requestToken == null || !oauth.get("oauth_consumer_key").equals(requestToken.get("consumerKey"))
                || verifier == null || !verifier.equals(requestToken.get("verifier"))) {
            twitterError(call, 401, "Invalid request token or verifier.");
            return;
        }
        twitterRequestTokens(server).remove(token);
        String accessToken = requestToken.get("userId") + "-" + randomToken(32);
        String secret = randomToken(32);
        twitterAccessTokens(server).put(accessToken, new TreeMap<>(Map.of("secret", secret, "userId", requestToken.get("userId"),
                "screenName", requestToken.get("screenName"), "consumerKey", requestToken.get("consumerKey"))));
        call.text(200, "oauth_token=" + accessToken + "&oauth_token_secret=" + secret
                + "&user_id=" + requestToken.get("userId") + "&screen_name=" + pct(requestToken.get("screenName")));
    }

    /**
     * The OAuth parameters of the Authorization header when its HMAC-SHA1 signature matches the
     * registered app's consumer secret and the given token secret; else answers 401 and gives null.
     */
    private static Map<String, String> verifiedOAuth(PlatformServer server, Call call, String tokenSecret) throws Exception {
        if (!"POST".equals(call.method())) {
            call.text(405, "POST");
            return null;
        }
        Map<String, String> oauth = new TreeMap<>();
        String header = call.header("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher matcher = OAUTH_PARAM.matcher(header);
            while (matcher.find()) {
                oauth.put(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        String consumerSecret = oauth.get("oauth_consumer_key") == null ? null
                : PlatformServer.<String>child(server.area("twitter"), "apps").get(oauth.get("oauth_consumer_key"));
        String signature = oauth.remove("oauth_signature");
        if (consumerSecret == null || signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            twitterError(call, 401, "Could not authenticate you.");
            return null;
        }
        // The signature base: method, URL without query, and every oauth, query and form parameter,
        // percent-encoded and sorted.
        TreeMap<String, String> params = new TreeMap<>();
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            params.put(pct(entry.getKey()), pct(entry.getValue()));
        }
        for (Map.Entry<String, String> entry : call.form().entrySet()) {
            params.put(pct(entry.getKey()), pct(entry.getValue()));
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        String host = call.header("Host") == null ? "" : call.header("Host").toLowerCase().replaceFirst(":443$", "");
        String base = "POST&" + pct((call.tls() ? "https://" : "http://") + host + call.path()) + "&" + pct(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((pct(consumerSecret) + "&" + pct(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            twitterError(call, 401, "Could not authenticate you.");
            return null;
        }
        return oauth;
    }

    private static void twitterError(Call call, int status, String message) throws Exception {
        call.json(status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", 32).put("message", message))));
    }

    // endregion

    // region Sign in with Apple

    /**
     * GET /siwa/{gameCode}: the sign-in page; its form comes back as POST /siwa/{gameCode} with
     * appleId, and the browser goes on to nm{gameCode}://nmwebview/authenticate with resultCode 200,
     * user (one id per Apple ID and game), authorizationCode and identityToken, or resultCode 400.
     */
    private static void signInWithApple(PlatformServer server, Call call) throws Exception {
        String gameCode = call.segment(1);
        if (gameCode == null || call.segment(2) != null) {
            call.text(404, "unknown resource");
            return;
        }
        if ("GET".equals(call.method())) {
            call.reply(200, "text/html; charset=utf-8", page("Sign in with Apple", "<form method=\"post\" action=\"/siwa/" + gameCode + "\">"
                    + "<input name=\"appleId\" placeholder=\"Apple ID\"><button type=\"submit\">Continue</button></form>"));
            return;
        }
        String scheme = "nm" + gameCode + "://nmwebview/authenticate?";
        String appleId = call.param("appleId");
        if (isEmpty(appleId)) {
            call.redirect(scheme + "resultCode=400&resultMessage=" + pct("Apple ID is empty"));
            return;
        }
        String user = "000" + UUID.nameUUIDFromBytes((gameCode + "/" + appleId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String authorizationCode = randomToken(24);
        String identityToken = randomToken(48);
        PlatformServer.<Map<String, String>>child(server.area("siwa"), "identityTokens")
                .put(identityToken, new TreeMap<>(Map.of("user", user, "gameCode", gameCode, "authorizationCode", authorizationCode)));
        call.redirect(scheme + "resultCode=200&resultMessage=Success&user=" + user
                + "&authorizationCode=" + authorizationCode + "&identityToken=" + identityToken);
    }

    // endregion

    // region Facebook Graph

    /**
     * /v16.0/oauth/access_token (client_id, user): the login the Facebook app makes for an app,
     * answered with access_token, user_id (the user's id for that app) and expires_in.
     * /v16.0/me/ids_for_business (access_token): the user's ids for each app they signed in to.
     */
    private static void graph(PlatformServer server, Call call) throws Exception {
        Map<String, Map<String, String>> tokens = facebookTokens(server);
        Map<String, Map<String, String>> logins = PlatformServer.child(server.area("facebook"), "logins");
        String path = call.path().substring("/v16.0".length());
        if ("/oauth/access_token".equals(path)) {
            String appId = call.param("client_id");
            String user = call.param("user");
            if (isEmpty(appId) || isEmpty(user)) {
                graphError(call, 100, "client_id and user are required");
                return;
            }
            String userId = String.valueOf(Math.abs(UUID.nameUUIDFromBytes((appId + "/" + user).getBytes(StandardCharsets.UTF_8))
                    .getMostSignificantBits() % 1_000_000_000_000_000L));
            PlatformServer.<String>child(logins, user).put(appId, userId);
            String token = "EAA" + randomToken(40);
            tokens.put(token, new TreeMap<>(Map.of("user", user, "appId", appId, "userId", userId)));
            call.json(new JSONObject().put("access_token", token).put("user_id", userId).put("expires_in", 5183944));
            return;
        }
        Map<String, String> token = tokens.get(String.valueOf(call.param("access_token")));
        if (token == null) {
            graphError(call, 190, "Invalid OAuth access token.");
            return;
        }
        if (!"/me/ids_for_business".equals(path)) {
            graphError(call, 2500, "Unknown path components: " + path);
            return;
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> login : PlatformServer.<String>child(logins, token.get("user")).entrySet()) {
            data.put(new JSONObject().put("id", login.getValue()).put("app", new JSONObject().put("id", login.getKey())));
        }
        call.json(new JSONObject().put("data", data));
    }

    private static void graphError(Call call, int code, String message) throws Exception {
        call.json(400, new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code)));
    }

    // endregion

    // region helpers

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a signs. */
    private static String pct(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String randomToken(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // endregion
}
