/*
 * Checks that messages a device friend sends reach the phone and its history page. A text reply,
 * then a voice message and a photo pushed through the stub message routes, must all be stored
 * under the friend. The history page must show the reply text and the expected voice placeholder,
 * never the raw voice JSON or the photo URL. phoneWithDeviceFriend from MessagePhoneBase logs in
 * the phone and returns the friend's id.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class ReceiveTextJobTest extends MessagePhoneBase {
    /** Job: receive a text, a voice and a photo on the phone: stored under the friend, shown on the friend's history page. */
    @Test
    public void receivedMessagesShownInHistory() throws Exception {
        long d = phoneWithDeviceFriend();
        assertTrue(ExampleHost.waitFor(() -> HostInterfaceManager.getHostApplicationItf().get_friendById(d) != null, 5000));
        long p = HostInterfaceManager.getHostApplicationItf().get_me().getId();
        MessageRoutes.reply(d, p, "I took the pills");
        assertTrue(ExampleHost.waitFor(() -> !history(d).isEmpty(), 5000));
        // A reply is stored with msg_type 6.
        assertEquals(6, history(d).get(0).getMsg_type());
        // An 8x8 JPEG served by the stub, so the photo push carries a URL that can really be
        // fetched.
        String url = MessageRoutes.putFile("/files/pic_2.jpg", MessageKit.jpeg(8, 8));
        // Type 2 carries a JSON path and length and type 3 carries the photo URL. With the reply,
        // these make three stored items.
        MessageRoutes.push(d, p, 2, "{\"path\":\"/files/v2.amr\",\"time\":5}");
        MessageRoutes.push(d, p, 3, url);
        assertTrue(ExampleHost.waitFor(() -> history(d).size() == 3, 5000));
        // Sets curfriend in the global map to choose the friend whose history page opens.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", d);
        MessageKit.open(MasterHistoryFragment.class);
        String shown = ExampleHost.screenText(ExampleHost.activity.get());
        assertTrue(shown, shown.contains("I took the pills") && shown.contains("语音消息"));
        assertFalse(shown, shown.contains("path") || shown.contains(url));
    }
}
