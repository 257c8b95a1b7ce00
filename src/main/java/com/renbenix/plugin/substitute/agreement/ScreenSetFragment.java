/*
 * Lets the user choose portrait or landscape layout, stored in the "screenOrientation" preference.
 * Tapping a row only changes the in-memory choice and its check icon. The OK button opens an
 * action sheet, and confirming there compares the choice with the stored value. A different choice
 * is saved and the host app is restarted. Otherwise the sheet closes and the screen falls back to
 * the stored value.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

/**
 * Desc:
 * 屏幕相关
 */

public class ScreenSetFragment extends BaseFragment {
    private View rootView;
    /**
     * Holds the pending choice, "portrait" or "landscape". It can differ from the preference until
     * the dialog is confirmed.
     */
    private String orientation;
    private ImageView portraitIcon, landscapeIcon, backIcon;
    private TextView okView;
    private RelativeLayout portraitLayout, landscapeLayout;
    private ActionSheetDialog dialog;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_screen_set, container, false);
        bindViews();
        restoreOrientation();

        return rootView;
    }

    /**
     * 绑定控件及注册监听器
     */
    private void bindViews() {
        portraitLayout = (RelativeLayout) rootView.findViewById(R.id.rl_screen_portrait);
        landscapeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_screen_landscape);
        portraitIcon = (ImageView) rootView.findViewById(R.id.iv_screen_portrait);
        landscapeIcon = (ImageView) rootView.findViewById(R.id.iv_screen_landscape);
        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        okView = (TextView) rootView.findViewById(R.id.tv_ok);

        portraitLayout.setOnClickListener(clickListener);
        landscapeLayout.setOnClickListener(clickListener);
        backIcon.setOnClickListener(clickListener);
        okView.setOnClickListener(clickListener);

        TextView f = V.f(rootView, R.id.tv_back);
        f.setVisibility(View.VISIBLE);
        f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
    }

    /**
     * 恢复屏幕方向
     */
    private void restoreOrientation() {
        // Any stored value other than "landscape", including a missing one, shows portrait.
        orientation = PreferenceUtil.getInstance().getString("screenOrientation", "portrait");

        if ("landscape".equals(orientation)) {
            portraitIcon.setVisibility(View.GONE);
            landscapeIcon.setVisibility(View.VISIBLE);
        } else {
            portraitIcon.setVisibility(View.VISIBLE);
            landscapeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 按钮监听器
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    FragmentSwitcher.getInstance().chgFragment("back");
                    break;
                case R.id.rl_screen_portrait:
                    // Nothing is written here; the preference changes only through the confirm
                    // path in itemListener.
                    orientation = "portrait";
                    portraitIcon.setVisibility(View.VISIBLE);
                    landscapeIcon.setVisibility(View.GONE);
                    break;
                case R.id.rl_screen_landscape:
                    orientation = "landscape";
                    portraitIcon.setVisibility(View.GONE);
                    landscapeIcon.setVisibility(View.VISIBLE);
                    break;
                case R.id.tv_ok:
                    // The sheet has a title, a cancel label and a single confirm item, so the
                    // confirm item arrives in itemListener as index 0.
                    dialog = new ActionSheetDialog(StringResolver.getString(R.string.restart_app),
                            null,
                            StringResolver.getString(R.string.cancel_),
                            new String[]{StringResolver.getString(R.string.ensure)},
                            null,
                            getOwner(),
                            ActionSheetDialog.DialogStyle.ActionSheet,
                            itemListener);

                    if (dialog != null) {
                        dialog.show();
                    }

                    break;
            }
        }
    };

    /**
     * 监听器
     */
    OnItemClickListener itemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object sender, int which) {
            // Index 0 is the single confirm item; any other value skips straight to closing and
            // resetting.
            if (which == 0) {
                String old = PreferenceUtil.getInstance().getString("screenOrientation", "portrait");

                // Only a real change is saved. For example, with portrait stored and landscape
                // picked, landscape is written and the app restarts. Picking portrait again
                // instead shows the "not changed" toast.
                if (!orientation.equals(old)) {
                    PreferenceUtil.getInstance().setString("screenOrientation", orientation);
                    HostInterfaceManager.getHostApplicationItf().restart(true);
                    // The return skips the dismiss and reset below, since the host is restarting.
                    return;
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string
                            .screen_status_no_changed));
                }
            }

            dialog.dismiss();
            // The in-memory choice is reloaded from the preference, which drops any unsaved row
            // tap. For example, a landscape tap followed by cancel puts the portrait icon back.
            orientation = PreferenceUtil.getInstance().getString("screenOrientation", "portrait");

            if ("landscape".equals(orientation)) {
                portraitIcon.setVisibility(View.GONE);
                landscapeIcon.setVisibility(View.VISIBLE);
            } else {
                portraitIcon.setVisibility(View.VISIBLE);
                landscapeIcon.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getRealName() {
        return "ScreenSet";
    }
}
