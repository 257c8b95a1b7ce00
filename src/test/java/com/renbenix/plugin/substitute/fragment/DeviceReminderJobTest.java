/*
 * Acts as the phone through the base class's phone peer, sends reminder settings to the device's
 * topic, and checks the device's acknowledgements and ringing. Each 1021 replaces the whole list
 * held under remotetimerlst in the host's global map. The 1019 query is answered with a 1020 that
 * carries that list, and ReminderClock.fire at chosen instants shows when the reminder rings.
 * received is cleared before each later 1021 so the next wait sees a new 1022, not an earlier one.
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
public class DeviceReminderJobTest extends MessageDeviceBase {
    /**
     * Job: the phone's 1021 with a new reminder is applied and acknowledged with 1022; 1019 is answered
     * with the list (1020); the reminder rings at its time on its week days only.
     */
    @Test
    public void reminderAppliedAndRings() throws Exception {
        // 08:30 Beijing time, Mondays and Wednesdays.
        String timer = "{\"type\":3,\"name\":\"Pills\",\"period\":" + (30 * 60) + ",\"delay\":" + (30 * 60)
                + ",\"weeks\":\",1,3,\",\"mms\":\"take the red pill\",\"enable\":\"enable\"}";
        phone.send(AppServer.topicOf(d), "{\"notify_type\":1021,\"senderUid\":" + p + ",\"timerlst\":[" + timer + "]}");
        // The list is read only after the 1022 ack, because the ack follows the device applying
        // the setting.
        assertTrue(ExampleHost.waitFor(() -> phone.find("1022") != null, 5000));
        List<RemoteTimer> held = (List<RemoteTimer>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("remotetimerlst");
        assertEquals("take the red pill", held.get(0).getMms());

        phone.send(AppServer.topicOf(d), "{\"notify_type\":1019,\"senderUid\":" + p + "}");
        // Polls for a 1020 that carries the reminder text.
        assertTrue(ExampleHost.waitFor(() -> phone.find("1020", "take the red pill") != null, 5000));

        // 2024-05-07 is a Tuesday, 2024-05-08 a Wednesday; 08:30 Beijing = 00:30 UTC.
        long tuesday = java.time.Instant.parse("2024-05-07T00:30:00Z").toEpochMilli();
        long wednesday = java.time.Instant.parse("2024-05-08T00:30:00Z").toEpochMilli();
        // Worked days: the Tuesday is not in ,1,3, so nothing fires. One minute before the
        // Wednesday time also fires nothing, and the exact Wednesday instant fires one reminder.
        assertTrue(ReminderClock.fire(HostInterfaceManager.getHostApplicationItf(), tuesday).isEmpty());
        assertTrue(ReminderClock.fire(HostInterfaceManager.getHostApplicationItf(), wednesday - 60000).isEmpty());
        assertEquals(1, ReminderClock.fire(HostInterfaceManager.getHostApplicationItf(), wednesday).size());
        assertPage(SubLedFragment.class);
        assertTrue(ExampleHost.screenText(ExampleHost.activity.get()).contains("take the red pill"));

        // the family renames it: the device keeps the renamed reminder alone
        phone.received.clear();
        // The same reminder with its name replaced; afterwards the held list has one entry, not
        // two.
        phone.send(AppServer.topicOf(d), "{\"notify_type\":1021,\"senderUid\":" + p + ",\"timerlst\":[" + timer.replace("Pills", "Tablets") + "]}");
        assertTrue(ExampleHost.waitFor(() -> phone.find("1022") != null, 5000));
        held = (List<RemoteTimer>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("remotetimerlst");
        assertEquals(1, held.size());
        assertEquals("Tablets", held.get(0).getName());

        // the family deletes the last reminder: it rings no more the next Wednesday
        phone.received.clear();
        phone.send(AppServer.topicOf(d), "{\"notify_type\":1021,\"senderUid\":" + p + ",\"timerlst\":[]}");
        assertTrue(ExampleHost.waitFor(() -> phone.find("1022") != null, 5000));
        // One week later, 7 * 86400000 = 604800000 ms after the first Wednesday, the emptied list
        // rings nothing.
        assertTrue(ReminderClock.fire(HostInterfaceManager.getHostApplicationItf(), wednesday + 7 * 86400000L).isEmpty());
    }
}
