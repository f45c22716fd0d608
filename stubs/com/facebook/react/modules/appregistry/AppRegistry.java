// Stand-in for React Native's Java bridge (stubs/, see README): where the host runs headless JS tasks.
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public interface AppRegistry extends JavaScriptModule {
    void startHeadlessTask(int taskId, HeadlessJsTaskConfig config);
}
