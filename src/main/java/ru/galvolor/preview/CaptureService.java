/*
 * Runs a foreground service that records the screen through a MediaProjection into an MP4, records
 * microphone audio, permitted device playback audio or both alongside it, can add a camera
 * overlay, then merges the audio into the video. An ACTION_START intent carrying the projection
 * consent result drives startCapture, which builds the encoder, the projection, a mirrored virtual
 * display that draws into the encoder surface, and the audio capture. ACTION_STOP, projection
 * loss, camera failure and service destruction all lead to stopCapture, which the stopping flag
 * lets run once. A background thread then stops the sources, merges the files, writes a timing
 * JSON and reports the result. Every state change goes through send, which stores it and
 * broadcasts it only to this package under a custom permission.
 */
package ru.galvolor.preview;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CaptureService extends Service {
  public static final String ACTION_START = "ru.galvolor.preview.capture.START";
  public static final String ACTION_STOP = "ru.galvolor.preview.capture.STOP";
  public static final String ACTION_STATE = "ru.galvolor.preview.capture.STATE";
  public static final String ACTION_AUDIO = "ru.galvolor.preview.capture.AUDIO";
  /**
   * Honoured only when the app is debuggable and a projection exists; stopping the projection
   * fires the registered onStop callback, so it exercises the same path as a system-initiated
   * stop.
   */
  static final String ACTION_DEBUG_PROJECTION_STOP = "ru.galvolor.preview.capture.DEBUG_PROJECTION_STOP";
  private static final String CHANNEL = "galvolor-capture";

  /**
   * Main-looper handler used by audioEvent, so the stopping and video checks, broadcasts and
   * notification updates all happen on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private MediaProjection projection;
  private VirtualDisplay display;
  private ScreenVideoEncoder video;
  private PlaybackAudioCapture audioCapture;
  private File output;
  private File audioOutput;
  private CameraOverlay cameraOverlay;
  /**
   * Volatile because camera callbacks set it while the finishing thread reads it.
   */
  private volatile boolean captureFailed;
  /**
   * System.nanoTime readings taken just before and after the encoder start and stop calls; they
   * only feed the timing report.
   */
  private long videoStartBeforeNanos;
  private long videoStartAfterNanos;
  private long videoStopBeforeNanos;
  private long videoStopAfterNanos;
  /**
   * Set to true by stopCapture or by a failed start and never reset here, so once set, further
   * stop requests do nothing and audio events are dropped.
   */
  private boolean stopping;
  private String recordingText;

  @Override public void onCreate() { super.onCreate(); createChannel(); }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no action, so nothing is started.
    if (intent == null) return START_NOT_STICKY;
    if (ACTION_STOP.equals(intent.getAction())) {
      stopCapture("Запись остановлена.");
      return START_NOT_STICKY;
    }
    if (ACTION_DEBUG_PROJECTION_STOP.equals(intent.getAction())) {
      if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && projection != null) {
        try { projection.stop(); } catch (Exception ignored) {}
      }
      return START_NOT_STICKY;
    }
    // Unknown actions are ignored, and START_NOT_STICKY keeps the system from recreating the
    // service after it is killed.
    if (ACTION_START.equals(intent.getAction())) startCapture(intent);
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private void createChannel() {
    // Low importance shows the ongoing notification without sound.
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Запись Galvolor", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Показывается только во время нативной записи экрана.");
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  private Notification notification(String text) {
    // The notification's stop button sends ACTION_STOP back to onStartCommand; FLAG_UPDATE_CURRENT
    // with a fixed request code reuses one pending intent across rebuilds.
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, CaptureService.class).setAction(ACTION_STOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("Galvolor записывает экран")
        .setContentText(text)
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Остановить", stop).build())
        .build();
  }

  private void startCapture(Intent intent) {
    // A non-null encoder means a recording is active, so a second start is reported and ignored.
    if (video != null) { send("already_recording", "Запись уже идёт.", null); return; }
    try {
      String mode = intent.getStringExtra("mode");
      // A mode such as "camera_screen_both" turns on the camera and leaves "screen_both" as the
      // audio mode.
      boolean camera = mode != null && mode.startsWith("camera_");
      if (camera) mode = mode.substring("camera_".length());
      int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
          | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      if (camera) serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
      // The service goes foreground with the media projection type before getMediaProjection is
      // called, as the platform requires; the typed overload exists only from Android 10.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(41, notification("Экран и микрофон используются только с вашего разрешения."), serviceType);
      else startForeground(41, notification("Экран и микрофон используются только с вашего разрешения."));
      int resultCode = intent.getIntExtra("resultCode", 0);
      Intent data = intent.getParcelableExtra("resultData");
      // Thrown errors reach the catch below, which tears everything down and reports "error".
      if (resultCode != Activity.RESULT_OK || data == null) throw new IllegalStateException("projection_permission_missing");
      int[] size = captureSize();
      int width = size[0], height = size[1];
      int density = getResources().getConfiguration().densityDpi;
      output = new File(NativeMediaStore.captureDirectory(this), "galvolor-screen-" + System.currentTimeMillis() + ".mp4");
      // Only "screen_system" and "screen_both" record device audio; any other mode, including
      // null, records the microphone only.
      boolean system = "screen_system".equals(mode) || "screen_both".equals(mode);
      if (system && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw new IllegalStateException("system_audio_requires_android_10");
      video = new ScreenVideoEncoder(output, width, height, 30, 5_000_000);
      MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      projection = manager.getMediaProjection(resultCode, data);
      // The callback runs on the main looper; it asks audio to stop at once, then starts the
      // normal finishing path.
      projection.registerCallback(new MediaProjection.Callback() {
        @Override public void onStop() {
          PlaybackAudioCapture audio = audioCapture;
          if (audio != null) audio.requestStop();
          stopCapture("Запись остановлена.");
        }
      }, new Handler(Looper.getMainLooper()));
      // Example: galvolor-screen-1700.mp4 writes its raw audio to
      // galvolor-screen-1700.mp4.audio.m4a beside it.
      audioOutput = new File(output.getParentFile(), output.getName() + ".audio.m4a");
      audioCapture = new PlaybackAudioCapture(system ? projection : null, audioOutput, "screen_both".equals(mode), !system);
      // The meter label is "mic" without device audio, "mix" for screen_both and "system" for
      // screen_system.
      audioCapture.setMeter(new AudioMeter(
          !system ? "mic" : "screen_both".equals(mode) ? "mix" : "system",
          this::audioEvent));
      recordingText = "Экран и микрофон используются только с вашего разрешения.";
      // The mirrored virtual display renders the screen straight into the encoder's input surface
      // at the scaled size.
      display = projection.createVirtualDisplay("GalvolorCapture", width, height, density,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, video.surface(), null, null);
      // Bracketing video.start records the window in which the video clock began; audio starts
      // only afterwards.
      videoStartBeforeNanos = System.nanoTime();
      video.start();
      videoStartAfterNanos = System.nanoTime();
      audioCapture.start();
      if (camera) {
        cameraOverlay = new CameraOverlay(this, reason -> {
          captureFailed = true;
          stopCapture("Камера стала недоступна.");
        });
        // The overlay starts in a later main-thread task, and the field is re-read there, so a
        // stop that cleared it in between skips the start.
        new Handler(Looper.getMainLooper()).post(() -> {
          try {
            CameraOverlay overlay = cameraOverlay;
            if (overlay != null) overlay.start();
          }
          catch (Exception openError) {
            captureFailed = true;
            stopCapture("Камера стала недоступна.");
          }
        });
      }
      send("recording", system
          ? "Идёт нативная запись экрана и разрешённого звука устройства."
          : "Идёт нативная запись экрана и микрофона.", null);
    } catch (Exception error) {
      // Setting stopping first makes later stop requests and queued audio events no-ops while
      // cleanup runs.
      stopping = true;
      Log.e("GalvolorCapture", "start_failed:" + error);
      cleanup();
      send("error", "Не удалось начать нативную запись: " + error.getClass().getSimpleName(), null);
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
  }

  /**
   * Returns the real screen size scaled so its longer side is at most 1280, never enlarged, then
   * floored to multiples of 16 with a floor of 16. Example: 2560x1500 gives scale 0.5, so
   * 1280x750, and 750 floors to 736.
   */
  private int[] captureSize() {
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    int width, height;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Rect bounds = wm.getMaximumWindowMetrics().getBounds();
      width = bounds.width(); height = bounds.height();
    } else {
      android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
      wm.getDefaultDisplay().getRealMetrics(metrics);
      width = metrics.widthPixels; height = metrics.heightPixels;
    }
    double scale = Math.min(1.0, 1280.0 / Math.max(width, height));
    width = (int) (width * scale) / 16 * 16;
    height = (int) (height * scale) / 16 * 16;
    return new int[] { Math.max(16, width), Math.max(16, height) };
  }

  /**
   * Synchronized together with the stopping flag, so only the first caller proceeds; finishing
   * runs on its own thread, off the caller's thread, which for callbacks is the main looper.
   */
  private synchronized void stopCapture(String message) {
    if (stopping) return;
    stopping = true;
    send("saving", "Сохраняем запись на устройстве.", null);
    new Thread(() -> finishCapture(message), "galvolor-capture-finish").start();
  }

  private void finishCapture(String successMessage) {
    // A result counts as ready only if both parts were created and no source failed; the failure
    // text tells a lost source apart from a save failure.
    boolean ready = video != null && audioCapture != null && !captureFailed;
    String failureMessage = captureFailed
        ? "Запись прервана: один из источников стал недоступен."
        : "Не удалось сохранить исправную запись. Исходные временные файлы сохранены на устройстве.";
    PlaybackAudioCapture finishingAudio = audioCapture;
    // Audio is asked to stop before the video is stopped, and is fully stopped and merged only
    // after the display and camera are released.
    if (finishingAudio != null) finishingAudio.requestStop();
    ScreenVideoEncoder finishingVideo = video;
    if (finishingVideo != null) {
      try {
        videoStopBeforeNanos = System.nanoTime();
        finishingVideo.stop();
      } catch (Exception videoError) {
        Log.e("GalvolorVideo", "stop_failed:" + videoError);
        ready = false;
      } finally {
        // The stop-end time is recorded even when stop throws.
        videoStopAfterNanos = System.nanoTime();
      }
    }
    VirtualDisplay finishingDisplay = display;
    // Fields are cleared before release so the later cleanup does not release them again.
    display = null;
    if (finishingDisplay != null) {
      try { finishingDisplay.release(); } catch (Exception ignored) {}
    }
    CameraOverlay finishingCamera = cameraOverlay;
    cameraOverlay = null;
    if (finishingCamera != null) {
      new Handler(Looper.getMainLooper()).post(finishingCamera::close);
    }
    if (finishingAudio != null) {
      JSONObject alignment = null;
      try {
        finishingAudio.stop();
        // Merges only when ready; on success the raw video and audio are deleted and output points
        // to the mixed file. On failure the raw files stay on disk, matching the failure message.
        if (ready) {
          File mixed = new File(output.getParentFile(), output.getName() + ".mixed.mp4");
          alignment = PlaybackAudioCapture.combineAligned(output, finishingVideo.firstPtsUs(), audioOutput, finishingAudio, mixed);
          output.delete(); audioOutput.delete(); output = mixed;
        }
      } catch (Exception audioError) {
        Log.e("GalvolorAudio", "finalization_failed:" + audioError.getClass().getSimpleName()
            + ":" + audioError.getMessage());
        // These three audio errors choose a specific user message; any other error keeps the
        // default failure text.
        if ("audio_capture_clock_mismatch".equals(audioError.getMessage())
            || "audio_timestamp_discontinuity".equals(audioError.getMessage())
            || "audio_timestamp_clock_mismatch".equals(audioError.getMessage())) {
          failureMessage = "Устройство не успевало записывать звук без потерь. Запись не выдана как готовая. Временные файлы сохранены на устройстве.";
        }
        ready = false;
      } finally {
        // The timing report is written on success and failure alike; alignment stays null when the
        // merge did not finish.
        saveTiming(finishingAudio, finishingVideo, alignment, ready);
        audioCapture = null;
      }
    }
    // A path is reported only for a ready result whose file actually exists.
    String path = ready && output != null && output.isFile() ? output.getAbsolutePath() : null;
    // Clearing video first stops cleanup from releasing the encoder, which is released once below;
    // audio was already cleared, so cleanup only stops the projection and closes leftovers.
    video = null;
    cleanup();
    if (finishingVideo != null) finishingVideo.release();
    send(ready ? "ready" : "error", ready ? successMessage : failureMessage, path);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private void saveTiming(PlaybackAudioCapture audio, ScreenVideoEncoder encoder,
      JSONObject alignment, boolean ready) {
    // The report sits beside the current output, so after a merge it is named like
    // x.mp4.mixed.mp4.timing.json.
    if (output == null) return;
    try {
      JSONObject timing = audio.timingReport(videoStartBeforeNanos, videoStartAfterNanos)
          .put("capture_file_complete", ready)
          .put("video_start_call_before_ns", videoStartBeforeNanos)
          .put("video_start_call_after_ns", videoStartAfterNanos)
          .put("video_stop_call_before_ns", videoStopBeforeNanos)
          .put("video_stop_call_after_ns", videoStopAfterNanos);
      if (encoder != null) {
        timing.put("video_encoder", "mediacodec_surface")
            .put("video_repeat_previous_frame_us", ScreenVideoEncoder.REPEAT_PREVIOUS_FRAME_US)
            .put("video_first_frame_monotonic_ns", encoder.firstPtsUs() * 1_000L)
            .put("video_last_frame_monotonic_ns", encoder.lastPtsUs() * 1_000L)
            .put("video_frames", encoder.frames())
            .put("video_first_frame_seen_ns", encoder.firstFrameObservedNanos())
            .put("video_frame_epoch_measured", encoder.firstPtsUs() > 0);
      }
      if (alignment != null) timing.put("alignment", alignment)
          .put("pts_policy", "audio_master_video_mapped_by_audio_timestamps");
      File file = new File(output.getAbsolutePath() + ".timing.json");
      // createNewFile refuses to overwrite an existing report; any failure here is only logged and
      // never changes the capture result.
      if (!file.createNewFile()) throw new IllegalStateException("capture_timing_exists");
      try (FileOutputStream stream = new FileOutputStream(file)) {
        stream.write(timing.toString(2).getBytes(StandardCharsets.UTF_8));
        // sync flushes the report to storage before the stream closes.
        stream.getFD().sync();
      }
    } catch (Exception ignored) {
      Log.w("GalvolorAudio", "timing_evidence_unavailable");
    }
  }

  /**
   * Each resource is taken from its field and the field cleared before release, so repeated calls
   * do nothing; most releases swallow exceptions so the remaining ones still run.
   */
  private void cleanup() {
    CameraOverlay finishingCamera = cameraOverlay;
    cameraOverlay = null;
    if (finishingCamera != null) new Handler(Looper.getMainLooper()).post(finishingCamera::close);
    PlaybackAudioCapture audio = audioCapture;
    if (audio != null) {
      try { audio.stop(); } catch (Exception ignored) {}
      audioCapture = null;
    }
    ScreenVideoEncoder encoder = video; video = null; if (encoder != null) encoder.release();
    VirtualDisplay finishingDisplay = display; display = null;
    if (finishingDisplay != null) try { finishingDisplay.release(); } catch (Exception ignored) {}
    MediaProjection finishingProjection = projection;
    projection = null;
    if (finishingProjection != null) try { finishingProjection.stop(); } catch (Exception ignored) {}
  }

  /**
   * Stores the state through NativeMediaStore, then broadcasts it. If storing a "ready" state
   * fails, it becomes an "error" without a path and the store is retried once; the broadcast is
   * sent whether or not storing worked.
   */
  private void send(String state, String message, String path) {
    JSONObject durable = null;
    try {
      durable = new NativeMediaStore(this).recordCaptureState(state, message, path);
    } catch (Exception storageError) {
      if ("ready".equals(state)) {
        state = "error";
        message = "Файл записи сохранён, но не удалось сохранить ссылку на него. Исходный файл остаётся на устройстве.";
        path = null;
        try {
          durable = new NativeMediaStore(this).recordCaptureState(state, message, null);
        } catch (Exception retryError) {}
      }
      Log.w("GalvolorCapture", "capture_state_not_persisted");
    }
    Intent event = new Intent(ACTION_STATE).setPackage(getPackageName())
        .putExtra("state", state).putExtra("message", message);
    if (path != null) event.putExtra("path", path);
    if (durable != null) event.putExtra("detail_json", durable.toString());
    // Only receivers holding the app's capture-events permission get the state.
    sendBroadcast(event, getPackageName() + ".permission.CAPTURE_EVENTS");
  }

  /**
   * Called by the audio meter; the state is copied to a string before posting so the main-thread
   * task does not read the live object.
   */
  private void audioEvent(JSONObject state) {
    String snapshot = state.toString();
    String type = state.optString("type");
    boolean ended = state.optBoolean("ended", false);
    main.post(() -> {
      if (stopping || video == null) return;
      sendBroadcast(new Intent(ACTION_AUDIO).setPackage(getPackageName())
              .putExtra("detail_json", snapshot),
          getPackageName() + ".permission.CAPTURE_EVENTS");
      if ("silence".equals(type)) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // A silence event that has not ended shows a warning; once ended is true, the normal
        // recording text comes back.
        String text = !ended && recordingText != null
            ? "Звука нет уже 10 секунд. Проверьте микрофон или звук устройства."
            : recordingText;
        if (manager != null && text != null) {
          try { manager.notify(41, notification(text)); } catch (Exception ignored) {}
        }
      }
    });
  }

  @Override public void onDestroy() {
    // Destroying the service while recording starts a normal stop; finishing goes on in its own
    // thread.
    if (video != null) stopCapture("Служба записи завершена.");
    super.onDestroy();
  }
}
