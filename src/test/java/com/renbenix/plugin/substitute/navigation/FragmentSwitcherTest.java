/*
 * Drives the phone app's page stack through the switcher singleton and checks the switcher's
 * fragment list against the FragmentManager. Each test must call start() before go() or stack(),
 * because both use the switcher and manager that start() fetches. tearDown stops the host, so the
 * next test gets a new switcher. go() switches pages and then idles the paused main looper, so the
 * fragment transaction is committed before anything is asserted. pause() spaces two switches
 * further apart than the throttle.
 */
package com.renbenix.plugin.substitute.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Fragment;
import android.app.FragmentManager;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.FirstUseFragment;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.fragment.NewRegistFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page stack of the started phone app: push, switch to a page already in the stack, pop. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FragmentSwitcherTest {
    /**
     * Page tags are the fragment class names: chgFragment takes these strings, and the
     * FragmentManager stores them as tags.
     */
    private static final String FIRST = FirstUseFragment.class.getName();
    private static final String LOGIN = LoginFragment.class.getName();
    private static final String REGIST = NewRegistFragment.class.getName();

    private FragmentSwitcher switcher;
    private FragmentManager fm;

    @After
    public void tearDown() {
        ExampleHost.stop();
    }

    private void start() throws Exception {
        ExampleHost.start("obtenix.phone");
        // The cast gives access to the fragList and currentTag fields that the assertions read.
        switcher = (FragmentSwitcher) FragmentSwitcher.getInstance();
        fm = ExampleHost.activity.get().getFragmentManager();
    }

    private void go(String tag) {
        switcher.chgFragment(tag);
        // In PAUSED looper mode, posted work runs only when the looper is idled, so without this
        // the transaction and the stack change would not be visible yet.
        ExampleHost.idle();
    }

    /** A person's pace: more than the 500 ms in which a second switch is dropped. */
    private void pause() throws InterruptedException {
        Thread.sleep(600);
    }

    /**
     * Returns the tags in stack order, bottom first, so the result compares directly with
     * Arrays.asList(FIRST, ...).
     */
    private List<String> stack() {
        List<String> tags = new ArrayList<String>();
        for (Fragment f : switcher.fragList) {
            tags.add(f.getTag());
        }
        return tags;
    }

    @Test
    public void pushThenBackPopsDownToTheRootWhichStays() throws Exception {
        start();
        // Starting the app leaves the first-use page as the only entry, and it is the root.
        assertEquals(Arrays.asList(FIRST), stack());
        go(LOGIN);
        pause();
        go(REGIST);
        assertEquals(Arrays.asList(FIRST, LOGIN, REGIST), stack());
        assertEquals(REGIST, switcher.currentTag);
        Fragment regist = fm.findFragmentByTag(REGIST);
        assertSame(regist, switcher.fragList.get(2));
        // The pushed page's view is placed inside the frame_main container.
        assertEquals(R.id.frame_main, ((android.view.View) regist.getView().getParent()).getId());

        go("back");
        assertEquals(Arrays.asList(FIRST, LOGIN), stack());
        assertEquals(LOGIN, ExampleHost.currentPage());
        // Back removes the popped fragment from the manager as well as from the list.
        assertNull(fm.findFragmentByTag(REGIST));
        go("back");
        assertEquals(FIRST, ExampleHost.currentPage());

        // At the root, back keeps the page and asks for a second press.
        go("back");
        // A second idle lets the toast that back posts at the root appear before its text is read.
        ExampleHost.idle();
        assertEquals(Arrays.asList(FIRST), stack());
        assertEquals(ExampleHost.activity.get().getString(R.string.again_pressing_to_exit_t),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingToAPageInTheStackMovesItToTheTop() throws Exception {
        start();
        // A second switch within 500 ms is dropped (the login page is exempt, registration is not).
        switcher.chgFragment(LOGIN);
        switcher.chgFragment(REGIST);
        ExampleHost.idle();
        // Only LOGIN took effect: REGIST came straight after it and fell inside the 500 ms window.
        assertEquals(Arrays.asList(FIRST, LOGIN), stack());
        pause();
        go(REGIST);
        Fragment regist = switcher.getFragmentByTag(REGIST);
        pause();
        // The page on top again: the same instance stays.
        go(REGIST);
        assertSame(regist, switcher.getFragmentByTag(REGIST));
        // Switching to the page already on top neither duplicates it nor recreates it.
        assertEquals(3, switcher.fragList.size());

        Fragment oldLogin = switcher.getFragmentByTag(LOGIN);
        // No pause is needed here because the comment above exempts the login page from the
        // throttle.
        go(LOGIN);
        // LOGIN, which was lower in the stack, moves to the top, and REGIST slides down beneath
        // it.
        assertEquals(Arrays.asList(FIRST, REGIST, LOGIN), stack());
        // Moving an entry to the top creates a new fragment instance. The manager holds the new
        // one under the tag, with three fragments in all, so the old instance was removed.
        assertNotSame(oldLogin, switcher.getFragmentByTag(LOGIN));
        assertSame(switcher.getFragmentByTag(LOGIN), fm.findFragmentByTag(LOGIN));
        assertEquals(3, fm.getFragments().size());
    }
}
