/*
 * Logs in as a phone user against the stub AppServer, then opens a friend's chat history page and
 * its "more" page. For each of three entries it checks the URL the page's WebView loaded, then
 * fetches that URL over HTTP to check that the server renders the page for that friend. open taps
 * an entry, reads the URL, then taps back, so each call starts and ends on the "more" page. The
 * users and the friendship must exist on the server before the host starts and logs in, and
 * tearDown stops the host after the test.
 */
package com.renbenix.plugin.substitute.settings;

import static com.renbenix.example.ExampleHost.currentPage;
import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.renbenix.example.ExampleHost;
import com.renbenix.host.HostApplicationStub;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.fragment.ContactMainFragment;
import com.renbenix.plugin.substitute.fragment.HistoryMoreFragment;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.fragment.MasterHistoryFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.stub.server.AppServer;
import com.renbenix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A friend's health data, location map and track pages, opened from the friend's "more" page (phone). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HealthPagesTest {
    /**
     * The same number and password create the server user and are typed into the login form, so
     * the two must match.
     */
    private static final String TEL = "13900000014", PWD = "secret14";

    @After
    public void tearDown() {
        ExampleHost.stop();
    }

    private View page() {
        return FragmentSwitcher.getInstance().getFragmentByTag(currentPage()).getView();
    }

    /** A person's pace: the page switcher drops a switch within 500 ms of the last one. */
    private static void pause() throws InterruptedException {
        // An always-false waitFor is a 600 ms pause, just past the switcher's 500 ms window.
        waitFor(() -> false, 600);
    }

    /** Taps the entry of the friend's "more" page; returns the URL its WebView loaded. */
    private String open(int entry, Class<?> screen) throws InterruptedException {
        pause();
        page().findViewById(entry).performClick();
        ExampleHost.idle();
        assertEquals(screen.getName(), currentPage());
        // The shadow records the URL passed to the WebView without fetching it, which is why fetch
        // checks the content separately.
        String url = shadowOf((WebView) page().findViewById(R.id.webview_shop)).getLastLoadedUrl();
        // Going back returns to the "more" page, so the next open can tap the next entry.
        page().findViewById(R.id.tv_back).performClick();
        ExampleHost.idle();
        return url;
    }

    /** The page as the WebView gets it. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A non-200 status fails here before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is copied and then decoded as UTF-8, so the Chinese titles compare
            // correctly.
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    @Test
    public void theFriendsMapTrackAndHealthPagesLoadTheServersPagesForThatFriend() throws Exception {
        long me = AppServer.addUser(TEL, PWD, "李明");
        long friend = AppServer.addUser("13900000015", "pw15", "王芳");
        AppServer.befriend(me, friend);
        // The host interface and the first-start flag are set before ExampleHost.start, so the
        // start uses them.
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        PreferenceUtil.getInstance().setFirstStart(false);
        ExampleHost.start("obtenix.phone");
        assertTrue(waitFor(() -> LoginFragment.class.getName().equals(currentPage()), 5000));
        ((EditText) page().findViewById(R.id.et_login_tel)).setText(TEL);
        ((EditText) page().findViewById(R.id.et_login_passwd)).setText(PWD);
        page().findViewById(R.id.tv_login_confirm).performClick();
        // Both must hold: the main page is shown and the friend is loaded, because the history
        // page reads that friend.
        assertTrue(waitFor(() -> ContactMainFragment.class.getName().equals(currentPage())
                && ExampleHost.host.get_friendById(friend) != null, 10000));

        // The friend's chat history page, as the contact list opens it, then its "more" icon.
        ExampleHost.host.getGlobalMap().put("curfriend", friend);
        // Switches straight to the history page with curfriend already set in the global map,
        // rather than going through the contact list.
        FragmentSwitcher.getInstance().chgFragment(MasterHistoryFragment.class.getName());
        pause();
        page().findViewById(R.id.iv_history_more).performClick();
        ExampleHost.idle();
        assertEquals(HistoryMoreFragment.class.getName(), currentPage());

        // The path carries the logged-in user's uid; the map and track URLs add the friend's id as
        // a query parameter, while the health URL carries none.
        String base = "http://127.0.0.1:28057/web/frontH5/" + me;
        String map = open(R.id.rl_master_dtdw, WebMapFragment.class);
        assertEquals(base + "/entry/watch/map_location?friend_id=" + friend, map);
        assertTrue(fetch(map).contains("王芳 的位置"));

        String track = open(R.id.rl_master_hdgj, H5TrackFragment.class);
        assertEquals(base + "/entry/watch/map_trajectory?friend_id=" + friend, track);
        assertTrue(fetch(track).contains("王芳 的活动轨迹"));

        String health = open(R.id.rl_master_jksj, HealthDataFragment.class);
        assertEquals(base + "/health_data", health);
        assertTrue(fetch(health).contains("<h3>健康数据</h3>"));
    }
}
