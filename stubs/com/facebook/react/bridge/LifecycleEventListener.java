// Stand-in for React Native's Java bridge (stubs/, see README): host lifecycle listener (nothing calls it here).
package com.facebook.react.bridge;

/**
 * React Native's declares onHostResume, onHostPause and onHostDestroy; this one declares none.
 */
public interface LifecycleEventListener {
}
