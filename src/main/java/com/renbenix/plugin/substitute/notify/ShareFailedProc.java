/*
 * Tells the user that a share failed by showing a toast and hiding the loading indicator. The
 * notification payload is never parsed.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.obtenix.R;

/**
 * 分享失败
 */
public class ShareFailedProc implements NotificationProcessItf {
    @Override
    public void process(String notificationStr) {
        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.what_shared_failed));
        LoadingHelper.hide();

    }
}
