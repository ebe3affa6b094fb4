// Stand-in for React Native's com.facebook.react.bridge.ReadableArray (react-native is not served
// here): a JS array as Java reads it.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    /** Plain Java copy: nested maps and arrays become HashMap and ArrayList. */
    ArrayList<Object> toArrayList();
}
