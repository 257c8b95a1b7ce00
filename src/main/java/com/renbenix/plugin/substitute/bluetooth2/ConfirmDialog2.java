/*
 * Confirmation dialog with a caller-supplied message, where cancel always dismisses and confirm
 * passes the clicked view to the listener instead of dismissing.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.content.Context;
import android.view.View;

/**
 * Shows a question with cancel and confirm. Cancel closes the dialog; confirm is handed to the
 * click listener, which closes the dialog when its work is done.
 */
public class ConfirmDialog2 extends ConfirmDialogBase {

    private View.OnClickListener onConfirmClickListener;

    public ConfirmDialog2(Context context, String msg) {
        super(context, msg);
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        this.onConfirmClickListener = listener;
    }

    @Override
    void onCancelClick(View v) {
        dismiss();
    }

    @Override
    void onConfirmClick(View v) {
        // Without a listener, confirm acts like cancel and just closes the dialog.
        if (onConfirmClickListener != null) {
            onConfirmClickListener.onClick(v);
        } else {
            dismiss();
        }
    }
}
