/*
 * Copies the option from a user-option-change notification onto the current user returned by
 * get_me(), with no other checks or processing.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.plugin.substitute.entity.UserOptionChangeNotification;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

/**
 * 用户选项变更通知处理器
 */
public class UserOptionChangeProcessor implements NotificationProcessItf {
    @Override
    public void process(String msgInfo) {
        UserOptionChangeNotification notification = JsonUtils.jsonToBean(msgInfo, UserOptionChangeNotification.class);
        HostInterfaceManager.getHostApplicationItf().get_me().setOption(notification.getOption());
    }
}
