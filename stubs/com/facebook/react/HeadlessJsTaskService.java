// Stand-in for React Native's Java bridge (stubs/, see README): a service that, when started, asks
// getTaskConfig(intent) and hands a non-null config to the app's React context (made if there is
// none), where the host runs it as a headless JS task.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.appregistry.AppRegistry;

public abstract class HeadlessJsTaskService extends Service {
    private static int lastTaskId = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig == null) {
            return START_NOT_STICKY;
        }
        startTask(taskConfig);
        return START_REDELIVER_INTENT;
    }

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    /**
     * React Native takes a wake lock and waits for the context; this stub does neither.
     */
    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        ReactInstanceManager manager =
                ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        // With the app's React context gone (a push woke the process), a new one is made first.
        if (manager.getCurrentReactContext() == null) {
            manager.createReactContextInBackground();
        }
        ReactApplicationContext context = manager.getCurrentReactContext();
        context.getJSModule(AppRegistry.class).startHeadlessTask(++lastTaskId, taskConfig);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
