/*
 * Stores the device rotation from a notification as the TurnScreen preference: "0" when
 * dev_rotation is positive and "1" for any other value.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.renbenix.plugin.substitute.entity.TurnScreenNotification;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;

public class TurnScreenProcessor implements NotificationProcessItf{

    @Override
    public void process(String data){
        TurnScreenNotification turnScreenNotification = JsonUtils.jsonToBean(data,TurnScreenNotification.class);
        Log.e("sub", "TurnScreen=" + turnScreenNotification.getDev_rotation());
        // The comparison is exact and case-sensitive, so "Positive" also stores "1".
        if (turnScreenNotification.getDev_rotation().equals("positive")) {
            PreferenceUtil.getInstance().setString("TurnScreen", "0");
        } else {
            PreferenceUtil.getInstance().setString("TurnScreen", "1");
        }
    }
}
