/*
 * Lets the user pick one of four video quality levels and keeps the choice in the "vedioModel"
 * preference. initView finds the views, wires the click listener, and then restores the marker
 * from the stored value. Each row click updates the in-memory value, shows only that row's check
 * icon, and writes the preference at once, so there is no separate confirm step. Exactly one of
 * the four icons is visible after any of these paths.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

/**
 * Desc:
 * 省流量
 */

public class SaveFlowFragment extends BaseFragment {
    private View rootView;
    private String videoModel;
    private RelativeLayout restoreModel, highLayout, standardLayout, fluencyLayout;
    private ImageView hd1080Icon, highIcon, standardIcon, fluencyIcon, backIcon;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_save_flow, container, false);
        findViews();
        restoreSelection();

        return rootView;
    }

    /**
     * 查找控件
     */
    private void findViews() {
        restoreModel = (RelativeLayout) rootView.findViewById(R.id.rl_vedio_1080);
        highLayout = (RelativeLayout) rootView.findViewById(R.id.rl_vedio_high);
        standardLayout = (RelativeLayout) rootView.findViewById(R.id.rl_vedio_standard);
        fluencyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_vedio_fluency);

        hd1080Icon = (ImageView) rootView.findViewById(R.id.iv_vedio_1080);
        highIcon = (ImageView) rootView.findViewById(R.id.iv_vedio_high);
        standardIcon = (ImageView) rootView.findViewById(R.id.iv_vedio_standard);
        fluencyIcon = (ImageView) rootView.findViewById(R.id.iv_vedio_fluency);
        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);

        restoreModel.setOnClickListener(clickListener);
        highLayout.setOnClickListener(clickListener);
        standardLayout.setOnClickListener(clickListener);
        fluencyLayout.setOnClickListener(clickListener);
        backIcon.setOnClickListener(clickListener);

        // Both the text back control and the back icon lead to the same "back" navigation.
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
     * 恢复选择
     */
    private void restoreSelection() {
        // A missing preference defaults to "1", which selects the fluency row.
        videoModel = PreferenceUtil.getInstance().getString("vedioModel", "1");

        // The stored values map to rows as follows: "6" to the 1080 row, "4" to high, "2" to
        // standard, and "1" to fluency.
        if ("6".equals(videoModel)) {

            hd1080Icon.setVisibility(View.VISIBLE);
            highIcon.setVisibility(View.GONE);
            standardIcon.setVisibility(View.GONE);
            fluencyIcon.setVisibility(View.GONE);
        } else if ("4".equals(videoModel)) {

            hd1080Icon.setVisibility(View.GONE);
            highIcon.setVisibility(View.VISIBLE);
            standardIcon.setVisibility(View.GONE);
            fluencyIcon.setVisibility(View.GONE);
        } else if ("2".equals(videoModel)) {

            hd1080Icon.setVisibility(View.GONE);
            highIcon.setVisibility(View.GONE);
            standardIcon.setVisibility(View.VISIBLE);
            fluencyIcon.setVisibility(View.GONE);
        } else if ("1".equals(videoModel)) {

            hd1080Icon.setVisibility(View.GONE);
            highIcon.setVisibility(View.GONE);
            standardIcon.setVisibility(View.GONE);
            fluencyIcon.setVisibility(View.VISIBLE);
        } else {
            // An unknown stored value shows the standard row and sets videoModel to "2" in memory
            // only. The preference keeps its old value until a row is clicked.
            videoModel = "2";

            hd1080Icon.setVisibility(View.GONE);
            highIcon.setVisibility(View.GONE);
            standardIcon.setVisibility(View.VISIBLE);
            fluencyIcon.setVisibility(View.GONE);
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
                case R.id.rl_vedio_1080:
                    videoModel = "6";
                    hd1080Icon.setVisibility(View.VISIBLE);
                    highIcon.setVisibility(View.GONE);
                    standardIcon.setVisibility(View.GONE);
                    fluencyIcon.setVisibility(View.GONE);
                    // The choice is saved right after the icons change, so leaving the screen
                    // keeps it without any confirm.
                    PreferenceUtil.getInstance().setString("vedioModel", videoModel);
                    break;
                case R.id.rl_vedio_high:
                    videoModel = "4";
                    hd1080Icon.setVisibility(View.GONE);
                    highIcon.setVisibility(View.VISIBLE);
                    standardIcon.setVisibility(View.GONE);
                    fluencyIcon.setVisibility(View.GONE);
                    PreferenceUtil.getInstance().setString("vedioModel", videoModel);
                    break;
                case R.id.rl_vedio_standard:
                    videoModel = "2";
                    hd1080Icon.setVisibility(View.GONE);
                    highIcon.setVisibility(View.GONE);
                    standardIcon.setVisibility(View.VISIBLE);
                    fluencyIcon.setVisibility(View.GONE);
                    PreferenceUtil.getInstance().setString("vedioModel", videoModel);
                    break;
                case R.id.rl_vedio_fluency:
                    videoModel = "1";
                    hd1080Icon.setVisibility(View.GONE);
                    highIcon.setVisibility(View.GONE);
                    standardIcon.setVisibility(View.GONE);
                    fluencyIcon.setVisibility(View.VISIBLE);
                    PreferenceUtil.getInstance().setString("vedioModel", videoModel);
                    break;
            }
        }
    };

    @Override
    public String getRealName() {
        return "SaveFlow";
    }
}
