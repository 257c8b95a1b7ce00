/*
 * Handles the notification that a remote setting was applied: it hides the loading indicator,
 * shows a success toast and, when the new-timer screen is current, navigates back from it. The
 * JSON payload is ignored.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.fragment.NewTimerFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.obtenix.R;

public class RemoteSettingSuccessProcessor implements NotificationProcessItf {
    @Override
    public void process(String jsonObj) {
        LoadingHelper.hide();
        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remote_setting_success));
        // Other screens stay where they are.
        if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(NewTimerFragment.class.getName())) {
            FragmentSwitcher.getInstance().chgFragment("back");
        }
    }
}
