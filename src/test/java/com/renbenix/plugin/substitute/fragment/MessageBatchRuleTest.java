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

/**
 * Feeds a two-message batch straight into the messaging SDK's listener, bypassing the broker, then
 * reads the stored history for the sending friend. The first entry has type 99 and the second is a
 * type 1 text, and only the second may be kept.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MessageBatchRuleTest extends MessagePhoneBase {
    /** Rule: a message of an unknown type in a batch is skipped; the messages after it are still kept. */
    @Test
    public void unknownTypeKeepsRestOfBatch() throws Exception {
        long d = phoneWithDeviceFriend();
        // The logged-in phone user's own uid, used as the receiver of both messages.
        long p = HostInterfaceManager.getHostApplicationItf().get_me().getId();
        String batch = "[{\"msg_type\":99,\"msg_content\":\"?\",\"sender_uid\":" + d + ",\"receiver_uid\":" + p
                + ",\"time\":\"2024-05-06 07:08:09\"},{\"msg_type\":1,\"msg_content\":\"after\",\"sender_uid\":" + d
                + ",\"receiver_uid\":" + p + ",\"time\":\"2024-05-06 07:08:10\"}]";
        // The listener takes the whole batch as one JSON array string. Idling afterwards runs what
        // it posted to the main looper before the history is read.
        com.obtenix.qmsdk.QMCoreApi.getMessageListener().getMessage(batch);
        ExampleHost.idle();
        assertEquals(1, history(d).size());
        assertEquals("after", history(d).get(0).getMsg_content());
    }
}
