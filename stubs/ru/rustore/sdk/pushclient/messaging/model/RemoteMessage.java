package ru.rustore.sdk.pushclient.messaging.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RuStore push client's RemoteMessage: a received push message's data payload and,
 * when it has one, its notification part.
 */
public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }
}
