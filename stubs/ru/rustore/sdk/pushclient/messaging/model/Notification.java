package ru.rustore.sdk.pushclient.messaging.model;

/**
 * Stand-in for the RuStore push client's message Notification: the title and body of a push
 * message's notification part.
 */
public final class Notification {
    private final String title;
    private final String body;

    public Notification(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
