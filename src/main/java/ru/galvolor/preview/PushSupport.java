package ru.galvolor.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Push state kept in the app's prefs (selected provider and its token) and push messages shown as
 * notifications. Shared by PushTransport, FcmPush and both messaging services.
 */
final class PushSupport {
    interface TokenCallback {
        void done(String provider, String token);
    }

    static final String KEY_PROVIDER = "push_provider";
    static final String KEY_TOKEN = "push_token";
    /**
     * Extras of the tap intent: a recording's file name for NativeShell.openRecording (the same
     * extra as ReadyCheck's notice), or a site page hash with its "#" for NativeShell.openWeb.
     * MainActivity reads them.
     */
    static final String EXTRA_RECORDING = ReadyCheck.EXTRA_RECORDING;
    static final String EXTRA_PAGE = "open_page";

    private static final String CHANNEL = "galvolor-push";
    private static final String NOTIFICATION_TAG = "galvolor-push";
    /**
     * Seeded from the clock so a new process does not reuse the ids, and so replace the
     * notifications, of an earlier one. Each id is also the tap intent's request code, which keeps
     * the extras of several notifications apart.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private PushSupport() {}

    /** "rustore" only while RuStore is selected; FCM is the fallback otherwise. */
    static String provider(SharedPreferences prefs) {
        return "rustore".equals(prefs.getString(KEY_PROVIDER, null)) ? "rustore" : "fcm";
    }

    static void storeToken(Context context, String provider, String token) {
        // One edit, so the token is never read beside another provider's name.
        context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PROVIDER, provider).putString(KEY_TOKEN, token).apply();
    }

    static void show(Context context, Map<String, String> data, String title, String body) {
        Map<String, String> fields = data == null ? Collections.emptyMap() : data;
        // The notification part wins; a data-only message carries its own title and body.
        String heading = first(title, fields.get("title"));
        if (heading == null)
            heading = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String text = first(body, fields.get("body"));
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String recording = first(fields.get("recording"), null);
        String page = first(fields.get("page"), null);
        if (recording != null) open.putExtra(EXTRA_RECORDING, recording);
        else if (page != null) open.putExtra(EXTRA_PAGE, page.startsWith("#") ? page : "#" + page);
        int id = NEXT_ID.incrementAndGet();
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating an existing channel changes nothing, so it is made on every message rather than
        // tracked.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Уведомления Galvolor",
                NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.galvolor_icon)
                .setContentTitle(heading)
                .setContentIntent(tap)
                .setAutoCancel(true);
        if (text != null) builder.setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text));
        manager.notify(NOTIFICATION_TAG, id, builder.build());
    }

    private static String first(String value, String fallback) {
        if (value != null && !value.isEmpty()) return value;
        return fallback == null || fallback.isEmpty() ? null : fallback;
    }
}
