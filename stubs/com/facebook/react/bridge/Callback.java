// Stand-in for React Native's Java bridge (stubs/, see README): a JavaScript callback, given by the host.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
