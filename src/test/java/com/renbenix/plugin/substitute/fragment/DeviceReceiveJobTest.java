package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.example.ExampleHost;
import com.renbenix.host.ReminderClock;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.helper.AudioPathUtil;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceReceiveJobTest extends MessageDeviceBase {
    /** Job: the device receives a text and a voice message: kept in the history, shown as cards on the standby page. */
    @Test
    public void textAndVoiceShownAsCards() throws Exception {
        MessageRoutes.push(p, d, 1, "lunch is in the fridge");
        MessageRoutes.push(p, d, 2, "{\"path\":\"/files/v1.amr\",\"time\":3}");
        assertTrue(ExampleHost.waitFor(() -> history(p).size() == 2, 5000));
        assertPage(SubLedFragment.class);
        assertEquals(14, history(p).get(0).getMsg_type() + history(p).get(1).getMsg_type()); // text 6, voice 8
        List<MsgInfo> cards = (List<MsgInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("new_msg_list");
        assertEquals(2, cards.size());
        assertTrue(ExampleHost.screenText(ExampleHost.activity.get()).contains("lunch is in the fridge"));
    }

    /**
     * Job: a voice alert card without a time plays on its own; after the user closes it, a voice
     * message that then arrives alone from the phone plays on its own as well.
     */
    @Test
    public void voiceAfterUntimedVoiceAlertPlays() throws Exception {
        // Both voices are already in the device's download cache, so they play without a download.
        for (String v : new String[]{"/files/alert.amr", "/files/v2.amr"}) {
            File f = new File(AudioPathUtil.getLocalPath(v));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1, 2, 3});
        }
        // The host rings a voice alert card that carries no time and brings up the standby page.
        MsgInfo alert = new MsgInfo();
        alert.setMsg_type(6);
        alert.setMsg_tag("Pills");
        alert.setMsg_content("{\"path\":\"/files/alert.amr\",\"time\":3}");
        List<MsgInfo> cards = (List<MsgInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("new_msg_list");
        cards.add(0, alert);
        Thread.sleep(600);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.renbenix.change.fragment").putExtra("fragmentName", "SubLedFragment"));
        assertPage(SubLedFragment.class);
        Object player = ReflectionHelpers.getField(MessageKit.page(), "voicePlayer");
        assertTrue("alert played", ExampleHost.waitFor(() ->
                ("" + ReflectionHelpers.getField(player, "playingPath")).endsWith("/alert.amr"), 5000));
        MessageKit.tap(R.id.tv_close);
        assertTrue(cards.isEmpty());

        MessageRoutes.push(p, d, 2, "{\"path\":\"/files/v2.amr\",\"time\":3}");
        assertTrue(ExampleHost.waitFor(() -> cards.size() == 1, 5000));
        assertTrue("voice played", ExampleHost.waitFor(() ->
                ("" + ReflectionHelpers.getField(player, "playingPath")).endsWith("/v2.amr"), 5000));
    }
}
