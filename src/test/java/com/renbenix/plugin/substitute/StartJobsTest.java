/*
 * Drives the plugin's start inside a Robolectric host running on the paused looper. Each test
 * first registers users on the stub AppServer, then starts the plugin through ExampleHost in phone
 * or device mode and checks which page FragmentSwitcher shows through currentPage(). The login
 * goes through the real login form, so later steps such as broker notifications and the kick-off
 * act on a real logged-in session. tearDown stops the host after every test, so no started plugin
 * or session carries into the next test.
 */
package com.renbenix.plugin.substitute;

import static com.renbenix.example.ExampleHost.currentPage;
import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.activity.MainActivity;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.fragment.ContactMainFragment;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.fragment.ResetPasswordFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The start: first page by mode, notifications after the start, kick-off, back key, page broadcast. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartJobsTest {
    /**
     * Shared by AppServer.addUser and logIn: the number typed into the form must match the
     * registered one, or the login never reaches the contact page.
     */
    private static final String TEL = "13900000001", PWD = "secret1";

    @After
    public void tearDown() {
        // Runs after every test, including one whose assertion failed, so a left-over host cannot
        // change which page the next start shows.
        ExampleHost.stop();
    }

    /** Starts in phone mode past the first-use guide, on the login page. */
    private MainActivity startPhone() throws Exception {
        // The host id and the first-start flag must be set before startPlugin, because the plugin
        // picks its first page while starting.
        ExampleHost.registerHost("obtenix.phone");
        PreferenceUtil.getInstance().setFirstStart(false);
        return ExampleHost.startPlugin();
    }

    private void logIn(MainActivity a) throws Exception {
        // The login fragment is looked up by the tag currentPage() returns, so logIn only works
        // while the login page is the current one.
        BaseFragment login = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(currentPage());
        ((EditText) login.getView().findViewById(R.id.et_login_tel)).setText(TEL);
        ((EditText) login.getView().findViewById(R.id.et_login_passwd)).setText(PWD);
        // The click starts the login asynchronously; waitFor polls for up to 10 s until the
        // contact page is current and returns false, failing the test, if it never is.
        login.getView().findViewById(R.id.tv_login_confirm).performClick();
        assertTrue(waitFor(() -> ContactMainFragment.class.getName().equals(currentPage()), 10000));
    }

    @Test
    public void phoneShowsLoginWhenNobodyIsLoggedInAndTheContactPageAfterLogin() throws Exception {
        // The account must exist on the server before the start, or the login in logIn would be
        // refused.
        AppServer.addUser(TEL, PWD, "Alice");
        MainActivity a = startPhone();
        assertEquals(LoginFragment.class.getName(), currentPage());

        logIn(a);
        // get_me holds the logged-in account, so its phone number must be the one typed into the
        // form.
        assertEquals(TEL, ExampleHost.host.get_me().getUser_tel());
        assertTrue(PreferenceUtil.getInstance().getIsLogin());
    }

    @Test
    public void deviceShowsTheDeviceHomePageAndABroadcastSwitchesThePage() throws Exception {
        // Device mode has no login form: its first page is SubContactFragment.
        ExampleHost.start("obtenix.device");
        assertEquals(SubContactFragment.class.getName(), currentPage());

        // The page-switch receiver reads this action and the fragmentName extra; as the assertion
        // shows, the name "SubAlbumFragment" leads to AlbumFragment.
        Intent intent = new Intent("com.renbenix.change.fragment");
        intent.putExtra("fragmentName", "SubAlbumFragment");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        assertTrue(waitFor(() -> AlbumFragment.class.getName().equals(currentPage()), 3000));
    }

    @Test
    public void notificationsOnTheUsersTopicReachTheirProcessorsAndAKickOffReturnsToLogin() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "Alice");
        long friend = AppServer.addUser("13900000002", "pw", "Bob");
        AppServer.befriend(me, friend);
        MainActivity a = startPhone();
        logIn(a);
        assertTrue(waitFor(() -> ExampleHost.host.get_friendById(friend) != null, 5000));

        // Type 3: the friend's new status reaches UserStatusChangedProcessor through the broker.
        Broker.publish(AppServer.topicOf(me), "{\"notify_type\":3,\"uid\":" + friend + ",\"newstatus\":2}");
        // get_friendById returns the cached friend object, whose online value the notification
        // updates in place.
        assertTrue(waitFor(() -> ExampleHost.host.get_friendById(friend).getUser_online() == 2, 5000));

        // Type 2 for another user changes nothing; for this user it goes back to the login page.
        Broker.publish(AppServer.topicOf(me), "{\"notify_type\":2,\"kicked_uid\":" + friend + "}");
        // A condition that is never true turns waitFor into a plain 500 ms wait, because the
        // ignored kick-off gives nothing to poll for.
        waitFor(() -> false, 500);
        assertEquals(ContactMainFragment.class.getName(), currentPage());
        // Here kicked_uid is this client's own id, so the session ends and the login page comes
        // back.
        Broker.publish(AppServer.topicOf(me), "{\"notify_type\":2,\"kicked_uid\":" + me + "}");
        assertTrue(waitFor(() -> LoginFragment.class.getName().equals(currentPage()), 5000));
    }

    @Test
    public void backPopsThePageStackThenAsksBeforeLeaving() throws Exception {
        MainActivity a = startPhone();
        BaseFragment login = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(currentPage());
        waitFor(() -> false, 600); // a person's pace: the switcher drops switches within 500 ms
        login.getView().findViewById(R.id.tv_login_resetpwd).performClick();
        // idle runs the paused looper's pending tasks, so the click's page switch has happened
        // before the assertion.
        ExampleHost.idle();
        assertEquals(ResetPasswordFragment.class.getName(), currentPage());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press pops the reset page off the page stack.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ExampleHost.idle();
        assertEquals(LoginFragment.class.getName(), currentPage());

        // With only the login page left, back does not close the activity; it only shows the exit
        // toast.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ExampleHost.idle();
        assertEquals(a.getString(R.string.again_pressing_to_exit_t), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());

        // A back press right after the toast finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ExampleHost.idle();
        assertTrue(a.isFinishing());
    }
}
