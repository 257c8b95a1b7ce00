/*
 * Logs the phone in and follows the presence exchange with a Peer as the friend device. On login
 * the phone probes the friend with 1012; a 1013 reply marks the friend online, and a later probe
 * left unanswered turns it offline. The main looper is paused, so delayed checks run only when the
 * test advances time with idleFor. The last test reaches the invite code page through settings and
 * checks the code derived from the user id.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

/** The contact jobs of the phone, from the program's start: list and presence. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactJobsTest {
    static final String TEL = "13800000001", PWD = "secret1";

    @After
    public void tearDown() {
        Phone.stop();
    }

    /** D answers the 1012 probe with 1013: shown online in cards; the more-menu's first entry turns the cards into a list, whose row opens D's page. */
    @Test
    public void contactListShowsWhoIsOnline() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long d = ContactRoutes.addDevice("SN-D1", "pw", "Grandma");
        AppServer.befriend(me, d);
        try (Peer device = new Peer(d)) {
            Phone.login(TEL, PWD);
            // The probe must reach the device within 5000 ms and carry the prober's own uid.
            JsonObject probe = device.await(1012, 5000);
            assertNotNull("probe to the friend", probe);
            assertEquals(me, probe.get("uid").getAsLong());
            // The reply names the friend's uid and its topic_tome. Once it is handled,
            // getUser_online for d reads 2.
            JsonObject reply = new JsonObject();
            reply.addProperty("notify_type", 1013);
            reply.addProperty("uid", d);
            reply.addProperty("topic_tome", device.topic());
            device.send(me, reply);
            assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(d) != null
                    && ExampleHost.host.get_friendById(d).getUser_online() == 2, 5000));
            // Advances the paused looper by six seconds so that delayed work posted after login
            // has run before the card text is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            String cards = ExampleHost.screenText(Phone.page().getActivity());
            assertTrue(cards, cards.contains("Grandma"));

            // Opens the more menu and clicks entry 0, which switches the contacts from cards to
            // the list view.
            Phone.contacts().getView().findViewById(R.id.tv_more).performClick();
            PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView items = (ListView) more.getContentView().findViewById(R.id.lv_master_more);
            items.performItemClick(null, 0, 0);
            ExampleHost.idle();
            ListView list = (ListView) Phone.contacts().getView().findViewById(R.id.lv_contact);
            assertEquals(View.VISIBLE, list.getVisibility());
            // One friend gives exactly one row. Its name view shows the device name, and its
            // online view shows the fixed online text because the friend answered the probe.
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Grandma", ((android.widget.TextView) row.findViewById(R.id.tv_contact_name)).getText().toString());
            assertEquals("在线", ((android.widget.TextView) row.findViewById(R.id.tv_contact_online)).getText().toString());
            // After the toggle the menu keeps its entries in place: the third is still the demo call.
            View third = items.getAdapter().getView(2, null, items);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.call_tyj),
                    ((android.widget.TextView) third.findViewById(R.id.tv_item_describe)).getText().toString());
            // Tapping the row opens MasterHistoryFragment, and that page also shows the friend's
            // name.
            Phone.tap(row);
            assertTrue(Phone.waitPage(MasterHistoryFragment.class));
            assertTrue(ExampleHost.screenText(Phone.page().getActivity()).contains("Grandma"));
        }
    }

    /** A friend that answered once but leaves the next probe (back on the contacts) unanswered is offline after the 5 s check. */
    @Test
    public void friendThatStopsAnsweringTurnsOffline() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long d = ContactRoutes.addDevice("SN-D2", "pw", "Grandpa");
        AppServer.befriend(me, d);
        try (Peer device = new Peer(d)) {
            Phone.login(TEL, PWD);
            assertNotNull(device.await(1012, 5000));
            JsonObject reply = new JsonObject();
            reply.addProperty("notify_type", 1013);
            reply.addProperty("uid", d);
            reply.addProperty("topic_tome", device.topic());
            device.send(me, reply);
            assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(d) != null
                    && ExampleHost.host.get_friendById(d).getUser_online() == 2, 5000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // Dropping the first probe makes the next await match only a new 1012, not the one
            // already received.
            device.received.clear();

            // Closing the invite code page returns to ContactMainFragment, which is what triggers
            // the second probe.
            Phone.go(MasterInviteCodeFragment.class);
            Phone.click(R.id.iv_master_invitecode_close);
            assertTrue(Phone.waitPage(ContactMainFragment.class));
            assertNotNull("probed again", device.await(1012, 5000));
            // The condition never holds, so this is a fixed 500 ms wait that lets the probe's
            // handling settle before fake time is advanced.
            ExampleHost.waitFor(() -> false, 500);
            // Worked timing: four seconds after the probe the friend still reads 2, and after two
            // more (six in total) it reads 1. So the offline check fires after more than four
            // seconds and no later than six, and it also hides the online icon.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(2, ExampleHost.host.get_friendById(d).getUser_online());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1, ExampleHost.host.get_friendById(d).getUser_online());
            assertEquals(View.GONE, Phone.contacts().getView().findViewById(R.id.iv_master_contact_online).getVisibility());
        }
    }

    /** Own invite code (settings, from the own photo): the id plus the last digit of the phone number. */
    @Test
    public void ownInviteCode() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        Phone.login(TEL, PWD);
        // The user's own photo on the contacts page leads to settings, and the invite code row in
        // settings leads to MasterInviteCodeFragment.
        Phone.tap(Phone.contacts().getView().findViewById(R.id.civ_master_contact_myphoto));
        assertTrue(Phone.waitPage(MasterSettingFragment.class));
        Phone.click(R.id.rl_mastersetting_invitecode);
        assertTrue(Phone.waitPage(MasterInviteCodeFragment.class));
        // TEL ends in 1, so the expected code is me + 1. For example, a user id of 41 would show
        // the code 42.
        assertEquals(String.valueOf(me + 1), ((android.widget.TextView) Phone.find(R.id.tv_master_invitecode_content_title)).getText().toString());
    }
}
