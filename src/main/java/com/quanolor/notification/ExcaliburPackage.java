/*
 * Registers the notification bridge module with React Native. Each call to createNativeModules
 * builds one new RNExcaliburNotificationModule for the given context, and the package supplies no
 * view managers.
 */
package com.quanolor.notification;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExcaliburPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new instance per context means its constructor runs again, calling setMessageListener and
    // adding itself as an activity event listener.
    NativeModule[] modules = new NativeModule[] {new RNExcaliburNotificationModule(reactContext)};
    return Arrays.asList(modules);
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
