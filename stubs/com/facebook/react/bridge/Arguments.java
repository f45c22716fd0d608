// Stand-in for React Native's Java bridge (stubs/, see README).
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** Copies a bundle's strings, numbers, booleans, nulls and nested bundles into a map. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value == null || value instanceof String || value instanceof Boolean) {
                map.put(key, value);
            } else {
                // React Native converts arrays and lists; this stub throws for them.
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
        return map;
    }
}
