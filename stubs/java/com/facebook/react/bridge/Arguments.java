// Stand-in for React Native's com.facebook.react.bridge.Arguments (react-native is not served here):
// makes the maps and arrays that cross to JS, here plain Java ones.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}
