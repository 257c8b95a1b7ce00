/*
 * Parses the JSON answer, works out whose answer it is, and clears that user from the offline list
 * even when the user is no friend. For a friend it writes back an edited copy through the host
 * rather than changing the stored record, so the old status can still be compared afterwards.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.CheckNotification;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

/**
 * 保活应答(1105): the answer to the keep-alive check (1104) that CheckReplyProc sends back. The
 * answering user is taken off the offline list, and a listed friend is marked online with the
 * topic it answered from; the contact screen then redraws.
 */
public class CheckAnswerProc implements NotificationProcessItf {

    @Override
    public void process(String notificationStr) {
        CheckNotification answer = JsonUtils.jsonToBean(notificationStr, CheckNotification.class);
        if (answer == null) {
            return;
        }
        // A uid of 0 counts as unset, and the sender's uid is used instead.
        long uid = answer.getUid() != 0 ? answer.getUid() : answer.getSenderUid();
        HostInterfaceManager.getHostApplicationItf().removeOffline(uid);
        FriendInfo friend = HostInterfaceManager.getHostApplicationItf().get_friendById(uid);
        if (friend == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("keep-alive answer from " + uid);
            return;
        }
        // A clone is edited so that friend still carries the previous status when it is checked
        // below.
        FriendInfo online = friend.clone();
        // The value 2 is the online status; the same value is the one tested before redrawing.
        online.setUser_online(2);
        // An answer without a topic keeps the friend's existing topic_tome.
        if (answer.getTopic_tome() != null) {
            online.setTopic_tome(answer.getTopic_tome());
        }
        HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(online);
        Object contactView = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
        // The redraw happens only when the friend changes to online, so repeated answers from a
        // friend who is already online don't redraw the list; a missing or foreign "contactview"
        // entry is skipped.
        if (friend.getUser_online() != 2 && contactView instanceof ContactListUIItf) {
            ((ContactListUIItf) contactView).refreshMystatus();
        }
    }
}
