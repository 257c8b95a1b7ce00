/*
 * Drives the phone's notification page through ExampleHost and the AppServer and ContactRoutes
 * servers. Each test creates its accounts, logs the phone in with Phone, waits for the contacts
 * page's message tip to become visible, taps it and checks the lists on MasterNotifyFragment. One
 * test accepts a pending request from a device and checks that the answer reaches the device's
 * Peer, that the server records the pair and that the device joins the contacts. The other checks
 * that only a current friend's message is listed and that tapping it opens that friend's history.
 * Phone.stop runs after every test.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.MasterNotifyFragment;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;
import com.renbenix.stub.server.MessageRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The notification page: pending friend and share requests, new messages. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotifyJobsTest {
    /**
     * Phone number and password of the logged-in account; both tests create this account
     * themselves before logging in.
     */
    static final String TEL = "13800000005", PWD = "secret5";

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * Scans the contacts page's current friendList; it is false until the list refreshes, so
     * callers poll it through waitFor.
     */
    private static boolean listed(long uid) {
        for (FriendInfo f : Phone.contacts().friendList) {
            if (f.getFriend_id() == uid) return true;
        }
        return false;
    }

    /** A device adds this user (type 4): the tip shows, the page lists the request, pass says yes (type 5 to the device) and it joins the contacts. */
    @Test
    public void acceptPendingShareRequest() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long d = ContactRoutes.addDevice("SN-N1", "pw", "Grandma");
        // The device's Peer is opened before login and closed by try-with-resources even when an
        // assertion fails.
        try (Peer device = new Peer(d)) {
            Phone.login(TEL, PWD);
            // The request is sent after login, so it arrives while the phone is running and has to
            // raise the tip.
            ContactRoutes.add(d, me);
            View tip = Phone.contacts().getView().findViewById(R.id.iv_master_contact_message);
            assertTrue("new-request tip", ExampleHost.waitFor(() -> tip.getVisibility() == View.VISIBLE, 5000));
            Phone.tap(tip);
            assertTrue(Phone.waitPage(MasterNotifyFragment.class));
            ListView requests = (ListView) Phone.find(R.id.lv_master_notify_newfriend);
            assertEquals(1, requests.getAdapter().getCount());
            View row = requests.getAdapter().getView(0, null, requests);
            assertEquals("Grandma", ((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString());
            Phone.tap(row.findViewById(R.id.tv_newfriend_pass));
            // A non-null result means a type 5 message reached the device within 3 s.
            assertNotNull("the yes reaches the device", device.await(5, 3000));
            assertEquals(10, ContactRoutes.flagOf(me, d));
            assertTrue(ExampleHost.waitFor(() -> "已通过".equals(ShadowToast.getTextOfLatestToast()), 3000));
            // The same adapter is read again, so the page must remove the accepted request from it
            // in place.
            assertEquals(0, requests.getAdapter().getCount());

            // Back leads to the contacts page, whose friend list is polled until the device shows
            // up.
            Phone.click(R.id.iv_back);
            assertTrue(Phone.waitPage(ContactMainFragment.class));
            assertTrue(ExampleHost.waitFor(() -> listed(d), 3000));
        }
    }

    /** A friend's new message is listed as "received a message from <name>"; tapping it opens that friend's history. */
    @Test
    public void newMessageOnNotificationPage() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long bob = AppServer.addUser("13900000005", "x", "Bob");
        AppServer.befriend(me, bob);
        Phone.login(TEL, PWD);
        // Bob must be in the contacts before the message is sent, so that the page can name him.
        assertTrue(ExampleHost.waitFor(() -> listed(bob), 3000));
        // an earlier message from someone no longer a friend is kept but not shown
        PreferenceUtil.getInstance().setString("msgNotify", "{\"senderUID\":\"999999\",\"revUID\":\"" + me + "\"};");
        // Bob's message arrives through the message route while the phone is logged in.
        MessageRoutes.reply(bob, me, "Hello Pat");
        View tip = Phone.contacts().getView().findViewById(R.id.iv_master_contact_message);
        assertTrue("new-message tip", ExampleHost.waitFor(() -> tip.getVisibility() == View.VISIBLE, 5000));
        Phone.tap(tip);
        assertTrue(Phone.waitPage(MasterNotifyFragment.class));
        ListView msgs = (ListView) Phone.find(R.id.lv_new_msg);
        assertEquals(1, msgs.getAdapter().getCount());
        View row = msgs.getAdapter().getView(0, null, msgs);
        // The row's text is built from the friend's name, here Bob.
        assertEquals("收到Bob的消息", ((TextView) row.findViewById(R.id.tv_new_msg)).getText().toString());
        Thread.sleep(600);
        // Position 0 drives the list's item-click listener with the row built above.
        msgs.performItemClick(row, 0, 0);
        assertTrue(Phone.waitPage(MasterHistoryFragment.class));
        // The host's curfriend entry holds Bob's id as a Long, so the history page was opened for
        // him.
        assertEquals(bob, (long) (Long) ExampleHost.host.getGlobalMap().get("curfriend"));
    }
}
