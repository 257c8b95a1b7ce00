package com.renbenix.wdmj.fragment;

import static com.renbenix.example.ExampleHost.currentPage;
import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.renbenix.example.ExampleHost;
import com.renbenix.host.HostApplicationStub;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.activity.MainActivity;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.stub.health.HealthServer;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;
import com.renbenix.stub.server.HealthRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Issue 14: the health services on the device's home pages (prefs wdmj=1, homeviewpager=1). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthJobsTest {
    /** A valid resident ID number (GB 11643 check digit 7), a woman born 1950-03-07. */
    private static final String ID = "110105195003070027";

    private MainActivity activity;
    private long uid;
    private String uuid;

    @After
    public void tearDown() {
        ExampleHost.stop();
        HealthServer.stop();
        HealthServer.reset();
    }

    /** Device mode with the health functions on, until the health service uuid arrived. */
    private void startDevice() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        PreferenceUtil.getInstance().setString("wdmj", "1");
        PreferenceUtil.getInstance().setString("homeviewpager", "1");
        // The box's serial, as the bound button box hands it in (see BluetoothMsgHandler).
        PreferenceUtil.getInstance().setIdentity("HB0000000014");
        PreferenceUtil.getInstance().setPassword("pw14");
        HealthServer.start(HealthServer.DEFAULT_PORT);
        activity = ExampleHost.start("obtenix.device");
        assertTrue(waitFor(() -> !"".equals(PreferenceUtil.getInstance().getString("WDUUID", "")), 10000));
        uid = ExampleHost.host.get_me().getId();
        uuid = HealthRoutes.wduuid(uid);
        assertEquals(uuid, PreferenceUtil.getInstance().getString("WDUUID", ""));
    }

    /** The server's friend-list notice (type 7): the home page refreshes, health data included. */
    private void serverRefresh() throws InterruptedException {
        waitFor(() -> false, 300);
        Broker.publish(AppServer.topicOf(uid), "{\"notify_type\":7}");
    }

    private View home() {
        return FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName()).getView();
    }

    private View page() {
        return FragmentSwitcher.getInstance().getFragmentByTag(currentPage()).getView();
    }

    private static String text(View root, Object tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    /** Taps an entry of the home page's "more" menu. */
    private void more(int item) {
        home().findViewById(R.id.iv_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        ExampleHost.idle();
    }

    /** Picks a photo for the ID card from the album, as the system's picker would hand it back. */
    private void pickPhoto() {
        home().findViewById(R.id.ll_picture).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ExampleHost.idle();
    }

    /** Real-name verification: the platform's name and ID, a photo, commit; the service's review shows. */
    @Test
    public void realNameIsSubmittedWithThePhotoAndTheRefusalShowsItsReason() throws Exception {
        startDevice();
        HealthRoutes.setPeopleInfo(uid, "张秀英", ID, 2);
        serverRefresh();
        assertTrue(waitFor(() -> text(home(), "wd_sign_name").startsWith("张秀英"), 5000));
        assertEquals(ID, ((TextView) home().findViewById(R.id.tv_real_id_card)).getText().toString());

        pickPhoto();
        home().findViewById(R.id.btn_commit).performClick();
        assertTrue(waitFor(() -> home().findViewById(R.id.ll_wait).getVisibility() == View.VISIBLE, 5000));
        assertEquals(2, HealthServer.certificateStatus(uuid));

        HealthServer.review(uuid, false, "照片不清晰");
        more(R.id.tv_archives);
        assertTrue(waitFor(() -> "3".equals(PreferenceUtil.getInstance().getString("WDSTATUS", "")), 5000));
        assertEquals(View.VISIBLE, home().findViewById(R.id.ll_failure).getVisibility());
        assertEquals("照片不清晰", ((TextView) home().findViewById(R.id.tv_reason)).getText().toString());
    }
}
