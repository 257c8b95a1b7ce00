/*
 * Processes a call peer's heartbeat. While the call is still up, it zeroes that peer's beat
 * counter in CallUtils and stores the device status the beat reports.
 */
package com.obtenix.qmsdk.notification.impl;

import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.apprtc.CallUtils;
import com.obtenix.qmsdk.common.CallHeartNotification;

/**
 * Type 1015: a call peer's heartbeat. Resets its unanswered-beat counter (so the 5 s timer in
 * CallUtils does not close it) and records the device status it reports.
 */
public class StuckHeartBeat implements NotificationProcessItf {
    @Override
    public void process(String json) {
        CallHeartNotification heart = JsonUtils.jsonToBean(json, CallHeartNotification.class);
        // Beats that arrive after hang-up are ignored, so counters and states of a finished call
        // are not touched again.
        if (CallUtils.getInst().isHungup()) {
            return;
        }
        CallUtils.setiHeartNum(heart.getSenderUid(), 0);
        CallUtils.getInst().setDev_state(heart.getSenderUid(), heart.getDev_status());
    }
}
