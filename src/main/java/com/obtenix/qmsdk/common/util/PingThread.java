/*
 * Probes one ICE server by running the system ping binary on the host part of its URI. Any reply
 * time under 500 ms is folded into the shared PingUtil.pingIceServer list. run asks for three echo
 * requests, and ping reads the command output line by line, handing each line to getCheckResult,
 * which does the parsing and the bookkeeping.
 */
package com.obtenix.qmsdk.common.util;

import com.renbenix.common.IceServer;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.obtenix.qmsdk.common.PingIceServerBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingThread extends Thread {

    private IceServer iceServer;
    private final int PING_TIMEOUT = 500;

    public PingThread(IceServer iceServer) {
        super();
        this.iceServer = iceServer;
    }

    @Override public void run() {
        super.run();
        ping(getIPOnly(iceServer.uri), 3, PING_TIMEOUT);
    }

    private  String getIPOnly(String uri) {
        uri = uri.substring(5);
        int p = uri.indexOf(":");
        uri = uri.substring(0, p);
        return uri;
    }

    public boolean ping(String ipAddress, int pingTimes, int timeOut) {
        BufferedReader in = null;
        Runtime r = Runtime.getRuntime(); // 将要执行的ping命令
        // Runtime.exec splits this string on whitespace, with no shell involved; pingTimes becomes
        // -c and timeOut is passed as -w.
        String pingCommand = "/system/bin/ping -c " + pingTimes + " -w " + timeOut + " " + ipAddress;

        try { // 执行命令并获取输出
            Process p = r.exec(pingCommand);

            int connectedCount = 0;
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            in.readLine(); // 跳过第一行
            String str = in.readLine();
            // Reading stops at the first line that yields a usable time, so each run updates the
            // server's entry at most once.
            while (str != null) {
                connectedCount += getCheckResult(str);
                if (connectedCount > 0) {
                    break;
                }
                str = in.readLine();
            }
            // ping的状态
            if (connectedCount == pingTimes) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            HostInterfaceManager.getHostApplicationItf().addlog("ping ex:" + (ex == null ? "null" : ex.getMessage()));
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                HostInterfaceManager.getHostApplicationItf().addlog("in.close() ex:" + (e == null ? "null" : e.getMessage()));
            }
        }
    }

    // 解析一行ping输出，记录低于超时的延迟，有效返回1，否则返回0
    private int getCheckResult(String str) {
        // The match keeps only whole milliseconds: "time=42.7 ms" gives "time=42", and
        // substring(5) strips "time=" to leave 42.
        Pattern pattern = Pattern.compile("time=\\d+", Pattern.CASE_INSENSITIVE);
        HostInterfaceManager.getHostApplicationItf().addlog(str);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            String time = matcher.group(0);
            if (Integer.parseInt(time.substring(5)) >= PING_TIMEOUT){
                return 0;
            }

            PingIceServerBean target = null;

            // The server is found with equals among beans already listed. A match averages the old
            // and new times, so 500 and 42 give 271; with no match, a new bean starts at the reply
            // time.
            for (PingIceServerBean serverBean : PingUtil.pingIceServer){
                if (((Object) serverBean.getIceServer()).equals(iceServer)){
                    target = serverBean;
                    break;
                }
            }
            if (target == null){
                target = new PingIceServerBean();
                target.setIceServer(iceServer);
                target.setTime(Integer.parseInt(time.substring(5)));

                PingUtil.pingIceServer.add(target);
            }else {
                target.setTime((Integer.parseInt(time.substring(5)) + target.getTime()) / 2);
            }

            return 1;
        } else
            return 0;
    }
}
