package com.renbenix.plugin.substitute.fragment;

import static com.renbenix.plugin.substitute.fragment.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.ContactRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

/** Uploading the phone's location: the contacts page asks the host for it ("doMyLoc") and sends it to the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationJobTest {

    @After
    public void tearDown() {
        Jobs.stop();
    }

    private static void lastKnown(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private static double num(JsonObject o, String key) {
        return Double.parseDouble(o.get(key).getAsString());
    }

    private static long loggedIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        long uid = AppServer.addUser("13800000001", "pw1", "Li");
        startAtLogin();
        type(R.id.et_login_tel, "13800000001");
        type(R.id.et_login_passwd, "pw1");
        click(R.id.tv_login_confirm);
        return uid;
    }

    /** Logging in on the phone uploads its last known location, shifted into the bd system (about +0.006, +0.0065). */
    @Test
    public void loginUploadsLastKnownLocation() throws Exception {
        lastKnown(39.9000, 116.4000);
        long uid = loggedIn();
        at(ContactMainFragment.class);
        assertTrue("uploaded", ExampleHost.waitFor(() -> ContactRoutes.location(uid) != null, 5000));
        JsonObject up = ContactRoutes.location(uid);
        assertEquals(39.9060, num(up, "latitude_value"), 0.0005);
        assertEquals(116.4065, num(up, "longitude_value"), 0.0005);
    }

    /**
     * The old layout's contacts page asks again each time it shows: a move of about 4.5 m is not uploaded,
     * a further step of about 9 m is, as it ends about 13 m from the uploaded point.
     */
    @Test
    public void moveOfTenMetresOrLessIsNotUploaded() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("renbenix_plugin", Context.MODE_PRIVATE)
                .edit().putString("oldapp", "1").commit();
        lastKnown(39.9000, 116.4000);
        long uid = loggedIn();
        at(ContactFragment.class);
        assertTrue("uploaded", ExampleHost.waitFor(() -> ContactRoutes.location(uid) != null, 5000));
        JsonObject first = ContactRoutes.location(uid);

        lastKnown(39.90004, 116.4000);
        reshowContacts();
        assertTrue("asked again", ExampleHost.waitFor(() -> ShadowLog.getLogsForTag("sub").stream()
                .anyMatch(l -> l.msg.contains("newLat=39.90004;")), 5000));
        ExampleHost.waitFor(() -> false, 1000);
        assertSame("not uploaded", first, ContactRoutes.location(uid));

        lastKnown(39.90012, 116.4000);
        reshowContacts();
        assertTrue("uploaded", ExampleHost.waitFor(() -> ContactRoutes.location(uid) != first, 5000));
        assertEquals(num(first, "latitude_value") + 0.00012, num(ContactRoutes.location(uid), "latitude_value"), 0.00002);
    }

    /** To the settings page and back: the contacts page shows again. */
    private static void reshowContacts() throws InterruptedException {
        click(R.id.civ_master_contact_myphoto);
        at(MasterSettingFragment.class);
        click(R.id.iv_back);
        at(ContactFragment.class);
    }
}
