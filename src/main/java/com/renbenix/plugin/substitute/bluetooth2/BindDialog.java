/*
 * A dialog that links the user to a device in one of two ways, chosen by the mode given to the
 * constructor. Mode 0 takes a 12-character serial number and handles it locally in
 * bindSerialNumber. It derives and stores a Bluetooth address, resets DeviceStateManager, and
 * stores the identity and password. It then asks the contact fragment to register, log in or
 * refresh. Any other mode sends the typed code to the server, and bindCallback applies the reply
 * to the current user. onCreate hides the app back button and onStop shows it again.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.QRBindResult;
import com.renbenix.plugin.substitute.entity.QRSubmitInfo;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class BindDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * 0 selects the serial-number field and bindSerialNumber; any other value selects the code
     * field and submitQrCode.
     */
    private int mode = 0;

    private EditText edt;
    private EditText oldManCodeEdt;
    private Button btnConfirm;
    /**
     * Ratios of the real screen size to a 720x1280 design size, filled by initScreenScale.
     */
    private float widthScale;
    private float heightScale;

    public BindDialog(Context context, int mode) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.mode = mode;
    }

    private TextView title;
    /**
     * Receives the server reply to submitQrCode. Both paths first dismiss the loading indicator
     * that submitQrCode opened, and both close the dialog.
     */
    ResultCallback bindCallback = new ResultCallback() {
        @Override
        public void processMessage(String returnmsg) {
            LoadingHelper.dismissLoading();

            QRBindResult result = (QRBindResult) JsonUtils.jsonToBean(returnmsg,
                    QRBindResult.class);
            // Marks the current user as bound with bind type 1 and stores the returned service
            // code as both the provider flag and the user's phone number.
            HostInterfaceManager.getHostApplicationItf().get_me().setBind_type(1);
            HostInterfaceManager.getHostApplicationItf().get_me().setService_provider_flag(result.getService_code());
            HostInterfaceManager.getHostApplicationItf().get_me().setUser_tel("" + result.getService_code());

            // Sends the logout command only after the user object has been updated. No callback is
            // passed, so no reply is handled here.
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/logout", null, null, null);
            dismiss();
        }

        @Override
        public void onError(int code) {
            LoadingHelper.dismissLoading();
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.bind_fail));
            dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.hideDialogUIMenu(this);
        View v = getLayoutInflater().inflate(R.layout.no_bluetooth_login, null);
        // Must run before the width below is computed, because that width reads widthScale.
        initScreenScale();
        CommonUtils.hideAppBackBtn();
        // The 580 design units are scaled to the screen. For example, on a 1080-pixel-wide screen
        // widthScale is 1.5, so the dialog is 870 pixels wide.
        int width = (int) (580 * widthScale);
        setContentView(v, new LinearLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(true);
        edt = (EditText) V.f(v, R.id.xjb_s_n);
        oldManCodeEdt = (EditText) V.f(v, R.id.old_man_id);
        btnConfirm = (Button) V.f(v, R.id.btn_confrim);
        title = (TextView) V.f(v, R.id.dialog_title);
        // Only one of the two input fields is shown. onClick reads whichever field matches the
        // same mode.
        if (mode == 0) {
            title.setText(StringResolver.getString(R.string.input_machine_s_n));
            edt.setVisibility(View.VISIBLE);
            oldManCodeEdt.setVisibility(View.GONE);
        } else {
            title.setText(StringResolver.getString(R.string.bind_old_man_code));
            edt.setVisibility(View.GONE);
            oldManCodeEdt.setVisibility(View.VISIBLE);
        }
        btnConfirm.setOnClickListener(this);
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing restores the light-gray hint colour, undoing the light-blue highlight
                // that onClick sets on an empty submit.
                edt.setHintTextColor(context.getResources().getColor(R.color.linghtgray));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        oldManCodeEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                oldManCodeEdt.setHintTextColor(context.getResources().getColor(R.color.linghtgray));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Puts the caret at the end of any text already in the serial-number field.
        Editable etext = edt.getText();
        Selection.setSelection(etext, etext.length());
    }

    /**
     * Falls back to leaving both scales unchanged if reading the display metrics throws. The
     * exception is only printed.
     */
    public void initScreenScale() {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            widthScale = screenWidth / 720f;
            heightScale = screenHeight / 1280f;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confrim) {
            if (mode == 0) {
                // The empty test runs on the untrimmed text. Input made only of spaces passes it,
                // and bindSerialNumber then sees a trimmed length other than 12 and shows the
                // incorrect-number hint.
                if (edt.getText().toString().equals("")) {
                    edt.setHint(StringResolver.getString(R.string.input_machine_s_n));
                    edt.setHintTextColor(context.getResources().getColor(R.color.lightBlue));
                    return;
                }
                bindSerialNumber(edt.getText().toString().trim());
            } else {
                if (oldManCodeEdt.getText().toString().equals("")) {
                    oldManCodeEdt.setHint(StringResolver.getString(R.string.input_old_man_code));
                    oldManCodeEdt
                            .setHintTextColor(context.getResources().getColor(R.color.lightBlue));
                    return;
                }
                submitQrCode(oldManCodeEdt.getText().toString().trim());
            }

        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Builds the device's Bluetooth MAC address from the first eight characters of its serial number.
     */
    public String formatMacAddress(String bluetoothAddr) {
        // Takes the first 8 characters, adds three colons, sets the second character to '9' and
        // puts a fixed prefix in front. For example, "AB12CD34EF56" gives "AB:12:CD:34", then
        // "A9:12:CD:34", and returns "97:13:A9:12:CD:34". The only caller passes exactly 12
        // characters, so the substring cannot run short.
        String addr = bluetoothAddr.substring(0, 8);
        StringBuilder sb = new StringBuilder(addr);
        sb.insert(2, ":");
        sb.insert(5, ":");
        sb.insert(8, ":");
        sb.replace(1, 2, "9");
        String mac = "97:13:";
        mac += sb.toString();
        return mac;
    }

    private void submitQrCode(String scannerData) {
        // The loading indicator stays up until bindCallback dismisses it, on either success or
        // error.
        LoadingHelper.showLoading("");
        String msg = StringResolver.getString(R.string.wait_for_config);
        QRSubmitInfo qrSubmitInfo = new QRSubmitInfo();
        qrSubmitInfo.setInfoType(2);
        qrSubmitInfo.setQRCodeContent(scannerData);
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/QRcodesubmit", "submitinfo", qrSubmitInfo, bindCallback);
        // The wait message appears as soon as the request is sent, not when the reply arrives.
        Toast
                .makeText(FragmentSwitcher.getInstance().getOwner(), msg, Toast.LENGTH_SHORT).show();
    }

    private void bindSerialNumber(String sn) {
        // Only a trimmed length of exactly 12 is accepted. Anything else clears the field and
        // shows the incorrect-number hint.
        if (sn.length() == 12) {
            // The dialog closes before any of the binding work below runs.
            dismiss();
            String bluetoothAddr = formatMacAddress(sn);
            PreferenceUtil.getInstance().setBluetoothMac(bluetoothAddr);
            PreferenceUtil.getInstance().setString("noble", "" + 1);
            PreferenceUtil.getInstance().setString("BrightscreenWay", "" + 1);

            // Disables the device state manager, resets it and moves it to state 3, so later
            // device handling starts from the new address.
            DeviceStateManager.getInstance().enabled = false;
            DeviceStateManager.getInstance().reset();
            DeviceStateManager.getInstance().setState(3);
            UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
            // A user already at bind type 1 keeps it. Any other non-null user is set to 0.
            if (me != null && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() != 1) {
                HostInterfaceManager.getHostApplicationItf().get_me().setBind_type(0);
            }
            // True only when a current user exists and its online value is 2. It decides the
            // middle branch below.
            boolean is_add_friend = HostInterfaceManager.getHostApplicationItf().get_me() != null
                    && HostInterfaceManager.getHostApplicationItf().get_me().getUser_online() == 2;
            // The serial number doubles as the login: all but the last four characters are the identity, those four the password.
            String username = sn.substring(0, sn.length() - 4);
            String bottom4 = sn.substring(sn.length() - 4);
            // For "AB12CD34EF56" the identity is "AB12CD34" and the password "EF56". They are
            // compared with the stored pair below.
            String identity = PreferenceUtil.getInstance().getIdentity();
            String password = PreferenceUtil.getInstance().getPassword();
            // Keeps the raw serial number in the host's global map under "tempsn".
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("tempsn", sn);
            // With no stored identity, the derived credentials are saved and the "contactview"
            // fragment, if one is registered, performs a fast registration.
            if (identity.isEmpty()) {
                PreferenceUtil.getInstance().setIdentity(username);
                PreferenceUtil.getInstance().setPassword(bottom4);
                SubContactFragment view = (SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .get("contactview");
                if (view != null) {
                    view.fastRegister();
                }

            } else if (username.equals(identity) && bottom4.equals(password) && is_add_friend) {

                // Reached only when the stored credentials match and the online value is 2. If the
                // contact fragment is the current one it is refreshed on the UI thread; otherwise
                // nothing happens.
                if (FragmentSwitcher.getInstance().currentTag != null
                        && FragmentSwitcher.getInstance().currentTag
                        .equals(SubContactFragment.class.getName())) {
                    FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SubContactFragment ui = (SubContactFragment) FragmentSwitcher
                                    .getInstance()
                                    .getFragmentByTag(SubContactFragment.class.getName());
                            ui.onShow();
                        }
                    });

                }
            } else {
                // Different credentials, or matching ones while the online value is not 2,
                // overwrite the stored pair and trigger a fast login through the contact fragment.
                PreferenceUtil.getInstance().setIdentity(username);
                PreferenceUtil.getInstance().setPassword(bottom4);
                SubContactFragment view = (SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .get("contactview");
                if (view != null) {
                    view.fastLogin();
                }

            }
        } else {
            // Clears the bad input so the light-blue hint becomes visible.
            edt.setText("");
            edt.setHint(StringResolver.getString(R.string.input_s_n_incorrect));
            edt.setHintTextColor(context.getResources().getColor(R.color.lightBlue));
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reverses the hideAppBackBtn call made in onCreate.
        CommonUtils.showAppBackBtn();
        CommonUtils.hideBottomUIMenu();
    }
}
