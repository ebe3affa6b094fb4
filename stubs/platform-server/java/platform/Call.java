/*
 * Part of the stand-in for the platform's servers (see PlatformServer): one request to it, read
 * (path segments, query, headers, form or JSON body) and answered.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class Call {
    private static final String BODY = "platform.body";
    private static final String RECORD = "platform.record";

    private final HttpExchange exchange;
    private final byte[] body;
    private final Map<String, Object> record;

    /**
     * Reads the request once; later Calls on the same exchange share its body and record. The JDK
     * keeps an exchange's attributes in its HttpContext, shared by every exchange of the listener,
     * so the names carry the exchange's identity and {@link #forget} drops them when it is done.
     */
    @SuppressWarnings("unchecked")
    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        Object read = exchange.getAttribute(BODY + System.identityHashCode(exchange));
        if (read == null) {
            read = readBody(exchange);
            exchange.setAttribute(BODY + System.identityHashCode(exchange), read);
        }
        body = (byte[]) read;
        Object recorded = exchange.getAttribute(RECORD + System.identityHashCode(exchange));
        if (recorded == null) {
            recorded = newRecord();
            exchange.setAttribute(RECORD + System.identityHashCode(exchange), recorded);
        }
        record = (Map<String, Object>) recorded;
    }

    static void forget(HttpExchange exchange) {
        exchange.getHttpContext().getAttributes().remove(BODY + System.identityHashCode(exchange));
        exchange.getHttpContext().getAttributes().remove(RECORD + System.identityHashCode(exchange));
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (raw.length > 0 && encoding != null && encoding.toLowerCase().contains("gzip")) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    private Map<String, Object> newRecord() {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), String.join(",", header.getValue()));
        }
        Map<String, Object> map = Collections.synchronizedMap(new LinkedHashMap<>());
        map.put("method", method());
        map.put("path", path());
        map.put("query", exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
        map.put("host", headers.getOrDefault("Host", ""));
        map.put("tls", tls());
        map.put("headers", Collections.unmodifiableMap(headers));
        map.put("body", text());
        return map;
    }

    /** What PlatformServer.requests() lists for this request. */
    Map<String, Object> record() {
        return record;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The decoded path, e.g. /mobileauth/v2/players/P1/channels/29. */
    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** The path's segments, e.g. [mobileauth, v2, players, P1, channels, 29]. */
    public List<String> segments() {
        List<String> segments = new ArrayList<>();
        for (String segment : path().split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /** Segment i, or null past the end. */
    public String segment(int i) {
        List<String> segments = segments();
        return i < segments.size() ? segments.get(i) : null;
    }

    /** The first value of a query parameter, or null. */
    public String query(String name) {
        return decodeForm(exchange.getRequestURI().getRawQuery()).get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String clientIp() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    public boolean tls() {
        return exchange instanceof HttpsExchange;
    }

    public byte[] bytes() {
        return body;
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a form (application/x-www-form-urlencoded). */
    public Map<String, String> form() {
        return decodeForm(text());
    }

    /** The body as a JSON object; an empty object when it is not one. */
    public JSONObject json() {
        try {
            return new JSONObject(text());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** A parameter from the query, else from a JSON body, else from a form body; null if absent. */
    public String param(String name) {
        String value = query(name);
        if (value == null) {
            JSONObject json = json();
            value = json.has(name) && !json.isNull(name) ? json.optString(name) : null;
        }
        return value != null ? value : form().get(name);
    }

    private static Map<String, String> decodeForm(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(key, value);
        }
        return values;
    }

    // region replies

    public boolean replied() {
        return record.containsKey("status");
    }

    public void reply(int status, String contentType, byte[] content) throws IOException {
        record.put("status", status);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
    }

    public void text(int status, String text) throws IOException {
        reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void json(int status, JSONObject json) throws IOException {
        reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 302 to the location: a page that sends the browser on (e.g. to an app's own scheme). */
    public void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        text(302, location);
    }

    /** HTTP 200 with the JSON object: app errors travel as errorCode in the body, as the SDK reads them. */
    public void json(JSONObject json) throws IOException {
        json(200, json);
    }

    /** {errorCode, errorMessage}: the body of an app error. */
    public static JSONObject error(int errorCode, String errorMessage) throws JSONException {
        return new JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage);
    }

    // endregion
}
