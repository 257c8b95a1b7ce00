/*
 * Reacts to a call offer only while a call screen tagged call_out or call_in is current, and
 * ignores senders whose offer was already received. If the global map holds callpostion, the
 * current call fragment starts a third-party call and the entry is removed. Otherwise, when the
 * first peer is missing or is the sender, the pending iostimeout entry is removed and the fragment
 * invites the call.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.apprtc.CallUtils;

public class CallOfferProcessor implements NotificationProcessItf {

    @Override
    public void process(String data) {
        Notification notification =
                JsonUtils.jsonToBean(data, Notification.class);

        if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals
                ("call_out") || FragmentSwitcher.getInstance().currentTag.equals("call_in"))) {
            // Senders already listed in the received-offer uids of CallUtils are only logged.
            if (CallUtils.getInst().getRev_offer_uids().contains(notification.getSenderUid())) {
                HostInterfaceManager.getHostApplicationItf().addlog("ignore offer");
            } else {
                if (null != HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("callpostion")) {
                    // The call_out fragment is tried first; if using it throws, the call_in
                    // fragment is used instead.
                    try {

                        CallFragment CallFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag
                                ("call_out");
                        CallFragment.startThirdCall();

                    } catch (Exception e) {
                        CallFragment CallFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag(
                                "call_in");
                        CallFragment.startThirdCall();

                    }
                    // Removed after either attempt, so the next offer takes the invite path.
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("callpostion");
                } else {
                    try {

                        // If the first peer is non-null and a different user, nothing happens.
                        // Anything thrown by this check or by the call_out fragment falls through
                        // to an invite through the call_in fragment.
                        if (CallUtils.getInst().getPeer_info_list().get(0) == null || ((FriendInfo) CallUtils.getInst().getPeer_info_list().get(0))
                                .getFriend_id() ==
                                notification.getSenderUid()) {
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("iostimeout");
                            CallFragment CallFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag
                                    ("call_out");
                            CallFragment.inviteCall();

                        }

                    } catch (Exception e) {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("iostimeout");
                        CallFragment CallFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag(
                                "call_in");
                        CallFragment.inviteCall();
                    }
                }
            }
        }

    }
}
