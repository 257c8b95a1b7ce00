/*
 * Reports a failed remote setting. When a FragmentSwitcher instance exists, it hides the loading
 * indicator and shows a failure toast. The payload is never read.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.obtenix.R;

/**
 * 远控设置失败
 */
public class RemoteSettingFailedProc implements NotificationProcessItf {

    @Override
    public void process(String notificationStr) {
        // Without an instance the notice is dropped with no feedback.
        if (FragmentSwitcher.getInstance() != null) {
            LoadingHelper.hide();
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remote_setting_failed));
        }
    }
}
