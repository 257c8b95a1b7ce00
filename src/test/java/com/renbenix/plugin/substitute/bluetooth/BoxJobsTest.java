/*
 * End-to-end checks of the button box jobs. A Robolectric tablet runs the app through ExampleHost,
 * a stub box sits on its Bluetooth socket, and stub servers record what the app sends. Most tests
 * start from BoxRig.startConnected, then drive the box, the MQTT broker or battery broadcasts, and
 * wait on polled conditions. Static state is cleared before and after each test, so one test's
 * login, box or recorded calls do not carry into the next.
 */
package com.renbenix.plugin.substitute.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.plugin.substitute.battery.charging.ChargingHandler;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.settings.SubstituteSettingFragment;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.device.BoxFirmware;
import com.renbenix.stub.device.ButtonBox;
import com.renbenix.stub.server.Broker;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.CallRoutes;
import com.renbenix.stub.server.DeviceBoxRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BoxJobsTest {
    private ButtonBox box;

    @org.junit.Before
    public void setUp() {
        // Cleared so that a login left by an earlier test cannot satisfy the login waits.
        PluginCommon.isLogin = false;
    }

    @After
    public void tearDown() {
        if (box != null) box.detach();
        ExampleHost.stop();
        // Drops the alarms recorded by the stub routes, which chargeThresholdsAndLowBatteryAlarm
        // reads by user id.
        DeviceBoxRoutes.reset();
    }

    /** Fresh device: the search dialog finds the box, auto-connects after 5 s, reads its S/N and version, registers and logs in by it. */
    @Test
    public void searchConnectReadSerialAndLogIn() throws Exception {
        BoxRig.adapterOn();
        box = BoxRig.newBox();
        ExampleHost.start("obtenix.device");
        BoxRig.discover(box);
        // Runs 5.1 s of delayed looper work, past the 5 s auto-connect, after which the found
        // box's address is stored.
        BoxRig.advance(5100);
        assertEquals(box.address, PreferenceUtil.getInstance().getBluetoothMac());
        // Runs another 5.1 s, as startConnected also does, before waiting for the connector's
        // socket.
        BoxRig.advance(5100);
        assertTrue("connector opened a socket", BoxRig.attach(box, 8000));
        assertTrue("serial read", ExampleHost.waitFor(() -> BoxRig.SERIAL.equals(PreferenceUtil.getInstance().getDevSN()), 8000));
        // Version 1.7 is the one newBox gives its BoxFirmware.
        assertEquals(1, PreferenceUtil.getInstance().getVersionNum1());
        assertEquals(7, PreferenceUtil.getInstance().getVersionNum2());
        assertTrue("logged in", ExampleHost.waitFor(() -> PluginCommon.isLogin
                && ExampleHost.host.get_me() != null, 8000));
        assertEquals(BoxRig.SERIAL, ExampleHost.host.get_me().getDevice_serial_num());
        assertEquals(3, DeviceStateManager.getInstance().getState());
    }

    /** Frames with a bad checksum are dropped; a real long press sends the SOS SMS to the emergency contacts set remotely (1021). */
    @Test
    public void longPressSendsSmsToEmergencyContacts_badChecksumIgnored() throws Exception {
        box = BoxRig.startConnected();
        long me = ExampleHost.host.get_me().getId();
        JsonObject ecp = new JsonObject();
        ecp.addProperty("ECName", "Son");
        ecp.addProperty("ECNumber", "139 0000 1111");
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        list.add(ecp);
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 1021);
        n.addProperty("senderUid", 1);
        n.add("listEcp", list);
        // A 1021 notification on the device's own topic carries the emergency contact list. The
        // wait below passes once the list is stored under ListEcp.
        Broker.publish(AppServer.topicOf(me), n.toString());
        assertTrue(ExampleHost.waitFor(() -> PreferenceUtil.getInstance().getString("ListEcp", "").contains("139"), 5000));

        byte[] down = box.firmware.keyFrame(true);
        // Flips one bit of the key frame so that, as the test's description says, its checksum no
        // longer matches and the frame must be dropped.
        down[22] ^= 1;
        box.send(down);
        // The condition is never true, so the wait runs its full time, here 3 s for the bad frame
        // to have any effect.
        ExampleHost.waitFor(() -> false, 3000);
        assertTrue(CallRoutes.sms().isEmpty());

        // held for 2.6 s while the main looper runs (the test thread is the main thread)
        assertTrue(box.keyDown());
        // The same never-true wait, used as 2.6 s of hold time between key down and key up.
        ExampleHost.waitFor(() -> false, 2600);
        assertTrue(box.keyUp());
        assertTrue("SMS sent", ExampleHost.waitFor(() -> !CallRoutes.sms().isEmpty(), 6000));
        // The contact was stored as "139 0000 1111", and the SMS carries it with the spaces
        // removed.
        assertEquals("13900001111", CallRoutes.sms().get(0).get("phonenum").getAsString());
    }

    /** A short press on a settings page goes back to the home page. */
    @Test
    public void shortPressGoesBackHome() throws Exception {
        box = BoxRig.startConnected();
        FragmentSwitcher.getInstance().chgFragment(SubstituteSettingFragment.class.getName());
        ExampleHost.idle();
        assertEquals(SubstituteSettingFragment.class.getName(), ExampleHost.currentPage());
        assertTrue(box.shortPress());
        // After the short press the current page is SubContactFragment, the page this test treats
        // as home.
        assertTrue(ExampleHost.waitFor(() -> SubContactFragment.class.getName().equals(ExampleHost.currentPage()), 5000));
    }

    /**
     * Sends the battery change as a sticky broadcast, so receivers registered later still get it.
     * With a scale of 100, the level reads directly as a percent.
     */
    private static void battery(int level, int status) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_LEVEL, level);
        i.putExtra(BatteryManager.EXTRA_SCALE, 100);
        i.putExtra(BatteryManager.EXTRA_STATUS, status);
        i.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
    }

    /**
     * Charge control: under 70 % and discharging the box's charger goes on; at 99 % charging it goes off;
     * the tablet's battery broadcast below the OEM threshold uploads a low-battery alarm (type 11).
     */
    @Test
    public void chargeThresholdsAndLowBatteryAlarm() throws Exception {
        box = BoxRig.startConnected();
        long me = ExampleHost.host.get_me().getId();
        // Sets the OEM low-battery threshold to 20 %, so the 10 % broadcast below falls under it.
        PreferenceUtil.getInstance().setString("OEMInfo", "a:1,electricquantity:20");
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue("charger on", ExampleHost.waitFor(() -> box.firmware.getPower() == 1, 5000));
        assertTrue("alarm uploaded", ExampleHost.waitFor(() -> !DeviceBoxRoutes.alarms(me).isEmpty(), 5000));
        assertEquals("11", DeviceBoxRoutes.alarms(me).get(0).get("type").getAsString());

        battery(99, BatteryManager.BATTERY_STATUS_CHARGING);
        // Posts message 0 to ChargingHandler so it acts on the new battery state.
        ChargingHandler.getInstance().sendEmptyMessage(0);
        assertTrue("charger off", ExampleHost.waitFor(() -> box.firmware.getPower() == 0, 5000));
        // Counts the frames of kind '8' the box firmware has received so far. This test compares
        // that count to show that no new charge command was sent.
        int before = box.firmware.countReceived('8');
        // 85 % while discharging lies between the 70 % level that turns charging on and the 99 %
        // level that turns it off, so neither command should be sent.
        battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ChargingHandler.getInstance().sendEmptyMessage(0);
        ExampleHost.waitFor(() -> false, 1500);
        assertEquals("no command between the bands", before, box.firmware.countReceived('8'));
    }
}
