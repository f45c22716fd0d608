// Stand-in for React Native's Java bridge (stubs/, see README).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap map);
}
