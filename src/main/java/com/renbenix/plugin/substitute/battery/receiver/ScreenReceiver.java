/*
 * Keeps one screen-on/screen-off receiver in the host's global map and registers it with whichever
 * context calls register. Its onReceive body is empty, so the broadcasts it receives trigger no
 * action.
 */
package com.renbenix.plugin.substitute.battery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renbenix.plugincommon.HostInterfaceManager;

public class ScreenReceiver extends BroadcastReceiver {
    public ScreenReceiver() {
    }


    /**
     * The instance is created only once, but each call registers it again with the given context
     * for both screen actions.
     */
    public static void register(Context context) {
        
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ScreenOffReceiver") == null) {
            ScreenReceiver mScreenReceiver = new ScreenReceiver();
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ScreenOffReceiver", mScreenReceiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver((BroadcastReceiver) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ScreenOffReceiver"), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
