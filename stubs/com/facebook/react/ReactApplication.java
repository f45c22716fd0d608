// Stand-in for React Native's Java bridge (stubs/, see README): an app that hosts React Native.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
