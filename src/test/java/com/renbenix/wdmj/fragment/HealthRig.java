/*
 * Base for the health page tests. startDevice prepares preferences and the health service, starts
 * the host in device mode and waits until login has produced the health uuid, filling activity,
 * uid and uuid. The helpers reach the home and current pages, read tagged text, open more-menu
 * entries, push a refresh notice and hand back a picked photo. The looper is paused, so helpers
 * call ExampleHost.idle after taps that post work.
 */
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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The device with the health services on (prefs wdmj=1, homeviewpager=1), logged in through the program's start,
 * and the health service stand-in on loopback; the steps a person takes on the home page.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HealthRig {
    /** A valid resident ID number (GB 11643 check digit 7), a woman born 1950-03-07. */
    protected static final String ID = "110105195003070027";

    /**
     * Set by startDevice and unset before it; uid is the logged-in user's id, and uuid is the
     * health service's id for that user.
     */
    protected MainActivity activity;
    protected long uid;
    protected String uuid;

    @After
    public void tearDown() {
        ExampleHost.stop();
        HealthServer.stop();
        // Reset after stop empties the service's data, so each test sees only what it seeds.
        HealthServer.reset();
    }

    /** Device mode with the health functions on, until the health service uuid arrived. */
    protected void startDevice() throws Exception {
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        // Written before ExampleHost.start so that the start already finds the health functions
        // switched on.
        PreferenceUtil.getInstance().setString("wdmj", "1");
        PreferenceUtil.getInstance().setString("homeviewpager", "1");
        // The box's serial, as the bound button box hands it in (see BluetoothMsgHandler).
        PreferenceUtil.getInstance().setIdentity("HB0000000014");
        PreferenceUtil.getInstance().setPassword("pw14");
        HealthServer.start(HealthServer.DEFAULT_PORT);
        activity = ExampleHost.start("obtenix.device");
        // WDUUID stays empty until login and the health uuid fetch have finished; up to 10 s is
        // allowed for both.
        assertTrue(waitFor(() -> !"".equals(PreferenceUtil.getInstance().getString("WDUUID", "")), 10000));
        uid = ExampleHost.host.get_me().getId();
        uuid = HealthRoutes.wduuid(uid);
        assertEquals(uuid, PreferenceUtil.getInstance().getString("WDUUID", ""));
    }

    /** The server's friend-list notice (type 7): the home page refreshes, health data included. */
    protected void serverRefresh() throws InterruptedException {
        // A short pause comes first, then a connected MQTT client is required, so the notice is
        // only published once the device can receive it.
        waitFor(() -> false, 300);
        assertTrue(waitFor(() -> com.obtenix.qmsdk.mqtt.MqttUtil.getInst() != null
                && com.obtenix.qmsdk.mqtt.MqttUtil.getInst().isConnected(), 5000));
        Broker.publish(AppServer.topicOf(uid), "{\"notify_type\":7}");
    }

    protected View home() {
        // The home fragment is looked up by its class name, so this works while another page is
        // current.
        return FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName()).getView();
    }

    protected View page() {
        return FragmentSwitcher.getInstance().getFragmentByTag(currentPage()).getView();
    }

    /**
     * Throws when no view under root has the tag, or when that view is not a TextView.
     */
    protected static String text(View root, Object tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    /** A person's pace: the page switcher drops a switch within 500 ms of the last one. */
    protected static void pause() throws InterruptedException {
        // 600 ms clears that 500 ms window with a 100 ms margin; waitFor on a condition that never
        // holds serves as a sleep.
        waitFor(() -> false, 600);
    }

    /** Taps an entry of the home page's "more" menu. */
    protected void more(int item) throws InterruptedException {
        pause();
        home().findViewById(R.id.iv_more).performClick();
        // The menu is a PopupWindow; Robolectric keeps the latest one, and the entry is found in
        // its content view by id.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        ExampleHost.idle();
    }

    /** Picks a photo for the ID card from the album, as the system's picker would hand it back. */
    protected void pickPhoto() {
        home().findViewById(R.id.ll_picture).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1, the second entry of the source dialog, is the album choice.
        shadowOf(dialog).clickOnItem(1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64x40 blue bitmap encoded as PNG gives real image bytes for the page to decode.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The URI is backed by the PNG bytes, so opening it through the content resolver yields
        // the photo.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ExampleHost.idle();
    }
}
