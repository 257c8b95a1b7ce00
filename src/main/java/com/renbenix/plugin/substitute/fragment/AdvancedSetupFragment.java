/*
 * Shows the advanced settings page: a row that opens the quality settings screen and a switch for
 * the external speaker. The switch starts from the boolean preference SpeakerphoneOn, which
 * defaults to off, and each toggle writes the new value back to that preference. The back icon and
 * the back text both return to the previous fragment.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.SwitchView;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

//高级设置页面
public class AdvancedSetupFragment extends BaseFragment {

    private View rootView;

    private RelativeLayout masterSettingButton; // /主要品质设置选项UI

    private ImageView backButton; // 返回按钮UI

    private SwitchView speakerSwitch; // 外置喇叭是否启用设置選項UI


    @Override
    public String getRealName() {
        return "AdvancedSetup";
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gaojishezhi, container,
                false);
        masterSettingButton = (RelativeLayout) V.f(rootView,
                R.id.rl_master_setting_thzl);
        speakerSwitch = (SwitchView) V.f(rootView, R.id.sv_using_external);
        backButton = (ImageView) V.f(rootView, R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(
                        "back");
            }
        });

        masterSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the quality settings fragment, which the switcher identifies by its class
                // name.
                FragmentSwitcher.getInstance().chgFragment(
                        QualitySettingFragment.class.getName());
            }

        });


        // The stored value is read once, when the view is built; later changes made elsewhere are
        // not re-read while this view exists.
        if (PreferenceUtil.getInstance().getBoolean("SpeakerphoneOn", false)) {
            speakerSwitch.setState(true);
        } else {
            speakerSwitch.setState(false);
        }

        // Each callback sets the switch and stores the same value, so the visible state and the
        // preference match after every toggle.
        speakerSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                speakerSwitch.setState(true);
                PreferenceUtil.getInstance().setBoolean("SpeakerphoneOn", true);
            }

            @Override
            public void toggleToOff() {
                speakerSwitch.setState(false);
                PreferenceUtil.getInstance().setBoolean("SpeakerphoneOn", false);
            }
        });

        TextView tvBack = (TextView) V.f(rootView, R.id.tv_back);
        // The back text is made visible explicitly, giving a second back control beside the icon.
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(
                        "back");
            }
        });
        return rootView;
    }

}
