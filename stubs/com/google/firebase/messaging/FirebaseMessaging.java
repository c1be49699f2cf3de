package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging). The FCM server
 * that registers an app instance is not reachable here, so this stand-in issues a token it makes
 * itself: 32 random bytes, URL-safe Base64, made once per process and kept for it.
 */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final FirebaseApp app;
    private String token;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Throws, as Firebase does, while the default FirebaseApp is not initialized. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    /** The token arrives asynchronously, on the main thread, like the real client's. */
    public Task<String> getToken() {
        Task<String> task = new Task<>();
        task.complete(token());
        return task;
    }

    private synchronized String token() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return token;
    }
}
