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
        assertTrue(ExampleHost.waitFor(() -> PreferenceUtil.getInstance().getString("medication_remind", "").contains("Aspirin"), 5000));
        MessageKit.open(MedicationFragment.class);
        assertPage(MedicationFragment.class);
        assertTrue(ExampleHost.screenText(ExampleHost.activity.get()).contains("08:00  Aspirin  1 tablet"));
    }
}
