/*
 * Resets the Bluetooth handler's last wake time to 0 and logs the event on both screen-off and
 * screen-on broadcasts. Afterwards, whatever the action, it asks WakeLockMgr to show the screen
 * when BlackScreenFragment is the current fragment.
 */
package com.renbenix.plugin.substitute.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renbenix.plugin.substitute.battery.charging.BluetoothMsgHandler;
import com.renbenix.plugin.substitute.settings.BlackScreenFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.WakeLockMgr;

public class ScreenStateReceiver extends BroadcastReceiver {
	private String tag = "renbenix";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			((BluetoothMsgHandler) BluetoothMsgHandler.getInstance()).setLastWakeTime(0L);
			HostInterfaceManager.getHostApplicationItf().addlog("SCREEN_OFF");

		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			((BluetoothMsgHandler) BluetoothMsgHandler.getInstance()).setLastWakeTime(0L);
			HostInterfaceManager.getHostApplicationItf().addlog("SCREEN_ON");
		}


        // Runs for every received action, not only screen on and off, so any broadcast that
        // reaches here while the black screen is current triggers showScreen(0).
        if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())){
            WakeLockMgr.getInst(FragmentSwitcher.getInstance().getOwner()).showScreen(0);
        }

	}
}
