/*
 * Walks the reminder rename flow across three pages: the remote timer list,
 * ModifyRemoteTimerFragment and ModTimerNameFragment. One reminder is seeded, the modify button
 * leads to the edit page, and renameTimer opens the name page for the first timer. Saving the name
 * returns to the edit page, and that page's own save sends the list. The final checks show that
 * the name changed while the message text stayed the same.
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
public class RenameReminderJobTest extends MessagePhoneBase {
    /** Job: rename a reminder (modify, tap it, new name, save); the device gets the renamed list. */
    @Test
    public void renameReminder() throws Exception {
        openRemoteTimers("[{\"type\":1,\"name\":\"Old\",\"delay\":3600,\"weeks\":\",\",\"mms\":\"call Ann\",\"enable\":\"enable\"}]");
        // Under paused looper mode, queued main-thread work runs only when idled, so the modify
        // button's visibility is read after the loaded list has been applied.
        ExampleHost.idle();
        assertEquals(View.VISIBLE, MessageKit.page().getView().findViewById(R.id.tv_master_remotetimer_mod).getVisibility());
        MessageKit.tap(R.id.tv_master_remotetimer_mod);
        assertEquals(ModifyRemoteTimerFragment.class.getName(), ExampleHost.currentPage());
        // Waits in real time rather than idling the looper, then drives the edit page through its
        // own methods instead of tapping a row.
        Thread.sleep(600);
        ((ModifyRemoteTimerFragment) MessageKit.page()).renameTimer(((ModifyRemoteTimerFragment) MessageKit.page()).getTimers().get(0));
        ExampleHost.idle();
        assertEquals(ModTimerNameFragment.class.getName(), ExampleHost.currentPage());
        ((EditText) MessageKit.page().getView().findViewById(R.id.et_modifyname_newname)).setText("Call");
        MessageKit.tap(R.id.tv_modifyname_save);
        // The name page has already closed back to the edit page, which shows the new name before
        // anything is sent to the device.
        assertTrue(ExampleHost.screenText(ExampleHost.activity.get()).contains("Call"));
        ((ModifyRemoteTimerFragment) MessageKit.page()).save();
        // Saving the edit page is what sends the 1021 setting; it must hold one entry renamed to
        // Call, with its mms text carried over unchanged.
        assertTrue(ExampleHost.waitFor(() -> lastSetting("1021") != null, 5000));
        assertEquals(1, lastSetting("1021").getTimerlst().size());
        assertEquals("Call", lastSetting("1021").getTimerlst().get(0).getName());
        assertEquals("call Ann", lastSetting("1021").getTimerlst().get(0).getMms());
    }
}
