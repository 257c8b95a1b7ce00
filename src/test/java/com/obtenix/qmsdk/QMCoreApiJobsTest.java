/*
 * Drives the SDK's public jobs (login, SMS registration, peer requests, sending a message) against
 * the loopback app server and broker, all started by ExampleHost for each test. Each job reports
 * through a Reply, and the test waits by idling the main looper until what is set. Every test
 * makes its own users with distinct phone numbers on a server that is reset between tests. Peer
 * stands in for the other user's device and checks both what the SDK publishes and how it handles
 * an answer.
 */
package com.obtenix.qmsdk;

import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.obtenix.qmsdk.entity.MessageBean;
import com.obtenix.qmsdk.listener.Conversation;
import com.obtenix.qmsdk.mqtt.MqttUtil;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.example.ExampleHost;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.stub.server.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** The SDK's jobs as the screens call them, from the example host's start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QMCoreApiJobsTest {

    /**
     * Every test starts with a new host, app server and broker.
     */
    @Before
    public void setUp() throws Exception {
        ExampleHost.start("obtenix.phone");
    }

    @After
    public void tearDown() {
        // Ends the MQTT connection before the servers stop.
        if (MqttUtil.getInst() != null) MqttUtil.getInst().finish();
        ExampleHost.stop();
    }

    /**
     * Waits up to 5 s for any answer, success or error, and returns it. The caller then checks
     * what: 1 for success, otherwise the error code.
     */
    static Reply login(String tel, String pwd) throws InterruptedException {
        Reply r = new Reply();
        QMCoreApi.loginUser(tel, pwd, r);
        assertTrue(waitFor(() -> r.what != null, 5000));
        return r;
    }

    @Test
    public void logsInOverAnEncryptedSessionAndListensOnItsTopic() throws Exception {
        // addUser returns the uid that the server gave the new user.
        long uid = AppServer.addUser("13800000001", "pw-1234", "Grandma");

        assertEquals(1, (int) login("13800000001", "pw-1234").what);

        assertEquals(uid, ExampleHost.host.get_me().getId());
        // After login the own user carries the server's topic for this uid as its topic_tome.
        assertEquals(AppServer.topicOf(uid), ExampleHost.host.get_me().getTopic_tome());
        // The MQTT connection opens after the login reply, so it is awaited separately.
        assertTrue(waitFor(() -> MqttUtil.getInst().isConnected(), 5000));
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        AppServer.addUser("13800000002", "right", "Grandpa");

        // A wrong password gives 12 and an unknown number gives 4. In both cases no user is set.
        assertEquals(12, (int) login("13800000002", "wrong").what);
        assertNull(ExampleHost.host.get_me());
        assertEquals(4, (int) login("13900000000", "right").what);
        assertNull(ExampleHost.host.get_me());
    }

    @Test
    public void registersWithTheSmsCode() throws Exception {
        Reply code = new Reply();
        // The code request goes through the host net interface, and its reply JSON carries the
        // same code that the server recorded for the number.
        HostInterfaceManager.getHostNetItf().get_verifycode("13800000003", code);
        assertTrue(waitFor(() -> code.what != null, 5000));
        assertEquals(1, (int) code.what);
        String sms = AppServer.lastCode("13800000003");
        assertEquals(sms, new JSONObject(code.data).getString("code"));

        Reply reg = new Reply();
        // Registration uses that code, and the new password then logs in as the server's uid for
        // that number.
        QMCoreApi.registUser("13800000003", "new-pw", sms, reg);
        assertTrue(waitFor(() -> reg.what != null, 5000));
        assertEquals(1, (int) reg.what);

        assertEquals(1, (int) login("13800000003", "new-pw").what);
        assertEquals(AppServer.uidOf("13800000003"), ExampleHost.host.get_me().getId());
    }

    @Test
    public void asksAPeerByTopicAndItsAnswerReachesTheProcessorOfItsType() throws Exception {
        long me = AppServer.addUser("13800000004", "pw", "Me");
        long other = AppServer.addUser("13800000005", "pw", "Peer");
        assertEquals(1, (int) login("13800000004", "pw").what);
        assertTrue(waitFor(() -> MqttUtil.getInst().isConnected(), 5000));
        try (Peer peer = new Peer(AppServer.topicOf(other))) {
            Reply friends = new Reply();
            QMCoreApi.getFriends(AppServer.topicOf(other), friends);
            // getFriends publishes a type-1030 request on the peer's topic, carrying the asker's
            // uid as senderUid.
            assertTrue(waitFor(() -> peer.first(1030) != null, 5000));
            assertEquals(me, peer.first(1030).getLong("senderUid"));

            // The peer answers with its friend list (1031) on the asker's topic.
            peer.publish(AppServer.topicOf(me), "{\"notify_type\":1031,\"senderUid\":" + other
                    + ",\"friendInfoList\":[{\"friend_id\":" + me + ",\"user_name\":\"Me\"}]}");
            // The 1031 answer on the asker's topic completes the waiting Reply with the peer's
            // uid. Its one-entry list is stored under "getfriendlst".
            assertTrue(waitFor(() -> friends.what != null, 5000));
            assertEquals(1, (int) friends.what);
            assertEquals(other, new JSONObject(friends.data).getLong("senderUid"));
            assertEquals(1, ((List<?>) ExampleHost.host.getGlobalMap().get("getfriendlst")).size());
        }
    }

    @Test
    public void sendsATextMessageToAFriend() throws Exception {
        long me = AppServer.addUser("13800000006", "pw", "Me");
        long friend = AppServer.addUser("13800000007", "pw", "Friend");
        AppServer.befriend(me, friend);
        assertEquals(1, (int) login("13800000006", "pw").what);
        assertTrue(waitFor(() -> MqttUtil.getInst().isConnected(), 5000));
        try (Peer peer = new Peer(AppServer.topicOf(friend))) {
            // The message is addressed to the friend's uid, with msg_type 1 and the friend's topic
            // as token.
            MessageBean message = new MessageBean();
            message.setUid(friend);
            message.setMsg_type(1);
            message.setToken(AppServer.topicOf(friend));
            message.setMsg_content("Dinner at six");
            final MsgInfo[] sent = new MsgInfo[1];
            QMCoreApi.sendMessage(message, new Conversation.sendMsgListener() {
                @Override public void uploadStart() { }
                @Override public void uploadComplete(MsgInfo msg) { sent[0] = msg; }
                @Override public void uploadFailure(int code) { throw new AssertionError("send failed: " + code); }
            });
            assertTrue(waitFor(() -> sent[0] != null, 5000));

            // The server stored exactly one message, with the sender and receiver uids right.
            List<JsonObject> stored = AppServer.messages();
            assertEquals(1, stored.size());
            assertEquals("Dinner at six", stored.get(0).get("msg_content").getAsString());
            assertEquals(me, stored.get(0).get("sender_uid").getAsLong());
            assertEquals(friend, stored.get(0).get("receiver_uid").getAsLong());
            // The friend hears of it on its topic: from the server with the message, and from the sender.
            assertTrue(waitFor(() -> peer.received.size() >= 2, 5000));
            int withText = 0;
            for (JSONObject n : peer.received) {
                assertEquals(1024, n.getInt("notify_type"));
                assertEquals(me, n.getLong("senderUid"));
                if ("Dinner at six".equals(n.optString("msg_content"))) withText++;
            }
            assertEquals(1, withText);
        }
    }
}
