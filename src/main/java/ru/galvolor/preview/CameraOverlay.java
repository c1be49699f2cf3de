/*
 * Shows the front camera in a small always-on-top window and reports camera failures to a callback
 * on the main thread. start() creates the handler thread and the overlay TextureView. Once its
 * surface texture exists, open() picks a front-facing camera and chains device opening, session
 * setup and a repeating preview request through callbacks on that thread. close() may run anywhere
 * in that chain: it sets closed first, and each callback stores its object before checking closed,
 * so whichever side runs second releases it.
 */
package ru.galvolor.preview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.util.Collections;

/** A tiny floating front-camera viewfinder. */
final class CameraOverlay implements AutoCloseable {
    /** Receives camera failure messages on the main thread. */
    interface Failure { void failed(String reason); }

    private final Context context; private final WindowManager windows;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Failure failure;
    private TextureView preview;
    private HandlerThread thread; private volatile CameraDevice camera;
    private volatile CameraCaptureSession session; private Surface surface;
    /**
     * Volatile, like camera and session, because close() and the camera callbacks on the handler
     * thread both touch it.
     */
    private volatile boolean closed;

    CameraOverlay(Context context, Failure failure) {
        this.context = context; this.failure = failure;
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    void start() {
        thread = new HandlerThread("galvolor-camera-overlay"); thread.start();
        preview = new TextureView(context);
        // The window is 128 dp wide and 4:3 tall; for example, density 2 gives 256 by 341 pixels.
        int size = Math.round(128 * context.getResources().getDisplayMetrics().density);
        // The view takes neither focus nor touches, so input goes to whatever lies underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size * 4 / 3,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.OPAQUE);
        params.gravity = Gravity.TOP | Gravity.END; params.x = 12; params.y = 100;
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { open(texture); }
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
        });
        windows.addView(preview, params);
    }

    @SuppressWarnings("MissingPermission")
    private void open(SurfaceTexture texture) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String id = null;
            // The first camera reporting LENS_FACING_FRONT is used; a null facing value never
            // matches.
            for (String candidate : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(candidate).get(CameraCharacteristics.LENS_FACING);
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(facing)) { id = candidate; break; }
            }
            if (id == null) throw new IllegalStateException("front_camera_unavailable");
            texture.setDefaultBufferSize(640, 480); surface = new Surface(texture);
            // All camera callbacks and the repeating request run on the overlay thread, so start()
            // must have run before open().
            Handler handler = new Handler(thread.getLooper());
            manager.openCamera(id, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice opened) {
                    // close() may run before the device opens. The device is stored before the
                    // check, so either close() sees it or the late device is closed here.
                    camera = opened; if (closed) { opened.close(); return; }
                    try {
                        opened.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                            public void onConfigured(CameraCaptureSession created) {
                                // This uses the same store-then-check pattern as onOpened, so a
                                // session configured after close() is closed here.
                                session = created; if (closed) { created.close(); return; }
                                try {
                                    CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    request.addTarget(surface); request.set(CaptureRequest.CONTROL_MODE,
                                            CameraMetadata.CONTROL_MODE_AUTO);
                                    session.setRepeatingRequest(request.build(), null, handler);
                                } catch (Exception error) { fail(error); }
                            }
                            public void onConfigureFailed(CameraCaptureSession created) {
                                fail(new IllegalStateException("camera_session_failed"));
                            }
                        }, handler);
                    } catch (Exception error) { fail(error); }
                }
                public void onDisconnected(CameraDevice opened) {
                    opened.close(); fail(new IllegalStateException("camera_disconnected"));
                }
                // The error code becomes part of the reason, for example camera_error_3.
                public void onError(CameraDevice opened, int code) {
                    opened.close(); fail(new IllegalStateException("camera_error_" + code));
                }
            }, handler);
        } catch (Exception error) { fail(error); }
    }

    /**
     * The reason is error.getMessage(), which is one of the fixed strings above or a framework
     * message. closed is checked before posting and again on the main thread, because close() may
     * run in between.
     */
    private void fail(Exception error) {
        if (closed) return;
        main.post(() -> { if (!closed) failure.failed(error.getMessage()); });
    }

    @Override public void close() {
        // closed is set before anything is released, so callbacks still in flight close what they
        // receive. The null checks let close() work before start() or before the camera opens.
        closed = true;
        if (session != null) session.close(); if (camera != null) camera.close();
        if (surface != null) surface.release();
        // removeView throws IllegalArgumentException for a view that is not attached, and that
        // exception is ignored.
        if (preview != null) { try { windows.removeView(preview); } catch (IllegalArgumentException ignored) {} }
        if (thread != null) thread.quitSafely();
    }
}
