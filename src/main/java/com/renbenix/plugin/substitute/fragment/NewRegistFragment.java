/*
 * Registers a new account from a phone number, an SMS verification code and a password, then logs
 * in with the same credentials. Tapping the get-code button checks the number, disables itself and
 * requests a code. verifyCodeCallback stores the returned VerifyCodeResult and starts a 120-second
 * countdown, driven by a Timer that posts to a Handler. submitRegister can only succeed after that
 * result exists, because it compares the typed code with it before calling QMCoreApi.registUser.
 * registerCallback then calls login, and loginCallback clears the fragments and opens a contact
 * screen chosen from preferences; each callback returns early once isFinished reports true.
 */
package com.renbenix.plugin.substitute.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.renbenix.common.c2s.VerifyCodeResult;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.OnlyClickListener;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 新注册
 */

public class NewRegistFragment extends BaseFragment implements TextWatcher {

    /**
     * Seconds left on the resend countdown. The handler decrements it once per tick and sets it
     * back to 120 when it reaches 0, so every new countdown starts from 120.
     */
    private int countdown = 120;
    /**
     * Non-null only while a countdown runs; it is cancelled and cleared when the count hits 0.
     */
    private Timer countdownTimer;
    /**
     * Set only by a successful code request. submitRegister refuses to register while it is null,
     * and it uses this code both for the local match and for the registration call.
     */
    private VerifyCodeResult verifyCodeResult;
    /**
     * Copied from passwordEdit inside submitRegister, just before the empty check.
     */
    private String password;

    /**
     * All four input fields share this fragment as their TextWatcher, so any edit re-evaluates
     * whether the finish button is enabled.
     */
    EditText phoneEdit;
    EditText verifyCodeEdit;     // 验证码
    TextView finishView;         // 完成
    EditText passwordEdit;       // 设置密码
    EditText confirmPasswordEdit;// 重新确认密码
    TextView getCodeView;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_regist, container, false);

        // 登录
        TextView loginView = (TextView) view.findViewById(R.id.tv_newregist_login);
        // Hides the keyboard using the phone field's window token, drops the current page with
        // destroyCurrentTag and then opens the login page, rather than the plain "back" navigation
        // used by the back arrow.
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
                FragmentSwitcher.getInstance().destroyCurrentTag();
                FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
            }
        });

        // 手机号
        phoneEdit = (EditText) CommonUtils.findViewById(view, R.id.et_newregit_tel);
        phoneEdit.addTextChangedListener(this);
        // 设置密码
        passwordEdit = (EditText) CommonUtils.findViewById(view, R.id.et_newregit_setpwd);
        passwordEdit.addTextChangedListener(this);
        // 重新确认密码
        confirmPasswordEdit = (EditText) CommonUtils.findViewById(view, R.id.et_newregit_confirmpwd);
        confirmPasswordEdit.addTextChangedListener(this);
        // 验证码
        verifyCodeEdit = (EditText) CommonUtils.findViewById(view, R.id.et_newregit_verifycode);
        verifyCodeEdit.addTextChangedListener(this);
        // 完成
        finishView = (TextView) CommonUtils.findViewById(view, R.id.tv_newregist_finish);
        // Runs the full validation in submitRegister; the clickable state set in afterTextChanged
        // only reflects whether three of the fields are non-empty.
        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideSoftInput();
                submitRegister();
            }
        });

        // 获取验证码
        getCodeView = (TextView) CommonUtils.findViewById(view, R.id.tv_newregist_getverifycode);
        getCodeView.setOnClickListener(new OnlyClickListener() {
            @Override
            protected void onlyClick(View v) {
                CommonUtils.hideSoftInput();
                // The request goes ahead when the number passes isCellPhone, or when the
                // "novalidphone" function is enabled. In that second case any text, even empty, is
                // sent as the number.
                if (CommonUtils.isCellPhone(phoneEdit.getText().toString()) || CommonUtils.judgeFunction("novalidphone")) {
                    // 发送网络请求获取验证码
                    getCodeView.setClickable(false);
                    HostInterfaceManager.getHostNetItf().get_verifycode(phoneEdit.getText().toString(), verifyCodeCallback);
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.input_useful_telephone_number));
                }
            }
        });

        // 返回
        ImageView backImageView = (ImageView) view.findViewById(R.id.iv_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        // 监测输入
        checkInputFilled();

        return view;
    }

    /**
     * Returns true when the phone, password and verification code fields each hold at least one
     * character. The confirmation field is not tested here; submitRegister checks it later.
     * Example: phone "138", password "a" and an empty code give false.
     */
    private boolean checkInputFilled() {
        if (phoneEdit.getText().length() <= 0) {
            return false;
        }
        if (passwordEdit.getText().length() <= 0) {
            return false;
        }
        if (verifyCodeEdit.getText().length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns: phone
     * non-empty, a code already fetched, code non-empty, code equal to the fetched one, password
     * non-empty and free of spaces, confirmation non-empty and equal to the password. Only when
     * all of these pass does it call registUser with the fetched code; the reply arrives in
     * registerCallback.
     */
    private void submitRegister() {
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.telephone_number_cannot_null));
            return;
        }
        String verifyCode = verifyCodeEdit.getText().toString();
        if (null == verifyCodeResult) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_auth_code_));
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.auth_code_cannot_null));
            return;
        }
        // An exact, case-sensitive string comparison with the code held in verifyCodeResult.
        if (!verifyCode.equals(verifyCodeResult.getCode())) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.auth_code_error));
            return;
        }
        password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.password_cannot_null));
            return;
        }
        if (containsSpace(password)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.password_cannot_constrain_space));
            return;
        }
        String conPassword = confirmPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(conPassword)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.ensure_password_cannot_null));
            return;
        }
        if (!conPassword.equals(password)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.twice_input_password_diff));
            return;
        }
        QMCoreApi.registUser(phone, password, verifyCodeResult.getCode(), registerCallback);
    }

    /**
     * On success it stores the result and starts the countdown; on failure it shows a toast chosen
     * by error code and restores the button.
     */
    ResultCallback verifyCodeCallback = new ResultCallback() {

        @Override
        public void processMessage(String result) {
            if (isFinished()) {
                return;
            }
            // Overwrites any earlier result, so only the code from the latest successful request
            // will match in submitRegister.
            verifyCodeResult = JsonUtils.jsonToBean(result, VerifyCodeResult.class);
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.get_auth_code_success));
            getCodeView.setText(countdown + StringResolver.getString(R.string.seconds_end_get));
            // The same green as the enabled colour "#31b153" but with alpha 0x66, which marks the
            // button as inactive during the countdown.
            getCodeView.setTextColor(Color.parseColor("#6631b153"));
            getCodeView.setBackgroundResource(R.drawable.btn_verify_bg_disable);
            // new Handler() with no arguments binds to the Looper of the calling thread, so this
            // callback must run on a thread that has one. The Timer thread below only posts
            // messages, and every view change happens on the Handler's thread.
            @SuppressLint("HandlerLeak")
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Ignores ticks once the fragment has no owner, so no views are touched after
                    // it is detached.
                    if (getOwner() == null) return;
                    if (msg.what == 1) {
                        countdown--;
                        getCodeView.setText(countdown + StringResolver.getString(R.string.seconds_end_get));
                        // Example: starting from 120 the label shows 119, 118 and so on, and the
                        // 120th tick shows 0. The counter then returns to 120, the timer is
                        // cancelled and the button is re-enabled with the get-again text.
                        if (countdown == 0) {
                            countdown = 120;
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                                countdownTimer = null;
                            }
                            getCodeView.setClickable(true);
                            getCodeView.setBackgroundResource(R.drawable.btn_verify_bg);
                            getCodeView.setText(StringResolver.getString(R.string.get_again));
                            getCodeView.setTextColor(Color.parseColor("#31b153"));
                        }
                    }
                }

            };
            // The first tick comes after 1000 ms and then one every 1000 ms, so a full countdown
            // lasts about 120 seconds.
            countdownTimer = new Timer();
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }, 1000, 1000);
        }

        @Override
        public void onError(int code) {
            Log.d("sub", "code:" + code);
            if (code == 2) {// 该号码已经被注册
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.number_has_register));
            }
            // 今日次数超限
            else if (code == 14) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.message_use_max_today));
            } else {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_auth_fail_again));
            }
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.get_auth_code_fail));
            // Restores the same enabled look that the countdown restores at 0, so the user can
            // request a code again after any failure.
            getCodeView.setClickable(true);
            getCodeView.setBackgroundResource(R.drawable.btn_verify_bg);
            getCodeView.setText(StringResolver.getString(R.string.get_again));
            getCodeView.setTextColor(Color.parseColor("#31b153"));
        }
    };

    /**
     * A successful registration goes straight to login() with the same phone and password.
     * Failures only show a toast and write a log line, leaving the user on this page.
     */
    ResultCallback registerCallback = new ResultCallback() {
        @Override
        public void processMessage(String result) {
            if (isFinished()) {
                return;
            }
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.register_success));
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.register_success));
            // 执行登录方法
            login();
        }

        @Override
        public void onError(int code) {
            if (code == 2) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.user_exist));
            } else {
                switch (code) {
                    case 10:
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.auth_code_old_get_again));
                        break;
                    case 11:
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.illegitimacy));
                        break;
                    default:
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.register_fail_get_again));
                        break;
                }
            }
            // The numeric code is appended to the log message, so the exact failure code is
            // recorded whichever toast was shown.
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.register_fail) + code);
        }
    };

    /**
     * Reads the phone and password again from the edit fields and shows the loading view before
     * the call; the result arrives in loginCallback.
     */
    private void login() {
        HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.login));
        // 登录过程中显示等待页面
        LoadingHelper.show(StringResolver.getString(R.string.wait_for_login));
        QMCoreApi.loginUser(phoneEdit.getText().toString(), passwordEdit.getText().toString(), loginCallback);
    }

    /**
     * On success it clears every fragment and picks the destination. With preference "ISOLDAPP"
     * equal to "1" (default "0"), it opens ServiceStaffFragment if the "serviceapp" function is
     * enabled, otherwise ContactFragment; any other value opens ContactMainFragment.
     */
    ResultCallback loginCallback = new ResultCallback() {

        @Override
        public void processMessage(String result) {
            if (isFinished()) {
                return;
            }
            // 设置登录类型
            PreferenceUtil.getInstance().setType(4);
            // 隐藏软键盘
            InputMethodManager im = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
            // removeAll runs before any chgFragment call, so the chosen destination is opened on
            // an emptied switcher.
            FragmentSwitcher.getInstance().removeAll();
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
            if (PreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1")) {
                // 如果有服务商对应的权益权限，则进入服务人员界面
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
        public void onError(int code) {
            Log.d("sub", "code:" + code);
            // Only codes 4 and 12 get the wrong-account-or-password toast. Every failure, these
            // included, then drops this page and opens the login page.
            if (code == 4 || code == 12) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.account_password_error));
            }
            FragmentSwitcher.getInstance().destroyCurrentTag();
            FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
        }
    };


    // 判断输入新密码是否含有空格
    private boolean containsSpace(String content) {
        // Compares each one-character substring with a single ASCII space, so tabs and other
        // whitespace are not caught. Example: "ab c" returns true at index 2.
        for (int i = 0; i < content.length(); i++) {
            if (" ".equals(content.substring(i, i + 1))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRealName() {
        return "NewRegist";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Turns the finish button green and clickable when checkInputFilled passes. Otherwise it
        // shows the 0x66-alpha green and makes the button unclickable.
        if (checkInputFilled()) {
            finishView.setTextColor(Color.parseColor("#31b153"));
            finishView.setClickable(true);
        } else {
            finishView.setTextColor(Color.parseColor("#6631b153"));
            finishView.setClickable(false);
        }
    }
}
