/*
 * Draws a second-by-second clock. startShow sets showing and starts a main-thread Runnable, and
 * each run invalidates the view and reposts itself at the next second boundary. Detaching removes
 * the Runnable, and attaching restarts it only if startShow ran before. onDraw formats the current
 * time and date on every frame and sizes the text from the view's size. isOneLine picks a stacked
 * layout or a single-line one.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The standby clock: the time in large LED-style digits with the date and weekday under it.
 * startShow() starts the clock, which then redraws every second while the view is attached.
 */
public class LEDView extends View {

    private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.getDefault());
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays false until startShow is called, and nothing sets it back to false, so until then
     * onDraw draws nothing and attaching starts no ticks.
     */
    private boolean showing;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Each run redraws and then schedules itself for the next boundary. For example, at
            // 12:00:00.300 the next run comes 700 ms later, so the seconds do not drift.
            invalidate();
            // Wake just after the next whole second.
            handler.postDelayed(this, 1000L - System.currentTimeMillis() % 1000L);
        }
    };

    public LEDView(Context context) {
        this(context, null);
    }

    public LEDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        timePaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        timePaint.setColor(Color.rgb(0x33, 0xff, 0x66));
        timePaint.setTextAlign(Paint.Align.CENTER);
        datePaint.setColor(Color.rgb(0x33, 0xff, 0x66));
        datePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void startShow() {
        showing = true;
        // Removing before posting keeps repeated startShow calls, including the one from
        // onAttachedToWindow, from running two chains at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (showing) {
            startShow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /**
     * Whether time and date share one line, for wide, low views.
     */
    protected boolean isOneLine() {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showing) {
            return;
        }
        Date now = new Date();
        String time = timeFormat.format(now);
        String date = dateFormat.format(now);
        float w = getWidth();
        float h = getHeight();
        if (isOneLine()) {
            // One-line example with h=100 and w=800: the time size is min(60, 80) = 60, and the
            // date size is 24.
            timePaint.setTextSize(Math.min(h * 0.6f, w / 10f));
            datePaint.setTextSize(timePaint.getTextSize() / 2.5f);
            // ascent is negative, so this puts the baseline where the time text sits centred
            // vertically. The date uses the same baseline.
            float y = h / 2f - (timePaint.ascent() + timePaint.descent()) / 2f;
            canvas.drawText(time, w * 0.35f, y, timePaint);
            canvas.drawText(date, w * 0.78f, y, datePaint);
        } else {
            // Stacked example with h=400 and w=600: the time size is min(160, 120) = 120, and the
            // date size is 40. The date baseline sits 80 px below the time baseline at mid-height.
            timePaint.setTextSize(Math.min(h * 0.4f, w / 5f));
            datePaint.setTextSize(timePaint.getTextSize() / 3f);
            canvas.drawText(time, w / 2f, h * 0.5f, timePaint);
            canvas.drawText(date, w / 2f, h * 0.5f + datePaint.getTextSize() * 2f, datePaint);
        }
    }
}
