/*
 * Handles a remote request to remove a contact. The friend id goes to the server's delfriend
 * endpoint while a loading indicator is shown. On success the callback keeps the local record but
 * marks it with flag 50, sends the sender the refreshed list as type 1028, and redraws the contact
 * view. On failure it toasts an error and hides the indicator.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.common.c2c.MngFriendNotification;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

/**
 * 删除好友
 */
public class DeleteFriendProc implements NotificationProcessItf {

    /**
     * Set on each process call and read again by the callback when the server answers, so the
     * callback sees whichever notification was parsed last.
     */
    MngFriendNotification mngFriendNotification;


    @Override
    public void process(String notificationStr) {
        mngFriendNotification = JsonUtils.jsonToBean(notificationStr, MngFriendNotification.class);

        L.e("MngFriendDELNotificationProc");
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                // Re-reads the record by the requested id. If it is no longer stored locally, the
                // callback stops here.
                FriendInfo friendInfo = HostInterfaceManager.getHostApplicationItf().get_friendById(mngFriendNotification.getFriendInfo().getFriend_id());
                if (friendInfo == null) {
                    return;
                }
                // 不删除，只将Friendflag设置成50
                friendInfo.setFriend_flag(50);
                HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(friendInfo);

                GetFriendNotification getFriendNotification = new GetFriendNotification();
                getFriendNotification.setFriendInfoList(CommonUtils.getFriendWithOutOrg());
                getFriendNotification.setNotify_type(1028);
                // The list comes from CommonUtils.getFriendWithOutOrg after the flag change, so
                // the sender receives the updated state.
                C2CMethod.send("" + mngFriendNotification.getSenderUid(), getFriendNotification);
                // Redrawn only when an object stored under "contactview" implements
                // ContactListUIItf.
                if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf) {
                    ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).changeListOnly();
                }
                LoadingHelper.hide();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_success));

            }

            @Override
            public void onError(int i) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_fail));
                LoadingHelper.hide();
            }
        };

        // Shown before the request goes out. The error path and the full success path hide it.
        LoadingHelper.show(StringResolver.getString(R.string.removing_linkman));

        RelationInfo relationInfo = new RelationInfo();
        relationInfo.setFriend_id(mngFriendNotification.getFriendInfo().getFriend_id());
        // The body carries only the friend id, under the name "relationinfo". The answer arrives
        // later in resultCallback.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/delfriend", "relationinfo", relationInfo, resultCallback);

    }
}
