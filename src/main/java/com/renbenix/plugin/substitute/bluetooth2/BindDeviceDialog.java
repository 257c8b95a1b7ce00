/*
 * Shows a dialog that cannot be cancelled and binds the app to either a device serial number (mode
 * 0) or a code typed into a second field (any other mode). onCreate sizes the layout from the
 * screen scale that measureScreen computes, and shows only the field for the current mode. The
 * confirm button goes to onClick, which checks the field and calls bindSerialNumber or
 * bindOldManCode. A serial bind derives a Bluetooth MAC and login credentials from the 12
 * characters, stores them in PreferenceUtil and hands off to the contact fragment to register or
 * log in. A code bind posts to the server and finishes in bindCallback, and onStop undoes the
 * back-button and menu changes made while the dialog is shown.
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

public class BindDeviceDialog extends Dialog implements View.OnClickListener {

    private Context context;

    /**
     * Ratios of the screen size to a 720 x 1280 reference, set by measureScreen. They stay 0 if
     * that method throws, which would give the dialog zero width.
     */
    private float widthScale;
    private float heightScale;
    private EditText serialInput;
    private EditText oldManInput;
    private TextView titleText;
    /**
     * 0 shows the serial-number field and any other value shows the code field; onCreate and
     * onClick both read it.
     */
    private int mode = 0;
    private Button confirmButton;

    public BindDeviceDialog(Context context, int mode) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.hideDialogUIMenu(this);

        View customView = getLayoutInflater().inflate(R.layout.no_bluetooth_login, null);
        // Must run before the width below is computed, because widthScale starts at 0.
        measureScreen();
        //隐藏返回图标
        CommonUtils.hideAppBackBtn();
        //设置 布局 参数
        int width = (int) (580.0f * widthScale);
        setContentView(customView, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        //不能向下取消
        setCancelable(false);
        serialInput = V.f(customView, R.id.xjb_s_n);
        oldManInput = V.f(customView, R.id.old_man_id);
        confirmButton = V.f(customView, R.id.btn_confrim);
        confirmButton.setText("OK--->确定");
        titleText = V.f(customView, R.id.dialog_title);
        if (mode == 0) {
            titleText.setText(StringResolver.getString(R.string.input_machine_s_n));
            serialInput.setVisibility(View.VISIBLE);
            oldManInput.setVisibility(View.GONE);
        } else {
            titleText.setText(StringResolver.getString(R.string.bind_old_man_code));
            serialInput.setVisibility(View.GONE);
            oldManInput.setVisibility(View.VISIBLE);
        }
        confirmButton.setOnClickListener(this);

        serialInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing sets the hint back to light gray after a failed submit turned it light
                // blue.
                serialInput.setHintTextColor(context.getResources().getColor(R.color.linghtgray));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        oldManInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                oldManInput.setHintTextColor(context.getResources().getColor(R.color.linghtgray));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        /**
         * 设置光标位置
         */
        Editable etext = serialInput.getText();
        Selection.setSelection(etext, etext.length());
    }

    public void measureScreen() {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // A 1080 x 1920 display gives 1.5 for both ratios.
            widthScale = (float) dm.widthPixels / (float) 720;
            heightScale = (float) dm.heightPixels / (float) 1280;
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 用序列号前8位生成蓝牙MAC地址
    public String toBluetoothMac(String serial) {
        // Needs at least 8 characters or substring throws; bindSerialNumber only passes input of
        // exactly 12 characters.
        String prefix = serial.substring(0, 8);
        StringBuilder builder = new StringBuilder(prefix);
        // Each insert offset counts the colons already added, so the prefix ABCDEFGH becomes
        // AB:CDEFGH, then AB:CD:EFGH, then AB:CD:EF:GH.
        builder.insert(2, ":");
        builder.insert(5, ":");
        builder.insert(8, ":");
        // Overwrites the second character with 9, so the example becomes A9:CD:EF:GH and the
        // method returns 97:13:A9:CD:EF:GH.
        builder.replace(1, 2, "9");
        return "97:13:" + builder.toString();
    }

    /**
     * Runs the same empty-field check and bind as onClick, but chooses the field from the type
     * argument rather than from the mode field. An empty field shows its prompt hint in light blue
     * and nothing is submitted; otherwise the trimmed text goes to the bind method.
     */
    public void submit(int type) {
        if (type == 0) {
            if (serialInput.getText().toString().equals("")) {
                serialInput.setHint(StringResolver.getString(R.string.input_machine_s_n));
                serialInput.setHintTextColor(context.getResources().getColor(R.color.lightBlue));
                return;
            }
            bindSerialNumber(serialInput.getText().toString().trim());
        } else {
            if (oldManInput.getText().toString().equals("")) {
                oldManInput.setHint(StringResolver.getString(R.string.input_old_man_code));
                oldManInput.setHintTextColor(context.getResources().getColor(R.color.lightBlue));
                return;
            }
            bindOldManCode(oldManInput.getText().toString().trim());
        }
    }

    @Override
    public void onClick(View view) {

        // Only the confirm button registers this listener, so this is the path every bind starts
        // from.
        if (view.getId() == R.id.btn_confrim) {
            if (mode == 0) {
                if (serialInput.getText().toString().equals("")) {
                    serialInput.setHint(StringResolver.getString(R.string.input_machine_s_n));
                    serialInput.setHintTextColor(context.getResources().getColor(R.color.lightBlue));
                    return;
                }
                bindSerialNumber(serialInput.getText().toString().trim());
            } else {
                if (oldManInput.getText().toString().equals("")) {
                    oldManInput.setHint(StringResolver.getString(R.string.input_old_man_code));
                    oldManInput.setHintTextColor(context.getResources().getColor(R.color.lightBlue));
                    return;
                }
                bindOldManCode(oldManInput.getText().toString().trim());
            }
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Receives the reply to bindOldManCode's request. Both outcomes hide the loading view shown
     * there and close the dialog.
     */
    ResultCallback bindCallback = new ResultCallback() {
        @Override
        public void processMessage(String data) {
            LoadingHelper.hideLoading();
            // On success the user record is set to bind type 1, and the service code from the
            // reply becomes both its service-provider flag and its phone number. A logout request
            // is then sent with no callback.
            QRBindResult qrBindResult = JsonUtils.jsonToBean(data, QRBindResult.class);
            HostInterfaceManager.getHostApplicationItf().get_me().setBind_type(1);
            HostInterfaceManager.getHostApplicationItf().get_me().setService_provider_flag(qrBindResult.getService_code());
            HostInterfaceManager.getHostApplicationItf().get_me().setUser_tel(qrBindResult.getService_code() + "");

            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/logout", null, null, null);
            dismiss();
        }

        @Override
        public void onError(int code) {
            LoadingHelper.hideLoading();
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.bind_fail));
            dismiss();
        }
    };

    /**
     * Submits the entered code as a QRSubmitInfo of info type 2 to /app/user/QRcodesubmit; the
     * reply is handled in bindCallback.
     */
    private void bindOldManCode(String serialNum) {
        String code = StringResolver.getString(R.string.wait_for_config);
        QRSubmitInfo qrSubmitInfo = new QRSubmitInfo();
        qrSubmitInfo.setInfoType(2);
        qrSubmitInfo.setQRCodeContent(serialNum);
        LoadingHelper.showLoading("");
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/QRcodesubmit", "submitinfo", qrSubmitInfo, bindCallback);
        Toast.makeText(FragmentSwitcher.getInstance().getOwner(), code, Toast.LENGTH_SHORT);
    }

    private void bindSerialNumber(String serialNum) {
        // Accepts exactly 12 characters. Any other length clears the field and shows the
        // incorrect-input hint in light blue, and the dialog stays open.
        if (serialNum.length() != 12) {
            serialInput.setText("");
            serialInput.setHint(StringResolver.getString(R.string.input_s_n_incorrect));
            serialInput.setHintTextColor(context.getResources().getColor(R.color.lightBlue));
            return;
        }
        // From here the dialog is closed, and the remaining steps work only on stored settings,
        // the device state and the contact fragment.
        dismiss();
        String mac = toBluetoothMac(serialNum);
        PreferenceUtil.getInstance().setBluetoothMac(mac);

        PreferenceUtil.getInstance().setString("noble", "1");

        //设定亮屏方式
        PreferenceUtil.getInstance().setString("BrightscreenWay", "1");

        // The device state is disabled, reset and set to state 3 before the new credentials are
        // applied.
        DeviceStateManager.getInstance().enabled = false;
        DeviceStateManager.getInstance().reset();
        DeviceStateManager.getInstance().setState(3);

        UserInfo userInfo = HostInterfaceManager.getHostApplicationItf().get_me();
        int bindFlag = 0;
        // bindFlag becomes 1 only when a user record exists and its online value is 2. Any bind
        // type other than 1 is set to 0.
        if (userInfo != null) {

            if (HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() != 1) {
                HostInterfaceManager.getHostApplicationItf().get_me().setBind_type(0);
            }
            if ((HostInterfaceManager.getHostApplicationItf().get_me().getUser_online() == 2) ) {
                bindFlag = 1;
            }
        }
        // For 123456789012 the identity is 12345678 and the password is 9012; the same first 8
        // characters also built the MAC above.
        String indentfy = serialNum.substring(0, serialNum.length() - 4);
        String passWord = serialNum.substring(serialNum.length() - 4);
        String oldIndentfy = PreferenceUtil.getInstance().getIdentity();
        String oldPassWord = PreferenceUtil.getInstance().getPassword();
        // The full serial is stored under tempsn in the host's global map.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("tempsn", serialNum);
        SubContactFragment contactview = null;

        // When no identity is stored yet, the new credentials are saved and the fragment stored
        // under contactview, if there is one, runs fastRegister.
        if (oldIndentfy.isEmpty()) {
            PreferenceUtil.getInstance().setIdentity(indentfy);
            PreferenceUtil.getInstance().setPassword(passWord);
            contactview = (SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
            if (contactview != null) {
                contactview.fastRegister();
            }
            return;
        }
        // The same identity and password with bindFlag set means nothing is saved. If
        // SubContactFragment is the current fragment, its onShow is run again on the UI thread.
        if (indentfy.equals(oldIndentfy) && passWord.equals(oldPassWord) && bindFlag != 0) {
            if ( FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())) {
                FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SubContactFragment f = (SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName());
                        f.onShow();
                    }
                });

            }
            return;
        }

        // Every other case, meaning a different serial or a bindFlag of 0, overwrites the stored
        // credentials and calls fastLogin.
        PreferenceUtil.getInstance().setIdentity(indentfy);
        PreferenceUtil.getInstance().setPassword(passWord);
        contactview = (SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
        if (contactview != null) {
            contactview.fastLogin();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Restores the back button that onCreate hid.
        CommonUtils.showAppBackBtn();
        CommonUtils.hideBottomUIMenu();
    }
}
