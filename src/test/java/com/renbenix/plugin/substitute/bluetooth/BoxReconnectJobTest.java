/*
 * Checks that the app reconnects the button box by itself after its link drops, and ignores drops
 * of other devices. The test reads the connector's socket through BoxRig and sends
 * ACL-disconnected broadcasts. It then steps the main looper until state 4 appears. Finally it
 * polls until a new socket shows up, re-attaching the stub box to each newer socket, and until the
 * serial has been read again.
 */
package com.renbenix.plugin.substitute.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.renbenix.example.ExampleHost;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.device.ButtonBox;
import com.renbenix.stub.server.DeviceBoxRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/** Keeping the box connected: a dropped link is connected again by the program's own retry. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BoxReconnectJobTest {
    private ButtonBox box;

    @Before
    public void setUp() {
        PluginCommon.isLogin = false;
    }

    @After
    public void tearDown() {
        if (box != null) box.detach();
        ExampleHost.stop();
        DeviceBoxRoutes.reset();
    }

    /**
     * Another device's link dropping changes nothing. The box goes out of range (Android's ACL-disconnected
     * broadcast for its address): the state drops to 4,
     * the manager connects again on a new socket and reads the box's serial again; the state is 3 again.
     */
    @Test
    public void droppedLinkIsReconnectedAndSerialReadAgain() throws Exception {
        box = BoxRig.startConnected();
        BluetoothSocket first = BoxRig.socket();
        // Frames of kind '0' received so far; the final check uses this count as the number of
        // serial reads.
        int serialReads = box.firmware.countReceived('0');
        assertTrue(serialReads >= 1);
        assertEquals(3, DeviceStateManager.getInstance().getState());

        // another device's link dropping leaves the box connected
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("97:13:00:00:00:01");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        // Gives the broadcast half a second of looper time to be handled before checking that
        // nothing changed.
        ExampleHost.waitFor(() -> false, 500);
        assertEquals(3, DeviceStateManager.getInstance().getState());
        // The same socket object shows that the connector did not reconnect.
        assertEquals(first, BoxRig.socket());

        // Detaches the box from the old socket before the drop is announced.
        box.detach();
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(box.address);
        Intent drop = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        drop.putExtra(BluetoothDevice.EXTRA_DEVICE, dev);
        RuntimeEnvironment.getApplication().sendBroadcast(drop);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs single tasks rather than idling, so the looper stops as soon as the state leaves 3.
        // That way state 4 can be seen before the retry reconnects. The limit of 20 tasks keeps
        // the loop bounded.
        for (int i = 0; i < 20 && DeviceStateManager.getInstance().getState() == 3; i++) main.runOneTask();
        assertEquals("dropped", 4, DeviceStateManager.getInstance().getState());

        // The retry opens a new socket (maybe more than one while it settles): the box answers on the latest.
        BluetoothSocket[] attached = {first};
        assertTrue("reconnected, serial read again", ExampleHost.waitFor(() -> {
            BluetoothSocket s = BoxRig.socket();
            if (s != null && s != attached[0]) {
                attached[0] = s;
                box.attach(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
            }
            // Passes only when a socket other than the first is in use, the state is 3, and the
            // box has received more serial reads than before the drop.
            return attached[0] != first && DeviceStateManager.getInstance().getState() == 3
                    && box.firmware.countReceived('0') > serialReads;
        }, 10000));
    }
}
