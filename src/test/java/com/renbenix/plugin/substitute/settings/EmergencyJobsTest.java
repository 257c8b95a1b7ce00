/*
 * Runs end-to-end Robolectric tests of the device's emergency settings pages against a stub
 * server, a stub broker and a simulated button box. Each test starts a connected box through
 * BoxRig and feeds messages in, either with Broker.publish or through PhonePeer. It then walks the
 * pages with page, open, click and row, and checks stored preferences, list contents and the
 * messages the phones receive. The fields box, anna and ben are filled inside tests and released
 * in tearDown, which also stops the host and resets the stub routes. That way no test sees
 * another's device, peers or server state.
 */
package com.renbenix.plugin.substitute.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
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
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EmergencyJobsTest {
    /**
     * Set by each test and detached in tearDown; it stays null if a test fails before the box
     * starts.
     */
    private ButtonBox box;
    /**
     * Only boundDeviceWithTwoPhones creates these, so they are null in the contacts test and
     * tearDown skips them.
     */
    private PhonePeer anna, ben;

    @Before
    public void setUp() {
        // isLogin is static and outlives a test in the same JVM, so each test resets it before the
        // host starts.
        PluginCommon.isLogin = false;
    }

    @After
    public void tearDown() throws Exception {
        // Every release is null-guarded because a failing test can stop before the object exists.
        if (anna != null) anna.close();
        if (ben != null) ben.close();
        if (box != null) box.detach();
        ExampleHost.stop();
        DeviceBoxRoutes.reset();
    }

    private static View page() {
        // Always looks up the fragment under the current tag, so after a page switch it returns
        // the new page's view, not the old one.
        return FragmentSwitcher.getInstance().getFragmentByTag(ExampleHost.currentPage()).getView();
    }

    /** Goes to a page the way a person does: at a person's pace (the switcher drops switches within 500 ms). */
    private static void open(String tag) throws InterruptedException {
        // A waitFor whose condition is never true acts as a plain 600 ms pause, 100 ms past the
        // switcher's window, so the switch is not dropped.
        ExampleHost.waitFor(() -> false, 600);
        FragmentSwitcher.getInstance().chgFragment(tag);
        // In PAUSED looper mode the switch runs only when the looper is idled, so the assertion
        // must come after this.
        ExampleHost.idle();
        assertEquals(tag, ExampleHost.currentPage());
    }

    private static void click(int id) throws InterruptedException {
        // Clicks get the same pause because a click may itself switch pages.
        ExampleHost.waitFor(() -> false, 600);
        page().findViewById(id).performClick();
        ExampleHost.idle();
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals text exactly;
     * contentEquals compares characters, so a styled CharSequence still matches. It returns null
     * when nothing matches, and callers dereference the result directly, so a missing entry fails
     * with a NullPointerException.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the entry of the open menu (action sheet) that reads text. */
    private static void tapMenu(String text) {
        ExampleHost.idle();
        // The action sheet opened by the row click is the latest dialog, so the entry is searched
        // in that dialog's window.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        ExampleHost.idle();
    }

    /** The row of a list page at position, as the list shows it; returns the row view. */
    private static View row(int listId, int position) {
        ListView l = (ListView) page().findViewById(listId);
        // Passing null as convertView makes the adapter build a fresh row from its current data;
        // clicks on it run the listeners that getView attached.
        return l.getAdapter().getView(position, null, l);
    }

    /**
     * Emergency contacts on the device (set from the phone by 1021): settings -> emergency contacts lists
     * them; a row's menu renames one (ModifyNameFragment) and deletes another; the stored list follows.
     */
    @Test
    public void emergencyContactsListedRenamedAndDeleted() throws Exception {
        box = BoxRig.startConnected();
        long me = ExampleHost.host.get_me().getId();
        // Sends type 1021 on the device's own topic, as a phone would, with two contacts; row 0 is
        // "Son" and row 1 is "Daughter".
        Broker.publish(AppServer.topicOf(me), "{\"notify_type\":1021,\"senderUid\":1,\"listEcp\":["
                + "{\"ECName\":\"Son\",\"ECNumber\":\"13900001111\"},{\"ECName\":\"Daughter\",\"ECNumber\":\"13700002222\"}]}");
        // The page is opened only once the second number reaches the "ListEcp" preference, so the
        // list is built from the stored data.
        assertTrue(ExampleHost.waitFor(() -> PreferenceUtil.getInstance().getString("ListEcp", "").contains("13700002222"), 5000));
        open(SubstituteSettingFragment.class.getName());
        click(R.id.rl_master_setting_ecp);
        assertEquals(EmergencyContactsFragment.class.getName(), ExampleHost.currentPage());
        assertEquals(2, ((ListView) page().findViewById(R.id.lv_sub_ecp_list)).getCount());
        assertEquals("Daughter", ((TextView) row(R.id.lv_sub_ecp_list, 1).findViewById(R.id.tv_ecp_name)).getText().toString());

        // A pause before the row click, because the menu entry tapped next switches to the rename
        // page.
        ExampleHost.waitFor(() -> false, 600);
        row(R.id.lv_sub_ecp_list, 0).performClick();
        tapMenu(StringResolver.getString(R.string.update_remark));
        assertEquals(com.renbenix.plugin.substitute.agreement.ModifyNameFragment.class.getName(), ExampleHost.currentPage());
        ((EditText) page().findViewById(R.id.et_modifyname_newname)).setText("Eldest son");
        click(R.id.tv_modifyname_save);
        assertEquals(EmergencyContactsFragment.class.getName(), ExampleHost.currentPage());
        // The rename is written through to "ListEcp", not only shown on the page.
        assertTrue(PreferenceUtil.getInstance().getString("ListEcp", "").contains("Eldest son"));

        row(R.id.lv_sub_ecp_list, 1).performClick();
        tapMenu(StringResolver.getString(R.string.delete_ecp));
        String stored = PreferenceUtil.getInstance().getString("ListEcp", "");
        // The stored string is the assertion message, so a failure shows what was kept; the first
        // number must remain and the second must be gone.
        assertTrue(stored, stored.contains("13900001111") && !stored.contains("13700002222"));
        assertEquals(1, ((ListView) page().findViewById(R.id.lv_sub_ecp_list)).getCount());
    }

    /** A device bound by the family phone Anna (1007), with a second friend Ben; both phones on the broker. */
    private long boundDeviceWithTwoPhones() throws Exception {
        // Builds a connected box, has a phone peer bind it with 1007 and waits for its 1009
        // answer. It then makes the second user a friend on the server only and publishes type 7
        // to the device so that it reloads its friends. It returns the device's own uid, which
        // prefixes the preference keys.
        box = BoxRig.startConnected();
        long me = ExampleHost.host.get_me().getId();
        long a = AppServer.addUser("13800000001", "pw", "Anna");
        anna = new PhonePeer(a);
        anna.send(me, "{\"notify_type\":1007,\"uid\":\"" + a + "\",\"phoneNum\":\"13800000001\",\"topic\":\""
                + AppServer.topicOf(a) + "\"}");
        // The peer exists before the 1007 is sent, so the 1009 answer cannot be missed.
        assertTrue("bind answered", ExampleHost.waitFor(() -> anna.got(1009), 8000));
        long b = AppServer.addUser("13800000002", "pw", "Ben");
        AppServer.befriend(me, b);
        ben = new PhonePeer(b);
        // The friendship added on the server does not reach the device until this type 7 message
        // arrives.
        Broker.publish(AppServer.topicOf(me), "{\"notify_type\":7}");
        assertTrue("friends loaded", ExampleHost.waitFor(() -> ExampleHost.host.get_friendById(a) != null
                && ExampleHost.host.get_friendById(b) != null, 8000));
        return me;
    }

    private static int count(PhonePeer p, int type) {
        int n = 0;
        // Counts by substring, so only JSON written exactly as "notify_type":N, with no space, is
        // counted.
        for (String s : p.received) if (s.contains("\"notify_type\":" + type)) n++;
        return n;
    }

    /**
     * The one-key button: settings -> one-key button lists the friends; switching Ben on stores him; a long press
     * of the box then reaches him (the emergency call's online probe 1012 goes to his phone).
     */
    @Test
    public void oneKeyButtonSwitchedOnFriendIsCalledOnLongPress() throws Exception {
        long me = boundDeviceWithTwoPhones();
        open(SubstituteSettingFragment.class.getName());
        click(R.id.rl_subsetting_onekeybutton);
        assertEquals(OneKeyButtonFragment.class.getName(), ExampleHost.currentPage());
        ListView list = (ListView) page().findViewById(R.id.my_listview);
        // A one-element array, because the lambda below can capture only effectively final locals
        // but must report the matching row.
        int[] at = {-1};
        // Polls the rows until one reads "Ben", because the friend list may still be filling when
        // the page opens.
        assertTrue("Ben listed", ExampleHost.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                TextView name = (TextView) row(R.id.my_listview, i).findViewById(R.id.tv_name);
                if ("Ben".contentEquals(name.getText())) { at[0] = i; return true; }
            }
            return false;
        }, 5000));
        // The one-key list is stored under the device uid followed by "emlst"; the friend's number
        // must be absent before the toggle.
        assertTrue(!PreferenceUtil.getInstance().getString(me + "emlst", "").contains("13800000002"));
        row(R.id.my_listview, at[0]).findViewById(R.id.ll_okb).performClick();
        ExampleHost.idle();
        assertTrue(PreferenceUtil.getInstance().getString(me + "emlst", "").contains("13800000002"));

        ExampleHost.waitFor(() -> false, 1000);
        // The baseline keeps 1012 messages received earlier from satisfying the final wait.
        int before = count(ben, 1012);
        // A press held for 2.6 s between keyDown and keyUp makes this a long press.
        assertTrue(box.keyDown());
        ExampleHost.waitFor(() -> false, 2600);
        assertTrue(box.keyUp());
        assertTrue("Ben probed", ExampleHost.waitFor(() -> count(ben, 1012) > before, 6000));
    }
}
