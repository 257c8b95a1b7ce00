/*
 * Shows a screen that sends an unbind request to the server and, once the server replies, resets
 * local state. initView builds the layout and picks one of two modes. When
 * CommonUtils.judgeFunction("tvdev") holds, the input row and back controls are hidden, and the
 * confirm button or key 1 unbinds at once. Otherwise the typed text must match the current user's
 * user_tel before unbinding. unbindPhone sends the command, and its callback resets remote
 * settings, clears the cached user and several preferences, logs out, closes the connection and
 * navigates to SubContactFragment.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.RemoteEcpNotification;
import com.renbenix.common.c2c.ExceptionRemind;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.remote.RemoteSettingManager;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.io.File;
import java.util.ArrayList;

public class UnbindFragment extends BaseFragment {

    /**
     * Row that holds the account input; it is hidden in tvdev mode.
     */
    RelativeLayout phoneLayout;
    /**
     * Its text is compared with the current user's user_tel when confirm is tapped outside tvdev
     * mode.
     */
    EditText phoneEdit;
    /**
     * Hidden together with phoneLayout in tvdev mode.
     */
    private View lineLayout;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_unbind, container, false);
        //返回
        ImageView backImg = (ImageView) view.findViewById(R.id.iv_back);
        // The back image and the back text both ask FragmentSwitcher for "back", so either one
        // leaves the screen the same way.
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        final TextView tvBack = (TextView) V.f(view, R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        phoneLayout = (RelativeLayout) V.f(view, R.id.rl_subunbind_phonenum);
        lineLayout = V.f(view, R.id.line_layout);

        TextView tips = (TextView) view.findViewById(R.id.tv_delete_hint);
        final TextView adminPhone = (TextView) view.findViewById(R.id.tv_subunbind_phonenum);
        phoneEdit = (EditText) CommonUtils.findViewById(view, R.id.et_subunbind_phonenum);
        // When get_me() is null, the tips, admin label and hint keep their layout defaults.
        // bind_type 1 asks for an institution code and hides the admin line; any other type shows
        // the admin account label followed by user_tel.
        if (HostInterfaceManager.getHostApplicationItf().get_me() != null) {
            if (HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1) {
                tips.setText(StringResolver.getString(R.string.delete_hint));
                adminPhone.setVisibility(View.GONE);
                phoneEdit.setHint(StringResolver.getString(R.string.pension_institution_code_hint));
            } else {
                adminPhone.setText(StringResolver.getString(R.string.administrator_account)
                        + HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
            }
        }
        TextView okText = (TextView) CommonUtils.findViewById(view, R.id.tv_subunbind_ok);
        // In tvdev mode the entry row, divider and back controls are hidden, and the button text
        // is prefixed with "1--->" to mirror the key-1 shortcut in onKeyDown. The admin text is
        // set here even for bind_type 1, but it stays GONE in that case.
        if (CommonUtils.judgeFunction("tvdev")) {
            backImg.setVisibility(View.GONE);
            tvBack.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            lineLayout.setVisibility(View.GONE);
            okText.setText("1--->" + "确定");
            adminPhone.setText(StringResolver.getString(R.string.administrator_account)
                    + HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
        }
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tvdev mode unbinds without checking any input and also deletes the vipinfo file;
                // the typed path below never calls clearVipInfo.
                if (CommonUtils.judgeFunction("tvdev")) {
                    // "ListEcp" is removed before the request is sent, so it is gone even if the
                    // server later reports an error.
                    PreferenceUtil.getInstance().remove("ListEcp");
                    unbindPhone();
                    clearVipInfo();
                } else {
                    CommonUtils.hideSoftInput();
                    // Empty input only shows a hint toast that matches the bind type, then returns
                    // without sending anything.
                    if (phoneEdit.getText().length() == 0) {
                        if (HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1) {
                            HostInterfaceManager.getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.pension_institution_code_hint));
                        } else {
                            HostInterfaceManager.getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.input_admin_account));
                        }
                        return;
                    }

                    // The text must equal user_tel exactly, with no trimming, even in bind_type 1
                    // mode where the hint asks for an institution code. For example, user_tel
                    // "12345" with input "12345 " fails and shows the error toast.
                    if (phoneEdit.getText().toString().equals(HostInterfaceManager.getHostApplicationItf()
                            .get_me().getUser_tel())) {
                        PreferenceUtil.getInstance().remove("ListEcp");
                        unbindPhone();
                    } else {
                        if (HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1) {
                            HostInterfaceManager.getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.input_institution_error));
                        } else {
                            HostInterfaceManager.getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.input_admin_account_error));
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Deletes vipinfo.txt from external storage only when the storage state is MEDIA_MOUNTED; if
     * the file is absent, nothing happens.
     */
    public void clearVipInfo() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file;
                String filepath = Environment.getExternalStorageDirectory()
                        .getCanonicalPath();
                // For example, a canonical root of /storage/emulated/0 and a parent name "abc"
                // give /storage/emulated/0/abc/ui/vipinfo.txt.
                filepath = filepath + "/" + QMCoreApi.getParentFileName() + "/ui/vipinfo.txt";
                file = new File(filepath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            // getCanonicalPath can throw IOException; any exception here is printed and swallowed
            // so the caller's unbind flow goes on.
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Sets "iswitchtime" to 1 in the host's global map every time this screen is shown.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1);
    }

    /**
     * 解绑手机
     */
    private void unbindPhone() {
        ResultCallback cb = new ResultCallback() {
            @Override
            public void processMessage(String message) {
                // A reply that arrives after the fragment reports finished is ignored, including
                // the navigation at the end.
                if (isFinished())
                    return;
                // bundle stays null if any step before its creation throws, and the navigation
                // below still runs with that null bundle.
                Bundle bundle = null;
                try {
                    // Remote settings are reset before the cached user and connection are torn
                    // down.
                    resetRemoteSettings();
                    HostInterfaceManager.getHostApplicationItf()
                            .toast(StringResolver.getString(R.string.reset_factory_success));
                    HostInterfaceManager.getHostApplicationItf()
                            .addlog(StringResolver.getString(R.string.reset_factory_success));
                    HostInterfaceManager.getHostApplicationItf().set_friendList(new ArrayList<>());
                    // The cached user is cleared first; then logout is sent with no callback, and
                    // the connection is closed after it.
                    HostInterfaceManager.getHostApplicationItf().set_me(null);
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/logout", null, null, null);
                    HostInterfaceManager.getHostNetItf().closeConnetion();
                    // Clears the switcher's fragments so SubContactFragment is pushed onto an
                    // empty stack.
                    FragmentSwitcher.getInstance().removeAll();
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
                    // 清空新消息列表
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("new_msg_list", new ArrayList<>());
                    // Emptying "medication_remind" and setting "noneedKF" to "0" return these
                    // preferences to a new-user state.
                    PreferenceUtil.getInstance().setString("medication_remind", "");
                    PreferenceUtil.getInstance().setString("noneedKF", "0");
                    bundle = new Bundle();
                    // SubContactFragment receives newuser=true.
                    bundle.putBoolean("newuser", true);
                    // Mode 0 is Context.MODE_PRIVATE; commit() writes the cleared "emergencytools"
                    // file synchronously.
                    HostInterfaceManager.getHostApplicationItf().getApplication()
                            .getSharedPreferences("emergencytools", 0).edit().clear()
                            .commit();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // This call sits outside the try, so it runs whenever the fragment is not
                // finished, even after a failure above.
                FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName(), bundle);
            }

            @Override
            public void onError(int errCode) {
                // On error only a failure toast appears; no state is reset and no navigation
                // happens.
                HostInterfaceManager.getHostApplicationItf()
                        .toast(StringResolver.getString(R.string.reset_factory_fail));
            }
        };
        // All request parameters are null; the outcome comes back only through cb.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/unbindphone", null, null, cb);
    }

    /**
     * Builds a fresh RemoteEcpNotification with an ExceptionRemind of isOpen 0, start -10800 and
     * end 0, bCallringring true and iAutoAnswerNum 3. It is applied to the host and then saved
     * through RemoteSettingManager, so the in-memory and stored settings hold the same object's
     * values.
     */
    private void resetRemoteSettings() {
        RemoteEcpNotification localNotification = new RemoteEcpNotification();
        ExceptionRemind exceptionRemind = new ExceptionRemind();
        exceptionRemind.setIsOpen(0);
        exceptionRemind.setStartTime(-10800L);
        exceptionRemind.setEndTime(0);
        localNotification.setExceptionObj(exceptionRemind);
        localNotification.setbCallringring(true);
        localNotification.setiAutoAnswerNum(3);
        HostInterfaceManager.getHostApplicationItf().setRemoteSetting(localNotification);
        RemoteSettingManager.saveRemoteSetting(localNotification);
    }

    /**
     * Key 0 goes back, and key 1 runs the same removal, unbind and file deletion as the tvdev
     * confirm button, in any mode. The other listed keys only pass a label to logKeyEvent. Every
     * key except BACK then reaches super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                logKeyEvent("0--->");
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case KeyEvent.KEYCODE_1:
                logKeyEvent("1--->");
                PreferenceUtil.getInstance().remove("ListEcp");
                unbindPhone();
                clearVipInfo();
                break;
            case KeyEvent.KEYCODE_2:
                logKeyEvent("2--->");
                break;
            case KeyEvent.KEYCODE_3:
                logKeyEvent("3--->");
                break;
            case KeyEvent.KEYCODE_4:
                logKeyEvent("4--->");
                break;
            case KeyEvent.KEYCODE_5:
                logKeyEvent("5--->");
                break;
            case KeyEvent.KEYCODE_6:
                logKeyEvent("6--->");
                break;
            case KeyEvent.KEYCODE_7:
                logKeyEvent("7--->");
                break;
            case KeyEvent.KEYCODE_8:
                logKeyEvent("8--->");
                break;
            case KeyEvent.KEYCODE_9:
                logKeyEvent("9--->");
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                logKeyEvent("up--->");
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DPAD_DOWN is labelled only on ACTION_DOWN; the other keys are labelled for
                // whatever action arrives.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    logKeyEvent("down--->");
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                logKeyEvent("left--->");
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                logKeyEvent("right--->");
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                logKeyEvent("enter--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                logKeyEvent("voice up--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                logKeyEvent("voice down--->");
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                logKeyEvent("page up--->");
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                logKeyEvent("page down--->");
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                logKeyEvent("setting--->");
                break;
            case KeyEvent.KEYCODE_INFO:
                logKeyEvent("info--->");
                break;
            case KeyEvent.KEYCODE_BACK:
                logKeyEvent("back--->");
                // Returning true without calling super means the base class never handles BACK
                // here; key 0 or the back controls leave the screen instead.
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void logKeyEvent(String param) {
    }

    @Override
    public String getRealName() {
        // The fixed name this fragment reports through getRealName.
        return "Unbind";
    }
}
