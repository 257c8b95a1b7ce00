/*
 * Answers a friend-list query by sending the local contact list to the asking sender as a type
 * 1031 notification. It leaves out the entry whose phone number equals this user's service
 * provider flag.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

import java.util.List;

/**
 * 刷新好友列表同步请求
 */
public class FriendListQueryProc implements NotificationProcessItf {

    @Override
    public void process(String notificationStr) {
        Notification notification = JsonUtils.jsonToBean(notificationStr, Notification.class);
        // 发送好友列表
        GetFriendNotification getFriendNotification = new GetFriendNotification();
        getFriendNotification.setNotify_type(1031);

        //不要把代接员自己添加进去
        List<FriendInfo> friinfoList = HostInterfaceManager.getHostApplicationItf().get_friendList();
        FriendInfo mySecond = null;
        // Only the first matching entry is picked. Later entries with the same number stay in the
        // list.
        for (int i = 0; i < friinfoList.size(); i++) {
            if (friinfoList.get(i).getUser_tel().equals(String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()))) {
                mySecond = friinfoList.get(i);
                break;
            }
        }
        // When nothing matched, mySecond is null, and removing it leaves a list without null
        // entries unchanged.
        friinfoList.remove(mySecond);

        getFriendNotification.setFriendInfoList(friinfoList);

        // 回复直接聊天
        C2CMethod.send("" + notification.getSenderUid(), getFriendNotification);
    }

}
