/*
 * Handles the notice that a bind request was accepted. It shows a toast, then asks the server for
 * the friend list through the host network interface. When the reply arrives, it replaces the
 * host's friend list and forces a refresh of the user's own status. The JSON payload is never
 * read; only the arrival of the notice matters.
 */
package com.obtenix.qmsdk.notification.impl;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.common.util.App;

import java.util.List;

/**
 * Type 1009: the device accepted this user's bind request (1007). Says so, then reloads the friend
 * list so the new device shows up.
 */
public class BindRspSeccussNotificationProc implements NotificationProcessItf {
    @Override
    public void process(String json) {
        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.bind_master_success));
        // The friend list is handled in the callback below, not in process itself.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, new ResultCallback() {
            @Override
            public void processMessage(String data) {
                FriendListResult result = JsonUtils.jsonToBean(data, FriendListResult.class);
                // If the reply does not parse or carries no list, the host's list is left as it
                // was, but the status refresh below still runs.
                List<FriendInfo> friends = result == null ? null : result.getFriendlst();
                if (friends != null) {
                    HostInterfaceManager.getHostApplicationItf().set_friendList(friends);
                }
                App.getInst().refreshMystatusforce();
            }

            @Override
            public void onError(int code) {
                // On failure only the error code is logged; the friend list and the status stay as
                // they were.
                HostInterfaceManager.getHostApplicationItf().addlog("bind ok, friend list:" + code);
            }
        });
    }
}
