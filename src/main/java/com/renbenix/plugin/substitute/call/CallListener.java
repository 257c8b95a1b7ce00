/*
 * Receives the video-call signalling callbacks (invite, accept, hang-up, busy, connected) and
 * hands each one to the active call page. In every callback, the presence of the
 * "wdmjcallfragment" key in the host's global map decides the target. When the key is set, a
 * WDMJCallFragment gets the event; otherwise a CallFragment does. The page is looked up by the
 * peer's id first, then by the current group id from CallUtils, and the event is dropped silently
 * when neither lookup finds one. onInvite also clears the current page (black screen, menus,
 * transient pages) and asks FragmentSwitcher to show "call_in" when the caller is the first peer
 * in CallUtils' list.
 */
package com.renbenix.plugin.substitute.call;

import android.os.Handler;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.fragment.AccountSettingFragment;
import com.renbenix.plugin.substitute.fragment.ContactFragment;
import com.renbenix.plugin.substitute.fragment.GetQrFragment;
import com.renbenix.plugin.substitute.fragment.MasterSettingFragment;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.BlackScreenFragment;
import com.renbenix.plugin.substitute.settings.BluetoothMacScanFragment;
import com.renbenix.plugin.substitute.settings.QrBindFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.settings.SubLedFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.wdmj.fragment.WDMJCallFragment;
import com.ryg.utils.LOG;
import com.obtenix.qmsdk.apprtc.CallUtils;
import com.obtenix.qmsdk.listener.XJBVideoCallListener;

import java.util.List;

public class CallListener implements XJBVideoCallListener {
    /**
     * Lives only within one onInvite call. It is set when the album page has just been popped, and
     * is read and reset a few lines later. While set, the switch to "call_in" waits 1000 ms
     * instead of happening at once.
     */
    private boolean callInPending = false;

    @Override
    public void onInvite(String fromphone, List<FriendInfo> peerInfoList) {
        // When the black-screen page is on top, the screen is woken and that page is popped before
        // anything else. Markers are left in the shared global map: "blackFragment" always, and
        // "needBackDesk" only when CommonUtils reports the desk app as installed.
        if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())) {
            boolean isDesk = CommonUtils.deskIsInstalled(FragmentSwitcher.getInstance().getOwner());
            if (isDesk) {
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needBackDesk", true);
            }
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("blackFragment", "1");
            WakeLockMgr.getInst(FragmentSwitcher.getInstance().getOwner()).showScreen(0);
            FragmentSwitcher.getInstance().chgFragment("back");
        }
        // Each check re-reads currentTag, so a "back" in one branch can make a later branch match.
        // For example, popping QrBindFragment may leave GetQrFragment on top, and the next check
        // pops that too. Any exception here, such as a cast failing because a different page sits
        // under the tag, is logged and the invite still proceeds.
        try {

            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())) {
                ((SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName())).dismissActionMenu();
            }
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(MasterSettingFragment.class.getName())) {
                ((MasterSettingFragment) FragmentSwitcher.getInstance().getFragmentByTag(MasterSettingFragment.class.getName())).dismissDialogs();
            }
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(AccountSettingFragment.class.getName())) {
                ((AccountSettingFragment) FragmentSwitcher.getInstance().getFragmentByTag(AccountSettingFragment.class.getName())).dismissActionSheet();
            }
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactFragment.class.getName())) {
                ((ContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactFragment.class.getName())).dismissMorePopup();
            }
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(QrBindFragment.class.getName())) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(GetQrFragment.class.getName())) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BluetoothMacScanFragment.class.getName())) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        CommonUtils.setPhotoPlayState();

        // The call page for the first peer is obtained before any navigation. This matters because
        // FragmentSwitcher's "call_in" branch takes CallFragment.getInstance() or
        // WDMJCallFragment.getInstance(), and it returns without switching if none exists.
        Object obj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment");
        WDMJCallFragment wdmjFragment = null;
        CallFragment callFragment = null;
        if (obj != null) {
            wdmjFragment = WDMJCallFragment.createInstance(CallUtils.getInst().getPeer_info_list().get(0), true);
        } else {
            callFragment = CallFragment.createInstanceIfNeeded(CallUtils.getInst().getPeer_info_list().get(0), true);
        }
        // Only an invite whose sender equals the first peer's friend id navigates to the
        // incoming-call page; for any other sender, the invite is only forwarded below. fromphone
        // must parse as a long, or Long.valueOf throws NumberFormatException out of this callback.
        if (Long.valueOf(fromphone) == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubLedFragment.class.getName())) {
                ((SubLedFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubLedFragment.class.getName())).stopVoice();
            }
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(AlbumFragment.class.getName())) {
                ((AlbumFragment) FragmentSwitcher.getInstance().getFragmentByTag(AlbumFragment.class.getName())).stopPlayback();
                FragmentSwitcher.getInstance().chgFragment("back");
                callInPending = true;
            }
            // The switch is posted with a 1000 ms delay after the album page was popped, and made
            // at once otherwise. new Handler() binds to the calling thread's Looper, so this path
            // needs a thread that has one.
            if (callInPending) {
                callInPending = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (FragmentSwitcher.getInstance() != null) {
                            FragmentSwitcher.getInstance().chgFragment("call_in");
                        }
                    }
                }, 1000);
            } else {
                if (FragmentSwitcher.getInstance() != null) {
                    FragmentSwitcher.getInstance().chgFragment("call_in");
                }
            }
        }
        // The key is checked again here. The page created above is reused when present, and
        // otherwise looked up by group id. The whole peer list is forwarded so the page can take
        // in peers beyond the first.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment") != null) {
            if (wdmjFragment == null) {
                wdmjFragment = WDMJCallFragment.getInstance(CallUtils.getInst().getGroupId());
            }
            if (wdmjFragment == null) {
                return;
            }
            wdmjFragment.getInvite(fromphone, peerInfoList);
        } else {
            if (callFragment == null) {
                callFragment = CallFragment.findInstance(CallUtils.getInst().getGroupId());
            }
            if (callFragment == null) {
                return;
            }
            callFragment.acceptOtherPeers(fromphone, peerInfoList);
        }
    }

    @Override
    public void onAccept(String fromphone) {
        // Looks up by the sender's id first, then by group id. Even when a page is found, the
        // accept is delivered only if the sender is the first peer in CallUtils' list; other
        // accepts end here with no effect.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment") != null) {
            WDMJCallFragment wdmjFragment = WDMJCallFragment.getInstance(Long.valueOf(fromphone));
            if (wdmjFragment == null) {
                wdmjFragment = WDMJCallFragment.getInstance(CallUtils.getInst().getGroupId());
            }
            if (wdmjFragment == null) {
                return;
            }
            if (Long.valueOf(fromphone) == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
                wdmjFragment.getAccept(fromphone);
            }
        } else {
            CallFragment callFragment = CallFragment.findInstance(Long.valueOf(fromphone));
            if (callFragment == null) {
                callFragment = CallFragment.findInstance(CallUtils.getInst().getGroupId());
            }
            if (callFragment == null) {
                return;
            }
            if (Long.valueOf(fromphone) == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
                callFragment.onOtherPersonAnswer(fromphone);
            }
        }
    }

    @Override
    public void onBye(String fromphone) {


        // The page currently shown under the "call_out" or "call_in" tag is preferred, because
        // FragmentSwitcher adds call pages under those tags. The cast assumes that page has the
        // type matching the global-map key. The group-id lookup is the fallback.
        Object obj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment");
        WDMJCallFragment wdmjFragment = null;
        CallFragment callFragment = null;
        if (obj != null) {
            if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals("call_out") || FragmentSwitcher.getInstance().currentTag.equals("call_in"))) {
                wdmjFragment = (WDMJCallFragment) FragmentSwitcher.getInstance().getFragmentByTag(FragmentSwitcher.getInstance().currentTag);
            }
            if (wdmjFragment == null) {
                wdmjFragment = WDMJCallFragment.getInstance(CallUtils.getInst().getGroupId());
            }
            if (wdmjFragment == null) {
                return;
            }
            wdmjFragment.getBye(fromphone);
        } else {
            // Same preference as the branch above, for CallFragment. The hang-up removes only the
            // sender as a participant.
            if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals("call_out") || FragmentSwitcher.getInstance().currentTag.equals("call_in"))) {
                callFragment = (CallFragment) FragmentSwitcher.getInstance().getFragmentByTag(FragmentSwitcher.getInstance().currentTag);
            }
            if (callFragment == null) {
                callFragment = CallFragment.findInstance(CallUtils.getInst().getGroupId());
            }
            if (callFragment == null) {
                return;
            }
            callFragment.removeParticipant(fromphone);
        }

    }

    @Override
    public void onBusy(String json) {
        // The sender uid is parsed from the JSON as a Notification and used as the lookup key,
        // while the raw JSON is passed on unchanged. Malformed JSON or a non-numeric uid makes
        // this callback throw before any page is reached.
        LOG.e("sub", "onBusy=" + json);
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment") != null) {
            WDMJCallFragment wdmjFragment = WDMJCallFragment.getInstance(Long.valueOf(JsonUtils.jsonToBean(json, Notification.class).getSenderUid()));
            if (wdmjFragment == null) {
                wdmjFragment = WDMJCallFragment.getInstance(CallUtils.getInst().getGroupId());
            }
            if (wdmjFragment == null) {
                return;
            }
            wdmjFragment.getBusy(json);
        } else {
            CallFragment callFragment = CallFragment.findInstance(Long.valueOf(JsonUtils.jsonToBean(json, Notification.class).getSenderUid()));
            if (callFragment == null) {
                callFragment = CallFragment.findInstance(CallUtils.getInst().getGroupId());
            }
            if (callFragment == null) {
                return;
            }
            callFragment.handleCallNotification(json);
        }
    }

    @Override
    public void connected(FriendInfo friendInfo) {
        // Keyed by the connected friend's id, with the group-id lookup as fallback. The FriendInfo
        // is passed through unchanged.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment") != null) {
            WDMJCallFragment wdmjFragment = WDMJCallFragment.getInstance(friendInfo.getFriend_id());
            if (wdmjFragment == null) {
                wdmjFragment = WDMJCallFragment.getInstance(CallUtils.getInst().getGroupId());
            }
            if (wdmjFragment == null) {
                return;
            }
            wdmjFragment.getConnected(friendInfo);
        } else {
            CallFragment callFragment = CallFragment.findInstance(friendInfo.getFriend_id());
            if (callFragment == null) {
                callFragment = CallFragment.findInstance(CallUtils.getInst().getGroupId());
            }
            if (callFragment == null) {
                return;
            }
            callFragment.onPeerConnected(friendInfo);
        }
    }
}
