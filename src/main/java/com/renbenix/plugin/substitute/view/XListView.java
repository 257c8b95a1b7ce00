/*
 * Extends ListView with a header row of zero height, whose height follows the finger while the
 * list is at its top, and a text footer for loading more. onTouchEvent tracks raw Y between moves.
 * Pulling down at position 0 grows the header; letting go at or beyond the trigger height sets
 * refreshing and calls onRefresh, and anything less collapses the header. The refreshing and
 * loading flags block new requests until stopRefresh or stopLoadMore clears them. startLoadMore
 * also refuses while a refresh runs or while load-more is off.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with pull-down refresh and load-more at the end. Pulling the top of the list down past
 * the header height and letting go asks the listener to refresh; tapping the footer, or pulling
 * up at the end of the list, asks it to load more. Each request shows until stopRefresh() or
 * stopLoadMore().
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Finger travel is divided by this, so the header follows at a slower pace.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private IXListViewListener listener;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled;
    private boolean refreshing;
    private boolean loading;

    private final LinearLayout headerView;
    private final TextView headerText;
    /**
     * 60 dp; reaching it on release starts a refresh, and the header is held at this height while
     * refreshing.
     */
    private final int headerTriggerHeight;
    private final TextView footerView;
    /**
     * -1 means no gesture is being tracked; up and cancel reset it.
     */
    private float lastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        headerTriggerHeight = (int) (60 * density);

        headerView = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setTextColor(Color.GRAY);
        headerView.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Starts at zero height, so the header takes no space until pulled.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // Added with no data and not selectable, so taps on the header are not list item clicks.
        addHeaderView(headerView, null, false);

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(Color.GRAY);
        int pad = (int) (12 * density);
        footerView.setPadding(pad, pad, pad, pad);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView, null, false);
        // load-more starts disabled, so this hides the footer until setPullLoadEnable(true).
        updateFooter();
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable) {
            // Collapses a partly pulled header; the refreshing flag is left as it was.
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        updateFooter();
    }

    public void stopRefresh() {
        refreshing = false;
        // refreshing is cleared before the resize, so the header text goes back to the pull
        // prompt.
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        updateFooter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no tracked down starts tracking here, so its delta is 0.
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                // Positive for downward finger travel, measured since the previous event.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = headerView.getLayoutParams().height;
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (height > 0 || deltaY > 0)) {
                    // Example: with height 40 and a delta of -90, 40 - 50 is clamped to 0; the
                    // cast truncates fractions.
                    setHeaderHeight((int) Math.max(0, height + deltaY / OFFSET_RADIO));
                    // Keeps the list pinned to its top, and returning true stops ListView from
                    // scrolling for this move.
                    setSelection(0);
                    return true;
                }
                // getCount includes the header and footer, so this fires when the footer row is
                // visible and the finger moves up; the loading flag absorbs repeats.
                if (deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullRefreshEnabled && !refreshing) {
                    if (headerView.getLayoutParams().height >= headerTriggerHeight) {
                        // Set before the resize, so setHeaderHeight shows the refreshing text.
                        refreshing = true;
                        setHeaderHeight(headerTriggerHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // Up and cancel still reach ListView, so item clicks and flings keep working.
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        if (!pullLoadEnabled || loading || refreshing) {
            return;
        }
        loading = true;
        updateFooter();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        // The cast holds because the header's params were set as AbsListView.LayoutParams at
        // construction; setting them again requests a relayout.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerView.getLayoutParams();
        lp.height = height;
        headerView.setLayoutParams(lp);
        if (refreshing) {
            headerText.setText("正在刷新...");
        } else {
            // The label switches to the release prompt at the same height that triggers a refresh
            // on release.
            headerText.setText(height >= headerTriggerHeight ? "松开刷新" : "下拉刷新");
        }
    }

    private void updateFooter() {
        if (!pullLoadEnabled) {
            // GONE removes both the space and the tap target.
            footerView.setVisibility(GONE);
            return;
        }
        footerView.setVisibility(VISIBLE);
        footerView.setText(loading ? "正在加载..." : "查看更多");
    }
}
