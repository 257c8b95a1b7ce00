/*
 * Drives the phone UI under Robolectric against the stub server to add a friend or a device, with
 * a Peer acting as the other client that receives and sends notifications. Each test registers
 * accounts through AppServer and ContactRoutes, logs in through Phone and acts on a page. It then
 * waits on the Peer for the expected notify_type and checks both the server's relation state
 * (isWaiting, flagOf, boundTel) and the phone's friendList through listed. Server calls such as
 * ContactRoutes.add or remove, or a Peer.send, play the other side's answer. Phone.stop runs after
 * every test.
 */
package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a device or friend by id; the owner's yes or no comes from the server (the other client). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddFriendJobsTest {
    static final String TEL = "13800000002", PWD = "secret2";

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, because JUnit calls @After methods either
        // way, so no logged-in phone is left over for the next test.
        Phone.stop();
    }

    /**
     * Scans the contacts page's friendList linearly for uid and returns false for an empty list.
     * Tests poll it through ExampleHost.waitFor because the list changes only after the phone has
     * handled a notification.
     */
    private static boolean listed(long uid) {
        for (com.renbenix.common.bean.FriendInfo f : Phone.contacts().friendList) {
            if (f.getFriend_id() == uid) return true;
        }
        return false;
    }

    /** The typed id is asked (type 4 reaches its owner); the owner's yes (type 5) puts it in the list. */
    @Test
    public void addByIdAndOwnerAccepts() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long d = ContactRoutes.addDevice("SN-A1", "pw", "Grandma");
        try (Peer device = new Peer(d)) {
            Phone.login(TEL, PWD);
            Phone.go(BindByIdFragment.class);
            Phone.type(R.id.et_master_bindbyid_id, String.valueOf(d));
            Phone.click(R.id.tv_master_bindbyid_bind);
            assertTrue(Phone.waitPage(ContactMainFragment.class));
            // The message passed to assertNotNull reports the case where no type 4 reaches the
            // device within 3000 ms.
            assertNotNull("request reaches the owner", device.await(4, 3000));
            // Before any answer, the request is waiting on the server, the flag from d toward me
            // is 30, and the device is not yet in the phone's list.
            assertTrue(ContactRoutes.isWaiting(me, d));
            assertEquals(30, ContactRoutes.flagOf(d, me));
            assertFalse(listed(d));

            // Plays the owner's yes on the server side. The phone's list only changes
            // asynchronously, hence the 5000 ms poll, after which the flag reads 10.
            ContactRoutes.add(d, me);
            assertTrue("shown after the yes", ExampleHost.waitFor(() -> listed(d), 5000));
            assertEquals(10, ContactRoutes.flagOf(d, me));
        }
    }

    /** The owner's no (delfriend, type 7 to the asker) leaves it out; an unknown id fails and the page stays. */
    @Test
    public void refusedRequestAndUnknownId() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long d = ContactRoutes.addDevice("SN-A2", "pw", "Grandpa");
        // Two peers: one on the device id that receives the type 4 request, and one on the asker's
        // own id that catches the type 7 sent back after the refusal.
        try (Peer device = new Peer(d); Peer asker = new Peer(me)) {
            Phone.login(TEL, PWD);
            Phone.go(BindByIdFragment.class);
            Phone.type(R.id.et_master_bindbyid_id, String.valueOf(d));
            Phone.click(R.id.tv_master_bindbyid_bind);
            assertNotNull(device.await(4, 3000));
            ContactRoutes.remove(d, me);
            assertNotNull(asker.await(7, 3000));
            // The condition never holds, so this is a fixed one-second wait that lets late
            // notifications be handled before the negative checks below. The return value is
            // ignored on purpose.
            ExampleHost.waitFor(() -> false, 1000);
            assertFalse(listed(d));
            // Here flagOf is read from me toward d, the opposite direction from the accept test.
            // After the refusal it is -1 and nothing is waiting.
            assertEquals(-1, ContactRoutes.flagOf(me, d));
            assertFalse(ContactRoutes.isWaiting(me, d));

            // Second case on a fresh bind page. Unlike the accepted request, which moved to
            // ContactMainFragment, a failed bind must leave the page in place.
            Phone.go(BindByIdFragment.class);
            Phone.type(R.id.et_master_bindbyid_id, "999999");
            Phone.click(R.id.tv_master_bindbyid_bind);
            // The latest toast is polled and compared exactly with the fixed failure text, because
            // the toast only appears after the server has answered.
            assertTrue(ExampleHost.waitFor(() -> "绑定失败".equals(ShadowToast.getTextOfLatestToast()), 3000));
            assertEquals(BindByIdFragment.class.getName(), ExampleHost.currentPage());
        }
    }

    /** A scanned code sends 1007 to the device's topic; the device binds this phone and answers 1009: it leads the list as the owned device. */
    @Test
    public void addByQrCode() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        // A second friend, Bob, exists before the device, so the later index-0 check shows that
        // the device is placed ahead of an existing friend rather than simply being the only
        // entry.
        long other = AppServer.addUser("13800000099", "x", "Bob");
        AppServer.befriend(me, other);
        long d = ContactRoutes.addDevice("SN-Q1", "pw", "Grandma");
        try (Peer device = new Peer(d)) {
            Phone.login(TEL, PWD);
            Phone.go(GetQrFragment.class);
            // The scanned text is a JSON object carrying the device's topic and a verify code. It
            // is handed straight to handleDecode as a QR_CODE Result, with no camera frame.
            JsonObject code = new JsonObject();
            code.addProperty("topic", device.topic());
            code.addProperty("verifycode", "4711");
            ((GetQrFragment) Phone.page()).handleDecode(new Result(code.toString(), null, null, BarcodeFormat.QR_CODE), null);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // In this flow, clicking the negative button of the dialog shown after the scan is
            // what leads to the request being sent. idle then drains the paused main looper so
            // that the send actually runs.
            ExampleHost.idle();
            JsonObject request = device.await(1007, 3000);
            assertNotNull("bind request to the scanned topic", request);
            // The request carries the logged-in phone number and echoes the verify code from the
            // scanned text.
            assertEquals(TEL, request.get("phoneNum").getAsString());
            assertEquals("4711", request.get("verifycode").getAsString());

            // The device's side is played by hand: the phone number from the request is bound on
            // the server, and then 1009 is answered to me.
            ContactRoutes.bindPhone(d, request.get("phoneNum").getAsString());
            JsonObject ok = new JsonObject();
            ok.addProperty("notify_type", 1009);
            device.send(me, ok);
            assertTrue("shown after the bind", ExampleHost.waitFor(() -> listed(d), 5000));
            // Index 0 must hold the device even though Bob was a friend first.
            assertEquals(d, Phone.contacts().friendList.get(0).getFriend_id());
            // After the bind, the server reports TEL as the device's bound number.
            assertEquals(TEL, ContactRoutes.boundTel(d));
        }
    }

    /** A code that is no bind code is refused; a device's 1010 answer tells the user the bind failed. */
    @Test
    public void badQrCodeAndBindFailure() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Pat");
        long d = ContactRoutes.addDevice("SN-Q2", "pw", "Grandma");
        try (Peer device = new Peer(d)) {
            Phone.login(TEL, PWD);
            Phone.go(GetQrFragment.class);
            ((GetQrFragment) Phone.page()).handleDecode(new Result("not a code", null, null, BarcodeFormat.QR_CODE), null);
            // Text that is not a JSON bind code raises a dialog whose message is compared exactly
            // with the fixed invalid-code text.
            assertEquals("二维码不合法", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Dismissing that dialog returns the phone to ContactMainFragment, and no notification
            // reaches the device.
            assertTrue(Phone.waitPage(ContactMainFragment.class));
            assertTrue(device.received.isEmpty());

            // A 1010 is sent without any preceding request, and the phone must still toast a bind
            // failure.
            JsonObject fail = new JsonObject();
            fail.addProperty("notify_type", 1010);
            device.send(me, fail);
            // String.valueOf turns a missing toast into the text "null" rather than throwing, so
            // the poll just keeps waiting until a toast matches the fixed prefix and suffix.
            assertTrue(ExampleHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("失败")
                    && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("绑定"), 3000));
            assertFalse(listed(d));
        }
    }
}
