// Stand-in for React Native's Java bridge (stubs/, see README): the React context over the Android
// application. It holds the host's current activity, hands the host's activity results and new
// intents to the modules' listeners, and gives modules the JavaScript modules that the host registers.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, JavaScriptModule> jsModules = new ConcurrentHashMap<>();
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Called by the host when its activity comes to the front. */
    public void onHostResume(Activity activity) {
        // React Native also tells lifecycle listeners; this stub only stores the activity.
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    /** Nothing adds lifecycle listeners in this stand-in, so there is nothing to remove. */
    public void removeLifecycleEventListener(LifecycleEventListener listener) {
    }

    /** Called by the host with its activity's onActivityResult. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Called by the host with its activity's onNewIntent. */
    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = activity;
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    /** The host registers what stands for JavaScript's side of a module. */
    public <T extends JavaScriptModule> void registerJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        T module = type.cast(jsModules.get(type));
        // React Native gives a proxy for any type; this stub throws if the type is unregistered.
        if (module == null) {
            throw new IllegalStateException("JavaScript module " + type.getSimpleName() + " is not registered");
        }
        return module;
    }
}
