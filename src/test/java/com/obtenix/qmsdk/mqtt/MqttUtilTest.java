/*
 * Checks that the SDK reaches a broker named by a full URI. The default broker is stopped and a
 * new one started on 1884, so connecting on the default port 1883 would fail. The test then logs
 * in, waits for the connection and the user's online status, and shows that the subscription works
 * on the new broker by delivering a friend list to the own topic.
 */
package com.obtenix.qmsdk.mqtt;

import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.Reply;
import com.obtenix.qmsdk.common.util.App;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** The broker setting (MASTSERVER_IP) may be a bare host (port 1883) or a full URI naming its port. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MqttUtilTest {

    @After
    public void tearDown() {
        if (MqttUtil.getInst() != null) MqttUtil.getInst().finish();
        ExampleHost.stop();
    }

    @Test
    public void connectsToTheBrokerAFullUriNames() throws Exception {
        ExampleHost.start("obtenix.phone");
        // Replaces the broker that ExampleHost started on the default port with one on 1884.
        Broker.stop();
        Broker.start(1884);
        // The main server stays the resource value. Only the broker address changes, and it must
        // be set before login.
        QMCoreApi.initIPAddress(QMCoreApi.ctx.getString(R.string.MAIN_SERVER), "tcp://127.0.0.1:1884");
        long me = AppServer.addUser("13800000031", "pw", "Me");
        Reply login = new Reply();
        QMCoreApi.loginUser("13800000031", "pw", login);
        assertTrue(waitFor(() -> login.what != null, 5000));
        // Own status: online once connected.
        assertTrue(waitFor(() -> MqttUtil.getInst().isConnected() && App.getInst().getUserMe().getUser_online() == 2, 5000));

        // The payload is published straight from the broker on the own topic. A stored list of one
        // entry proves the SDK is subscribed.
        Broker.publish(AppServer.topicOf(me), "{\"notify_type\":1031,\"senderUid\":7,\"friendInfoList\":[{\"friend_id\":7}]}");
        assertTrue(waitFor(() -> ExampleHost.host.getGlobalMap().get("getfriendlst") != null, 5000));
        assertEquals(1, ((List<?>) ExampleHost.host.getGlobalMap().get("getfriendlst")).size());
    }
}
