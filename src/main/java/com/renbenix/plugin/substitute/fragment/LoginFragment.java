/*
 * Shows a login form, sends the entered phone number and password to QMCoreApi, and then either
 * routes to a contact screen or shows an error toast. The confirm button's click handler sets
 * loginInProgress and then calls loginService or loginUser. loginCallback clears that flag on
 * success or failure, so further taps are ignored while a request is pending. On success the
 * callback stores login state in PreferenceUtil, empties the FragmentSwitcher stack and picks the
 * next fragment from stored preferences and the current host user. A connectivity receiver is
 * registered when the view is built and released in onDestroy.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.receiver.NetworkStateReceiver;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

/**
 * Every view field and the receiver are assigned in initView, so the callbacks,
 * setNetworkLoginVisible and onDestroy depend on initView having run first.
 */
public class LoginFragment extends BaseFragment {
    EditText et_login_tel;
    EditText et_login_passwd;
    private TextView tv_network_login;
    private LinearLayout regist_layout;
    private NetworkStateReceiver connectivityReceiver;
    /**
     * Both login endpoints share this callback. processMessage handles success and onError handles
     * failure, and both reset loginInProgress so the confirm button works again.
     */
    ResultCallback loginCallback = new ResultCallback() {

        @Override
        public void processMessage(String arg0) {
            // The flag and the spinner are cleared before the isFinished check. A reply that
            // arrives after the fragment has finished still leaves them reset, but the navigation
            // below is skipped.
            LoginFragment.this.loginInProgress = false;
            LoadingHelper.dismiss();
            if (isFinished()) {
                return;
            }

            // The login type and logged-in flag are stored before any navigation, so the next
            // screen already sees the logged-in state.
            PreferenceUtil.getInstance().setType(4);
            PreferenceUtil.getInstance().setIsLogin(true);

            InputMethodManager imm = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_login_tel.getWindowToken(), 0);

            FragmentSwitcher.getInstance().removeAll();

            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
            // ISOLDAPP defaults to "0", so when nothing is stored the else branch runs and
            // ContactMainFragment opens. With "1" stored, the serviceapp function check chooses
            // between ServiceStaffFragment and ContactFragment.
            if(PreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1")){
                if(CommonUtils.judgeFunction("serviceapp")){
                    FragmentSwitcher.getInstance().chgFragment(ServiceStaffFragment.class.getName());
                }else {
                    FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                }
            }else {
                // In the default branch, a user whose category is 4 gets the serviceapp preference
                // written as "1" before ContactMainFragment opens.
                if(HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 4){
                    PreferenceUtil.getInstance().setString("serviceapp","1");
                }
                FragmentSwitcher.getInstance().chgFragment(ContactMainFragment.class.getName());
            }
            // The host's connectVelladex method runs after navigation, on every success path that
            // passes the isFinished check.
            HostInterfaceManager.getHostApplicationItf().hostMethod("connectVelladex", null, null);
        }

        @Override
        public void onError(int arg0) {
            Log.d("sub", "code:" + arg0);
            LoginFragment.this.loginInProgress = false;

            // Codes 4 and 12 share the account/password message, and 21, 22, 23 and 25 each have
            // their own message. Code 1000 shows no toast, and any other code falls through to the
            // generic retry message.
            switch (arg0) {
                case 4:
                case 12:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.account_password_error));
                    break;

                case 21:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.login_no_permissions));
                    break;
                case 22:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.login_service_only));
                    break;
                case 23:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.login_no_permissions_service));
                    break;
                case 25:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.login_no_permissions_service_2));
                    break;
                case 1000:
                    break;
                default:
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.login_error_repeat));
                    break;
            }

            // The spinner is dismissed after the switch, so it closes for every error code,
            // including the silent 1000.
            LoadingHelper.dismiss();
        }

    };
    /**
     * Guards the confirm button against repeat taps. It is set in the click handler and cleared on
     * an empty password, on no network, or in either callback.
     */
    private boolean loginInProgress = false;

    @Override
    protected View initView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_login, container, false);

        regist_layout = (LinearLayout) V.f(res, R.id.regist_layout);

        final TextView loginConfirm = CommonUtils.findViewById(res, R.id.tv_login_confirm);

        tv_network_login = (TextView) res.findViewById(R.id.tv_network_login);

        loginConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The flag is taken before validation, so every early exit below must reset it, or
                // the button would ignore all later taps.
                if (loginInProgress) {
                    return;
                } else {
                    loginInProgress = true;
                }
                CommonUtils.hideSoftInput();
                // Only the password is checked for emptiness here. An empty phone field is handled
                // by making the confirm button unclickable.
                if (TextUtils.isEmpty(et_login_passwd.getText().toString())) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.password_cannot_null));
                    loginInProgress = false;
                } else {
                    // Without a network, no request is sent and no spinner is shown. The flag is
                    // released and a short toast explains why.
                    if (CommonUtils.isNetworkAvailable()) {
                        LoadingHelper.show("");
                        // judgeFunction("serviceapp") chooses between the service and user login
                        // endpoints; both report back through loginCallback.
                        if(CommonUtils.judgeFunction("serviceapp")){
                            QMCoreApi.loginService(et_login_tel.getText().toString(), et_login_passwd.getText().toString(), loginCallback);
                        }else {
                            QMCoreApi.loginUser(et_login_tel.getText().toString(), et_login_passwd.getText().toString(), loginCallback);
                        }
                    } else {
                        loginInProgress = false;
                        Toast.makeText(getOwner(), StringResolver.getString(R.string.network_status), Toast.LENGTH_SHORT).show();
                    }
                }

            }

        });

        et_login_tel = CommonUtils.findViewById(res, R.id.et_login_tel);
        // The phone field is prefilled with the stored identity, and the button state is set once
        // here because the TextWatcher only fires on later edits. For example, a stored identity
        // makes the button solid white and clickable, while an empty one leaves it at about 70%
        // alpha white (#b3ffffff) and unclickable.
        et_login_tel.setText(PreferenceUtil.getInstance().getIdentity());
        // setClickable here runs after setOnClickListener above, so the disabled state set here is
        // the one that holds.
        if (et_login_tel.getText().length() > 0) {
            loginConfirm.setTextColor(Color.parseColor("#ffffff"));
            loginConfirm.setClickable(true);
        } else {
            loginConfirm.setTextColor(Color.parseColor("#b3ffffff"));
            loginConfirm.setClickable(false);
        }
        et_login_tel.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The same rule as the initial check is applied again on every edit, including
                // when the field is cleared.
                if (et_login_tel.getText().length() > 0) {
                    loginConfirm.setTextColor(Color.parseColor("#ffffff"));
                    loginConfirm.setClickable(true);
                } else {
                    loginConfirm.setTextColor(Color.parseColor("#b3ffffff"));
                    loginConfirm.setClickable(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        et_login_passwd = CommonUtils.findViewById(res, R.id.et_login_passwd);
        TextView tv_login_regist = (TextView) res.findViewById(R.id.tv_login_regist);
        ImageView tv_login_resetpwd = (ImageView) res.findViewById(R.id.tv_login_resetpwd);
        tv_login_regist.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The current tag is destroyed before switching to registration; the
                // reset-password handler below switches without destroying it.
                FragmentSwitcher.getInstance().destroyCurrentTag();
                FragmentSwitcher.getInstance().chgFragment(NewRegistFragment.class.getName());
            }
        });

        tv_login_resetpwd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Bundle bundle = new Bundle();
                // The current phone text is passed under "userTel"; an empty field passes an empty
                // string.
                bundle.putString("userTel",et_login_tel.getText().toString());
                FragmentSwitcher.getInstance().chgFragment(ResetPasswordFragment.class.getName(),bundle);
            }
        });

        TextView loginCancel = (TextView) res.findViewById(R.id.tv_cancel);
        loginCancel.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View arg0) {
                // "back" is passed to chgFragment as a tag string rather than as a class name.
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        // The receiver is registered each time initView runs, and the field keeps only the most
        // recent one for onDestroy to unregister.
        registerConnectivityReceiver();
        return res;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Orientation is applied again each time the fragment is shown, not only when it is
        // created.
        toggleScreenOrientation();
    }

    /**
     * Any stored value other than "landscape", including the default "portrait" used when the key
     * is missing, forces portrait and writes "portrait" back. Afterwards the preference holds one
     * of the two values. Exceptions are logged and swallowed.
     */
    private void toggleScreenOrientation() {
        try {
            if ("landscape".equals(PreferenceUtil.getInstance().getString("screenOrientation", "portrait"))) {
                PreferenceUtil.getInstance().setString("screenOrientation", "landscape");
                FragmentSwitcher.getInstance().getOwner().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                PreferenceUtil.getInstance().setString("screenOrientation", "portrait");
                FragmentSwitcher.getInstance().getOwner().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            Log.e("sub", "forceVertical e  ===" + e.toString());
        }
    }

    // true hides the network hint, false shows it
    public void setNetworkLoginVisible(boolean isShow) {
        if (isShow) {
            tv_network_login.setVisibility(View.GONE);
        } else {
            tv_network_login.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        unregisterConnectivityReceiver();
        super.onDestroy();
    }

    @Override
    public String getRealName() {
        return "Login";
    }

    private void registerConnectivityReceiver() {
        // Filters on the connectivity-change broadcast action string, written out directly.
        IntentFilter intFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityReceiver = new NetworkStateReceiver();
        getOwner().registerReceiver(connectivityReceiver, intFilter);
    }

    private void unregisterConnectivityReceiver() {
        getOwner().unregisterReceiver(connectivityReceiver);
    }
}
