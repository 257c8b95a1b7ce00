package com.obtenix.qmsdk.monitoringcall;

import android.app.Activity;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.apprtc.CallUtils;

import org.webrtc.SurfaceViewRenderer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A monitoring call (offer with isMcall): the device answers by itself, without a call screen.
 * Found by the caller's friend id or by the call's group id; the current one is global "in_call".
 */
public class MonitoringCall {
    private static final Map<String, MonitoringCall> byGroup = new ConcurrentHashMap<>();
    private static final Map<Long, MonitoringCall> byFriend = new ConcurrentHashMap<>();

    private final FriendInfo friend;
    private final boolean autoAnswer;
    private final String groupId;

    private MonitoringCall(FriendInfo friend, boolean autoAnswer, String groupId) {
        this.friend = friend;
        this.autoAnswer = autoAnswer;
        this.groupId = groupId;
    }

    public static MonitoringCall getInstance(String groupId) {
        return groupId == null ? null : byGroup.get(groupId);
    }

    public static MonitoringCall getInstance(long friendId) {
        return byFriend.get(friendId);
    }

    public static MonitoringCall createInstance(FriendInfo friend, boolean autoAnswer) {
        MonitoringCall call = new MonitoringCall(friend, autoAnswer, CallUtils.getInst().getGroupId());
        byFriend.put(friend.getFriend_id(), call);
        byGroup.put(call.groupId, call);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("in_call", call);
        return call;
    }

    public void getInvite(String friendId, List<FriendInfo> peers) {
        HostInterfaceManager.getHostApplicationItf().addlog("monitoring invite:" + friendId + " peers:" + peers.size());
    }

    /**
     * Answers the call with renderers that are never shown (the call needs an activity).
     */
    public void initCall() {
        final Activity activity = QMCoreApi.getActivity();
        if (!autoAnswer || activity == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("monitoring call not answered");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CallUtils.getInst().getmContext() == null || CallUtils.getInst().isHungup()) {
                    CallUtils.getInst().initCall(activity, 640, 480, new SurfaceViewRenderer(activity));
                }
                CallUtils.getInst().startCall(new SurfaceViewRenderer(activity), friend, false);
            }
        });
    }

    public void getAccept(String friendId) {
        HostInterfaceManager.getHostApplicationItf().addlog("monitoring accept:" + friendId);
    }

    public void getConnected(FriendInfo info) {
        HostInterfaceManager.getHostApplicationItf().addlog("monitoring connected:" + info.getFriend_id());
    }

    /**
     * An empty id ends the whole monitoring call.
     */
    public void getBye(String friendId) {
        HostInterfaceManager.getHostApplicationItf().addlog("monitoring bye:" + friendId);
        if (friendId == null || friendId.isEmpty() || friendId.equals("" + friend.getFriend_id())) {
            byFriend.remove(friend.getFriend_id());
            byGroup.remove(groupId);
            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call") == this) {
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("in_call");
            }
            CallUtils.getInst().setMonitoringCall(false);
        }
    }
}
