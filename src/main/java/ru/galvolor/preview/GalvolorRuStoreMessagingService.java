/*
 * Handles RuStore push client callbacks in the same way as the Firebase service. A token is stored
 * only when the saved provider is "rustore". Messages are passed to PushSupport.show with their
 * data and any notification title and body. Reported errors are logged.
 */
package ru.galvolor.preview;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.Notification;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public final class GalvolorRuStoreMessagingService extends RuStoreMessagingService {
    @Override
    public void onNewToken(String token) {
        // Null or empty tokens are dropped before preferences are read.
        if (token == null || token.isEmpty()) return;
        SharedPreferences preferences = getSharedPreferences(MainActivity.PREFS,
                MODE_PRIVATE);
        if ("rustore".equals(PushSupport.provider(preferences)))
            PushSupport.storeToken(this, "rustore", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Notification notification = message.getNotification();
        PushSupport.show(this, message.getData(),
                notification == null ? null : notification.getTitle(),
                notification == null ? null : notification.getBody());
    }

    @Override
    public void onError(List<? extends RuStorePushClientException> errors) {
        // Only the exception class name goes to the log, not its message.
        for (RuStorePushClientException error : errors)
            Log.w("GalvolorPush", "rustore_push_error:"
                    + error.getClass().getSimpleName());
    }
}
