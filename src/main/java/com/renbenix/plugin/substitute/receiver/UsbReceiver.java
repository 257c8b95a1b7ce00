/*
 * Tracks USB attach and detach. On attach it sets the device state to 6, logs the event and opens
 * the USB serial link. On detach it sets the state to 5. It then refreshes the USB icon when
 * AddEmergencyToolFragment is current.
 */
package com.renbenix.plugin.substitute.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.device.UsbDeviceManager;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.AddEmergencyToolFragment;
import com.renbenix.plugincommon.HostInterfaceManager;

public class UsbReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// With the amhg function on, everything is skipped, including the icon refresh below.
		if(CommonUtils.judgeFunction("amhg")){
			return;
		}
		if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			DeviceStateManager.getInstance().setState(6);
			HostInterfaceManager.getHostApplicationItf().addlog("USB inserted!");
			UsbDeviceManager.getInstance().openUsbSerial();
		} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			DeviceStateManager.getInstance().setState(5);
			HostInterfaceManager.getHostApplicationItf().addlog("USB DisConnected!");
		}
        // The refresh runs for any action, including ones that are neither attach nor detach. Any
        // exception here is dropped without logging.
        try {
            if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(AddEmergencyToolFragment.class.getName())){
                ((AddEmergencyToolFragment)FragmentSwitcher.getInstance().getFragmentByTag(AddEmergencyToolFragment.class.getName())).updateUsbIcon();
            }
        } catch (Exception e) {
        }
	}
}
