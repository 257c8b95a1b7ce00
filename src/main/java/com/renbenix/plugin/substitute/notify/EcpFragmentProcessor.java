/*
 * Parses the incoming JSON into a RemoteEcpNotification, hides the loading indicator, then passes
 * the parsed settings to whichever of the remote setting or remote timer fragments
 * FragmentSwitcher reports as current. If neither fragment is current, the notification is parsed
 * and then dropped.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.RemoteEcpNotification;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.fragment.RemoteSettingFragment;
import com.renbenix.plugin.substitute.fragment.RemoteTimerFragment;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

/**
 * 收到远端设置后刷新当前显示的设置页面
 */
public class EcpFragmentProcessor implements NotificationProcessItf {

    @Override
    public void process(String response) {
        RemoteEcpNotification notification = JsonUtils.jsonToBean(response, RemoteEcpNotification.class);
        // The dismiss runs before the tag checks, so the loading indicator is cleared even when no
        // fragment takes the update.
        LoadingHelper.dismiss();
        // currentTag holds the class name of the visible fragment, and a null tag skips both
        // updates.
        if (FragmentSwitcher.getInstance().currentTag != null) {
            if (FragmentSwitcher.getInstance().currentTag.equals(RemoteSettingFragment.class.getName())) {
                ((RemoteSettingFragment) FragmentSwitcher.getInstance()
                        .getFragmentByTag(RemoteSettingFragment.class.getName())).updateSetting(notification);
            } else if (FragmentSwitcher.getInstance().currentTag.equals(RemoteTimerFragment.class.getName())) {
                ((RemoteTimerFragment) FragmentSwitcher.getInstance()
                        .getFragmentByTag(RemoteTimerFragment.class.getName())).updateSetting(notification);
            }
        }
    }
}
