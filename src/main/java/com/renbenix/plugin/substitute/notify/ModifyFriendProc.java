/*
 * Applies a remote request to change a contact's alias and flag. An empty alias is refused with a
 * type 1029 notice. Otherwise the change goes to the server's modifyfriend endpoint. Only after
 * the server accepts it is the local record updated, the refreshed list sent to the sender as type
 * 1028, and the contact fragment refreshed. A server failure is also answered with 1029.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.common.c2c.MngFriendNotification;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;

/**
 * 好友信息修改同步
 */
public class ModifyFriendProc implements NotificationProcessItf {

    @Override
    public void process(String notificationStr) {

        MngFriendNotification mngFriendNotification = JsonUtils.jsonToBean(notificationStr, MngFriendNotification.class);

        // A request without friend info is dropped with no reply.
        FriendInfo friendInfo = mngFriendNotification.getFriendInfo();
        if (friendInfo == null) {
            return;
        }

        // Read now, before the request is sent, and captured by the callback.
        final FriendInfo finalFriendInfo = HostInterfaceManager.getHostApplicationItf().get_friendById(friendInfo.getFriend_id());
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                // When the friend is not stored locally, the server change still stands, but
                // nothing is updated here and no reply is sent.
                if (finalFriendInfo != null) {
                    // Only alias and flag are copied from the request; other local fields keep
                    // their values.
                    finalFriendInfo.setFriend_alias_name(friendInfo.getFriend_alias_name());
                    finalFriendInfo.setFriend_flag(friendInfo.getFriend_flag());
                    HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(finalFriendInfo);

                    GetFriendNotification getFriendNotification = new GetFriendNotification();
                    getFriendNotification.setFriendInfoList(CommonUtils.getFriendWithOutOrg());
                    getFriendNotification.setNotify_type(1028);
                    // The list is read after the local update, so the sender receives the new
                    // values.
                    C2CMethod.send("" + mngFriendNotification.getSenderUid(), getFriendNotification);

                    // 通知联系人列表刷新
                    if (FragmentSwitcher.getInstance().currentTag!=null&&FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())) {
                        ((SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName())).refreshMystatus();
                    }
                }
            }

            @Override
            public void onError(int i) {
                Notification notification = new Notification();
                notification.setNotify_type(1029);
                C2CMethod.send("" + mngFriendNotification.getSenderUid(), notification);
            }
        };

        if (friendInfo == null) {
            return;
        }

        // 备注不能为空
        if (friendInfo.getFriend_alias_name() != null && friendInfo.getFriend_alias_name().isEmpty()) {
            // 拒绝
            Notification notification = new Notification();
            // Only an empty alias is refused. A null alias passes and is sent to the server as
            // null.
            notification.setNotify_type(1029);
            C2CMethod.send("" + mngFriendNotification.getSenderUid(), notification);
            return;
        }

        RelationInfo relationInfo = new RelationInfo();
        relationInfo.setFriend_id(friendInfo.getFriend_id());
        relationInfo.setFriend_alias_name(friendInfo.getFriend_alias_name());
        relationInfo.setFlag(friendInfo.getFriend_flag());
        // The request carries id, alias and flag. The local record changes only in resultCallback.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/modifyfriend", "relationinfo", relationInfo, resultCallback);
    }

}
