/*
 * Handles a bind-failure notification by ignoring its payload and showing a host toast built from
 * two string resources with the application name placed between them.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.plugin.substitute.common.HostMethodUtils;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.obtenix.R;

public class BindFailProcessor implements NotificationProcessItf {
    @Override
    public void process(String data) {

        HostInterfaceManager.getHostApplicationItf().toast(
                StringResolver.getString(R.string.bind_for) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.fail_));

    }

}
