// Stand-in for React Native's com.facebook.react.bridge.Callback (react-native is not served here):
// a JS function handed to a module method; invoke passes it the answer.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
