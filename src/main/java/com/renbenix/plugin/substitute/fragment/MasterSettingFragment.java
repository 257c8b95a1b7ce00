/*
 * Shows the account settings screen for the current user. initView inflates the layout and fills
 * the name, avatar, phone number and screen-orientation label from the host's current user and
 * from preferences. It wires each row to a FragmentSwitcher target, and web rows pass a Bundle
 * with "webUrl" and "webTitle" to WebFragment. Rows are shown or hidden by
 * CommonUtils.judgeFunction feature checks, and the order row also depends on the user's category
 * and bind type. The exit row opens an action sheet whose listener either logs out and switches to
 * LoginFragment, or exits the host. An update check started from the screen reports progress
 * through updateHandler, and onShow refreshes the name and avatar each time the screen is shown.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.InitPluginService;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.OnlyClickListener;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.agreement.AboutusFragment;
import com.renbenix.plugin.substitute.agreement.BaseEditFragment;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.CommentFragment;
import com.renbenix.plugin.substitute.agreement.MyInfoFragment;
import com.renbenix.plugin.substitute.agreement.MyOrderFragment;
import com.renbenix.plugin.substitute.agreement.SaveFlowFragment;
import com.renbenix.plugin.substitute.agreement.ScreenSetFragment;
import com.renbenix.plugin.substitute.agreement.WebFragment;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.AvatarPicker;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class MasterSettingFragment extends BaseFragment{

    /**
     * Builds the whole screen in one pass. actionSheet is only created near the end, after every
     * click listener has been attached.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_master_setting, container, false);

        //有serviceapp功能时不显示服务授权
        serviceNoNeedLayout = (LinearLayout) V.f(view, R.id.service_no_need);
        // The service row is hidden when "serviceapp" is enabled. Both branches set visibility
        // explicitly, so the layout's default never decides the result.
        if(CommonUtils.judgeFunction("serviceapp")){
            serviceNoNeedLayout.setVisibility(View.GONE);
        }else{
            serviceNoNeedLayout.setVisibility(View.VISIBLE);
        }

        ImageView backBtn = (ImageView) view.findViewById(R.id.iv_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string "back" is given to FragmentSwitcher in place of a class name, as the
                // other back buttons here do.
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        myPhoto = (CircleImageView) view.findViewById(R.id.civ_mastersetting_myphoto);
        AvatarLoader.loadAvatar(myPhoto, HostInterfaceManager.getHostApplicationItf().get_me());
        myPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new AvatarPicker and keeps it in photoPicker, so
                // dismissDialogs and onActivityResult reach the most recent one.
                photoPicker = new AvatarPicker(getOwner(), myPhoto);
                photoPicker.showPhotoChooser();
            }
        });

        //捐赠
        RelativeLayout donationLayout = (RelativeLayout) view.findViewById(R.id.rl_mastersetting_donation);
        donationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(DonationFragment.class.getName());
            }
        });

        // The donation row is visible only when the "donation" feature is on.
        if(CommonUtils.judgeFunction("donation")){
            donationLayout.setVisibility(View.VISIBLE);
        }else{
            donationLayout.setVisibility(View.GONE);
        }

        myName = (TextView) view.findViewById(R.id.tv_mastersetting_myname);
        // The name is set only when both the host interface and the current user are non-null;
        // otherwise the inflated text stays.
        if(HostInterfaceManager.getHostApplicationItf()!=null && HostInterfaceManager.getHostApplicationItf().get_me() != null){
            myName.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
        }

        //昵称为空时设为"未设置"
        if(HostInterfaceManager.getHostApplicationItf().get_me() != null
                && HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() == null){
            myName.setText(StringResolver.getString(R.string.not_named));
        }

        myName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(BaseEditFragment.class.getName());
            }
        });

        TextView myPhoneNum = (TextView) view.findViewById(R.id.tv_mastersetting_myphonenum);
        // A null current user, or any other failure reading the phone number, only prints a stack
        // trace and leaves the text view as inflated.
        try{
            myPhoneNum.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
        }catch (Exception e){
            e.printStackTrace();
        }

        //相册
        RelativeLayout myAlbum = (RelativeLayout) view.findViewById(R.id.rl_mastersetting_album);
        myAlbum.setOnClickListener(new OnlyClickListener() {
            @Override
            protected void onlyClick(View v) {
                // AlbumFragment is opened with isNewPhoto set to false.
                Bundle data = new Bundle();
                data.putBoolean("isNewPhoto",false);
                FragmentSwitcher.getInstance().chgFragment(AlbumFragment.class.getName(), data);
            }
        });

        //屏幕方向
        RelativeLayout screenSet = (RelativeLayout) view.findViewById(R.id.rl_subsetting_screen);
        screenSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(ScreenSetFragment.class.getName());
            }
        });

        TextView tvScreenOp = (TextView) view.findViewById(R.id.tv_subsetting_screen);
        // Reads "screenOrientation" with "portrait" as the default. Only the exact value
        // "landscape" shows the horizontal label; any other stored value, including an unknown
        // one, shows vertical.
        String screenOp = PreferenceUtil.getInstance().getString("screenOrientation","portrait");
        if("landscape".equals(screenOp)){
            tvScreenOp.setText(StringResolver.getString(R.string.horizontal));
        }else{
            tvScreenOp.setText(StringResolver.getString(R.string.vertical));
        }

        //个人信息
        RelativeLayout myInfo = (RelativeLayout) view.findViewById(R.id.rl_mastersetting_myinfo);
        myInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MyInfoFragment.class.getName());
            }
        });

        // The current user is read once here for the order-row check and may be null.
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();

        //我的订单
        RelativeLayout orderLayout = (RelativeLayout) view.findViewById(R.id.rl_mastersetting_order);
        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MyOrderFragment.class.getName());
            }
        });

        // The line_s divider is always given the same visibility as the order row.
        final View lineView = view.findViewById(R.id.line_s);

        // The order row shows only when the user exists, has category 0 or 1, has bind type 1, and
        // "noshop" is off. Category 2 hides it. Category 1 with bind type 1 still hides it when
        // "noshop" is on. With no user, neither view is touched and the layout defaults remain.
        if(me != null){
            if((me.getUser_category() == 1 || me.getUser_category() == 0)
                    && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type()==1){
                if (!CommonUtils.judgeFunction("noshop")) {
                    lineView.setVisibility(View.VISIBLE);
                    orderLayout.setVisibility(View.VISIBLE);
                } else {
                    lineView.setVisibility(View.GONE);
                    orderLayout.setVisibility(View.GONE);
                }

            }else{
                lineView.setVisibility(View.GONE);
                orderLayout.setVisibility(View.GONE);
            }
        }




        //节省流量
        RelativeLayout savefLayout = (RelativeLayout) view.findViewById(R.id.rl_mastersetting_saveflow);
        savefLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(SaveFlowFragment.class.getName());
            }
        });

        //退出
        TextView exit = (TextView) view.findViewById(R.id.tv_master_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // actionSheet is assigned at the end of initView; the null check makes a tap
                // before that a no-op.
                if (actionSheet != null) {
                    actionSheet.show();
                }
            }
        });

        //给个好评给个赞
        RelativeLayout praiseLayout = (RelativeLayout) view.findViewById(R.id.rl_master_setting_comment);
        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(CommentFragment.class.getName());
            }
        });

        //我的邀请码
        RelativeLayout invitecodeLayout = (RelativeLayout) view.findViewById(R.id.rl_mastersetting_invitecode);
        invitecodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MasterInviteCodeFragment.class.getName());
            }
        });

        //关于我们
        RelativeLayout tvAboutus = (RelativeLayout) view.findViewById(R.id.tv_mastersetting_aboutus);
        tvAboutus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(AboutusFragment.class.getName());

            }
        });

        //检查shell更新
        RelativeLayout checkupdate = (RelativeLayout) view.findViewById(R.id.rl_master_setting_checkupdate);
        checkupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shell检查更新
                updateProgress = null;
                // The host runs the update check and reports back by posting messages to
                // updateHandler.
                HostInterfaceManager.getHostApplicationItf().hostMethod("check_main_update",null,updateHandler);
            }
        });

        //硬件商店
        RelativeLayout shop = (RelativeLayout) view.findViewById(R.id.rl_mastersetting_shop);
        shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                // The URL comes from Fragment.getString and the title from StringResolver. All
                // four web rows use the same "webUrl"/"webTitle" keys.
                data.putString("webUrl", getString(R.string.str_url_buy));
                data.putString("webTitle", StringResolver.getString(R.string.hardware_store));
                FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(),data);
            }
        });

        //常见问题
        RelativeLayout help = (RelativeLayout) view.findViewById(R.id.tv_mastersetting_help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("webUrl", getString(R.string.str_url_que));
                data.putString("webTitle", StringResolver.getString(R.string.common_question));
                FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(),data);
            }
        });

        //新版本介绍
        RelativeLayout newVersion = (RelativeLayout) view.findViewById(R.id.rl_master_setting_versiondescribe);
        newVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("webUrl", getString(R.string.str_url_ver));
                data.putString("webTitle", StringResolver.getString(R.string.new_version_info));
                FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(),data);
            }
        });

        // 高级设置
        RelativeLayout advancedSetup = (RelativeLayout) view.findViewById(R.id.rl_master_setting_advanced_setup);
        advancedSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(AdvancedSetupFragment.class.getName());
            }
        });

        //功能说明
        RelativeLayout intro = (RelativeLayout) view.findViewById(R.id.tv_mastersetting_intro);
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("webUrl", getString(R.string.str_url_fun));
                data.putString("webTitle", StringResolver.getString(R.string.function_information));
                FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(),data);
            }
        });



        LinearLayout lydianmingjieshuo = (LinearLayout) view.findViewById(R.id.ll_explain_1);

        //显示说明
        if(CommonUtils.judgeFunction("noexplain")){
            lydianmingjieshuo.setVisibility(View.GONE);
        }else{
            lydianmingjieshuo.setVisibility(View.VISIBLE);
        }


        //注销 退出弹出框
        actionSheet = new ActionSheetDialog(null,
                null, StringResolver.getString(R.string.cancel_),
                new String[]{ StringResolver.getString(R.string.log_out),  StringResolver.getString(R.string.exit_immediately)},
                null, this.getOwner(), ActionSheetDialog.DialogStyle.ActionSheet, logoutListener);
        //有amhg功能时隐藏
        LinearLayout llAmhgGone = (LinearLayout) V.f(view, R.id.ll_amhg_gone);
        // Unlike the other feature checks there is no else branch, so without "amhg" the layout's
        // own visibility stands.
        if(CommonUtils.judgeFunction("amhg")){
            llAmhgGone.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Built at the end of initView with a cancel label and two items: log out at position 0 and
     * exit at position 1. These positions match the cases in logoutListener.
     */
    protected ActionSheetDialog actionSheet;

    /**
     * Closes the action sheet only if it is showing, and the avatar chooser only if an avatar tap
     * has created one.
     */
    public void dismissDialogs(){
        if (actionSheet != null && actionSheet.isShowing()) {
            actionSheet.dismiss();
        }
        if(photoPicker!=null){
            photoPicker.dismissPhotoChooser();
        }
    }

    /**
     * Kept as fields so onShow can refresh the avatar and name after returning from other screens.
     */
    CircleImageView myPhoto;

    TextView myName;

    AvatarPicker photoPicker;

    /**
     * Also acts as a flag for updateHandler: null means no update dialog has been built yet.
     */
    private ProgressBar updateProgress;
    private Dialog updateDialog;

    private LinearLayout serviceNoNeedLayout;

    /**
     * Handles update messages from the host by their what value. 0 opens the dialog once, 101
     * dismisses it, and any other value is used directly as the progress. For example, the
     * sequence 0, 35, 70, 101 opens the dialog, moves the bar to 35 then 70, and closes it. The
     * no-argument Handler constructor binds to the looper of the thread that creates the fragment.
     */
    Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                if(updateProgress == null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
                    builder.setTitle(StringResolver.getString(R.string.updating));

                    View view = LayoutInflater.from(getOwner()).inflate(R.layout.download_process,null);
                    updateProgress = (ProgressBar)view.findViewById(R.id.update_progress);
                    builder.setView(view);
                    // Cancel closes the dialog and asks the host to stop the update with
                    // "cancel_update".
                    builder.setNegativeButton(StringResolver.getString(R.string.cancel_),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            HostInterfaceManager.getHostApplicationItf().hostMethod("cancel_update",null,null);
                        }
                    });
                    updateDialog = builder.create();
                    // Not cancelable, so back or an outside touch cannot close it; only the cancel
                    // button or a 101 message can.
                    updateDialog.setCancelable(false);
                    updateDialog.show();
                }
            }else if(msg.what == 101){
                if(updateDialog != null){
                    updateDialog.dismiss();
                }
            }else{
                // The what value itself is the progress number.
                updateProgress.setProgress(msg.what);
            }
        }
    } ;

    @Override
    public void onShow() {
        super.onShow();
        if (HostInterfaceManager.getHostApplicationItf().get_me() == null) {
            return;
        }
        // Uses the same two-step handling as initView: a null name is set first and then replaced
        // with the not_named string.
        myName.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());

        //昵称为空时设为"未设置"
        if(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() == null){
            myName.setText(StringResolver.getString(R.string.not_named));
        }

        AvatarLoader.loadAvatar(myPhoto, HostInterfaceManager.getHostApplicationItf().get_me());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the AvatarPicker created by the last avatar tap.
        photoPicker.handleActivityResult(requestCode,resultCode,data);
    }

    OnItemClickListener logoutListener = new OnItemClickListener() {

        @Override
        public void onItemClick(Object o, int position) {
            // Positions follow the item order given when actionSheet was built; any other position
            // only dismisses the sheet.
            switch (position) {
                case 0:
                    // Logout clears the login flag and current user, then sends "/app/logout" with
                    // no callback. The command is issued before closeConnetion is called.
                    PreferenceUtil.getInstance().setIsLogin(false);
                    HostInterfaceManager.getHostApplicationItf().set_me(null);
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/logout",null,null, null);

                    //关闭连接
                    HostInterfaceManager.getHostNetItf().closeConnetion();

                    // Resets the plugin's shown state to unsetState so it starts over after the
                    // next login.
                    InitPluginService.shownState = InitPluginService.unsetState;

                    // All fragments are removed before the login screen is pushed, so nothing
                    // remains below it.
                    FragmentSwitcher.getInstance().removeAll();

                    //切到登录fragment前，清除位置等全局信息
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("long");
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("lat");

                    FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());

                    break;
                case 1:
                    HostInterfaceManager.getHostApplicationItf().exit();
                    break;
                default:
                    break;
            }

            // Runs after either item, including after exit() for position 1.
            actionSheet.dismiss();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (actionSheet != null && actionSheet.isShowing()) {
            actionSheet.dismiss();
        }
    }

    @Override
    public String getRealName() {
        return "MasterSetting";
    }
}
