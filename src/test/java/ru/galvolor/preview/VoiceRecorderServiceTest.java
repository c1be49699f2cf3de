/*
 * Robolectric tests that drive MainActivity's recording screen by clicking views found by their
 * Russian text, then hand each intent the activity starts to one VoiceRecorderService built on
 * first use. Every step follows the same order: click, deliver, then idle or waitWhile, so the
 * main looper's posts and the background save finish before the service's static state, lastError,
 * lastFile and lastDurationMs are checked. One test records, pauses, resumes, saves and opens the
 * saved item. The other covers a denied microphone, a repeated START and an empty recording ending
 * in error.
 */
package ru.galvolor.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/** Microphone recording from the app's start, as a returning user in Russian. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class VoiceRecorderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * Built by the first deliver and reused, so every later intent reaches the same instance and
     * recorder() can compare objects across commands.
     */
    private ServiceController<VoiceRecorderService> service;
    /**
     * Raised before each startCommand, so every command gets a new start id.
     */
    private int startId;

    @Before public void returningUser() {
        // The service's state is static and outlives a test in Robolectric's sandbox.
        VoiceRecorderService.state = "idle";
        VoiceRecorderService.lastError = null;
        VoiceRecorderService.lastFile = null;
        // Sets the JVM default locale to match the ru-rRU resource qualifier, so formatting done
        // with the default locale is Russian too.
        Locale.setDefault(new Locale("ru", "RU"));
        // Onboarding is marked done and consent declined, so setup() opens the activity as a
        // returning user.
        app.getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putBoolean(NativeShell.KEY_ONBOARDED, true)
                .putString(NativeShell.KEY_CONSENT, "declined").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void recordsPausesResumesAndSavesIntoRecordings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click("Запись");
        // Start does nothing until the participants' consent is ticked.
        click("● Начать запись");
        // Null because the click started no service.
        assertNull(shadowOf(app).getNextStartedService());
        ((CheckBox) find("Участники разговора знают, что идёт запись")).setChecked(true);
        click("● Начать запись");
        deliver();
        assertEquals("recording", VoiceRecorderService.state);
        ShadowService foreground = shadowOf(service.get());
        assertEquals("Остановить", foreground.getLastForegroundNotification().actions[0].title);
        ShadowMediaRecorder mic = shadowOf(recorder());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, mic.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, mic.getAudioEncoder());
        File output = new File(mic.getOutputPath());
        assertEquals(NativeMediaStore.captureDirectory(app), output.getParentFile());
        assertTrue(output.getName().matches("galvolor-screen-voice-\\d+\\.m4a"));
        // What the device's microphone and media parser would give for this file.
        Files.write(output.toPath(), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(output.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(output.getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));

        // The shell redraws every 250 ms, so each wait runs past the next tick.
        idle(3300);
        // 3300 ms after start the clock shows 00:03.
        assertNotNull(find("00:03"));
        click("Пауза");
        deliver();
        idle(5000);
        assertEquals("paused", VoiceRecorderService.state);
        assertNotNull(find("Пауза"));
        // Still 00:03 after 5000 ms paused, so paused time is not counted.
        assertNotNull(find("00:03"));
        click("Продолжить");
        deliver();
        idle(2000);
        // 3300 + 2000 = 5300 ms of recording shows as 00:05.
        assertNotNull(find("00:05"));

        click("Остановить и сохранить");
        deliver();
        // The save runs off the main thread, so the state is polled until it leaves "saving".
        waitWhile(() -> "saving".equals(VoiceRecorderService.state));
        assertEquals("ready", VoiceRecorderService.state);
        assertEquals(output.getPath(), VoiceRecorderService.lastFile);
        // 3300 ms before the pause plus 2000 ms after it; the 5000 ms pause and the file's 5000 ms
        // metadata do not give this figure.
        assertEquals(5300, VoiceRecorderService.lastDurationMs);
        assertTrue(foreground.isForegroundStopped());
        assertTrue(foreground.isStoppedBySelf());
        idle(300);
        assertNotNull(find("Запись сохранена на телефоне."));

        click("Записи");
        waitWhile(() -> findStart("Голос · 00:05") == null);
        View row = findStart("Голос · 00:05");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle(300);
        assertNotNull(find("Переименовать"));
        // The player's total comes from the 5000 ms given to ShadowMediaPlayer.
        assertNotNull(find("00:00 / 00:05"));
    }

    @Test public void deniedMicrophoneStartsNothingAndAnEmptyRecordingEndsInError() throws Exception {
        click("Запись");
        ((CheckBox) find("Участники разговора знают, что идёт запись")).setChecked(true);
        click("● Начать запись");
        // RECORD_AUDIO is not granted in this test, so the click asks for it; the test answers
        // with a denial.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle(300);
        assertNotNull(findStart("Без разрешения «Микрофон» запись невозможна."));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click("● Начать запись");
        ((CheckBox) find("Участники разговора знают, что идёт запись")).setChecked(true);
        click("● Начать запись");
        deliver();
        idle(300);
        // Kept to check that a second START does not replace the recorder.
        MediaRecorder first = recorder();
        // A second START while recording keeps the running recorder.
        service.withIntent(new Intent(app, VoiceRecorderService.class)
                .setAction(VoiceRecorderService.ACTION_START)).startCommand(0, ++startId);
        assertSame(first, recorder());
        assertEquals("recording", VoiceRecorderService.state);

        // The microphone wrote nothing before Stop.
        click("Остановить и сохранить");
        deliver();
        waitWhile(() -> "saving".equals(VoiceRecorderService.state));
        assertEquals("error", VoiceRecorderService.state);
        assertEquals("Микрофон ничего не записал. Запись не сохранена.", VoiceRecorderService.lastError);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        idle(300);
        assertNotNull(find(VoiceRecorderService.lastError));
        assertNotNull(find("Попробовать снова"));
        assertFalse(VoiceRecorderService.active());
    }

    /** Hands the intent the shell started to the service, as the system would. */
    private void deliver() {
        // Fails the test if the last click started no service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // create() runs only once; later intents go to the same service.
        if (service == null) service = Robolectric.buildService(VoiceRecorderService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        // Runs what the command posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaRecorder recorder() throws Exception {
        // Reads the service's private field, so renaming it or changing its type breaks this
        // helper.
        Field field = VoiceRecorderService.class.getDeclaredField("recorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(service.get());
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's background threads finish and their posts to the main thread run. */
    private void waitWhile(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds. Sleeping lets the app's background threads
        // run, and idle() runs what they posted.
        for (int i = 0; i < 500 && condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the condition still holds after the last round.
        assertFalse(condition.getAsBoolean());
    }

    private void click(String text) {
        // Only views with a click listener match, so a plain label with the same text is skipped.
        View view = search(activity.getWindow().getDecorView(), text, false, true);
        // The text is the failure message, naming what was not found.
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String text) {
        return search(activity.getWindow().getDecorView(), text, false, false);
    }

    private View findStart(String text) {
        return search(activity.getWindow().getDecorView(), text, true, false);
    }

    private static View search(View view, String text, boolean prefix, boolean clickable) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // TextView covers CheckBox and buttons; other views match by content description.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && (prefix ? shown.toString().startsWith(text) : text.contentEquals(shown))
                && (!clickable || view.hasOnClickListeners())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order; the first match wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), text, prefix, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }
}
