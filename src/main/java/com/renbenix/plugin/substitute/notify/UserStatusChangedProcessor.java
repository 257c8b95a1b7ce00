/*
 * Applies an online-status change to a known friend. When the notified status differs from the
 * stored one, a clone with the new status and a friend_flag of 0 is passed to
 * modifyFriendInfoByid.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.s2c.UserStatusChangedNotify;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

/**
 * 用户状态变更通知处理器
 */
public class UserStatusChangedProcessor implements NotificationProcessItf {
    @Override
    public void process(String msgInfo) {
        // Unknown uids and unchanged statuses are ignored. Any exception from parsing or lookup is
        // logged with its message rather than thrown.
        try {
            UserStatusChangedNotify userStatusChangedNotify = JsonUtils.jsonToBean(msgInfo, UserStatusChangedNotify.class);
            FriendInfo friendInfo = HostInterfaceManager.getHostApplicationItf().get_friendById(userStatusChangedNotify.getUid());
            if (friendInfo != null)
                if (friendInfo.getUser_online() != userStatusChangedNotify.getNewstatus()) {
                    FriendInfo friendInfotmp = friendInfo.clone();
                    friendInfotmp.setUser_online(userStatusChangedNotify.getNewstatus());
                    friendInfotmp.setFriend_flag(0);
                    HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(friendInfotmp);
                }
        } catch (Exception e) {
            HostInterfaceManager.getHostApplicationItf().addlog("userstatus error:" + e.getMessage());
        }
    }
}
