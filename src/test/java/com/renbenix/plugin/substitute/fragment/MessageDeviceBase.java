/*
 * Before each device-side test, the device logs in and a phone peer on the broker binds it with a
 * 1007 notice. The host then gets the phone user as a friend, and tests use the fields d, p and
 * phone. tearDown closes the peer and stops the host.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertTrue;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.example.ExampleHost;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.stub.server.AppServer;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** Shared setup of the device-side message tests: the device logged in, a phone friend played by a peer. */
public abstract class MessageDeviceBase {
    /**
     * Broker client on the phone user's topic. It stays null if setup failed before it was
     * created, which tearDown checks.
     */
    MessageKit.Peer phone;
    long d;
    long p;

    @Before
    public void startDevice() throws Exception {
        // Running with -Dmsglog=true sends Robolectric's log output to standard output.
        if (Boolean.getBoolean("msglog")) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Robolectric's MediaPlayer needs a media info for the host's tip sound and voice playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        p = AppServer.addUser("13900000001", "pw1", "Pat");
        d = MessageKit.loginDevice("SN0001", "devpw");
        // Subscribed to the phone user's topic, so the device's 1009 answer arrives here.
        phone = new MessageKit.Peer(AppServer.topicOf(p));
        // The phone binds the device (its QR scan sends 1007): the device calls /app/user/bindphone,
        // answers 1009 and logs in again, now with the phone's number, so its bind view goes away.
        assertTrue("bind view", ExampleHost.waitFor(() -> Boolean.TRUE.equals(
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isBindViewShow")), 15000));
        phone.send(AppServer.topicOf(d), "{\"notify_type\":1007,\"senderUid\":" + p + ",\"uid\":\"" + p
                + "\",\"phoneNum\":\"13900000001\",\"topic\":\"" + AppServer.topicOf(p) + "\"}");
        // All three must hold: the 1009 answer reached the peer, the device's user now has a phone
        // number, and the bind view flag is no longer true.
        assertTrue("bound", ExampleHost.waitFor(() -> phone.find("1009") != null
                && HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel() != null
                && !Boolean.TRUE.equals(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isBindViewShow")), 15000));
        // The host keeps the device's friend list.
        FriendInfo f = new FriendInfo();
        f.setFriend_id(p);
        f.setUser_tel("13900000001");
        f.setTopic_tome(AppServer.topicOf(p));
        f.setUser_online(2);
        // The friend is added to the host directly, without going through the server.
        HostInterfaceManager.getHostApplicationItf().add_friend(f);
    }

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
        ExampleHost.stop();
    }

    static List<VideoHistory> history(long contact) {
        // History lives in a database named after the device's identity, e.g. SN0001.db for the
        // identity used in setup.
        return HostInterfaceManager.getHostApplicationItf().getHistoryById(RuntimeEnvironment.getApplication(),
                PreferenceUtil.getInstance().getIdentity() + ".db", String.valueOf(contact));
    }

    static boolean waitPage(Class<?> page) throws InterruptedException {
        return ExampleHost.waitFor(() -> page.getName().equals(ExampleHost.currentPage()), 5000);
    }

    static void assertPage(Class<?> page) throws InterruptedException {
        assertTrue("page " + ExampleHost.currentPage(), waitPage(page));
    }
}
