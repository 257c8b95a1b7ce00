/*
 * Holds a single live page of a PagerAdapter. setAdapter and setCurrentItem both call
 * destroyCurrent and then populate, and each wraps its adapter calls in startUpdate and
 * finishUpdate. That way the adapter never has more than one instantiated item, tracked by curItem
 * and curObject. Children are measured to the padded frame and placed at its top-left. Touches
 * follow a drag from the down point, and on release a long enough swipe calls setCurrentItem,
 * which also notifies the listener. onPageScrolled is only ever sent with a zero offset.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A pager that holds only the page on show: a page is built when it becomes current and
 * destroyed when another one does, so no neighbour is built ahead. A horizontal swipe moves one
 * page left or right.
 */
public class NoPreloadViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    private PagerAdapter adapter;
    private int curItem;
    /**
     * The adapter's key for the live page, or null when no page exists. The early return in
     * setCurrentItem and destroyCurrent both rely on it.
     */
    private Object curObject;
    private OnPageChangeListener onPageChangeListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public NoPreloadViewPager(Context context) {
        this(context, null);
    }

    public NoPreloadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        destroyCurrent();
        this.adapter = adapter;
        if (adapter != null) {
            // Clamps the old index into the new adapter's range. For an empty adapter the range is
            // 0 to −1, which gives 0, and populate then builds nothing.
            curItem = Math.max(0, Math.min(curItem, adapter.getCount() - 1));
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || item < 0 || item >= adapter.getCount()) {
            return;
        }
        // Selecting the page already shown does nothing. When no page exists yet, the same index
        // is rebuilt.
        if (item == curItem && curObject != null) {
            return;
        }
        destroyCurrent();
        curItem = item;
        populate();
        if (onPageChangeListener != null) {
            // Both callbacks fire after the new page is built. They are not sent by setAdapter or
            // when a swipe lands past either end.
            onPageChangeListener.onPageScrolled(item, 0f, 0);
            onPageChangeListener.onPageSelected(item);
        }
    }

    private void destroyCurrent() {
        if (adapter != null && curObject != null) {
            adapter.startUpdate(this);
            // The adapter must destroy the page before the views are cleared, with the same index
            // and key that instantiateItem returned.
            adapter.destroyItem(this, curItem, curObject);
            adapter.finishUpdate(this);
        }
        curObject = null;
        // Only the current page may stay, whatever the adapter removed.
        removeAllViews();
    }

    private void populate() {
        // An empty adapter leaves curObject null, so the next setCurrentItem call returns early on
        // its range check.
        if (adapter.getCount() == 0) {
            return;
        }
        adapter.startUpdate(this);
        curObject = adapter.instantiateItem(this, curItem);
        adapter.setPrimaryItem(this, curItem, curObject);
        adapter.finishUpdate(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every child gets exactly the padded size. With only one page live, there is no offset
        // for neighbours.
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // The drag starts only once horizontal travel passes the touch slop and exceeds
                // the vertical travel. Until then, moves still go to the children.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    startDrag();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Reached when no child took the DOWN event. Here only the horizontal slop is
                // checked, with no vertical comparison.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float dx = ev.getX() - downX;
                    // A swipe over a fifth of the width turns the page.
                    if (Math.abs(dx) > getWidth() / 5f) {
                        // A negative dx is a swipe to the left and shows the next page. For
                        // example, with width 500 and dx −120, 120 > 100, so curItem+1 is shown. A
                        // target past either end is dropped by setCurrentItem's range check, so
                        // there is no wrap-around.
                        setCurrentItem(dx < 0 ? curItem + 1 : curItem - 1);
                    }
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag() {
        dragging = true;
        // Parents then stop intercepting for the rest of the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
        }
    }

    private void endDrag() {
        // IDLE is reported only if DRAGGING was reported for this gesture, so the listener sees
        // them in pairs.
        if (dragging && onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
        dragging = false;
    }
}
