// Stand-in for React Native's Java bridge (stubs/, see README).
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name under which JavaScript finds the module. */
    String getName();
}
