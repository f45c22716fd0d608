package com.quanolor.notification.fcm;

import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanolor.notification.bg.BgPushNotificationTaskService;

import java.util.Map;

/**
 * Receives push tokens and messages. They go to the listener that the notification module sets;
 * with no module listening, a message starts the background task service with its data instead.
 */
public class ExcFirebaseMessagingService extends FirebaseMessagingService {

  public interface MessageListener {
    void onNewToken(String token);

    void onMessage(Map<String, String> notificationData);
  }

  /**
   * Static, so the one listener the module sets is seen by every service instance. Null means no
   * module is listening.
   */
  private static MessageListener messageListener = null;

  public static void setMessageListener(MessageListener listener) {
    messageListener = listener;
  }

  @Override
  public void onNewToken(String token) {
    // Read once into a local, so the listener checked is the one called even if it is replaced
    // meanwhile.
    MessageListener listener = messageListener;
    if (listener != null) {
      listener.onNewToken(token);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    MessageListener listener = messageListener;
    if (listener != null) {
      // A listening module takes the message, and the background service is then not started.
      listener.onMessage(data);
      return;
    }

    Intent intent = new Intent(this, BgPushNotificationTaskService.class);
    // Each data entry becomes a string extra under its own key.
    for (Map.Entry<String, String> entry : data.entrySet()) {
      intent.putExtra(entry.getKey(), entry.getValue());
    }
    // From Oreo on, a service started from the background must be a foreground service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent);
    } else {
      startService(intent);
    }
  }
}
