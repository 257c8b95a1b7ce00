package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** Adding a device or friend by id; the owner's yes or no comes from the server (the other client). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddFriendJobsTest {
    static final String TEL = "13800000002", PWD = "secret2";

    @After
    public void tearDown() {
        Phone.stop();
    }

    private static boolean listed(long uid) {
        for (com.renbenix.common.bean.FriendInfo f : Phone.contacts().friendList) {
            if (f.getFriend_id() == uid) return true;
        }
        return false;
    }

    /** The typed id is asked (type 4 reaches its owner); the owner's yes (type 5) puts it in the list. */
    @Test
    public void addByIdAndOwnerAccepts() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long d = ContactRoutes.addDevice("SN-A1", "pw", "Grandma");
        try (Peer device = new Peer(d)) {
            Phone.login(TEL, PWD);
            Phone.go(BindByIdFragment.class);
            Phone.type(R.id.et_master_bindbyid_id, String.valueOf(d));
            Phone.click(R.id.tv_master_bindbyid_bind);
            assertTrue(Phone.waitPage(ContactMainFragment.class));
            assertNotNull("request reaches the owner", device.await(4, 3000));
            assertTrue(ContactRoutes.isWaiting(me, d));
            assertEquals(30, ContactRoutes.flagOf(d, me));
            assertFalse(listed(d));

            ContactRoutes.add(d, me);
            assertTrue("shown after the yes", ExampleHost.waitFor(() -> listed(d), 5000));
            assertEquals(10, ContactRoutes.flagOf(d, me));
        }
    }

    /** The owner's no (delfriend, type 7 to the asker) leaves it out; an unknown id fails and the page stays. */
    @Test
    public void refusedRequestAndUnknownId() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long d = ContactRoutes.addDevice("SN-A2", "pw", "Grandpa");
        try (Peer device = new Peer(d); Peer asker = new Peer(me)) {
            Phone.login(TEL, PWD);
            Phone.go(BindByIdFragment.class);
            Phone.type(R.id.et_master_bindbyid_id, String.valueOf(d));
            Phone.click(R.id.tv_master_bindbyid_bind);
            assertNotNull(device.await(4, 3000));
            ContactRoutes.remove(d, me);
            assertNotNull(asker.await(7, 3000));
            ExampleHost.waitFor(() -> false, 1000);
            assertFalse(listed(d));
            assertEquals(-1, ContactRoutes.flagOf(me, d));
            assertFalse(ContactRoutes.isWaiting(me, d));

            Phone.go(BindByIdFragment.class);
            Phone.type(R.id.et_master_bindbyid_id, "999999");
            Phone.click(R.id.tv_master_bindbyid_bind);
            assertTrue(ExampleHost.waitFor(() -> "绑定失败".equals(ShadowToast.getTextOfLatestToast()), 3000));
            assertEquals(BindByIdFragment.class.getName(), ExampleHost.currentPage());
        }
    }
}
