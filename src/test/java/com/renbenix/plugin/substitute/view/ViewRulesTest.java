/*
 * Checks two custom views without a host. With a listener attached, a SwitchView click only asks
 * the listener to flip, and the state changes only if the listener calls setState. Without a
 * listener, each click toggles the state. RecordButton is driven with synthetic touch events and
 * real sleeps; whether its save file still exists shows which recordings it dropped, and the
 * listener calls show which it kept. lengthSeconds is checked on fixed inputs.
 */
package com.renbenix.plugin.substitute.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SwitchView asks before it changes; RecordButton reports only the recordings it keeps. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ViewRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void switchAsksItsListenerAndFlipsOnlyWhenToldOrWithoutOne() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> asked = new ArrayList<String>();
        final SwitchView sw = new SwitchView(a);
        // The listener answers "on" without changing anything and answers "off" by switching off,
        // so each path can be told apart.
        sw.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            public void toggleToOn() {
                asked.add("on");
            }

            public void toggleToOff() {
                asked.add("off");
                sw.setState(false);
            }
        });
        // From off, the click asks "on", and because the listener does not act the state stays
        // off.
        sw.performClick();
        assertEquals(SwitchView.STATE_OFF, sw.getState());
        // Set to on directly, so the next click asks "off", which the listener carries out.
        sw.setState(true);
        sw.performClick();
        assertEquals(Arrays.asList("on", "off"), asked);
        assertEquals(SwitchView.STATE_OFF, sw.getState());

        SwitchView plain = new SwitchView(a);
        // A SwitchView with no listener flips on each click: off to on, then back to off.
        plain.performClick();
        assertEquals(SwitchView.STATE_ON, plain.getState());
        plain.performClick();
        assertEquals(SwitchView.STATE_OFF, plain.getState());
    }

    private static void touch(RecordButton b, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at x 10 with the given y; it is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, 10f, y, 0);
        b.dispatchTouchEvent(e);
        e.recycle();
        // Runs whatever the button posted to the main looper before the caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordButtonReportsHeldRecordingsAndDropsShortOrCancelledOnes() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> reported = new ArrayList<String>();
        RecordButton b = new RecordButton(a);
        File file = new File(tmp.getRoot(), "voice.amr");
        b.setSavePath(file.getPath());
        b.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
            public void onRecordFinished(String path, int seconds) {
                reported.add(path + ":" + seconds);
            }
        });

        // Held, but the finger slid up off the button before letting go.
        file.createNewFile();
        touch(b, MotionEvent.ACTION_DOWN, 10f);
        Thread.sleep(1100);
        // A negative y lies above the view's top edge, so the finger has left the button when it
        // lifts.
        touch(b, MotionEvent.ACTION_MOVE, -40f);
        touch(b, MotionEvent.ACTION_UP, -40f);
        assertFalse(file.exists());

        // A tap: too short to keep.
        file.createNewFile();
        touch(b, MotionEvent.ACTION_DOWN, 10f);
        touch(b, MotionEvent.ACTION_UP, 10f);
        assertFalse(file.exists());
        assertEquals(0, reported.size());

        // Held for over a second: reported with its length.
        long t0 = System.currentTimeMillis();
        touch(b, MotionEvent.ACTION_DOWN, 10f);
        Thread.sleep(1100);
        touch(b, MotionEvent.ACTION_UP, 10f);
        long held = System.currentTimeMillis() - t0;
        assertEquals(1, reported.size());
        String[] r = reported.get(0).split(":");
        assertEquals(file.getPath(), r[0]);
        int seconds = Integer.parseInt(r[1]);
        assertTrue(seconds >= 1 && seconds <= RecordButton.lengthSeconds(held));

        // Lengths: rounded seconds, none under a second, at most a minute.
        assertEquals(0, RecordButton.lengthSeconds(999));
        assertEquals(2, RecordButton.lengthSeconds(1500));
        assertEquals(60, RecordButton.lengthSeconds(75000));
    }
}
