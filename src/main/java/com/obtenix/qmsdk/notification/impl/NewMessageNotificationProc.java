/*
 * Reacts to a new-message notice by fetching the pending messages from the server. The reply goes
 * unchanged to the message listener that QMCoreApi holds, and errors go to the same listener.
 */
package com.obtenix.qmsdk.notification.impl;

import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.listener.Conversation;

/**
 * Type 1024: a peer pushed chat messages to the server. Fetches the pending ones and hands the
 * JSON array to the registered message listener.
 */
public class NewMessageNotificationProc implements NotificationProcessItf {
    public static final String GET_MSG_URL = "/app/user/getmsg";

    @Override
    public void process(String json) {
        // The listener is read once, before the request, so the reply reaches the listener that
        // was set when the notice came in, even if another one is registered meanwhile.
        final Conversation.getMsgListener listener = QMCoreApi.getMessageListener();
        // Without a listener the server is not asked at all; the event is only logged.
        if (listener == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("new message, no listener");
            return;
        }
        HostInterfaceManager.getHostNetItf().c2s_cmd(GET_MSG_URL, null, null, new ResultCallback() {
            @Override
            public void processMessage(String msgs) {
                listener.getMessage(msgs);
            }

            @Override
            public void onError(int code) {
                listener.getMessageError(code);
            }
        });
    }
}
