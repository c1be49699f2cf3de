/*
 * Drives screen and audio capture under Robolectric with a fake microphone and a muxer that logs
 * what it writes. The Microphone shadow hands out one second of 48 kHz tone and stamps it with a
 * clock that tests can speed up or step back. The Muxer shadow logs each sample's track and time.
 * record() runs a PlaybackAudioCapture to completion and registers its output with the media
 * extractor. combineAligned then either muxes video and audio shifted by the measured offset or
 * refuses with a named clock error. The last test goes through MainActivity's page bridge, the
 * projection consent and CaptureService's notification Stop, and device() resets the static shadow
 * state before each test.
 */
package ru.galvolor.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenCaptureTest.Microphone.class, ScreenCaptureTest.Muxer.class, MainActivityTest.Page.class})
public class ScreenCaptureTest {
    // Host clock, in nanoseconds, at which frame zero is stamped; 7,000,000,000 ns is 7,000,000 µs
    // in the muxing checks.
    static final long ORIGIN_NS = 7_000_000_000L;

    /** The phone's microphone: one second of a tone, each read stamped with when its frames were captured. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * Frames handed out so far, capped at 48,000. It is volatile because the test thread polls
         * it in heard() while reads may run on another thread.
         */
        static volatile int delivered;
        /**
         * Multiplier on stamped time: 1 keeps the clock true, and 1.05 makes it run 5% fast.
         */
        static double clockRate;
        /**
         * Subtracted from every stamp once more than 24,000 frames (half a second) have been
         * delivered, so time jumps backwards.
         */
        static long stepBackNs;

        /**
         * Fills up to size/2 16-bit little-endian mono frames of a 440 Hz tone at amplitude 8000
         * and returns the bytes written. For example, a 4096-byte request gives 2048 frames and
         * returns 4096.
         */
        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            int frames = Math.min(size / 2, 48_000 - delivered);
            // Once the second is used up, it returns 0 after a 2 ms sleep so a reading loop does
            // not spin.
            if (frames <= 0) {
                try { Thread.sleep(2); } catch (InterruptedException ignored) {}
                return 0;
            }
            for (int i = 0; i < frames; i++) {
                // The phase uses the absolute frame index, so the tone stays continuous across
                // reads of any size.
                short sample = (short) (8000 * Math.sin((delivered + i) * 2 * Math.PI * 440 / 48_000));
                data[offset + 2 * i] = (byte) sample;
                data[offset + 2 * i + 1] = (byte) (sample >> 8);
            }
            delivered += frames;
            return frames * 2;
        }

        /**
         * Stamps the newest delivered frame with ORIGIN_NS plus that frame count in nanoseconds,
         * scaled by clockRate, minus stepBackNs past the midpoint. With clockRate 1.05, frame
         * 48,000 is stamped at 7.0 s + 1.05 s instead of 8.0 s.
         */
        @Implementation
        protected int native_get_timestamp(AudioTimestamp stamp, int timebase) {
            stamp.framePosition = delivered;
            stamp.nanoTime = ORIGIN_NS + (long) (CaptureTiming.framesToNanos(delivered, 48_000) * clockRate)
                    - (delivered > 24_000 ? stepBackNs : 0);
            return AudioRecord.SUCCESS;
        }
    }

    /** Robolectric's muxer, also noting the track and time of every sample written. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * Static, so it survives across test instances. It is cleared in device() and before each
         * combine so that indexes refer only to the mixing writes.
         */
        static final List<long[]> writes = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
                long timeUs, int flags) {
            // Each entry is {track, presentation time in µs}.
            writes.add(new long[] {track, timeUs});
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }
    }

    // The three outputs of one capture: the video, its separate audio and the mixed result, all in
    // the app's files directory.
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private final File video = new File(dir, "galvolor-screen-1.mp4");
    private final File audio = new File(dir, "galvolor-screen-1.mp4.audio.m4a");
    private final File mixed = new File(dir, "galvolor-screen-1.mp4.mixed.mp4");
    // Contents of the fake video track, all zeros; its 5000 bytes reappear in the mixed file's
    // length.
    private final byte[] frames = new byte[5000];
    // Counts the fake AAC encoder's calls, which are compared with cut.
    private int encoded;
    // By default the encoder gives output for every access unit.
    private int cut = Integer.MAX_VALUE;

    @Before
    public void device() {
        Microphone.delivered = 0;
        Microphone.clockRate = 1;
        Microphone.stepBackNs = 0;
        Muxer.writes.clear();
        encoded = 0;
        // An AAC encoder takes 1024 frames an access unit; this one stops giving output after `cut`.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048,
                (in, out) -> { if (encoded++ < cut) out.put(in); }));
        // Registers the video file with the extractor as a 720x1280 AVC track whose data is
        // frames, so combineAligned can read it without a real recording.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280), frames);
    }

    /** Waits until the recording has read the whole second of tone. */
    private static void heard() throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about 5 s, and returns even if the second was
        // not fully read.
        for (int i = 0; i < 500 && Microphone.delivered < 48_000; i++) Thread.sleep(10);
    }

    /** Records the second of tone as CaptureService does, and gives the phone's parser the file written. */
    private PlaybackAudioCapture record(List<JSONObject> levels) throws Exception {
        PlaybackAudioCapture capture = new PlaybackAudioCapture(null, audio, false, true);
        capture.setMeter(new AudioMeter("mic", levels::add));
        capture.start();
        heard();
        capture.requestStop();
        capture.stop();
        // Registers exactly the bytes that were written as a 48 kHz mono AAC track, so the
        // extractor used by combineAligned reads back this recording.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 1),
                Files.readAllBytes(audio.toPath()));
        return capture;
    }

    @Test
    public void combinesVideoAndAudioMovedByMeasuredOffset() throws Exception {
        List<JSONObject> levels = new ArrayList<>();
        PlaybackAudioCapture capture = record(levels);
        // Every read reached the meter: a second is four 250 ms windows.
        assertEquals(4, levels.size());
        // The fake encoder copies its input, so the file holds the raw 48,000 frames × 2 bytes =
        // 96,000.
        assertEquals(96_000, audio.length());
        JSONObject report = capture.timingReport(ORIGIN_NS - 1_000_000, ORIGIN_NS);
        // 47 equals 48,000 frames divided into 1024-frame units (46.875), rounded up.
        assertEquals(47, report.getLong("audio_timestamp_anchors"));
        // With clockRate 1 the stamps follow the frame count exactly, so the error is within 1 ns.
        assertEquals(0, report.getLong("audio_span_error_ns"), 1);
        // Cleared so the checks below see only the writes made by the mix.
        Muxer.writes.clear();
        // The first frame came out 120 ms before the audio's frame zero was captured.
        long firstFrameUs = ORIGIN_NS / 1000 - 120_000;
        JSONObject alignment = PlaybackAudioCapture.combineAligned(video, firstFrameUs, audio, capture, mixed);
        // Audio frame zero sits at 7,000,000 µs and the first video frame at 6,880,000 µs, so the
        // audio is placed 120,000 µs into the video.
        assertEquals(120_000, alignment.getLong("audio_offset_us"));
        // Video starts at time 0 on track 0, and the first audio sample follows on track 1 at the
        // offset.
        assertArrayEquals(new long[] {0, 0}, Muxer.writes.get(0));
        assertArrayEquals(new long[] {1, 120_000}, Muxer.writes.get(1));
        // The mixed file's size is the video's 5000 bytes plus the audio's 96,000.
        assertEquals(frames.length + audio.length(), mixed.length());
    }

    @Test
    public void untrustedAudioClockIsNotMixed() throws Exception {
        // A 30 ms backward jump after half a second must be reported as a discontinuity.
        Microphone.stepBackNs = 30_000_000;
        assertFails("audio_timestamp_discontinuity");
        Microphone.stepBackNs = 0;
        // Each case first restores the previous setting, so only one fault is present at a time;
        // here the stamps run 5% fast.
        Microphone.clockRate = 1.05;
        assertFails("audio_timestamp_clock_mismatch");
        Microphone.clockRate = 1;
        // The encoder gives output for only 40 access units, 40 × 1024 = 40,960 frames, against
        // the 48,000 captured.
        cut = 40;
        assertFails("audio_capture_clock_mismatch");
    }

    // Records a fresh second with the current faults and expects combineAligned to throw an
    // Exception whose message is exactly message, with no mixed file left. fail throws an
    // AssertionError, which the catch does not take, so a combine that succeeds still fails the
    // test.
    private void assertFails(String message) throws Exception {
        // The previous round used up the second and the encoder count, so both restart from zero.
        Microphone.delivered = 0;
        encoded = 0;
        PlaybackAudioCapture capture = record(new ArrayList<>());
        try {
            PlaybackAudioCapture.combineAligned(video, ORIGIN_NS / 1000, audio, capture, mixed);
            fail(message);
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
        assertFalse(mixed.exists());
        // Removes this round's audio before the next round records to the same path.
        audio.delete();
    }

    /** The consent the system hands back: a projection whose screen and sound may be captured. */
    private static Intent consentGiven() {
        // attachInterface makes a local queryLocalInterface for the descriptor return the proxy
        // directly.
        Binder binder = new Binder();
        // The proxy answers asBinder with this binder and applyVirtualDisplayFlags with its first
        // argument unchanged. Any boolean method returns true, any int method returns -1, and
        // every other method returns null.
        binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) (-1) : null;
                }), "android.media.projection.IMediaProjection");
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** The page asks for a capture with mode, consent is given, and the service starts as Android would start it. */
    private static CaptureService capture(MainActivity activity, MainActivityTest.Site site, String mode) throws Exception {
        // The mode is spliced into the JSON unescaped, so it must not contain quotes.
        site.send("{\"op\":\"captureStart\",\"mode\":\"" + mode + "\"}");
        // Answers the consent request that the activity started for a result, giving RESULT_OK and
        // the faked projection.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, consentGiven());
        Intent start = null;
        // Drains the queue of started services and keeps the last intent. If none was started,
        // start stays null and the next line throws.
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) start = next;
        assertEquals(mode, start.getStringExtra("mode"));
        // The service is started with startId 1; the Stop action is later delivered with startId
        // 2.
        CaptureService service = Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1).get();
        MainActivityTest.idle();
        return service;
    }

    @Test
    public void consentRunsTheServiceUntilStopFromItsNotification() throws Exception {
        MainActivityTest.online(true);
        MainActivityTest.onboarded();
        Application app = RuntimeEnvironment.getApplication();
        // Audio and camera permissions are granted up front, so only consent and the overlay
        // setting decide each case.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity activity = MainActivityTest.start("ru", "RU").get();
        MainActivityTest.Site site = MainActivityTest.load(activity, "https://home-site.example/");
        // The home card asks for consent; refused, the error is stored and reaches the page.
        MainActivityTest.tap(activity, "Записать экран");
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The intent started must match the system's own screen-capture intent.
        assertTrue(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().filterEquals(consent));
        // RESULT_CANCELED with no data stands for refused consent.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Запись экрана не разрешена.", new NativeMediaStore(app).lastCaptureState().getString("message"));
        assertEquals("error", site.last("captures").getJSONObject("state").getString("state"));

        // A camera mode without "display over other apps" opens that setting and starts nothing.
        site.send("{\"op\":\"captureStart\",\"mode\":\"camera_screen_both\"}");
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:ru.galvolor.app", overlay.getDataString());
        assertEquals("Для превью камеры нужно разрешение «Поверх других приложений».",
                site.last("captures").getJSONObject("state").getString("message"));
        // The overlay case starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Camera, screen and both sounds: the host's audio service refuses the playback capture.
        ShadowSettings.setCanDrawOverlays(true);
        CaptureService service = capture(activity, site, "camera_screen_both");
        // After the failed start, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Не удалось начать нативную запись: UnsupportedOperationException",
                site.last("captures").getJSONObject("state").getString("message"));

        // Screen and microphone record until Stop in the notification.
        service = capture(activity, site, "screen_mic");
        assertEquals("recording", site.last("captures").getJSONObject("state").getString("state"));
        // Lets the microphone's full second be read before Stop.
        heard();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The notification's first action carries the Stop intent, which is delivered straight to
        // onStartCommand.
        service.onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 2);
        // Waits up to 500 × 20 ms, about 10 s, for the service to stop itself.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
        MainActivityTest.idle();
        // No frame ever reaches the encoder's surface here, so the recording is not given out as ready.
        assertEquals("error", new NativeMediaStore(app).lastCaptureState().getString("state"));
        assertEquals("error", site.last("captures").getJSONObject("state").getString("state"));
        // A timing report is written to the capture directory even though the recording ends in
        // error; timing[0] assumes one exists.
        File[] timing = NativeMediaStore.captureDirectory(app).listFiles((dir, name) -> name.endsWith(".timing.json"));
        JSONObject report = new JSONObject(new String(Files.readAllBytes(timing[0].toPath()), "UTF-8"));
        // There are 47 anchors, as in the muxing test, while no video frame was counted.
        assertEquals(47, report.getLong("audio_timestamp_anchors"));
        assertEquals(0, report.getInt("video_frames"));
    }
}
