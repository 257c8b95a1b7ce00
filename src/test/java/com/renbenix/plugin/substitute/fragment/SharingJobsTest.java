package com.renbenix.plugin.substitute.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sharing an owned device with family (the device is a peer client) and inviting by SMS or WeChat. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SharingJobsTest {
    static final String TEL = "13800000004", PWD = "secret4";
    long me, device, carol;
    Peer box;

    @After
    public void tearDown() throws Exception {
        if (box != null) box.close();
        Phone.stop();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static JsonObject member(long id, String tel, String name, int flag) {
        JsonObject f = new JsonObject();
        f.addProperty("friend_id", id);
        f.addProperty("user_tel", tel);
        f.addProperty("user_name", name);
        f.addProperty("friend_flag", flag);
        return f;
    }

    /** The device's friend list answer (1031 to a 1030, 1028 after a change): me as owner, then the members. */
    private void sendMembers(int type, JsonObject... members) throws Exception {
        JsonArray list = new JsonArray();
        list.add(member(me, TEL, "Pat", 0x40 | 10));
        for (JsonObject m : members) list.add(m);
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", type);
        n.add("friendInfoList", list);
        box.send(me, n);
    }

    /** Logs in as the owner of a device shared with Carol, and opens the sharing page from the device's card. */
    private void openSharing() throws Exception {
        me = AppServer.addUser(TEL, PWD, "Pat");
        device = ContactRoutes.addDevice("SN-S1", "pw", "Grandma");
        carol = AppServer.addUser("13700000004", "x", "Carol");
        ContactRoutes.bindPhone(device, TEL);
        box = new Peer(device);
        Phone.login(TEL, PWD);
        assertTrue(ExampleHost.waitFor(() -> !Phone.contacts().friendList.isEmpty(), 3000));
        Phone.tap(Phone.contacts().getView().findViewById(R.id.btn_share_pic));
        assertTrue(Phone.waitPage(MasterInviteFragment.class));
        assertNotNull("asks the device for its members", box.await(1030, 3000));
        sendMembers(1031, member(carol, "13700000004", "Carol", 10));
        assertTrue(ExampleHost.waitFor(() -> "1".equals(((TextView) Phone.find(R.id.tv_master_invite_num)).getText().toString()), 3000));
    }

    /** Invite by phone number: search, pick from the list, 1025 to the device; its 1028 answer is taken as the new member list. */
    @Test
    public void inviteFamilyByPhoneNumber() throws Exception {
        openSharing();
        long bob = AppServer.addUser("13600000004", "x", "Bob");
        Phone.click(R.id.tv_master_invite_invite);
        assertTrue(Phone.waitPage(InviteMethodFragment.class));
        Phone.click(R.id.iv_master_inv1_byphone);
        assertTrue(Phone.waitPage(InvitePhoneFragment.class));
        Phone.type(R.id.et_mater_inv2_phonenum, "13600000004");
        Phone.click(R.id.tv_master_inv2_ok);
        assertTrue(Phone.waitPage(MasterInviteListFragment.class));
        ListView found = (ListView) Phone.find(R.id.lv_master_inv3_list);
        assertEquals(1, found.getAdapter().getCount());
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString());
        Phone.tap(row.findViewById(R.id.tv_newfriend_pass));

        JsonObject invite = box.await(1025, 3000);
        assertNotNull("the invite goes to the device", invite);
        assertEquals(bob, invite.getAsJsonObject("friendInfo").get("friend_id").getAsLong());
        assertEquals(me, invite.get("senderUid").getAsLong());
        // The device (AddFriendRequestProc) adds Bob and answers with its list.
        ContactRoutes.add(device, bob);
        sendMembers(1028, member(carol, "13700000004", "Carol", 10), member(bob, "13600000004", "Bob", 20));
        assertTrue(ExampleHost.waitFor(() -> str(R.string.operate_success).equals(ShadowToast.getTextOfLatestToast()), 3000));
        List<FriendInfo> members = (List<FriendInfo>) ExampleHost.host.getGlobalMap().get("getfriendlst");
        assertEquals(bob, members.get(2).getFriend_id());
        assertEquals(30, ContactRoutes.flagOf(bob, device));
    }

    /** A member's row: rename (1027 with the alias), auto-answer (1027 with flag 11), stop sharing (1026). */
    @Test
    public void manageMember() throws Exception {
        openSharing();
        ListView members = (ListView) Phone.find(R.id.lv_master_invite_list);
        View row = members.getAdapter().getView(0, null, members);
        assertEquals("Carol", ((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString());

        Phone.tap(row.findViewById(R.id.iv_newfriend_opt));
        Phone.tapInDialog(str(R.string.update_remark));
        assertTrue(Phone.waitPage(ModSubFriendNameFragment.class));
        Phone.type(R.id.et_modifyname_newname, "Aunt Carol");
        Phone.click(R.id.tv_modifyname_save);
        JsonObject rename = box.await(1027, 3000);
        assertEquals("Aunt Carol", rename.getAsJsonObject("friendInfo").get("friend_alias_name").getAsString());
        assertEquals(carol, rename.getAsJsonObject("friendInfo").get("friend_id").getAsLong());
        assertTrue(Phone.waitPage(MasterInviteFragment.class));
        box.received.clear();

        row = members.getAdapter().getView(0, null, members);
        Phone.tap(row.findViewById(R.id.iv_newfriend_opt));
        Phone.tapInDialog(str(R.string.cancel_automatically_switched_on));
        assertEquals(11, box.await(1027, 3000).getAsJsonObject("friendInfo").get("friend_flag").getAsInt());

        row = members.getAdapter().getView(0, null, members);
        Phone.tap(row.findViewById(R.id.iv_newfriend_opt));
        Phone.tapInDialog(str(R.string.stop_sharing));
        assertEquals(carol, box.await(1026, 3000).getAsJsonObject("friendInfo").get("friend_id").getAsLong());
    }

    /** The own row's options (rename, auto-answer) opened and closed first: a member's row still offers stop sharing. */
    @Test
    public void memberRowOffersStopSharingAfterOwnRow() throws Exception {
        openSharing();
        ListView self = (ListView) Phone.find(R.id.myself_listview);
        Phone.tap(self.getAdapter().getView(0, null, self).findViewById(R.id.iv_newfriend_opt));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        sheet.findViewsWithText(found, str(R.string.cancel_automatically_switched_on), View.FIND_VIEWS_WITH_TEXT);
        assertEquals("own row's sheet", 1, found.size());
        found.clear();
        sheet.findViewsWithText(found, str(R.string.stop_sharing), View.FIND_VIEWS_WITH_TEXT);
        assertTrue("own row: no stop sharing", found.isEmpty());
        Phone.tapInDialog(str(R.string.cancel_));

        ListView members = (ListView) Phone.find(R.id.lv_master_invite_list);
        Phone.tap(members.getAdapter().getView(0, null, members).findViewById(R.id.iv_newfriend_opt));
        Phone.tapInDialog(str(R.string.stop_sharing));
        assertEquals(carol, box.await(1026, 3000).getAsJsonObject("friendInfo").get("friend_id").getAsLong());
    }

    /** Error paths: a number nobody has is not found; a device's 1029 says the sharing failed. */
    @Test
    public void unknownNumberAndShareFailure() throws Exception {
        openSharing();
        Phone.click(R.id.tv_master_invite_invite);
        assertTrue(Phone.waitPage(InviteMethodFragment.class));
        Phone.click(R.id.iv_master_inv1_byphone);
        assertTrue(Phone.waitPage(InvitePhoneFragment.class));
        Phone.type(R.id.et_mater_inv2_phonenum, "13511112222");
        Phone.click(R.id.tv_master_inv2_ok);
        assertTrue(ExampleHost.waitFor(() -> str(R.string.not_search_number).equals(ShadowToast.getTextOfLatestToast()), 3000));

        JsonObject failed = new JsonObject();
        failed.addProperty("notify_type", 1029);
        box.send(me, failed);
        assertTrue(ExampleHost.waitFor(() -> str(R.string.what_shared_failed).equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    /** Invite by SMS opens the SMS app with the download link; WeChat (the stand-in reports it missing) says it is not installed. */
    @Test
    public void inviteBySmsOrWeChat() throws Exception {
        openSharing();
        Phone.click(R.id.tv_master_invite_invite);
        assertTrue(Phone.waitPage(InviteMethodFragment.class));
        Phone.click(R.id.iv_master_inv1_sms);
        Intent sms = shadowOf(Phone.page().getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains(str(R.string.str_url_download)));

        Phone.click(R.id.iv_master_inv1_bywx);
        assertEquals(str(R.string.wx_is_not_install), ShadowToast.getTextOfLatestToast());
    }
}
