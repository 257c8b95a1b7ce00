/*
 * Gives the phone-side message tests a common base. phoneWithDeviceFriend makes a phone user and a
 * device user on AppServer, befriends them and logs the phone in. It then opens a MessageKit.Peer
 * on the device's topic and keeps it in device, which lastSetting and openRemoteTimers use to read
 * what the phone sent and to answer it. openRemoteTimers therefore has to run
 * phoneWithDeviceFriend first, and tearDown closes that peer before stopping ExampleHost.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.MessageRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** Shared setup of the phone-side message tests (each test class runs in a JVM of its own). */
public abstract class MessagePhoneBase {
    /**
     * Set only by phoneWithDeviceFriend; it stays null in tests that never call it, which is why
     * tearDown checks it before closing.
     */
    MessageKit.Peer device;

    @org.junit.Before
    public void quietTipSound() {
        // Setting the system property msglog to true routes Robolectric's log output to standard
        // out.
        if (Boolean.getBoolean("msglog")) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Robolectric's MediaPlayer needs a media info for the host's tip sound (R.raw.beep).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.close();
        }
        ExampleHost.stop();
    }

    /**
     * Returns the device's user id, not the phone's; openRemoteTimers reads the phone user's id
     * later through get_me().
     */
    long phoneWithDeviceFriend() throws Exception {
        long p = AppServer.addUser("13800000001", "pw1", "Pat");
        long d = AppServer.addUser("13800000002", "pw2", "Dev");
        AppServer.befriend(p, d);
        MessageKit.loginPhone("13800000001", "pw1");
        device = new MessageKit.Peer(AppServer.topicOf(d));
        return d;
    }

    /**
     * Reads the host's stored history for the contact from a database named after the logged-in
     * identity, so a login must have happened first.
     */
    static List<VideoHistory> history(long contact) {
        return HostInterfaceManager.getHostApplicationItf().getHistoryById(RuntimeEnvironment.getApplication(),
                PreferenceUtil.getInstance().getIdentity() + ".db", String.valueOf(contact));
    }

    com.renbenix.common.c2c.RemoteSettingNotification lastSetting(String... parts) {
        // Returns null when the device has seen no message matching the given parts, instead of
        // failing.
        String m = device.find(parts);
        return m == null ? null : com.renbenix.util.JsonUtils.jsonToBean(m, com.renbenix.common.c2c.RemoteSettingNotification.class);
    }

    /** Opens the friend device's reminders; the device (peer) answers 1019 with 1020 holding timers. */
    long openRemoteTimers(String timers) throws Exception {
        long d = phoneWithDeviceFriend();
        // The friend must reach the host's friend cache, within 5 s, before the page is opened for
        // it.
        assertTrue(ExampleHost.waitFor(() -> HostInterfaceManager.getHostApplicationItf().get_friendById(d) != null, 5000));
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", d);
        MessageKit.open(RemoteTimerFragment.class);
        assertTrue(ExampleHost.waitFor(() -> device.find("1019") != null, 5000));
        long p = HostInterfaceManager.getHostApplicationItf().get_me().getId();
        // The reply goes to the phone user's topic with senderUid set to the device, so it comes
        // from the friend; timers is spliced in as raw JSON and must be valid JSON.
        device.send(AppServer.topicOf(p), "{\"notify_type\":1020,\"senderUid\":" + d + ",\"timerlst\":" + timers + "}");
        // Finished once the open page has filled remoteSetting from that reply.
        assertTrue(ExampleHost.waitFor(() -> ((RemoteTimerFragment) MessageKit.page()).remoteSetting != null, 5000));
        return d;
    }

}
