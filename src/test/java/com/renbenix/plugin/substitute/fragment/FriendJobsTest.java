/*
 * Drives one friend's pages in phone mode against the stub server. openHistory creates a second
 * user and befriends them on the server, then logs in and waits for that friend on the contacts
 * list. It then writes one history row into the host's database and opens the history page from
 * the contact card. Each test starts from that page: one reads the history list, one renames
 * through the more page, and one deletes the friend and checks both server and host. Phone.stop in
 * tearDown ends every test so the next one starts a fresh host.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.Date;

/** One friend's pages: history, rename, remove. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FriendJobsTest {
    static final String TEL = "13800000003", PWD = "secret3";

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * Scans the contacts page's friendList for this uid. It is used as a polling condition, so it
     * runs repeatedly until the server's list reaches the page.
     */
    private static boolean listed(long uid) {
        for (FriendInfo f : Phone.contacts().friendList) {
            if (f.getFriend_id() == uid) return true;
        }
        return false;
    }

    /** Logs in with friend Bob and opens his history from his card's photo (the details entry). */
    private static long openHistory(long me) throws Exception {
        long bob = AppServer.addUser("13900000003", "x", "Bob");
        AppServer.befriend(me, bob);
        Phone.login(TEL, PWD);
        // Login alone is not enough: the card tapped below exists only once the server's friend
        // list has reached the contacts page.
        assertTrue(ExampleHost.waitFor(() -> listed(bob), 3000));
        VideoHistory h = new VideoHistory();
        h.setContactid(String.valueOf(bob));
        h.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        h.setMsg_type(5);
        h.setMsg_content("See you at noon");
        // The row goes straight into the host's per-user database, named after the login number,
        // so the history page can show it without any server message.
        ExampleHost.host.addHistory(RuntimeEnvironment.getApplication(), TEL + ".db", h);
        // findViewById returns the first matching photo view, which is this friend's card only
        // because the user has a single friend.
        Phone.tap(Phone.contacts().getView().findViewById(R.id.civ_master_itemcontact_photo));
        assertTrue(Phone.waitPage(MasterHistoryFragment.class));
        return bob;
    }

    /** The friend's history lists what the host's history database holds for him. */
    @Test
    public void friendHistory() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        openHistory(me);
        assertEquals("Bob", ((TextView) Phone.find(R.id.tv_history_name)).getText().toString());
        String rows = Phone.rows((ListView) Phone.find(R.id.lv_master_history));
        assertTrue(rows, rows.contains("See you at noon"));
    }

    /** More -> name -> a new alias is saved on the server and shown back on the more page. */
    @Test
    public void renameFriend() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long bob = openHistory(me);
        Phone.click(R.id.iv_history_more);
        assertTrue(Phone.waitPage(HistoryMoreFragment.class));
        Phone.click(R.id.rl_master_history_more_name);
        assertTrue(Phone.waitPage(ModFriendNameFragment.class));
        Phone.type(R.id.et_modifyname_newname, "Uncle Bob");
        Phone.click(R.id.tv_modifyname_save);
        assertTrue(Phone.waitPage(HistoryMoreFragment.class));
        assertEquals("Uncle Bob", ContactRoutes.aliasOf(me, bob));
        assertEquals("Uncle Bob", ((TextView) Phone.find(R.id.tv_master_history_more_name)).getText().toString());
    }

    /** More -> delete -> OK: the relation ends on the server (Bob hears type 7) and the contacts page is back without him. */
    @Test
    public void removeFriend() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long bob = openHistory(me);
        // The friend's peer is opened before the delete tap and closed by try-with-resources when
        // the checks end, even if one fails.
        try (Peer bobsPhone = new Peer(bob)) {
            Phone.click(R.id.iv_history_more);
            assertTrue(Phone.waitPage(HistoryMoreFragment.class));
            Phone.click(R.id.tv_friend_del);
            Phone.tapInDialog(RuntimeEnvironment.getApplication().getString(android.R.string.ok));
            assertNotNull(bobsPhone.await(7, 3000));
            assertTrue(Phone.waitPage(ContactMainFragment.class));
            // The relation's flag on the server reads -1 once the delete has gone through.
            assertEquals(-1, ContactRoutes.flagOf(me, bob));
            assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(bob) == null, 3000));
            // The condition never holds, so this only lets 500 ms pass; the checks after it
            // confirm that nothing later moves off the contacts page or brings the friend back.
            ExampleHost.waitFor(() -> false, 500);
            assertEquals(ContactMainFragment.class.getName(), ExampleHost.currentPage());
            assertNull(ExampleHost.host.get_friendById(bob));
            assertTrue(ExampleHost.waitFor(() -> !listed(bob), 3000));
        }
    }
}
