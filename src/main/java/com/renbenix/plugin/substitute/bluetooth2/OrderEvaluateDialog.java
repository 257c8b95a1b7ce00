/*
 * Builds a rounded white dialog with a title over a row of three equal-width rating buttons, one
 * per LEVEL_NAMES entry. A tap closes the dialog, then calls C2SMethod.evaluateOrder with the
 * order id as a string and the chosen level. Back press closes it without rating.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;

/**
 * Lets the customer rate a finished order: good (1), neutral (2) or bad (3), the levels that
 * WorkOrderInfoFragment shows. The choice is sent with C2SMethod.evaluateOrder, which reloads the
 * order list when the server accepts it.
 */
public class OrderEvaluateDialog extends Dialog {

    /**
     * Order matters: the entry at index i is sent as level i + 1.
     */
    private static final String[] LEVEL_NAMES = {"好评", "中评", "差评"};

    public OrderEvaluateDialog(Activity activity, final OrderBasicInfoWeb order) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * density);
        root.setBackground(bg);

        TextView title = new TextView(activity);
        title.setText("服务评价");
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title);

        LinearLayout levels = new LinearLayout(activity);
        levels.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            // Each iteration copies the level into its own final, so every listener keeps its own
            // value; e.g. the third button sends 3.
            final int level = i + 1;
            TextView b = new TextView(activity);
            b.setText(LEVEL_NAMES[i]);
            b.setTextSize(17);
            b.setTextColor(Color.rgb(0x33, 0x99, 0xff));
            b.setGravity(Gravity.CENTER);
            b.setPadding(pad, pad, pad, pad);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the request, so the dialog is gone whatever the server
                    // answers and a second tap cannot send again.
                    dismiss();
                    // The order's id is read at click time, not when the dialog is built.
                    C2SMethod.evaluateOrder(String.valueOf(order.getId()), level);
                }
            });
            levels.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(levels);
        // Panel width is four fifths of the screen width, as in ConfirmDialogBase.
        setContentView(root, new ViewGroup.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
