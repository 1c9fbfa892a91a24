/*
 * Robolectric shadow for AMap that logs each MarkerOptions passed to addMarker into a static list
 * and empties the list on clear, while forwarding both calls to the real AMap code through the
 * Direct reflector.
 */
package com.norvario.bld;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Test shadow: records the markers the app adds to the real map, which cannot draw them here. */
@Implements(AMap.class)
public class MarkerLog {
    /**
     * Static and shared by every test that installs the shadow, so a test must clear it before the
     * activity it inspects starts adding markers.
     */
    static final List<MarkerOptions> markers = new ArrayList<>();
    @RealObject
    private AMap real;

    @Implementation
    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return reflector(Real.class, real).addMarker(options);
    }

    @Implementation
    public void clear() {
        markers.clear();
        reflector(Real.class, real).clear();
    }

    @ForType(AMap.class)
    interface Real {
        @Direct
        Marker addMarker(MarkerOptions options);

        @Direct
        void clear();
    }
}
