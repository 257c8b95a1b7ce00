/*
 * Sends a client-to-client notification to a friend, choosing the route from the friend list
 * stored under "agencyService" in the host's global map. A friend whose id equals the numeric
 * value of name and who has a non-empty topic is reached through c2c_cmd_bytopic; otherwise the
 * notification goes by name through c2c_cmd.
 */
package com.renbenix.plugin.substitute.common;

import android.util.Log;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugincommon.HostInterfaceManager;

import java.util.List;
import java.util.Map;

public class C2CMethod {
    /**
     * Long.valueOf(name) runs only when the list is non-empty, and there it throws
     * NumberFormatException if name is not numeric.
     */
    public static void send(String name, Notification notification){
        String topic = "";
        Map<String, Object> globalMap = HostInterfaceManager.getHostApplicationItf().getGlobalMap();
        List<FriendInfo> dutylist = (List<FriendInfo>) globalMap.get("agencyService");
        if (dutylist != null && dutylist.size() > 0) {
            for (FriendInfo agency : dutylist) {
                if (agency.getFriend_id() == Long.valueOf(name)){
                    topic = agency.getTopic_tome();
                    break;
                }
            }
        }
        if (topic == null || topic.equals(""))
            HostInterfaceManager.getHostNetItf().c2c_cmd(name, notification);
        else
            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topic, notification);
    }

    /**
     * A non-null topic that differs from the stored one replaces it on the friend record, and the
     * list is put back into the global map before sending, so later two-argument calls use it too.
     * Example: stored "a" and passed "b" sends on "b" and stores "b"; passed null sends on "a".
     * With no matching friend, the passed topic is ignored and the send goes by name.
     */
    public static void send(String name,String topic, Notification notification){
        String topicList = "";
        Map<String, Object> globalMap = HostInterfaceManager.getHostApplicationItf().getGlobalMap();
        List<FriendInfo> dutylist = (List<FriendInfo>) globalMap.get("agencyService");
        if (dutylist != null && dutylist.size() > 0) {
            for (FriendInfo agency : dutylist) {
                if (agency.getFriend_id() == Long.valueOf(name)){
                    topicList = agency.getTopic_tome();
                    if(topic != null && !topic.equals(topicList)){
                        Log.e("sub",topicList + ",,,,,," + topic);
                        agency.setTopic_tome(topic);
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("agencyService",dutylist);
                        topicList = topic;
                    }
                    break;
                }
            }
        }
        if (topicList == null || topicList.equals(""))
            HostInterfaceManager.getHostNetItf().c2c_cmd(name, notification);
        else
            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topicList, notification);
    }
}
