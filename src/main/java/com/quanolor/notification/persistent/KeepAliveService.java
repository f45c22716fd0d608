/*
 * Keeps a foreground service alive behind an ongoing, low-importance notification whose title and
 * text JavaScript can change. onStartCommand creates the channel, posts the default notification
 * under id 1337 and registers a local receiver for "action_update_notification". Each such
 * broadcast rebuilds the notification with the shared builder and reposts it under the same id,
 * replacing it. onDestroy removes the foreground notification, deletes the channel and unregisters
 * the receiver.
 */
package com.quanolor.notification.persistent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quanolor.notification.NotificationResources;

/** Foreground service that shows a persistent notification. */
public class KeepAliveService extends Service {
  private LocalBroadcastManager localBroadcastManager = null;
  private NotificationCompat.Builder notificationBuilder = null;

  /**
   * Missing title or text extras fall back to the start-up defaults, and other actions are
   * ignored. A null action returns early because switching on a null String would throw.
   */
  private BroadcastReceiver broadcastReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent.getAction() == null) {
            return;
          }
          String action = intent.getAction();
          switch (action) {
            case "action_update_notification":
              {
                String title =
                    intent.hasExtra("title") ? intent.getStringExtra("title") : "Excalibur Enterprise";
                String text = intent.hasExtra("text") ? intent.getStringExtra("text") : "Excalibur is running";
                showNotification(title, text);
              }
              break;
          }
        }
      };

  private static void createNotificationChannel(Context context) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Notification channels exist from Android Oreo on.
      CharSequence name = "Excalibur Notification";

      int importance = NotificationManager.IMPORTANCE_LOW;

      // Same id the builder in buildNotification uses and deleteNotificationChannel removes.
      String channelId = "excalibur_notification";

      NotificationChannel channel = new NotificationChannel(channelId, name, importance);

      // Register the channel with the system.
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    }
  }

  private static void deleteNotificationChannel(Context context) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager != null) {
        notificationManager.deleteNotificationChannel("excalibur_notification");
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on each start request, including a sticky restart whose intent may be null and is not
    // read. The channel must exist before startForeground posts on it.
    createNotificationChannel(this);
    Notification notification = buildNotification("Excalibur Enterprise", "Excalibur is running");

    // showNotification reposts under this same id, so updates replace this notification.
    startForeground(1337, notification);

    // Register receiver
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action_update_notification");
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

    // START_STICKY asks the system to recreate the service after it has been killed.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private Notification buildNotification(String title, String text) {
    Context context = getApplicationContext();
    // One builder is kept, so each update changes the same notification's settings.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(context, "excalibur_notification");
    }

    // Intent
    Intent openApp = new Intent("PERSISTENT_NOTIFICATION_ON_CONTENT");
    // The (int) cast keeps only the low 32 bits of the time, so the request code can be negative.
    // Tapping sends an implicit activity intent with this action, which opens only an activity
    // declaring a matching filter.
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            context, ((int) System.currentTimeMillis()) + 1, openApp, PendingIntent.FLAG_UPDATE_CURRENT);

    notificationBuilder.setSmallIcon(NotificationResources.notificationIcon);
    notificationBuilder.setContentTitle(title);
    notificationBuilder.setContentText(text);
    // Ongoing keeps the notification from being swiped away, and onlyAlertOnce keeps each update
    // from alerting again.
    notificationBuilder.setOngoing(true);
    notificationBuilder.setOnlyAlertOnce(true);
    notificationBuilder.setWhen(System.currentTimeMillis());
    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    notificationBuilder.setContentIntent(contentIntent);
    return notificationBuilder.build();
  }

  @Override
  public void onDestroy() {
    // Removing the notification first lets the channel be deleted; a later start creates the
    // channel again.
    stopForeground(true);
    deleteNotificationChannel(this);
    // Covers a destroy that happens before onStartCommand ever registered the receiver.
    if(localBroadcastManager != null && broadcastReceiver != null) {
      localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }
    super.onDestroy();
  }

  private void showNotification(String title, String text) {
    NotificationManager notificationManager =
        (NotificationManager)
            getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    if (notificationManager != null) {
      Notification notification = buildNotification(title, text);

      notificationManager.notify(1337, notification);
    }
  }
}
