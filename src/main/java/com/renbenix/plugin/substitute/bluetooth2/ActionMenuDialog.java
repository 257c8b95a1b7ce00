/*
 * Builds a bottom-anchored, full-width dialog whose only content is a single-row GridView of icons
 * taken from the BtmPicBean list. The adapter reads the caller's list directly, so the list must
 * not change while the dialog shows. A tap goes straight to the caller's listener, with the
 * position and id both equal to the list index. The dialog never dismisses itself on a tap, but
 * back or a touch outside cancels it.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renbenix.plugin.substitute.entity.BtmPicBean;

import java.util.List;

/**
 * A row of icon buttons at the bottom of the screen. A tap reports the icon's position in the
 * list to the listener, which decides what it means and closes the menu.
 */
public class ActionMenuDialog extends Dialog {

    public ActionMenuDialog(Activity activity, final List<BtmPicBean> pics,
                            final AdapterView.OnItemClickListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        float density = activity.getResources().getDisplayMetrics().density;
        // Row height of 72dp in pixels, e.g. 144 at density 2, given to every icon.
        final int size = (int) (72 * density);

        GridView grid = new GridView(activity);
        // One column per icon keeps them all in one row; the max stops a zero column count when
        // the list is empty.
        grid.setNumColumns(Math.max(1, pics.size()));
        grid.setGravity(Gravity.CENTER);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setBackgroundColor(Color.argb(0xcc, 0, 0, 0));
        int pad = (int) (12 * density);
        grid.setPadding(pad, pad, pad, pad);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return pics.size();
            }

            @Override
            public Object getItem(int position) {
                return pics.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only if it is an ImageView, which every view this
                // adapter returns is.
                ImageView icon = convertView instanceof ImageView ? (ImageView) convertView
                        : new ImageView(parent.getContext());
                icon.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setImageResource(pics.get(position).getPic());
                return icon;
            }
        });
        grid.setOnItemClickListener(listener);
        setContentView(grid);

        // The transparent background removes the default dialog frame so the dark grid reaches the
        // bottom edge.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }
}
