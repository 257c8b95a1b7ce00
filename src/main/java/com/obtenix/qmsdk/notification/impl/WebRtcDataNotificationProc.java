/*
 * Forwards data-channel messages to CallUtils only when the sender is one of the current call's
 * peers; any other message is logged as "peer not equal!" and dropped.
 */
package com.obtenix.qmsdk.notification.impl;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.WebRtcNotification;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.apprtc.CallUtils;

public class WebRtcDataNotificationProc implements NotificationProcessItf {
    @Override
    public void process(String strnotification){
        WebRtcNotification notification = (WebRtcNotification) (JsonUtils.jsonToBean(strnotification,
                WebRtcNotification.class));
        boolean findpeer =false;
        // The scan covers the whole peer list without stopping at a match. A missing CallUtils
        // instance or an empty list leaves findpeer false.
        if(CallUtils.getInst() != null){
            if(CallUtils.getInst().getPeer_info_list().size() > 0){
                for(FriendInfo ft: CallUtils.getInst().getPeer_info_list()){
                    if(ft.getFriend_id() == notification.getSenderUid()){
                        findpeer = true;
                    }
                }
            }
        }
        if(findpeer){
            CallUtils.getInst().onDataMes(notification.getMsg());

        }else{
            HostInterfaceManager.getHostApplicationItf().addlog("peer not equal!");
        }

    }
}
