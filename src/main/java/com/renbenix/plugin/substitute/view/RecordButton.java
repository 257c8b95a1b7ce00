/*
 * Holds an AMR narrowband microphone recording in the path given to setSavePath for as long as the
 * finger stays down. onTouchEvent drives it: a down starts a MediaRecorder, moves toggle the
 * cancelling flag, and an up or a cancel calls finishRecording. A non-null recorder marks a
 * recording in progress, so repeated starts and finishes are ignored. A main-looper tick refreshes
 * the hint dialog every second and ends the recording at the limit. finishRecording uses
 * lengthSeconds to decide whether to delete the file or report it.
 */
package com.renbenix.plugin.substitute.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Press and hold to record a voice message into the save path; release to finish. The listener
 * then gets the file and its length in whole seconds. A recording shorter than a second, one
 * cancelled by sliding the finger up off the button, or one that fails is deleted and not
 * reported. Recording stops by itself after MAX_SECONDS.
 */
public class RecordButton extends ImageView {

    private static final String TAG = "RecordButton";
    static final int MIN_MILLIS = 1000;
    static final int MAX_SECONDS = 60;

    public interface OnFinishedRecordListener {
        void onRecordFinished(String path, int seconds);
    }

    private String savePath;
    private OnFinishedRecordListener listener;
    private MediaRecorder recorder;
    private long startTime;
    private boolean cancelling;
    private Dialog hintDialog;
    private TextView hintText;
    /**
     * Bound to the main looper, so tick runs on the UI thread, the same thread that touches the
     * dialog and the recorder.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick still queued after a finish finds no recorder and stops without scheduling
            // another.
            if (recorder == null) {
                return;
            }
            int seconds = elapsedSeconds();
            // Ending here passes false, so a recording that reaches the limit is kept, and
            // lengthSeconds caps the reported length at MAX_SECONDS.
            if (seconds >= MAX_SECONDS) {
                finishRecording(false);
                return;
            }
            updateHint(seconds);
            handler.postDelayed(this, 1000L);
        }
    };

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSavePath(String path) {
        this.savePath = path;
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                // getY is relative to the button's top edge, so a negative value means the finger
                // is above the button; the hint is only rewritten when that changes.
                boolean above = event.getY() < 0;
                if (above != cancelling) {
                    cancelling = above;
                    updateHint(elapsedSeconds());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Whether the recording is kept depends on where the last move left the finger.
                finishRecording(cancelling);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken away from the view is always discarded.
                finishRecording(true);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startRecording() {
        // A second down during a recording, or a down before any save path is set, does nothing
        // and shows no dialog.
        if (recorder != null || savePath == null) {
            return;
        }
        // Cleared so a cancel from the previous gesture does not carry over.
        cancelling = false;
        MediaRecorder r = new MediaRecorder();
        try {
            // MediaRecorder needs this order (source, format, encoder, file, prepare, start); a
            // call out of order or a busy microphone throws and lands in the catch.
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(savePath);
            r.prepare();
            r.start();
        } catch (Exception e) {
            Log.w(TAG, "cannot record", e);
            // The half-built recorder is freed and any partial file removed; recorder stays null,
            // so the coming up event finishes nothing.
            r.release();
            new File(savePath).delete();
            return;
        }
        // Stored only after start() succeeds, which is what arms finishRecording and tick.
        recorder = r;
        startTime = System.currentTimeMillis();
        setPressed(true);
        showHint();
        handler.postDelayed(tick, 1000L);
    }

    private void finishRecording(boolean cancel) {
        if (recorder == null) {
            return;
        }
        // Stopped first, so no tick can run against a released recorder.
        handler.removeCallbacks(tick);
        long millis = System.currentTimeMillis() - startTime;
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured.
            ok = false;
        }
        // Released even when stop() failed, so the microphone is always freed.
        recorder.release();
        recorder = null;
        setPressed(false);
        if (hintDialog != null) {
            hintDialog.dismiss();
        }
        int seconds = lengthSeconds(millis);
        // Example: a press of 800 ms gives lengthSeconds 0, so the file is deleted and the
        // listener never hears of it.
        if (cancel || !ok || seconds == 0) {
            new File(savePath).delete();
            return;
        }
        if (listener != null) {
            listener.onRecordFinished(savePath, seconds);
        }
    }

    /**
     * The reported length: 0 (too short to keep) under MIN_MILLIS, otherwise the rounded seconds,
     * at most MAX_SECONDS.
     */
    static int lengthSeconds(long millis) {
        if (millis < MIN_MILLIS) {
            return 0;
        }
        // Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2, and 61000 ms gives 61,
        // which is capped to 60.
        return (int) Math.min(MAX_SECONDS, Math.round(millis / 1000.0));
    }

    private int elapsedSeconds() {
        // Truncates, so the hint shows 1 for anything from 1000 to 1999 ms; tick compares this
        // value with MAX_SECONDS.
        return (int) ((System.currentTimeMillis() - startTime) / 1000L);
    }

    private void showHint() {
        // Built once and reused, so later recordings show the same dialog.
        if (hintDialog == null) {
            hintDialog = new Dialog(getContext());
            hintDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            hintText = new TextView(getContext());
            hintText.setTextColor(Color.WHITE);
            hintText.setTextSize(18);
            hintText.setGravity(Gravity.CENTER);
            // 24 dp converted to pixels; on a density of 2 this is 48 px.
            int pad = (int) (24 * getResources().getDisplayMetrics().density);
            hintText.setPadding(pad, pad, pad, pad);
            hintDialog.setContentView(hintText);
            if (hintDialog.getWindow() != null) {
                // Translucent black; getWindow() can return null, so it is checked first.
                hintDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xaa000000));
            }
        }
        // Starts at 0 with the slide-up prompt, because cancelling was just reset.
        updateHint(0);
        hintDialog.show();
    }

    private void updateHint(int seconds) {
        if (hintText != null) {
            // The seconds are followed by a double-quote mark, then a line saying either that
            // releasing will cancel or that sliding up will cancel.
            hintText.setText(seconds + "\"\n" + (cancelling ? "松开手指，取消发送" : "手指上滑，取消发送"));
        }
    }
}
