/*
 * Handles a friend-list answer. It stores the received list in the host's global map, then gives
 * the raw JSON to the callback that QMCoreApi holds for that sender, wrapped in a Message.
 */
package com.obtenix.qmsdk.notification.impl;

import android.os.Message;

import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.QMCoreApi;

/**
 * Type 1031: a peer's answer to a friend-list query (1030) sent by QMCoreApi.getFriends or
 * getFriendsByGid. The list goes to global "getfriendlst" and the JSON to the waiting callback.
 */
public class FriendGETOKNotificationProc implements NotificationProcessItf {
    @Override
    public void process(String json) {
        GetFriendNotification notification = JsonUtils.jsonToBean(json, GetFriendNotification.class);
        // A reply without a list keeps the previous global entry instead of clearing it.
        if (notification.getFriendInfoList() != null) {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("getfriendlst", notification.getFriendInfoList());
        }
        // The callback is looked up by sender uid, and the global map was already updated whether
        // or not anyone is waiting.
        ResultCallback callback = QMCoreApi.takeFriendCallback(notification.getSenderUid());
        if (callback == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("friend list nobody waits for:" + notification.getSenderUid());
            return;
        }
        Message msg = new Message();
        // The callback gets the JSON unparsed in obj, with what fixed at 1, so the caller decodes
        // it itself.
        msg.what = 1;
        msg.obj = json;
        callback.sendMessage(msg);
    }
}
