/*
 * Static helpers for the contact tests that act as the phone user. They start the plug-in in phone
 * mode and log in through the first-use and login pages. They then tap, type and switch pages on
 * the page at the top of FragmentSwitcher's stack. Every page change waits 600 ms first to clear
 * the switcher's 500 ms guard, and stop resets the host and both stub servers after each test.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.activity.MainActivity;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import static org.junit.Assert.assertTrue;

/** The phone user's side in the contact tests: start in phone mode and log in the way a person does. */
final class Phone {
    private Phone() {
    }

    /** Starts the plug-in in phone mode, goes from the first-use page to the login page and logs in. */
    static MainActivity login(String tel, String pwd) throws Exception {
        // Robolectric's MediaPlayer plays only sources it was told about: the host's tip sound (R.raw.beep).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
        MainActivity a = ExampleHost.start("obtenix.phone");
        click(R.id.tv_first_use_startnow);
        assertTrue(ExampleHost.waitFor(() -> LoginFragment.class.getName().equals(ExampleHost.currentPage()), 3000));
        ((TextView) find(R.id.et_login_tel)).setText(tel);
        ((TextView) find(R.id.et_login_passwd)).setText(pwd);
        click(R.id.tv_login_confirm);
        // The contact page registers itself in the global map once it exists, so a non-null view
        // from it means login has finished.
        assertTrue("logged in", ExampleHost.waitFor(() -> contacts() != null && contacts().getView() != null, 5000));
        // Messages to the user's topic arrive once the MQTT link is up (its topics are subscribed right after).
        assertTrue("mqtt", ExampleHost.waitFor(() -> com.obtenix.qmsdk.mqtt.MqttUtil.getInst() != null
                && com.obtenix.qmsdk.mqtt.MqttUtil.getInst().isConnected(), 5000));
        // A wait whose condition is never true simply idles the app for 500 ms, which gives the
        // subscriptions made after connect time to complete.
        ExampleHost.waitFor(() -> false, 500);
        return a;
    }

    /**
     * Stops the host first, then clears the contact and app stub servers so the next test starts
     * with no users.
     */
    static void stop() {
        ExampleHost.stop();
        ContactRoutes.reset();
        AppServer.reset();
    }

    /** The contact page (it registers itself as "contactview"). */
    static ContactFragment contacts() {
        // Returns null both before a host exists and when the entry is missing or of another type.
        Object v = ExampleHost.host == null ? null : ExampleHost.host.getGlobalMap().get("contactview");
        return v instanceof ContactFragment ? (ContactFragment) v : null;
    }

    static Fragment page() {
        // Looks up the top page by tag, using the current page's class name.
        return FragmentSwitcher.getInstance().getFragmentByTag(ExampleHost.currentPage());
    }

    /** A view of the page on top of the stack. */
    static View find(int id) {
        View v = page().getView().findViewById(id);
        // Fails with the current page's name, so the failure shows where the test was when the
        // view was missing.
        if (v == null) throw new AssertionError("no view " + id + " on " + ExampleHost.currentPage());
        return v;
    }

    static void click(int id) throws InterruptedException {
        tap(find(id));
    }

    /** A person's tap: FragmentSwitcher drops a page switch within 500 ms of the last one, so wait that out. */
    static void tap(View v) throws InterruptedException {
        Thread.sleep(600);
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(v.performClick());
        ExampleHost.idle();
    }

    static void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /** Goes to a page with the same call the program's menus make, and waits until it is on top. */
    static void go(Class<?> page) throws InterruptedException {
        Thread.sleep(600); // as in tap()
        FragmentSwitcher.getInstance().chgFragment(page.getName());
        // Fails with the page actually on top if the switch has not happened within 3 s.
        assertTrue("on " + ExampleHost.currentPage(), ExampleHost.waitFor(() -> page.getName().equals(ExampleHost.currentPage()), 3000));
    }

    static boolean waitPage(Class<?> page) throws InterruptedException {
        return ExampleHost.waitFor(() -> page.getName().equals(ExampleHost.currentPage()), 4000);
    }

    /** Taps the button with this text in the latest dialog (e.g. ConfirmDialog2's OK). */
    static void tapInDialog(String label) throws InterruptedException {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View b = withText(d.getWindow().getDecorView(), label);
        if (b == null) throw new AssertionError("no " + label + " in the dialog");
        tap(b);
    }

    /**
     * The same depth-first search on whole text as OrderJobsTest.findText. Returns the first match
     * or null.
     */
    private static View withText(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = withText(((android.view.ViewGroup) v).getChildAt(i), label);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The texts the rows of a list show. */
    static String rows(android.widget.ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row that is not a bare TextView adds an empty line, so the number of lines still
            // equals the number of rows.
            sb.append(row instanceof TextView ? ((TextView) row).getText() : "").append('\n');
        }
        return sb.toString();
    }
}
