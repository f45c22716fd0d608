/*
 * Robolectric tests that drive the notification module through a ReactHost: JavaScript calls go
 * through js(), token and message intents go through deliver() into the Firebase messaging
 * service, and results are read back from the host's recorded events and headless tasks, the
 * services the app started or stopped, and the shadow NotificationManager. push() builds an
 * incoming message intent and message() builds the event payload expected from it, both from flat
 * key-value lists. JUnit makes a new instance for each test, so every test starts from a fresh
 * host.
 */
package com.quanolor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.quanolor.host.ReactHost;
import com.quanolor.host.ReactHost.Reply;
import com.quanolor.notification.bg.BgPushNotificationTaskService;
import com.quanolor.notification.fcm.ExcFirebaseMessagingService;
import com.quanolor.notification.persistent.KeepAliveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNExcaliburNotificationModuleTest {
    private final ReactHost host = new ReactHost();
    /**
     * Shadow of the app's NotificationManager, which lets the tests read the posted notifications
     * and see which channels were deleted.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Calls a method of the module by its JavaScript name; the Reply carries the resolved value,
     * the reject code and a count, as the tests read them.
     */
    private Reply js(String method, Object... args) throws Exception {
        return host.call("RNExcaliburNotification", method, args);
    }

    /** Delivers an intent to the messaging service, as the device's Play services does. */
    private void deliver(Intent intent) {
        // setClass aims the intent at the messaging service, and startCommand(0, 1) runs
        // onStartCommand with flags 0 and start id 1.
        intent.setClass(host.app, ExcFirebaseMessagingService.class);
        Robolectric.buildService(ExcFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Intent push(String messageId, String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("google.message_id", messageId);
        // Arguments come as key, value pairs, so an odd count throws at data[i + 1]; push("m1",
        // "title", "Shift") gives message id m1 and the extra title=Shift.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        return intent;
    }

    private static Map<String, Object> message(Object... data) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) values.put((String) data[i], data[i + 1]);
        // Payloads are nested under "data", so message("title", "Shift") equals
        // {data={title=Shift}}; a null value stays as a key mapped to null.
        return Collections.singletonMap("data", values);
    }

    private List<Object> events(String name) {
        List<Object> data = host.events(name);
        for (int i = 0; i < data.size(); i++) {
            // ReadableMap payloads become HashMaps so assertEquals compares them by content.
            if (data.get(i) instanceof ReadableMap) data.set(i, ((ReadableMap) data.get(i)).toHashMap());
        }
        return data;
    }

    @Test
    public void registerResolvesAndSendsTheTokenWhenThereIsAnActivity() throws Exception {
        assertEquals(true, js("register").value);
        // With no activity, register still resolves true but sends no event.
        assertEquals(0, host.events.size());

        host.resume();
        assertEquals(true, js("register").value);
        String token = (String) host.events("register").get(0);
        // The token must start with the instance id and a colon and be over 100 characters long; a
        // failing assertion shows the token.
        assertTrue(token, token.startsWith(FirebaseInstanceId.getInstance().getId() + ":") && token.length() > 100);
    }

    @Test
    public void messagingServiceHandsTokensAndMessagesToTheModule() throws Exception {
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2"));
        deliver(push("m1", "from", "1234", "title", "Shift", "body", "starts at 9"));
        assertEquals(Arrays.asList("token-2"), host.events("register"));
        // Only the data keys reach JavaScript; the message id and "from" are not in the event.
        assertEquals(Arrays.asList(message("title", "Shift", "body", "starts at 9")), events("notification"));
    }

    @Test
    public void messageWithNoModuleListeningRunsTheBackgroundTask() throws Exception {
        // With no listener the service has no module to hand the message to, so it starts the
        // background task service.
        ExcFirebaseMessagingService.setMessageListener(null);
        deliver(push("m2", "action", "sync"));
        assertEquals(0, host.events.size());

        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(BgPushNotificationTaskService.class.getName(), started.getComponent().getClassName());
        ServiceController<BgPushNotificationTaskService> service =
                Robolectric.buildService(BgPushNotificationTaskService.class, started).create();
        // The foreground notification is already shown on create, before any start command.
        assertEquals(1338, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("excalibur_update_notification", shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        service.startCommand(0, 1);
        HeadlessJsTaskConfig task = host.tasks.get(0);
        assertEquals("BgPushNotification", task.getTaskKey());
        assertEquals(Collections.singletonMap("action", "sync"), task.getData().toHashMap());
        assertEquals(15000, task.getTimeout());
        // The task gets only the push data, a 15000 ms timeout, and may not run while the app is
        // in the foreground.
        assertEquals(false, task.isAllowedInForeground());

        // Started with no extras, the service runs no task.
        Robolectric.buildService(BgPushNotificationTaskService.class, new Intent()).create().startCommand(0, 2);
        assertEquals(1, host.tasks.size());
    }

    @Test
    public void getInitialNotificationGivesTheLaunchPushOncePerMessage() throws Exception {
        // Error codes tell apart the absence of an activity and an activity that has no launch
        // intent.
        assertEquals("no_activity", js("getInitialNotification").code);
        host.resume();
        assertEquals("no_activity_intent", js("getInitialNotification").code);

        host.resume(push("m3", "title", "Shift"));
        // The launch push comes back with its message id and a "foreground" key set to null.
        assertEquals(message("google.message_id", "m3", "title", "Shift", "foreground", null),
                ((ReadableMap) js("getInitialNotification").value).toHashMap());
        Reply again = js("getInitialNotification");
        assertEquals(1, again.count);
        // The same message a second time is answered once, with null.
        assertNull(again.value);

        // A launch push without a message id is answered too.
        Bundle push = new Bundle();
        push.putString("title", "Shift");
        // The push rides as a "notification" bundle extra, here with no message id.
        host.resume(new Intent().putExtra("notification", push));
        Reply noId = js("getInitialNotification");
        assertEquals(1, noId.count);
        assertNull(noId.value);
    }

    @Test
    public void newIntentWithAPushSendsANotificationEvent() throws Exception {
        Bundle push = new Bundle();
        push.putString("title", "Shift");
        // resume() returns the activity, which onNewIntent takes as the current one.
        host.context.onNewIntent(host.resume(), new Intent().putExtra("notification", push));
        assertEquals(Arrays.asList(message("title", "Shift", "foreground", null)), events("notification"));
    }

    @Test
    public void persistentServiceShowsItsNotificationUntilStopped() throws Exception {
        js("startPersistentService");
        Intent started = shadowOf(host.app).getNextStartedService();
        ServiceController<KeepAliveService> service =
                Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1337, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("excalibur_notification", shown.getChannelId());
        assertEquals("Excalibur Enterprise", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Excalibur is running", shown.extras.getString(Notification.EXTRA_TEXT));
        // Only the ongoing bit is checked; any other flags may be set.
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(0x7f0800a4, shown.getSmallIcon().getResId());

        js("notify", "Session", "3 devices online");
        // notify replaces the notification under the same id, 1337.
        Notification updated = notifications.getNotification(1337);
        assertEquals("Session", updated.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 devices online", updated.extras.getString(Notification.EXTRA_TEXT));
        // A broadcast without texts falls back to the default ones.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("action_update_notification"));
        // idle() runs the main looper so the local broadcast reaches its receiver.
        host.idle();
        assertEquals("Excalibur is running", notifications.getNotification(1337).extras.getString(Notification.EXTRA_TEXT));

        js("cancelAllNotifications");
        assertEquals(0, notifications.size());

        js("stopPersistentService");
        assertEquals(KeepAliveService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service deletes its channel.
        assertTrue(notifications.isChannelDeleted("excalibur_notification"));
        js("notify", "Session", "gone");
        // After the service is gone, notify leaves no notification under 1337.
        assertNull(notifications.getNotification(1337));
    }
}
