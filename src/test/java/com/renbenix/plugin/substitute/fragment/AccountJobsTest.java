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

/** The account jobs of issue 7, from the program's start in phone mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountJobsTest {

    @After
    public void tearDown() {
        ExampleHost.stop();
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
}
