/*
 * Forwards the touches the frame handles itself to its pager, shifting each gesture so its down
 * point lands on the frame's centre. onSizeChanged keeps that centre up to date. The pager is
 * found once after inflation, or added by the first getViewPager call. Until one exists, touches
 * are handled as in a plain FrameLayout.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frames a narrower ViewPager so the neighbouring pages show at its sides: children are not
 * clipped, and touches anywhere in the frame go to the pager, shifted to its coordinates. The
 * pager is the ViewPager child from the layout; without one, a pager filling the frame is made.
 */
public class PagerContainer extends FrameLayout {

    private ViewPager pager;
    private final Point center = new Point();
    private final Point initialTouch = new Point();

    public PagerContainer(Context context) {
        this(context, null);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With clipping off, the pager's pages outside its own bounds stay visible inside the
        // frame.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            // Only the first ViewPager child is used.
            if (getChildAt(i) instanceof ViewPager) {
                pager = (ViewPager) getChildAt(i);
                break;
            }
        }
    }

    public ViewPager getViewPager() {
        if (pager == null) {
            pager = new ViewPager(getContext());
            addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return pager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        center.x = w / 2;
        center.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pager == null) {
            return super.onTouchEvent(ev);
        }
        // Touches are moved as if they started at the pager's centre.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initialTouch.x = (int) ev.getX();
            initialTouch.y = (int) ev.getY();
        }
        // Example: in a 400×200 frame the centre is (200,100). A down at (50,80) shifts this and
        // every later event of the gesture by (+150,+20), so the pager sees the finger's real
        // movement, starting from the centre.
        ev.offsetLocation(center.x - initialTouch.x, center.y - initialTouch.y);
        return pager.dispatchTouchEvent(ev);
    }
}
