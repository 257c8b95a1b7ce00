package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.example.ExampleHost;
import com.renbenix.host.ReminderClock;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.MedicationFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.settings.SubLedFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;
import com.renbenix.stub.server.MessageRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceReplyJobTest extends MessageDeviceBase {
    /** Job: reply to a message on the device with a recorded voice; the phone gets a type 2 message. */
    @Test
    public void replyWithVoice() throws Exception {
        MessageRoutes.push(p, d, 1, "call me back");
        assertPage(SubLedFragment.class);
        byte[] audio = recordReply("#!AMR reply");
        MessageKit.tap(R.id.tv_master_newtimer_voice_finish);
        assertTrue(ExampleHost.waitFor(() -> AppServer.messages().size() == 2 && phone.find("1024") != null, 5000));
        JsonObject sent = AppServer.messages().get(1);
        assertEquals(2, sent.get("msg_type").getAsInt());
        assertEquals(p, sent.get("receiver_uid").getAsLong());
        String path = JsonParser.parseString(sent.get("msg_content").getAsString()).getAsJsonObject().get("path").getAsString();
        assertArrayEquals(audio, MessageRoutes.file(path));
        // the sent reply is kept in the same history database the history page reads (<identity>.db)
        assertTrue(ExampleHost.waitFor(() -> history(p).stream().anyMatch(h -> h.getMsg_type() == 7), 3000));
    }

    /**
     * Job: reply with a voice to the care organisation's service (not a friend of the device); the
     * network is gone for the first send, and "try again" sends the voice to the service.
     */
    @Test
    public void replyWithVoiceToServiceRetriedAfterFailedUpload() throws Exception {
        long op = AppServer.addUser("13300000001", "x", "Service");
        ContactRoutes.addOperator(op);
        AppServer.setBound(d);
        // the device logs in again (as the box's serial makes it) and, bound to the organisation, lists its service
        ((SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName())).fastLogin();
        assertTrue("service listed", ExampleHost.waitFor(() -> CommonUtils.isAgencyService(op), 8000));
        MessageRoutes.reply(op, d, "how are you today?");
        assertPage(SubLedFragment.class);
        byte[] audio = recordReply("#!AMR to the service");

        // the server cannot be reached while the voice uploads: the send fails (33) and "try again" is offered
        AppServer.stop();
        MessageKit.tap(R.id.tv_master_newtimer_voice_finish);
        String tryAgain = RuntimeEnvironment.getApplication().getString(R.string.try_again);
        ArrayList<View> retry = new ArrayList<View>();
        assertTrue("try again offered", ExampleHost.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getWindow().getDecorView().findViewsWithText(retry, tryAgain, View.FIND_VIEWS_WITH_TEXT);
            }
            return !retry.isEmpty();
        }, 8000));
        // back online, try again sends the voice to the service (it is no friend of the device)
        AppServer.start(AppServer.DEFAULT_PORT);
        retry.get(0).performClick();
        ExampleHost.idle();
        assertTrue("sent to the service", ExampleHost.waitFor(() -> AppServer.messages().stream()
                .anyMatch(m -> m.get("msg_type").getAsInt() == 2 && m.get("receiver_uid").getAsLong() == op), 8000));
        JsonObject sent = AppServer.messages().stream().filter(m -> m.get("msg_type").getAsInt() == 2).findFirst().get();
        String path = JsonParser.parseString(sent.get("msg_content").getAsString()).getAsJsonObject().get("path").getAsString();
        assertArrayEquals(audio, MessageRoutes.file(path));
    }

    /** Reply on the shown card: record the voice and reach the page that sends it. */
    private static byte[] recordReply(String text) throws Exception {
        MessageKit.tap(R.id.tv_reply);
        assertPage(SendVoiceFragment.class);
        byte[] audio = text.getBytes("UTF-8");
        Thread.sleep(600);
        MessageKit.record((com.renbenix.plugin.substitute.view.RecordButton) MessageKit.page().getView()
                .findViewById(R.id.iv_sendvoice_record_btn), audio);
        assertPage(NewTimerVoiceFragment2.class);
        return audio;
    }
}
