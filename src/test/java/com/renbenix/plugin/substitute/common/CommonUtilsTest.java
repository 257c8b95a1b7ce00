/*
 * Checks three helpers of CommonUtils against fixed cases: the phone-number test, the distance in
 * metres between two coordinates, and OnlyClickListener's guard against quick repeat taps. The tap
 * part runs on Robolectric's paused looper and moves its system clock by hand, so the time between
 * clicks is exact.
 */
package com.renbenix.plugin.substitute.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Rules the registration, payment, location and button screens rest on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CommonUtilsTest {

    @Test
    public void phoneNumbersDistancesAndTheDoubleTapGuard() {
        // Eleven digits starting with 1 pass when the second digit is 3 or 9; a second digit of 2,
        // ten digits, a country prefix and null all fail.
        assertTrue(CommonUtils.isCellPhone("13800000001"));
        assertTrue(CommonUtils.isCellPhone("19912345678"));
        assertFalse(CommonUtils.isCellPhone("12800000001"));
        assertFalse(CommonUtils.isCellPhone("1380000000"));
        assertFalse(CommonUtils.isCellPhone("+8613800000001"));
        assertFalse(CommonUtils.isCellPhone(null));

        // Metres on a sphere of the earth's equatorial radius: one degree of a meridian, none for one point.
        assertEquals(6378137.0 * Math.PI / 180, CommonUtils.getDistance(30.0, 120.0, 31.0, 120.0), 0.01);
        assertEquals(0.0, CommonUtils.getDistance(39.9, 116.4, 39.9, 116.4), 0.0);
        assertEquals(CommonUtils.getDistance(39.9, 116.4, 31.2, 121.5),
                CommonUtils.getDistance(31.2, 121.5, 39.9, 116.4), 1e-6);

        // A one-slot array, because the anonymous listener can only capture effectively final
        // locals yet must count taps.
        final int[] taps = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(new OnlyClickListener() {
            @Override
            protected void onlyClick(View v) {
                taps[0]++;
            }
        });
        button.performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // This click comes 500 ms after the counted tap, falls inside the guard and is dropped;
        // the next one comes 800 ms later, 1300 ms after the first, and counts, so the guard
        // window is longer than 500 ms.
        button.performClick();
        assertEquals(1, taps[0]);
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        button.performClick();
        assertEquals(2, taps[0]);
    }
}
