/*
 * Runs calls with the plugin in device mode, where A is a device account that logs in from its
 * stored identity and password instead of the login page. addDevice creates that account through
 * AppServer's private newAccount by reflection. startDevice and startBoxDevice set up the server,
 * broker, peers and preferences before starting, and the latter also connects a button box rig.
 * Tests drive A through peer notifications, the paused looper's clock, broadcasts and box key
 * presses, then check what the peers, the box firmware stub, the camera and the server's call
 * records received.
 */
package com.renbenix.plugin.substitute.agreement;

import static com.renbenix.example.ExampleHost.currentPage;
import static com.renbenix.example.ExampleHost.waitFor;
import static com.renbenix.plugin.substitute.agreement.CallPeer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obtenix.qmsdk.apprtc.CallUtils;
import com.renbenix.example.ExampleHost;
import com.renbenix.host.HostApplicationStub;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;
import com.renbenix.stub.server.CallRoutes;
import com.renbenix.stub.device.ButtonBox;
import com.renbenix.plugin.substitute.bluetooth.BoxRig;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

/** Calls in device mode: the device (A) answers an incoming call by itself. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceCallJobsTest {
    CallPeer peer;
    CallPeer peerQ;
    ButtonBox box;
    long a;
    long p;

    @After
    public void tearDown() throws Exception {
        // The call state is process-wide (CallUtils): a call left open would refuse the next test's call.
        if (!com.obtenix.qmsdk.apprtc.CallUtils.getInst().isHungup()) {
            com.obtenix.qmsdk.QMCoreApi.byeAll();
            waitFor(() -> com.obtenix.qmsdk.apprtc.CallUtils.getInst().isHungup() && !"call_out".equals(currentPage()) && !"call_in".equals(currentPage()), 3000);
        }
        if (peer != null) peer.close();
        if (peerQ != null) peerQ.close();
        // The box is detached before the host stops.
        if (box != null) box.detach();
        ExampleHost.stop();
    }

    /** A device account as the server holds it after a device's registration (serial = identity + password). */
    static long addDevice(String serial, String pwd, String tel) throws Exception {
        // Reflection ties this to newAccount's exact parameter list (tel, password, serial, type)
        // and to a field named id, so a change there fails only when the test runs; 2 is the type
        // passed for a device account.
        Method m = AppServer.class.getDeclaredMethod("newAccount", String.class, String.class, String.class, int.class);
        m.setAccessible(true);
        Object acc = m.invoke(null, tel, pwd, serial, 2);
        java.lang.reflect.Field id = acc.getClass().getDeclaredField("id");
        id.setAccessible(true);
        return id.getLong(acc);
    }

    /** Device mode with a registered device A (friend of phone user P); waits for A's login and friend list. */
    void startDevice() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        a = addDevice("dev1pw1", "pw1", "13900000001");
        p = AppServer.addUser("13800000002", "pw2", "P");
        AppServer.befriend(a, p);
        Broker.start(Broker.DEFAULT_PORT);
        peer = new CallPeer(p);
        PreferenceUtil.getInstance().setIdentity("dev1");
        PreferenceUtil.getInstance().setPassword("pw1");
        // Identity and password are stored before the start, since the device logs in with them
        // while starting.
        ExampleHost.start("obtenix.device");
        // A's presence probe reaching P shows A listening on the broker.
        assertTrue(waitFor(() -> ExampleHost.host.get_friendById(p) != null && peer.ofType(1012) != null, 8000));
    }

    /** P calls A: offer (naming P's topic) and candidate. Returns the group id. */
    String offer() throws Exception {
        // The group id starts with P's id, and the current time keeps it distinct between runs.
        String g = p + "," + System.currentTimeMillis() + "123456";
        peer.signal(a, json("type", "offer", "sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\n", "groupId", g),
                json("name", "P", "topic", peer.topic));
        peer.signal(a, json("type", "candidate", "label", 0, "id", "video", "candidate", CallJobsTest.CANDIDATE, "groupId", g), null);
        return g;
    }

    /** P calls A; A answers by itself after getAutoanswernum() seconds and is connected. Returns the group id. */
    String answeredCall() throws Exception {
        String g = offer();
        assertTrue(waitFor(() -> "call_in".equals(currentPage()), 5000));
        // The device answers after getAutoanswernum() seconds on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PreferenceUtil.getInstance().getAutoanswernum() + 1));
        // A's answer and its candidate both have to reach P.
        assertTrue(waitFor(() -> peer.signal("answer") != null && peer.signal("candidate") != null, 5000));
        View screen = FragmentSwitcher.getInstance().getFragmentByTag("call_in").getView();
        assertTrue(waitFor(() -> screen.findViewById(R.id.ll_pip_view).getVisibility() == View.VISIBLE, 5000));
        return g;
    }

    @Test
    public void incomingCallIsAnsweredByItself() throws Exception {
        startDevice();
        String g = answeredCall();
        assertEquals(g, peer.signal("answer").get("groupId").getAsString());
    }

    /** During a call P turns A's torch on (2002 cmd 2) and switches A's lens (2002 cmd 1). */
    @Test
    public void torchAndLensSwitchDuringCall() throws Exception {
        // A tablet with a back camera (with a flash, torch off) and a front camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The cameras are registered with ids 0 (back) and 1 (front) before the start, so the host
        // sees both.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        startDevice();
        // The camera the host opened; its flash is switched off before the call so that the torch
        // command makes a visible change.
        Camera camera = (Camera) ExampleHost.host.hostMethod("get_camera", null, null);
        Camera.Parameters ps = camera.getParameters();
        ps.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(ps);
        answeredCall();

        peer.send(a, 2002, json("cmd", 2));
        // The flash mode is polled until the command has been applied.
        assertTrue(waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()), 5000));
        peer.send(a, 2002, json("cmd", 1));
        // The call's media engine (RTCConnection) reports the camera it now captures from.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("host").stream().anyMatch(l -> l.msg.equals("switchCamera:back")), 5000));
    }

    /** Background call: the host's BGCALL broadcast (a wake-up push naming P's topic) makes A send P a 2012. */
    @Test
    public void backgroundCallByBroadcast() throws Exception {
        startDevice();
        // The broadcast's msg extra carries P's topic, the target that A answers with a 2012.
        Intent bg = new Intent("renbenix.action.BGCALL");
        bg.putExtra("msg", peer.topic);
        RuntimeEnvironment.getApplication().sendBroadcast(bg);
        assertTrue(waitFor(() -> peer.ofType(2012) != null, 5000));
        // senderUid shows that the 2012 came from A.
        assertEquals(a, peer.ofType(2012).get("senderUid").getAsLong());
    }

    /**
     * Device mode with its button box connected (BoxRig): the device account A is the one the box's
     * serial logs in to, a friend of P (and of Q when given); waits for A's login and P's presence probe.
     */
    void startBoxDevice(boolean withQ) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        String sn = BoxRig.SERIAL;
        a = addDevice(sn, sn.substring(sn.length() - 4), "13900000001");
        p = AppServer.addUser("13800000002", "pw2", "P");
        AppServer.befriend(a, p);
        Broker.start(Broker.DEFAULT_PORT);
        peer = new CallPeer(p);
        if (withQ) {
            long q = AppServer.addUser("13800000003", "pw3", "Q");
            AppServer.befriend(a, q);
            peerQ = new CallPeer(q);
        }
        PreferenceUtil.getInstance().setIdentity(sn.substring(0, sn.length() - 4));
        PreferenceUtil.getInstance().setPassword(sn.substring(sn.length() - 4));
        // startConnected starts the host with the box attached; the check on get_me shows that the
        // serial's login reached the account made by addDevice.
        box = BoxRig.startConnected();
        assertEquals(a, ExampleHost.host.get_me().getId());
        assertTrue(waitFor(() -> ExampleHost.host.get_friendById(p) != null && peer.ofType(1012) != null, 8000));
    }

    /** P's fling on A's video (1011 "Rotate;dx;dy"): a move under 100 does nothing, 250 turns the box's camera 50 degrees. */
    @Test
    public void rotateTurnsTheBoxCamera() throws Exception {
        startBoxDevice(false);
        answeredCall();
        // Counts the box commands of type '2' already received, so that only the commands caused
        // by the flings are counted.
        int before = box.firmware.countReceived('2');
        peer.send(a, 1011, json("msg", "Rotate;50;0"));
        peer.send(a, 1011, json("msg", "Rotate;250;0"));
        // The box's angle command: horizontal "+050", vertical "+000", direction byte 0x3D.
        assertTrue(waitFor(() -> box.firmware.getLastAngle() != null, 5000));
        // Everything except signs, digits and '=' is removed before comparing.
        assertEquals("+050+000=", box.firmware.getLastAngle().replaceAll("[^+\\-0-9=]", ""));
        // Exactly one new angle command: the 50 move sent none and the 250 move sent one.
        assertEquals(before + 1, box.firmware.countReceived('2'));
    }

    static long count(CallPeer c, int type) {
        // Number of notifications of the given type this peer has received.
        return c.received.stream().filter(o -> o.has("notify_type") && o.get("notify_type").getAsInt() == type).count();
    }

    static JsonObject oneKey(CallPeer c, String name) {
        // One entry of the one-key list: the contact as FriendInfo, online (2), flagged with
        // isokb.
        JsonObject f = json("friend_id", c.uid, "topic_tome", c.topic, "user_name", name, "user_online", 2);
        JsonObject b = new JsonObject();
        b.addProperty("isokb", true);
        b.add("friendInfo", f);
        return b;
    }

    /**
     * A long press on the box calls the one-key contacts P then Q (set by P's remote setting, 1021):
     * P is busy, so Q is called; Q hangs up with nobody left, so the call ends.
     */
    @Test
    public void emergencyCallRotatesThroughContacts() throws Exception {
        startBoxDevice(true);
        JsonArray buttons = new JsonArray();
        buttons.add(oneKey(peer, "P"));
        buttons.add(oneKey(peerQ, "Q"));
        JsonObject set = new JsonObject();
        set.add("listOnekeyBtn", buttons);
        peer.send(a, 1021, set);
        // A stores the list under its own id plus "emlst"; once Q's topic is in it, the whole list
        // has been saved.
        String key = a + "emlst";
        assertTrue(waitFor(() -> PreferenceUtil.getInstance().getString(key, "").contains(peerQ.topic), 5000));

        // A baseline for Q's presence probes, so the check at 889 sees a probe caused by the long
        // press.
        long probes = count(peerQ, 1012);
        assertTrue(box.keyDown());
        // The key is held for 2.6 s before it is released.
        waitFor(() -> false, 2600);
        assertTrue(box.keyUp());
        // A asks the contacts whether they are online (1012; the peers answer 1013), waits 2 s, then calls the first online one.
        assertTrue(waitFor(() -> count(peerQ, 1012) > probes, 5000));
        waitFor(() -> false, 500);
        // BoxRig.advance moves the rig's clock 2.1 s, past the 2 s wait for presence answers.
        BoxRig.advance(2100);
        assertTrue(waitFor(() -> "call_out".equals(currentPage()) && peer.signal("offer") != null, 8000));
        // Only P, the first contact, is called at first.
        assertNull(peerQ.signal("offer"));

        // P's busy reply makes A send P a bye and move on to Q.
        peer.send(a, 1005, null);
        assertTrue(waitFor(() -> peerQ.signal("offer") != null, 8000));
        assertNotNull(peer.signal("bye"));

        // Q hangs up on the same group id; with no contact left, the call page closes.
        peerQ.signal(a, json("type", "bye", "groupId", peerQ.signal("offer").get("groupId").getAsString()), null);
        assertTrue(waitFor(() -> !"call_out".equals(currentPage()), 8000));
    }

    /**
     * A build with call recording, and P's remote setting turns recording on (option 2): once the call
     * is connected A asks for screen capture; with the permission given it records, and the call record
     * uploaded at the end names the recording.
     */
    @Test
    public void callIsRecordedWhenTheSettingSaysSo() throws Exception {
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        // The screen-recording preference is set before the start.
        PreferenceUtil.getInstance().setString("screenrecording", "1");
        startDevice();
        // P's remote setting (1021) sets A's option to 2, and the wait confirms A has applied it
        // before the call.
        peer.send(a, 1021, json("option", 2));
        assertTrue(waitFor(() -> ExampleHost.host.get_me().getOption() == 2, 5000));
        String g = answeredCall();
        ShadowActivity sa = shadowOf(ExampleHost.activity.get());
        ShadowActivity.IntentForResult capture = sa.getNextStartedActivityForResult();
        while (capture != null && capture.requestCode != 11111) capture = sa.getNextStartedActivityForResult();
        assertNotNull(capture);
        // Grants the capture with RESULT_OK, so A starts recording.
        sa.receiveResult(capture.intent, android.app.Activity.RESULT_OK, new Intent());

        peer.signal(a, json("type", "bye", "groupId", g), null);
        assertTrue(waitFor(() -> CallRoutes.callRecords().size() == 1, 5000));
        String url = CallRoutes.callRecords().get(0).get("record_file_url").getAsString();
        // The file name must be "Video_" followed by digits and ".mp4"; on failure the URL itself
        // is the assertion message.
        assertTrue(url, url.matches("Video_\\d+\\.mp4"));
    }
}
