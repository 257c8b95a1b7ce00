/*
 * Keeps every parent from intercepting this pager's touches while a gesture is in progress.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager inside another scrolling view: while a finger is on it, the parents may not take the
 * touch away, so horizontal swipes always turn its pages.
 */
public class ChildViewPager extends ViewPager {

    public ChildViewPager(Context context) {
        super(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (getParent() != null) {
            // The flag is true for DOWN and MOVE and false for UP and CANCEL, so the hold lasts
            // exactly as long as the gesture.
            getParent().requestDisallowInterceptTouchEvent(
                    action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }
}
