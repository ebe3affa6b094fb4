// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap (react-native is not served
// here): the map that crosses to JS, here a plain Java map in insertion order. toString() is its JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public WritableNativeMap() {
    }

    @Override
    public String getString(String name) {
        return JsValues.as(values.get(name), String.class, name);
    }

    @Override
    public boolean getBoolean(String name) {
        return JsValues.asBoolean(values.get(name), name);
    }

    @Override
    public int getInt(String name) {
        return JsValues.asNumber(values.get(name), name).intValue();
    }

    @Override
    public double getDouble(String name) {
        return JsValues.asNumber(values.get(name), name).doubleValue();
    }

    @Override
    public ReadableMap getMap(String name) {
        return JsValues.as(values.get(name), ReadableMap.class, name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return JsValues.as(values.get(name), ReadableArray.class, name);
    }

    @Override
    public ReadableType getType(String name) {
        return JsValues.typeOf(values.get(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return JsValues.copy(values);
    }

    @Override
    public void putNull(String key) {
        values.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    /**
     * Keeps a reference to any ReadableMap, as putArray does for arrays; React Native's native map
     * accepts only native values there and consumes them, so the put value becomes unusable, while
     * in this stub later changes to it still show through.
     */
    @Override
    public void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return JsValues.toJson(values);
    }
}
