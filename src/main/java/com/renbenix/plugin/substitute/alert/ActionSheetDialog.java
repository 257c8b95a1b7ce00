/*
 * Collects the texts at construction, builds the Android Dialog lazily on the first show and
 * reuses it afterwards. createDialog chooses between one horizontal row of buttons and a ListView
 * fed by AlertButtonAdapter. It then places the window centred for alerts or along the bottom for
 * sheets. Every button click calls itemClickListener with its position and then dismisses.
 * setCancelable and setOnDismissListener apply at once to a dialog that is already built, and are
 * kept for one built later.
 */
package com.renbenix.plugin.substitute.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sheet or alert of text buttons. Positions reported to the listener: the cancel button is -1,
 * then destructive items from 0, then the other items after them.
 */
public class ActionSheetDialog {

    public enum DialogStyle {
        ActionSheet, Alert
    }

    /**
     * The cancel position is kept apart from item indices, which start at 0.
     */
    public static final int CANCEL_POSITION = -1;

    /**
     * An alert with at most this many buttons lays them out in one row.
     */
    private static final int HORIZONTAL_BUTTONS_MAX = 2;

    private final String title;
    private final String msg;
    private final String cancel;
    /**
     * destructive is kept separately only to pick colours. items holds the destructive texts first
     * and the others after them, so a list index is also the reported position.
     */
    private final List<String> destructive = new ArrayList<String>();
    private final List<String> items = new ArrayList<String>();
    private final Context context;
    private final DialogStyle style;

    /**
     * Read by AlertButtonAdapter when a row is clicked.
     */
    OnItemClickListener itemClickListener;

    private boolean cancelable = true;
    private DialogInterface.OnDismissListener onDismissListener;
    private Dialog dialog;

    public ActionSheetDialog(String title, String msg, String cancel, String[] destructive, String[] others,
                             Context context, DialogStyle style, OnItemClickListener itemClickListener) {
        this.title = title;
        this.msg = msg;
        this.cancel = cancel;
        // A null array adds nothing. With destructive {"Delete"} and others {"Copy"}, items is
        // [Delete, Copy] and Copy reports position 1.
        if (destructive != null) {
            this.destructive.addAll(Arrays.asList(destructive));
            items.addAll(this.destructive);
        }
        if (others != null) {
            items.addAll(Arrays.asList(others));
        }
        this.context = context;
        // A null style falls back to Alert.
        this.style = style == null ? DialogStyle.Alert : style;
        this.itemClickListener = itemClickListener;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
        return this;
    }

    public ActionSheetDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
        return this;
    }

    public void show() {
        if (dialog == null) {
            dialog = createDialog();
        }
        // Repeated show calls reuse the one dialog and do nothing while it is already up.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        // The owner may already be gone when a late callback closes the sheet.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // Dropping the failed dialog makes the next show build a fresh one.
            dialog = null;
        }
    }

    private Dialog createDialog() {
        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(cancelable);
        // Touch-outside cancelling is set from cancelable only here, at creation.
        d.setCanceledOnTouchOutside(cancelable);
        d.setOnDismissListener(onDismissListener);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The 10 dp root padding also sets the gap between the body and the separate cancel block.
        int pad = dp(10);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackground(rounded(Color.WHITE));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (title != null) {
            TextView t = text(title, 18, Color.BLACK);
            body.addView(t);
        }
        if (msg != null) {
            TextView m = text(msg, 15, Color.DKGRAY);
            body.addView(m);
        }

        boolean alert = style == DialogStyle.Alert;
        // Cancel counts as a button: one item plus cancel makes 2, which fits one row, while two
        // items plus cancel make 3 and use the list.
        int buttonCount = items.size() + (cancel != null ? 1 : 0);
        // The sheet style always uses the list, whatever the count.
        if (alert && buttonCount <= HORIZONTAL_BUTTONS_MAX) {
            // One row: cancel first, then the items in order.
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            if (cancel != null) {
                row.addView(button(cancel, CANCEL_POSITION, Color.GRAY), weighted());
            }
            for (int i = 0; i < items.size(); i++) {
                // Row positions match list positions: item index i is reported as i, and cancel as
                // -1.
                row.addView(button(items.get(i), i, itemColor(items.get(i))), weighted());
            }
            body.addView(row);
        } else {
            ListView list = new ListView(context);
            list.setAdapter(new AlertButtonAdapter(this, items, destructive));
            body.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (cancel != null) {
                TextView c = button(cancel, CANCEL_POSITION, Color.GRAY);
                // In an alert, cancel stays inside the white body, directly under the list.
                if (alert) {
                    body.addView(c);
                } else {
                    // The sheet keeps cancel apart, below the item block.
                    c.setBackground(rounded(Color.WHITE));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = pad;
                    root.addView(c, lp);
                }
            }
        }

        d.setContentView(root);
        Window window = d.getWindow();
        if (window != null) {
            // The transparent window lets only the rounded white blocks show, with the root
            // padding around them.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            if (alert) {
                lp.gravity = Gravity.CENTER;
                // Alerts take four fifths of the screen width, computed in integers: 1080 px gives
                // 864 px.
                lp.width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
            } else {
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        return d;
    }

    private int itemColor(String item) {
        // Colour is chosen by text, so an other item with the same text as a destructive one also
        // gets the destructive colour.
        int res = destructive.contains(item) ? R.color.textColor_alert_button_destructive
                : R.color.textColor_alert_button_others;
        return context.getResources().getColor(res);
    }

    private TextView button(String label, final int position, int color) {
        TextView b = text(label, 17, color);
        b.setClickable(true);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(ActionSheetDialog.this, position);
                }
                // The listener runs before dismiss, so the dialog is still showing during
                // onItemClick.
                dismiss();
            }
        });
        return b;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        int pad = dp(12);
        t.setPadding(pad, pad, pad, pad);
        return t;
    }

    private LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(8));
        return g;
    }

    private int dp(int v) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.75 is 17.5 +
        // 0.5 = 18.
        return (int) (v * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
