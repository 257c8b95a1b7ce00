/*
 * Handles the BGCALL broadcast. It first shows a loading indicator on the owner activity's UI
 * thread. It then starts a worker thread that keeps calling the host's reconnect and polls
 * InitPluginService.shownState every 100 ms until the value is zero. After that it sends a
 * type-2012 Notification, stamped with the current user's id, to the topic from the "msg" extra,
 * hides the indicator and stops.
 */
package com.renbenix.plugin.substitute.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.Notification;
import com.renbenix.plugin.substitute.InitPluginService;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;

public class BgCallReceiver extends BroadcastReceiver {

    /**
     * Every worker this receiver starts loops on this one field. The first worker to send clears
     * it, and any other worker still waiting leaves its loop at the next check.
     */
    boolean running = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("sub", "intent.getAction()=" + intent.getAction());
        if (intent.getAction().equals("renbenix.action.BGCALL")) {
            final String topic = intent.getStringExtra("msg");
            Log.e("sub", "topic=" + topic);
            // Set back to true before the worker starts, so a false left by an earlier completed
            // send does not end the new loop at once.
            this.running = true;
            FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingHelper.show("");
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Keep reconnecting until the plugin state allows sending the command
                    while (running) {
                        try {
                            HostInterfaceManager.getHostNetItf().startReconnect(false);
                            // A nonzero state means the command cannot be sent yet. The loop
                            // retries every 100 ms with no retry limit, and it calls
                            // startReconnect again on each pass.
                            if (InitPluginService.shownState != 0) {
                                Thread.sleep(100);
                                continue;
                            }
                            Notification not = new Notification();
                            not.setNotify_type(2012);
                            not.setSenderUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topic, not);
                            FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingHelper.hide();
                                }
                            });
                            running = false;
                            break;
                        } catch (InterruptedException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }

                }
            }).start();
        }

    }
}
