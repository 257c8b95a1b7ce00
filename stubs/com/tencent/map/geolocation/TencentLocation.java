/*
 * A stand-in for the Tencent location SDK (com.tencent.map.geolocation, a vendor jar no registry serves):
 * a location fix as the SDK hands it to listeners. The stand-in manager fills it from Android's
 * LocationManager.
 */
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;
    int ERROR_NETWORK = 1;
    int ERROR_BAD_JSON = 2;
    int ERROR_WGS84 = 4;
    int ERROR_UNKNOWN = 404;

    String GPS_PROVIDER = "gps";
    String NETWORK_PROVIDER = "network";

    double getLatitude();
    double getLongitude();
    double getAltitude();
    float getAccuracy();
    String getProvider();
    String getCity();
    String getCityCode();
    String getAddress();
    long getTime();
}
