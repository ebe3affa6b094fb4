/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the log endpoints that
 * com/zalvovan/log (LogManager, impl/LogManager, impl/LogReprocessingThread, impl/AppOpenLogManager,
 * impl/LogContextSender) and com/zalvovan/logger/SendLogWorker send to: the log servers (logUrl,
 * secureLogUrl, AppStartLogUrl), the log-context exchange (logContextUrl) and the monitoring
 * upload (https, NDJSON).
 */
package platform;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class LogApi implements PlatformServer.Api {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(PlatformServer server) {
        Map<String, String> constants = CoreApi.defaultConstants(server);
        // SendLogWorker needs https: the monitoring upload goes to the TLS listener (its address is
        // in the certificate), with the key that the constants hand out.
        if (server.tlsAddress() != null) {
            constants.put("monitoringLogUrl", "https://" + server.tlsAddress() + "/monitoring");
        }
        byte[] key = new byte[18];
        RANDOM.nextBytes(key);
        constants.put("monitoringLogAuthenticate", Base64.getEncoder().encodeToString(key));

        // logUrl, secureLogUrl, and AppStartLogUrl (the app's meta-data)
        for (String prefix : new String[] {"/gamelog", "/securelog", "/appstart"}) {
            server.handle(prefix, call -> log(server, call));
        }
        server.handle("/context", call -> logContext(server, call));
        server.handle("/monitoring", call -> monitoring(server, call));
    }

    // region store (plain maps and lists in server.area("log"))

    /** Each accepted log body, oldest first: path, host, body (the JSON after "body="). */
    public static List<Map<String, String>> logs(PlatformServer server) {
        return list(server, "logs");
    }

    /** The log contexts received: context key → context value (JSON text). */
    public static Map<String, String> contexts(PlatformServer server) {
        return PlatformServer.child(server.area("log"), "contexts");
    }

    /** The monitoring records uploaded, one JSON text per NDJSON line, oldest first. */
    public static List<String> monitoring(PlatformServer server) {
        return list(server, "monitoring");
    }

    /**
     * The next replies for log bodies that contain the text, given before "OK" again: "RETRY"
     * answers "RETRY" (the body is not kept), a number answers that HTTP status.
     */
    public static void planReplies(PlatformServer server, String bodyText, String... replies) {
        List<String> planned = list(server, "replies:" + bodyText);
        synchronized (planned) {
            Collections.addAll(planned, replies);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(PlatformServer server, String name) {
        return (List<T>) server.area("log").computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    private static String nextReply(PlatformServer server, String body) {
        for (String name : server.area("log").keySet()) {
            if (name.startsWith("replies:") && body.contains(name.substring("replies:".length()))) {
                List<String> planned = list(server, name);
                synchronized (planned) {
                    if (!planned.isEmpty()) {
                        return planned.remove(0);
                    }
                }
            }
        }
        return null;
    }

    // endregion

    /** POST {log server}/, Content-Encoding gzip, body "body=" + {I_LogId…, I_LogDes:[entries]}. */
    private static void log(PlatformServer server, Call call) throws Exception {
        if (!"POST".equals(call.method())) {
            call.text(405, "POST");
            return;
        }
        String text = call.text();
        if (!text.startsWith("body=")) {
            call.text(400, "body=<json> expected");
            return;
        }
        JSONObject body = new JSONObject(text.substring("body=".length()));
        if (body.optJSONArray("I_LogDes") == null) {
            call.text(400, "I_LogDes array expected");
            return;
        }
        String planned = nextReply(server, text);
        if (planned != null && planned.matches("\\d{3}")) {
            call.text(Integer.parseInt(planned), "planned failure");
            return;
        }
        if ("RETRY".equals(planned)) {
            call.reply(200, "application/json", "\"RETRY\"".getBytes(StandardCharsets.UTF_8));
            return;
        }
        logs(server).add(Map.of("path", call.path(), "host", String.valueOf(call.header("Host")), "body", body.toString()));
        call.reply(200, "application/json", "\"OK\"".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST /context/logcontext {sdkVersion, logContextGameKey/Value, logContextPlatformKey/Value}
     * and /context/logcontextOne {sdkVersion, logContextKey, logContextValue}: keeps each context
     * and answers its key encrypted with the constants KEY_1 and IV_1 (postfix 1). resultCode 1 is
     * all kept; -1 only the game side, -2 only the platform side, -3 neither (of the pair); 0 not
     * kept (one).
     */
    private static void logContext(PlatformServer server, Call call) throws Exception {
        String endpoint = call.segment(1);
        if (!"POST".equals(call.method()) || call.segment(2) != null) {
            call.text(404, "unknown resource");
            return;
        }
        JSONObject request = call.json();
        JSONObject reply = new JSONObject().put("postfix", 1);
        if ("logcontext".equals(endpoint)) {
            boolean game = keep(server, request, "logContextGameKey", "logContextGameValue");
            boolean platform = keep(server, request, "logContextPlatformKey", "logContextPlatformValue");
            if (game) {
                reply.put("logContextGameKey", encrypt(server, request.getString("logContextGameKey")));
            }
            if (platform) {
                reply.put("logContextPlatformKey", encrypt(server, request.getString("logContextPlatformKey")));
            }
            reply.put("resultCode", game && platform ? 1 : game ? -1 : platform ? -2 : -3);
        } else if ("logcontextOne".equals(endpoint)) {
            boolean kept = keep(server, request, "logContextKey", "logContextValue");
            if (kept) {
                reply.put("logContextKey", encrypt(server, request.getString("logContextKey")));
            }
            reply.put("resultCode", kept ? 1 : 0);
        } else {
            call.text(404, "unknown resource");
            return;
        }
        call.json(reply);
    }

    private static boolean keep(PlatformServer server, JSONObject request, String keyName, String valueName) {
        String key = request.optString(keyName);
        JSONObject value = request.optJSONObject(valueName);
        if (key.isEmpty() || value == null) {
            return false;
        }
        contexts(server).put(key, value.toString());
        return true;
    }

    private static String encrypt(PlatformServer server, String text) throws Exception {
        Map<String, String> constants = CoreApi.defaultConstants(server);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(constants.get("KEY_1")), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(constants.get("IV_1"))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** POST https …/monitoring, Authorization "BASIC <monitoringLogAuthenticate>", one JSON record a line. */
    private static void monitoring(PlatformServer server, Call call) throws Exception {
        if (!"POST".equals(call.method()) || !call.tls()) {
            call.text(400, "POST over https");
            return;
        }
        String expected = "BASIC " + CoreApi.defaultConstants(server).get("monitoringLogAuthenticate");
        if (!expected.equals(call.header("Authorization"))) {
            call.text(401, "Unauthorized");
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String line : call.text().split("\n")) {
            if (!line.isEmpty()) {
                lines.add(new JSONObject(line).toString());
            }
        }
        monitoring(server).addAll(lines);
        call.json(200, new JSONObject().put("accepted", lines.size()));
    }
}
