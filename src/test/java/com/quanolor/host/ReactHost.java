package com.quanolor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.prirora.location.RNExcaliburLocationPackage;
import com.quanolor.crypto.RNExcaliburCryptoPackage;
import com.quanolor.database.RNExcaliburDatabasePackage;
import com.quanolor.device.RNExcaliburDevicePackage;
import com.quanolor.notification.ExcaliburPackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Plays React Native's part on the Robolectric device: makes the React context over the
 * application with the modules of all five packages, hands over an activity, calls module methods
 * as JavaScript does and keeps what comes back: callbacks, promise results, events, headless tasks.
 */
public class ReactHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ReactInstanceManager manager;
    /**
     * Set by the instance listener on the thread that creates the context and read by the tests,
     * so volatile.
     */
    public volatile ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /** Each event as {name, data}. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public final List<HeadlessJsTaskConfig> tasks = new CopyOnWriteArrayList<>();
    /**
     * Starts at -1, so the first context creation leaves 0 and each reload adds one.
     */
    public volatile int reloads = -1;
    public Activity activity;

    public static List<ReactPackage> packages() {
        return Arrays.asList(new RNExcaliburLocationPackage(), new RNExcaliburDatabasePackage(),
                new RNExcaliburDevicePackage(), new ExcaliburPackage(), new RNExcaliburCryptoPackage());
    }

    public ReactHost() {
        // Under HostApp, the app's own manager is used, so a restart through the app reaches this
        // listener. A plain Application gets a manager of its own.
        manager = app instanceof ReactApplication
                ? ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                : new ReactInstanceManager(app, packages());
        manager.addReactInstanceEventListener((ctx, created) -> {
            context = ctx;
            reloads++;
            // Cleared on each new context, so the map holds only that context's modules.
            modules.clear();
            for (NativeModule module : created) modules.put(module.getName(), module);
            // Events and headless tasks are recorded here in place of JavaScript.
            ctx.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                    (name, data) -> events.add(new Object[] {name, data}));
            ctx.registerJSModule(AppRegistry.class, (taskId, config) -> tasks.add(config));
        });
        // resume and call need the context and modules that the listener fills.
        manager.createReactContextInBackground();
    }

    public Activity resume() {
        return resume(null);
    }

    /** Hands the host's activity, started by that intent, to the React context, as when it comes to the front. */
    public Activity resume(Intent launch) {
        // setup runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        context.onHostResume(activity);
        return activity;
    }

    /** What a callback or a promise got: as in React Native, the first answer stands; count counts all. */
    public static class Reply implements Callback, Promise {
        public volatile int count;
        public Object value;
        public Object[] args;
        public String code;
        public String message;
        public Throwable error;

        /**
         * Synchronized, so two answers from different threads both count and only one is the
         * first.
         */
        private synchronized boolean first() { return count++ == 0; }

        /**
         * A callback's first argument becomes value; all its arguments are kept in args.
         */
        @Override public void invoke(Object... args) { if (first()) { this.args = args; value = args.length > 0 ? args[0] : null; } }
        @Override public void resolve(Object value) { if (first()) this.value = value; }
        @Override public void reject(String code) { reject(code, null); }
        @Override public void reject(String code, String message) { if (first()) { this.code = code; this.message = message; } }
        /**
         * The throwable's message becomes message, which tests compare like a code's message.
         */
        @Override public void reject(Throwable error) { if (first()) { this.error = error; message = error.getMessage(); } }

        /** Waits for the answer, running the main looper meanwhile. */
        public Reply await() {
            ReactHost.await(() -> count > 0);
            return this;
        }

        @Override
        public String toString() {
            // For example "[true]" for a callback, or "rejected error_sleep: sleep flag not
            // defined".
            return code == null && error == null ? String.valueOf(args != null ? Arrays.asList(args) : value)
                    : "rejected " + (code != null ? code : error) + (message != null ? ": " + message : "");
        }
    }

    /**
     * Calls a module's @ReactMethod as JavaScript does and lets the work it queued run; a trailing
     * callback or promise is the reply.
     */
    public Reply call(String module, String method, Object... args) throws Exception {
        NativeModule target = modules.get(module);
        for (Method m : target.getClass().getDeclaredMethods()) {
            // The first declared method with this name and @ReactMethod is taken. Overloads are
            // not told apart.
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) continue;
            Reply reply = new Reply();
            List<Object> all = new ArrayList<>(Arrays.asList(args));
            // With fewer arguments than parameters, the reply fills the last slot as callback or
            // promise. With all arguments given, no reply is passed and count stays 0.
            if (all.size() < m.getParameterCount()) all.add(reply);
            m.setAccessible(true);
            m.invoke(target, all.toArray());
            // Queued work runs before returning, so replies answered off the main thread are
            // usually already in.
            idle();
            return reply;
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    /** Installs the device's Play services app at that version. */
    public void installPlayServices(long versionCode) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /** The data of each event of that name so far. */
    public List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        for (Object[] event : events) if (event[0].equals(name)) data.add(event[1]);
        return data;
    }

    /** Lets the modules' queued work and the main looper run out. */
    public void idle() throws Exception {
        // Four rounds, because executor work can post to the main looper, which can queue more
        // executor work. Each round takes one such hop.
        for (int round = 0; round < 4; round++) {
            ShadowLooper.idleMainLooper();
            for (NativeModule module : modules.values()) {
                for (Field field : module.getClass().getDeclaredFields()) {
                    // Only fields declared exactly as ExecutorService are waited on.
                    if (field.getType() != ExecutorService.class) continue;
                    field.setAccessible(true);
                    ((ExecutorService) field.get(module)).submit(() -> { }).get();
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public static void await(BooleanSupplier condition) {
        // Gives up after 10 s without throwing, so the caller's assertion reports what is missing.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so callers need not handle interruption.
                throw new IllegalStateException(e);
            }
        }
    }
}
