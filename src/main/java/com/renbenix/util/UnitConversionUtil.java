/*
 * Scales by the screen density and adds 0.5 before truncating, so 3 dp at density 1.5 gives 5.
 */
package com.renbenix.util;

import android.content.Context;

public class UnitConversionUtil {

    /** Density-independent pixels to pixels for the context's screen, rounded. */
    public static int Dp2Px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
