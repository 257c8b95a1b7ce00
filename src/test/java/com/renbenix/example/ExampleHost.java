package com.renbenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenix.qmsdk.mqtt.MqttUtil;
import com.obtenix.qmsdk.plugin.HostNetImp;
import com.renbenix.host.HostApplicationStub;
import com.renbenix.plugin.substitute.InitPluginService;
import com.renbenix.plugin.substitute.activity.MainActivity;
import com.renbenix.base.FragmentController;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.function.BooleanSupplier;

/**
 * The example host: does the host app's part under Robolectric. It registers the host stand-in and
 * HostNetImp, sets start_mode, starts the app server replacement and the MQTT broker on loopback, starts
 * InitPluginService, then MainActivity, and prints the page the plug-in shows.
 * Run: mvn test -Dtest=ExampleHost -Dobtenix.mode=obtenix.phone (or obtenix.device).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExampleHost {
    /**
     * Replaced by each registerHost. Tests reach the user and the global map through it.
     */
    public static HostApplicationStub host;
    /**
     * Null once stop has run, so that stop is safe to call twice.
     */
    public static ActivityController<MainActivity> activity;

    /** The host's start: everything a host app does before and when it opens the plug-in. */
    public static MainActivity start(String mode) throws Exception {
        // The host must be registered before the plug-in starts, because the plug-in reads the
        // host interfaces and start_mode.
        registerHost(mode);
        return startPlugin();
    }

    /** What the host hands in before the plug-in runs (a test may set preferences after this). */
    public static void registerHost(String mode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host = new HostApplicationStub(app);
        HostInterfaceManager.setHostApplicationItf(host);
        HostInterfaceManager.setHostNetItf(new HostNetImp());
        // The mode is set before the service starts.
        PluginCommon.start_mode = mode;
        host.getGlobalMap().put("plugin_verion", "1.0.0");
        host.getGlobalMap().put("main_verion_str", "1.0.0");
        host.getGlobalMap().put("plugin_verion_str", "1.0.0");
        // Both start on their default ports. A test may restart the broker elsewhere.
        Broker.start(Broker.DEFAULT_PORT);
        AppServer.start(AppServer.DEFAULT_PORT);
    }

    /** Starts InitPluginService, then MainActivity, as the host does. */
    public static MainActivity startPlugin() {
        // Creates the service and delivers one start with flags 0 and start id 1.
        Robolectric.buildService(InitPluginService.class).create().startCommand(0, 1);
        // setup takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity.get();
    }

    public static void stop() {
        if (activity != null) {
            // The activity is torn down in lifecycle order before the network parts stop.
            activity.pause().stop().destroy();
            activity = null;
        }
        if (MqttUtil.getInst() != null) {
            MqttUtil.getInst().finish();
        }
        AppServer.stop();
        AppServer.reset();
        Broker.stop();
        // Late answers of this run's network threads reach the main looper now, not in the next test.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            try {
                idle();
                Thread.sleep(50);
            } catch (RuntimeException | InterruptedException e) {
                // the page they were meant for is gone
            }
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (replies come from OkHttp and MQTT threads). */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // In paused mode posted work runs only when idled, so each round pumps the main looper,
        // tests the condition and sleeps 50 ms. A limit of 5000 ms gives about 100 rounds, then
        // one final pump and check.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        idle();
        return condition.getAsBoolean();
    }

    /** The tag of the page on top of the plug-in's page stack. */
    public static String currentPage() {
        // Null before the plug-in has made its switcher.
        FragmentController switcher = FragmentSwitcher.getInstance();
        return switcher == null ? null : switcher.currentTag;
    }

    /** The texts a person sees on the current page. */
    public static String screenText(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Reads the top fragment's view when there is one, otherwise the activity's whole decor
        // view.
        Fragment f = FragmentSwitcher.getInstance() == null ? null
                : FragmentSwitcher.getInstance().getFragmentByTag(currentPage());
        collect(f != null && f.getView() != null ? f.getView() : a.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty texts are appended one per line, in depth-first layout order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void run() throws Exception {
        // The mode comes from the obtenix.mode system property, defaulting to the phone mode.
        String mode = System.getProperty("obtenix.mode", "obtenix.phone");
        MainActivity a = start(mode);
        System.out.println("Mode: " + mode);
        System.out.println("Page: " + currentPage());
        System.out.println(screenText(a));
    }
}
