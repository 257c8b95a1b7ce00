/*
 * Drives the remote reminders page end to end: a voice file is served at a path, two reminders are
 * handed to openRemoteTimers, and the list rows are then used to switch one reminder off and play
 * the other. The checks read back what reached lastSetting("1021") and what landed at the local
 * audio path. Each step relies on the page state the step before it left.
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
public class RemoteRemindersJobTest extends MessagePhoneBase {
    /** Job: list a friend device's reminders, switch one off, play a voice one. */
    @Test
    public void remoteRemindersListSwitchPlay() throws Exception {
        // The bytes are only compared, never decoded, so any content works as long as the same
        // array is served and then checked after download.
        byte[] voice = "#!AMR reminder".getBytes("UTF-8");
        MessageRoutes.putFile("/files/rem_1.amr", voice);
        // The second reminder's mms is itself an escaped JSON string naming the served path and a
        // time of 4, which the screen text check below expects to see as 4".
        long d = openRemoteTimers("[{\"type\":3,\"name\":\"Pills\",\"period\":3600,\"weeks\":\",1,3,\",\"mms\":\"take the red pill\",\"enable\":\"enable\"},"
                + "{\"type\":2,\"name\":\"Walk\",\"delay\":7200,\"weeks\":\",\",\"mms\":\"{\\\"path\\\":\\\"/files/rem_1.amr\\\",\\\"time\\\":4}\",\"enable\":\"enable\"}]");
        android.widget.ListView list = MessageKit.page().getView().findViewById(R.id.lv_master_remotetimer_list);
        // Robolectric does not lay out ListView children by itself; populateItems builds the rows
        // so getChildCount and getChildAt have something to return.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        String text = ExampleHost.screenText(ExampleHost.activity.get());
        assertTrue(text, text.contains("09:00") && text.contains("take the red pill") && text.contains("4\""));

        // Only row 0 is toggled, so the sent list must show that entry as disable while row 1
        // keeps enable; waitFor covers the send, which does not finish inside the click.
        list.getChildAt(0).findViewById(R.id.sv_remotetimer_enable).performClick();
        assertTrue(ExampleHost.waitFor(() -> lastSetting("1021") != null, 5000));
        assertEquals("disable", lastSetting("1021").getTimerlst().get(0).getEnable());
        assertEquals("enable", lastSetting("1021").getTimerlst().get(1).getEnable());

        // Tapping the voice area of row 1 fetches the file named in its mms; the test waits for
        // the local copy at the path AudioPathUtil maps it to and requires it to match the served
        // bytes exactly.
        list.getChildAt(1).findViewById(R.id.rl_remotetimer_voice).performClick();
        java.io.File local = new java.io.File(com.renbenix.plugin.substitute.helper.AudioPathUtil.getLocalPath("/files/rem_1.amr"));
        assertTrue(ExampleHost.waitFor(local::exists, 5000));
        assertArrayEquals(voice, java.nio.file.Files.readAllBytes(local.toPath()));
    }
}
