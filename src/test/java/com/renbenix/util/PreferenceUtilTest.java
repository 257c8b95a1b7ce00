/*
 * Two tests on the preferences behind PreferenceUtil. The first writes the login fields and a
 * user, replaces the host application object, reads everything back through the same singleton and
 * then clears it. The second starts the example host twice to see the first-start flag send the
 * first run to the first-use page and the next run to login.
 */
package com.renbenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renbenix.common.bean.UserInfo;
import com.renbenix.example.ExampleHost;
import com.renbenix.host.HostApplicationStub;
import com.renbenix.plugin.substitute.agreement.FirstUseFragment;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugincommon.HostInterfaceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The login state and current user kept in the host application's preferences. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreferenceUtilTest {

    @After
    public void tearDown() {
        ExampleHost.stop();
    }

    @Test
    public void loginAndUserOutliveTheHostObjectUntilCleared() {
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        PreferenceUtil p = PreferenceUtil.getInstance();
        assertFalse(p.getIsLogin());
        assertNull(p.getUserMe());
        // Read before any write so it can be compared twice: unchanged after the host object is
        // replaced, and different after clearing.
        String devId = p.getDevID();

        p.setIdentity("13800000001");
        p.setPassword("pw1");
        p.setIsLogin(true);
        // Built from JSON with the server's field names, such as user_name and topic_tome, then
        // stored whole.
        p.saveUserMe(JsonUtils.jsonToBean(
                "{\"id\":42,\"user_name\":\"Li Na\",\"user_tel\":\"13800000001\",\"topic_tome\":\"t/42\"}",
                UserInfo.class));

        // A restarted host brings a new application object: the saved values are still there.
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        assertTrue(p.getIsLogin());
        assertEquals("13800000001", p.getIdentity());
        assertEquals("pw1", p.getPassword());
        UserInfo me = p.getUserMe();
        assertEquals(42L, me.getId());
        assertEquals("Li Na", me.getUser_name());
        assertEquals("t/42", me.getTopic_tome());
        assertEquals(devId, p.getDevID());

        p.saveUserMe(null);
        assertNull(p.getUserMe());
        // Clearing resets login to false and identity to the empty string, and the device ID is
        // generated anew instead of kept.
        p.clearSharePreference();
        assertFalse(p.getIsLogin());
        assertEquals("", p.getIdentity());
        assertNotEquals(devId, p.getDevID());
    }

    @Test
    public void firstStartShowsFirstUseOnceThenLogin() throws Exception {
        ExampleHost.start("obtenix.phone");
        assertEquals(FirstUseFragment.class.getName(), ExampleHost.currentPage());
        // The first start both shows the first-use page and records that the first start is over.
        assertFalse(PreferenceUtil.getInstance().getIsFirstStart());

        // Started again without a login: the login page.
        ExampleHost.stop();
        // Same process and same preferences, so this start reads the flag the first start wrote.
        ExampleHost.start("obtenix.phone");
        assertEquals(LoginFragment.class.getName(), ExampleHost.currentPage());
    }
}
