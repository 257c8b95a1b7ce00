/*
 * Checks medication reminders on the device side. MessageRoutes.setMedication stores a list for
 * device d, and each test waits until the device has saved it under the medication_remind
 * preference. The first test opens MedicationFragment and reads the rendered row. The second
 * drives ReminderClock.fire at fixed instants, using the list of messages it returns, and then
 * checks the shown card and its dismissal.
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
public class DeviceMedicationJobTest extends MessageDeviceBase {
    /** Job: medication reminders set on the server reach the device (1035) and its medication page lists them. */
    @Test
    public void medicationListed() throws Exception {
        JsonArray list = new JsonArray();
        JsonObject m = new JsonObject();
        m.addProperty("medicine_name", "Aspirin");
        m.addProperty("dosage", "1 tablet");
        m.addProperty("remind_time", "08:00");
        list.add(m);
        MessageRoutes.setMedication(d, list);
        // Polling the preference rather than the page proves the list has arrived before
        // MedicationFragment is opened.
        assertTrue(ExampleHost.waitFor(() -> PreferenceUtil.getInstance().getString("medication_remind", "").contains("Aspirin"), 5000));
        MessageKit.open(MedicationFragment.class);
        assertPage(MedicationFragment.class);
        // Each row joins time, name and dosage, separated by two spaces.
        assertTrue(ExampleHost.screenText(ExampleHost.activity.get()).contains("08:00  Aspirin  1 tablet"));
    }

    /** Job: the host's clock rings a medication reminder at its time as a medication card (type 9); its close button dismisses it. */
    @Test
    public void medicationRingsAtItsTime() throws Exception {
        // This entry has no dosage, so the card text is matched on time and name only.
        JsonArray list = JsonParser.parseString("[{\"medicine_name\":\"Aspirin\",\"remind_time\":\"08:00\"}]").getAsJsonArray();
        MessageRoutes.setMedication(d, list);
        assertTrue(ExampleHost.waitFor(() -> PreferenceUtil.getInstance().getString("medication_remind", "").contains("Aspirin"), 5000));
        long eight = java.time.Instant.parse("2024-05-08T00:00:00Z").toEpochMilli(); // 08:00 Beijing
        // One minute (60000 ms) before the reminder time nothing fires; at the exact instant a
        // message of type 9 is returned.
        assertTrue(ReminderClock.fire(HostInterfaceManager.getHostApplicationItf(), eight - 60000).isEmpty());
        assertEquals(9, ReminderClock.fire(HostInterfaceManager.getHostApplicationItf(), eight).get(0).getMsg_type());
        assertPage(SubLedFragment.class);
        assertTrue(ExampleHost.waitFor(() -> ExampleHost.screenText(ExampleHost.activity.get()).contains("08:00  Aspirin"), 5000));
        // The close button must leave new_msg_list in the host's global map empty.
        MessageKit.tap(R.id.tv_close);
        assertTrue(((List<?>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("new_msg_list")).isEmpty());
    }
}
