package com.renbenix.plugin.substitute.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renbenix.example.ExampleHost;
import com.renbenix.stub.device.ButtonBox;
import com.renbenix.stub.server.AppServer;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BoxJobsTest {
    private ButtonBox box;

    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    @After
    public void tearDown() {
        if (box != null) box.detach();
        ExampleHost.stop();
    }

    /** Fresh device: the search dialog finds the box, auto-connects after 5 s, reads its S/N and version, registers and logs in by it. */
    @Test
    public void searchConnectReadSerialAndLogIn() throws Exception {
        BoxRig.adapterOn();
        box = BoxRig.newBox();
        ExampleHost.start("obtenix.device");
        BoxRig.discover(box);
        BoxRig.advance(5100);
        assertEquals(box.address, PreferenceUtil.getInstance().getBluetoothMac());
        BoxRig.advance(5100);
        assertTrue("connector opened a socket", BoxRig.attach(box, 8000));
        assertTrue("serial read", ExampleHost.waitFor(() -> BoxRig.SERIAL.equals(PreferenceUtil.getInstance().getDevSN()), 8000));
        assertEquals(1, PreferenceUtil.getInstance().getVersionNum1());
        assertEquals(7, PreferenceUtil.getInstance().getVersionNum2());
        assertTrue("logged in", ExampleHost.waitFor(() -> com.renbenix.plugincommon.PluginCommon.isLogin
                && ExampleHost.host.get_me() != null, 8000));
        assertEquals(BoxRig.SERIAL, ExampleHost.host.get_me().getDevice_serial_num());
        assertEquals(3, DeviceStateManager.getInstance().getState());
    }
}
