/*
 * A stand-in for the Tencent location SDK's listener interface (vendor jar, no registry serves it).
 */
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
