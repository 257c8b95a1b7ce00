/*
 * Loads a remote image into an ImageView through Picasso, scaled to 256 by 256 with centre
 * cropping. The same default drawable shows while loading and on failure.
 */
package com.renbenix.plugin.substitute.common;

import android.app.Activity;
import android.widget.ImageView;

import com.renbenix.obtenix.R;
import com.squareup.picasso.Picasso;

/**
 * 客服头像:按 256x256 居中裁剪加载
 */
public class ImageMethod {

    public static void loadKFResize256(Activity activity, String url, ImageView view) {
        Picasso.with(activity).load(url).resize(256, 256).centerCrop()
                .placeholder(R.drawable.pic_default_photo).error(R.drawable.pic_default_photo).into(view);
    }
}
