// Stand-in for React Native's com.facebook.react.bridge.NativeModule (react-native is not served
// here): a Java module that JS calls by getName().
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called once after all modules are made, before JS calls any of them. */
    void initialize();
}
