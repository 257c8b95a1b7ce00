/*
 * Fixed-message confirmation dialog whose two buttons forward to an optional OnConfirmListener.
 * Once a listener is set, neither button closes the dialog, so the listener must call dismiss in
 * both callbacks.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.content.Context;
import android.view.View;

/**
 * Asks the user to confirm an order step. Both buttons only report to the listener, which closes
 * the dialog itself; without a listener either button just closes it.
 */
public class ConfirmDialog extends ConfirmDialogBase {

    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Null until set; it may be set or replaced after show, since each click reads it again.
     */
    private OnConfirmListener onConfirmListener;

    public ConfirmDialog(Context context) {
        super(context, "确定要提交吗？");
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    void onCancelClick(View v) {
        if (onConfirmListener != null) {
            onConfirmListener.onCancel();
        } else {
            dismiss();
        }
    }

    @Override
    void onConfirmClick(View v) {
        if (onConfirmListener != null) {
            onConfirmListener.onConfirm();
        } else {
            dismiss();
        }
    }
}
