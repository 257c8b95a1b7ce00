/*
 * Paints a scanning overlay on every onDraw. The scan square comes from
 * CameraManager.centredSquare for the view's current size. The method dims four bands around it,
 * draws green L-shaped corners and a line that moves down one step per frame. It then asks for a
 * redraw of just the square 40 ms later, so the animation keeps itself going as long as the view
 * is drawn. laserY is the only state carried from one frame to the next.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.renbenix.plugin.substitute.camera.CameraManager;

/**
 * Drawn over the camera preview: the area outside the scan square is dimmed, the square gets
 * corner marks and a moving line. The square is the same centred share of the view that
 * CameraManager crops from each preview frame.
 */
public class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 40L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    /**
     * -1 lies above any square whose top is at 0 or lower, so the next draw restarts the line at
     * the top.
     */
    private int laserY = -1;

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts a fresh sweep of the scan line; called whenever decoding (re)starts.
     */
    public void drawViewfinder() {
        laserY = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Fills the reused frame in place, so no Rect is allocated per frame.
        CameraManager.centredSquare(width, height, frame);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // Top band across the full width, left and right bands beside the square, and bottom band
        // across the full width; together they cover everything but the square.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // Corner marks.
        paint.setColor(Color.GREEN);
        // Example: a 600 px square gives corner arms 60 px long and 10 px thick; the thickness
        // never drops below 4 px.
        int len = frame.width() / 10;
        int thick = Math.max(4, len / 6);
        canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + len, paint);
        canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + len, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + len, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - len, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - len, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - len, frame.right, frame.bottom, paint);

        // The scan line runs top to bottom and starts again.
        if (laserY < frame.top || laserY > frame.bottom - thick) {
            laserY = frame.top;
        }
        // The line is thick/2+1 high and sits inside the corner marks on both sides.
        canvas.drawRect(frame.left + thick, laserY, frame.right - thick, laserY + thick / 2 + 1, paint);
        // The step is 1/60 of the square's height and at least 2 px; a 600 px square moves 10 px
        // per frame, a sweep of about 60 frames, or about 2.4 s at 40 ms.
        laserY += Math.max(2, frame.height() / 60);
        // Only the square is invalidated, since the dimmed bands stay the same between frames.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
