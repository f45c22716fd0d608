// Stand-in for React Native's Java bridge (stubs/, see README): native views; none are made here.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
