/*
 * Converts data between React Native bridge values, org.json objects, plain Java collections and
 * the session channel types. The Readable-to-Java pair, the Readable-to-JSON pair and the
 * JSON-to-Writable pair each recurse into one another for nested maps and arrays, so a tree of any
 * depth is walked in one call. Numbers read from the bridge are always taken as doubles, while
 * JSON integers keep int form on the way back. channelRequestToMap and mapToChannelRequest carry a
 * channel connect option across the bridge, with ChannelCodeMapper turning the channel to and from
 * a code string.
 */
package io.albevex.wallet.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zalvovan.session.ChannelResult;
import zalvovan.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.ChannelCodeMapper;

public class ReactConverters {
    /**
     * A null request yields an empty map. If a getter or ChannelCodeMapper throws, the exception
     * is swallowed and the keys already put remain, so a failure in getChannel leaves only "type"
     * in the map.
     */
    public static WritableMap channelRequestToMap(Session.ChannelConnectOption channelRequest) {
        WritableMap map = Arguments.createMap();

        if (channelRequest != null) {
            try {
                // The enum is sent as its numeric code, and mapToChannelRequest reads this key
                // back, mapping 2 and 3 to load and create and any other value to Cancel.
                map.putInt("type", channelRequest.getType().getCode());
                map.putString("channelCode", ChannelCodeMapper.toChannelCode(channelRequest.getChannel()));
                map.putString("playerId", channelRequest.getPlayerId());
                map.putString("channelId", channelRequest.getChannelId());
                map.putString("region", channelRequest.getRegion());
            } catch (Exception ex) {
                ;
            }
        }

        return map;
    }

    /**
     * readableArray must not be null. Numbers always come out as Double, so 3 becomes 3.0. Null
     * entries are dropped, which shifts the indices that follow: [1, null, 2] becomes [1.0, 2.0].
     */
    public static ArrayList toArrayList(ReadableArray readableArray) {
        ArrayList list = new ArrayList();

        Object value;
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Boolean:
                    value = readableArray.getBoolean(i);
                    break;
                case Number:
                    value = readableArray.getDouble(i);
                    break;
                case String:
                    value = readableArray.getString(i);
                    break;
                case Map:
                    // Nested maps recurse through toHashMap and nested arrays through toArrayList,
                    // so depth is limited only by the call stack.
                    value = toHashMap(readableArray.getMap(i));
                    break;
                case Array:
                    value = toArrayList(readableArray.getArray(i));
                    break;
                default:
                    // null and unknown entries are skipped
                    continue;
            }

            list.add(value);
        }

        return list;
    }


    /**
     * readableArray must not be null. Numbers become doubles, so 3 is written as 3.0. Null entries
     * match no case and are left out, which shifts later indices: [1, null, 2] becomes [1.0, 2.0].
     */
    public static JSONArray toJsonArray(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();

        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Array:
                    array.put(toJsonArray(readableArray.getArray(i)));
                    break;
                case Map:
                    array.put(toJsonObject(readableArray.getMap(i)));
                    break;
            }
        }

        return array;
    }

    /**
     * Turns a parsed JSON array into a bridge array, recursing through toWritableMap and itself
     * for nested values. Integers stay ints and doubles stay doubles; a value of any other type,
     * such as a Long or JSONObject.NULL, is pushed as its toString() text, so NULL arrives as the
     * string "null".
     */
    public static WritableArray toWritableArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object object = jsonArray.get(i);
            if (object instanceof JSONObject) {
                array.pushMap(toWritableMap((JSONObject) object));
            } else if (object instanceof JSONArray) {
                array.pushArray(toWritableArray((JSONArray) object));
            } else if (object instanceof Boolean) {
                array.pushBoolean((Boolean) object);
            } else if (object instanceof Integer) {
                array.pushInt((Integer) object);
            } else if (object instanceof Double) {
                array.pushDouble((Double) object);
            } else if (object instanceof String) {
                array.pushString((String) object);
            } else {
                array.pushString(object.toString());
            }
        }
        return array;
    }

    /**
     * Copies every key of a JSON object into a bridge map with the same type rules as
     * toWritableArray, recursing through itself and toWritableArray for nested objects and arrays.
     */
    public static WritableMap toWritableMap(JSONObject jsonObject) throws JSONException {
        WritableMap writableMap = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                writableMap.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray valueJsonArray = (JSONArray) value;
                writableMap.putArray(key, toWritableArray(valueJsonArray));

                // "option_values" is also exposed under "options"
                if ("option_values".equals(key)) {
                    // A second array is built from the same JSON rather than reusing the first, so
                    // each key gets its own WritableArray; for {"option_values":[1]} the result
                    // holds both "option_values" and "options", each [1].
                    writableMap.putArray("options", toWritableArray(valueJsonArray));
                }
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                writableMap.putString(key, (String) value);
            } else {
                writableMap.putString(key, value.toString());
            }
        }

        return writableMap;
    }

    /**
     * Returns null for a null map. Each key keeps its entry even when the value is null, so {a:
     * null} becomes a HashMap with key a mapped to null, unlike toArrayList which drops null
     * entries. A type with no case here throws IllegalArgumentException naming the key.
     */
    static HashMap<String, Object> toHashMap(ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        Object value;
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType readableType = readableMap.getType(key);

            value = null;

            switch (readableType) {
                case Null:
                    break;
                case Boolean:
                    value = readableMap.getBoolean(key);
                    break;
                case Number:
                    value = readableMap.getDouble(key);
                    break;
                case String:
                    value = readableMap.getString(key);
                    break;
                case Map:
                    value = toHashMap(readableMap.getMap(key));
                    break;
                case Array:
                    value = toArrayList(readableMap.getArray(key));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }

            hashMap.put(key, value);
        }

        return hashMap;
    }


    /**
     * readableMap must not be null. Null values are kept as JSONObject.NULL so the key survives in
     * the JSON; numbers are written as doubles, and nested values recurse through toJsonArray and
     * toJsonObject.
     */
    public static JSONObject toJsonObject(ReadableMap readableMap) throws JSONException {
        JSONObject json = new JSONObject();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    json.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    json.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    json.put(key, readableMap.getString(key));
                    break;
                case Array:
                    json.put(key, toJsonArray(readableMap.getArray(key)));
                    break;
                case Map:
                    json.put(key, toJsonObject(readableMap.getMap(key)));
                    break;
            }
        }

        return json;
    }



    /**
     * Builds a bridge error map from a channel result; a null result gives an empty map. A null
     * message or domain is sent as an empty string, so when those keys are present they hold
     * strings. If a getter throws, the exception is swallowed and only the keys put before it are
     * kept.
     */
    public static WritableMap errorToMap(ChannelResult result) {
        WritableMap map = Arguments.createMap();

        if (result != null) {
            try {
                map.putInt("code", result.getCode());
                map.putString("message", result.getMessage() == null ? "" : result.getMessage());
                map.putInt("detailCode", result.getDetailCode());
                map.putString("domain", result.getDomain() != null ? result.getDomain() : "");
            } catch (Exception ex) {
                ;
            }
        }

        return map;
    }

    /**
     * map must not be null. The channel code string is turned back into a channel by
     * ChannelCodeMapper.toChannelName.
     */
    public static Session.ChannelConnectOption mapToChannelRequest(ReadableMap map) {
        // The int code picks the option type: 2 gives LoadChannelConnection, 3 gives
        // CreateChannelConnection, and any other value, such as 0 or 1, falls through to Cancel.
        Session.ConnectOptionType type;

        switch (map.getInt("type")) {
            case 2:
                type = Session.ConnectOptionType.LoadChannelConnection;
                break;

            case 3:
                type = Session.ConnectOptionType.CreateChannelConnection;
                break;

            default:
                type = Session.ConnectOptionType.Cancel;
                break;
        }
        // Argument order is type, playerId, channel, channelId, region; the channel is taken from
        // the "channelCode" key.
        return new Session.ChannelConnectOption(
                type,
                map.getString("playerId"),
                ChannelCodeMapper.toChannelName(map.getString("channelCode")),
                map.getString("channelId"),
                map.getString("region"));
    }
}
