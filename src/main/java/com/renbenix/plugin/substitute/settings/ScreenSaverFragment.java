/*
 * Builds the screen saver settings screen with two options, infrared or manual. The stored
 * ScreenSaver preference decides which check icon is visible, and row clicks move that mark. OK
 * writes "0" or "1" from the visible icon and navigates back; the back icon and back text leave
 * without saving.
 */
package com.renbenix.plugin.substitute.settings;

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
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class ScreenSaverFragment extends BaseFragment{
    private ImageView backIcon;
    private View rootView;
    private ImageView manualIcon,infraredIcon;
    private RelativeLayout infraredRow,manualRow;
    private TextView okButton;


    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_screen_saver, container, false);
        backIcon = (ImageView) V.f(rootView, R.id.iv_back);
        // Both back controls navigate away without writing the preference, discarding any
        // unconfirmed selection.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        ((TextView)V.f(rootView,R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        manualIcon = (ImageView) V.f(rootView, R.id.iv_manual);
        infraredIcon = (ImageView) V.f(rootView, R.id.iv_infrared);
        infraredRow = (RelativeLayout) V.f(rootView, R.id.rl_infrared);
        manualRow = (RelativeLayout) V.f(rootView, R.id.rl_manual);
        okButton = (TextView) V.f(rootView, R.id.tv_ok);
        // Only "0", which is also the default when nothing is stored, selects infrared; any other
        // saved value selects manual.
        if(PreferenceUtil.getInstance().getString("ScreenSaver", "0").equals("0")){
            manualIcon.setVisibility(ImageView.GONE);
            infraredIcon.setVisibility(ImageView.VISIBLE);
        }else{
            manualIcon.setVisibility(ImageView.VISIBLE);
            infraredIcon.setVisibility(ImageView.GONE);
        }
        // Each row click shows its own icon and hides the other, so exactly one stays visible. The
        // preference changes only on OK.
        infraredRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualIcon.setVisibility(ImageView.GONE);
                infraredIcon.setVisibility(ImageView.VISIBLE);
            }
        });
        manualRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualIcon.setVisibility(ImageView.VISIBLE);
                infraredIcon.setVisibility(ImageView.GONE);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible icon decides the stored value. One icon is always visible, so one of
                // the two writes happens before navigating back.
                if(infraredIcon.getVisibility() == ImageView.VISIBLE){
                    PreferenceUtil.getInstance().setString("ScreenSaver", "0");
                    //                0--红外 1--手动
                }else if(manualIcon.getVisibility() == ImageView.VISIBLE){
                    PreferenceUtil.getInstance().setString("ScreenSaver", "1");
                }
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        return rootView;
    }

    @Override
    public String getRealName() {
        return "ScreenSetup";
    }
}
