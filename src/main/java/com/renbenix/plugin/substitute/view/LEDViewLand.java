/*
 * Standby clock for wide, low views: the LEDView clock with isOneLine fixed to true, so the time
 * is centred at 35% of the width and the date at 78%.
 */
package com.renbenix.plugin.substitute.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The standby clock as a wide strip: time and date on one line.
 */
public class LEDViewLand extends LEDView {

    public LEDViewLand(Context context) {
        super(context);
    }

    public LEDViewLand(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isOneLine() {
        return true;
    }
}
