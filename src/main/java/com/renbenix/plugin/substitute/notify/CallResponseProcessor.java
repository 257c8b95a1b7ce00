/*
 * Handles a call response by pairing the responding friend with an attendant that is still
 * waiting, then starting a call with that friend on whichever call screen is current. Responses
 * from senders whose offer was already received are logged and dropped. Any exception is
 * swallowed, so a bad payload ends processing quietly.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.renbenix.common.bean.FriendInfo;
import com.obtenix.qmsdk.notification.impl.CallResNotification;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.apprtc.CallUtils;
import com.obtenix.qmsdk.common.Attendant;

public class CallResponseProcessor implements NotificationProcessItf{

    @Override
    public void process(String data) {
        Log.e("sub", "CallResNotificationProc=" + data);
        CallResNotification callResNotification = JsonUtils.jsonToBean(data, CallResNotification.class);
        try {
            // The friend id arrives as a string and is converted to a Long for the lookup; a
            // non-numeric id throws NumberFormatException, which the empty catch swallows.
            if (CallUtils.getInst() != null && CallUtils.getInst().getRev_offer_uids().contains(Long.valueOf(callResNotification.getFriendId()))) {
                HostInterfaceManager.getHostApplicationItf().addlog("found offer:" + callResNotification.getFriendId());
                return;
            }
            // Only the first waiting attendant matching the responder is handled
            for (Attendant att : CallUtils.getInst().getRev_attent()) {
                HostInterfaceManager.getHostApplicationItf().addlog
                        ("4010:" + att.getUid() + "," + Long.valueOf
                                (callResNotification
                                .getFriendId()) + "," + att.getFlag());
                // The id is compared with the attendant's uid as text, so "12" matches uid 12. The
                // flag must read wait after trimming.
                if (callResNotification.getFriendId().equals("" + att.getUid()) && att.getFlag().trim().equals("wait")) {
                    // The attendant's single topic fills both topic fields of the new FriendInfo.
                    FriendInfo friendInfo = new FriendInfo();
                    friendInfo.setFriend_id(att.getUid());
                    friendInfo.setTopic_tome(att.getTopic());
                    friendInfo.setTopic_aboutme(att.getTopic());
                    friendInfo.setUser_name(att.getName());
                    if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals
                            ("call_out")) {
                        CallFragment CallFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag
                                ("call_out");
                        CallFragment.startOtherCall(friendInfo);

                    } else if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals
                            ("call_in")) {

                        CallFragment CallFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag(
                                "call_in");
                        CallFragment.startOtherCall(friendInfo);


                    }

                    // Returning right after the removal ends the iteration, so the changed list is
                    // not iterated further and the same attendant is not started twice.
                    CallUtils.getInst().getRev_attent().remove(att);
                    return;
                }

            }
        } catch (Exception e) {

        }
    }


}
