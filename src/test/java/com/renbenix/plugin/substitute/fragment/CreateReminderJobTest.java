/*
 * Builds a text reminder through the phone's new-timer pages by tapping ids in a fixed order, then
 * checks the 1021 setting sent toward the device. openRemoteTimers from MessagePhoneBase opens the
 * remote timer page with an empty list and returns the device id d. The device's 1022 answer is
 * then sent by hand, and the phone must come back to RemoteTimerFragment.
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
public class CreateReminderJobTest extends MessagePhoneBase {
    /** Job: create a reminder with time, repeat days, text and name; the device gets it in a 1021 and acks. */
    @Test
    public void createTextReminder() throws Exception {
        long d = openRemoteTimers("[]");
        MessageKit.tap(R.id.tv_master_remotetimer_add);
        MessageKit.tap(R.id.rl_master_newtimer_repeat);
        MessageKit.tap(R.id.rl_master_newtimer_week_1);
        MessageKit.tap(R.id.rl_master_newtimer_week_5);
        // back leaves the week picker after rows 1 and 5 have been chosen. The sent weeks field
        // later reads ,1,5, with a comma on each side of every day.
        MessageKit.back();
        MessageKit.tap(R.id.rl_master_newtimer_content);
        MessageKit.tap(R.id.tv_master_newtimer1_txt);
        ((EditText) MessageKit.page().getView().findViewById(R.id.et_master_newtimer_txt_text)).setText("drink water");
        MessageKit.tap(R.id.tv_master_newtimer_txt_finish);
        MessageKit.tap(R.id.rl_master_newtimer_name);
        ((EditText) MessageKit.page().getView().findViewById(R.id.et_modifyname_newname)).setText("Water");
        MessageKit.tap(R.id.tv_modifyname_save);
        // The page is checked before the final save so that a navigation mistake in the name step
        // fails here rather than as a missing 1021.
        assertEquals(NewTimerFragment.class.getName(), ExampleHost.currentPage());
        MessageKit.tap(R.id.tv_master_remotetimer_save);

        // Polls up to 5000 ms until a 1021 setting is available, then reads the first timer in its
        // timerlst.
        assertTrue(ExampleHost.waitFor(() -> lastSetting("1021") != null, 5000));
        com.renbenix.common.c2c.RemoteTimer timer = lastSetting("1021").getTimerlst().get(0);
        // The fields must match what was entered: type 3, the typed name and text, the chosen days
        // and the enable value.
        assertEquals(3, timer.getType());
        assertEquals("Water", timer.getName());
        assertEquals("drink water", timer.getMms());
        assertEquals(",1,5,", timer.getWeeks());
        assertEquals("enable", timer.getEnable());
        // The phone's own id comes from the host, so the hand-made 1022 goes to the phone's topic
        // and names d as its sender.
        long p = HostInterfaceManager.getHostApplicationItf().get_me().getId();
        device.send(AppServer.topicOf(p), "{\"notify_type\":1022,\"senderUid\":" + d + "}");
        assertTrue(ExampleHost.waitFor(() -> RemoteTimerFragment.class.getName().equals(ExampleHost.currentPage()), 5000));
    }
}
