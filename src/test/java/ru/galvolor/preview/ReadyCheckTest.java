/*
 * Follows a voice recording sent for a transcript through ReadyCheck: the app keeps metadata for
 * the file, schedules a job and asks the site's API, with the account's session cookie, until the
 * file's transcript exists, then marks it, posts one notice and fills the card. Each test makes a
 * fresh site object and resets VoiceRecorderService's static fields, since statics outlive an
 * activity. Helpers upload and post transcripts as the signed-in account, and settle waits for a
 * named background thread to end before idling the main looper.
 */
package ru.galvolor.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galvolor.preview.MainActivityTest.app;
import static ru.galvolor.preview.MainActivityTest.await;
import static ru.galvolor.preview.MainActivityTest.idle;
import static ru.galvolor.preview.MainActivityTest.onboarded;
import static ru.galvolor.preview.MainActivityTest.online;
import static ru.galvolor.preview.MainActivityTest.recording;
import static ru.galvolor.preview.MainActivityTest.start;
import static ru.galvolor.preview.MainActivityTest.tap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A recording sent for a transcript waits, then its text comes from the site's API. */
@RunWith(RobolectricTestRunner.class)
public class ReadyCheckTest {
    /**
     * Sent as the Cookie header by post and set in the WebView cookie jar, so the app and the test
     * act as the same account.
     */
    private static final String SESSION = "galvolor_session=s3ss10n-of-the-test-user";
    /**
     * Two segments with speakers, one summary line, one task and one deadline; the card is
     * expected to show these as speaker lines, bullets and "сроки: 1".
     */
    private static final String TEXT = "{\"segments\":[{\"start\":0,\"end\":2,\"speaker\":\"Анна\","
            + "\"text\":\"Начнём с плана.\"},{\"start\":2,\"end\":5,\"speaker\":\"Борис\",\"text\":"
            + "\"Сдадим в пятницу.\"}],\"summary\":[\"План утверждён\"],\"tasks\":[\"Сдать отчёт\"],"
            + "\"deadlines\":[{\"task\":\"Сдать отчёт\",\"date\":\"2025-05-30\"}]}";
    private SiteApiStandIn site;

    @Before public void standIn() throws Exception {
        site = new SiteApiStandIn();
        // Recorder state is static and shared across tests, so it is put back to idle before and
        // after each one.
        VoiceRecorderService.state = "idle";
        // What the microphone measured: loud enough, so no near-silence question.
        VoiceRecorderService.lastPeak = 9000;
        onboarded();
        online(true);
    }

    @After public void stop() {
        site.stop();
        VoiceRecorderService.state = "idle";
    }

    /** What the site page does with the recording it was handed: uploads it, as the user's account. */
    private String upload(String name) throws Exception {
        // Returns the library id the site assigns to the uploaded name.
        return post("/api/library/upload?name=" + name, "bytes").getString("id");
    }

    private JSONObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(site.origin() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", SESSION);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Starts the app pointed at the stand-in and sends a fresh voice recording from its card. */
    private ActivityController<MainActivity> sent(String file, boolean signedIn) throws Exception {
        ActivityController<MainActivity> controller = start("ru", "RU");
        MainActivity activity = controller.get();
        // The origin is set on NativeMediaStore before the file is sent, so the metadata records
        // this site's origin.
        NativeMediaStore.origin = site.origin();
        if (signedIn) CookieManager.getInstance().setCookie(site.origin(), SESSION + "; Path=/");
        // Chosen before recording, kept with the file when the recorder reports it saved.
        tap(activity, "Запись");
        // The recording type "Лекция" is picked before the recorder reports the file, so it is
        // stored with the file.
        tap(activity, "Лекция");
        VoiceRecorderService.lastFile = recording(file, 4000).getPath();
        // Setting the recorder to ready with lastFile, then leaving and returning to the record
        // tab, makes the app take up the saved file.
        VoiceRecorderService.state = "ready";
        tap(activity, "Главная");
        tap(activity, "Запись");
        // Advances the main looper's clock by 300 ms so delayed work posted by the record screen
        // runs before sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tap(activity, "Получить текст");
        return controller;
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void sentRecordingWaitsThenItsTextArrivesOnceWithANoticeAndTheCardShowsIt() throws Exception {
        String file = "galvolor-screen-voice-70.m4a";
        ActivityController<MainActivity> controller = sent(file, true);
        MainActivity activity = controller.get();
        // Sending stores per-file metadata holding the site origin and an upload name, and
        // schedules exactly one job.
        JSONObject info = ReadyCheck.meta(app(), file);
        assertEquals(site.origin(), info.getString("origin"));
        assertEquals(1, app().getSystemService(JobScheduler.class).getAllPendingJobs().size());
        // The upload name plus ".m4a" is the file name the site sees when the page uploads it.
        String id = upload(info.getString("upload_name") + ".m4a");
        // A newer file of the account, with its text, must not be taken for this one.
        post("/api/library/" + upload("galvolor-1999-01-01-000000.m4a") + "/transcript", TEXT);

        tap(activity, "Записи");
        await(activity, "Отправлено на расшифровку · ждём текст");
        tap(activity, "Голос · Лекция…");
        tap(activity, "Проверить, готов ли текст");
        // The list's own check and this one both end before the site gets the text.
        settle("galvolor-status");
        await(activity, "Отправлено на расшифровку · ждём текст");
        // Found but not transcribed yet: the id is known, the file still waits, no notice.
        assertEquals(id, ReadyCheck.meta(app(), file).getString("library_id"));
        assertEquals(1, ReadyCheck.waitingCount(app()));
        assertTrue(notifications().isEmpty());

        post("/api/library/" + id + "/transcript", TEXT);
        tap(activity, "Проверить, готов ли текст");
        // Once the transcript is posted, a check marks the file as having text and the type as
        // applied, and the card shows segments, speakers and summary.
        await(activity, "✓ Текст готов · итоги · сроки: 1");
        info = ReadyCheck.meta(app(), file);
        assertTrue(info.getBoolean("has_text"));
        assertTrue(info.getBoolean("type_applied"));
        assertEquals("lecture", info.getString("type"));
        await(activity, "Анна: Начнём с плана.");
        await(activity, "Борис: Сдадим в пятницу.");
        await(activity, "● Анна   ● Борис");
        await(activity, "• План утверждён");
        // No file waits any longer, so the scheduled job is cancelled.
        assertTrue(app().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        assertEquals(1, notifications().size());
        Notification notice = notifications().get(0);
        assertEquals("Текст готов", shadowOf(notice).getContentTitle().toString());
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(file, open.getStringExtra(ReadyCheck.EXTRA_RECORDING));
        // sync returns the number of files still waiting; 0 here, and a repeat sync must not post
        // a second notice.
        assertEquals(0, ReadyCheck.sync(app()));
        assertEquals(1, notifications().size());

        // The notice's tap, later: the recording's card opens from the home screen.
        tap(activity, "Главная");
        // Delivering the notice's tap intent to the running activity opens that recording's card
        // with its text.
        controller.newIntent(open);
        await(activity, "Анна: Начнём с плана.");
        tap(activity, "Записи");
        await(activity, "✓ Текст готов · итоги · сроки: 1");
    }

    @Test public void withoutSessionOrSiteTheFileWaitsAndTheCardPointsToTranscripts() throws Exception {
        String file = "galvolor-screen-voice-71.m4a";
        // Without the session cookie no check can match the upload, so sync still reports one
        // waiting file and no library id.
        MainActivity activity = sent(file, false).get();
        post("/api/library/" + upload(ReadyCheck.meta(app(), file).getString("upload_name"))
                + "/transcript", TEXT);

        assertEquals(1, ReadyCheck.sync(app()));
        assertFalse(ReadyCheck.meta(app(), file).has("library_id"));
        tap(activity, "Записи");
        // The waiting card sends the user to the transcripts page on the site instead.
        await(activity, "Отправлено на расшифровку · текст — в «Стенограммах и итогах»");
        tap(activity, "Голос · Лекция…");
        await(activity, "Открыть «Стенограммы и итоги»");

        // Signed in, but the site doesn't answer: still waiting, nothing shown as ready.
        CookieManager.getInstance().setCookie(site.origin(), SESSION + "; Path=/");
        // With the cookie set but the site stopped, the file keeps waiting with no text and no
        // notice.
        site.stop();
        assertEquals(1, ReadyCheck.sync(app()));
        assertFalse(ReadyCheck.meta(app(), file).optBoolean("has_text"));
        assertTrue(notifications().isEmpty());
    }

    @Test public void backgroundJobChecksWhileAFileWaitsAndThenCancelsItself() throws Exception {
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        // Metadata is written by hand, so the job can be tested without going through the
        // activity.
        ReadyCheck.putMeta(app(), "galvolor-screen-voice-72.m4a", new JSONObject()
                .put("sent_at", 1).put("origin", site.origin()).put("upload_name", "galvolor-x"));
        ReadyCheck.schedule(app());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        // The job is periodic and needs any network; its service is ReadyCheck.Job.
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(ReadyCheck.Job.class.getName(), job.getService().getClassName());

        ReadyCheck.Job service = Robolectric.setupService(ReadyCheck.Job.class);
        // While metadata waits, a run keeps the job; after it is dropped, the next run cancels it.
        run(service);
        assertEquals(1, jobs.getAllPendingJobs().size());
        ReadyCheck.dropMeta(app(), "galvolor-screen-voice-72.m4a");
        run(service);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    private static void run(ReadyCheck.Job service) throws Exception {
        // onStartJob must return true, meaning work goes on in the background; settle then waits
        // for the "galvolor-ready-check" thread.
        assertTrue(service.onStartJob(null));
        settle("galvolor-ready-check");
    }

    private static void settle(String thread) throws Exception {
        // Waits up to 250 × 20 ms for the thread to end, fails if it is still alive, then idles so
        // its results posted to the main looper are applied.
        for (int i = 0; i < 250 && hasThread(thread); i++) Thread.sleep(20);
        assertFalse(hasThread(thread));
        idle();
    }

    private static boolean hasThread(String name) {
        // Matches any live thread by exact name, taken from the keys of all stack traces.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (name.equals(thread.getName())) return true;
        return false;
    }
}
