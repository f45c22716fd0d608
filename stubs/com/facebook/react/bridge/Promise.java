// Stand-in for React Native's Java bridge (stubs/, see README): a JavaScript promise, given by the host.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code);

    void reject(String code, String message);

    void reject(Throwable throwable);
}
