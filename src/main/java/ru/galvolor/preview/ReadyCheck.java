package ru.galvolor.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transcript state of the recordings on the phone: the metadata the shell keeps per file, and the
 * check against the site that tells when a sent recording has its text.
 */
final class ReadyCheck {
    /** Extra of the launcher intent that names the recording (file name) whose card opens. */
    static final String EXTRA_RECORDING = "open_recording";
    private static final String KEY = "rec_meta";
    private static final String CHANNEL = "galvolor-ready";
    private static final int JOB_ID = 7107;
    // JobScheduler runs a periodic job at most every 15 minutes.
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    /** Application context, set by the shell; work that may outlive an activity runs on it. */
    static volatile Context appContext;

    // Every read-modify-write of rec_meta holds META, so the shell's edits on the main thread and
    // the status check on its own thread never drop each other's fields.
    private static final Object META = new Object();
    // Only one check at a time, so the shell's check and the job's never notify the same file twice.
    private static final Object SYNC = new Object();

    private ReadyCheck() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject all(Context context) {
        try {
            return new JSONObject(prefs(context).getString(KEY, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Metadata of one file: a copy, or an empty object when none is kept. */
    static JSONObject meta(Context context, String fileName) {
        synchronized (META) {
            JSONObject info = all(context).optJSONObject(fileName);
            return info == null ? new JSONObject() : info;
        }
    }

    static void putMeta(Context context, String fileName, JSONObject info) {
        synchronized (META) {
            JSONObject all = all(context);
            try {
                all.put(fileName, info);
            } catch (Exception ignored) {
            }
            prefs(context).edit().putString(KEY, all.toString()).apply();
        }
    }

    static void dropMeta(Context context, String fileName) {
        synchronized (META) {
            JSONObject all = all(context);
            all.remove(fileName);
            prefs(context).edit().putString(KEY, all.toString()).apply();
        }
    }

    private static boolean waiting(JSONObject info) {
        return info != null && info.optLong("sent_at") > 0 && !info.optBoolean("has_text");
    }

    /** Files sent for a transcript whose text has not arrived yet. */
    static int waitingCount(Context context) {
        JSONObject all = all(context);
        int count = 0;
        for (Iterator<String> names = all.keys(); names.hasNext(); ) {
            if (waiting(all.optJSONObject(names.next()))) count++;
        }
        return count;
    }

    /** A valid galvolor_session cookie for that origin: the site knows who the records belong to. */
    static boolean signedIn(String origin) {
        return AppSignIn.cookieValue(CookieManager.getInstance().getCookie(origin),
                "galvolor_session") != null;
    }

    /** GET origin + path with the origin's cookies; the JSON body on HTTP 200, else it throws. */
    static JSONObject get(Context context, String origin, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            // The WebView's cookie jar holds the session the page signed in with; the app has no
            // other credential.
            String cookies = CookieManager.getInstance().getCookie(origin);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("http_" + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) > 0; ) body.write(buffer, 0, read);
            }
            return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Asks each waiting file's site for the record uploaded under its upload_name and keeps what
     * it learns. Returns how many files still wait.
     */
    static int sync(Context context) {
        synchronized (SYNC) {
            JSONObject all = all(context);
            // One list request per origin; null marks an origin that could not be asked this time.
            Map<String, JSONArray> lists = new HashMap<>();
            int left = 0;
            for (Iterator<String> names = all.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject info = all.optJSONObject(name);
                if (!waiting(info)) continue;
                String origin = info.optString("origin");
                // Without a session the site can't say whose record it is: the file waits.
                if (origin.isEmpty() || !signedIn(origin)) {
                    left++;
                    continue;
                }
                if (!lists.containsKey(origin)) {
                    JSONArray items = null;
                    try {
                        items = get(context, origin, "/api/library").optJSONArray("items");
                    } catch (Exception ignored) {
                        // Unreachable or refused: asked again on the next check.
                    }
                    lists.put(origin, items);
                }
                JSONObject record = find(lists.get(origin), info.optString("upload_name"));
                if (record == null || !record.optBoolean("has_text")) {
                    if (record != null) update(context, name, record, false);
                    left++;
                    continue;
                }
                boolean notify = !info.optBoolean("notified");
                update(context, name, record, notify);
                if (notify) notifyReady(context, name, info);
            }
            return left;
        }
    }

    /** The newest record (the list comes newest first) uploaded under that name. */
    private static JSONObject find(JSONArray items, String uploadName) {
        if (items == null || uploadName.isEmpty()) return null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name");
            // The page uploads the file with its extension after the name the app gave it.
            int dot = name.lastIndexOf('.');
            if (uploadName.equals(name) || (dot > 0 && uploadName.equals(name.substring(0, dot)))) {
                return item;
            }
        }
        return null;
    }

    // Written over the current metadata, not the copy sync started from, so a rename made
    // meanwhile is kept.
    private static void update(Context context, String name, JSONObject record, boolean notified) {
        synchronized (META) {
            JSONObject info = meta(context, name);
            try {
                info.put("library_id", record.optString("id"));
                if (record.optBoolean("has_text")) {
                    info.put("has_text", true);
                    info.put("has_summary", record.optBoolean("has_summary"));
                    info.put("deadlines", record.optInt("deadlines", 0));
                }
                if (notified) info.put("notified", true);
            } catch (Exception ignored) {
            }
            putMeta(context, name, info);
        }
    }

    private static void notifyReady(Context context, String name, JSONObject info) {
        // The check may run on a thread that outlives the activity it was handed.
        Context app = appContext != null ? appContext : context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                MainActivity.t(app, "Готовые тексты", "Ready texts"), NotificationManager.IMPORTANCE_DEFAULT));
        // One request code per file, so each notification opens its own recording's card.
        PendingIntent open = PendingIntent.getActivity(app, name.hashCode(),
                new Intent(app, MainActivity.class).putExtra(EXTRA_RECORDING, name),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = info.optString("title", info.optString("upload_name"));
        manager.notify(name.hashCode(), new Notification.Builder(app, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(MainActivity.t(app, "Текст готов", "The text is ready"))
                .setContentText(title)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    /** Periodic background check while something waits; needs a network to mean anything. */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Scheduling again would restart the period, so a pending job is left as it is.
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, Job.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .build());
    }

    static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    /** The scheduled check: sync off the main thread, and no more runs once nothing waits. */
    public static final class Job extends JobService {
        @Override public boolean onStartJob(JobParameters params) {
            Context context = getApplicationContext();
            new Thread(() -> {
                if (sync(context) == 0) cancel(context);
                jobFinished(params, false);
            }, "galvolor-ready-check").start();
            return true;
        }

        // Stopped midway (network gone): the periodic job simply runs again later.
        @Override public boolean onStopJob(JobParameters params) {
            return true;
        }
    }
}
