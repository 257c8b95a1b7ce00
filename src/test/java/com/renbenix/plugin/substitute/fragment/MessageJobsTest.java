/*
 * Sends a text from the phone to its device friend through SendTextFragment. The test follows it
 * to the stub server, to the device's peer, and into the phone's own history. The text is first
 * filled to the 100-character cap, so the test also covers the cut-off of a word typed past it.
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
public class MessageJobsTest extends MessagePhoneBase {
    /** Job: send a text to a friend; the server holds it for the friend, the friend hears 1024, the phone keeps it. */
    @Test
    public void sendTextReachesFriend() throws Exception {
        long d = phoneWithDeviceFriend();
        // The friend's uid and topic go into the host's global map before the page opens; the
        // server record below must name that uid as receiver.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", d);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curToken", AppServer.topicOf(d));
        MessageKit.open(SendTextFragment.class);
        View v = MessageKit.page().getView();
        EditText box = v.findViewById(R.id.et_sendtext_text);
        // 13 characters plus 87 dots gives exactly 100.
        String text = "dinner at six" + ".".repeat(87);
        box.setText(text);
        // The cursor goes to the end, so the appended word lands right at the cap.
        box.setSelection(100);
        box.append("好的"); // a two-character word committed at the cap is cut off whole
        assertEquals("100/100", ((android.widget.TextView) v.findViewById(R.id.tv_number)).getText().toString());
        v.findViewById(R.id.tv_master_sendtext_go).performClick();

        assertTrue(ExampleHost.waitFor(() -> device.find("1024", "dinner at six") != null, 5000));
        // The first message the stub server holds is this one, since the test sends no other.
        JsonObject sent = AppServer.messages().get(0);
        assertEquals(1, sent.get("msg_type").getAsInt());
        assertEquals(d, sent.get("receiver_uid").getAsLong());
        assertEquals(text, sent.get("msg_content").getAsString());
        assertTrue(ExampleHost.waitFor(() -> !history(d).isEmpty(), 3000));
        // The phone's own copy is stored as type 5, while the server received type 1.
        assertEquals(5, history(d).get(0).getMsg_type());
        assertEquals(text, history(d).get(0).getMsg_content());
    }
}
