/*
 * Checks binding by serial number when no box is found. From the search dialog shown at start, the
 * set-address button opens BindDialog. An 11-character entry is refused, while a 12-character one
 * stores the box address and leads to registration and login, with no box attached.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.bluetooth.BoxRig;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.device.ButtonBox;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BindJobsTest {
    @Before
    public void setUp() {
        // The static login flag is cleared so that only this test's login can pass the wait.
        PluginCommon.isLogin = false;
    }

    @After
    public void tearDown() {
        ExampleHost.stop();
    }

    /**
     * Bind by serial number: no box is found, so the person taps "set address" in the search dialog and types the
     * box's S/N; a wrong length is refused in the dialog, 12 characters store the box's MAC, register the device
     * by that S/N and log it in.
     */
    @Test
    public void bindBySerialNumberRegistersAndLogsIn() throws Exception {
        BoxRig.adapterOn();
        ExampleHost.start("obtenix.device");
        // With the adapter on and no box discovered, the search dialog is the newest dialog.
        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search instanceof BluetoothSearchDialog);
        search.findViewById(R.id.btn_set_address).performClick();
        ExampleHost.idle();
        Dialog bind = ShadowDialog.getLatestDialog();
        assertTrue(bind instanceof BindDialog);
        EditText sn = (EditText) bind.findViewById(R.id.xjb_s_n);

        // Eleven characters, one short of the serial's twelve.
        sn.setText("12345678901");
        bind.findViewById(R.id.btn_confrim).performClick();
        ExampleHost.idle();
        assertTrue("stays open", bind.isShowing());
        // The refused entry stores no MAC.
        assertEquals("", PreferenceUtil.getInstance().getBluetoothMac());

        sn.setText(BoxRig.SERIAL);
        bind.findViewById(R.id.btn_confrim).performClick();
        ExampleHost.idle();
        // The stored MAC is the address derived from the serial, the same one newBox gives a real
        // box.
        assertEquals(ButtonBox.addressForSerial(BoxRig.SERIAL), PreferenceUtil.getInstance().getBluetoothMac());
        assertTrue("logged in", ExampleHost.waitFor(() -> PluginCommon.isLogin
                && ExampleHost.host.get_me() != null, 10000));
        assertEquals(BoxRig.SERIAL, ExampleHost.host.get_me().getDevice_serial_num());
    }
}
