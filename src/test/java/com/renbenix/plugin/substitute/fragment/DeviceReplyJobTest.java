/*
 * Replies by voice from the device. A pushed text card offers a reply, MessageKit.record feeds
 * fixed bytes to the record button, and finishing on NewTimerVoiceFragment2 uploads and sends the
 * reply. The test then finds the reply among the server's messages, checks its type and receiver,
 * and compares the uploaded file byte for byte with what was recorded.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.example.ExampleHost;
import com.renbenix.host.ReminderClock;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.MedicationFragment;
import com.renbenix.plugin.substitute.settings.SubLedFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.MessageRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceReplyJobTest extends MessageDeviceBase {
    /** Job: reply to a message on the device with a recorded voice; the phone gets a type 2 message. */
    @Test
    public void replyWithVoice() throws Exception {
        MessageRoutes.push(p, d, 1, "call me back");
        assertPage(SubLedFragment.class);
        MessageKit.tap(R.id.tv_reply);
        assertPage(SendVoiceFragment.class);
        // The fake audio starts with the AMR file header, followed by arbitrary text.
        byte[] audio = "#!AMR reply".getBytes("UTF-8");
        Thread.sleep(600);
        MessageKit.record((com.renbenix.plugin.substitute.view.RecordButton) MessageKit.page().getView()
                .findViewById(R.id.iv_sendvoice_record_btn), audio);
        assertPage(NewTimerVoiceFragment2.class);
        MessageKit.tap(R.id.tv_master_newtimer_voice_finish);
        // The server must hold two messages, the pushed one and then the reply at index 1, and the
        // phone must also have received a 1024.
        assertTrue(ExampleHost.waitFor(() -> AppServer.messages().size() == 2 && phone.find("1024") != null, 5000));
        JsonObject sent = AppServer.messages().get(1);
        assertEquals(2, sent.get("msg_type").getAsInt());
        assertEquals(p, sent.get("receiver_uid").getAsLong());
        // msg_content is itself a JSON string, so it is parsed a second time to reach the uploaded
        // file's path.
        String path = JsonParser.parseString(sent.get("msg_content").getAsString()).getAsJsonObject().get("path").getAsString();
        // The file stored on the server at that path must equal the recorded bytes exactly.
        assertArrayEquals(audio, MessageRoutes.file(path));
        // the sent reply is kept in the same history database the history page reads (<identity>.db)
        assertTrue(ExampleHost.waitFor(() -> history(p).stream().anyMatch(h -> h.getMsg_type() == 7), 3000));
    }
}
