// Stand-in for React Native's com.facebook.react.bridge.ReadableMap (react-native is not served
// here): a JS object as Java reads it. A missing key reads as null, false or 0.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();

    /** Plain Java copy: nested maps and arrays become HashMap and ArrayList. */
    HashMap<String, Object> toHashMap();
}
