/*
 * Builds a settings screen that shows the current user's avatar, name, phone number and membership
 * details, and sends row taps and numeric remote-control keys to other fragments through
 * FragmentSwitcher. User data is fetched from the host application interface on each use rather
 * than kept in fields. Membership data takes a fetch, save and load path: onShow asks the server
 * for it, saveVipInfo writes the raw reply to vipinfo.txt on external storage, and loadVipInfo
 * reads it back through readVipInfo to set visibility and text. An update check, started by a row
 * tap or key 7, hands messageHandler to SoftwareUpdater, which drives a progress dialog owned by
 * this fragment. Keys 1 and 2 can also answer that updater's own dialogs.
 */
package com.renbenix.plugin.substitute.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.entity.PeopleVipInfoGetParam;
import com.renbenix.plugin.substitute.entity.PeopleVipInfoGetResult;
import com.renbenix.plugin.substitute.agreement.AboutusFragment;
import com.renbenix.plugin.substitute.agreement.BaseEditFragment;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.MyOrderFragment;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.update.SoftwareUpdater;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.LocalFilePreference;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SubstituteSettingFragment2 extends BaseFragment{
    /**
     * Avatar and name are filled again in onShow as well as in initView, so user changes made on
     * other screens appear when this fragment is shown again.
     */
    CircleImageView avatarView;
    TextView nameText;
    /**
     * Null until the first what==0 message builds the update dialog; each new update check sets it
     * back to null so that check gets a fresh dialog.
     */
    private ProgressBar progressBar;
    /**
     * Dialog that holds progressBar; it is closed by a what==101 message, by its own cancel
     * button, or by key 2 in onKeyDown.
     */
    private Dialog updateDialog;
    private ActionSheetDialog itemList;
    private ImageView vipPicView;
    private LinearLayout balanceLayout;
    private TextView balanceText, vipTimeText;

    /**
     * Receives update messages from SoftwareUpdater on the looper of the thread that builds this
     * fragment. what==0 builds and shows the progress dialog, what==101 closes it, and any other
     * value is used directly as the progress amount, so what==37 sets the bar to 37.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if ( msg.what == 0 ){
                // The null check means repeated what==0 messages during one check build the dialog
                // only once.
                if (progressBar == null) {
                    // Hides the app back button while the dialog is up; the dismiss listener below
                    // shows it again.
                    CommonUtils.hideAppBackBtn();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
                    builder.setTitle(StringResolver.getString(R.string.updating));
                    View v = LayoutInflater.from(getOwner()).inflate(R.layout.download_process, null);
                    progressBar = v.findViewById(R.id.update_progress);
                    builder.setView(v);
                    // Cancel closes the dialog and asks the host to stop the download through its
                    // cancel_update method.
                    builder.setNegativeButton(StringResolver.getString(R.string.cancel_),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    HostInterfaceManager.getHostApplicationItf().hostMethod("cancel_update", null, null);
                                }
                            });

                    try {
                        // When the tvdev function flag is on, the negative button is set again
                        // with a 2---> prefix on its label, matching key 2 in onKeyDown; the
                        // builder keeps only the last negative button, and its action is the same.
                        // If the flag lookup throws, the error is logged and the plain button
                        // stays.
                        if (CommonUtils.judgeFunction("tvdev")){
                            builder.setNegativeButton("2--->"+StringResolver.getString(R.string.cancel_),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            HostInterfaceManager.getHostApplicationItf().hostMethod("cancel_update", null, null);
                                        }
                                    });
                        }
                    }catch (Exception e){
                        ErrorLogger.log(e);
                    }
                    updateDialog = builder.create();
                    // Not cancelable, so back or a touch outside does not close it; it closes only
                    // through its button, key 2 or what==101.
                    updateDialog.setCancelable(false);
                    updateDialog.show();
                    CommonUtils.hideDialogUIMenu(updateDialog);
                    // Whichever way the dialog closes, this listener shows the back button again
                    // and hides the system bottom menu.
                    updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            CommonUtils.showAppBackBtn();
                            CommonUtils.hideBottomUIMenu();
                        }
                    });
                }
            }else if ( msg.what == 101 ){
                if ( updateDialog != null ){
                    updateDialog.dismiss();
                }

            }else {
                progressBar.setProgress(msg.what);
            }
        }
    };

    /**
     * Returns true only when sPath names an existing regular file that was then removed; a
     * directory or a missing path gives false and nothing is touched.
     */
    public boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * A new instance is made for each update check. onKeyDown reads its dialogs and catches the
     * exception raised while it is still null, before any check has run.
     */
    SoftwareUpdater updateChecker;

    /**
     * Position 0 resets local state: it deletes qm.ini from the ini directory, clears shared
     * preferences and then asks the host to restart, so the next start reads none of the old
     * settings. Any other position only closes the sheet.
     */
    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object object, int position) {
            switch (position) {
                case 0:
                    String flag = LocalFilePreference.getIniFileDir(QMCoreApi.getParentFileName()).getAbsolutePath() +
                    File.separator + "qm.ini";
                    Log.i("LocalFilePreference", "iniPath=" + flag);
                    deleteFile(flag);
                    PreferenceUtil.getInstance().clearSharePreference();
                    HostInterfaceManager.getHostApplicationItf().restart(true);

                    break;
                default:
                    itemList.dismiss();
                    break;
            }
        }
    };

    int count = 0;


    /**
     * Inflates the layout, fills the user fields once, wires each row to its target fragment, and
     * finally shows the membership data cached on disk, so the screen has values before any fresh
     * server reply arrives.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jh_subtitute_setting, container, false);
        avatarView = view.findViewById(R.id.civ_subsetting_myphoto);
        AvatarLoader.loadAvatar(avatarView, HostInterfaceManager.getHostApplicationItf().get_me());

        nameText = view.findViewById(R.id.tv_subsetting_myname);
        //默认显示用户联系人的名字
        try {
            // With no current user, get_me() returns null and this call throws; the error is
            // logged and the name keeps its layout default.
            nameText.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Puts the not-named string in place of a null name. A missing user throws here as well,
        // and that exception is ignored.
        try {
            if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() == null) {
                nameText.setText(StringResolver.getString(R.string.not_named));
            }
        } catch (Exception e) {
        }
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no current user, a toast is shown and the edit screen is not opened.
                if (HostInterfaceManager.getHostApplicationItf().get_me() == null) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.disconn_obtenix));
                    return;
                }
                FragmentSwitcher.getInstance().chgFragment(BaseEditFragment.class.getName());
            }
        });

        TextView tv = view.findViewById(R.id.tv_subsetting_myphonenum);
        String telnum = "";
        try {
            // The phone number goes straight into the view; if there is no user the error is
            // logged and the field stays as laid out.
            telnum = HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel();

            tv.setText(telnum);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }


        RelativeLayout rl = view.findViewById(R.id.rl_master_setting_qrcode);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(BindingFragment.class.getName());
            }
        });

        rl = view.findViewById(R.id.rl_master_setting_ecp);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(EmergencyContactsFragment.class.getName());
            }
        });
        rl = view.findViewById(R.id.rl_master_setting_order);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MyOrderFragment.class.getName());
            }
        });
        rl = view.findViewById(R.id.rl_master_unbind);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unbind screen opens only for a user with a phone number. A user without one
                // gets the unbind toast, and no user gets the server-disconnect toast. Key 4 in
                // onKeyDown repeats this check.
                UserInfo usr = HostInterfaceManager.getHostApplicationItf().get_me();
                if (usr != null) {
                    if (usr.getUser_tel() != null) {
                        FragmentSwitcher.getInstance().chgFragment(UnbindFragment.class.getName());
                    } else{
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.unbind));
                    }
                }else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.disconn_obtenix_server));
                }
            }
        });
        // 添加监听跳转(用药提醒)
        RelativeLayout relativeLayout = view.findViewById(R.id.rl_remind_medication);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MedicationFragment.class.getName());
            }
        });
        // 添加监听跳转(紧急呼救工具)
        RelativeLayout relativeLayout1 = view.findViewById(R.id.rl_add_emergency);
        relativeLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(AddEmergencyToolFragment.class.getName());
            }
        });

        rl = view.findViewById(R.id.rl_master_setting_checkupdate);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets progressBar so the handler builds a new dialog for this check. The
                // isuploading entry in the host's global map guards the check: only when it is
                // absent is it set and a new SoftwareUpdater started, so taps while it is set do
                // nothing. Key 7 runs the same steps.
                progressBar = null;
                Object updateFlag = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isuploading");
                if (updateFlag == null) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isuploading", "1");
                    CommonUtils.hideAppBackBtn();
                    updateChecker = new SoftwareUpdater(getOwner(), null, messageHandler);
                    updateChecker.checkVersion();
                }
            }
        });

        rl = view.findViewById(R.id.rl_subsetting_about);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(AboutusFragment.class.getName());
            }
        });

        vipPicView = V.f(view, R.id.iv_vip_pic);
        balanceLayout = V.f(view, R.id.ll_yue);
        balanceText = V.f(view, R.id.tv_yue);vipTimeText = V.f(view, R.id.tv_vip_time);
        // Shows the cached membership state at once; onShow later refreshes it from the server.
        loadVipInfo();
        return view;
    }

    /**
     * An empty string from readVipInfo, meaning no readable file or an empty one, hides all three
     * membership views. Otherwise the JSON is parsed, and vip_status 2 shows the views while any
     * other value hides them.
     */
    private void loadVipInfo() {
        String vip_info = readVipInfo();
        if (!vip_info.equals("")) {
            try{
                PeopleVipInfoGetResult peopleVipInfoGetResult = JsonUtils.jsonToBean(vip_info, PeopleVipInfoGetResult.class);
                // vip_status
                int vip_status = peopleVipInfoGetResult.getVip_status();
                // The balance text below is set whatever the status, so it is already filled if a
                // later load makes the views visible.
                if (vip_status == 2) {
                    vipPicView.setVisibility(View.VISIBLE);
                    balanceLayout.setVisibility(View.VISIBLE);
                    vipTimeText.setVisibility(View.VISIBLE);
                } else {
                    vipPicView.setVisibility(View.GONE);
                    balanceLayout.setVisibility(View.GONE);
                    vipTimeText.setVisibility(View.GONE);
                }
                // balance
                balanceText.setText("余额：" + peopleVipInfoGetResult.getBalance() + "元");
                // vip_due_time
                String vip_due_time = peopleVipInfoGetResult.getVip_due_time();
                // Splitting on a space keeps only the first token, so a value that holds a date
                // and a time of day shows just the date with the due suffix. A null or empty value
                // leaves the previous text.
                if (vip_due_time != null && !vip_due_time.equals("")){
                    vip_due_time = vip_due_time.split(" ")[0];
                    vipTimeText.setText(vip_due_time + "到期");
                }
            } catch (Exception e) {
                // Any exception from parsing or from a null parsed result is logged, and the views
                // keep their earlier state.
                ErrorLogger.log(e);
            }
        } else {
            vipPicView.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.GONE);
            vipTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes name and avatar each time the screen is shown, then asks the server for the
     * current person's membership data. With no user it stops after the refresh, and the cached
     * values on screen stay.
     */
    @Override
    public void onShow() {
        super.onShow();
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1);
        try {
            //默认显示用户的名字
            nameText.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
            if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() == null) {
                nameText.setText(StringResolver.getString(R.string.not_named));
            }
            AvatarLoader.loadAvatar(avatarView, HostInterfaceManager.getHostApplicationItf().get_me());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // 获取vip信息和余额
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        if (me == null) {
            return;
        }
        PeopleVipInfoGetParam peopleVipInfoGetParam = new PeopleVipInfoGetParam();
        peopleVipInfoGetParam.setPeopleId(me.getPeople_id());
        // The reply is saved to file first and then read back by loadVipInfo, so the file is the
        // one source for the views and the next initView shows the same data. A failure in either
        // step is swallowed and the earlier display stays.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getpeoplevipinfo", "encodeInfo",
                peopleVipInfoGetParam, new ResultCallback() {
                    @Override
                    public void processMessage(String s) {
                        Log.e("sub", "GET_PEOPLE_VIP_INFO_URL=" + s);
                        try {
                            saveVipInfo(s);
                            loadVipInfo();
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError(int i) {

                    }
                });
    }

    /**
     *   写入vip信息
     */
    public void saveVipInfo(String data) throws IOException {
        // Writes to the external storage root plus the parent directory name plus /ui/vipinfo.txt,
        // the same path readVipInfo reads. mkdir creates only the last level, so the parent
        // directory must already exist, or else the FileOutputStream constructor throws
        // IOException to the caller. When storage is not mounted, nothing is written and a short
        // toast reports it.
        String fileDir = QMCoreApi.getParentFileName() + "/ui";
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getCanonicalPath() + "/" + fileDir;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(path + "/vipinfo.txt");
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
        } else {
            Toast.makeText(getOwner(), "SD卡不存在或者不可读写",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void logKeyEvent( String keyName ){
    }

    /**
     * Maps remote-control keys to the same actions as the rows: 3 orders, 4 the unbind check, 5
     * medication, 6 emergency tool, 7 update check, 8 about. Back returns true at once, so it is
     * consumed here and never reaches super. Every other key falls through to super.onKeyDown
     * after its action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                logKeyEvent("back--->");
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                logKeyEvent("enter--->");
                break;
            case KeyEvent.KEYCODE_INFO:
                logKeyEvent("info--->");
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                logKeyEvent("setting--->");
                break;
            case KeyEvent.KEYCODE_0:
                logKeyEvent("0--->");
                // Key 0 moves the whole task to the background instead of leaving this screen.
                getOwner().moveTaskToBack(true);
                break;
            case KeyEvent.KEYCODE_1:
                logKeyEvent("1--->");
                try{
                    // Key 1 confirms a pending update prompt by closing it, starting the update
                    // and cancelling its timeout. With no prompt showing, or with updateChecker
                    // still null and the exception caught, it opens the binding screen.
                    if ( updateChecker.confirmDialog != null && updateChecker.confirmDialog.isShowing() ){
                        updateChecker.confirmDialog.dismiss();
                        updateChecker.startUpdate();
                        updateChecker.cancelTimeout();
                    }else {
                        FragmentSwitcher.getInstance().chgFragment(BindingFragment.class.getName());
                    }
                }catch (Exception e){
                    FragmentSwitcher.getInstance().chgFragment(BindingFragment.class.getName());
                }

                break;
            case KeyEvent.KEYCODE_2:
                logKeyEvent("2--->");
                try {
                    // Key 2 works down an order: confirm a pending update prompt, else cancel a
                    // running download by marking the updater cancelled and sending message 4 to
                    // its handler, else cancel the host download shown in updateDialog, else open
                    // emergency contacts. While updateChecker is null, the caught exception also
                    // opens emergency contacts, so updateDialog is not checked in that case.
                    if ( updateChecker.confirmDialog != null && updateChecker.confirmDialog.isShowing() ){
                        updateChecker.confirmDialog.dismiss();
                        updateChecker.startUpdate();
                        updateChecker.cancelTimeout();
                    }else if ( updateChecker.progressDialog != null && updateChecker.progressDialog.isShowing() ){
                        updateChecker.progressDialog.dismiss();
                        updateChecker.cancelled = true;
                        updateChecker.uiHandler.sendEmptyMessage(4);
                    }else if ( updateDialog != null && updateDialog.isShowing() ){
                        updateDialog.dismiss();
                        HostInterfaceManager.getHostApplicationItf().hostMethod("cancel_update", null, null);
                    }else {
                        FragmentSwitcher.getInstance().chgFragment(EmergencyContactsFragment.class.getName());
                    }
                }catch (Exception e){
                    FragmentSwitcher.getInstance().chgFragment(EmergencyContactsFragment.class.getName());
                }
                break;
            case KeyEvent.KEYCODE_3:
                logKeyEvent("3--->");
                FragmentSwitcher.getInstance().chgFragment(MyOrderFragment.class.getName());
                break;
            case KeyEvent.KEYCODE_4:
                logKeyEvent("4--->");
                UserInfo usr = HostInterfaceManager.getHostApplicationItf().get_me();
                if (usr != null) {
                    if (usr.getUser_tel() != null) {
                        FragmentSwitcher.getInstance().chgFragment(UnbindFragment.class.getName());
                    } else{
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.unbind));
                    }
                }else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.disconn_obtenix_server));
                }
                break;
            case KeyEvent.KEYCODE_5:
                logKeyEvent("5--->");
                FragmentSwitcher.getInstance().chgFragment(MedicationFragment.class.getName());
                break;
            case KeyEvent.KEYCODE_6:
                logKeyEvent("6--->");
                FragmentSwitcher.getInstance().chgFragment(AddEmergencyToolFragment.class.getName());
                break;
            case KeyEvent.KEYCODE_7:
                logKeyEvent("7--->");
                progressBar = null;
                Object updateFlag = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isuploading");
                if (updateFlag == null) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isuploading", "1");
                    CommonUtils.hideAppBackBtn();
                    updateChecker = new SoftwareUpdater(getOwner(), null, messageHandler);
                    updateChecker.checkVersion();
                }
                break;
            case KeyEvent.KEYCODE_8:
                logKeyEvent("8--->");
                FragmentSwitcher.getInstance().chgFragment(AboutusFragment.class.getName());
                break;
            case KeyEvent.KEYCODE_9:
                logKeyEvent("9--->");
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                logKeyEvent("up--->");
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Only the press half of the event, action 0 (ACTION_DOWN), reaches logKeyEvent;
                // the release does not.
                if (event.getAction() == 0) {
                    logKeyEvent("down--->");
                }

                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                logKeyEvent("left--->");
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                logKeyEvent("right--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                logKeyEvent("voice up--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                logKeyEvent("voice down--->");
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                logKeyEvent("page down--->");
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
                logKeyEvent("page up--->");
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                logKeyEvent("page down--->");
                break;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Returns the whole file contents, or an empty string when storage is not mounted, the file is
     * missing or reading fails. loadVipInfo treats that empty string as no membership data.
     */
    public String readVipInfo(){
        String res="";
        try{
            StringBuilder stringBuilder = new StringBuilder("");
            String sdStatus = Environment.getExternalStorageState();
            // When storage is not mounted, the builder stays empty and the result is the empty
            // string.
            if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory()
                        .getCanonicalPath() + "/" + QMCoreApi.getParentFileName() + "/ui/vipinfo.txt";
                FileInputStream fin = new FileInputStream(path);
                //创建字节数组 每次缓冲1024字节
                byte[] buffer = new byte[1024];
                // Holds the byte count of each read; read returns -1 at end of file, which ends
                // the loop below.
                int count = 0;
                //当没有读取完时，继续读取
                while((count = fin.read(buffer))>0){
                    stringBuilder.append(new String(buffer,0,count));
                }
                fin.close();
            }
            res = stringBuilder.toString();
        }catch (Exception e){
            ErrorLogger.log(e);
        }
        return res;
    }

    /**
     * Returns a fixed name for this screen to the base class.
     */
    @Override
    public String getRealName() {
        return "JHSubtituteSetting";    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
