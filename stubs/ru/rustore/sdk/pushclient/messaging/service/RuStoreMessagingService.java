package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

/**
 * Stand-in for the RuStore push client's RuStoreMessagingService: the Service the app extends,
 * which the RuStore client app (ru.vk.store) calls with new tokens, messages and client errors.
 * Neither that app nor its push server is here; the callbacks are what it would call.
 */
public abstract class RuStoreMessagingService extends Service {
    public abstract void onNewToken(String token);

    public abstract void onMessageReceived(RemoteMessage message);

    public abstract void onError(List<? extends RuStorePushClientException> errors);

    /** Not bindable: the client app starts it with intents. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
