/*
 * Registers the location module with React Native and supplies no view managers.
 * handlePermissionsResult is the entry point through which the host activity forwards permission
 * results to the module.
 */
package com.prirora.location;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNExcaliburLocationPackage implements ReactPackage {
    /**
     * The host activity must call this from its own onRequestPermissionsResult; without that, a
     * pending requestAuthorization callback is never answered.
     */
    public static void handlePermissionsResult(int requestCode, String[] permissions, int[] results) {
        RNExcaliburLocationModule.onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module, and each construction reassigns the module's shared
        // static storage.
        return Arrays.<NativeModule>asList(new RNExcaliburLocationModule(reactContext));
    }


    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
