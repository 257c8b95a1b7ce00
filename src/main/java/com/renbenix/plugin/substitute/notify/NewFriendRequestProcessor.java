/*
 * Handles a new friend request. It adds a status-bar tip, sets "revAddFriendMsg" in the global map
 * outside the device start mode, and asks a registered contact view to refresh its status. Unlike
 * the confirmation handler, it fetches no friend list.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.obtenix.R;

/**
 * 新好友请求通知处理器
 */
public class NewFriendRequestProcessor implements NotificationProcessItf {
    @Override
    public void process(String msgInfo) {
        HostInterfaceManager.getHostApplicationItf().addIconToStatusbar(StringResolver.getString(R.string.new_friend_request));
        if (!PluginCommon.start_mode.equals("obtenix.device"))
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("revAddFriendMsg", true);
        // The "contactview" entry is used only if it is a ContactListUIItf.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf)
            ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).refreshMystatus();
    }
}
