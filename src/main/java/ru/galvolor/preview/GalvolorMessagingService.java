/*
 * Handles Firebase Messaging callbacks. A new token is stored only when the saved provider
 * preference is "fcm". Each incoming message goes to PushSupport.show with its data map and the
 * notification title and body, or nulls when there is no notification part.
 */
package ru.galvolor.preview;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class GalvolorMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        SharedPreferences preferences = getSharedPreferences(MainActivity.PREFS,
                MODE_PRIVATE);
        if ("fcm".equals(PushSupport.provider(preferences)))
            PushSupport.storeToken(this, "fcm", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        PushSupport.show(this, message.getData(),
                notification == null ? null : notification.getTitle(),
                notification == null ? null : notification.getBody());
    }
}
