/*
 * Checks how the phone under test handles member-management notices that arrive over the broker.
 * Peers are opened for the owner device, for other users and for new members, to send those
 * notices and read the answers. start binds the device to Pat's number, makes Carol a friend, and
 * waits until the host knows both before any notice is sent. Each test sends requests built by
 * request and checks the reply type, the toasts and the relations stored in ContactRoutes.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The member-management requests a client takes from its owner (1025 add, 1027 modify, 1026 remove,
 * 1030 list) and the server's option change (12). Here the logged-in user is the shared side and the
 * bound device (owner bit on the user's side) sends the requests.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SharingRulesTest {
    static final String TEL = "13800000007", PWD = "secret7";
    /**
     * owner holds the id of the device created by ContactRoutes.addDevice, not a user made by
     * AppServer.addUser.
     */
    long me, owner, carol;

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * Waits until the host holds both Carol and the device, so every later request names friends
     * the phone already knows.
     */
    private void start() throws Exception {
        me = AppServer.addUser(TEL, PWD, "Pat");
        owner = ContactRoutes.addDevice("SN-R1", "pw", "Grandma");
        carol = AppServer.addUser("13700000007", "x", "Carol");
        ContactRoutes.bindPhone(owner, TEL);
        AppServer.befriend(me, carol);
        Phone.login(TEL, PWD);
        assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(carol) != null
                && ExampleHost.host.get_friendById(owner) != null, 3000));
    }

    /**
     * friend_alias_name is left out when alias is null, as the add and remove requests use; an
     * empty string is still sent, which the refused rename relies on.
     */
    private static JsonObject request(int type, long friendId, String alias, int flag) {
        JsonObject f = new JsonObject();
        f.addProperty("friend_id", friendId);
        if (alias != null) f.addProperty("friend_alias_name", alias);
        f.addProperty("friend_flag", flag);
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", type);
        n.add("friendInfo", f);
        return n;
    }

    /**
     * True when any entry of friendInfoList has the given id; order and flags are ignored.
     */
    private static boolean lists(JsonObject sync, long id) {
        for (JsonElement e : sync.getAsJsonArray("friendInfoList")) {
            if (e.getAsJsonObject().get("friend_id").getAsLong() == id) return true;
        }
        return false;
    }

    /** 1025 from someone who is not the owner is refused (1029, toast); from the owner it adds the member (type 4 to him, 1028 back). */
    @Test
    public void addMemberOnlyForOwner() throws Exception {
        start();
        long bob = AppServer.addUser("13600000007", "x", "Bob");
        // try-with-resources closes all three Peers even when an assertion fails partway.
        try (Peer dev = new Peer(owner); Peer notOwner = new Peer(carol); Peer bobsPhone = new Peer(bob)) {
            // Carol is a friend but not the owner: her add draws a 1029 and the not_master_send
            // toast, and flagOf still reads -1, so no relation was made.
            notOwner.send(me, request(1025, bob, null, 0));
            assertNotNull("refused", notOwner.await(1029, 3000));
            assertEquals(RuntimeEnvironment.getApplication().getString(com.renbenix.obtenix.R.string.not_master_send),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(-1, ContactRoutes.flagOf(bob, me));

            // From the owner device, the same request makes the phone send a type 4 to Bob, leaves
            // flag 30 between Bob and Pat, and returns a 1028 that lists Bob.
            dev.send(me, request(1025, bob, null, 0));
            assertNotNull("request to the new member", bobsPhone.await(4, 3000));
            assertEquals(30, ContactRoutes.flagOf(bob, me));
            JsonObject sync = dev.await(1028, 3000);
            assertNotNull(sync);
            assertTrue(lists(sync, bob));
        }
    }

    /** 1027 from the owner renames a member and sets its flag (1028 back); an empty name is refused (1029); 1026 removes the member. */
    @Test
    public void modifyAndRemoveMember() throws Exception {
        start();
        try (Peer dev = new Peer(owner); Peer carolsPhone = new Peer(carol)) {
            // An empty alias is refused with 1029, and aliasOf stays null, so nothing was stored.
            dev.send(me, request(1027, carol, "", 10));
            assertNotNull("empty name refused", dev.await(1029, 3000));
            assertNull(ContactRoutes.aliasOf(me, carol));

            // A named rename with flag 11 succeeds: a 1028 comes back and both the alias and the
            // flag are stored on the server.
            dev.send(me, request(1027, carol, "Aunt Carol", 11));
            assertNotNull(dev.await(1028, 3000));
            assertEquals("Aunt Carol", ContactRoutes.aliasOf(me, carol));
            assertEquals(11, ContactRoutes.flagOf(me, carol));
            // The earlier 1028 is discarded so the await after the removal cannot match it.
            dev.received.clear();

            // Removal notifies Carol with a type 7, answers 1028, drops the server relation to -1,
            // and leaves the host's copy of Carol with flag 50.
            dev.send(me, request(1026, carol, null, 0));
            assertNotNull("the member hears it", carolsPhone.await(7, 3000));
            assertNotNull(dev.await(1028, 3000));
            assertEquals(-1, ContactRoutes.flagOf(me, carol));
            assertEquals(50, ExampleHost.host.get_friendById(carol).getFriend_flag());
        }
    }

    /** 1030 is answered with 1031 listing this user's friends; a server option change (12) is taken as the user's option. */
    @Test
    public void friendListQueryAndOptionChange() throws Exception {
        start();
        // The 1031 answer must list both Carol and the owner device among Pat's friends.
        try (Peer dev = new Peer(owner)) {
            JsonObject q = new JsonObject();
            q.addProperty("notify_type", 1030);
            dev.send(me, q);
            JsonObject list = dev.await(1031, 3000);
            assertNotNull(list);
            assertTrue(lists(list, carol));
            assertTrue(lists(list, owner));
        }
        // The option notice is published on the broker straight to Pat's topic, not through a
        // Peer; afterwards the host's own record must read option 3.
        JsonObject option = new JsonObject();
        option.addProperty("notify_type", 12);
        option.addProperty("option", 3);
        Broker.publish(AppServer.topicOf(me), option.toString());
        assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.get_me().getOption() == 3, 3000));
    }
}
