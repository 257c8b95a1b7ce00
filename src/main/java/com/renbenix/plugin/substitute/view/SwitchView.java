/*
 * Draws a two-state toggle as a rounded track with a white round knob. Only setState changes the
 * state, and it repaints. A click either flips the state directly or, when a listener is set,
 * passes the request on and leaves the state alone until the listener calls setState. The size
 * defaults to 52 by 32 dp unless the parent fixes it.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A tap does not flip it by itself: it asks the listener (toggleToOn when off,
 * toggleToOff when on), and the listener calls setState once the change is accepted. Without a
 * listener a tap flips it directly. getState() is STATE_OFF (1) or STATE_ON (4).
 */
public class SwitchView extends View {

    /**
     * setState only ever stores one of these two values, so any other value never comes back from
     * getState.
     */
    public static final int STATE_OFF = 1;
    public static final int STATE_ON = 4;

    public interface OnStateChangedListener {
        void toggleToOn();

        void toggleToOff();
    }

    private int state = STATE_OFF;
    private OnStateChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Made clickable in code, so clicks arrive without any XML attribute.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    // With no listener, STATE_OFF becomes on and STATE_ON becomes off.
                    setState(state != STATE_ON);
                } else if (state == STATE_ON) {
                    listener.toggleToOff();
                } else {
                    listener.toggleToOn();
                }
            }
        });
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public void setState(boolean on) {
        state = on ? STATE_ON : STATE_OFF;
        invalidate();
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize treats 52 dp as a wish: an exact spec replaces it and an at-most spec caps
        // it. At density 2 the default is 104 by 64 px.
        int w = resolveSize((int) (52 * density), widthMeasureSpec);
        int h = resolveSize((int) (32 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // A radius of half the height makes both ends of the track semicircles.
        float r = h / 2f;
        boolean on = state == STATE_ON;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(on ? Color.rgb(0x4c, 0xd8, 0x64) : Color.rgb(0xe3, 0xe3, 0xe3));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        // The knob sits at the right end when on, the left end when off.
        paint.setColor(Color.WHITE);
        // The knob's centre sits one radius in from the chosen end, so it lines up with that end's
        // curve.
        float knobX = on ? w - r : r;
        // Example: for h = 64 the radius is 32 and the knob radius is 28, leaving a 4 px ring of
        // track around the knob.
        canvas.drawCircle(knobX, r, r - h / 16f, paint);
    }
}
