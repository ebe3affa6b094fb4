// Part of the React Native bridge stand-in (react-native is not served here): the typing rules that
// WritableNativeMap and WritableNativeArray share. Values are null, Boolean, Integer, Double, String,
// ReadableMap or ReadableArray; a missing or null value reads as null, false or 0, and a value of
// another type is an error, as on the real bridge.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class JsValues {
    private JsValues() {
    }

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    static <T> T as(Object value, Class<T> type, Object where) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        throw new ClassCastException("Value for " + where + " is " + typeOf(value) + ", not " + type.getSimpleName());
    }

    static boolean asBoolean(Object value, Object where) {
        Boolean b = as(value, Boolean.class, where);
        return b != null && b;
    }

    static Number asNumber(Object value, Object where) {
        Number n = as(value, Number.class, where);
        return n == null ? 0 : n;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    /** JSON text of a map or list from toHashMap / toArrayList. */
    static String toJson(Object javaValue) {
        Object json = wrap(javaValue);
        return json == JSONObject.NULL ? "null" : json.toString();
    }

    private static Object wrap(Object value) {
        value = toJava(value);
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(e.getKey()), wrap(e.getValue()));
                } catch (Exception ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
            return object;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(wrap(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    static HashMap<String, Object> copy(Map<String, Object> values) {
        HashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            map.put(e.getKey(), toJava(e.getValue()));
        }
        return map;
    }

    static ArrayList<Object> copy(Iterable<Object> values) {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(toJava(value));
        }
        return list;
    }
}
