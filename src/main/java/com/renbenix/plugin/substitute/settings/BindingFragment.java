/*
 * Draws a QR code for the signed-in user's topic and asks the server for a typed-in function code,
 * showing the reply in a clickable text. Each tap on the code, and the first display, sends the
 * same request. Replies that arrive after the page has finished are ignored, and the back arrow,
 * the back text and remote key 0 all return through FragmentSwitcher.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenix.qmsdk.common.BitmapTool;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2c.BindQRInfo;
import com.renbenix.common.c2s.FunctionCodeInfo;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

/**
 * The device's binding page (settings row "QR code", key 1 on tvdev): the QR image of a BindQRInfo
 * holding the device's topic_tome, which a phone scans to send its bind request (BindRequestProcessor),
 * and the function code (/app/user/functioncoderequest, code type 1) for typing in instead; a tap on
 * the code asks for a new one. A bind that succeeds while this page shows leaves it for the home page
 * (BindRequestProcessor, LoginNotifyProcessor).
 */
public class BindingFragment extends BaseFragment {
    private TextView codeText;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_binding, container, false);
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        };
        view.findViewById(R.id.iv_back).setOnClickListener(back);
        view.findViewById(R.id.tv_back).setOnClickListener(back);
        ImageView qrImage = (ImageView) view.findViewById(R.id.im_binding_qr);
        codeText = (TextView) view.findViewById(R.id.tv_binding_code);
        codeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        // With no signed-in user the page draws no QR code and sends no code request; it shows the
        // failure text instead.
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        if (me != null) {
            BindQRInfo qrInfo = new BindQRInfo();
            qrInfo.setTopic(me.getTopic_tome());
            // The QR payload is the JSON of a BindQRInfo that holds only the topic.
            BitmapTool.createQRImage(JsonUtils.objectToJson(qrInfo), qrImage);
            requestCode();
        } else {
            codeText.setText(StringResolver.getString(R.string.get_bind_code_fail));
        }
        return view;
    }

    /**
     * Every call sends a new request with code type 1 under the key "codeinfo". The latest reply
     * to arrive overwrites the text.
     */
    private void requestCode() {
        FunctionCodeInfo info = new FunctionCodeInfo();
        info.setCodeType(1);
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/functioncoderequest", "codeinfo", info, new ResultCallback() {
            @Override
            public void processMessage(String result) {
                // The update is skipped once isFinished() is true, so a late reply leaves the page
                // alone.
                if (isFinished()) {
                    return;
                }
                FunctionCodeInfo code = JsonUtils.jsonToBean(result, FunctionCodeInfo.class);
                // A reply that doesn't parse clears the text rather than keeping an older code.
                codeText.setText(code == null ? "" : code.getFunctionCode());
            }

            @Override
            public void onError(int err) {
                if (isFinished()) {
                    return;
                }
                codeText.setText(StringResolver.getString(R.string.get_bind_code_fail));
            }
        });
    }

    /** tvdev remote: 0 goes back. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes key 0; every other key returns false and is passed on.
        if (keyCode == KeyEvent.KEYCODE_0) {
            FragmentSwitcher.getInstance().chgFragment("back");
            return true;
        }
        return false;
    }

    @Override
    public String getRealName() {
        return "SubBinding";
    }
}
