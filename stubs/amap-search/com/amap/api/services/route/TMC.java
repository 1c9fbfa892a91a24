package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the AMap search SDK's traffic section. The stand-in routing reports none.
 */
public class TMC {

    public List<LatLonPoint> getPolyline() {
        return Collections.emptyList();
    }
}
