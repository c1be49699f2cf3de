package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's FirebaseApp (firebase-common), which is not used here: it needs Google
 * Play services and the project's google-services config. Keeps the apps initialized in this
 * process, which is all FcmPush asks of it and all FirebaseMessaging needs to find the default app;
 * with no project config to read, the context is not kept.
 */
public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private FirebaseApp() {}

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            return new ArrayList<>(APPS);
        }
    }

    /** Makes the default app once; later calls give the one already made. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (APPS) {
            if (APPS.isEmpty()) APPS.add(new FirebaseApp());
            return APPS.get(0);
        }
    }

    /** The default app; as in Firebase, asking before initializeApp is an error. */
    public static FirebaseApp getInstance() {
        synchronized (APPS) {
            if (APPS.isEmpty()) throw new IllegalStateException("firebase_app_not_initialized");
            return APPS.get(0);
        }
    }
}
