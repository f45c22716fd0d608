package com.quanolor.host;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

/** The app as a React Native app declares itself: a ReactApplication listing the five packages. */
public class HostApp extends Application implements ReactApplication {
    /**
     * ReactHost takes this host's instance manager when the application is a ReactApplication, so
     * restart reloads through it and is counted.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return ReactHost.packages();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
