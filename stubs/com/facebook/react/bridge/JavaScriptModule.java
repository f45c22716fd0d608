// Stand-in for React Native's Java bridge (stubs/, see README): an interface that JavaScript implements.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
