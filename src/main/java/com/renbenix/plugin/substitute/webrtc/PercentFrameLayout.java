/*
 * Takes whatever size its parent's specs carry and centres each visible child in it. Children are
 * measured with an at-most spec of the full size, so each chooses its own size within the layout's
 * bounds, and onLayout places it with equal space on opposite sides. Padding and child margins are
 * not taken into account.
 */
package com.renbenix.plugin.substitute.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds a video renderer: each child may take up to the whole area and is centred in it, so a
 * renderer that keeps its video's aspect ratio is letterboxed rather than stretched.
 */
public class PercentFrameLayout extends ViewGroup {

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Not a scrolling container, so child presses show without delay.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored: the spec's size is used even when the mode is UNSPECIFIED.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Example: a 1080 px wide layout with an 810 px child gives childLeft 135, so 135
                // px is left on each side.
                int childLeft = (width - child.getMeasuredWidth()) / 2;
                int childTop = (height - child.getMeasuredHeight()) / 2;
                // Positions are relative to this layout, so its own left and top are not added.
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }
}
