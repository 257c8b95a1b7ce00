/*
 * Shortcuts for the message tests. loginPhone and loginDevice start the host in either mode and
 * wait for a logged-in user. tap, open and back change pages after a pause that clears
 * FragmentSwitcher's 500 ms throttle, and record, pickedImage and jpeg supply audio and a gallery
 * pick. Peer is a separate MQTT client on the local broker that plays the other side and keeps
 * every message on its topic for find.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helpers for the message jobs: log in the way a person does, and a peer on the broker. */
final class MessageKit {
    private MessageKit() {
    }

    /** Phone mode: past the first-use page to LoginFragment, types tel and password, taps log in. */
    static void loginPhone(String tel, String pwd) throws Exception {
        // Mode 0 is MODE_PRIVATE; the flag is committed before the start so the first-use page is
        // skipped.
        RuntimeEnvironment.getApplication().getSharedPreferences("renbenix_plugin", 0).edit()
                .putBoolean("first_start", false).commit();
        ExampleHost.start("obtenix.phone");
        if (!ExampleHost.waitFor(() -> LoginFragment.class.getName().equals(ExampleHost.currentPage()), 5000)) {
            throw new AssertionError("no login page: " + ExampleHost.currentPage());
        }
        View v = page().getView();
        ((EditText) v.findViewById(R.id.et_login_tel)).setText(tel);
        ((EditText) v.findViewById(R.id.et_login_passwd)).setText(pwd);
        v.findViewById(R.id.tv_login_confirm).performClick();
        // Both must hold within 8 s: the host has a current user and the main contacts page is on
        // top.
        if (!ExampleHost.waitFor(() -> HostInterfaceManager.getHostApplicationItf().get_me() != null
                && ContactMainFragment.class.getName().equals(ExampleHost.currentPage()), 8000)) {
            throw new AssertionError("not logged in: " + ExampleHost.currentPage());
        }
    }

    /**
     * Device mode: the device registers and logs in with its identity and password the way the
     * button box's serial starts it (SubContactFragment.fastRegister, as BluetoothMsgHandler calls it).
     * Returns the device's uid.
     */
    static long loginDevice(String identity, String pwd) throws Exception {
        ExampleHost.start("obtenix.device");
        PreferenceUtil.getInstance().setIdentity(identity);
        PreferenceUtil.getInstance().setPassword(pwd);
        ((SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName())).fastRegister();
        if (!ExampleHost.waitFor(() -> HostInterfaceManager.getHostApplicationItf().get_me() != null, 8000)) {
            throw new AssertionError("device not logged in");
        }
        return HostInterfaceManager.getHostApplicationItf().get_me().getId();
    }

    /** Holds the record button down for a little over a second; the "microphone" captures audio. */
    static void record(com.renbenix.plugin.substitute.view.RecordButton button, byte[] audio) throws Exception {
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(1300);
        // savePath is read only after the press, and the audio is written into that file before
        // the release, so the release finds a file holding these bytes.
        String path = org.robolectric.util.ReflectionHelpers.getField(button, "savePath");
        java.nio.file.Files.write(new java.io.File(path).toPath(), audio);
        // The up event's time is 1300 ms after the down event's, matching the wait.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1300, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * The gallery's answer to a pick: a media content uri whose _data column is a JPEG file written
     * here; returns the result Intent the gallery hands back.
     */
    static android.content.Intent pickedImage(byte[] jpeg) throws Exception {
        // A fixed name in the cache directory, so each call overwrites the previous picture.
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        java.nio.file.Files.write(f.toPath(), jpeg);
        final String path = f.getAbsolutePath();
        // Every query to the media authority returns one row whose _data column is this file's
        // absolute path, whatever the uri or projection.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new android.content.ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"_data"});
                c.addRow(new Object[]{path});
                return c;
            }
            @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
            @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
            @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
            @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
        });
        return new android.content.Intent().setData(android.net.Uri.parse("content://media/external/images/media/7"));
    }

    /** A real JPEG of w x h pixels. */
    static byte[] jpeg(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // setRGB at (1, 1) needs an image of at least 2 x 2 pixels; smaller sizes throw
        // ArrayIndexOutOfBoundsException.
        img.setRGB(1, 1, 0xff0000);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Taps the view with this id on the current page as a person would: FragmentSwitcher drops a page
     * switch within 500 ms of the previous one, so it waits that long first.
     */
    static void tap(int id) throws Exception {
        // 600 ms of real time exceeds the 500 ms throttle. Idling before the tap also runs work
        // still queued from the previous step.
        Thread.sleep(600);
        ExampleHost.idle();
        page().getView().findViewById(id).performClick();
        ExampleHost.idle();
    }

    /** Opens a page the way the program's menus do (FragmentSwitcher.chgFragment), after the same pause. */
    static void open(Class<?> page) throws Exception {
        Thread.sleep(600);
        FragmentSwitcher.getInstance().chgFragment(page.getName());
        ExampleHost.idle();
    }

    /** The back key's page switch, after the same pause. */
    static void back() throws Exception {
        Thread.sleep(600);
        FragmentSwitcher.getInstance().chgFragment("back");
        ExampleHost.idle();
    }

    static Fragment page() {
        return FragmentSwitcher.getInstance().getFragmentByTag(ExampleHost.currentPage());
    }

    /** A peer's MQTT client on the broker, keeping what arrives on its topic. */
    static final class Peer implements MqttCallback {
        final MqttClient client;
        /**
         * Copy-on-write because messageArrived adds from the MQTT client's thread while tests read
         * from their own.
         */
        final List<String> received = new CopyOnWriteArrayList<String>();

        Peer(String topic) throws Exception {
            // System.nanoTime in the client id keeps two peers in one run from sharing an id;
            // memory persistence keeps nothing on disk.
            client = new MqttClient("tcp://127.0.0.1:1883", "peer" + System.nanoTime(), new MemoryPersistence());
            // The callback is set before connecting and subscribing, so a message arriving right
            // after the subscription is not lost.
            client.setCallback(this);
            client.connect();
            client.subscribe(topic, 1);
        }

        void send(String topic, String json) throws Exception {
            // Published with QoS 1 and not retained, so only clients already subscribed receive
            // it.
            client.publish(topic, json.getBytes("UTF-8"), 1, false);
        }

        /** The first received message containing all of the parts, or null. */
        String find(String... parts) {
            for (String m : received) {
                boolean all = true;
                for (String p : parts) {
                    // Each part is a plain substring test; with no parts at all, the first
                    // received message is returned.
                    all &= m.contains(p);
                }
                if (all) {
                    return m;
                }
            }
            return null;
        }

        void close() {
            try {
                client.disconnect();
                client.close();
            } catch (Exception e) {
                // already gone
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            received.add(new String(message.getPayload()));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
