/*
 * Checks that notifications are dispatched by type. The test logs in, seeds the host's friend list
 * with one friend whose status is 1, then publishes two status-change notifications for that
 * friend on the own topic. The first has a type that no processor handles and must leave the
 * status at 1. The second, type 3, must set it to 2. Both come from the same topic, so the unknown
 * one is handled first.
 */
package com.obtenix.qmsdk.notification;

import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.Reply;
import com.obtenix.qmsdk.mqtt.MqttUtil;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.example.ExampleHost;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

/** What arrives on the own topic goes by its int notify_type to the processor the plug-in registered for it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotificationDispatchTest {

    @After
    public void tearDown() {
        if (MqttUtil.getInst() != null) MqttUtil.getInst().finish();
        ExampleHost.stop();
    }

    @Test
    public void serverNotificationReachesTheProcessorOfItsTypeAndAnUnknownTypeIsDropped() throws Exception {
        ExampleHost.start("obtenix.phone");
        long me = AppServer.addUser("13800000021", "pw", "Me");
        long friend = AppServer.addUser("13800000022", "pw", "Friend");
        Reply login = new Reply();
        QMCoreApi.loginUser("13800000021", "pw", login);
        assertTrue(waitFor(() -> login.what != null, 5000));
        assertTrue(waitFor(() -> MqttUtil.getInst().isConnected(), 5000));
        // The friend starts with status 1, so any change to 2 can only come from a notification.
        FriendInfo f = new FriendInfo();
        f.setFriend_id(friend);
        f.setUser_online(1);
        List<FriendInfo> list = new ArrayList<>();
        list.add(f);
        ExampleHost.host.set_friendList(list);

        // An unhandled type with an otherwise valid payload.
        Broker.publish(AppServer.topicOf(me), "{\"notify_type\":4242,\"uid\":" + friend + ",\"newstatus\":2}");
        // For one second, the status must not become 2.
        assertFalse(waitFor(() -> ExampleHost.host.get_friendById(friend).getUser_online() == 2, 1000));

        // Type 3: a friend's status changed (UserStatusChangedProcessor).
        Broker.publish(AppServer.topicOf(me), "{\"notify_type\":3,\"uid\":" + friend + ",\"newstatus\":2}");
        assertTrue(waitFor(() -> ExampleHost.host.get_friendById(friend).getUser_online() == 2, 5000));
        assertEquals(2, ExampleHost.host.get_friendById(friend).getUser_online());
    }
}
