/*
 * Starts the Firebase app if none is registered, then asks Firebase Messaging for a token and
 * reports it to the callback under "fcm", or null on a failed task.
 */
package ru.galvolor.preview;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

final class FcmPush {
    private FcmPush() {}

    static void start(Context context) {
        try {
            if (FirebaseApp.getApps(context).isEmpty())
                FirebaseApp.initializeApp(context);
        } catch (Exception ignored) {
        }
    }

    static void requestToken(Context context, PushSupport.TokenCallback callback) {
        try {
            start(context);
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> callback.done("fcm",
                            task.isSuccessful() ? task.getResult() : null));
        } catch (Exception ignored) {
            // A synchronous failure still reaches the callback with a null token instead of
            // leaving it unanswered.
            callback.done("fcm", null);
        }
    }
}
