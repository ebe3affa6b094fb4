/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the push endpoints that
 * com/zalvovan/pushnotification/PushNotification.kt calls. Device registrations are kept per player
 * (the latest per device key, with its operate type "U" or "D"); the allow flags per service and
 * user. Both check the access token against the tokens that CoreApi issued.
 */
package platform;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PushApi implements PlatformServer.Api {
    private static final String[] ALLOW_KEYS = {"allowNoticePush", "allowGamePush", "allowNightNoticePush"};

    @Override
    public void register(PlatformServer server) {
        server.handle("/push/v4/devices", call -> device(server, call));
        server.handle("/push/v1/push/allow", call -> allow(server, call));
    }

    /** Registrations by player id, then device key: the device JSON as sent (operateType included). */
    public static Map<String, Map<String, Map<String, Object>>> devices(PlatformServer server) {
        return PlatformServer.child(server.area("push"), "devices");
    }

    /** Allow flags by "serviceCode/userKey": allowNoticePush, allowGamePush, allowNightNoticePush. */
    public static Map<String, Map<String, Boolean>> allowFlags(PlatformServer server) {
        return PlatformServer.child(server.area("push"), "allow");
    }

    /** POST /push/v4/devices, headers GameCode and AccessToken, body the device JSON. */
    private static void device(PlatformServer server, Call call) throws Exception {
        if (!"POST".equals(call.method())) {
            call.text(405, "POST");
            return;
        }
        JSONObject body = call.json();
        String playerId = body.optString("playerId");
        String deviceKey = body.optString("deviceKey");
        String operateType = body.optString("operateType");
        if (isEmpty(call.header("GameCode"))) {
            call.json(Call.error(400, "GameCode header is missing"));
        } else if (!CoreApi.tokenOf(server, call.header("AccessToken"), playerId)) {
            call.json(Call.error(401, "Invalid access token"));
        } else if (isEmpty(deviceKey) || isEmpty(body.optString("registrationId"))
                || !("U".equals(operateType) || "D".equals(operateType))) {
            call.json(Call.error(400, "deviceKey, registrationId and operateType U or D are required"));
        } else {
            Map<String, Object> device = new ConcurrentHashMap<>();
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = body.get(key);
                device.put(key, value instanceof Number || value instanceof Boolean ? value : String.valueOf(value));
            }
            device.put("gameCode", call.header("GameCode"));
            devices(server).computeIfAbsent(playerId, k -> new ConcurrentHashMap<>()).put(deviceKey, device);
            if (device.get("agreements") instanceof Number) {
                PlatformServer.child(server.area("push"), "agreements").put(playerId, device.get("agreements"));
            }
            call.json(Call.error(0, "Success"));
        }
    }

    /**
     * GET ?serviceCode&registrationId&userKey reads the flags; a user who never set them has those of
     * the agreements (1000ABC) that their latest registration sent, else all on. POST (header
     * gameToken, JSON body with the same keys) sets the flags it names.
     */
    private static void allow(PlatformServer server, Call call) throws Exception {
        String serviceCode = call.param("serviceCode");
        String userKey = call.param("userKey");
        if (isEmpty(serviceCode) || isEmpty(userKey) || isEmpty(call.param("registrationId"))) {
            call.json(failure(400, "serviceCode, registrationId and userKey are required"));
            return;
        }
        String key = serviceCode + "/" + userKey;
        if ("GET".equals(call.method())) {
            Map<String, Boolean> flags = allowFlags(server).get(key);
            if (flags == null) {
                flags = fromAgreements(server, userKey);
            }
            JSONObject data = new JSONObject();
            for (String name : ALLOW_KEYS) {
                data.put(name, flags.get(name));
            }
            call.json(new JSONObject().put("success", true).put("resultData", data));
        } else if ("POST".equals(call.method())) {
            if (!CoreApi.tokenOf(server, call.header("gameToken"), userKey)) {
                call.json(failure(401, "Invalid game token"));
                return;
            }
            JSONObject body = call.json();
            synchronized (server.area("push")) {
                Map<String, Boolean> flags = allowFlags(server).computeIfAbsent(key, k -> fromAgreements(server, userKey));
                for (String name : ALLOW_KEYS) {
                    if (body.has(name)) {
                        flags.put(name, body.getBoolean(name));
                    }
                }
            }
            call.json(new JSONObject().put("success", true));
        } else {
            call.text(405, "GET or POST");
        }
    }

    private static Map<String, Boolean> fromAgreements(PlatformServer server, String playerId) {
        Object agreements = PlatformServer.child(server.area("push"), "agreements").get(playerId);
        int flag = agreements instanceof Number ? ((Number) agreements).intValue() : 1000111;
        Map<String, Boolean> flags = new ConcurrentHashMap<>();
        flags.put("allowNoticePush", flag / 100 % 10 == 1);
        flags.put("allowGamePush", flag / 10 % 10 == 1);
        flags.put("allowNightNoticePush", flag % 10 == 1);
        return flags;
    }

    private static JSONObject failure(int errorCode, String errorMessage) throws Exception {
        return new JSONObject().put("success", false).put("errorCode", errorCode).put("errorMessage", errorMessage);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
