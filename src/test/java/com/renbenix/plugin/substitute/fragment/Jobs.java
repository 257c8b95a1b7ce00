/*
 * Drives the program the way a person would in Robolectric tests. startAtLogin boots the host in
 * phone mode with the first-use guide turned off, and at waits for a page and returns its
 * fragment. view, type and click act on whatever page is on top, and click waits out both the page
 * switcher's throttle and the double-tap guard, so calls in a row act as separate taps. Every
 * fragment returned by at is remembered so stop can cancel its leftover countdown timer before the
 * host shuts down; stop therefore belongs in each test's teardown.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helper: the program's start in phone mode up to LoginFragment, and a person's taps and typing. */
public final class Jobs {
    private Jobs() {
    }

    /** Starts the program as the host does, past the first-use guide, and waits for the login page. */
    public static void startAtLogin() throws Exception {
        // Committed before the start so the start already sees the flag and goes past the guide.
        RuntimeEnvironment.getApplication().getSharedPreferences("renbenix_plugin", Context.MODE_PRIVATE)
                .edit().putBoolean("first_start", false).commit();
        ExampleHost.start("obtenix.phone");
        at(LoginFragment.class);
    }

    /** Waits (a few seconds at most) until the page of this class is on top; fails otherwise. */
    public static <T extends Fragment> T at(Class<T> page) throws InterruptedException {
        // A page counts as shown when the host's current page name equals the class's full name,
        // the same string the switcher uses as the fragment's tag below.
        if (!ExampleHost.waitFor(() -> page.getName().equals(ExampleHost.currentPage()), 5000)) {
            throw new AssertionError("expected page " + page.getSimpleName() + ", on " + ExampleHost.currentPage()
                    + " (toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        T f = page.cast(FragmentSwitcher.getInstance().getFragmentByTag(page.getName()));
        // Each call adds the fragment again, so the list can hold duplicates; stop cancels every
        // entry, and cancelling a Timer twice does nothing.
        seen.add(f);
        return f;
    }

    /**
     * Static, so it outlives a single test in the same JVM until stop clears it.
     */
    private static final java.util.List<Fragment> seen = new java.util.ArrayList<Fragment>();

    /**
     * Ends the test: the SMS-code pages' 120 s countdown timers outlive their page (they stop by
     * themselves on a phone) and would tick into the next test's fresh host; then stops the host.
     */
    public static void stop() {
        for (Fragment f : seen) {
            try {
                // getDeclaredField looks only at the fragment's own class, not its superclasses;
                // pages without such a field throw NoSuchFieldException and are skipped.
                java.lang.reflect.Field t = f.getClass().getDeclaredField("countdownTimer");
                t.setAccessible(true);
                if (t.get(f) != null) ((java.util.Timer) t.get(f)).cancel();
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
        }
        seen.clear();
        ExampleHost.stop();
    }

    public static Fragment top() {
        // The switcher tags each page with its class name, so the current page name finds its
        // fragment; the result is null if nothing is on top.
        return FragmentSwitcher.getInstance().getFragmentByTag(ExampleHost.currentPage());
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V view(int id) {
        View v = top().getView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + ExampleHost.currentPage());
        // The cast is unchecked, so a wrong view type fails with ClassCastException where the
        // caller assigns it.
        return (V) v;
    }

    public static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        // Idling runs anything the text change posted to the main looper before the next step.
        ExampleHost.idle();
    }

    /**
     * A tap; a person's taps are a moment apart: waits past the switcher's 500 ms throttle and the
     * 800 ms of OnlyClickListener (which reads the looper's clock) first.
     */
    public static void click(int id) throws InterruptedException {
        click(view(id));
    }

    public static void click(View v) throws InterruptedException {
        // 520 ms of real time clears the switcher's 500 ms throttle. The looper's clock is then
        // moved 900 ms, past the 800 ms guard, because that guard reads the looper clock rather
        // than wall time.
        Thread.sleep(520);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900));
        v.performClick();
        ExampleHost.idle();
    }

    /** Waits until a toast with this text has shown. */
    public static boolean toasted(String text) throws InterruptedException {
        return ExampleHost.waitFor(() -> ShadowToast.showedToast(text), 5000);
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the entry with this text in the dialog on top (an action sheet, a chooser, an alert). */
    public static void dialogTap(String text) throws InterruptedException {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog showing");
        if (!tap(d.getWindow().getDecorView(), text)) throw new AssertionError("no \"" + text + "\" in the dialog");
    }

    /** A view of the dialog on top, by id. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V dialogView(int id) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog showing");
        View v = d.getWindow().getDecorView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " in the dialog");
        return (V) v;
    }

    /** The first view of this type under root (e.g. a picker in a dialog). */
    public static <V extends View> V first(View root, Class<V> type) {
        // Pre-order and depth-first: root itself is tested first, then each child subtree in
        // order, and the first match wins.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                V f = first(((android.view.ViewGroup) root).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The row of a list whose text view rowText shows text, as its adapter binds it; null if none. */
    public static View row(android.widget.ListView list, int rowText, String text) {
        android.widget.ListAdapter a = list.getAdapter();
        // Each row is built fresh through getView with no recycled view, so its text is read as
        // the adapter binds it even when the row is off screen. Matching uses contains, so a short
        // text also finds a longer label that holds it.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) == null) continue;
            View item = a.getView(i, null, list);
            View t = item.findViewById(rowText);
            if (t instanceof TextView && ((TextView) t).getText().toString().contains(text)) return item;
        }
        return null;
    }

    /** Taps the view showing text: its own listener, else the list row that holds it. */
    private static boolean tap(View v, String text) throws InterruptedException {
        // Matches the exact text here, unlike row, which matches by contains.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            click(v);
            return true;
        }
        // An adapter view is searched through its adapter's rows, not its child views, and the
        // search of it ends here. false means no row had the text; the caller's loop then goes on
        // to the next sibling.
        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View item = list.getAdapter().getView(i, null, (android.view.ViewGroup) v);
                TextView label = label(item, text);
                if (label == null) continue;
                // A label with its own listener gets a full click. Otherwise the list gets an item
                // click at position i, after the same 520 ms real-time pause.
                if (label.hasOnClickListeners()) {
                    click(label);
                } else {
                    Thread.sleep(520);
                    list.performItemClick(item, i, list.getAdapter().getItemId(i));
                    ExampleHost.idle();
                }
                return true;
            }
            return false;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (tap(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static TextView label(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = label(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Logs in on the login page with this phone and password and waits for the main page. */
    public static void login(String tel, String pwd) throws InterruptedException {
        type(R.id.et_login_tel, tel);
        type(R.id.et_login_passwd, pwd);
        click(R.id.tv_login_confirm);
        // A wrong password or a server error fails here, with the latest toast in the message.
        at(ContactMainFragment.class);
    }
}
