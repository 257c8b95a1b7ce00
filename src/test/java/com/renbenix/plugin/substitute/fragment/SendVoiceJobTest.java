/*
 * Records a voice message on SendVoiceFragment and follows it to the server. curfriend and
 * curToken in the host's global map are set before the page opens, and MessageKit.record feeds
 * fixed bytes through the RecordButton. The sent message is parsed for the uploaded path and
 * duration, and the local history must gain an entry.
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

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SendVoiceJobTest extends MessagePhoneBase {
    /** Job: record and send a voice message; the recorded bytes are uploaded and a type 2 message names them. */
    @Test
    public void recordedVoiceReachesFriend() throws Exception {
        long d = phoneWithDeviceFriend();
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", d);
        // curToken is the friend's broker topic from AppServer.topicOf; it is set next to
        // curfriend before the fragment opens.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curToken", AppServer.topicOf(d));
        MessageKit.open(SendVoiceFragment.class);
        // Known bytes let the upload be compared exactly with what the server stored under the
        // sent path.
        byte[] audio = "#!AMR voice of Pat".getBytes("UTF-8");
        MessageKit.record((com.renbenix.plugin.substitute.view.RecordButton) MessageKit.page().getView()
                .findViewById(R.id.iv_sendvoice_record_btn), audio);

        assertTrue(ExampleHost.waitFor(() -> !AppServer.messages().isEmpty() && device.find("1024") != null, 5000));
        JsonObject sent = AppServer.messages().get(0);
        assertEquals(2, sent.get("msg_type").getAsInt());
        assertEquals(d, sent.get("receiver_uid").getAsLong());
        // msg_content is a JSON string nested inside the message, so it is parsed a second time to
        // reach path and time.
        JsonObject voice = com.google.gson.JsonParser.parseString(sent.get("msg_content").getAsString()).getAsJsonObject();
        // The duration is only required to be at least 1, not an exact value.
        assertTrue(voice.get("time").getAsInt() >= 1);
        assertArrayEquals(audio, MessageRoutes.file(voice.get("path").getAsString()));
        assertTrue(ExampleHost.waitFor(() -> !history(d).isEmpty(), 3000));
        // The message goes out as type 2, but the local history entry is expected as type 7.
        assertEquals(7, history(d).get(0).getMsg_type());
    }
}
