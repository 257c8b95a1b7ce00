/*
 * A stand-in for the Tencent location SDK's manager (vendor jar with native code, no registry serves it).
 * It takes fixes from Android's LocationManager (GPS and network providers; under Robolectric the test
 * sets them through ShadowLocationManager), converts them to GCJ-02 when asked (inside China, the usual
 * WGS-84 -> GCJ-02 offset formulas) and hands every listener a fix each interval, or ERROR_NETWORK while
 * no provider has one. City names need the vendor's reverse geocoding and stay empty.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    public static final int COORDINATE_TYPE_WGS84 = 0;
    public static final int COORDINATE_TYPE_GCJ02 = 1;

    private static TencentLocationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int coordinateType = COORDINATE_TYPE_GCJ02;
    private final Map<TencentLocationListener, Runnable> tickers = new HashMap<>();
    private final Map<TencentLocationListener, LocationListener> androidListeners = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (context == null) throw new NullPointerException("context");
        if (instance == null) instance = new TencentLocationManager(context);
        return instance;
    }

    public void setCoordinateType(int type) {
        if (type != COORDINATE_TYPE_WGS84 && type != COORDINATE_TYPE_GCJ02) {
            throw new IllegalArgumentException("unknown coordinate type " + type);
        }
        coordinateType = type;
    }

    public int getCoordinateType() {
        return coordinateType;
    }

    /** 0 when registered, 1 when the device has no location service. */
    public synchronized int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        if (request == null || listener == null) throw new NullPointerException("request or listener");
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return 1;
        removeUpdates(listener);
        // The request level is never read, so every level gives fixes with empty city, city code
        // and address.
        final long interval = Math.max(request.getInterval(), 1000);
        LocationListener al = new LocationListener() {
            // Fixes pushed by Android are dropped; listeners get only what the next tick reads
            // through getLastKnownLocation.
            @Override public void onLocationChanged(Location location) { }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusUpdate(provider, status, "");
            }
            @Override public void onProviderEnabled(String provider) { listener.onStatusUpdate(provider, 1, "enabled"); }
            @Override public void onProviderDisabled(String provider) { listener.onStatusUpdate(provider, 0, "disabled"); }
        };
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (lm.getAllProviders().contains(p)) lm.requestLocationUpdates(p, interval, 0, al, Looper.getMainLooper());
            } catch (RuntimeException ignored) {
                // no permission or no such provider: the last known fix is still polled below
            }
        }
        androidListeners.put(listener, al);
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                Location best = bestFix(lm);
                if (best == null) {
                    // ERROR_NETWORK stands for every cause here, including missing permission or
                    // disabled providers.
                    listener.onLocationChanged(null, TencentLocation.ERROR_NETWORK, "no fix from any provider");
                } else {
                    listener.onLocationChanged(toTencent(best), TencentLocation.ERROR_OK, "OK");
                }
                synchronized (TencentLocationManager.this) {
                    if (tickers.get(listener) == this) handler.postDelayed(this, interval);
                }
            }
        };
        tickers.put(listener, tick);
        handler.post(tick);
        return 0;
    }

    public synchronized void removeUpdates(TencentLocationListener listener) {
        Runnable tick = tickers.remove(listener);
        if (tick != null) handler.removeCallbacks(tick);
        LocationListener al = androidListeners.remove(listener);
        if (al != null) {
            try {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(al);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static Location bestFix(LocationManager lm) {
        Location best = null;
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l;
            try {
                l = lm.getLastKnownLocation(p);
            } catch (RuntimeException e) {
                l = null;
            }
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    private TencentLocation toTencent(Location l) {
        double lat = l.getLatitude(), lng = l.getLongitude();
        if (coordinateType == COORDINATE_TYPE_GCJ02) {
            double[] g = wgs84ToGcj02(lat, lng);
            lat = g[0];
            lng = g[1];
        }
        return new Fix(lat, lng, l.getAltitude(), l.getAccuracy(), l.getProvider(), l.getTime());
    }

    // ---- WGS-84 -> GCJ-02 (the published offset formulas) ----
    private static final double A = 6378245.0, EE = 0.00669342162296594323;

    static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    static double[] wgs84ToGcj02(double lat, double lng) {
        if (outOfChina(lat, lng)) return new double[]{lat, lng};
        double dLat = tLat(lng - 105.0, lat - 35.0), dLng = tLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    private static double tLat(double x, double y) {
        double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return r;
    }

    private static double tLng(double x, double y) {
        double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }

    private static final class Fix implements TencentLocation {
        final double lat, lng, alt;
        final float acc;
        final String provider;
        final long time;

        Fix(double lat, double lng, double alt, float acc, String provider, long time) {
            this.lat = lat; this.lng = lng; this.alt = alt; this.acc = acc; this.provider = provider; this.time = time;
        }

        public double getLatitude() { return lat; }
        public double getLongitude() { return lng; }
        public double getAltitude() { return alt; }
        public float getAccuracy() { return acc; }
        public String getProvider() { return provider; }
        public String getCity() { return ""; }
        public String getCityCode() { return ""; }
        public String getAddress() { return ""; }
        public long getTime() { return time; }
    }
}
