package com.obtenix.qmsdk.common;

import com.renbenix.plugincommon.HostInterfaceManager;
import com.obtenix.qmsdk.entity.ReportPerformanceNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Call reports to the server: signalling events and quality samples. Replies are not awaited.
 */
public class UploadComonMethod {

    public static void reportSignalling(String groupId, String myUid, String peerUid, String event) {
        Map<String, String> info = new HashMap<>();
        info.put("groupid", groupId);
        info.put("call_uid", myUid);
        info.put("peer_uid", peerUid);
        info.put("event", event);
        info.put("time", now());
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/reportsignalling", "signallinginfo", info, null);
    }

    public static void reportPerformance(String groupId, String myUid, String peerUid, String packetLoss,
                                         String fps, String cpu, String netSpeed) {
        ReportPerformanceNotification n = new ReportPerformanceNotification();
        n.setGroupid(groupId);
        n.setCall_uid(myUid);
        n.setPeer_uid(peerUid);
        n.setPacket_loss(packetLoss);
        n.setFps(fps);
        n.setCpu(cpu);
        n.setNet_speed(netSpeed);
        n.setTime(now());
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/reportperformance", "performanceinfo", n, null);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
