/*
 * Plays the asking phone with a Peer on Bob's id and sends 1007 bind requests, built by
 * bindRequest, to the logged-in user's client. The test then checks which answer type comes back
 * and how the server's relation flags change. The first request carries a phone number no account
 * was added with; the second carries Bob's own number.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The answering half of adding by QR code (BindRequestProcessor, 1007): the client binds the asking
 * phone through /app/user/bindphone and answers 1009, or 1010 when the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BindRequestTest {
    static final String TEL = "13800000008", PWD = "secret8";

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * Builds a 1007 notification. The topic field names where the answer must go, and the verify
     * code is fixed because neither case varies it.
     */
    private static JsonObject bindRequest(String phone, String topic) {
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 1007);
        n.addProperty("phoneNum", phone);
        n.addProperty("verifycode", "4711");
        n.addProperty("topic", topic);
        return n;
    }

    @Test
    public void bindRequestIsAnsweredOkOrFail() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long bob = AppServer.addUser("13900000008", "x", "Bob");
        try (Peer asker = new Peer(bob)) {
            Phone.login(TEL, PWD);
            asker.send(me, bindRequest("13911112222", asker.topic()));
            // The refused case must answer 1010, leave the user logged in, and leave flag -1
            // between me and bob.
            assertNotNull("unknown phone: fail", asker.await(1010, 3000));
            assertNotNull("still logged in", com.renbenix.example.ExampleHost.host.get_me());
            assertEquals(-1, ContactRoutes.flagOf(me, bob));

            // The same request with Bob's registered number is answered 1009 and sets flag 10 in
            // both directions, while me gains no bound phone number.
            asker.send(me, bindRequest("13900000008", asker.topic()));
            assertNotNull("bound: ok", asker.await(1009, 3000));
            assertEquals(10, ContactRoutes.flagOf(bob, me));
            assertEquals(10, ContactRoutes.flagOf(me, bob));
            assertNull(ContactRoutes.boundTel(me));
        }
    }
}
