/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the web-view endpoints that
 * com.zalvovan.uiview reads, as its contents send them: the notice count, promotion lists (POST
 * {promotionUrl}/v1, per location, with the exposure history the SDK sends), forum cafe ids,
 * channel-reward status, game info, self-certification, file uploads from pages, and a plain HTML
 * page for every content URL among the constants. The notices, promotions, cafes, rewards and games
 * are what the store holds (see the accessors); nothing is answered that the store does not give.
 */
package platform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebApi implements PlatformServer.Api {

    @Override
    public void register(PlatformServer server) {
        server.handle("/webview/mobileNotice", call -> noticeCount(server, call));
        server.handle("/webview/upload", call -> upload(server, call));
        server.handle("/notice", call -> page(call, "Notice", list(notices(server, call.segment(1)), "title")));
        server.handle("/promotion/v1", call -> promotions(server, call));
        server.handle("/promotion/page", call -> page(call, "Promotion " + call.segment(2), ""));
        server.handle("/forum/server/cafe/officialCafeId", call -> officialCafeId(server, call));
        server.handle("/forum/api/api/game", call -> forumNoticeExist(server, call));
        server.handle("/forum/web", call -> page(call, "Forum " + call.segment(2), ""));
        server.handle("/oven", call -> oven(call));
        server.handle("/channelconnect/channelreward", call -> channelReward(server, call));
        server.handle("/gameinfo/extend", call -> gameInfo(server, call));
        server.handle("/selfcert", call -> selfCertification(server, call));
        server.handle("/coupon/coupon/events", call -> page(call, "Coupon events", escape(String.valueOf(call.header("Cookie")))));
        server.handle("/consult", call -> page(call, "Customer support: " + call.query("urlparam"), ""));
        server.handle("/gameguide", call -> page(call, "Game guide " + call.segment(1), ""));
    }

    // region store (plain maps and lists in server.area("web"))

    /** Notices of a game: title, body. */
    public static List<Map<String, Object>> notices(PlatformServer server, String gameCode) {
        return list(server, "notices", gameCode);
    }

    /**
     * Promotions of a game: seq, location, priority, exposureType (PID|CID), type (IMAGE|HTML|LINK|
     * PURCHASE), endDateTime (ms), todayEnable, optional url and exposureLimit (exposures of one id
     * after which it is left out).
     */
    public static List<Map<String, Object>> promotions(PlatformServer server, String gameCode) {
        return list(server, "promotions", gameCode);
    }

    /** Forum of a game: officialCafeId, introCafeId, notices (a list). */
    public static Map<String, Object> forum(PlatformServer server, String gameCode) {
        return PlatformServer.child(PlatformServer.child(server.area("web"), "forums"), gameCode);
    }

    /** Channel rewards of a player: channel name → status (R received, E delivered, other: open). */
    public static Map<String, String> channelRewards(PlatformServer server, String playerId) {
        return PlatformServer.child(PlatformServer.child(server.area("web"), "channelRewards"), playerId);
    }

    /** Game info by game code: googlePackage, appStoreUrl (by default the package's store page). */
    public static Map<String, String> game(PlatformServer server, String gameCode) {
        return PlatformServer.child(PlatformServer.child(server.area("web"), "games"), gameCode);
    }

    /** Exposure data last sent per player or character id: seq → posting dates. */
    public static Map<String, Object> exposures(PlatformServer server) {
        return PlatformServer.child(server.area("web"), "exposures");
    }

    /** Self-certification requests by id: gameCode, playerId, status (requested, complete). */
    public static Map<String, Map<String, String>> certifications(PlatformServer server) {
        return PlatformServer.child(server.area("web"), "certifications");
    }

    /** Files that pages uploaded: name, contentType, content (Base64), fields (the other form parts). */
    public static List<Map<String, Object>> uploads(PlatformServer server) {
        return list(server, "uploads", "all");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(PlatformServer server, String name, String key) {
        return (List<Map<String, Object>>) PlatformServer.<Object>child(server.area("web"), name)
                .computeIfAbsent(String.valueOf(key), k -> new CopyOnWriteArrayList<Map<String, Object>>());
    }

    // endregion

    /** POST /webview/mobileNotice/{gameCode}/getNoticeCount (form marketType). */
    private static void noticeCount(PlatformServer server, Call call) throws Exception {
        if (!"POST".equals(call.method()) || !"getNoticeCount".equals(call.segment(3))) {
            call.text(404, "unknown resource");
            return;
        }
        call.json(new JSONObject().put("rtnCode", 0).put("totalCount", notices(server, call.segment(2)).size()));
    }

    /**
     * POST {promotionUrl}/v1, header GameCode, JSON body: the game's promotions that have not ended,
     * of the requested location (all without one), in priority order, less those whose
     * exposureLimit the sent history has reached. The history is kept per id.
     */
    private static void promotions(PlatformServer server, Call call) throws Exception {
        String gameCode = call.header("GameCode");
        if (!"POST".equals(call.method()) || gameCode == null || gameCode.isEmpty()) {
            call.json(Call.error(400, "POST with a GameCode header"));
            return;
        }
        JSONObject request = call.json();
        JSONArray exposureData = request.optJSONArray("exposureData");
        Map<String, Integer> exposureCounts = new ConcurrentHashMap<>();
        for (int i = 0; exposureData != null && i < exposureData.length(); i++) {
            JSONObject entry = exposureData.optJSONObject(i);
            String id = entry.optString("playerId", entry.optString("characterId"));
            JSONArray exposures = entry.optJSONArray("exposures");
            Map<String, Object> history = new LinkedHashMap<>();
            for (int j = 0; exposures != null && j < exposures.length(); j++) {
                JSONObject exposure = exposures.getJSONObject(j);
                JSONArray dates = exposure.optJSONArray("dates");
                List<Object> kept = new ArrayList<>();
                for (int k = 0; dates != null && k < dates.length(); k++) {
                    kept.add(dates.opt(k));
                }
                history.put(String.valueOf(exposure.optInt("seq")), kept);
                exposureCounts.merge(id + "/" + exposure.optInt("seq"), dates == null ? 0 : dates.length(), Math::max);
            }
            if (!id.isEmpty()) {
                exposures(server).put(id, history);
            }
        }
        String playerId = request.optString("playerId");
        String characterId = request.optString("characterId");
        long now = System.currentTimeMillis();
        List<Map<String, Object>> chosen = new ArrayList<>();
        for (Map<String, Object> promotion : promotions(server, gameCode)) {
            int seq = ((Number) promotion.get("seq")).intValue();
            String id = "CID".equals(promotion.get("exposureType")) ? characterId : playerId;
            Number limit = (Number) promotion.get("exposureLimit");
            boolean ended = ((Number) promotion.getOrDefault("endDateTime", Long.MAX_VALUE)).longValue() < now;
            boolean located = !request.has("location") || request.optInt("location") == ((Number) promotion.get("location")).intValue();
            boolean exhausted = limit != null && exposureCounts.getOrDefault(id + "/" + seq, 0) >= limit.intValue();
            if (!ended && located && !exhausted) {
                chosen.add(promotion);
            }
        }
        chosen.sort((a, b) -> Integer.compare(((Number) a.getOrDefault("priority", 0)).intValue(), ((Number) b.getOrDefault("priority", 0)).intValue()));
        JSONArray webviews = new JSONArray();
        for (Map<String, Object> promotion : chosen) {
            JSONObject webview = new JSONObject(promotion);
            webview.remove("exposureLimit");
            if (!webview.has("url")) {
                webview.put("url", server.url("/promotion/page/" + promotion.get("seq")));
            }
            webviews.put(webview);
        }
        call.json(new JSONObject().put("errorCode", 0).put("errorMessage", "Success")
                .put("promotion", new JSONObject().put("webviews", webviews).put("exposedDate", now)));
    }

    /** GET {forumServerUrl}/cafe/officialCafeId with the Cookie NMGameCode, NMPlayerID, NMGameToken. */
    private static void officialCafeId(PlatformServer server, Call call) throws Exception {
        Map<String, String> cookies = cookies(call.header("Cookie"));
        if (!CoreApi.tokenOf(server, cookies.get("NMGameToken"), cookies.get("NMPlayerID"))) {
            call.json(new JSONObject().put("resultCode", "UNAUTHORIZED").put("resultMessage", "invalid game token"));
            return;
        }
        Object cafeId = forum(server, String.valueOf(cookies.get("NMGameCode"))).get("officialCafeId");
        call.json(cafeId == null
                ? new JSONObject().put("resultCode", "NOT_FOUND").put("resultMessage", "no official cafe")
                : new JSONObject().put("resultCode", "SUCCESS").put("cafeId", cafeId));
    }

    /** GET {forumApiUrl}/api/game/{gameCode}/information/exist: whether the intro cafe has notices. */
    private static void forumNoticeExist(PlatformServer server, Call call) throws Exception {
        Map<String, Object> forum = forum(server, String.valueOf(call.segment(3)));
        Object notices = forum.get("notices");
        Object cafeId = forum.getOrDefault("introCafeId", forum.get("officialCafeId"));
        call.json(new JSONObject().put("code", 0)
                .put("exist", notices instanceof List && !((List<?>) notices).isEmpty())
                .put("cafeId", cafeId == null ? "" : cafeId));
    }

    /** GET {ovenUrl}?redirect_url=…&callType&cookie values: the sign-in bridge, which forwards to redirect_url. */
    private static void oven(Call call) throws Exception {
        String target = call.query("redirect_url");
        if (target == null || !target.startsWith("http")) {
            call.text(400, "redirect_url is missing");
            return;
        }
        call.reply(200, "text/html; charset=utf-8", ("<html><head><meta http-equiv=\"refresh\" content=\"0;url="
                + escape(target) + "\"></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GET {channel_connect_url}/channelreward: the page; /channelreward/status?gameCode&playerId&channels:
     * the reward status of each connected channel.
     */
    private static void channelReward(PlatformServer server, Call call) throws Exception {
        String playerId = call.query("playerId");
        if (!"status".equals(call.segment(2))) {
            String scheme = "nm" + call.query("gameCode");
            page(call, "Connect a channel", "<a href=\"" + scheme + "://nmwebview/connect?channelcode=29\">Google</a>"
                    + " <a href=\"" + scheme + "://nmwebview/connect?channelcode=1\">Facebook</a>");
            return;
        }
        if (playerId == null || playerId.isEmpty()) {
            call.json(Call.error(400, "playerId is missing"));
            return;
        }
        JSONArray rewards = new JSONArray();
        String channels = call.query("channels");
        for (String channel : channels == null || channels.isEmpty() ? new String[0] : channels.split(",")) {
            rewards.put(new JSONObject().put("channel", channel).put("status", channelRewards(server, playerId).getOrDefault(channel, "N")));
        }
        call.json(new JSONObject().put("errorCode", 0).put("resultData", new JSONObject().put("channelRewards", rewards)));
    }

    /** GET {gameInfoUrl}/extend?gameCode=: the game's package and store page. */
    private static void gameInfo(PlatformServer server, Call call) throws Exception {
        JSONArray games = new JSONArray();
        Map<String, String> game = game(server, String.valueOf(call.query("gameCode")));
        if (game.get("googlePackage") != null) {
            games.put(new JSONObject()
                    .put("packageName", new JSONObject().put("googlePackage", game.get("googlePackage")))
                    .put("appStores", new JSONArray().put(new JSONObject()
                            .put("appStoreType", "googleMobile").put("appStoreUrl", game.getOrDefault("appStoreUrl",
                                    "https://play.google.com/store/apps/details?id=" + game.get("googlePackage"))))));
        }
        call.json(new JSONObject().put("games", games));
    }

    /**
     * POST {selfCertificationUrl}/s3/mobileSelfAuth (form gameCode, gameToken, playerId): the
     * certification page, whose link ends at /catchMobileSelfAuthComplete (or …Error when the token
     * is not the player's); GET of those marks the request.
     */
    private static void selfCertification(PlatformServer server, Call call) throws Exception {
        String last = call.segment(call.segments().size() - 1);
        if ("mobileSelfAuth".equals(last) && "POST".equals(call.method())) {
            Map<String, String> form = call.form();
            String requestId = UUID.randomUUID().toString();
            boolean valid = CoreApi.tokenOf(server, form.get("gameToken"), form.get("playerId"));
            certifications(server).put(requestId, new ConcurrentHashMap<>(Map.of("gameCode", String.valueOf(form.get("gameCode")),
                    "playerId", String.valueOf(form.get("playerId")), "status", valid ? "requested" : "refused")));
            String end = valid ? "catchMobileSelfAuthComplete" : "catchMobileSelfAuthError";
            page(call, "Self certification", "<a href=\"" + server.url("/selfcert/" + end + "?requestId=" + requestId) + "\">Certify</a>");
        } else if ("catchMobileSelfAuthComplete".equals(last) || "catchMobileSelfAuthError".equals(last)) {
            Map<String, String> request = certifications(server).get(String.valueOf(call.query("requestId")));
            if (request != null && "requested".equals(request.get("status")) && last.endsWith("Complete")) {
                request.put("status", "complete");
            }
            page(call, last, "");
        } else {
            call.text(404, "unknown resource");
        }
    }

    /** POST /webview/upload (multipart/form-data): keeps the file and the other parts; answers what it kept. */
    private static void upload(PlatformServer server, Call call) throws Exception {
        String type = String.valueOf(call.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!"POST".equals(call.method()) || at < 0) {
            call.json(400, Call.error(400, "multipart POST expected"));
            return;
        }
        String delimiter = "--" + type.substring(at + "boundary=".length()).trim();
        // ISO-8859-1 keeps each byte as one char, so file bytes survive the split
        String body = new String(call.bytes(), StandardCharsets.ISO_8859_1);
        Map<String, Object> file = null;
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                int typeAt = headers.indexOf("Content-Type:");
                file = new ConcurrentHashMap<>();
                file.put("name", fileName);
                file.put("contentType", typeAt < 0 ? "" : headers.substring(typeAt + "Content-Type:".length()).trim());
                file.put("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
        if (file == null) {
            call.json(400, Call.error(400, "no file part"));
            return;
        }
        file.put("fields", fields);
        uploads(server).add(file);
        call.json(new JSONObject().put("resultCode", 0).put("fileName", file.get("name"))
                .put("size", Base64.getDecoder().decode((String) file.get("content")).length).put("fields", new JSONObject(fields)));
    }

    // region helpers

    private static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String pair : header == null ? new String[0] : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static String list(List<Map<String, Object>> items, String key) {
        StringBuilder html = new StringBuilder("<ul>");
        for (Map<String, Object> item : items) {
            html.append("<li>").append(escape(String.valueOf(item.get(key)))).append("</li>");
        }
        return html.append("</ul>").toString();
    }

    private static void page(Call call, String title, String body) throws Exception {
        call.reply(200, "text/html; charset=utf-8", ("<html><head><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // endregion
}
