/*
 * Checks remote emergency-contact setting from the phone against a fake device on the MQTT broker.
 * loginWithDeviceOnline creates a user and a bound device, connects a DevicePeer as that device
 * before logging in, and waits until the phone sees it online. openRemoteSetting goes through the
 * device card's menu. The page then sends 1019, the peer answers with a 1020 holding one contact,
 * and the page lists it. Adding a contact must send exactly one 1021 holding the full list, and
 * tearDown closes the peer before stopping the host.
 */
package com.renbenix.plugin.substitute.fragment;

import static com.renbenix.plugin.substitute.fragment.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Managing the bound device's emergency contacts from the phone (remote setting, 1019/1020/1021). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RemoteEcpJobTest {
    /**
     * Set by loginWithDeviceOnline. It stays null if a test fails earlier, hence the null check in
     * tearDown.
     */
    private DevicePeer device;

    @After
    public void tearDown() throws Exception {
        if (device != null) device.close();
        Jobs.stop();
    }

    /**
     * The device on the broker: answers the settings request (1019 -> 1020 with its emergency contacts) and
     * keeps what it receives.
     */
    static final class DevicePeer implements MqttCallback {
        final long uid;
        final List<JsonObject> received = new CopyOnWriteArrayList<>();
        private final MqttClient client;

        DevicePeer(long uid) throws Exception {
            this.uid = uid;
            // The client id depends only on uid, so a second client with the same id would take
            // over this device's broker session.
            client = new MqttClient("tcp://127.0.0.1:1883", "device-" + uid, new MemoryPersistence());
            // The callback is set before connect and subscribe, so no message that arrives right
            // after subscribing is missed.
            client.setCallback(this);
            MqttConnectOptions o = new MqttConnectOptions();
            o.setCleanSession(true);
            client.connect(o);
            client.subscribe(AppServer.topicOf(uid), 1);
        }

        JsonObject ofType(int type) {
            // Returns the first received message of this type, in arrival order, or null.
            for (JsonObject o : received) if (o.has("notify_type") && o.get("notify_type").getAsInt() == type) return o;
            return null;
        }

        private void send(long to, JsonObject o) throws Exception {
            o.addProperty("senderUid", uid);
            // Publishes with QoS 1, not retained.
            client.publish(AppServer.topicOf(to), o.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        }

        @Override
        public void messageArrived(String topic, MqttMessage m) throws Exception {
            JsonObject o = JsonParser.parseString(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Every message is kept, even without senderUid or type, before the reply logic
            // filters them.
            received.add(o);
            if (!o.has("senderUid") || !o.has("notify_type")) return;
            long from = o.get("senderUid").getAsLong();
            // A 1019 gets a 1020 back to its sender holding one contact and an empty timer list.
            // Other types are only recorded.
            if (o.get("notify_type").getAsInt() == 1019) {
                JsonObject a = new JsonObject();
                a.addProperty("notify_type", 1020);
                JsonArray ecp = new JsonArray();
                JsonObject son = new JsonObject();
                son.addProperty("ECName", "Son");
                son.addProperty("ECNumber", "13900001111");
                ecp.add(son);
                a.add("listEcp", ecp);
                a.add("timerlst", new JsonArray());
                send(from, a);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        void close() throws Exception {
            // Disconnects only while connected, and close always runs.
            if (client.isConnected()) client.disconnect();
            client.close();
        }
    }

    /**
     * The device's card menu -> remote setting: the page asks the device (1019) and lists its contact from the
     * 1020; "+ add" opens AddEcpFragment (OK with no number keeps it open, sends nothing); the typed number goes
     * to the device in a 1021 with both contacts.
     */
    @Test
    public void addEmergencyContactFromTheDeviceCardMenu() throws Exception {
        loginWithDeviceOnline();

        openRemoteSetting();
        // Checked without waiting: by the time the page is on top, the request has already
        // arrived.
        assertNotNull("asked", device.ofType(1019));
        assertTrue("listed", ExampleHost.waitFor(() -> ExampleHost.screenText(ExampleHost.activity.get()).contains("13900001111"), 5000));

        click(row(str(R.string.remote_setting_add_ecp)));
        at(AddEcpFragment.class);
        // OK with an empty number leaves AddEcpFragment on top.
        click(R.id.tv_master_inv2_ok);
        at(AddEcpFragment.class);
        type(R.id.et_mater_inv2_phonenum, "13700002222");
        click(R.id.tv_master_inv2_ok);
        at(RemoteSettingFragment.class);
        assertTrue("1021 sent", ExampleHost.waitFor(() -> device.ofType(1021) != null, 5000));
        // Idles another 500 ms so that a second 1021 would have arrived before they are counted.
        ExampleHost.waitFor(() -> false, 500);
        assertEquals("one 1021", 1, device.received.stream().filter(o -> o.get("notify_type").getAsInt() == 1021).count());
        JsonArray list = device.ofType(1021).getAsJsonArray("listEcp");
        // The 1021 carries the whole list: the device's existing contact first, the typed one
        // second.
        assertEquals(2, list.size());
        assertEquals("13900001111", list.get(0).getAsJsonObject().get("ECNumber").getAsString());
        assertEquals("13700002222", list.get(1).getAsJsonObject().get("ECNumber").getAsString());
        assertTrue(ExampleHost.screenText(ExampleHost.activity.get()).contains("13700002222"));
    }

    /** The phone-book button on the add page: the picked person's name and number go to the device in a 1021. */
    @Test
    public void addEmergencyContactFromThePhoneBook() throws Exception {
        loginWithDeviceOnline();
        openRemoteSetting();
        assertTrue("listed", ExampleHost.waitFor(() -> ExampleHost.screenText(ExampleHost.activity.get()).contains("13900001111"), 5000));
        // Registers PhoneBook as the contacts provider, so the app's lookups for the picked
        // contact are answered by it.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, new PhoneBook());
        click(row(str(R.string.remote_setting_add_ecp)));
        at(AddEcpFragment.class);
        click(R.id.tv_mater_cellphone_contact);
        at(RemoteSettingFragment.class);
        org.robolectric.shadows.ShadowActivity act = org.robolectric.Shadows.shadowOf(ExampleHost.activity.get());
        // Delivers the result of the pick activity the button started: OK, with the URI of contact
        // 7.
        act.receiveResult(act.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.parse("content://com.android.contacts/contacts/7")));
        assertTrue("1021 sent", ExampleHost.waitFor(() -> device.ofType(1021) != null, 5000));
        JsonObject added = device.ofType(1021).getAsJsonArray("listEcp").get(1).getAsJsonObject();
        assertEquals("Aunt May", added.get("ECName").getAsString());
        // The number arrives without the spaces PhoneBook stores it with.
        assertEquals("13700003333", added.get("ECNumber").getAsString());
    }

    /** The phone's contacts: person 7, Aunt May, with one number. */
    static final class PhoneBook extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            // Queries under /contacts get the person row with id 7. Any other query gets a number
            // row only when its first selection argument is 7, and an empty cursor otherwise.
            boolean person = uri.getPath().startsWith("/contacts");
            android.database.MatrixCursor c = new android.database.MatrixCursor(person ? new String[]{"_id", "display_name"} : new String[]{"data1"});
            if (person) c.addRow(new Object[]{7, "Aunt May"});
            else if (a != null && "7".equals(a[0])) c.addRow(new Object[]{"137 0000 3333"});
            return c;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device went away after the page opened: the server answers the 1021 with 1023 and the phone says so. */
    @Test
    public void remoteSettingToADeviceThatWentAwayFails() throws Exception {
        loginWithDeviceOnline();
        openRemoteSetting();
        assertTrue("listed", ExampleHost.waitFor(() -> ExampleHost.screenText(ExampleHost.activity.get()).contains("13900001111"), 5000));

        // Closing the peer takes the device off the broker after its list has loaded.
        device.close();
        click(row(str(R.string.remote_setting_add_ecp)));
        at(AddEcpFragment.class);
        type(R.id.et_mater_inv2_phonenum, "13700002222");
        click(R.id.tv_master_inv2_ok);
        // Polls the text of the latest toast until it equals remote_setting_failed.
        assertTrue("failure reported", ExampleHost.waitFor(
                () -> str(R.string.remote_setting_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** Anna logs in on the phone with her bound device online (played by a DevicePeer). */
    private void loginWithDeviceOnline() throws Exception {
        long me = AppServer.addUser("13800000001", "pw1", "Anna");
        // The device is bound to this user, so it appears among the user's friends.
        long d = ContactRoutes.addBoundDevice("123456789012", "9012", me);
        startAtLogin();
        // The peer connects before login, so the device is already on its topic when the phone
        // loads its friends.
        device = new DevicePeer(d);
        login("13800000001", "pw1");
        // Waits up to 8 s for the device friend to exist and read online status 2.
        assertTrue("device online", ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(d) != null
                && ExampleHost.host.get_friendById(d).getUser_online() == 2, 8000));
    }

    /** The device's card menu -> remote setting; the page lists the device's contact from its 1020. */
    private void openRemoteSetting() throws Exception {
        View contacts = ((ContactMainFragment) top()).getContactFragment().getView();
        // Waits for the option icon on the device's contact row to be laid out.
        assertTrue(ExampleHost.waitFor(() -> contacts.findViewById(R.id.pov_master_itemcontact_option) != null, 5000));
        click(contacts.findViewById(R.id.pov_master_itemcontact_option));
        dialogTap(str(R.string.remote_setting));
        at(RemoteSettingFragment.class);
    }

    /** The page's text view whose text ends with text. */
    private static View row(String text) {
        return find(top().getView(), text);
    }

    private static View find(View v, String text) {
        // Like OrderJobsTest.findText, but matches on the end of the text. Returns the first match
        // depth-first, or null.
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().endsWith(text)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
