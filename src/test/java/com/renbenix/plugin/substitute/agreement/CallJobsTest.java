/*
 * Runs whole video calls in phone mode. User A is logged in through the plugin's UI, while
 * CallPeer clients play the remote users on the stub MQTT broker: they receive A's signalling and
 * send back offers, answers, candidates, byes and numbered notifications. The helpers build on
 * each other: accounts prepares the server, broker and peer; loginPhone starts the plugin and
 * waits for presence; tapCall and callPeer start an outgoing call; answer connects it. Assertions
 * poll the peers' received messages and currentPage() through waitFor.
 */
package com.renbenix.plugin.substitute.agreement;

import static com.renbenix.example.ExampleHost.currentPage;
import static com.renbenix.example.ExampleHost.waitFor;
import static com.renbenix.plugin.substitute.agreement.CallPeer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.host.HostApplicationStub;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.common.PlugInC2SApi;
import com.renbenix.plugin.substitute.fragment.ContactMainFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import com.renbenix.plugin.substitute.fragment.MasterHistoryFragment;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.stub.server.CallRoutes;
import java.util.List;

/** The video-call jobs, each from the program's start, against a test peer P on the broker. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CallJobsTest {
    /**
     * A fixed candidate line the peers send with their answers and offers; DeviceCallJobsTest
     * reuses it.
     */
    static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9444 typ host";
    CallPeer peer;
    /**
     * Null unless a test calls userQ; tearDown checks for null before closing it.
     */
    CallPeer peerQ;
    /**
     * Server ids of A and P, set by accounts; group ids and topics in the tests are built from
     * them.
     */
    long a;
    long p;

    @After
    public void tearDown() throws Exception {
        // The call state is process-wide (CallUtils): a call left open would refuse the next test's call.
        if (!com.obtenix.qmsdk.apprtc.CallUtils.getInst().isHungup()) {
            // byeAll ends every call leg, then waitFor allows up to 3 s for the hang-up and for
            // the call pages to close; the result is not asserted, so tearDown always goes on to
            // close the peers.
            com.obtenix.qmsdk.QMCoreApi.byeAll();
            waitFor(() -> com.obtenix.qmsdk.apprtc.CallUtils.getInst().isHungup() && !"call_out".equals(currentPage()) && !"call_in".equals(currentPage()), 3000);
        }
        if (peer != null) peer.close();
        if (peerQ != null) peerQ.close();
        ExampleHost.stop();
    }

    /** Accounts A (this client) and P (the peer), friends; P online on the broker. */
    void accounts() throws Exception {
        // Robolectric's media player plays a source only when told its length: the ring tone.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The host interface is installed before the plugin starts, since the plugin reaches host
        // features through HostInterfaceManager.
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        a = AppServer.addUser("13800000001", "pw1", "A");
        p = AppServer.addUser("13800000002", "pw2", "P");
        AppServer.befriend(a, p);
        // The broker must be running before a CallPeer is built, because the constructor connects
        // and subscribes at once.
        Broker.start(Broker.DEFAULT_PORT);
        peer = new CallPeer(p);
    }

    /** Phone mode: logs A in on the login page and waits until P answered the presence probe. */
    void loginPhone() throws Exception {
        loginPhone(() -> { });
    }

    /** As loginPhone, with server state set up (by setup) before A logs in. */
    void loginPhone(Runnable setup) throws Exception {
        accounts();
        // setup runs after the accounts exist and before the plugin starts, so server changes such
        // as P's client version are in place for the login.
        setup.run();
        PreferenceUtil.getInstance().setFirstStart(false);
        ExampleHost.start("obtenix.phone");
        // Right after the start in phone mode the current page is the login page.
        View root = page().getView();
        ((EditText) root.findViewById(R.id.et_login_tel)).setText("13800000001");
        ((EditText) root.findViewById(R.id.et_login_passwd)).setText("pw1");
        root.findViewById(R.id.tv_login_confirm).performClick();
        assertTrue(waitFor(() -> ContactMainFragment.class.getName().equals(currentPage()), 5000));
        // P's online value becomes 2 only after the peer has answered A's presence probe, so a
        // call placed earlier would find P offline.
        assertTrue(waitFor(() -> ExampleHost.host.get_friendById(p) != null
                && ExampleHost.host.get_friendById(p).getUser_online() == 2, 5000));
    }

    /** Taps P's card photo (history page), then its video entry: the call screen opens. */
    void tapCall() throws Exception {
        // FragmentSwitcher drops a page switch within 500 ms of the last one (here: the login's).
        waitFor(() -> false, 600);
        // The contact row is reached by searching the whole decor view for the first visible view
        // with the photo id, rather than through page().
        find(ExampleHost.activity.get().getWindow().getDecorView(), R.id.civ_master_itemcontact_photo).performClick();
        assertTrue(waitFor(() -> MasterHistoryFragment.class.getName().equals(currentPage()), 3000));
        page().getView().findViewById(R.id.rl_master_history_video).performClick();
        assertTrue(waitFor(() -> "call_out".equals(currentPage()), 5000));
    }

    /** A calls P from P's card; returns the offer once P has it and A's candidate. */
    JsonObject callPeer() throws Exception {
        tapCall();
        // Waits for A's candidate, then reads the offer; signal returns the first message of that
        // type, or null if P has none.
        assertTrue(waitFor(() -> peer.signal("candidate") != null, 5000));
        return peer.signal("offer");
    }

    /** P answers the offer and sends its candidate; waits until A's call screen is connected. */
    void answer(String groupId) throws Exception {
        // The answer carries the offer's group id, which is how A matches it to the open call; the
        // sdp is a minimal one.
        peer.signal(a, json("type", "answer", "sdp", "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\n", "groupId", groupId), null);
        peer.signal(a, json("type", "candidate", "label", 0, "id", "video", "candidate", CANDIDATE, "groupId", groupId), null);
        // The picture-in-picture view turning visible is taken as the sign that the call is
        // connected.
        assertTrue(waitFor(() -> callScreen().findViewById(R.id.ll_pip_view).getVisibility() == View.VISIBLE, 5000));
    }

    static android.app.Fragment page() {
        // Looks up the fragment whose tag is the current page.
        return FragmentSwitcher.getInstance().getFragmentByTag(currentPage());
    }

    static View callScreen() {
        // Uses the fixed tag "call_out", so it only works while an outgoing call fragment exists.
        return FragmentSwitcher.getInstance().getFragmentByTag("call_out").getView();
    }

    static View find(View v, int id) {
        // Depth-first search: a view with the id that is not visible is skipped, but its children
        // are still searched; the result is null when nothing matches.
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), id);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void callFriendWhoAnswersThenHangUp() throws Exception {
        loginPhone();
        JsonObject offer = callPeer();
        assertTrue(offer.get("sdp").getAsString().startsWith("v=0"));
        String g = offer.get("groupId").getAsString();
        // The outgoing group id starts with the callee's id and a comma: for a P with id 2 it
        // begins "2,".
        assertTrue(g.startsWith(p + ","));
        // The candidate carries the same group id as the offer.
        assertEquals(g, peer.signal("candidate").get("groupId").getAsString());
        answer(g);
        assertEquals("P", ((TextView) callScreen().findViewById(R.id.remote_video_name)).getText().toString());

        // The hang-up button sends P a bye and closes the call page.
        callScreen().findViewById(R.id.iv_call_out_hungup).performClick();
        assertTrue(waitFor(() -> peer.signal("bye") != null, 5000));
        assertTrue(waitFor(() -> !"call_out".equals(currentPage()), 5000));
    }

    /** The callee is busy: A shows the busy toast, closes the call and sends P a bye. */
    @Test
    public void calleeBusy() throws Exception {
        loginPhone();
        callPeer();
        // A null extra sends only notify_type and senderUid.
        peer.send(a, 1005, null);
        assertTrue(waitFor(() -> peer.signal("bye") != null, 5000));
        assertEquals(ExampleHost.activity.get().getString(R.string.other_person_calling_wait),
                ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> !"call_out".equals(currentPage()), 5000));
    }

    /** P hangs up: A closes, sends bye back, and the call is saved in A's history and on the server. */
    @Test
    public void peerHangsUpAndCallIsInHistory() throws Exception {
        loginPhone();
        String g = callPeer().get("groupId").getAsString();
        answer(g);
        peer.signal(a, json("type", "bye", "groupId", g), null);
        assertTrue(waitFor(() -> peer.signal("bye") != null, 5000));
        assertTrue(waitFor(() -> MasterHistoryFragment.class.getName().equals(currentPage()), 5000));
        // The local history lives in a database named after the stored identity plus ".db" and is
        // queried by P's id as a string.
        List<VideoHistory> h = ExampleHost.host.getHistoryById(ExampleHost.activity.get(),
                PreferenceUtil.getInstance().getIdentity() + ".db", String.valueOf(p));
        assertEquals(1, h.size());
        // The call record reaches the server asynchronously, hence the wait.
        assertTrue(waitFor(() -> CallRoutes.callRecords().size() == 1, 5000));
        JsonObject r = CallRoutes.callRecords().get(0);
        assertEquals(a, r.get("caller_id").getAsLong());
        assertEquals(p, r.get("called_id").getAsLong());
        // The server's call_type equals the msg_type of the local history row.
        assertEquals(h.get(0).getMsg_type(), r.get("call_type").getAsInt());
    }

    /** An offer of another call while A is in a call: the offerer gets busy (1005) back. */
    @Test
    public void offerDuringCallGetsBusy() throws Exception {
        loginPhone();
        String g = callPeer().get("groupId").getAsString();
        answer(g);
        // The second offer uses a group id ("p,1") that differs from the open call's, and its
        // extra names P's topic so that A's busy reply can reach P.
        peer.signal(a, json("type", "offer", "sdp", "v=0\r\n", "groupId", p + ",1"), json("name", "P", "topic", peer.topic));
        assertTrue(waitFor(() -> peer.ofType(1005) != null, 5000));
        // The open call is not interrupted by the refused offer.
        assertEquals("call_out", currentPage());
    }

    /**
     * The contact card's video button: the card holds the friend object it was bound with, which the
     * presence answer (1013) marks online in place, so the call goes out.
     */
    @Test
    public void callFromContactCard() throws Exception {
        loginPhone();
        // The video button on the contact row itself starts the call, without passing through the
        // history page.
        find(ExampleHost.activity.get().getWindow().getDecorView(), R.id.civ_master_itemcontact_openvideo).performClick();
        assertTrue(waitFor(() -> "call_out".equals(currentPage()) && peer.signal("offer") != null, 5000));
        assertTrue(peer.signal("offer").get("groupId").getAsString().startsWith(p + ","));
    }

    /**
     * The call's advanced panel: the microphone switch mutes the microphone, the speaker switch mutes
     * the peers' voice, the camera switch stops sending video; switched on again, the microphone is back.
     */
    @Test
    public void muteAndSwitchVideoOff() throws Exception {
        loginPhone();
        answer(callPeer().get("groupId").getAsString());
        View s = callScreen();
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        s.findViewById(R.id.iv_advancedsetting).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.fl_advanced_setting).getVisibility());

        s.findViewById(R.id.sv_remotesetting_mic).performClick();
        assertTrue(am.isMicrophoneMute());
        s.findViewById(R.id.sv_remotesetting_horn).performClick();
        assertTrue(am.isStreamMute(AudioManager.STREAM_VOICE_CALL));
        s.findViewById(R.id.sv_remotesetting_camera).performClick();
        // The camera switch is observed only through the host's log line "setVideoEnabled:false".
        assertTrue(ShadowLog.getLogsForTag("host").stream().anyMatch(l -> l.msg.equals("setVideoEnabled:false")));
        s.findViewById(R.id.sv_remotesetting_mic).performClick();
        assertFalse(am.isMicrophoneMute());

        s.findViewById(R.id.close_view).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.fl_advanced_setting).getVisibility());
    }

    /** Q, a friend of P, online on the broker; returns Q's FriendInfo JSON as P's friend list has it. */
    JsonObject userQ() throws Exception {
        // Q is registered but never befriended with A; A learns of Q only through the friend list
        // P sends in 1031.
        long q = AppServer.addUser("13800000003", "pw3", "Q");
        peerQ = new CallPeer(q);
        // The keys follow the FriendInfo JSON; a user_online of 2 marks Q online, as it does for P
        // after the presence answer.
        return json("friend_id", q, "user_name", "Q", "user_tel", "13800000003", "user_online", 2, "user_type", 1,
                "topic_tome", peerQ.topic);
    }

    /**
     * In a call with P, A opens the invite panel (P's friends, asked by 1030), picks Q and calls: Q gets
     * an offer of the same call; once Q answers, P is told (4010) that Q joined.
     */
    @Test
    public void inviteThirdPersonIntoCall() throws Exception {
        loginPhone();
        JsonObject q = userQ();
        String g = callPeer().get("groupId").getAsString();
        answer(g);
        View s = callScreen();
        // A tap on the video toggles the call buttons (they may already show after connecting).
        View invite = s.findViewById(R.id.iv_call_switch);
        assertTrue(waitFor(() -> {
            // rl_video toggles the buttons, so it is clicked only while the invite button is
            // hidden; clicking it when the button is shown would hide it again.
            if (invite.getVisibility() != View.VISIBLE) s.findViewById(R.id.rl_video).performClick();
            return invite.getVisibility() == View.VISIBLE;
        }, 3000));
        s.findViewById(R.id.iv_call_switch).performClick();
        // 1030 asks P for its friend list; the peer does not answer it by itself, so the test
        // replies with 1031 below.
        assertTrue(waitFor(() -> peer.ofType(1030) != null, 5000));
        JsonArray friends = new JsonArray();
        friends.add(q);
        JsonObject answerList = new JsonObject();
        answerList.add("friendInfoList", friends);
        peer.send(a, 1031, answerList);
        android.widget.ListView list = (android.widget.ListView) s.findViewById(R.id.my_list);
        // The list must be shown and hold exactly the one friend sent.
        assertTrue(waitFor(() -> list.isShown() && list.getChildCount() == 1, 5000));
        View row = list.getChildAt(0);
        assertEquals("Q", ((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString());
        row.performClick();
        // Selecting the row marks Q, and tv_hj places the call to the marked friends.
        s.findViewById(R.id.tv_hj).performClick();

        assertTrue(waitFor(() -> peerQ.signal("offer") != null && peerQ.signal("candidate") != null, 5000));
        // Q's offer carries the open call's group id g, so Q joins that call instead of starting a
        // new one.
        assertEquals(g, peerQ.signal("offer").get("groupId").getAsString());
        peerQ.signal(a, json("type", "answer", "sdp", "v=0\r\no=- 3 2 IN IP4 127.0.0.1\r\ns=-\r\n", "groupId", g), null);
        assertTrue(waitFor(() -> peer.ofType(4010) != null, 5000));
        // The 4010 to P names Q by id as a string, together with the group id.
        assertEquals(String.valueOf(peerQ.uid), peer.ofType(4010).get("friendId").getAsString());
        assertEquals(g, peer.ofType(4010).get("groupId").getAsString());
    }

    /**
     * P calls A naming Q as an attendant who is still to answer ("wait"); A answers. When P reports
     * that Q answered (4010), A calls Q into the same call.
     */
    @Test
    public void callResponseCallsTheWaitingAttendant() throws Exception {
        loginPhone();
        JsonObject q = userQ();
        // A group id with P's id before the comma; the current time in milliseconds keeps it
        // distinct between runs.
        String g = p + "," + System.currentTimeMillis() + "123456";
        // The flag "wait" marks Q as not having answered yet, so A must not call Q on accepting
        // (asserted at 491).
        JsonObject att = json("uid", peerQ.uid, "topic", peerQ.topic, "name", "Q", "flag", "wait");
        JsonArray atts = new JsonArray();
        atts.add(att);
        // The caller's name and topic go in the top level of the 2001 message, beside msg.
        JsonObject extra = json("name", "P", "topic", peer.topic);
        extra.add("attendants", atts);
        peer.signal(a, json("type", "offer", "sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\n", "groupId", g), extra);
        peer.signal(a, json("type", "candidate", "label", 0, "id", "video", "candidate", CANDIDATE, "groupId", g), null);
        assertTrue(waitFor(() -> "call_in".equals(currentPage()), 5000));
        View s = FragmentSwitcher.getInstance().getFragmentByTag("call_in").getView();
        s.findViewById(R.id.iv_call_in_accept).performClick();
        assertTrue(waitFor(() -> peer.signal("answer") != null, 5000));
        assertNull(peerQ.signal("offer"));

        // P's report that Q answered is what makes A send Q an offer carrying the same group id.
        peer.send(a, 4010, json("friendId", String.valueOf(peerQ.uid), "groupId", g));
        assertTrue(waitFor(() -> peerQ.signal("offer") != null, 5000));
        assertEquals(g, peerQ.signal("offer").get("groupId").getAsString());
    }

    /**
     * P's Android client wakes by push (client 1.x, version 80205 or later; the build has background
     * calls): A sends the wake-up push instead of an offer; P's call-back (2012) gets the offer. A
     * further 2012 sends no second offer (one invite per call).
     */
    @Test
    public void pushWakesFriendWhoseCallBackGetsTheOffer() throws Exception {
        {
            // The client version is set on the server before A logs in.
            loginPhone(() -> AppServer.setClientVersion(p, "1.0.802051"));
            // The "bgcall" preference is set to "1" after the login and before the call is placed.
            PreferenceUtil.getInstance().setString("bgcall", "1");
            tapCall();
            assertTrue(waitFor(() -> peer.first(o -> o.has("push")) != null, 5000));
            JsonObject push = peer.first(o -> o.has("push"));
            // The push names P's topic as its target, and its msg carries A's topic, so the woken
            // client knows whom to call back.
            assertEquals(peer.topic, push.get("topic").getAsString());
            assertEquals(AppServer.topicOf(a), push.get("msg").getAsString());
            assertNull(peer.signal("offer"));

            // P's call-back (2012) is what makes A send the offer.
            peer.send(a, 2012, null);
            assertTrue(waitFor(() -> peer.signal("offer") != null, 5000));
            peer.send(a, 2012, null);
            // A plain one-second wait, so that a second offer, if one were sent, would have
            // arrived before the offers are counted.
            waitFor(() -> false, 1000);
            assertEquals(1, peer.signals().stream().filter(m -> "offer".equals(m.get("type").getAsString())).count());
        }
    }
}
