/*
 * Builds a profile and settings menu: a header with the current user's avatar, name and phone
 * number, and rows that each open another fragment through FragmentSwitcher. Which rows appear
 * depends on the current host user and on CommonUtils.judgeFunction("recharge"), and this is
 * decided once in initView. onShow refreshes the name and avatar each time the screen reappears.
 * The task dialog field, when set, is dismissed by stopTask or when the view is destroyed.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.CommentFragment;
import com.renbenix.plugin.substitute.agreement.MyInfoFragment;
import com.renbenix.plugin.substitute.agreement.MyOrderFragment;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

public class MasterSettingFragment2 extends BaseFragment {

    ImageView avatarView;
    TextView nameView;
    TextView telView;
    RelativeLayout aboutLayout;
    RelativeLayout settingLayout;
    RelativeLayout orderLayout;
    RelativeLayout commentLayout;
    /**
     * Optional action sheet. stopTask and onDestroyView dismiss it only when it is non-null and
     * currently showing.
     */
    protected ActionSheetDialog task;

    View orderLine1;
    View orderLine2;
    View scanLine1,scanLine2;
    View rechargeLine;
    RelativeLayout scanLayout;
    LinearLayout infoLayout;
    RelativeLayout rechargeLayout;

    @Override
    protected View initView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_master_setting2, container, false);

        infoLayout = (LinearLayout) V.f(res,R.id.ll_info);
        infoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MyInfoFragment.class.getName());
            }
        });

        avatarView = (ImageView) V.f(res, R.id.civ_mastersetting_myphoto);
        // 加载头像
        AvatarLoader.loadAvatar(avatarView, HostInterfaceManager.getHostApplicationItf().get_me());

        nameView = (TextView) V.f(res, R.id.tv_mastersetting_myname);
        // A null host or null user leaves the name unset here.
        if (HostInterfaceManager.getHostApplicationItf() != null &&
                HostInterfaceManager.getHostApplicationItf().get_me() != null) {
            nameView.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
        }

        // This runs after the block above, so a null host, a null user or a null user name all end
        // with the not_named text; otherwise the name set above stays.
        if (HostInterfaceManager.getHostApplicationItf() == null
                || HostInterfaceManager.getHostApplicationItf().get_me() == null
                || HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() == null) {
            nameView.setText(StringResolver.getString(R.string.not_named));
        }

        telView = (TextView) V.f(res, R.id.tv_mastersetting_myphonenum);
        // A null host or user throws here. The exception is printed and the phone view keeps its
        // inflated text.
        try {
            telView.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        orderLayout = (RelativeLayout) V.f(res, R.id.rl_mastersetting_order);
        orderLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentSwitcher.getInstance().chgFragment(MyOrderFragment.class.getName());
            }
        });
        orderLine1 = V.f(res, R.id.line_order_1);
        orderLine2 = V.f(res, R.id.line_order_2);
        // The order row and both its divider lines show only when a user exists and its
        // service_provider_flag is not 1; a null user hides all three.
        if(HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() != 1){
            orderLine1.setVisibility(View.VISIBLE);
            orderLine2.setVisibility(View.VISIBLE);
            orderLayout.setVisibility(View.VISIBLE);
        } else {
            orderLine1.setVisibility(View.GONE);
            orderLine2.setVisibility(View.GONE);
            orderLayout.setVisibility(View.GONE);
        }

        commentLayout = (RelativeLayout) V.f(res, R.id.rl_master_setting_comment);
        commentLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentSwitcher.getInstance().chgFragment(CommentFragment.class.getName());
            }
        });
        settingLayout = (RelativeLayout) V.f(res, R.id.rl_master_setting);
        settingLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentSwitcher.getInstance().chgFragment(AccountSettingFragment.class.getName());
            }
        });

        aboutLayout = (RelativeLayout) V.f(res, R.id.tv_mastersetting_aboutus);
        aboutLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentSwitcher.getInstance().chgFragment(AboutFragment.class.getName());
            }
        });

        scanLayout = (RelativeLayout) V.f(res,R.id.rl_mastersetting_saoma);
        scanLine1 = V.f(res, R.id.line_order_3);
        scanLine2 = V.f(res,R.id.line_order_4);
        // The scan row and its two dividers show only for a non-null user whose category is 4.
        // Otherwise they are GONE, though the click listener below is still attached.
        if(HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 4) {
            scanLayout.setVisibility(View.VISIBLE);
            scanLine1.setVisibility(View.VISIBLE);
            scanLine2.setVisibility(View.VISIBLE);
        }
        else {
            scanLayout.setVisibility(View.GONE);
            scanLine1.setVisibility(View.GONE);
            scanLine2.setVisibility(View.GONE);
        }
        scanLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(ScanCodeFragment.class.getName());
            }
        });

        rechargeLine = V.f(res,R.id.line_order_5);
        rechargeLayout = (RelativeLayout) V.f(res,R.id.rl_mastersetting_cz);
        // Recharge visibility depends only on the function switch, not on the current user.
        if(CommonUtils.judgeFunction("recharge")){
            rechargeLine.setVisibility(View.VISIBLE);
            rechargeLayout.setVisibility(View.VISIBLE);
        } else {
            rechargeLine.setVisibility(View.GONE);
            rechargeLayout.setVisibility(View.GONE);
        }

        rechargeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(RechargeFragment.class.getName());
            }
        });
        return res;
    }

    public void stopTask() {
        if (task != null) {
            if (task.isShowing()) {
                task.dismiss();
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        try {
            // Appending "" turns a null name into the text "null", which the check below then
            // replaces with not_named.
            nameView.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() + "");

            if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() == null) {
                nameView.setText(StringResolver.getString(R.string.not_named));
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        // The avatar reload sits outside the try, so it still runs when the name update fails.
        AvatarLoader.loadAvatar(avatarView, HostInterfaceManager.getHostApplicationItf().get_me());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Performs the same dismissal as stopTask, when the view is torn down.
        if (task != null) {
            if (task.isShowing()) {
                task.dismiss();
            }
        }

    }

    @Override
    public String getRealName() {
        return "MasterSetting2";
    }
}
