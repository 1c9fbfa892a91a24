package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's client options: only the interval and the single-fix flag
 * are used by {@link AMapLocationClient}.
 */
public class AMapLocationClientOption {

    long interval = 2000;
    boolean onceLocation;

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    /** Accepted and ignored: the stand-in always reports the same fix. */
    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        return this;
    }
}
