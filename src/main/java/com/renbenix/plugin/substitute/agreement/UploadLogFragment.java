/*
 * Gives a screen with one button that asks the host to upload its log files. The button first adds
 * a line to the host log, then calls the host's uploadLog, then shows a toast saying the upload
 * has started. Both back controls return to the previous screen through FragmentSwitcher.
 */
package com.renbenix.plugin.substitute.agreement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

/**
 * Desc:
 * 日志上传
 */

public class UploadLogFragment extends BaseFragment {
    private View rootView;
    private ImageView backIcon;
    private Context appContext;
    Button uploadButton;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_uploadlog, container, false);
        // The host application is kept as the context.
        appContext = HostInterfaceManager.getHostApplicationItf().getApplication();

        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        backIcon.setOnClickListener(clickListener);

        TextView f = V.f(rootView, R.id.tv_back);
        f.setVisibility(View.VISIBLE);
        f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        uploadButton = V.f(rootView, R.id.btn_upload_log);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes a line to the host log, starts the host upload, and shows a toast, in
                // that order; nothing here waits for or reports the upload's result.
                HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_logcat));
                HostInterfaceManager.getHostApplicationItf().uploadLog();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.upload_logcat_started));
            }
        });
        return rootView;
    }

    /**
     * 按钮监听器
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only iv_back is given this listener in initView; the tv_aboutus_agree case applies
            // if that view is ever wired to it.
            switch (v.getId()) {
                case R.id.tv_aboutus_agree:
                    // When judgeFunction reports true for "nb" or for "txcx", the click returns
                    // without opening AgreementFragment.
                    if (CommonUtils.judgeFunction("nb")) {
                        return;
                    }

                    if (CommonUtils.judgeFunction("txcx")) {
                        return;
                    }

                    FragmentSwitcher.getInstance().chgFragment(AgreementFragment.class.getName());
                    break;
                case R.id.iv_back:
                    FragmentSwitcher.getInstance().chgFragment("back");
                    break;
            }
        }
    };

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getRealName() {
        return "UploadLog";
    }
}
