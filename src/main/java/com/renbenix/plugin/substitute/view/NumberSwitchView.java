/*
 * A wheel over a list of strings that always shows five rows. onTouchEvent collects the vertical
 * drag in dragOffset, and every half row of drag moves selected by one, with wrap-around. onDraw
 * draws the rows around selected, shifted by the leftover offset and shrunk and faded with their
 * distance from the centre. On release the offset snaps to zero, and the listener fires only if
 * the selection differs from the one at the down event.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items (hours, minutes). Dragging moves the selection one item per row
 * height, wrapping around at both ends; when the finger lifts on a new item the listener gets its
 * text. setSelected only moves the wheel and does not report.
 */
public class NumberSwitchView extends View {

    public interface OnSelectListener {
        void onSelect(String text);
    }

    /**
     * Rows drawn above and below the selected one.
     */
    private static final int SIDE_ROWS = 2;

    /**
     * Copy of the items given to setData. The list passed in is not kept.
     */
    private final List<String> data = new ArrayList<String>();
    private int selected;
    private OnSelectListener onSelectListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float lastY;
    private float dragOffset;
    /**
     * The selection when the finger went down. Release compares against it, so a full turn back to
     * the same item reports nothing.
     */
    private int selectedAtDown;

    public NumberSwitchView(Context context) {
        this(context, null);
    }

    public NumberSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        // New data always starts at the first item, so callers set a selection after setData.
        selected = 0;
        invalidate();
    }

    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            selected = index;
            dragOffset = 0;
            invalidate();
        }
    }

    public String getSelected() {
        // An empty wheel reports an empty string instead of throwing.
        return data.isEmpty() ? "" : data.get(selected);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    private float rowHeight() {
        // The height is split into five equal rows, so a 500 px view gives 100 px rows.
        return getHeight() / (float) (SIDE_ROWS * 2 + 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taken at the down event so a parent scroller cannot claim the vertical drag from
                // the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = event.getY();
                selectedAtDown = selected;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Traced example with 100 px rows: a downward drag of 170 passes the 50 px
                // threshold once, giving selected−1 and offset 70. It passes again, giving
                // selected−2 and offset −30, and that remainder stays as a visual shift.
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                float row = rowHeight();
                // Dragging down shows earlier items, dragging up later ones.
                while (row > 0 && dragOffset > row / 2) {
                    dragOffset -= row;
                    // Adding the size before the modulo keeps the index non-negative, so with 24
                    // items, 0 goes to 23.
                    selected = (selected - 1 + data.size()) % data.size();
                }
                while (row > 0 && dragOffset < -row / 2) {
                    dragOffset += row;
                    selected = (selected + 1) % data.size();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The wheel jumps to the row without animation.
                dragOffset = 0;
                invalidate();
                if (selected != selectedAtDown && onSelectListener != null) {
                    onSelectListener.onSelect(data.get(selected));
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 80×200 dp, adjusted by resolveSize to the parent's spec.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (80 * density), widthMeasureSpec),
                resolveSize((int) (200 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) {
            return;
        }
        float row = rowHeight();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f + dragOffset;
        for (int i = -SIDE_ROWS; i <= SIDE_ROWS; i++) {
            // The double modulo handles negative sums. With selected 0, i −2 and 24 items, (−2 %
            // 24 + 24) % 24 = 22.
            int index = ((selected + i) % data.size() + data.size()) % data.size();
            // Distance in units of three rows. With 100 px rows and no drag, the rows at ±1 get
            // 100/300 = 0.33 and scale 0.67. The rows at ±2 get 0.67, which the 0.4 floor lifts
            // from 0.33.
            float distance = Math.abs(i * row + dragOffset) / (row * (SIDE_ROWS + 1));
            float scale = Math.max(0.4f, 1f - distance);
            paint.setTextSize(row * 0.6f * scale);
            paint.setColor(i == 0 ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0xaa, 0xaa, 0xaa));
            // The alpha is applied after setColor because setColor replaces the paint's alpha with
            // the colour's alpha.
            paint.setAlpha((int) (255 * scale));
            float y = cy + i * row;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs vertically on the row's
            // y.
            canvas.drawText(data.get(index), cx, y - (fm.ascent + fm.descent) / 2f, paint);
        }
    }
}
