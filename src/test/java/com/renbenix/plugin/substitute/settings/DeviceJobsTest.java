/*
 * Checks what a device does for a phone once a box has logged it in: listing and reaching a bound
 * contact from the home grid, the store's service button, and applying remote settings. Each test
 * connects a simulated button box through BoxRig and talks to the device through a PhonePeer that
 * plays the phone. boundDevice() runs the bind handshake and waits for the new friend before it
 * returns the device's id. setUp clears the static login flag. tearDown closes the peer, detaches
 * the box and stops the host, skipping whichever was never created.
 */
package com.renbenix.plugin.substitute.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.bluetooth.BoxRig;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.device.ButtonBox;
import com.renbenix.stub.server.AccountRoutes;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceJobsTest {
    /**
     * Set only by the tests that need a box or a phone; tearDown checks both for null.
     */
    private ButtonBox box;
    private PhonePeer phone;

    @Before
    public void setUp() {
        // isLogin is static, so a value left by an earlier test would otherwise be seen by this
        // one.
        PluginCommon.isLogin = false;
    }

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
        if (box != null) box.detach();
        ExampleHost.stop();
    }

    /**
     * The device logged in by its box, then bound by the family phone "Anna": the phone sends the bind
     * request (1007) to the device's topic (the QR code the binding page shows), the device binds it on the
     * server (/app/user/bindphone), answers 1009 and logs in again as a bound device.
     */
    private long boundDevice() throws Exception {
        box = BoxRig.startConnected();
        // The device's own user id; it is the target of every phone message below.
        long me = ExampleHost.host.get_me().getId();
        long anna = AppServer.addUser("13800000001", "pw", "Anna");
        phone = new PhonePeer(anna);
        // The request carries the phone user's id and number, plus the phone's own topic from
        // AppServer.topicOf, as a JSON string.
        phone.send(me, "{\"notify_type\":1007,\"uid\":\"" + anna + "\",\"phoneNum\":\"13800000001\",\"topic\":\""
                + AppServer.topicOf(anna) + "\"}");
        // Binding needs a server call and a round trip back to the phone, so the test waits up to
        // 8000 ms for the 1009 answer.
        assertTrue("bind answered", ExampleHost.waitFor(() -> phone.got(1009), 8000));
        // The server now records the phone's number as bound to this device's id.
        assertEquals("13800000001", ContactRoutes.boundTel(me));
        // the server's type 7 (friend list changed) makes the device load its new friend
        assertTrue("friend loaded", ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(anna) != null, 8000));
        return me;
    }

    /**
     * Bind by the phone's request; the home page's grid then lists the bound phone, and a tap on it reaches
     * her: she is offline, so the device pushes her its "please call back" message.
     */
    @Test
    public void bindThenHomePageListsContactAndTapReachesHer() throws Exception {
        boundDevice();
        SubContactFragment home = (SubContactFragment) com.renbenix.plugin.substitute.navigation.FragmentSwitcher
                .getInstance().getFragmentByTag(SubContactFragment.class.getName());
        // friendGrid is private, so reflection reads the grid that the home page renders.
        java.lang.reflect.Field f = SubContactFragment.class.getDeclaredField("friendGrid");
        f.setAccessible(true);
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) f.get(home);
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand back the position it found.
        int[] pos = {-1};
        // The grid fills after the friend list arrives, so the test polls until the bound user's
        // row appears.
        assertTrue("listed", ExampleHost.waitFor(() -> {
            for (int i = 0; i < grid.getCount(); i++) {
                Object o = grid.getItemAtPosition(i);
                if (o instanceof com.renbenix.common.bean.FriendInfo
                        && "Anna".equals(((com.renbenix.common.bean.FriendInfo) o).getUser_name())) { pos[0] = i; return true; }
            }
            return false;
        }, 6000));
        // Counting the server's messages before the tap means the message the tap adds sits at
        // index before.
        int before = AppServer.messages().size();
        grid.performItemClick(null, pos[0], pos[0]);
        assertTrue("message pushed to her", ExampleHost.waitFor(() -> AppServer.messages().size() > before, 6000));
        // The pushed message names the bound phone user's id.
        assertTrue(AppServer.messages().get(before).toString().contains(String.valueOf(phone.uid)));
    }

    /** The store on the device: on a product page the online-service button asks for help with that product. */
    @Test
    public void shopServiceButtonOnAProductPage() throws Exception {
        box = BoxRig.startConnected();
        FragmentSwitcher.getInstance().chgFragment(SubShopFragment.class.getName());
        ExampleHost.idle();
        WebView web = ExampleHost.activity.get().findViewById(R.id.webview_shop);
        String product = "http://127.0.0.1:28057/store/product?id=501&is_detail=true";
        // Calling onPageFinished on the registered WebViewClient makes the page act as if the
        // product URL had finished loading, without fetching anything.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, product);
        ExampleHost.activity.get().findViewById(R.id.iv_service_online).performClick();
        assertEquals("", ExampleHost.host.getGlobalMap().get("productId"));
    }

    /** A phone's remote setting (1021) is applied on the device (no-disturb hours, name on the server, ring switch) and acknowledged with 1022. */
    @Test
    public void remoteSettingAppliedThenAcknowledged() throws Exception {
        long me = boundDevice();
        // The no-disturb block as the phone sends it: an open flag and the start and end times,
        // all as strings.
        JsonObject nd = new JsonObject();
        nd.addProperty("isopen", "1");
        nd.addProperty("startTime", "22:00");
        nd.addProperty("endTime", "06:30");
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 1021);
        n.addProperty("senderUid", phone.uid);
        n.addProperty("username", "Grandpa");
        // false turns the ring switch off, which leads to the broadcast checked at the end.
        n.addProperty("bCallringring", false);
        n.add("noDisturbModeInfo", nd);
        phone.send(me, n.toString());
        assertTrue("acknowledged", ExampleHost.waitFor(() -> phone.got(1022), 6000));
        // The processor stores isopen under NoDisturbMode and the times under NDTimeStart and
        // NDTimeEnd.
        assertEquals("1", PreferenceUtil.getInstance().getString("NoDisturbMode", ""));
        assertEquals("22:00", PreferenceUtil.getInstance().getString("NDTimeStart", ""));
        assertEquals("06:30", PreferenceUtil.getInstance().getString("NDTimeEnd", ""));
        assertTrue("name saved on the server", ExampleHost.waitFor(() -> "Grandpa".equals(AccountRoutes.nameOf(me)), 6000));
        // the ring switch turned off: the device tells the desk to stop ringing
        assertTrue("ring off", ExampleHost.waitFor(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getBroadcastIntents().stream().anyMatch(i -> "com.obtenix.home.call.ring".equals(i.getAction()) && i.getIntExtra("callring", 1) == 0), 6000));
    }

    /** A remote setting without no-disturb data is still acknowledged (the processor must not stop before 1022). */
    @Test
    public void remoteSettingWithoutNoDisturbStillAcknowledged() throws Exception {
        long me = boundDevice();
        // Seeding "0" shows that a message without a no-disturb block leaves the stored mode
        // untouched.
        PreferenceUtil.getInstance().setString("NoDisturbMode", "0");
        phone.send(me, "{\"notify_type\":1021,\"senderUid\":" + phone.uid + "}");
        assertTrue(ExampleHost.waitFor(() -> phone.got(1022), 6000));
        assertEquals("0", PreferenceUtil.getInstance().getString("NoDisturbMode", ""));
    }
}
