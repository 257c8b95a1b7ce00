/*
 * Wraps CallFragment's call view in a frame with a see-through text overlay showing the last five
 * text messages with the call's first peer. Creation goes through createInstance, under a lock
 * shared through the host's global map, which registers the fragment as "call_frag". The static
 * getInstance variants return the current CallFragment only when it is of this type, and the get*
 * methods pass signalling events on to CallFragment's handlers. getHistoryText reads history on
 * the calling thread and posts the result to the main thread.
 */
package com.renbenix.wdmj.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtenix.qmsdk.apprtc.CallUtils;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.PreferenceUtil;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The call screen of the health service (chosen instead of CallFragment while the global
 * "wdmjcallfragment" is set): the same call, kept as CallFragment's single current call under
 * "call_frag" (so every CallFragment cast and static accessor keeps working), with the text
 * messages exchanged with the peer shown over the video; {@link #getHistoryText()} reloads them
 * when a reply arrives. The call signalling names of CallListener map onto CallFragment's.
 */
public class WDMJCallFragment extends CallFragment {

    /**
     * Stays null until onCreateView runs, and the posted update checks for that.
     */
    private TextView historyView;
    /**
     * Bound to the main looper, so overlay updates run on the UI thread whichever thread calls
     * getHistoryText.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The lock is kept in the global map so every code path sharing that map uses one lock;
     * synchronizing on the map stops two first callers from each making their own.
     */
    private static Lock lock() {
        java.util.Map<String, Object> map = HostInterfaceManager.getHostApplicationItf().getGlobalMap();
        synchronized (map) {
            if (map.get("call_lock") == null) {
                map.put("call_lock", new ReentrantLock());
            }
            return (Lock) map.get("call_lock");
        }
    }

    /** Like CallFragment.createInstanceIfNeeded, building this screen. */
    public static WDMJCallFragment createInstance(FriendInfo friendInfo, boolean isTwoCall) {
        // The lock makes the check and the put on "call_frag" one step, so two callers can't both
        // create a call.
        Lock l = lock();
        l.lock();
        try {
            Object callfrag = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("call_frag");
            // With no current call, a new fragment is made and registered, and the peer is added
            // first if it is not yet known.
            if (callfrag == null) {
                WDMJCallFragment frag = new WDMJCallFragment();
                if (CallUtils.getInst().getPeerInfoById(friendInfo.getFriend_id()) == null) {
                    CallUtils.getInst().addPeerInfo(friendInfo);
                }
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("call_frag", frag);
                return frag;
            } else if (isTwoCall && callfrag instanceof WDMJCallFragment
                    && CallUtils.getInst().getPeerInfoById(friendInfo.getFriend_id()) == null) {
                CallUtils.getInst().addPeerInfo(friendInfo);
                return (WDMJCallFragment) callfrag;
            }
            // Null tells the caller no fragment was created: the call is of another type, the peer
            // is already in it, or isTwoCall is false.
            return null;
        } finally {
            // Unlocking in finally frees the lock even when a lookup throws.
            l.unlock();
        }
    }

    public static WDMJCallFragment createInstance(FriendInfo friendInfo) {
        return createInstance(friendInfo, false);
    }

    private static WDMJCallFragment cast(CallFragment f) {
        // A current CallFragment of another type gives null rather than a cast failure.
        return f instanceof WDMJCallFragment ? (WDMJCallFragment) f : null;
    }

    public static WDMJCallFragment getInstance() {
        return cast(CallFragment.getInstance());
    }

    public static WDMJCallFragment getInstance(long uid) {
        return cast(CallFragment.findInstance(uid));
    }

    public static WDMJCallFragment getInstance(String groupId) {
        return cast(CallFragment.findInstance(groupId));
    }

    public void setIsCallOut(boolean callOut) {
        setCallOut(callOut);
    }

    public void getInvite(String from, List<FriendInfo> peers) {
        acceptOtherPeers(from, peers);
    }

    public void getAccept(String from) {
        onOtherPersonAnswer(from);
    }

    public void getBye(String from) {
        removeParticipant(from);
    }

    public void getBusy(String json) {
        handleCallNotification(json);
    }

    public void getConnected(FriendInfo friendInfo) {
        onPeerConnected(friendInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view fills the frame, and the overlay is laid on top of it at the top edge.
        View call = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(call, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        historyView = new TextView(inflater.getContext());
        historyView.setTextColor(Color.WHITE);
        // The alpha 0x66 makes the black background partly see-through over the video.
        historyView.setBackgroundColor(0x66000000);
        historyView.setPadding(16, 16, 16, 16);
        // The overlay starts hidden and is shown only when there is text.
        historyView.setVisibility(View.GONE);
        root.addView(historyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The overlay is filled from stored history as soon as the view exists.
        getHistoryText();
        return root;
    }

    /** The last text messages with the first peer of the call, oldest first, one a line. */
    public static String historyText(List<VideoHistory> history, int max) {
        StringBuilder sb = new StringBuilder();
        // A null history gives empty text, which keeps the overlay hidden.
        if (history == null) return "";
        int shown = 0;
        // Walks from the end, newest first, stopping after max text lines. Inserting each line at
        // the front puts the result oldest first: for texts a, b, c with max 2, it visits c then b
        // and builds "b\nc".
        for (int i = history.size() - 1; i >= 0 && shown < max; i--) {
            VideoHistory h = history.get(i);
            // Video messages and empty contents are skipped and don't count toward max.
            if (h.getIsvideomessage() != 0 || TextUtils.isEmpty(h.getMsg_content())) continue;
            String line = (h.getTime() == null ? "" : h.getTime() + " ") + h.getMsg_content();
            // Only lines older than the newest get a trailing newline, so the text never ends in
            // one.
            sb.insert(0, shown == 0 ? line : line + "\n");
            shown++;
        }
        return sb.toString();
    }

    /** Reloads the text messages with the peer (a reply arrived, MsgReplyProcessor). */
    public void getHistoryText() {
        List<FriendInfo> peers = CallUtils.getInst().getPeer_info_list();
        // Without peers or an owner, nothing is read and the overlay keeps its text.
        if (peers == null || peers.isEmpty() || getOwner() == null) {
            return;
        }
        // History is read from the database named by the user's identity plus ".db", for the first
        // peer's id.
        final List<VideoHistory> history = HostInterfaceManager.getHostApplicationItf().getHistoryById(getOwner(),
                PreferenceUtil.getInstance().getIdentity() + ".db", String.valueOf(peers.get(0).getFriend_id()));
        final String text = historyText(history, 5);
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (historyView == null) return;
                historyView.setText(text);
                // Empty text hides the overlay.
                historyView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }
}
