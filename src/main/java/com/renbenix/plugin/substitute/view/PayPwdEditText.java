/*
 * An EditText for numeric passwords that draws its own cells instead of the text. The length
 * filter and the drawing both follow pwdLength, and initStyle resets them together. A text watcher
 * redraws after every change and reports the full text each time it reaches exactly pwdLength.
 * onDraw does not call the superclass, so only the background, cell backgrounds, dividers and dots
 * appear.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A row of boxes for a numeric payment password, one dot per digit typed. When the last box is
 * filled the listener gets the whole password.
 */
public class PayPwdEditText extends EditText {

    public interface TextFinishListener {
        void onFinish(String str);
    }

    /**
     * These defaults apply until initStyle, and the sizes are in pixels.
     */
    private int pwdLength = 6;
    private int splitLineWidth = 1;
    private int splitLineColor = Color.LTGRAY;
    private int pwdColor = Color.BLACK;
    private int pwdSize = 30;
    private Drawable cellBackground;
    private TextFinishListener textFinishListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PayPwdEditText(Context context) {
        this(context, null);
    }

    public PayPwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setCursorVisible(false);
        // The filter caps the input at pwdLength digits, so the text never grows past the length
        // that triggers the listener.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdLength)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidate();
                // This fires on each change that leaves exactly pwdLength digits, so deleting one
                // digit and typing another reports again.
                if (s.length() == pwdLength && textFinishListener != null) {
                    textFinishListener.onFinish(s.toString());
                }
            }
        });
    }

    /**
     * @param bgRes drawable for the whole field, or -1 to keep the current one
     * @param pwdLength number of digits
     * @param splitLineWidth width in pixels of the lines between boxes
     * @param splitLineColorRes colour resource of those lines
     * @param pwdColorRes colour resource of the dots
     * @param pwdSize dot size in pixels
     * @param cellBgRes drawable behind each box, or -1 for none
     */
    public void initStyle(int bgRes, int pwdLength, int splitLineWidth, int splitLineColorRes, int pwdColorRes,
                          int pwdSize, int cellBgRes) {
        if (bgRes != -1) {
            setBackgroundResource(bgRes);
        }
        this.pwdLength = pwdLength;
        this.splitLineWidth = splitLineWidth;
        // Both colour arguments are resource ids resolved here, not colour values.
        this.splitLineColor = getResources().getColor(splitLineColorRes);
        this.pwdColor = getResources().getColor(pwdColorRes);
        this.pwdSize = pwdSize;
        this.cellBackground = cellBgRes != -1 ? getResources().getDrawable(cellBgRes) : null;
        // setFilters replaces the filter array, so the cap follows the new length.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdLength)});
        invalidate();
    }

    public void setOnTextFinishListener(TextFinishListener listener) {
        this.textFinishListener = listener;
    }

    public void clearPassword() {
        // Clearing fires the watcher, which redraws all cells empty without calling the listener.
        setText("");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The typed digits are never drawn, only the boxes and one dot per digit.
        int width = getWidth();
        int height = getHeight();
        // Example: a width of 600 with 6 cells and 1 px dividers gives (600−5)/6 ≈ 99.17 px per
        // cell.
        float cell = (width - (pwdLength - 1) * splitLineWidth) / (float) pwdLength;
        int typed = getText() == null ? 0 : getText().length();
        for (int i = 0; i < pwdLength; i++) {
            // With that example, cell 2 starts at 2 × 100.17 ≈ 200.33.
            float left = i * (cell + splitLineWidth);
            if (cellBackground != null) {
                cellBackground.setBounds((int) left, 0, (int) (left + cell), height);
                cellBackground.draw(canvas);
            }
            if (i > 0) {
                paint.setColor(splitLineColor);
                // Each divider fills the gap just before cell i, so there is none before the first
                // cell or after the last.
                canvas.drawRect(left - splitLineWidth, 0, left, height, paint);
            }
            if (i < typed) {
                paint.setColor(pwdColor);
                // The dot radius is a third of pwdSize, so the default of 30 draws dots 20 px
                // across.
                canvas.drawCircle(left + cell / 2f, height / 2f, pwdSize / 3f, paint);
            }
        }
    }
}
