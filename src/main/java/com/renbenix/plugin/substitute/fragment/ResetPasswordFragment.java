/*
 * Resets a password in three steps: request a verification code for a phone number, enter the code
 * and a new password, then log in. requestVerifyCode sends the number, and getCodeCallback stores
 * the returned VerifyCodeResult and starts a 120-second countdown that keeps the code button
 * disabled. submitReset only goes on once that result exists. It compares the typed code with the
 * returned one and checks the password before posting to /app/user/resetpwdsubmit. On success,
 * resetCallback calls login2 with the same fields. loginCallback then clears the switcher and
 * opens a start fragment chosen from a preference and a feature flag. The TextWatcher enables the
 * finish button only when all three fields have text.
 */
package com.renbenix.plugin.substitute.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.c2s.PwdInfo;
import com.renbenix.common.c2s.VerifyCodeResult;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p/>
 * 忘记密码界面
 */
public class ResetPasswordFragment extends BaseFragment
        implements TextWatcher {

    EditText phoneInput;
    EditText passwordInput;
    EditText codeInput;
    TextView finishButton;
    TextView codeButton;

    @Override
    public String getRealName() {
        return "Resetpwd";
    }

    /**
     * Null until a code request succeeds. submitReset rejects every attempt while it is null and
     * checks the typed code against getCode().
     */
    private VerifyCodeResult verifyResult;
    /**
     * Non-null only while a countdown runs; the handler cancels it and sets it to null when the
     * count reaches zero.
     */
    private Timer countdownTimer;
    private String newPassword;
    /**
     * Seconds left before another code can be requested; it goes back to 120 when it reaches zero,
     * ready for the next request.
     */
    private int countdownSeconds = 120;
    /**
     * Time of the last reset request sent to the server, in milliseconds; used to drop submits
     * that come less than one second apart.
     */
    private long lastSubmitTime = 0;

    /**
     * 使用新密码登录
     */
    private void login2() {
        // Logs in with whatever the phone and password fields hold now, which is the password the
        // server has just accepted.
        HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.login));
        LoadingHelper.show(StringResolver.getString(R.string.wait_for_login));
        HostInterfaceManager.getHostNetItf().login(phoneInput.getText().toString(), passwordInput.getText().toString(), loginCallback);

    }

    ResultCallback loginCallback = new ResultCallback() {
        @Override
        public void processMessage(String results) {
            LoadingHelper.dismiss();
            if (isFinished()) return;
            // Runs only after a successful login, and only if the fragment has not finished; it
            // sets the stored type to 4 and hides the keyboard before changing screens.
            PreferenceUtil.getInstance().setType(4);
            InputMethodManager m = (InputMethodManager) getOwner().getSystemService("input_method");
            m.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
            // Clears the switcher's fragments and drops the "contactview" entry from the host's
            // global map before the start fragment is chosen.
            FragmentSwitcher.getInstance().removeAll();
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
            String temp = PreferenceUtil.getInstance().getString("ISOLDAPP", "0");
            // An ISOLDAPP value of "1" opens ServiceStaffFragment when the "serviceapp" function
            // is enabled, and ContactFragment otherwise. Any other value, including the default
            // "0", opens ContactMainFragment.
            if (temp.equals("1")) {
                if (CommonUtils.judgeFunction("serviceapp")) {
                    FragmentSwitcher.getInstance().chgFragment(ServiceStaffFragment.class.getName());
                } else {
                    FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                }
            } else {
                FragmentSwitcher.getInstance().chgFragment(ContactMainFragment.class.getName());
            }
        }

        @Override
        public void onError(int errorNo) {
            Log.d("sub", "code:" + errorNo);
            LoadingHelper.dismiss();
            // Only codes 4 and 12 show the account or password error, but every error goes back a
            // screen.
            if (errorNo == 4 || errorNo == 12) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.account_password_error));
            }
            FragmentSwitcher.getInstance().chgFragment("back");
        }

    };

    @Override
    protected View initView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = (View) inflater.inflate(R.layout.fragment_reset_passwd, container, false);
        phoneInput = (EditText) CommonUtils.findViewById(view, R.id.et_resetpwd_tel);
        // The fragment itself watches all three fields, so a change to any of them re-evaluates
        // the finish button.
        phoneInput.addTextChangedListener(this);
        passwordInput = (EditText) CommonUtils.findViewById(view, R.id.et_resetpwd_setpwd);
        passwordInput.addTextChangedListener(this);
        codeInput = (EditText) CommonUtils.findViewById(view, R.id.et_resetpwd_verifycode);
        codeInput.addTextChangedListener(this);
        finishButton = view.findViewById(R.id.tv_resetpwd_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });

        codeButton = (TextView) CommonUtils.findViewById(view, R.id.tv_resetpwd_getverifycode);
        codeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps do not send repeated requests. It is enabled
                // again by a failed check in requestVerifyCode, by getCodeCallback.onError, or
                // when the countdown ends.
                codeButton.setClickable(false);
                requestVerifyCode();
            }
        });
        String str = getArguments().getString("userTel");
        // This setText fires afterTextChanged because the watcher is already attached, so
        // finishButton must be assigned before this line.
        phoneInput.setText(str);

        ImageView back = view.findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager m = (InputMethodManager) getOwner().getSystemService("input_method");
                m.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        isInputFilled();
        return view;
    }

    /**
     * 设置密码
     */
    private void submitReset() {
        // Checks run in a fixed order and stop at the first failure with its own toast: phone,
        // code requested, code entered, code matches, password non-empty, password has no space.
        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.telephone_number_cannot_null));
            return;
        }
        String verifycode = codeInput.getText().toString();
        if (verifyResult == null) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_auth_code_));
            return;
        }
        if (TextUtils.isEmpty(verifycode)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.auth_code_cannot_null));
            return;
        }
        // Exact, case-sensitive comparison of the typed code with the one in the server's reply.
        if (!verifycode.equals(verifyResult.getCode())) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.auth_code_error));
            return;
        }

        newPassword = passwordInput.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.password_cannot_null));
            return;
        }
        if (containsSpace(newPassword)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.password_cannot_constrain_space));
            return;
        }
        PwdInfo pwdinfo = new PwdInfo();
        pwdinfo.setNewUserPwd(newPassword);
        pwdinfo.setVericode(verifyResult.getCode());
        // The user type is "1" when PluginCommon.start_mode is the empty string and "4" for any
        // other value.
        if(PluginCommon.start_mode.equals("")){
            pwdinfo.setUserType("1");
        }else {
            pwdinfo.setUserType("4");
        }
        LoadingHelper.show("");
        // Example: a second tap 400 ms after the last sent request gives 400 < 1000 and returns
        // without sending; lastSubmitTime is only updated when a request is actually sent.
        if(System.currentTimeMillis() - lastSubmitTime <1000){
            return;
        }
        lastSubmitTime = System.currentTimeMillis();
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/resetpwdsubmit", "resetpwdinfo", pwdinfo, resetCallback);
    }

    ResultCallback getCodeCallback = new ResultCallback() {
        @Override
        public void processMessage(String results) {
            LoadingHelper.dismiss();
            if (isFinished()) return;
            // Stores the server's reply; submitReset later reads both its presence and its code.
            verifyResult = JsonUtils.jsonToBean(results, VerifyCodeResult.class);
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.get_auth_code_success));
            codeButton.setClickable(false);
            codeButton.setText(countdownSeconds + StringResolver.getString(R.string.seconds_end_get));
            // The same green as the enabled color, with alpha 0x66 for the disabled look.
            codeButton.setTextColor(Color.parseColor("#6631b153"));
            codeButton.setBackgroundResource(R.drawable.btn_verify_bg_disable);
            // The Handler is bound to the Looper of the thread that runs this callback, so the
            // button updates happen there and not on the Timer's background thread.
            final Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Each tick lowers the count and shows it. Starting at 120, the 120th tick
                    // reaches 0, which stops the timer, restores the button and resets the count
                    // to 120.
                    if (1 == msg.what) {
                        countdownSeconds--;
                        codeButton.setText(countdownSeconds + StringResolver.getString(R.string.seconds_end_get));
                        if (countdownSeconds == 0) {
                            countdownSeconds = 120;
                            countdownTimer.cancel();
                            countdownTimer = null;
                            codeButton.setClickable(true);
                            codeButton.setBackgroundResource(R.drawable.btn_verify_bg);
                            codeButton.setText(StringResolver.getString(R.string.get_again));
                            codeButton.setTextColor(Color.parseColor("#31b153"));
                        }
                    }
                }
            };
            countdownTimer = new Timer();
            // The first tick fires after 1000 ms and the rest every 1000 ms; run only posts a
            // message, so no view is touched from the timer thread.
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    mHandler.sendMessage(message);
                }
            }, 1000, 1000);
        }

        @Override
        public void onError(int errorNo) {
            Log.d("sub", "code:" + errorNo);
            LoadingHelper.dismiss();
            // Codes 2, 14 and 4 have their own messages, and every other code gets the generic
            // retry message. Every error path then logs the failure and restores the button to its
            // clickable state.
            if (errorNo == 2) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.number_has_register));
            }else if(errorNo ==14){
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.message_use_max_today));
            } else if(errorNo ==4) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.user_not_exist));
            }else {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_auth_fail_again));
            }
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.get_auth_code_fail));
            codeButton.setClickable(true);
            codeButton.setBackgroundResource(R.drawable.btn_verify_bg);
            codeButton.setText(StringResolver.getString(R.string.get_again));
            codeButton.setTextColor(Color.parseColor("#31b153"));
        }

    };


    /**
     * 判断字符串中是否包含空格
     */
    private boolean containsSpace(String string) {
        // Checks one character at a time for an ASCII space only, so "ab c" returns true at index
        // 2, while a tab does not count.
        int length = string.length();
        for (int i = 0; i < length; i++) {
            String str = string.substring(i, i + 1);
            if (" ".equals(str)) {
                return true;
            }
        }
        return false;
    }

    ResultCallback resetCallback = new ResultCallback() {
        @Override
        public void processMessage(String results) {
            LoadingHelper.dismiss();
            if (isFinished()) return;

            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.reset_password_success));
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.reset_password_success));
            // Logs in right away with the new password, so the user does not have to enter it
            // again.
            login2();
        }

        @Override
        public void onError(int errorCode) {
            LoadingHelper.dismiss();
            // Codes 10 and the default case show the same retry message, and codes 2 and 11 have
            // their own. The code is appended to the log entry in every case.
            switch (errorCode) {
                case 2:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.user_exist));
                    break;
                case 10:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_auth_fail_again));
                    break;
                case 11:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.illegitimacy));
                    break;
                default:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_auth_fail_again));
            }
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.get_auth_code_fail) +errorCode);

        }
    };

    /**
     * 获取验证码
     */
    private void requestVerifyCode() {
        // The button was already disabled by the click handler, so each early return below must
        // enable it again.
        String username = phoneInput.getText().toString();
        if (TextUtils.isEmpty(username)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.telephone_number_cannot_null));
            codeButton.setClickable(true);
            return;
        }
        // The phone-format check is skipped when the "novalidphone" function is enabled, so any
        // non-empty text is then sent.
        if (!CommonUtils.isCellPhone(phoneInput.getText().toString()) && !CommonUtils.judgeFunction("novalidphone")) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.input_useful_telephone_number));
            codeButton.setClickable(true);
            return;
        }

        LoadingHelper.show("");
        // The result goes to getCodeCallback; the loading indicator shown here is dismissed in
        // both of its branches.
        HostInterfaceManager.getHostNetItf().reset_pwd(username, getCodeCallback);
    }


    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit of any of the three fields: the button is green and clickable only
        // when all are non-empty, and semi-transparent and not clickable otherwise.
        if (isInputFilled()) {
            finishButton.setTextColor(Color.parseColor("#31b153"));
            finishButton.setClickable(true);
        } else {
            finishButton.setTextColor(Color.parseColor("#6631b153"));
            finishButton.setClickable(false);
        }
    }

    /**
     * Only emptiness is checked; format, code match and spaces are left to submitReset.
     */
    private boolean isInputFilled() {
        if (phoneInput.getText().length() <= 0) {
            return false;
        }
        if (passwordInput.getText().length() <= 0) {
            return false;
        }
        if (codeInput.getText().length() <= 0) {
            return false;
        }
        return true;
    }
}
