/*
 * Runs the plug-in in device mode with USB turned on, plugs in a simulated sensor board and
 * broadcasts the USB attach. The result is then followed through DeviceStateManager, the host's
 * global map and the home page's USB icon. The test ends by pressing the board's button while on
 * the settings page and waiting for the home page to return. Every wait polls against a deadline,
 * and tearDown unplugs the board and stops the host so that neither outlives the test.
 */
package com.renbenix.plugin.substitute.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.bluetooth.BoxRig;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.settings.SubstituteSettingFragment;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.device.BoxFirmware;
import com.renbenix.stub.device.SensorBoard;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UsbJobsTest {
    @After
    public void tearDown() {
        SensorBoard.unplug();
        ExampleHost.stop();
    }

    /**
     * A "usbdev" device: the sensor board is plugged in, the port opens (state 7), the board's main-board frame
     * is read (its type flag shows the USB icon on the home page), and its button then works as the box's does.
     */
    @Test
    public void plugInSensorBoardReadsItsFramesOverUsb() throws Exception {
        PluginCommon.isLogin = false;
        ExampleHost.registerHost("obtenix.device");
        // Set before startPlugin so that the plug-in starts with the USB setting already on.
        PreferenceUtil.getInstance().setString("usbdev", "1");
        ExampleHost.startPlugin();
        SensorBoard board = new SensorBoard(new BoxFirmware(BoxRig.SERIAL, 4, 60), 49);
        SensorBoard.plug(board);
        // The board is plugged in before the attach broadcast, so it is already present when the
        // broadcast is handled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue("port open", ExampleHost.waitFor(board::isOpen, 5000));
        assertEquals(7, DeviceStateManager.getInstance().getState());
        // The 49 passed as the board's second argument comes back as usbDeviceTypeFlag once the
        // board's frame has been read.
        assertTrue("board frame read", ExampleHost.waitFor(() -> Integer.valueOf(49).equals(
                ExampleHost.host.getGlobalMap().get("usbDeviceTypeFlag")), 5000));
        View home = FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName()).getView();
        assertTrue(ExampleHost.waitFor(() -> home.findViewById(R.id.iv_usb_xjb).getVisibility() == View.VISIBLE, 3000));

        FragmentSwitcher.getInstance().chgFragment(SubstituteSettingFragment.class.getName());
        ExampleHost.idle();
        // A short press on the settings page leads back to the home page, as the box's button
        // does.
        board.shortPress();
        assertTrue(ExampleHost.waitFor(() -> SubContactFragment.class.getName().equals(ExampleHost.currentPage()), 5000));
    }
}
