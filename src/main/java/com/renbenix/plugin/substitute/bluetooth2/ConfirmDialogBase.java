/*
 * Builds the shared confirm layout in code: a rounded white panel with a centred message above an
 * equal-width cancel and confirm row, labelled with the platform's cancel and OK strings. Both
 * buttons forward their clicks to the abstract onCancelClick and onConfirmClick, so subclasses
 * decide whether and when the dialog is dismissed. Back press cancels it regardless.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The question dialog that ConfirmDialog and ConfirmDialog2 show: a message over cancel and confirm;
 * what each button does is the subclass's.
 */
abstract class ConfirmDialogBase extends Dialog {

    ConfirmDialogBase(Context context, String msg) {
        super(context);
        // This must run before setContentView, because the platform requires window features to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * density);
        root.setBackground(bg);

        TextView message = new TextView(context);
        message.setText(msg);
        message.setTextSize(18);
        message.setTextColor(Color.BLACK);
        message.setGravity(Gravity.CENTER);
        // Vertical padding is twice the horizontal, e.g. 32dp above and below against 16dp at the
        // sides.
        message.setPadding(pad, pad * 2, pad, pad * 2);
        root.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = button(context, context.getString(android.R.string.cancel), Color.GRAY, pad);
        TextView confirm = button(context, context.getString(android.R.string.ok), Color.rgb(0x33, 0x99, 0xff), pad);
        // Zero width with weight 1 on each button splits the row in half, whatever the label
        // lengths.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        // The abstract methods are resolved at click time, so subclass fields assigned after this
        // constructor are seen.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick(v);
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick(v);
            }
        });
        // Panel width is four fifths of the screen width in pixels, e.g. 864 on a 1080-pixel-wide
        // screen.
        setContentView(root, new ViewGroup.LayoutParams(
                context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    abstract void onCancelClick(View v);

    abstract void onConfirmClick(View v);

    private static TextView button(Context context, String label, int color, int pad) {
        TextView b = new TextView(context);
        b.setText(label);
        b.setTextSize(17);
        b.setTextColor(color);
        b.setGravity(Gravity.CENTER);
        b.setPadding(pad, pad, pad, pad);
        return b;
    }
}
