/*
 * Handles an online-status notification about a peer. It parses the JSON into a
 * CheckOLNotification, takes the uid off the host's offline list and writes a FriendInfo marked
 * online (user_online 2) back through the host interface. State shared with other screens sits in
 * the host global map under keys such as experienceList, agencyCall, ogServices, ecServices and
 * waitingemcall. From that state it may refresh the visible SubContactFragment or start an
 * outgoing call to an agency service man. For a pending emergency-call list, it waits on a
 * background thread and then, on the UI thread, dials the first online entry in position order.
 * Exceptions are printed and swallowed.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugin.substitute.entity.CheckOLNotification;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.entity.EmergentCallBean;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.renbenix.wdmj.fragment.WDMJCallFragment;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The class has no fields, so each call to process works only from its message and from state held
 * by the host.
 */
public class CallOnlineNotifyProcessor implements NotificationProcessItf {

    @Override
    public void process(String message) {
        try {
            CheckOLNotification cn = JsonUtils.jsonToBean(message, CheckOLNotification.class);
            // uid names the peer whose status changed. The agency and emergency-call branches
            // below match on senderUid instead.
            long uid = ((CheckOLNotification) cn).getUid();
            // Takes the uid off the host's offline list, the same list that LoginNotifyProcessor
            // fills through addOfflineList when it probes peers.
            HostInterfaceManager.getHostApplicationItf().removeOffline(uid);
            // Only the fields carried by the notification are filled in, keyed by the uid, before
            // the host updates its stored friend.
            FriendInfo f = new FriendInfo();
            f.setFriend_id(uid);
            f.setTopic_aboutme(((CheckOLNotification) cn).getTopic_aboutme());
            f.setTopic_tome(((CheckOLNotification) cn).getTopic_tome());
            // 2 is the value written for online peers throughout. LoginNotifyProcessor writes 1
            // for peers it has no topic for.
            f.setUser_online(2);
            f.setDev_status(((CheckOLNotification) cn).getDev_status());
            f.setFriend_flag(0);
            HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(f);
            // The experience list is patched only while SubContactFragment is the current screen.
            // Otherwise the stored list keeps its old status.
            if (FragmentSwitcher.getInstance().currentTag != null
                    && FragmentSwitcher.getInstance().currentTag
                    .equals(SubContactFragment.class.getName())) {
                List<FriendInfo> experiencelst = (List<FriendInfo>) HostInterfaceManager
                        .getHostApplicationItf().getGlobalMap().get("experienceList");
                if (experiencelst != null && experiencelst.size() > 0) {
                    // Every entry with this uid is marked online and pushed to the fragment,
                    // because the loop does not stop at the first match.
                    for (FriendInfo info2 : experiencelst) {
                        if (info2.getFriend_id() == uid) {
                            info2.setUser_online(2);
                            SubContactFragment subcontactFragment = (SubContactFragment) FragmentSwitcher
                                    .getInstance().getFragmentByTag(
                                            SubContactFragment.class.getName());
                            subcontactFragment.setServiceFriend(info2);
                        }
                    }
                }
            }
            // The agency branch runs only when agencyCall holds the string "1". The sender, not
            // the uid, is then looked up as an agency service man.
            Object agency = HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .get("agencyCall");
            Log.e("sub", "uid=" + ((CheckOLNotification) cn).getSenderUid() + "," + (String) agency);
            if (agency != null && ((String) agency).equals("1")) {
                FriendInfo serviceman = CommonUtils.getAgencyService(((CheckOLNotification) cn)
                        .getSenderUid());
                if (serviceman != null) {
                    // The loading indicator is dismissed only once a matching service man is
                    // found.
                    LoadingHelper.dismiss();
                    serviceman.setUser_online(2);
                    serviceman.setDev_status(((CheckOLNotification) cn).getDev_status());
                    serviceman.setFriend_flag(0);
                    // ogServices is created on first use. The service man is appended only if
                    // contains does not already report him, so repeated notifications do not add
                    // copies. The list is then written back to the map.
                    List<FriendInfo> serviceA = (ArrayList<FriendInfo>) HostInterfaceManager
                            .getHostApplicationItf().getGlobalMap().get("ogServices");
                    if (serviceA == null) {
                        serviceA = new ArrayList<FriendInfo>();
                    }
                    if (!serviceA.contains(serviceman)) {
                        serviceA.add(serviceman);
                    }
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                            .put("ogServices", serviceA);
                    // If a call screen (call_in or call_out) is already current, nothing more
                    // happens, so an active call is not replaced.
                    if (FragmentSwitcher.getInstance().currentTag != null
                            && (FragmentSwitcher.getInstance().currentTag.equals("call_in")
                            || FragmentSwitcher.getInstance().currentTag
                            .equals("call_out"))) {
                    } else {
                        // A stored wdmjcallfragment entry selects WDMJCallFragment as the call
                        // screen; otherwise the plain CallFragment is used. Both paths set the
                        // selected friend before creating the fragment, then switch to call_out.
                        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment") != null) {

                            if (serviceman == null) {
                                HostInterfaceManager
                                        .getHostApplicationItf()
                                        .toast(
                                                StringResolver.getString(R.string.no_customer_service_online));
                                return;
                            }
                            HostInterfaceManager.getHostApplicationItf().set_selFriend(serviceman);
                            WDMJCallFragment fragment = WDMJCallFragment.createInstance(serviceman);
                            // A null from createInstance is logged to the host, and the method
                            // returns before the screen is switched.
                            if (fragment == null) {
                                HostInterfaceManager.getHostApplicationItf().addlog(
                                        "createInstance return null!!");
                                return;
                            }
                            fragment.setIsCallOut(true);
                            FragmentSwitcher.getInstance().chgFragment(
                                    "call_out");
                        } else {
                            if (serviceman == null) {
                                HostInterfaceManager
                                        .getHostApplicationItf()
                                        .toast(
                                                StringResolver.getString(R.string.no_customer_service_online));
                                return;
                            }
                            HostInterfaceManager.getHostApplicationItf().set_selFriend(serviceman);
                            CallFragment callFragment = CallFragment.createInstance(serviceman);
                            if (callFragment == null) {
                                HostInterfaceManager.getHostApplicationItf().addlog(
                                        "createInstance return null!!");
                                return;
                            }
                            callFragment.setCallOut(true);
                            FragmentSwitcher.getInstance().chgFragment(
                                    "call_out");
                        }
                    }
                }
            }
            // The emergency-call branch does not depend on the agency branch. It runs whenever
            // ecServices holds a non-empty list.
            List<EmergentCallBean> ecSs = (ArrayList<EmergentCallBean>) HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap().get("ecServices");
            if (ecSs != null && ecSs.size() > 0) {
                // The ecoutoftime flag is removed as soon as a notification arrives while the list
                // is non-empty, even if the sender matches no bean.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("ecoutoftime");
                // The sender is looked up among regular friends first and among agency services
                // only if that lookup fails.
                FriendInfo serviceman = HostInterfaceManager.getHostApplicationItf()
                        .get_friendById(((CheckOLNotification) cn).getSenderUid());
                if (serviceman == null) {
                    serviceman = CommonUtils.getAgencyService(((CheckOLNotification) cn)
                            .getSenderUid());
                }
                Log.e("sub", "f=" + serviceman);
                if (serviceman != null) {
                    serviceman.setUser_online(2);
                    serviceman.setDev_status(((CheckOLNotification) cn).getDev_status());
                    serviceman.setFriend_flag(0);
                    // Only the first bean whose friendId equals the sender gets the fresh
                    // FriendInfo and is marked online. The other beans keep their flags.
                    for (EmergentCallBean b : ecSs) {
                        if (b.getFriendId() == serviceman.getFriend_id()) {
                            b.setFriendInfo(serviceman);
                            b.setIsonline(true);
                            break;
                        }
                    }
                }

                // Storing the same list again keeps the map entry pointing at the updated beans.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .put("ecServices", ecSs);
                // As in the agency branch, a current call_in or call_out screen suppresses the
                // automatic call.
                if (FragmentSwitcher.getInstance().currentTag != null
                        && (FragmentSwitcher.getInstance().currentTag.equals("call_in")
                        || FragmentSwitcher.getInstance().currentTag
                        .equals("call_out"))) {
                } else {
                    // The wait runs on its own thread because it polls, so the UI thread stays
                    // free while waitingemcall remains set.
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Each turn sleeps 100 ms. An interrupt is printed and the loop keeps
                            // waiting until the key is gone from the map.
                            while (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("waitingemcall") != null) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                            // If FragmentSwitcher has no owner activity, the thread ends without
                            // placing a call.
                            if (FragmentSwitcher.getInstance().getOwner() != null)
                                FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingHelper.dismiss();
                                        // The list is read again on the UI thread, so changes made
                                        // during the wait are seen.
                                        List<EmergentCallBean> ecS = (ArrayList<EmergentCallBean>) HostInterfaceManager
                                                .getHostApplicationItf().getGlobalMap().get("ecServices");
                                        if (ecS == null) {
                                            return;
                                        }
                                        // 通话优先级
                                        Collections.sort(ecS, new Comparator() {

                                            @Override
                                            public int compare(Object arg0, Object arg1) {
                                                return comparePosition((EmergentCallBean) arg0, (EmergentCallBean) arg1);
                                            }

                                            // Beans are ordered by String.compareTo on the String
                                            // form of getPostion. For example, positions 1 and 2
                                            // become "1" and "2", and "1" sorts first.
                                            public int comparePosition(EmergentCallBean f1, EmergentCallBean f2) {
                                                String np1 = String.valueOf(f1.getPostion());
                                                String np2 = String.valueOf(f2.getPostion());
                                                return np1.compareTo(np2);
                                            }
                                        });

                                        for (EmergentCallBean b : ecS) {
                                            Log.e("sub", "call=" + b.isIsonline() + "=" + b.getFriendId() + "=" + b.getFriendInfo().getUser_name() + "," + b.getFriendInfo().getUser_online() + "," + b.getPostion() + "," + b.isIscalled());
                                        }
                                        FriendInfo f = null;
                                        // After sorting, the first bean flagged online becomes the
                                        // callee and is marked called. If no bean is online, f
                                        // stays null.
                                        for (int i = 0; i < ecS.size(); i++) {
                                            if (ecS.get(i).isIsonline()) {
                                                f = ecS.get(i).getFriendInfo();
                                                ecS.get(i).setIscalled(true);
                                                Log.e("sub", "called=" + ecS.get(i).getFriendId() + "=" + ecS.get(i).getFriendInfo().getUser_name() + "," + ecS.get(i).getFriendInfo().getUser_online() + "," + ecS.get(i).getPostion() + "," + ecS.get(i).isIscalled());
                                                break;
                                            }
                                        }
                                        // 遍历bean封装类后再存回去
                                        HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                                                .put("ecServices", ecS);
                                        // startemCall is set to "1" even when no callee was found.
                                        HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                                                .put("startemCall", "1");
                                        CallFragment callFragment = null;
                                        // With no online bean, callFragment stays null, so the
                                        // check below logs and returns without changing screens.
                                        if (f != null) {
                                            HostInterfaceManager.getHostApplicationItf().set_selFriend(f);
                                            callFragment = CallFragment.createInstance(f);
                                        }
                                        if (callFragment == null) {
                                            HostInterfaceManager.getHostApplicationItf().addlog("createInstance return null!!");
                                            return;
                                        }
                                        callFragment.setCallOut(true);
                                        // 呼叫页面
                                        FragmentSwitcher.getInstance()
                                                .chgFragment("call_out");
                                    }
                                });
                        }
                    });
                    thread.start();

                }
            }
        } catch (Exception e) {
            // An exception part-way through leaves the map and host updates made before it in
            // place; nothing is rolled back.
            ThrowableExtension.printStackTrace(e);
        }

    }

}
