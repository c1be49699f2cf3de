package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService (firebase-messaging): the Service the app
 * extends to get new tokens and messages. With no FCM server here nothing delivers to it; the
 * callbacks are what the push client would call.
 */
public abstract class FirebaseMessagingService extends Service {
    public abstract void onNewToken(String token);

    public abstract void onMessageReceived(RemoteMessage message);

    /** Not bindable: the push client starts it with intents. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
