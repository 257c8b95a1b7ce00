package com.renbenix.plugin.substitute.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.bluetooth.BoxRig;
import com.renbenix.plugin.substitute.camera.CameraManager;
import com.renbenix.plugin.substitute.common.FileUtil;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.device.BoxFirmware;
import com.renbenix.stub.device.ButtonBox;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.CallRoutes;
import com.renbenix.stub.server.ContactRoutes;
import com.renbenix.stub.server.DeviceBoxRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The device's own settings pages, bind by QR code, unbind, USB backup and the remote jobs not in DeviceJobsTest. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceSettingsJobsTest {
    private ButtonBox box;
    private PhonePeer phone;

    @Before
    public void setUp() {
        PluginCommon.isLogin = false;
        // a relogin a former test left unfinished (its server is gone) would hold this test's resends
        com.obtenix.qmsdk.handler.ResultHandler.retryLoginStartTime = 0;
        com.obtenix.qmsdk.handler.ResultHandler.retryLoginEndTime = 0;
        ((java.util.List<?>) ReflectionHelpers.getStaticField(com.obtenix.qmsdk.handler.ResultHandler.class, "retryurls")).clear();
        // the box-frame reader keeps the preferences of the application it was first made in
        ReflectionHelpers.setStaticField(com.renbenix.plugin.substitute.common.MessageReadCommon.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
        if (box != null) box.detach();
        ExampleHost.stop();
    }

    // ---- helpers ----

    private static View page() {
        return FragmentSwitcher.getInstance().getFragmentByTag(ExampleHost.currentPage()).getView();
    }

    /** Taps a view of the current page and lets the page switch happen. */
    private static void tap(int id) throws InterruptedException {
        ExampleHost.waitFor(() -> false, 550); // a person's taps are further apart than the page switch throttle (500 ms)
        View v = page().findViewById(id);
        assertTrue("shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id),
                v != null && v.isShown());
        v.performClick();
        ExampleHost.idle();
    }

    private static void tapText(View root, String text) throws InterruptedException {
        ExampleHost.waitFor(() -> false, 550);
        View v = find(root, text);
        assertTrue("no " + text, v != null);
        v.performClick();
        ExampleHost.idle();
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && v.hasOnClickListeners() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String pref(String key) {
        return PreferenceUtil.getInstance().getString(key, "");
    }

    /** The plug-in's start in device mode with these feature flags on (the host's configuration). */
    private static void startDevice(String... flags) throws Exception {
        ExampleHost.registerHost("obtenix.device");
        for (String f : flags) PreferenceUtil.getInstance().setString(f, "1");
        ExampleHost.startPlugin();
    }

    /** As BoxRig.startConnected, with a box of firmware 4.60 (the version that handles wireless SOS tools). */
    private static ButtonBox startConnected() throws Exception {
        BoxRig.adapterOn();
        ButtonBox b = new ButtonBox(ButtonBox.addressForSerial(BoxRig.SERIAL), new BoxFirmware(BoxRig.SERIAL, 4, 60));
        ExampleHost.start("obtenix.device");
        BoxRig.discover(b);
        BoxRig.advance(5100);
        BoxRig.advance(5100);
        // until the box answers, the plug-in may drop the link and open a new socket: the box follows it
        boolean in = false;
        for (int i = 0; i < 4 && !in; i++) {
            assertTrue("socket", ExampleHost.waitFor(() -> BoxRig.socket() != null, 8000));
            android.bluetooth.BluetoothSocket sock = BoxRig.socket();
            b.attach(shadowOf(sock).getOutputStreamSink(), shadowOf(sock).getInputStreamFeeder());
            in = ExampleHost.waitFor(() -> (PluginCommon.isLogin && ExampleHost.host.get_me() != null) || BoxRig.socket() != sock, 10000)
                    && PluginCommon.isLogin && ExampleHost.host.get_me() != null;
        }
        assertTrue("logged in", in);
        assertTrue("MQTT", ExampleHost.waitFor(() -> com.obtenix.qmsdk.mqtt.MqttUtil.getInstance(RuntimeEnvironment.getApplication()).isConnected(), 20000));
        ExampleHost.waitFor(() -> false, 1000);
        return b;
    }

    /** Stores a wireless SOS tool as the scan page does (etlist of the "emergencytools" preferences). */
    private static void storeTool(String idHex, String type) {
        RuntimeEnvironment.getApplication().getSharedPreferences("emergencytools", Context.MODE_PRIVATE).edit()
                .putString("etlist", "[{\"id\":\"" + idHex + "\",\"type\":\"" + type + "\",\"name\":\"\",\"time\":\"2026-01-05 10:00\"}]").commit();
    }

    private long boundDevice() throws Exception {
        box = startConnected();
        phone = PhonePeer.bindOwner("13800000001", "Anna");
        return ExampleHost.host.get_me().getId();
    }

    // ---- settings pages ----

    /** Brightness, rotation, screen saver and LED pages, opened from the settings rows, save the choice made. */
    @Test
    public void settingsPagesSaveTheChoiceMade() throws Exception {
        startDevice("screentrun", "screensaver", "alwaysbrightscreen");
        tap(R.id.iv_subcontact_set);
        assertEquals(SubstituteSettingFragment.class.getName(), ExampleHost.currentPage());

        tap(R.id.rl_master_screen_setting);
        tap(R.id.rl_always);
        tap(R.id.tv_ok);
        assertEquals("2", pref("BrightscreenWay"));
        assertEquals(SubstituteSettingFragment.class.getName(), ExampleHost.currentPage());

        tap(R.id.rl_turn);
        tap(R.id.rl_reverse_rotation);
        tap(R.id.tv_ok);
        assertEquals("1", pref("TurnScreen"));

        tap(R.id.rl_screen_saver_setting);
        tap(R.id.rl_manual);
        tap(R.id.tv_ok);
        assertEquals("1", pref("ScreenSaver"));

        tap(R.id.rl_subsetting_led);
        tap(R.id.rl_led_close);
        tap(R.id.tv_ok);
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(R.string.ensure));
        assertEquals("0", pref("LEDMode"));
        assertEquals(SubstituteSettingFragment.class.getName(), ExampleHost.currentPage());
        assertEquals(str(R.string.close), ((TextView) page().findViewById(R.id.tv_subsetting_led)).getText().toString());
    }

    /** The host's wake-word engine wakes the device: the face page opens, a tap on it goes back home. */
    @Test
    public void wakeWordOpensFacePage() throws Exception {
        startDevice();
        ExampleHost.waitFor(() -> false, 550);
        ExampleHost.host.wakeUp("xiaoqin");
        ExampleHost.idle();
        assertEquals(FaceFragment.class.getName(), ExampleHost.currentPage());
        tap(R.id.face_gifvew);
        assertEquals(SubContactFragment.class.getName(), ExampleHost.currentPage());
    }

    /** A phone turns the screen (1036); the rotation page then shows the new turn. */
    @Test
    public void remoteRotationShowsOnTheRotationPage() throws Exception {
        box = BoxRig.startConnected();
        PreferenceUtil.getInstance().setString("screentrun", "1");
        phone = new PhonePeer(AppServer.addUser("13800000002", "pw", "Ben"));
        phone.send(ExampleHost.host.get_me().getId(), "{\"notify_type\":1036,\"dev_rotation\":\"reverse\"}");
        assertTrue(ExampleHost.waitFor(() -> "1".equals(pref("TurnScreen")), 6000));
        tap(R.id.iv_subcontact_set);
        tap(R.id.rl_turn);
        assertTrue(page().findViewById(R.id.iv_reverse_rotation).isShown());
        phone.send(ExampleHost.host.get_me().getId(), "{\"notify_type\":1036,\"dev_rotation\":\"positive\"}");
        assertTrue(ExampleHost.waitFor(() -> "0".equals(pref("TurnScreen")), 6000));
    }

    /** A wireless SOS tool is renamed from its list (settings, SOS tools, its type, the tool); the new name reaches the server. */
    @Test
    public void sosToolRenamedFromItsList() throws Exception {
        box = startConnected();
        long me = ExampleHost.host.get_me().getId();
        storeTool("a1b2c3d4a1b2c3d4a1b2c3d4a1b2c3d4", "1");

        tap(R.id.iv_subcontact_set);
        tap(R.id.rl_add_emergency);
        AdapterView<?> types = (AdapterView<?>) page().findViewById(R.id.tools_listview);
        ExampleHost.waitFor(() -> false, 550);
        types.performItemClick(null, 0, 0);
        ExampleHost.idle();
        assertEquals(WirelessDeviceListFragment.class.getName(), ExampleHost.currentPage());
        AdapterView<?> tools = (AdapterView<?>) page().findViewById(R.id.lv_wd_list);
        assertEquals(1, tools.getCount());
        ExampleHost.waitFor(() -> false, 550);
        tools.performItemClick(null, 0, 0);
        ExampleHost.idle();
        assertEquals(ModifyWdNameFragment.class.getName(), ExampleHost.currentPage());
        ((EditText) page().findViewById(R.id.et_modifyname_newname)).setText("Kitchen");
        tap(R.id.tv_modifyname_save);

        assertEquals(WirelessDeviceListFragment.class.getName(), ExampleHost.currentPage());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("emergencytools", Context.MODE_PRIVATE)
                .getString("etlist", "").contains("\"name\":\"Kitchen\""));
        assertTrue("uploaded", ExampleHost.waitFor(() -> DeviceBoxRoutes.toolList(me).toString().contains("Kitchen"), 6000));
    }

    // ---- bind to an organisation, unbind ----

    /** An NV21 preview frame, white, with the QR code of text in the scan square. */
    static byte[] frame(int w, int h, String text) throws Exception {
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 0xff);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 0x80);
        Rect square = new Rect();
        CameraManager.centredSquare(w, h, square);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, square.width(), square.height(),
                Collections.singletonMap(EncodeHintType.MARGIN, 2));
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) nv21[(square.top + y) * w + square.left + x] = 0;
        return nv21;
    }

    /** The bind page's camera shows the code: the surface comes up, then a preview frame with the code. */
    private static void scan(String code) throws Exception {
        SurfaceView preview = (SurfaceView) page().findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, code));
        assertTrue("decoded", ExampleHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 6000));
    }

    /**
     * The unbound device's bind view offers "bind to an organisation": the camera reads the code of the
     * person cared for, the device confirms and is bound to that organisation (its service code becomes
     * the device's number). An unknown code is refused and binds nothing.
     */
    @Test
    public void bindToOrganisationByQrCode() throws Exception {
        box = startConnected();
        long me = ExampleHost.host.get_me().getId();
        DeviceBoxRoutes.addElderCode("ELDER-0000042", 7001);
        assertTrue("bind view", ExampleHost.waitFor(() -> {
            View b = page().findViewById(R.id.btn_bind_yl);
            return b != null && b.isShown();
        }, 6000));

        tap(R.id.btn_bind_yl);
        assertEquals(QrBindFragment.class.getName(), ExampleHost.currentPage());
        scan("ELDER-9999999");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(ExampleHost.waitFor(() -> SubContactFragment.class.getName().equals(ExampleHost.currentPage()), 6000));
        assertNull(DeviceBoxRoutes.bindingOf(me));
        assertEquals(0, ExampleHost.host.get_me().getBind_type());

        ShadowAlertDialog.reset();
        tap(R.id.btn_bind_yl);
        scan("ELDER-0000042");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(ExampleHost.waitFor(() -> Integer.valueOf(7001).equals(DeviceBoxRoutes.bindingOf(me))
                && SubContactFragment.class.getName().equals(ExampleHost.currentPage()), 6000));
        assertEquals(1, ExampleHost.host.get_me().getBind_type());
        assertEquals("7001", ExampleHost.host.get_me().getUser_tel());
    }

    /** Unbind from the settings: a wrong admin number is refused; the right one unbinds on the server and the owner hears of it. */
    @Test
    public void unbindNeedsTheAdminNumber() throws Exception {
        long me = boundDevice();
        tap(R.id.iv_subcontact_set);
        tap(R.id.tv_subsetting_unbind);
        assertEquals(UnbindFragment.class.getName(), ExampleHost.currentPage());
        ((EditText) page().findViewById(R.id.et_subunbind_phonenum)).setText("13800000009");
        tap(R.id.tv_subunbind_ok);
        ExampleHost.waitFor(() -> false, 500);
        assertEquals("13800000001", ContactRoutes.boundTel(me));
        assertEquals(UnbindFragment.class.getName(), ExampleHost.currentPage());

        int before = phone.received.size();
        ((EditText) page().findViewById(R.id.et_subunbind_phonenum)).setText("13800000001");
        tap(R.id.tv_subunbind_ok);
        assertTrue(ExampleHost.waitFor(() -> ContactRoutes.boundTel(me) == null
                && SubContactFragment.class.getName().equals(ExampleHost.currentPage()), 6000));
        assertTrue("owner told", ExampleHost.waitFor(() -> phone.received.size() > before && phone.got(7), 6000));
    }

    // ---- USB backup ----

    /** The backup page lists a plugged-in USB drive; choosing it copies the photo folder onto the drive. */
    @Test
    public void photosBackedUpToUsbDrive() throws Exception {
        startDevice();
        File photos = new File(FileUtil.getOldPicFilePath());
        assertTrue(photos.mkdirs() || photos.isDirectory());
        byte[] jpg = "not really a jpeg, but bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(photos, "p1.jpg").toPath(), jpg);

        UsbDevice dev = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(dev, "mName", "/dev/bus/usb/001/002");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        File drive = Files.createTempDirectory("stick").toFile();
        UsbMassStorageDevice.attach(dev, drive, "STICK");
        try {
            FragmentSwitcher.getInstance().chgFragment(BackupFragment.class.getName());
            ExampleHost.idle();
            AdapterView<?> list = (AdapterView<?>) page().findViewById(R.id.my_listview);
            int usbRow = -1;
            for (int i = 0; i < list.getCount(); i++) {
                if (((com.renbenix.plugin.substitute.entity.PathBean) list.getItemAtPosition(i)).getName().contains("USB")) usbRow = i;
            }
            assertTrue("drive listed", usbRow >= 0);
            ExampleHost.waitFor(() -> false, 550);
            list.performItemClick(null, usbRow, usbRow);
            ExampleHost.idle();
            tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(android.R.string.ok));
            File copy = new File(drive, photos.getName() + "/p1.jpg");
            assertTrue("copied", ExampleHost.waitFor(() -> copy.isFile() && copy.length() == jpg.length, 6000));
            assertArrayEquals(jpg, Files.readAllBytes(copy.toPath()));
            assertTrue(ExampleHost.waitFor(() -> SubContactFragment.class.getName().equals(ExampleHost.currentPage()), 3000));
            // the photos are still kept in the local folder, not in a path on the drive
            assertEquals(photos.getPath(), FileUtil.getOldPicFilePath());
        } finally {
            UsbMassStorageDevice.detach(dev);
        }
    }

    // ---- remote jobs ----

    /** The phone asks for the device's settings (1019); the device answers 1020 with its name, no-disturb hours and one-key buttons. */
    @Test
    public void settingsRequestAnsweredWithTheDevicesSettings() throws Exception {
        boundDevice();
        PreferenceUtil.getInstance().setString("NoDisturbMode", "1");
        PreferenceUtil.getInstance().setString("NDTimeStart", "21:30");
        phone.send(ExampleHost.host.get_me().getId(), "{\"notify_type\":1019,\"senderUid\":" + phone.uid
                + ",\"topic\":\"" + AppServer.topicOf(phone.uid) + "\"}");
        assertTrue(ExampleHost.waitFor(() -> phone.got(1020), 6000));
        JsonObject a = com.google.gson.JsonParser.parseString(phone.last(1020)).getAsJsonObject();
        assertEquals(ExampleHost.host.get_me().getUser_name(), a.get("username").getAsString());
        assertEquals("21:30", a.getAsJsonObject("noDisturbModeInfo").get("startTime").getAsString());
        assertTrue(a.getAsJsonArray("listOnekeyBtn").toString().contains("\"friend_id\":" + phone.uid));
        // a new tablet rings; the phone's next save sends the answer back whole and leaves it ringing
        assertTrue(a.get("bCallringring").getAsBoolean());
        assertEquals(3, a.get("iAutoAnswerNum").getAsInt());
        a.addProperty("notify_type", 1021);
        a.addProperty("senderUid", phone.uid);
        phone.send(ExampleHost.host.get_me().getId(), a.toString());
        assertTrue(ExampleHost.waitFor(() -> phone.got(1022), 6000));
        assertTrue(PreferenceUtil.getInstance().getCallringring());
    }

    /** A remote reminder with two voice files: both are fetched into download_cache, one after the other. */
    @Test
    public void remoteVoiceRemindersAreDownloaded() throws Exception {
        long me = boundDevice();
        byte[] v1 = "voice one".getBytes(StandardCharsets.UTF_8), v2 = "voice number two".getBytes(StandardCharsets.UTF_8);
        AppServer.putFile("/files/pill_am.amr", v1);
        AppServer.putFile("/files/pill_pm.amr", v2);
        JsonArray timers = new JsonArray();
        String[][] t = {{"2", "/files/pill_am.amr"}, {"4", "/files/pill_pm.amr"}};
        for (String[] x : t) {
            JsonObject timer = new JsonObject();
            timer.addProperty("name", "pill " + x[0]);
            timer.addProperty("type", Integer.parseInt(x[0]));
            timer.addProperty("weeks", "1111111");
            timer.addProperty("delay", 8 * 3600);
            timer.addProperty("period", 3600);
            timer.addProperty("enable", "1");
            timer.addProperty("mms", "{\"path\":\"" + x[1] + "\",\"time\":3}");
            timers.add(timer);
        }
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 1021);
        n.addProperty("senderUid", phone.uid);
        n.add("timerlst", timers);
        phone.send(me, n.toString());
        File cache = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName() + "/download_cache");
        assertTrue("both fetched", ExampleHost.waitFor(() -> new File(cache, "pill_am.amr").length() == v1.length
                && new File(cache, "pill_pm.amr").length() == v2.length, 8000));
        assertTrue(phone.got(1022));

        // the next reminders' first voice file is not on the server: the one after it is still fetched
        byte[] v3 = "voice at noon".getBytes(StandardCharsets.UTF_8);
        AppServer.putFile("/files/pill_noon.amr", v3);
        timers.get(0).getAsJsonObject().addProperty("mms", "{\"path\":\"/files/pill_gone.amr\",\"time\":3}");
        timers.get(1).getAsJsonObject().addProperty("mms", "{\"path\":\"/files/pill_noon.amr\",\"time\":3}");
        phone.send(me, n.toString());
        assertTrue("fetched after a failed one", ExampleHost.waitFor(() -> new File(cache, "pill_noon.amr").length() == v3.length, 8000));
    }

    /**
     * The daily no-activity alert: at the end of the watched period the device texts its owner when it
     * saw fewer people than the threshold; the next day, with someone seen enough, it does not.
     */
    @Test
    public void noActivitySmsAtTheEndOfThePeriod() throws Exception {
        long me = boundDevice();
        long now = System.currentTimeMillis() / 1000;
        phone.send(me, "{\"notify_type\":1021,\"senderUid\":" + phone.uid
                + ",\"exceptionObj\":{\"isOpen\":1,\"startTime\":" + (now - 3600) + ",\"endTime\":" + (now + 60) + "}}");
        assertTrue(ExampleHost.waitFor(() -> phone.got(1022), 6000));
        int before = CallRoutes.sms().size();
        BoxRig.advance(61_000);
        assertTrue("sms sent", ExampleHost.waitFor(() -> CallRoutes.sms().size() == before + 1, 6000));
        JsonObject sms = CallRoutes.sms().get(before);
        assertTrue(sms.toString(), sms.toString().contains("13800000001"));
        assertTrue(sms.toString(), sms.toString().contains(ExampleHost.host.get_me().getUser_name()));

        // the infrared sensor (a type-2 tool) sees someone during the next day's period
        byte[] ir = new byte[16];
        Arrays.fill(ir, (byte) 0x2f);
        storeTool(BoxFirmware.toolIdHex(ir), "2");
        assertTrue(box.triggerTool(ir));
        assertTrue("counted", ExampleHost.waitFor(() -> PreferenceUtil.getInstance().getSomneoneCount() == 1, 6000));
        BoxRig.advance(24 * 3600_000L);
        ExampleHost.waitFor(() -> false, 1000);
        assertEquals("no sms when someone was seen", before + 1, CallRoutes.sms().size());
        assertEquals(0, PreferenceUtil.getInstance().getSomneoneCount());
    }
}
