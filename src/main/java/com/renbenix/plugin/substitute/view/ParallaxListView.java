/*
 * Stretches a header picture while the list is pulled past its top. overScrollBy grows the
 * picture's layout height by half of each downward over-scroll, up to MAX_STRETCH times its
 * resting height. The background strip grows by the same amount. On UP or CANCEL, onTouchEvent
 * animates the extra height back to zero. Both views must be set before the first pull so their
 * resting heights are captured.
 */
package com.renbenix.plugin.substitute.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list whose header picture stretches when the list is pulled down past its top, up to twice
 * its height, and springs back when the finger lifts. The background strip behind the header
 * stretches by the same amount.
 */
public class ParallaxListView extends ListView {

    /**
     * A limit on the picture's height as a multiple of its resting height, so 2 means it can grow
     * to twice that height.
     */
    static final float MAX_STRETCH = 2f;

    private ImageView parallaxImageView;
    private TextView mHeadBg;
    /**
     * Resting heights, captured on the first pull. If the picture has no height yet, this stays 0
     * and the capture is tried again on the next pull.
     */
    private int imageHeight;
    private int headBgHeight;

    public ParallaxListView(Context context) {
        super(context);
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxImageView(ImageView imageView) {
        this.parallaxImageView = imageView;
    }

    public void setmHeadBg(TextView headBg) {
        this.mHeadBg = headBg;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A negative deltaY during touch is a drag downward past the top.
        if (isTouchEvent && deltaY < 0 && parallaxImageView != null) {
            if (imageHeight == 0) {
                imageHeight = parallaxImageView.getHeight();
                headBgHeight = mHeadBg != null ? mHeadBg.getHeight() : 0;
            }
            int current = parallaxImageView.getHeight();
            // Traced example: at resting height 200, a deltaY of −40 gives min(400, 200+20) = 220,
            // so the extra is 20. The picture grows at half the finger's speed.
            int next = (int) Math.min(imageHeight * MAX_STRETCH, current - deltaY / 2f);
            if (imageHeight > 0 && next > current) {
                setStretch(next - imageHeight);
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && parallaxImageView != null && imageHeight > 0 && parallaxImageView.getHeight() > imageHeight) {
            // The animation runs the extra height down to 0 over 300 ms, and setStretch resizes
            // both views on every frame.
            ValueAnimator back = ValueAnimator.ofInt(parallaxImageView.getHeight() - imageHeight, 0);
            back.setDuration(300L);
            back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setStretch((Integer) animation.getAnimatedValue());
                }
            });
            back.start();
        }
        return super.onTouchEvent(ev);
    }

    private void setStretch(int extra) {
        setHeight(parallaxImageView, imageHeight + extra);
        // The strip is stretched only if it had a height when the resting heights were captured.
        if (mHeadBg != null && headBgHeight > 0) {
            setHeight(mHeadBg, headBgHeight + extra);
        }
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // setLayoutParams is needed for the new height to trigger a layout.
            lp.height = height;
            view.setLayoutParams(lp);
        }
    }
}
