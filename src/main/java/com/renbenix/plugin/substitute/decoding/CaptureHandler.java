/*
 * Scans camera preview frames for barcodes with ZXing across two threads. The main-thread handler
 * owns the state and requests one frame at a time, with decodeHandler and DECODE as the target.
 * The decode thread decodes the frame and posts DECODE_SUCCEEDED or DECODE_FAILED back. A reply
 * only acts in PREVIEW, which is how a success pauses the loop and how stop() silences late
 * replies.
 */
package com.renbenix.plugin.substitute.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.renbenix.plugin.substitute.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan loop on the main thread: starts the preview, sends one preview frame at a time to
 * a decode thread, asks for the next frame when nothing was found, and reports the first code
 * found to the screen. After a success it waits for restartPreview(); stop() ends the loop.
 */
public final class CaptureHandler extends Handler {

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final ScanCallback callback;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * PREVIEW while frames are requested, SUCCESS after a code reached the callback, and DONE
     * after stop; no transition leaves DONE.
     */
    private State state;

    /**
     * @param formats the formats to look for; null means QR codes and the common 1D codes
     * @param characterSet how to read text in codes that do not say, e.g. "ISO-8859-1"; may be null
     */
    public CaptureHandler(ScanCallback callback, Vector<BarcodeFormat> formats, String characterSet) {
        // Bound to the main looper, so replies and callbacks run on the main thread whichever
        // thread builds this handler.
        super(Looper.getMainLooper());
        this.callback = callback;
        // Hints are set before the decode thread starts, so the reader is configured before any
        // frame reaches it.
        reader.setHints(buildHints(formats, characterSet));
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        // decodeHandler already exists here, because the first frame request below names it as the
        // target.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    static Map<DecodeHintType, Object> buildHints(Vector<BarcodeFormat> formats, String characterSet) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        Vector<BarcodeFormat> wanted = formats;
        // A null or empty list means the six defaults; passing only QR_CODE restricts decoding to
        // QR codes.
        if (wanted == null || wanted.isEmpty()) {
            wanted = new Vector<BarcodeFormat>();
            wanted.add(BarcodeFormat.QR_CODE);
            wanted.add(BarcodeFormat.EAN_13);
            wanted.add(BarcodeFormat.EAN_8);
            wanted.add(BarcodeFormat.UPC_A);
            wanted.add(BarcodeFormat.CODE_39);
            wanted.add(BarcodeFormat.CODE_128);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        // Without a character set the key is left out.
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        return hints;
    }

    /**
     * Looks for a code in the luminance; null when there is none.
     */
    static Result decode(MultiFormatReader reader, LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Resetting after every attempt, found or not, keeps one frame's reader state from
            // carrying into the next.
            reader.reset();
        }
    }

    private void decodeFrame(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        Result result = decode(reader, source);
        if (result == null) {
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }
        // The thumbnail is built only on success and on the decode thread, so the main thread
        // receives a ready Bitmap.
        int[] pixels = source.renderThumbnail();
        Bitmap bitmap = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(),
                Bitmap.Config.ARGB_8888);
        obtainMessage(DECODE_SUCCEEDED, new Object[]{result, bitmap}).sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE_SUCCEEDED:
                // A success that arrives in SUCCESS or DONE is dropped, so the callback fires at
                // most once per restart.
                if (state == State.PREVIEW) {
                    state = State.SUCCESS;
                    Object[] found = (Object[]) message.obj;
                    callback.handleDecode((Result) found[0], (Bitmap) found[1]);
                }
                break;
            case DECODE_FAILED:
                if (state == State.PREVIEW) {
                    // Each failure requests exactly one new frame. Outside PREVIEW no frame is
                    // requested, so the loop stops.
                    CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
                }
                break;
        }
    }

    /**
     * Resumes decoding after a code was reported.
     */
    public void restartPreview() {
        // Does nothing in PREVIEW or DONE, so a stopped handler cannot be restarted.
        if (state == State.SUCCESS) {
            CameraManager.get().startPreview();
            restartPreviewAndDecode();
        }
    }

    /**
     * Ends the loop: stops the preview and the decode thread; results still in flight are dropped.
     */
    public void stop() {
        // DONE is set first, so any reply still handled is dropped in handleMessage.
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for a decode in progress. An interrupt ends the wait and the
            // interrupt flag is restored.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Clears replies already queued on the main thread.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        state = State.PREVIEW;
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        callback.drawViewfinder();
    }
}
