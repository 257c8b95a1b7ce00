/*
 * Receives a friend list sent back by a peer and stores it in the host's global map under
 * "getfriendlst" for later reads. It then shows a success toast and hides the loading indicator.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

/**
 * 好友列表返回
 */
public class FriendListSyncProc implements NotificationProcessItf {

    @Override
    public void process(String notificationStr) {
        GetFriendNotification getFriendNotification = JsonUtils.jsonToBean(notificationStr, GetFriendNotification.class);
        // Each reply overwrites the list stored by the previous one.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("getfriendlst", getFriendNotification.getFriendInfoList());

        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.operate_success));
        LoadingHelper.hide();
    }
}
