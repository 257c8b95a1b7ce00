/*
 * Handles a server kick-off notice. When the kicked uid is this user's id, message code 1 is
 * posted to InitPluginService.mainHandler. Notices naming other users are ignored.
 */
package com.renbenix.plugin.substitute.notify;

import android.os.Message;

import com.renbenix.common.s2c.KickoffNotification;
import com.renbenix.plugin.substitute.InitPluginService;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

/**
 * 被服务器T掉了
 */
public class KickedOffProc implements NotificationProcessItf {

    @Override
    public void process(String notificationStr) {
        KickoffNotification kickoffNotification = JsonUtils.jsonToBean(notificationStr, KickoffNotification.class);
        if (kickoffNotification.getKicked_uid() == HostInterfaceManager.getHostApplicationItf().get_me().getId()) {  //当前用户被踢下线
            // While mainHandler is null, the kick is dropped without posting anything.
            if (InitPluginService.mainHandler != null) {
                Message msg = new Message();
                msg.what = 1;
                InitPluginService.mainHandler.sendMessage(msg);
            }
        }
    }

}
