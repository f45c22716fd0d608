// Stand-in for React Native's Java bridge (stubs/, see README): makes a React context over the
// application, creates every package's modules in it, and tells the host each time it does, so
// that the host sees a reload.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactApplicationContext context, List<NativeModule> modules);
    }

    private final Context application;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ReactApplicationContext currentReactContext;

    public ReactInstanceManager(Context application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * React Native asserts that this runs only once; this stub allows repeated calls.
     */
    public void createReactContextInBackground() {
        recreateReactContextInBackground();
    }

    /** Makes a new context with new modules (a reload); runs at once in this stand-in. */
    public void recreateReactContextInBackground() {
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        currentReactContext = context;
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(context, modules);
        }
    }
}
