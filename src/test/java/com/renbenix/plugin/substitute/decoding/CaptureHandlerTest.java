/*
 * Drives CaptureHandler with synthetic camera preview frames on Robolectric's shadow camera and
 * records what reaches the ScanCallback. The camera is opened through CameraManager, and its
 * private camera field is read by reflection so that frames can be pushed with
 * invokePreviewCallback. Results reach the callback only when the test idles the paused main
 * looper. Calls follow the order: open the driver, create the handler, push frames,
 * restartPreview, stop, then closeDriver.
 */
package com.renbenix.plugin.substitute.decoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renbenix.plugin.substitute.camera.CameraManager;
import com.renbenix.plugin.substitute.view.ViewfinderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The scan loop on camera preview frames, as the bind screen (QrBindFragment) runs it: a frame without
 * a code reports nothing, the QR code in the scan square of a frame is reported once until the
 * screen restarts the preview.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CaptureHandlerTest {
    /**
     * Synchronized because the test polls it while frames are being decoded; each entry reads as
     * format, colon, text.
     */
    private final List<String> found = Collections.synchronizedList(new ArrayList<String>());
    private int redraws;

    private final ScanCallback screen = new ScanCallback() {
        public ViewfinderView getViewfinderView() {
            return null;
        }

        public void drawViewfinder() {
            redraws++;
        }

        public void handleDecode(Result result, Bitmap barcode) {
            found.add(result.getBarcodeFormat() + ":" + result.getText());
        }

        public void goBack() {
        }

        public void onActivityResult(int requestCode, Intent data) {
        }
    };

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each round
     * so that messages posted to it run. It returns the final check, so a timeout gives false
     * rather than throwing.
     */
    private static boolean waitFor(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return c.getAsBoolean();
    }

    /** An NV21 frame: white, with the QR code of text drawn in the scan square when text is given. */
    private static byte[] frame(int w, int h, String text) throws Exception {
        // NV21 holds a w*h luminance plane followed by half as many chroma bytes; for 640x480 that
        // is 307200 + 153600 = 460800. Luminance 0xff is white and chroma 0x80 carries no colour.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 0xff);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 0x80);
        if (text != null) {
            Rect square = new Rect();
            CameraManager.centredSquare(w, h, square);
            // The code is sized to the same square the scanner crops, with a two-module quiet
            // zone, and its dark modules are written as luminance 0 at the square's offset.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, square.width(), square.height(),
                    Collections.singletonMap(EncodeHintType.MARGIN, 2));
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        nv21[(square.top + y) * w + square.left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void qrCodeInTheScanSquareIsReportedOnce() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager.init(a.getApplication());
        CameraManager.get().openDriver(new SurfaceView(a).getHolder());
        Field f = CameraManager.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(CameraManager.get());
        // Frames are built at the camera's own preview size, so their plane lengths match what the
        // preview delivers.
        Camera.Size size = camera.getParameters().getPreviewSize();

        CaptureHandler handler = new CaptureHandler(screen, null, "ISO-8859-1");
        // Constructing the handler already draws the viewfinder once and starts the preview.
        assertEquals(1, redraws);
        assertTrue(Shadows.shadowOf(camera).isPreviewing());

        // A frame without a code reports nothing.
        Shadows.shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, null));
        // A fixed pause followed by one idle, since with no code there is no result to wait for;
        // an empty list afterwards means nothing was reported.
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(found.isEmpty());

        String code = "{\"bind\":\"QM-2026-000123\"}";
        byte[] qr = frame(size.width, size.height, code);
        Shadows.shadowOf(camera).invokePreviewCallback(qr);
        assertTrue(waitFor(() -> !found.isEmpty()));
        assertEquals(Arrays.asList("QR_CODE:" + code), found);

        // After a success no more codes are reported until restartPreview().
        Shadows.shadowOf(camera).invokePreviewCallback(qr);
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        // restartPreview re-arms decoding, so the very same frame is reported a second time.
        handler.restartPreview();
        Shadows.shadowOf(camera).invokePreviewCallback(qr);
        assertTrue(waitFor(() -> found.size() == 2));

        handler.stop();
        CameraManager.get().closeDriver();
    }
}
