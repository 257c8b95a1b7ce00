/*
 * Builds the settings screen for choosing how the screen is brightened: infrared, manual or
 * always. Feature checks through QMCoreApi.judgeFunction decide which option rows appear, and the
 * stored BrightscreenWay preference picks the starting choice. The current choice is held only as
 * which of three check icons is visible. Row clicks move that mark, and the OK button reads it
 * back, writes BrightscreenWay and navigates back. The back icon and the back text both leave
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
import com.obtenix.qmsdk.QMCoreApi;

public class BrightScreenFragment extends BaseFragment{
    private ImageView backIcon;
    private View rootView,alwaysDivider,infraredDivider;
    /**
     * After initView, exactly one of these icons is visible. Its visibility is the only record of
     * the selection until OK is pressed.
     */
    private ImageView manualIcon,infraredIcon,alwaysIcon;
    private RelativeLayout infraredRow,manualRow,alwaysRow;
    private TextView okButton;


    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_srceen_set, container, false);
        backIcon = (ImageView) V.f(rootView, R.id.iv_back);
        // The back actions navigate away without writing any preference, so an unconfirmed row
        // selection is discarded.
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
        alwaysIcon = (ImageView) V.f(rootView, R.id.iv_always);
        alwaysRow = (RelativeLayout) V.f(rootView, R.id.rl_always);
        alwaysDivider = V.f(rootView, R.id.line1);
        infraredDivider = V.f(rootView, R.id.line2);
        okButton = (TextView) V.f(rootView, R.id.tv_ok);

        // Each optional row is shown or removed together with its divider, so a hidden option
        // leaves no stray separator. GONE also releases the row's layout space.
        if(QMCoreApi.judgeFunction("alwaysbrightscreen")){
            alwaysRow.setVisibility(View.VISIBLE);
            alwaysDivider.setVisibility(View.VISIBLE);
        }else{
            alwaysRow.setVisibility(View.GONE);
            alwaysDivider.setVisibility(View.GONE);
        }

        if(QMCoreApi.judgeFunction("infraredbrightscreen")){
            infraredRow.setVisibility(View.VISIBLE);
            infraredDivider.setVisibility(View.VISIBLE);
        }else{
            infraredRow.setVisibility(View.GONE);
            infraredDivider.setVisibility(View.GONE);
        }

        // The default passed to getString is used only when no BrightscreenWay has been saved; a
        // stored value always wins. With noble "1" and usbconneted not "1", the default is manual
        // ("1"). Otherwise the default is always ("2") when only the always feature is enabled,
        // and infrared ("0") in every other case. Example: noble "0", alwaysbrightscreen on,
        // infraredbrightscreen off and nothing stored gives "2".
        String way = "";
        if(PreferenceUtil.getInstance().getString("noble", "0").equals("1")) {
            if(!PreferenceUtil.getInstance().getString("usbconneted", "0").equals("1")){
                way = PreferenceUtil.getInstance().getString("BrightscreenWay", "1");
            }else{
                if (QMCoreApi.judgeFunction("alwaysbrightscreen") && !QMCoreApi.judgeFunction("infraredbrightscreen")) {
                    way = PreferenceUtil.getInstance().getString("BrightscreenWay", "2");
                } else {
                    way = PreferenceUtil.getInstance().getString("BrightscreenWay", "0");
                }
            }
        }else {
            if (QMCoreApi.judgeFunction("alwaysbrightscreen") && !QMCoreApi.judgeFunction("infraredbrightscreen")) {
                way = PreferenceUtil.getInstance().getString("BrightscreenWay", "2");
            } else {
                way = PreferenceUtil.getInstance().getString("BrightscreenWay", "0");
            }
        }

        // Any value other than "0" or "1", including "2", falls through to the last branch and
        // checks the always icon.
        if(way.equals("0")){
            manualIcon.setVisibility(ImageView.GONE);
            infraredIcon.setVisibility(ImageView.VISIBLE);
            alwaysIcon.setVisibility(ImageView.GONE);
        }else if(way.equals("1")){
            manualIcon.setVisibility(ImageView.VISIBLE);
            infraredIcon.setVisibility(ImageView.GONE);
            alwaysIcon.setVisibility(ImageView.GONE);
        }else{
            manualIcon.setVisibility(ImageView.GONE);
            infraredIcon.setVisibility(ImageView.GONE);
            alwaysIcon.setVisibility(ImageView.VISIBLE);
        }
        // Row clicks only move the check mark between the three icons; nothing is persisted until
        // OK.
        infraredRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualIcon.setVisibility(ImageView.GONE);
                infraredIcon.setVisibility(ImageView.VISIBLE);
                alwaysIcon.setVisibility(ImageView.GONE);
            }
        });

        manualRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualIcon.setVisibility(ImageView.VISIBLE);
                infraredIcon.setVisibility(ImageView.GONE);
                alwaysIcon.setVisibility(ImageView.GONE);
            }
        });

        alwaysRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualIcon.setVisibility(ImageView.GONE);
                infraredIcon.setVisibility(ImageView.GONE);
                alwaysIcon.setVisibility(ImageView.VISIBLE);
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order infrared, manual, always. Only one icon is visible, so
                // exactly one branch writes before the screen navigates back.
                if(infraredIcon.getVisibility() == ImageView.VISIBLE){
                    PreferenceUtil.getInstance().setString("BrightscreenWay", "0");
                    //                0--红外 1--手动
                }else if(manualIcon.getVisibility() == ImageView.VISIBLE){
                    PreferenceUtil.getInstance().setString("BrightscreenWay", "1");
                }else if(alwaysIcon.getVisibility() == ImageView.VISIBLE){
                    PreferenceUtil.getInstance().setString("BrightscreenWay", "2");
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
