package ru.rustore.sdk.pushclient.messaging.exception;

/**
 * Stand-in for the RuStore push client's RuStorePushClientException: the base of the errors the
 * client reports to RuStoreMessagingService.onError; each kind of error is its own subclass.
 */
public class RuStorePushClientException extends RuntimeException {
    public RuStorePushClientException(String message) {
        super(message);
    }
}
