/*
 * Draws a driving route from a route-search DrivePath onto an AMap map, with start, end and
 * through-point markers. addToMap rebuilds a plain polyline from every step's points, framed by
 * the start and end coordinates, and collects the traffic (TMC) sections on the way; if any exist
 * it draws a second, per-segment coloured polyline instead. Map, start and end points, markers,
 * colour and polyline drawing come from the RouteOverlay base, which this class feeds through the
 * inherited fields. Through-point markers live in a list owned here, so visibility, info-window
 * and removal calls walk that list alongside the base markers.
 */
package com.norvario.bld.model.lbs;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.TMC;
import com.norvario.bld.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 驾车路线的工具类。 该类用路线的结果（{@link DrivePath}）生成 起点（{@link LatLonPoint} ）、
 * 终点（{@link LatLonPoint}） 和路线结果（{@link Marker})。
 * 
 */
public class DrivingRouteOverlay extends RouteOverlay {
	private PolylineOptions mPolylineOptions;
	private PolylineOptions mPolylineOptionscolor;
	/**
	 * Line width for both polylines; addToMap draws nothing when it is zero.
	 */
	private float mWidth = 16.0F;
	private DrivePath drivePath;
	private List<LatLonPoint> throughPointList;
	private List<Marker> throughPointMarkerList = new ArrayList<Marker>();
	/**
	 * Remembered so markers created later by addThroughPointMarker start with the last requested
	 * visibility.
	 */
	private boolean throughPointMarkerVisible = true;

	/**
	 * 通过此构造函数创建驾车路线图层。
	 * 
	 * @param amap
	 *            地图对象。
	 * @param drivePath
	 *            驾车模式查询结果。
	 * @param startPoint
	 *            起点坐标。
	 * @param endPoint
	 *            终点坐标。
	 * @param throughPointList
	 *            途经点坐标集合。
	 */
	protected DrivingRouteOverlay(AMap amap, DrivePath drivePath,
								  LatLonPoint startPoint, LatLonPoint endPoint, List<LatLonPoint> throughPointList) {
		// Start and end must be non-null, because their coordinates are read immediately and kept
		// as LatLng.
		super();
		this.mAMap = amap;
		this.drivePath = drivePath;
		this.startPoint = new LatLng(startPoint.getLatitude(),
				startPoint.getLongitude());
		this.endPoint = new LatLng(endPoint.getLatitude(),
				endPoint.getLongitude());
		this.throughPointList = throughPointList;
	}
	/**
	 * Applies only to markers that already exist; markers added by a later addToMap are not
	 * changed.
	 */
	public void setInfoWindowEnable(boolean enable){
		if(startMarker != null){
			startMarker.setInfoWindowEnable(enable);
		}
		if(endMarker != null){
			endMarker.setInfoWindowEnable(enable);
		}
		for(Marker marker:throughPointMarkerList){
			if(marker != null){
				marker.setInfoWindowEnable(enable);
			}
		}
	}
	@Override
	public float getRouteWidth(){
		return mWidth;
	}

	/**
	 * 添加驾车路线添加到地图上显示。
	 */
	public void addToMap() {
		// Runs before the guards, so each call starts from a fresh plain polyline even if nothing
		// is drawn.
		initPolylineOptions();
		try {

			if (mAMap == null) {
				return;
			}
			if (mWidth == 0 || drivePath == null) {
				return;
			}
			List<TMC> tmCs = new ArrayList<>();
			List<DriveStep> drivePaths = drivePath.getSteps();
			mPolylineOptions.add(startPoint);
			for (DriveStep step : drivePaths) {
				List<LatLonPoint> latlonpoints = step.getPolyline();
				// Traffic sections from all steps are gathered into one list, in step order, for
				// colorWayUpdate.
				tmCs.addAll(step.getTMCs());

				for (LatLonPoint latlonpoint : latlonpoints) {
					mPolylineOptions.add(convertToLatLng(latlonpoint));
				}

			}
			mPolylineOptions.add(endPoint);

			// Existing start and end markers are removed first so that repeated calls don't stack
			// duplicate markers.
			if (startMarker != null) {
				startMarker.remove();
				startMarker = null;
			}
			if (endMarker != null) {
				endMarker.remove();
				endMarker = null;
			}
			addStartAndEndMarker();
			addThroughPointMarker();
			// With traffic data only the coloured polyline is drawn; the plain one built above is
			// used only when no step reports any section.
			if (tmCs.size() > 0) {
				colorWayUpdate(tmCs);
			    showcolorPolyline();
			} else {
				showPolyline();
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	private void initPolylineOptions() {
		mPolylineOptions = null;
		mPolylineOptions = new PolylineOptions();
		mPolylineOptions.color(getDriveColor()).width(getRouteWidth());

	}
	private void showPolyline() {
		addPolyLine(mPolylineOptions);
	}
	private void showcolorPolyline() {
		addPolyLine(mPolylineOptionscolor);
	}

	/**
	 * Builds one colour per segment between consecutive points, so colorList always has one entry
	 * fewer than the points. Example: sections with 3 and 2 points give points start, a0, a1, a2,
	 * b1, end (6) and colours drive, blue, blue, blue, drive (5); start→a0 and b1→end use the
	 * drive colour, the rest #3085FF.
	 */
	private void colorWayUpdate(List<TMC> tmcSection) {
		if (mAMap == null)
			return;
		if (tmcSection != null && tmcSection.size() > 0) {
			mPolylineOptionscolor = null;
			mPolylineOptionscolor = new PolylineOptions();
			mPolylineOptionscolor.width(getRouteWidth());
			List<Integer> colorList = new ArrayList<Integer>();
			// The first point of the first section is added here, before the loop.
			mPolylineOptionscolor.add(startPoint);
			mPolylineOptionscolor
					.add(convertToLatLng(tmcSection.get(0)
							.getPolyline().get(0)));
			colorList.add(getDriveColor());
			for (int i = 0; i < tmcSection.size(); i++) {
				TMC tmc = tmcSection.get(i);

				int color = Color.parseColor("#3085FF");
                List<LatLonPoint> latlonpoints = tmc.getPolyline();

                // Starting at index 1 skips each section's first point; for the first section that
                // point was already added above.
                for (int j = 1; j < latlonpoints.size(); j++) {
                    mPolylineOptionscolor
                            .add(convertToLatLng(latlonpoints.get(j)));
                    colorList.add(color);
                }
            }
            mPolylineOptionscolor.add(endPoint);
            colorList.add(getDriveColor());
            mPolylineOptionscolor.colorValues(colorList);
        }
	}
	/**
	 * 将LatLonPoint转换成LatLng。
	 */
	private LatLng convertToLatLng(LatLonPoint latlonPoint) {
		return new LatLng(latlonPoint.getLatitude(), latlonPoint.getLongitude());
	}

	/**
	 * 得到真实路线中的方位点。途经点、起点、终点。
	 */
    @Override
    protected LatLngBounds getLatLngBounds() {
        LatLngBounds.Builder b = LatLngBounds.builder();
        b.include(new LatLng(startPoint.latitude, startPoint.longitude));
        b.include(new LatLng(endPoint.latitude, endPoint.longitude));
        // With no through points the bounds cover only start and end.
        if (throughPointList == null || throughPointList.size() <= 0)
            return b.build();

        for (int i = 0; i < throughPointList.size(); i++) {
            b.include(new LatLng(throughPointList.get(i).getLatitude(),
                    throughPointList.get(i).getLongitude()));
        }
        return b.build();
    }

	/**
	 * 设置途经点标志物是否可见。
	 * 
	 * @param visible
	 *            true 显示途经点图标。false 不显示途经点图标。
	 */
	public void setThroughPointIconVisibility(boolean visible) {
		try {
			throughPointMarkerVisible = visible;
			if (throughPointMarkerList == null
					|| throughPointMarkerList.size() <= 0) {
				return;
			}
			for (int i = 0; i < throughPointMarkerList.size(); i++) {
				Marker marker = throughPointMarkerList.get(i);
				// Entries come from mAMap.addMarker, so no null check is made here.
				marker.setVisible(visible);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void addThroughPointMarker() {
		if (throughPointList == null || throughPointList.size() <= 0) {
			return;
		}
		// Null entries in the list are skipped and get no marker.
		for (int i = 0; i < throughPointList.size(); i++) {
			LatLonPoint latLonPoint = throughPointList.get(i);
			if (latLonPoint != null) {
				throughPointMarkerList.add(mAMap.addMarker((new MarkerOptions())
						.position(
								new LatLng(latLonPoint.getLatitude(),
										latLonPoint.getLongitude()))
						.visible(throughPointMarkerVisible)
						.icon(getThroughPointBitDes()).title(getThroughPointTitle())));
			}
		}
	}

	/**
	 * 返回用于显示途经点的图标。如果要显示用户自定义的图标，复写此方法。
	 * 
	 * @return 途经点的显示图标。
	 */
	protected BitmapDescriptor getThroughPointBitDes() {
		return BitmapDescriptorFactory
				.fromResource(R.mipmap.amap_through);
	}

	/**
	 * 去掉DriveLineOverlay上的线和标记。
	 */
	@Override
	public void removeFromMap() {
		try {
			// Base markers and lines go first; the through-point list is then emptied so a later
			// addToMap starts with a fresh list.
			super.removeFromMap();
			if (throughPointMarkerList == null
					|| throughPointMarkerList.size() <= 0) {
				return;
			}
			for (int i = 0; i < throughPointMarkerList.size(); i++) {
				Marker marker = throughPointMarkerList.get(i);
				marker.remove();
			}
			throughPointMarkerList.clear();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回用于显示途经点的title，如果复写此方法，可以显示专属定义的途经点title。
	 * 
	 * @return 途经点的title。
	 */
	protected String getThroughPointTitle() {
		return  "途经点";
	}
}
