// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (react-native is not served
// here): a native UI component that a ReactPackage may offer. The app offers none; it is a type only.
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}
