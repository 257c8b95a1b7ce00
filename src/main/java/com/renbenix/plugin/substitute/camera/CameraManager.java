/*
 * Keeps one process-wide instance, created by init and fetched by get, that holds the open camera
 * and whether its preview is running. The expected order is openDriver with the preview surface,
 * then startPreview, then requestPreviewFrame each time the decoder is ready for a frame, and
 * closeDriver when the screen leaves. configure fixes the preview size once at open time.
 * Delivered frames are cropped by buildLuminanceSource to the same centredSquare the viewfinder
 * draws.
 */
package com.renbenix.plugin.substitute.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera while a scan screen shows: opens it onto the preview surface, starts and stops
 * the preview, and hands single preview frames to the decoder, cropped to the centred scan square
 * that ViewfinderView draws.
 */
public final class CameraManager {

    private static final String TAG = "CameraManager";

    /**
     * Set by the first init only; later init calls with another context are ignored.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    private int previewWidth;
    private int previewHeight;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * Opens the camera, if not open yet, and shows its preview on the holder's surface.
     *
     * @throws IOException when there is no camera or the surface cannot take the preview
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() returns null when there is no back-facing camera, so camera 0 is tried
            // next.
            camera = Camera.open();
            if (camera == null && Camera.getNumberOfCameras() > 0) {
                camera = Camera.open(0);
            }
            if (camera == null) {
                throw new IOException("no camera");
            }
            // The surface is attached before configure runs. The preview is not started here, so
            // startPreview must follow.
            camera.setPreviewDisplay(holder);
            configure();
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // Stopping first also drops any pending one-shot frame request before the camera is
            // released.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot request so no frame is delivered after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame is sent to the handler as message {@code what}: arg1 the width, arg2
     * the height, obj the NV21 bytes.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        // One-shot means one frame per call, so the decoder must ask again for the next one.
        // Nothing happens unless the preview is running.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    // Width and height come from configure, which read them back from the camera,
                    // not from the frame itself.
                    handler.obtainMessage(what, previewWidth, previewHeight, data).sendToTarget();
                }
            });
        }
    }

    /**
     * The luminance of the centred scan square of one preview frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = new Rect();
        centredSquare(width, height, rect);
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    /**
     * The scan square: five eighths of the shorter side, centred in a width x height area.
     */
    public static void centredSquare(int width, int height, Rect out) {
        // E.g. 1280 x 720 gives side 450, left 415 and top 135, so the rect runs from 415,135 to
        // 865,585.
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        out.set(left, top, left + side, top + side);
    }

    private void configure() {
        Camera.Parameters parameters = camera.getParameters();
        boolean portrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        int screenLong = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        // Preview sizes are given landscape; pick the one whose long side is closest to the
        // screen's.
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Only widths are compared, and ties keep the earlier size; e.g. a screen whose
                // long side is 1920 picks 1920x1080 over 1280x720.
                if (best == null || Math.abs(size.width - screenLong) < Math.abs(best.width - screenLong)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        try {
            // If the camera rejects the size or focus mode, it keeps its own values and scanning
            // continues.
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w(TAG, "camera refused parameters", e);
        }
        // Read back from the camera so previewWidth and previewHeight match the frames actually
        // delivered, even after a refusal.
        Camera.Size used = camera.getParameters().getPreviewSize();
        previewWidth = used.width;
        previewHeight = used.height;
        if (portrait) {
            // This only rotates what the surface shows; the bytes handed to the decoder stay in
            // the camera's landscape order.
            camera.setDisplayOrientation(90);
        }
    }
}
