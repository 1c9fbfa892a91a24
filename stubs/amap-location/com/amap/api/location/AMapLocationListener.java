package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's fix listener.
 */
public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
