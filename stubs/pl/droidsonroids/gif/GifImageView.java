// Stand-in for pl.droidsonroids.gif.GifImageView of the android-gif-drawable library, which needs
// native code and no registry here serves as a jar. It is a plain ImageView: a GIF source shows
// as a still picture; the code only inflates it and listens for clicks.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
