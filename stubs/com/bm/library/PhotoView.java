// Stand-in for com.bm.library.PhotoView of the open-source PhotoView library (bm-x), which no
// registry here serves. It is a plain ImageView: the code only sets, reads and clears its
// drawable; pinch-zoom is not reproduced.
package com.bm.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
