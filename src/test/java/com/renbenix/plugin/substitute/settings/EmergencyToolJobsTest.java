/*
 * Tests the 433 MHz tool flow end to end: it binds the device to an organisation, scans a tool
 * label through a simulated camera frame, checks the tool and type pages, and checks that presses
 * of the tool reach the server. bindToOrganisation must run first, because the tool pages and the
 * uploads are exercised only on a device bound this way. cameraSees drives the scan page's camera
 * by hand: it creates the preview surface, reads the opened camera with reflection and delivers
 * one NV21 frame. The box field and the stub routes are released in tearDown, as in the other
 * settings tests, and the page helpers pause 600 ms for the same switcher rule.
 */
package com.renbenix.plugin.substitute.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.bluetooth.BoxRig;
import com.renbenix.plugin.substitute.bluetooth2.BindDialog;
import com.renbenix.plugin.substitute.camera.CameraManager;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.device.BoxFirmware;
import com.renbenix.stub.device.ButtonBox;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;
import com.renbenix.stub.server.DeviceBoxRoutes;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * PAUSED mode queues main-looper work until it is idled, which is why every action is followed by
 * ExampleHost.idle or a waitFor.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
/** The 433 MHz emergency tools (a class of its own: MessageReadCommon keeps the first start's preferences for the JVM). */
public class EmergencyToolJobsTest {
    /**
     * Set by the test and detached in tearDown; it stays null if the test fails before the box
     * starts.
     */
    private ButtonBox box;

    @Before
    public void setUp() {
        // isLogin is static, so it is reset before each test.
        PluginCommon.isLogin = false;
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers a test that failed before the box started.
        if (box != null) box.detach();
        ExampleHost.stop();
        DeviceBoxRoutes.reset();
    }

    private static View page() {
        return FragmentSwitcher.getInstance().getFragmentByTag(ExampleHost.currentPage()).getView();
    }

    /** Goes to a page the way a person does: at a person's pace (the switcher drops switches within 500 ms). */
    private static void open(String tag) throws InterruptedException {
        ExampleHost.waitFor(() -> false, 600);
        FragmentSwitcher.getInstance().chgFragment(tag);
        ExampleHost.idle();
        assertEquals(tag, ExampleHost.currentPage());
    }

    private static void click(int id) throws InterruptedException {
        ExampleHost.waitFor(() -> false, 600);
        page().findViewById(id).performClick();
        ExampleHost.idle();
    }

    /**
     * The device is bound to a care organisation: on the organisation-bind page (tapped three times for the
     * code entry) the code of the person cared for is submitted (/app/user/QRcodesubmit).
     */
    private void bindToOrganisation(long me) throws Exception {
        // Registers the elder code on the stub server with binding 900; the wait at the end of
        // this method expects that same 900 back for this device.
        DeviceBoxRoutes.addElderCode("E10086", 900);
        open(QrBindFragment.class.getName());
        View root = page();
        // The clicks go to the page's root view, and the looper is idled after all three so that
        // the dialog exists before it is read.
        for (int i = 0; i < 3; i++) root.performClick();
        ExampleHost.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof BindDialog);
        ((EditText) d.findViewById(R.id.old_man_id)).setText("E10086");
        d.findViewById(R.id.btn_confrim).performClick();
        // Both sides must agree: the server records binding 900 for this uid, and the local user
        // reports bind_type 1.
        assertTrue("bound", ExampleHost.waitFor(() -> Integer.valueOf(900).equals(DeviceBoxRoutes.bindingOf(me))
                && ExampleHost.host.get_me().getBind_type() == 1, 8000));
    }

    /** The camera of the scan page sees a QR code: the system creates the preview surface, then a frame arrives. */
    private static void cameraSees(String text) throws Exception {
        SurfaceView preview = (SurfaceView) page().findViewById(R.id.preview_view);
        // The fake holder never fires its own callbacks, so each registered callback is called by
        // hand; that runs the page code that opens the camera.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        // Reflection reaches the camera that CameraManager opened; renaming the field breaks this
        // with NoSuchFieldException.
        Field f = CameraManager.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(CameraManager.get());
        // The frame is built at the camera's own preview size, so the buffer length matches what
        // the preview callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = DeviceSettingsJobsTest.frame(size.width, size.height, text);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * 433 MHz emergency tools: settings -> add tool -> scan the tool's label (type 1 + its id); the tool is
     * saved and counted under its type, listed on that type's page; when it is pressed later, the box
     * reports it and the device uploads the event record (/app/user/uploadwdrecordlist).
     */
    @Test
    public void scanEmergencyToolListItAndUploadItsTrigger() throws Exception {
        // Starts the box with an explicitly built ButtonBox, whose address derives from
        // BoxRig.SERIAL and whose BoxFirmware carries the given arguments, instead of BoxRig's
        // default box.
        box = BoxRig.startConnected(new ButtonBox(ButtonBox.addressForSerial(BoxRig.SERIAL), new BoxFirmware(BoxRig.SERIAL, 4, 60)));
        long me = ExampleHost.host.get_me().getId();
        bindToOrganisation(me);
        open(SubstituteSettingFragment.class.getName());
        click(R.id.rl_add_emergency);
        assertEquals(AddEmergencyToolFragment.class.getName(), ExampleHost.currentPage());
        click(R.id.btn_add);
        assertEquals(EmergencyToolScanFragment.class.getName(), ExampleHost.currentPage());

        byte[] tool = new byte[16];
        // The 16 tool bytes are 0xa0 to 0xaf, so the id is fixed and the same bytes are pressed
        // later through triggerTool.
        for (int i = 0; i < 16; i++) tool[i] = (byte) (0xa0 + i);
        String id = BoxFirmware.toolIdHex(tool);
        // The label text is the type digit "1" followed by the hex id; the type page's count row
        // later shows that same "1".
        cameraSees("1" + id);
        assertTrue("asked to confirm", ExampleHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(ExampleHost.waitFor(() -> AddEmergencyToolFragment.class.getName().equals(ExampleHost.currentPage()), 3000));

        ListView types = (ListView) page().findViewById(R.id.tools_listview);
        assertTrue(ExampleHost.waitFor(() -> types.getCount() > 0, 3000));
        View first = types.getAdapter().getView(0, null, types);
        assertEquals("1", ((TextView) first.findViewById(R.id.type_num)).getText().toString());
        ExampleHost.waitFor(() -> false, 600);
        // performItemClick goes through the list's item listener, as a tap would; the pause before
        // it respects the switcher.
        types.performItemClick(first, 0, 0);
        ExampleHost.idle();
        assertEquals(WirelessDeviceListFragment.class.getName(), ExampleHost.currentPage());
        ListView listed = (ListView) page().findViewById(R.id.lv_wd_list);
        assertEquals(1, listed.getCount());
        View row = listed.getAdapter().getView(0, null, listed);
        // The listed name is the first eight characters of the id followed by ")".
        assertEquals(id.substring(0, 8) + ")", ((TextView) row.findViewById(R.id.tv_wd_name)).getText().toString());

        assertTrue(box.triggerTool(tool));
        assertTrue("event uploaded", ExampleHost.waitFor(() -> !DeviceBoxRoutes.records(me).isEmpty(), 8000));
        // The record uploaded carries the full hex id of the pressed tool.
        assertEquals(id, DeviceBoxRoutes.records(me).get(0).get("id").getAsString());
        // That upload logged the device in again (the bind logged it out): a press after the 10 s pause is kept too.
        ExampleHost.waitFor(() -> false, 10100);
        assertTrue(box.triggerTool(tool));
        assertTrue("kept", ExampleHost.waitFor(() -> DeviceBoxRoutes.records(me).size() == 2, 8000));
    }

}
