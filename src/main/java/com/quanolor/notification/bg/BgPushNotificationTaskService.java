/*
 * Runs the "BgPushNotification" headless JavaScript task with the starting intent's extras as its
 * arguments, allowing up to 15000 ms and not while the app is in the foreground. On Android O and
 * later, onCreate first registers a low-importance channel and then promotes the service to
 * foreground with a fixed status notification.
 */
package com.quanolor.notification.bg;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.quanolor.notification.NotificationResources;

public class BgPushNotificationTaskService extends HeadlessJsTaskService {
  private NotificationCompat.Builder notificationBuilder = null;

  private static void createNotificationChannel(Context context) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Notification channels exist from Android Oreo on.
      CharSequence name = "Excalibur Update Notification";

      int importance = NotificationManager.IMPORTANCE_LOW;

      // Must equal the channel id the builder uses in showForegroundNotification.
      String channelId = "excalibur_update_notification";

      NotificationChannel channel = new NotificationChannel(channelId, name, importance);

      // Register the channel with the system.
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    }
  }

  /**
   * Reuses one builder; id 1338 differs from KeepAliveService's 1337, so the two foreground
   * notifications do not replace each other.
   */
  private void showForegroundNotification(Context context) {
    if (notificationBuilder == null) {
      notificationBuilder =
              new NotificationCompat.Builder(context, "excalibur_update_notification");
    }
    notificationBuilder.setSmallIcon(NotificationResources.notificationIcon);
    notificationBuilder.setContentTitle("Excalibur");
    notificationBuilder.setContentText("Updating state");
    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    notificationBuilder.build();
    startForeground(1338, notificationBuilder.build());
  }

  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras != null) {
      return new HeadlessJsTaskConfig(
          "BgPushNotification",
          Arguments.fromBundle(extras),
          15000,
          false);
    }
    // A null config means no JavaScript task is started for an intent without extras.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The channel is created before the notification that posts on it.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel(this);
      showForegroundNotification(this);
    }
  }

}
