/*
 * Checks how the logged-in phone handles presence traffic over MQTT. It sends keep-alive checks to
 * the operator and answers checks it receives, applies friends' status changes, and returns to the
 * login page when the server kicks it off. Peers and Broker.publish put messages on the user's
 * topic, and idleFor moves the paused main looper ahead to get past the app's timed checks. Every
 * test creates its users fresh, and tearDown's Phone.stop clears them.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

/** Keep-alive probes and answers, status changes from the server, being kicked off. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PresenceJobsTest {
    /**
     * Every test logs in as this one user. Phone.stop resets AppServer between tests.
     */
    static final String TEL = "13800000006", PWD = "secret6";

    @After
    public void tearDown() {
        Phone.stop();
    }

    /** Back on the contacts the operators get a 1104 keep-alive; the operator's 1105 answer keeps it online past the 5 s check. */
    @Test
    public void keepAliveWithOperator() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long op = AppServer.addUser("13300000006", "x", "Service");
        long demo = ContactRoutes.addDevice("SN-P0", "pw", "Demo");
        // A demo device marked as an experience device, with op as an operator, so the contact
        // page builds the experienceList the wait below looks for.
        ContactRoutes.addExperienceDevice(demo);
        ContactRoutes.addOperator(op);
        AppServer.befriend(me, op);
        try (Peer operator = new Peer(op)) {
            Phone.login(TEL, PWD);
            assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.getGlobalMap().get("experienceList") != null
                    && ExampleHost.host.get_friendById(op) != null, 3000));
            // Drops whatever arrived during login, so the awaits below see only traffic caused by
            // returning to the contact page.
            operator.received.clear();
            // Opening and then closing the invite-code page brings the contact page back, and that
            // return is what sends the probes.
            Phone.go(MasterInviteCodeFragment.class);
            Phone.click(R.id.iv_master_invitecode_close);
            assertNotNull("probed as a friend too", operator.await(1012, 5000));
            JsonObject check = operator.await(1104, 5000);
            assertNotNull("keep-alive to the operator", check);
            // The check names the user's own topic as the place to answer.
            assertEquals(AppServer.topicOf(me), check.get("topic_tome").getAsString());

            // The operator's CheckReplyProc answers to the topic the check names.
            JsonObject answer = new JsonObject();
            answer.addProperty("notify_type", 1105);
            answer.addProperty("uid", op);
            answer.addProperty("topic_tome", operator.topic());
            // Published straight to the broker on the topic the check named, with op set as the
            // sender.
            Broker.publish(check.get("topic_tome").getAsString(), withSender(answer, op));
            ExampleHost.waitFor(() -> false, 1000);
            // Moves looper time 6 s ahead, past the 5 s check. The operator must still read status
            // 2 afterwards, and received is printed if the assert fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(operator.received.toString(), 2, ExampleHost.host.get_friendById(op).getUser_online());
        }
    }

    /**
     * Adds senderUid to o in place and returns the JSON text.
     */
    private static String withSender(JsonObject o, long uid) {
        o.addProperty("senderUid", uid);
        return o.toString();
    }

    /** A keep-alive check from someone is answered with 1105 on the asker's topic, carrying this user's id. */
    @Test
    public void keepAliveCheckIsAnswered() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long op = AppServer.addUser("13300000007", "x", "Service");
        try (Peer operator = new Peer(op)) {
            Phone.login(TEL, PWD);
            JsonObject check = new JsonObject();
            check.addProperty("notify_type", 1104);
            // The check names the operator's topic, so the answer is awaited there.
            check.addProperty("topic_tome", operator.topic());
            operator.send(me, check);
            JsonObject answer = operator.await(1105, 3000);
            assertNotNull("answered on the asker's topic", answer);
            assertEquals(me, answer.get("uid").getAsLong());
        }
    }

    /** A friend's status change (type 3) is applied to the friend list; one for a stranger changes nothing. */
    @Test
    public void statusChangeFromServer() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long bob = AppServer.addUser("13900000006", "x", "Bob");
        AppServer.befriend(me, bob);
        Phone.login(TEL, PWD);
        assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(bob) != null, 3000));
        // After 6 s of looper time, and before any change message, the friend is expected at
        // status 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, ExampleHost.host.get_friendById(bob).getUser_online());
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 3);
        n.addProperty("uid", bob);
        n.addProperty("newstatus", 2);
        Broker.publish(AppServer.topicOf(me), n.toString());
        assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(bob).getUser_online() == 2, 3000));
        int friends = ExampleHost.host.get_friendList().size();
        // The same message for a uid that is not a friend. The friend list size must not change,
        // so no entry is added for it.
        n.addProperty("uid", 424242);
        Broker.publish(AppServer.topicOf(me), n.toString());
        // There is nothing to wait for, so a wait that is never true just idles the app for 500
        // ms.
        ExampleHost.waitFor(() -> false, 500);
        assertEquals(friends, ExampleHost.host.get_friendList().size());
    }

    /** Kicked off by the server (type 2 for this user): back to the login page; a type 2 for another user is ignored. */
    @Test
    public void kickedOffReturnsToLogin() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        Phone.login(TEL, PWD);
        JsonObject other = new JsonObject();
        other.addProperty("notify_type", 2);
        // A kick addressed to a different uid, me + 1, must leave the user on the contact page.
        other.addProperty("kicked_uid", me + 1);
        Broker.publish(AppServer.topicOf(me), other.toString());
        ExampleHost.waitFor(() -> false, 1000);
        assertEquals(ContactMainFragment.class.getName(), ExampleHost.currentPage());

        // The server's own kick for this user, which must bring up the login page within 4 s.
        ContactRoutes.kickOff(me);
        assertTrue(Phone.waitPage(LoginFragment.class));
    }
}
