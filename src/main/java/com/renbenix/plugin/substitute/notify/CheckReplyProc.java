/*
 * Answers a keep-alive check from a peer by sending a type 1105 reply to the topic named in the
 * incoming notice.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.common.c2c.CheckNotification;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

/**
 * 维持连接保活同步询问
 */
public class CheckReplyProc implements NotificationProcessItf {

    @Override
    public void process(String notificationStr) {
        CheckNotification notification = JsonUtils.jsonToBean(notificationStr, CheckNotification.class);
        // A fresh object is filled with this user's id and topic. Only the target topic is taken
        // from the incoming notice.
        CheckNotification copy = new CheckNotification();
        copy.setNotify_type(1105);   //响应对方的保活请求
        copy.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());  //自己
        copy.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(notification.getTopic_tome(),copy);
    }
}
