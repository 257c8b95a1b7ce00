/*
 * Handles a busy notice. The sender id is looked up among the peers of the current call through
 * CallUtils, and only a known peer's busy state goes to both registered call callbacks.
 */
package com.obtenix.qmsdk.notification.impl;

import com.renbenix.common.Notification;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.common.util.App;
import com.obtenix.qmsdk.apprtc.CallUtils;

/**
 * Type 1005: the called peer is in another call. Reported to both call listeners when the sender
 * is a peer of the current call.
 */
public class CallBusyNotificationProc implements NotificationProcessItf {
    @Override
    public void process(String json) {
        Notification notification = JsonUtils.jsonToBean(json, Notification.class);
        // A busy from anyone outside the current call is logged and dropped, so neither callback
        // hears of it.
        if (CallUtils.getInst().getPeerInfoById(notification.getSenderUid()) == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("busy from non-peer:" + notification.getSenderUid());
            return;
        }
        // The first callback gets the peer's topic_tome as text; the second gets the raw
        // notification JSON.
        App.getInst().getCallBack().onBusy("" + CallUtils.getInst().getPeerInfoById(notification.getSenderUid()).getTopic_tome());
        App.getInst().getXJBCallBack().onBusy(json);
    }
}
