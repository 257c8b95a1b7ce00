/*
 * Runs one round of ICE server probing and turns its results into the server list for a call. ping
 * rebuilds pingIceServer with one bean per server at a default of 500 ms, starts a TCP probe for
 * each TURN entry through Ping, waits half a second, collects the times and posts the round number
 * to the caller's Handler. sortPingIceServer then orders the beans and picks TURN servers from the
 * front. The lock keeps rounds from overlapping.
 */
package com.obtenix.qmsdk.common.util;

import android.os.Handler;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.IceServer;
import com.renbenix.util.PreferenceUtil;
import com.obtenix.qmsdk.common.IceServerComparator;
import com.obtenix.qmsdk.common.PingIceServerBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * ice服务器检测工具类
 */
public class PingUtil {
    public static int pingId = 0;
    public static List<PingIceServerBean> pingIceServer = new ArrayList<>();
    private static Object[] lock = new Object[0];

    public static void ping(List<IceServer> rooInceservers, Handler handler) {

        synchronized (lock) {
            pingId++;
            pingIceServer.clear();
            Ping.init();
            for (IceServer iceServer : rooInceservers) {
                // TURN entries are probed; other entries are kept only while the "qzzf" preference
                // is "0", its default, and they serve only as the source of the credentials that
                // sortPingIceServer reads.
                if (iceServer.getUri().contains("turn:")) {
                    PingIceServerBean pingIceServerBean = new PingIceServerBean();
                    pingIceServerBean.setIceServer(iceServer.clone());
                    pingIceServerBean.setTime(500);
                    pingIceServer.add(pingIceServerBean);
                    Ping.ping(pingIceServerBean);
                } else {
                    if(PreferenceUtil.getInstance().getString("qzzf", "0").equals("0")){
                        PingIceServerBean pingIceServerBean = new PingIceServerBean();
                        pingIceServerBean.setIceServer(iceServer.clone());
                        pingIceServerBean.setTime(500);
                        pingIceServer.add(pingIceServerBean);
                    }
                }
            }
            try {
                // This sleep is the probe window: the caller blocks for it plus the joins, and any
                // connect still pending is scored 500.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            Ping.finish();
            // The message's what field is the round counter, so the receiver can tell rounds
            // apart.
            handler.sendEmptyMessage(pingId);
        }
    }

    public static LinkedList<IceServer> sortPingIceServer() {
        LinkedList<IceServer> iceServerList = new LinkedList<>();
        Collections.sort(pingIceServer, new IceServerComparator());
        String username = "";
        String password = "";
        int count = 0;
        List<PingIceServerBean> list = new ArrayList<>();
        for (PingIceServerBean pingIceServerBean : pingIceServer) {
            if (pingIceServerBean.getIceServer().getUri().contains("turn:")) {
                // Up to three TURN servers are taken in IceServerComparator's order; the fourth
                // and later ones are skipped.
                if (count < 3) {
                    Log.e("sub", "turn:" + pingIceServerBean.getIceServer().getUri());
                    iceServerList.add(pingIceServerBean.getIceServer());
                    list.add(pingIceServerBean);
                    count++;
                }
            } else {
                if (PreferenceUtil.getInstance().getString("qzzf", "0").equals("0")) {
                    // Each non-TURN entry overwrites these, so the last one in sorted order
                    // supplies the credentials.
                    username = pingIceServerBean.getIceServer().getUsername();
                    password = pingIceServerBean.getIceServer().getPassword();
                }
            }
        }
        if (PreferenceUtil.getInstance().getString("qzzf", "0").equals("0")) {
            for (PingIceServerBean pingIceServerBean : list) {
                iceServerList
                        .add(new IceServer(pingIceServerBean.getIceServer().getUri().replace("turn", "stun"),
                                username, password));
            }
        }

        return iceServerList;
    }
}
