/*
 * Pushes a picture from the phone user p to device d and checks how the device reacts. putFile
 * stores a 64 by 48 JPEG made by MessageKit and returns its URL, which is pushed as a message of
 * type 3.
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
public class DevicePhotoJobTest extends MessageDeviceBase {
    /** Job: the device receives a photo: it goes to the history as type 10 and the album opens with it. */
    @Test
    public void photoOpensAlbum() throws Exception {
        String url = MessageRoutes.putFile("/files/pic_1.jpg", MessageKit.jpeg(64, 48));
        // A pushed type 3 becomes history type 10 on the device, with the URL as its content.
        // history(p) returns the newest entry at index 0.
        MessageRoutes.push(p, d, 3, url);
        assertPage(AlbumFragment.class);
        assertEquals(10, history(p).get(0).getMsg_type());
        assertEquals(url, history(p).get(0).getMsg_content());
        // The album receives the pictures through its newpic_list argument. The cast to
        // List<MsgInfo> is unchecked, so a different element type would only fail when an element
        // is read.
        List<MsgInfo> shown = (List<MsgInfo>) MessageKit.page().getArguments().getSerializable("newpic_list");
        assertEquals(url, shown.get(0).getMsg_content());
    }
}
