package com.renbenix.plugin.substitute.fragment;

import static com.renbenix.plugin.substitute.fragment.Jobs.*;
import static org.junit.Assert.*;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AccountRoutes;
import com.renbenix.stub.server.AppServer;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The account jobs, from the program's start in phone mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountJobsTest {

    @After
    public void tearDown() {
        Jobs.stop();
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        long uid = AppServer.addUser("13800000001", "secret1", "Li Ming");
        startAtLogin();
        login("13800000001", "secret1");
        assertEquals(uid, ExampleHost.host.get_me().getId());
    }

    @Test
    public void logInRefusesWrongPasswordUnknownUserAndEmptyFields() throws Exception {
        AppServer.addUser("13800000001", "secret1", "Li Ming");
        startAtLogin();
        type(R.id.et_login_tel, "");
        assertFalse("empty phone: the button is off", view(R.id.tv_login_confirm).isClickable());
        type(R.id.et_login_tel, "13800000001");
        type(R.id.et_login_passwd, "");
        click(R.id.tv_login_confirm);
        assertTrue(toasted(str(R.string.password_cannot_null)));
        type(R.id.et_login_passwd, "wrong");
        click(R.id.tv_login_confirm);
        assertTrue(toasted(str(R.string.account_password_error)));
        org.robolectric.shadows.ShadowToast.reset();
        type(R.id.et_login_tel, "13900000009");
        type(R.id.et_login_passwd, "secret1");
        click(R.id.tv_login_confirm);
        assertTrue(toasted(str(R.string.account_password_error)));
        assertEquals(LoginFragment.class.getName(), ExampleHost.currentPage());
        assertNull(ExampleHost.host.get_me());
    }

    @Test
    public void serviceAccountLogsInAsServiceApp() throws Exception {
        long uid = AccountRoutes.addServiceAccount("13700000001", "work1", "Wang Hu", "Care Co");
        startAtLogin();
        login("13700000001", "work1");
        assertEquals(uid, ExampleHost.host.get_me().getId());
        assertEquals("1", PreferenceUtil.getInstance().getString("serviceapp", ""));
    }

    @Test
    public void registerWithSmsCodeThenLoggedIn() throws Exception {
        startAtLogin();
        click(R.id.tv_login_regist);
        at(NewRegistFragment.class);
        type(R.id.et_newregit_tel, "13600000002");
        click(R.id.tv_newregist_getverifycode);
        assertTrue(ExampleHost.waitFor(() -> AppServer.lastCode("13600000002") != null, 5000));
        type(R.id.et_newregit_setpwd, "pass22");
        type(R.id.et_newregit_confirmpwd, "pass22");
        type(R.id.et_newregit_verifycode, AppServer.lastCode("13600000002"));
        click(R.id.tv_newregist_finish);
        at(ContactMainFragment.class);
        long uid = AppServer.uidOf("13600000002");
        assertEquals("pass22", AccountRoutes.passwordOf(uid));
        assertEquals(uid, ExampleHost.host.get_me().getId());
    }

    @Test
    public void registerWithWrongSmsCodeIsRefused() throws Exception {
        startAtLogin();
        click(R.id.tv_login_regist);
        at(NewRegistFragment.class);
        type(R.id.et_newregit_tel, "13600000003");
        click(R.id.tv_newregist_getverifycode);
        assertTrue(ExampleHost.waitFor(() -> AppServer.lastCode("13600000003") != null, 5000));
        String wrong = AppServer.lastCode("13600000003").equals("000000") ? "111111" : "000000";
        type(R.id.et_newregit_setpwd, "pass22");
        type(R.id.et_newregit_confirmpwd, "pass22");
        type(R.id.et_newregit_verifycode, wrong);
        click(R.id.tv_newregist_finish);
        assertTrue(toasted(str(R.string.auth_code_error)));
        assertEquals(-1, AppServer.uidOf("13600000003"));
    }

    @Test
    public void resetForgottenPasswordWithSmsCode() throws Exception {
        long uid = AppServer.addUser("13800000004", "old4", "Zhao");
        startAtLogin();
        type(R.id.et_login_tel, "13800000004");
        click(R.id.tv_login_resetpwd);
        at(ResetPasswordFragment.class);
        click(R.id.tv_resetpwd_getverifycode);
        assertTrue(ExampleHost.waitFor(() -> AppServer.lastCode("13800000004") != null, 5000));
        type(R.id.et_resetpwd_setpwd, "new4");
        type(R.id.et_resetpwd_verifycode, AppServer.lastCode("13800000004"));
        click(R.id.tv_resetpwd_finish);
        at(ContactMainFragment.class);
        assertEquals("new4", AccountRoutes.passwordOf(uid));
    }

    /** Login, then the settings page (the own photo on the contacts tab) and My info. */
    private static void toMyInfo(String tel, String pwd) throws Exception {
        startAtLogin();
        login(tel, pwd);
        click(R.id.civ_master_contact_myphoto);
        at(MasterSettingFragment.class);
        click(R.id.rl_mastersetting_myinfo);
        at(com.renbenix.plugin.substitute.agreement.MyInfoFragment.class);
    }

    @Test
    public void changePassword() throws Exception {
        long uid = AppServer.addUser("13800000005", "old5", "Qian");
        toMyInfo("13800000005", "old5");
        click(R.id.rl_repassword);
        at(ModifyPasswordFragment.class);
        type(R.id.et_old_pwd, "wrong");
        type(R.id.et_new_pwd, "new5");
        type(R.id.et_ensure_pwd, "new5");
        click(R.id.tv_modifypwd_save);
        assertTrue(toasted(str(R.string.re_password) + str(R.string.fail_)));
        assertEquals("old5", AccountRoutes.passwordOf(uid));
        type(R.id.et_old_pwd, "old5");
        click(R.id.tv_modifypwd_save);
        assertTrue(toasted(str(R.string.re_password) + str(R.string.success)));
        assertEquals("new5", AccountRoutes.passwordOf(uid));
    }

    @Test
    public void changeOwnName() throws Exception {
        long uid = AppServer.addUser("13800000006", "pw6", "Sun");
        toMyInfo("13800000006", "pw6");
        click(R.id.rl_myinfo_myname);
        at(com.renbenix.plugin.substitute.agreement.BaseEditFragment.class);
        type(R.id.et_modifyname_newname, "Sun Li");
        click(R.id.tv_modifyname_save);
        at(com.renbenix.plugin.substitute.agreement.MyInfoFragment.class);
        assertEquals("Sun Li", AccountRoutes.nameOf(uid));
        assertEquals("Sun Li", ((android.widget.TextView) view(R.id.tv_myinfo_myname)).getText().toString());
    }

    /** Login, then the settings page (the own photo on the contacts tab). */
    private static boolean fail(String why) {
        throw new AssertionError(why);
    }

    private static void toSettings(String tel, String pwd) throws Exception {
        startAtLogin();
        login(tel, pwd);
        click(R.id.civ_master_contact_myphoto);
        at(MasterSettingFragment.class);
    }

    @Test
    public void changeOwnAvatarFromAlbum() throws Exception {
        long uid = AppServer.addUser("13800000007", "pw7", "Zhou");
        toMyInfo("13800000007", "pw7");
        click(R.id.rl_myinfo_myphoto);
        dialogTap(str(R.string.photo_album_));
        org.robolectric.shadows.ShadowActivity act = org.robolectric.Shadows.shadowOf(ExampleHost.activity.get());
        android.content.Intent pick = act.getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        java.io.File picked = new java.io.File(ExampleHost.activity.get().getCacheDir(), "picked.jpg");
        act.receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        android.content.Intent crop = act.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        android.net.Uri out = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream fo = new java.io.FileOutputStream(out.getPath())) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fo);
        }
        act.receiveResult(crop, android.app.Activity.RESULT_OK, null);
        assertTrue(ExampleHost.waitFor(() -> !AccountRoutes.photoOf(uid).isEmpty(), 5000));
        assertEquals(AccountRoutes.photoOf(uid), ExampleHost.host.get_me().getUser_photo());
    }

    @Test
    public void logOutThenExit() throws Exception {
        AppServer.addUser("13800000008", "pw8", "Wu");
        toSettings("13800000008", "pw8");
        click(R.id.tv_master_exit);
        dialogTap(str(R.string.log_out));
        at(LoginFragment.class);
        assertNull(ExampleHost.host.get_me());
        assertFalse(PreferenceUtil.getInstance().getIsLogin());
        login("13800000008", "pw8");
        click(R.id.civ_master_contact_myphoto);
        at(MasterSettingFragment.class);
        click(R.id.tv_master_exit);
        dialogTap(str(R.string.exit_immediately));
        assertTrue(ExampleHost.activity.get().isFinishing());
    }

    @Test
    public void firstUseGuideLeadsToLogin() throws Exception {
        ExampleHost.start("obtenix.phone");
        at(com.renbenix.plugin.substitute.agreement.FirstUseFragment.class);
        assertFalse(PreferenceUtil.getInstance().getIsFirstStart());
        click(R.id.tv_first_use_startnow);
        at(LoginFragment.class);
    }

    @Test
    public void sendFeedbackAndRefuseEmptyOne() throws Exception {
        long uid = AppServer.addUser("13800000009", "pw9", "Zheng");
        toSettings("13800000009", "pw9");
        click(R.id.rl_master_setting_comment);
        at(com.renbenix.plugin.substitute.agreement.CommentFragment.class);
        click(R.id.tv_comment_send);
        assertTrue(toasted(str(R.string.input_idea)));
        String text = "The call button is too small" + ".".repeat(72);
        type(R.id.et_comment_text, text);
        android.widget.EditText box = view(R.id.et_comment_text);
        box.setSelection(100);
        box.append("好的"); // a two-character word committed at the cap is cut off whole
        assertEquals("100/100", ((android.widget.TextView) view(R.id.tv_number)).getText().toString());
        click(R.id.tv_comment_send);
        at(MasterSettingFragment.class);
        assertEquals(1, AccountRoutes.comments().size());
        assertEquals(text, AccountRoutes.comments().get(0).get("user_comment").getAsString());
        assertEquals(uid, AccountRoutes.comments().get(0).get("uid").getAsLong());
        // Sent, then back before the server's reply is handled: the reply still hides the loading.
        click(R.id.rl_master_setting_comment);
        at(com.renbenix.plugin.substitute.agreement.CommentFragment.class);
        type(R.id.et_comment_text, "Please make the ring louder");
        view(R.id.tv_comment_send).performClick();
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof android.app.ProgressDialog && loading.isShowing());
        view(R.id.iv_back).performClick();
        at(MasterSettingFragment.class);
        assertTrue(ExampleHost.waitFor(() -> AccountRoutes.comments().size() == 2, 5000));
        assertTrue("loading left on after the reply", ExampleHost.waitFor(() -> !loading.isShowing(), 5000));
    }

    @Test
    public void aboutPageVersionsAgreementLogUploadAndTurnServer() throws Exception {
        AppServer.addUser("13800000010", "pw10", "Feng");
        toSettings("13800000010", "pw10");
        PreferenceUtil.getInstance().setString("about", "1"); // the host's configuration turns the function on
        click(R.id.tv_mastersetting_aboutus);
        at(com.renbenix.plugin.substitute.agreement.AboutusFragment.class);
        String plugin = ((android.widget.TextView) view(R.id.tv_aboutus_version_plugin)).getText().toString();
        assertTrue(plugin, plugin.endsWith("1.0.0"));
        assertEquals(android.view.View.VISIBLE, view(R.id.tv_aboutus_agree).getVisibility());
        click(R.id.tv_aboutus_agree);
        at(com.renbenix.plugin.substitute.agreement.AgreementFragment.class);
        Thread.sleep(520);
        com.renbenix.plugin.substitute.navigation.FragmentSwitcher.getInstance().chgFragment("back");
        at(com.renbenix.plugin.substitute.agreement.AboutusFragment.class);
        click(R.id.btn_fk);
        at(com.renbenix.plugin.substitute.agreement.UploadLogFragment.class);
        click(R.id.btn_upload_log);
        assertTrue(toasted(str(R.string.upload_logcat_started)));
        click(R.id.tv_back);
        at(com.renbenix.plugin.substitute.agreement.AboutusFragment.class);
        view(R.id.click_view).performClick();
        view(R.id.click_view).performClick();
        click(R.id.click_view);
        at(com.renbenix.plugin.substitute.agreement.IceServerFragment.class);
        type(R.id.ed_uri, " 127.0.0.1:3478 ");
        type(R.id.ed_name, "turnuser");
        type(R.id.ed_pwd, "turnpw");
        click(R.id.btn_ok);
        at(com.renbenix.plugin.substitute.agreement.AboutusFragment.class);
        com.renbenix.common.IceServer ice = (com.renbenix.common.IceServer) ExampleHost.host.getGlobalMap().get("IceServer");
        assertEquals("turn:127.0.0.1:3478", ice.getUri());
        assertEquals("turnuser", com.renbenix.util.Tea.decrypt(ice.getUsername()));
    }

    @Test
    public void videoQualitySpeakerAndScreenOrientation() throws Exception {
        AppServer.addUser("13800000011", "pw11", "Chen");
        toSettings("13800000011", "pw11");
        click(R.id.rl_mastersetting_saveflow);
        at(com.renbenix.plugin.substitute.agreement.SaveFlowFragment.class);
        click(R.id.rl_vedio_high);
        assertEquals("4", PreferenceUtil.getInstance().getString("vedioModel", ""));
        click(R.id.iv_back);
        at(MasterSettingFragment.class);
        click(R.id.rl_master_setting_advanced_setup);
        at(AdvancedSetupFragment.class);
        click(R.id.sv_using_external);
        assertTrue(PreferenceUtil.getInstance().getBoolean("SpeakerphoneOn", false));
        click(R.id.rl_master_setting_thzl);
        at(QualitySettingFragment.class);
        click(R.id.voice_high);
        assertEquals("2", PreferenceUtil.getInstance().getString("AUDIO_QUALITY", ""));
        click(R.id.iv_back);
        at(AdvancedSetupFragment.class);
        click(R.id.iv_back);
        at(MasterSettingFragment.class);
        click(R.id.rl_subsetting_screen);
        at(com.renbenix.plugin.substitute.agreement.ScreenSetFragment.class);
        click(R.id.tv_ok);
        dialogTap(str(R.string.ensure));
        assertTrue(toasted(str(R.string.screen_status_no_changed)));
        click(R.id.rl_screen_landscape);
        click(R.id.tv_ok);
        dialogTap(str(R.string.ensure));
        assertEquals("landscape", PreferenceUtil.getInstance().getString("screenOrientation", ""));
    }

    /** In phone mode the host updates itself: the settings page shows the host's download up to the installer. */
    @Test
    public void checkForHostUpdateOnPhone() throws Exception {
        AppServer.addUser("13800000012", "pw12", "Liu");
        toSettings("13800000012", "pw12");
        byte[] apk = "new host apk".getBytes("UTF-8");
        AccountRoutes.setVersion(1000, "host-2.apk", apk);
        click(R.id.rl_master_setting_checkupdate);
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(ExampleHost.host.getApplication());
        android.content.Intent[] install = new android.content.Intent[1];
        assertTrue(ExampleHost.waitFor(() -> (install[0] = app.getNextStartedActivity()) != null
                && android.content.Intent.ACTION_VIEW.equals(install[0].getAction()), 10000));
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(new java.io.File(install[0].getData().getPath()).toPath()));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ExampleHost.waitFor(() -> !d.isShowing(), 5000));
        assertEquals(100, ((android.widget.ProgressBar) d.findViewById(R.id.update_progress)).getProgress());
    }

    /** The plug-in's own updater runs on the device's settings page (in phone mode the host updates). */
    @Test
    public void checkForUpdateDownloadAndHandToInstaller() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ExampleHost.start("obtenix.device");
        at(com.renbenix.plugin.substitute.settings.SubContactFragment.class);
        click(R.id.iv_subcontact_set);
        at(com.renbenix.plugin.substitute.settings.SubstituteSettingFragment.class);
        click(R.id.rl_master_setting_checkupdate);
        assertTrue("nothing published: no update", toasted(str(R.string.not_need_update)));
        byte[] apk = "new apk bytes".getBytes("UTF-8");
        AccountRoutes.setVersion(1000, "obtenix-2.apk", apk);
        click(R.id.rl_master_setting_checkupdate);
        assertTrue(ExampleHost.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 5000));
        click(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(ExampleHost.host.getApplication());
        android.content.Intent[] install = new android.content.Intent[1];
        assertTrue(ExampleHost.waitFor(() -> (install[0] = app.getNextStartedActivity()) != null
                && android.content.Intent.ACTION_VIEW.equals(install[0].getAction()), 10000)
                || fail(org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + install[0]));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(new java.io.File(install[0].getData().getPath()).toPath()));
    }
}
