/*
 * Pushes a text and a voice message from p to device d, then checks the history, the standby cards
 * and the screen text. The voice push carries a JSON string with a file path and a time as its
 * content.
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
public class DeviceReceiveJobTest extends MessageDeviceBase {
    /** Job: the device receives a text and a voice message: kept in the history, shown as cards on the standby page. */
    @Test
    public void textAndVoiceShownAsCards() throws Exception {
        MessageRoutes.push(p, d, 1, "lunch is in the fridge");
        MessageRoutes.push(p, d, 2, "{\"path\":\"/files/v1.amr\",\"time\":3}");
        // Waits for both entries because the pushes are handled asynchronously.
        assertTrue(ExampleHost.waitFor(() -> history(p).size() == 2, 5000));
        assertPage(SubLedFragment.class);
        // Summing the two types checks both of them without depending on which push was stored
        // first.
        assertEquals(14, history(p).get(0).getMsg_type() + history(p).get(1).getMsg_type()); // text 6, voice 8
        // new_msg_list in the host's global map holds the cards on show, one per pushed message.
        List<MsgInfo> cards = (List<MsgInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("new_msg_list");
        assertEquals(2, cards.size());
        assertTrue(ExampleHost.screenText(ExampleHost.activity.get()).contains("lunch is in the fridge"));
    }
}
