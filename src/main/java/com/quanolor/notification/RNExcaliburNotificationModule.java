/*
 * Bridges push messaging and the persistent notification to JavaScript. The constructor gives
 * ExcFirebaseMessagingService a listener that turns new tokens into "register" events and incoming
 * messages into "notification" events. It also listens for new activity intents, so notifications
 * opened while the app runs become "notification" events too. getInitialNotification reads the
 * launch intent's notification bundle once per message id and records each id in
 * initialNotificationMap. Service start and stop and token lookup share one single-thread
 * executor, so they run in the order submitted. notify reaches KeepAliveService through a local
 * broadcast and has effect only while that service has its receiver registered.
 */
package com.quanolor.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quanolor.notification.fcm.ExcFirebaseMessagingService;
import com.quanolor.notification.persistent.KeepAliveService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * React Native module that forwards Firebase Cloud Messaging tokens and messages to JavaScript and
 * controls the persistent notification service.
 */
public class RNExcaliburNotificationModule extends ReactContextBaseJavaModule
    implements ActivityEventListener {
  private static final boolean D = false;
  private static final String TAG = "EX:NotificationModule";
  /**
   * Event names emitted through RCTDeviceEventEmitter; JavaScript must subscribe under these exact
   * strings.
   */
  private static final String EMITTER_EVENT_NOTIFICATION = "notification";
  private static final String EMITTER_EVENT_REGISTER = "register";
  private static final String EMITTER_EVENT_DEBUG = "debug";

  private final ReactApplicationContext reactContext;
  /**
   * Message ids already resolved by getInitialNotification. Entries are only ever added, and the
   * map lives as long as this module instance.
   */
  private Map<String, Boolean> initialNotificationMap = new HashMap<>();
  private LocalBroadcastManager localBroadcastManager = null;
  /**
   * A single worker thread, so a start queued before a stop also executes before it.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Constructor.
   *
   * @param reactContext ReactApplicationContext
   */
  public RNExcaliburNotificationModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Cached for notify(), whose broadcasts stay within this process.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(reactContext);

    ExcFirebaseMessagingService.setMessageListener(
        new ExcFirebaseMessagingService.MessageListener() {
          @Override
          public void onNewToken(String token) {
            RNExcaliburNotificationModule.this.emitDebug("onNewToken", token);
            emitRegister(token);
          }

          @Override
          public void onMessage(Map<String, String> notificationData) {
            RNExcaliburNotificationModule.this.emitDebug("onMessage", notificationData.toString());
            emitNotification(notificationData);
          }
        });

    // Listen for new intents
    reactContext.addActivityEventListener(this);
  }

  /**
   * Returns the name of this module.
   *
   * @return String
   */
  @Override
  public String getName() {
    return "RNExcaliburNotification";
  }

  // Debug output is disabled
  private void emitDebug(String label, String value) {
  }

  /**
   * Convert bundle to map
   *
   * @param bundle
   * @return
   */
  private static Map<String, String> convertBundleToMap(Bundle bundle) {
    Map<String, String> map = new HashMap<>();
    Iterator<String> iterator = bundle.keySet().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      // Bundle.getString returns null for values that are not strings, so the boolean "foreground"
      // flag set by callers arrives as a null entry; an empty bundle gives an empty map.
      String value = bundle.getString(key);
      map.put(key, value);
    }

    return map;
  }

  /**
   * Stop persistent service in background
   */
  @ReactMethod
  private void stopPersistentService() {
    final Context context = getReactApplicationContext();
    // The work runs on the executor, so this method returns before the service has actually been
    // stopped.
    executor.submit(new Runnable() {
      @Override public void run() {
        Intent intent = new Intent(context, KeepAliveService.class);
        context.stopService(intent);
      }
    });
  }

  /**
   * Start persistent service in background
   */
  @ReactMethod
  private void startPersistentService() {
    final Context context = getReactApplicationContext();
    executor.submit(new Runnable() {
      @Override public void run() {
        Intent intent = new Intent(context, KeepAliveService.class);
        // KeepAliveService's onStartCommand then promotes it to foreground and registers for
        // update broadcasts.
        context.startService(intent);
      }
    });
  }

  /**
   * Emit notification
   *
   * @param map
   */
  private void emitNotification(Map<String, String> map) {
    // Wraps the flat string map as {data: {...}}, so {title: "Hi"} is emitted as {data: {title:
    // "Hi"}}.
    WritableMap messageMap = new WritableNativeMap();
    WritableMap dataMap = new WritableNativeMap();
    for (String key : map.keySet()) {
      dataMap.putString(key, map.get(key));
    }
    messageMap.putMap("data", dataMap);
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(EMITTER_EVENT_NOTIFICATION, messageMap);
  }

  /**
   * Emit new register token
   *
   * @param token
   */
  private void emitRegister(String token) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(EMITTER_EVENT_REGISTER, token);
  }

  /** Cancel all local notifications */
  @ReactMethod
  public void cancelAllNotifications() {
    // cancelAll acts on all notifications this app has posted, not on a single id.
    NotificationManager notificationManager =
        (NotificationManager)
            this.reactContext.getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.cancelAll();
  }

  /**
   * Get the background notification if there is one
   *
   * @param promise
   */
  @ReactMethod
  public void getInitialNotification(Promise promise) {
    // Rejects only when no activity is attached, for example when called before the app's activity
    // exists.
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("no_activity");
      return;
    }

    Intent intent = activity.getIntent();
    // Null unless the launch intent carries a "notification" bundle or a "google.message_id"
    // extra.
    Bundle bundle = getBundleFromIntent(intent);

    if (bundle == null) {
      promise.reject("no_activity_intent");
      return;
    }

    // Add foreground boolean
    bundle.putBoolean("foreground", false);

    // Save updated bundle to intent
    intent.putExtra("notification", bundle);

    // getExtras cannot be null here because putExtra just stored a bundle. The id is read from the
    // intent's top-level extras, with "google.message_id" preferred over "message_id".
    String messageId = intent.getExtras().getString("google.message_id");
    if (messageId == null) {
      messageId = intent.getExtras().getString("message_id");
    }

    // Each message is delivered only once
    if (messageId != null && initialNotificationMap.get(messageId) == null) {

      // Reached only with an id not yet recorded; a launch intent that has a bundle but no id
      // resolves null instead of rejecting.
      Map<String, String> map = convertBundleToMap(bundle);

      // Same {data: {...}} shape as emitNotification, so JavaScript handles launch and live
      // notifications alike.
      WritableMap messageMap = new WritableNativeMap();
      WritableMap dataMap = new WritableNativeMap();
      for (String key : map.keySet()) {
        dataMap.putString(key, map.get(key));
      }
      messageMap.putMap("data", dataMap);
      promise.resolve(messageMap);

      // Marked after resolving, so a second call with the same intent resolves null.
      initialNotificationMap.put(messageId, true);
    } else {
      promise.resolve(null);
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {}

  @Override
  public void onNewIntent(Intent intent) {
    // Runs when a running activity receives a new intent; intents without a notification bundle or
    // message id are ignored.
    Bundle bundle = getBundleFromIntent(intent);
    if (bundle != null) {
      bundle.putBoolean("foreground", false);
      // Stores the flagged bundle under "notification", so later reads through getBundleFromIntent
      // take its first branch.
      intent.putExtra("notification", bundle);
      // Send notification message
      emitNotification(convertBundleToMap(bundle));

    }
  }

  @ReactMethod
  public void register(final Promise promise) {
    // The promise resolves true right after the token request starts, and the token itself arrives
    // later as a "register" event. With no current activity, no request is made but the promise
    // still resolves true.
    executor.submit(new Runnable() {
      @Override public void run() {
        RNExcaliburNotificationModule.this.emitDebug("Register function executed", null);
        if(getCurrentActivity() != null) {
          // The listener is scoped to the activity, so the Tasks API drops it if that activity
          // stops before the token arrives.
          FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(getCurrentActivity(),
              new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                  String pushId = instanceIdResult.getToken();
                  RNExcaliburNotificationModule.this.emitDebug("Register function pushId", pushId);
                  RNExcaliburNotificationModule.this.emitRegister(pushId);
                }
              });
        }
        promise.resolve(true);
      }
    });
  }

  /**
   * Returns the nested "notification" bundle if present, otherwise all extras when
   * "google.message_id" is present, otherwise null; the first branch wins if both exist.
   */
  private Bundle getBundleFromIntent(Intent intent) {
    Bundle bundle = null;
    if (intent.hasExtra("notification")) {
      bundle = intent.getBundleExtra("notification");
    } else if (intent.hasExtra("google.message_id")) {
      bundle = intent.getExtras();
    }
    return bundle;
  }

  /**
   * Update the title and text of the persistent notification
   *
   * @param title
   * @param text
   */
  @ReactMethod
  public void notify(String title, String text) {
    // The action must match the filter KeepAliveService registers. Without a registered receiver,
    // the broadcast is simply dropped.
    Intent intent = new Intent();
    intent.setAction("action_update_notification");
    intent.putExtra("title", title);
    intent.putExtra("text", text);
    localBroadcastManager.sendBroadcast(intent);
  }
}
