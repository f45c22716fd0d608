// Stand-in for React Native's Java bridge (stubs/, see README): a map for JavaScript, backed by a
// Java map instead of native memory.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    void put(String key, Object value) {
        values.put(key, value);
    }

    @Override public void putString(String key, String value) { put(key, value); }

    @Override public void putBoolean(String key, boolean value) { put(key, value); }

    @Override public void putInt(String key, int value) { put(key, value); }

    @Override public void putDouble(String key, double value) { put(key, value); }

    @Override public void putMap(String key, ReadableMap value) { put(key, value); }

    @Override public void putArray(String key, ReadableArray value) { put(key, value); }

    @Override
    public void merge(ReadableMap source) {
        values.putAll(((WritableNativeMap) source).values);
    }

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    /** Nested maps and arrays come out as HashMap and ArrayList, as in React Native. */
    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), WritableNativeArray.toJava(entry.getValue()));
        }
        return map;
    }

    @Override
    public String toString() {
        return toHashMap().toString();
    }
}
