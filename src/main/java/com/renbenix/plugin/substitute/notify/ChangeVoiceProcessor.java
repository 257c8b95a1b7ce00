/*
 * Applies a voice-switch notification by showing or hiding the no-video layout of the current call
 * fragment, according to the notification's flag.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.renbenix.plugin.substitute.entity.ChangeYuYinNotification;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

public class ChangeVoiceProcessor implements NotificationProcessItf {

    @Override
    public void process(String data){
        Log.e("sub", "ChangeYuYinNotificationProc=" + data);
        ChangeYuYinNotification changeYuYinNotification = JsonUtils.jsonToBean(data, ChangeYuYinNotification.class);
        // The two tags are checked separately, but currentTag holds one value, so at most one
        // fragment is updated. On any other screen the notification is only logged.
        if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals("call_in")) {
            CallFragment CallFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag("call_in");
            CallFragment.setNoVideoLayoutVisible(changeYuYinNotification.isFlag());
        }
        if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals("call_out")) {
            CallFragment CallFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag("call_out");
            CallFragment.setNoVideoLayoutVisible(changeYuYinNotification.isFlag());
        }

    }
}
