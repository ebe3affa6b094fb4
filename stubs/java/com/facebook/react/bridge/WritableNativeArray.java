// Stand-in for React Native's com.facebook.react.bridge.WritableNativeArray (react-native is not
// served here): the array that crosses to JS, here a plain Java list. toString() is its JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {

    private final List<Object> values = new ArrayList<>();

    public WritableNativeArray() {
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableType getType(int index) {
        return JsValues.typeOf(values.get(index));
    }

    @Override
    public boolean getBoolean(int index) {
        return JsValues.asBoolean(values.get(index), index);
    }

    @Override
    public double getDouble(int index) {
        return JsValues.asNumber(values.get(index), index).doubleValue();
    }

    @Override
    public String getString(int index) {
        return JsValues.as(values.get(index), String.class, index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return JsValues.as(values.get(index), ReadableMap.class, index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return JsValues.as(values.get(index), ReadableArray.class, index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return JsValues.copy(values);
    }

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    /**
     * Keeps a reference to any ReadableMap; React Native accepts only native maps and consumes the
     * pushed one, which then cannot be used, while here later changes to it still show.
     */
    @Override
    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    @Override
    public void pushArray(ReadableArray value) {
        values.add(value);
    }

    @Override
    public String toString() {
        return JsValues.toJson(values);
    }
}
