/*
 * Lets the signed-in user change their password. initView inflates the form and wires two back
 * controls and a save button; the save handler checks the three fields before calling
 * submitPassword. submitPassword sends the old and new password through the host network
 * interface. On success the callback writes the new password into the host's current user and into
 * PreferenceUtil, shows a toast and navigates back through FragmentSwitcher. A failure only shows
 * a toast and leaves the stored credentials untouched.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.c2s.PwdInfo;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 修改密码
 */
public class ModifyPasswordFragment extends BaseFragment {

    private EditText      oldPwdEdit;
    private EditText      newPwdEdit;
    private EditText      ensurePwdEdit;
    private ImageView     backIcon;
    private TextView      saveButton;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modify_passwd, container, false);
        oldPwdEdit = V.f(view, R.id.et_old_pwd);
        newPwdEdit = V.f(view, R.id.et_new_pwd);
        ensurePwdEdit = V.f(view, R.id.et_ensure_pwd);
        backIcon = V.f(view, R.id.iv_back);
        saveButton = V.f(view, R.id.tv_modifypwd_save);

        // The icon hides the soft keyboard with the clicked view's window token before going back,
        // unlike the text back control below, which only navigates.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getOwner()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and only the first failing one shows a toast: all
                // three fields must be non-empty, then the new password and its confirmation must
                // match exactly. Example: old "a", new "b", confirm "c" passes the empty checks
                // and stops at the mismatch toast. The comparison is plain equals, so a field
                // holding only spaces counts as filled.
                if (oldPwdEdit.getText().toString().equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.old_pwd)
                            + StringResolver.getString(R.string.can_not_null));
                } else if (newPwdEdit.getText().toString().equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.new_pwd)
                            + StringResolver.getString(R.string.can_not_null));
                } else if (ensurePwdEdit.getText().toString().equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.ensure_password)
                            + StringResolver.getString(R.string.can_not_null));
                } else if (!newPwdEdit.getText().toString().equals(ensurePwdEdit.getText().toString())) {
                    HostInterfaceManager.getHostApplicationItf()
                            .toast(StringResolver.getString(R.string.twice_input_password_diff));
                } else {
                    // The request is sent before the keyboard is hidden, so anything thrown while
                    // hiding it is printed and ignored without affecting the submit already in
                    // flight.
                    submitPassword(oldPwdEdit.getText().toString(),newPwdEdit.getText().toString());
                    try {
                        InputMethodManager imm2 = (InputMethodManager) FragmentSwitcher.getInstance().getOwner()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.showSoftInput(saveButton, InputMethodManager.SHOW_FORCED);
                        imm2.hideSoftInputFromWindow(saveButton.getWindowToken(), 0);
                    }catch (Exception e){
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        });

        TextView back = V.f(view, R.id.tv_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        return view;
    }

    private void submitPassword(String oldPwd,String newPwd){
        ResultCallback resultCallback = new ResultCallback() {

            @Override
            public void processMessage(String data) {
                // The reply body is never read; any success is enough. The method returns early
                // once isFinished() is true, so a late reply neither stores the new password nor
                // navigates.
                if (isFinished()) {
                    return;
                }
                // The new password is kept in two places, the host's current user and
                // PreferenceUtil, and both are updated only on this success path.
                HostInterfaceManager.getHostApplicationItf().get_me().setUser_pwd(newPwd);
                PreferenceUtil.getInstance().setPassword(newPwd);
                HostInterfaceManager.getHostApplicationItf()
                        .toast(StringResolver.getString(R.string.re_password) + StringResolver.getString(R.string.success));
                FragmentSwitcher.getInstance().chgFragment("back");

            }

            @Override
            public void onError(int errorCode) {
                // Every error code gets the same failure toast, and isFinished() is not checked
                // here.
                HostInterfaceManager.getHostApplicationItf()
                        .toast(StringResolver.getString(R.string.re_password) + StringResolver.getString(R.string.fail_));
            }
        };

        PwdInfo info = new PwdInfo();
        info.setNewUserPwd(newPwd);
        info.setOldUserPwd(oldPwd);
        // c2s_cmd takes the endpoint path, a key for the payload, the PwdInfo carrying both
        // passwords and the callback; the reply arrives later through resultCallback.
        HostInterfaceManager.getHostNetItf()
                .c2s_cmd("/app/user/modifypwdsubmit", "modifypwdinfo", info, resultCallback);

    }

    @Override
    public String getRealName() {
        return "Modifypwd";
    }
}
