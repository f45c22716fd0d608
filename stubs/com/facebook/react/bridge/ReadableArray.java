// Stand-in for React Native's Java bridge (stubs/, see README).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);

    ArrayList<Object> toArrayList();
}
