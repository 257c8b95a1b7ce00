/*
 * Checks that a presence report from the connected button box makes the app hold a wake lock. The
 * newest Robolectric wake lock is taken as the sign that the screen is kept on.
 */
package com.renbenix.plugin.substitute.battery.charging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import com.renbenix.example.ExampleHost;
import com.renbenix.plugin.substitute.bluetooth.BoxRig;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.device.ButtonBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PresenceJobsTest {
    private ButtonBox box;

    @After
    public void tearDown() {
        if (box != null) box.detach();
        ExampleHost.stop();
    }

    /**
     * Returns false when no wake lock was ever created, and also when the latest one was released.
     */
    private static boolean screenKeptOn() {
        PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
        return w != null && w.isHeld();
    }

    /** The box's presence sensor sees someone: the tablet wakes its screen. */
    @Test
    public void someoneInFrontOfTheBoxWakesTheScreen() throws Exception {
        // The login flag is static, so it is cleared before the rig waits for a fresh login.
        PluginCommon.isLogin = false;
        box = BoxRig.startConnected();
        assertFalse(screenKeptOn());
        assertTrue(box.presence(true));
        assertTrue("screen woken", ExampleHost.waitFor(PresenceJobsTest::screenKeptOn, 5000));
    }
}
