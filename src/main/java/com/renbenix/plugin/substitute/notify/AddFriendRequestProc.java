/*
 * Screens a friend-add request before forwarding it to the server. The sender is looked up among
 * local friends. Only a sender that passes the check below reaches C2SMethod.requestAddFriend. Any
 * other sender gets a toast plus a type 1029 refusal sent back through C2CMethod.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.MngFriendNotification;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;

/**
 * 通过通知
 */
public class AddFriendRequestProc implements NotificationProcessItf {

    /**
     * Replaced by each process call.
     */
    MngFriendNotification mngFriendNotification ;

    @Override
    public void process(String notificationStr) {
        mngFriendNotification = JsonUtils.jsonToBean(notificationStr, MngFriendNotification.class);
        FriendInfo friendInfo = HostInterfaceManager.getHostApplicationItf().get_friendById(mngFriendNotification.getSenderUid());
        if (null == friendInfo) {
            // An unknown sender gets a placeholder with flag 0, so the 0x40 bit test below cannot
            // pass for it.
            friendInfo = new FriendInfo();
            friendInfo.setFriend_id(mngFriendNotification.getSenderUid());
            friendInfo.setUser_tel("");
            friendInfo.setFriend_flag(0);
        }

        // A sender is kept when it has this user's phone number, has bit 0x40 set in its flag, or
        // is an agency service. For example, flag 0x45 passes the bit test and 0x05 does not.
        if (!friendInfo.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()) && ((friendInfo.getFriend_flag() & 0x40) <= 0)&&!CommonUtils.isAgencyService(friendInfo)) {
            friendInfo=null;
        }

        if (friendInfo == null || mngFriendNotification.getSenderUid() != friendInfo.getFriend_id()) {//   只能为自己的亲友加人
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.not_master_send));
            // 拒绝
            Notification notification = new Notification();
            notification.setNotify_type(1029);
            C2CMethod.send("" + mngFriendNotification.getSenderUid(), notification);
            return;
        }


        C2SMethod.requestAddFriend(mngFriendNotification);
    }

}
