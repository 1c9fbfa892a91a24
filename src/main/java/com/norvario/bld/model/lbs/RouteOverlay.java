/*
 * Draws a route on an AMap as a start marker, an end marker and any polylines handed to
 * addPolyLine, and can move the camera so both ends are in view. Width, colour, icons and titles
 * come from overridable getters, so a subclass changes the look without touching the drawing
 * methods. mAMap, startPoint and endPoint must be set before addStartAndEndMarker or zoomToSpan is
 * called. The markers and every accepted polyline are kept, so removeFromMap can take the whole
 * route off the map in one call.
 */
package com.norvario.bld.model.lbs;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.norvario.bld.R;
import com.norvario.bld.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线图层的基类：起点、终点标记和路线折线。
 */
public class RouteOverlay {
    /**
     * addStartAndEndMarker and addPolyLine use this map without a null check; only zoomToSpan
     * guards against null.
     */
    protected AMap mAMap;
    protected LatLng startPoint;
    protected LatLng endPoint;
    /**
     * Kept for removeFromMap; null before addStartAndEndMarker runs and again after removal.
     */
    protected Marker startMarker;
    protected Marker endMarker;
    /**
     * Holds only the lines the map actually returned, and is emptied by removeFromMap.
     */
    private List<Polyline> allPolyLines = new ArrayList<>();

    /**
     * 路线宽度
     */
    public float getRouteWidth() {
        return 18F;
    }

    /**
     * 路线颜色
     */
    protected int getDriveColor() {
        return Color.parseColor("#3085FF");
    }

    protected BitmapDescriptor getStartBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.icon_sender_1);
    }

    protected BitmapDescriptor getEndBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.icon_addressee_1);
    }

    protected String getStartAndEndMarkerTitle(boolean isStart) {
        return isStart ? "起点" : "终点";
    }

    protected void addStartAndEndMarker() {
        // Both markers take their icon and title from the overridable hooks above.
        startMarker = mAMap.addMarker(new MarkerOptions().position(startPoint)
                .icon(getStartBitmapDescriptor()).title(getStartAndEndMarkerTitle(true)));
        endMarker = mAMap.addMarker(new MarkerOptions().position(endPoint)
                .icon(getEndBitmapDescriptor()).title(getStartAndEndMarkerTitle(false)));
    }

    protected void addPolyLine(PolylineOptions options) {
        if (options == null) return;
        Polyline polyline = mAMap.addPolyline(options);
        // A null result from the map is not stored, so removeFromMap never calls remove on null.
        if (polyline != null) allPolyLines.add(polyline);
    }

    protected LatLngBounds getLatLngBounds() {
        // Only the two ends go into the bounds, so the camera frames the rectangle they span.
        return LatLngBounds.builder().include(startPoint).include(endPoint).build();
    }

    /**
     * 去掉图层上的标记和折线
     */
    public void removeFromMap() {
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
        // Emptying the list afterwards means a second call does nothing and later lines start from
        // a fresh list.
        for (Polyline line : allPolyLines) {
            line.remove();
        }
        allPolyLines.clear();
    }

    /**
     * 移动镜头，使整条路线可见
     */
    public void zoomToSpan() {
        // Quietly does nothing until the map and both ends are known.
        if (mAMap == null || startPoint == null || endPoint == null) return;
        try {
            // Utils.pixel(100F) is the padding in pixels kept between the bounds and the view
            // edges.
            mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBounds(), Utils.pixel(100F)));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 设置途中节点标记是否可见：本图层不画途中节点，无事可做
     */
    public void setNodeIconVisibility(boolean visible) {
    }
}
