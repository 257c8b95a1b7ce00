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
public class SendPhotoJobTest extends MessagePhoneBase {
    /** Job: send a photo from the album (friend's history page, share photo, pick) as a type 3 message. */
    @Test
    public void photoFromAlbumReachesFriend() throws Exception {
        long d = phoneWithDeviceFriend();
        android.content.Intent pick = sharePhotoOnHistoryPage(d);
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        shadowOf(ExampleHost.activity.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
                MessageKit.pickedImage(MessageKit.jpeg(40, 30)));

        assertTrue(ExampleHost.waitFor(() -> !AppServer.messages().isEmpty() && device.find("1024") != null, 5000));
        JsonObject sent = AppServer.messages().get(0);
        assertEquals(3, sent.get("msg_type").getAsInt());
        assertEquals(d, sent.get("receiver_uid").getAsLong());
        assertNotNull(MessageRoutes.file(sent.get("msg_content").getAsString()));
        assertTrue(ExampleHost.waitFor(() -> !history(d).isEmpty(), 3000));
        assertEquals(9, history(d).get(0).getMsg_type());
    }

    /** Job: send a photo from the contact card's share-picture button (the result passes the main page). */
    @Test
    public void photoFromContactCardReachesFriend() throws Exception {
        long d = phoneWithDeviceFriend();
        View card = ((ContactMainFragment) MessageKit.page()).getContactFragment().getView();
        assertTrue(ExampleHost.waitFor(() -> card.findViewById(R.id.civ_master_itemcontact_sharepicture) != null, 5000));
        Jobs.click(card.findViewById(R.id.civ_master_itemcontact_sharepicture));
        android.content.Intent pick = shadowOf(ExampleHost.activity.get()).getNextStartedActivityForResult().intent;
        shadowOf(ExampleHost.activity.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
                MessageKit.pickedImage(MessageKit.jpeg(40, 30)));
        assertTrue(ExampleHost.waitFor(() -> !AppServer.messages().isEmpty(), 5000));
        assertEquals(3, AppServer.messages().get(0).get("msg_type").getAsInt());
        assertEquals(d, AppServer.messages().get(0).get("receiver_uid").getAsLong());
    }

    /** Job: a shared photo whose upload fails (the server goes away after the connection check) ends the loading. */
    @Test
    public void failedPhotoShareHidesLoading() throws Exception {
        long d = phoneWithDeviceFriend();
        android.content.Intent pick = sharePhotoOnHistoryPage(d);
        java.util.function.LongSupplier checks = () -> org.robolectric.shadows.ShadowLog.getLogsForTag("main").stream()
                .filter(l -> l.msg.endsWith("/app/testconnect")).count();
        long answered = checks.getAsLong();
        shadowOf(ExampleHost.activity.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
                MessageKit.pickedImage(MessageKit.jpeg(40, 30)));
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof android.app.ProgressDialog && loading.isShowing());
        // The server answers the connection check (not yet handled on the main thread), then goes
        // away, so the picture's upload fails.
        for (int i = 0; i < 200 && checks.getAsLong() == answered; i++) Thread.sleep(50);
        Thread.sleep(200);
        AppServer.stop();
        String failed = RuntimeEnvironment.getApplication().getString(R.string.send_photo_error_);
        assertTrue(ExampleHost.waitFor(() -> org.robolectric.shadows.ShadowLog.getLogs().stream()
                .anyMatch(l -> failed.equals(l.msg)), 10000));
        assertFalse("loading left on after the failed share", loading.isShowing());
        assertTrue(AppServer.messages().isEmpty());
    }

    /** The friend's history page: share photo asks for a picture from the album. */
    private static android.content.Intent sharePhotoOnHistoryPage(long d) throws Exception {
        assertTrue(ExampleHost.waitFor(() -> HostInterfaceManager.getHostApplicationItf().get_friendById(d) != null, 5000));
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", d);
        MessageKit.open(MasterHistoryFragment.class);
        MessageKit.page().getView().findViewById(R.id.rl_master_history_sharepic).performClick();
        return shadowOf(ExampleHost.activity.get()).getNextStartedActivityForResult().intent;
    }
}
