/*
 * Keeps one static progress dialog for the whole plug-in, attached to FragmentSwitcher's current
 * activity. show always dismisses any earlier dialog first, so at most one is open. The alias
 * methods all forward to show or dismiss.
 */
package com.renbenix.plugin.substitute.helper;

import android.app.Activity;
import android.app.ProgressDialog;

import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;

/**
 * 全局加载框:show 显示,dismiss 关闭
 */
public class LoadingHelper {

    private static ProgressDialog dialog;

    public static void show(String msg) {
        dismiss();
        Activity owner = FragmentSwitcher.getInstance().getOwner();
        // With no live activity no dialog is created, and a later dismiss does nothing.
        if (owner == null || owner.isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(owner);
        dialog.setMessage(msg);
        // The back key cannot cancel it, so it closes only through dismiss.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // 所属 Activity 已销毁
            }
            // Cleared even when dismiss throws, so a dead dialog is not kept.
            dialog = null;
        }
    }

    public static void showLoading(String msg) {
        show(msg);
    }

    public static void hide() {
        dismiss();
    }

    public static void hideLoading() {
        dismiss();
    }

    public static void dismissLoading() {
        dismiss();
    }
}
