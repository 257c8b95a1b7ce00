/*
 * Handles the Bluetooth side of the tests. It turns on the Robolectric adapter, makes a stub box
 * with a fixed serial, plays the discovery broadcasts, advances the paused main looper's clock,
 * and wires the box to whatever socket the app's connector opened. startConnected runs these steps
 * in order and then waits for login and MQTT, so tests begin with a connected, logged-in device.
 */
package com.renbenix.plugin.substitute.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.renbenix.example.ExampleHost;
import com.renbenix.stub.device.BoxFirmware;
import com.renbenix.stub.device.ButtonBox;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** Test helper: the tablet's Bluetooth adapter (Robolectric) and the button box on the far end of its socket. */
public class BoxRig {
    /**
     * Twelve characters, the length the bind dialog accepts. newBox derives the box address from
     * this serial.
     */
    public static final String SERIAL = "123456789012";

    /** Gives the adapter an address and turns it on (DeviceStateManager needs an address). */
    public static BluetoothAdapter adapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public static ButtonBox newBox() {
        // Firmware version 1.7, which searchConnectReadSerialAndLogIn checks after the read.
        return new ButtonBox(ButtonBox.addressForSerial(SERIAL), new BoxFirmware(SERIAL, 1, 7));
    }

    /** The adapter "finds" the box: the broadcasts Android sends during a discovery. */
    public static void discover(ButtonBox box) {
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(box.address);
        // The device is marked bonded before ACTION_FOUND is sent, so it is already bonded when
        // the app sees it.
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, dev);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        // Idling between the two broadcasts lets ACTION_FOUND be handled before discovery is
        // reported finished.
        ExampleHost.idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ExampleHost.idle();
    }

    /** Lets main-looper time pass (delayed handler messages). */
    public static void advance(long millis) {
        // Moves the paused looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The socket the plug-in's connector opened, or null. */
    public static BluetoothSocket socket() {
        try {
            // Reads private fields by reflection: DeviceStateManager's ble helper, then its
            // connector, then that connector's connectedSocket. If a field is renamed, the test
            // ends with an AssertionError.
            BluetoothHelper helper = DeviceStateManager.getInstance().ble;
            Field c = BluetoothHelper.class.getDeclaredField("connector");
            c.setAccessible(true);
            Object connector = c.get(helper);
            Field s = BluetoothConnector.class.getDeclaredField("connectedSocket");
            s.setAccessible(true);
            return (BluetoothSocket) s.get(connector);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the box on the far end of the plug-in's socket once the connector has one. */
    public static boolean attach(ButtonBox box, long millis) throws InterruptedException {
        if (!ExampleHost.waitFor(() -> socket() != null, millis)) return false;
        BluetoothSocket s = socket();
        // The sink collects what the app writes to the socket, and the feeder supplies what the
        // app reads. This lets the box see and answer the app's frames.
        box.attach(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
        return true;
    }

    /** A fresh device start whose search finds the box: connected, S/N read, registered and logged in. */
    public static ButtonBox startConnected() throws Exception {
        return startConnected(newBox());
    }

    /** The same with a given box (e.g. another firmware version). */
    public static ButtonBox startConnected(ButtonBox box) throws Exception {
        adapterOn();
        ExampleHost.start("obtenix.device");
        discover(box);
        // Two 5.1 s steps, as in searchConnectReadSerialAndLogIn, run before the connector opens
        // its socket.
        advance(5100);
        advance(5100);
        if (!attach(box, 8000)) throw new AssertionError("no socket");
        if (!ExampleHost.waitFor(() -> com.renbenix.plugincommon.PluginCommon.isLogin
                && ExampleHost.host.get_me() != null, 10000)) throw new AssertionError("not logged in");
        // the MQTT link is up (the client reconnects to this test's broker), then a moment for the subscription
        if (!ExampleHost.waitFor(() -> com.obtenix.qmsdk.mqtt.MqttUtil.getInstance(RuntimeEnvironment.getApplication()).isConnected(), 20000))
            throw new AssertionError("MQTT not connected");
        // An idle second so the MQTT subscription is in place before a test publishes to the
        // broker.
        ExampleHost.waitFor(() -> false, 1000);
        return box;
    }
}
