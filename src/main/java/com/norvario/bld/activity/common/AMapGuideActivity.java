/*
 * Screen that shows a driving route for an order on an AMap map view. The static launcher copies
 * the order's deliverer and sender/receiver fields into intent extras. onCreate then requests the
 * deliverer's current location and calls search() whether that request succeeds, fails or errors.
 * search() turns the extras and the location into a start, an end and an optional waypoint,
 * records the marker icons and titles to use, and starts an asynchronous drive query.
 * onDriveRouteSearched draws the first returned path with a DrivingRouteOverlay whose overrides
 * read those recorded fields.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.norvario.bld.R;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.DeliverLocation;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.model.lbs.DrivingRouteOverlay;
import com.norvario.bld.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class AMapGuideActivity extends BaseActivity implements RouteSearch.OnRouteSearchListener {
    private DeliverLocation mDeliverLocation;

    private MapView mMapView;

    /**
     * The coordinate extras are later read with getStringExtra, so they only count if the order
     * fields are Strings; otherwise they read as null and become missing points. deliverUserId is
     * read with getIntExtra and defaults to 0 if it was not stored as an int.
     */
    public static void startActivity(Activity activity, Order order) {
        Intent intent = new Intent(activity, AMapGuideActivity.class);
        intent.putExtra("deliverUserId", order.deliverUserId);
        intent.putExtra("deliverUserName", order.deliverUserName);
        intent.putExtra("senderLatitude", order.senderLatitude);
        intent.putExtra("senderLongitude", order.senderLongitude);
        intent.putExtra("senderAddress", order.senderAddress);
        intent.putExtra("receiverLatitude", order.receiverLatitude);
        intent.putExtra("receiverLongitude", order.receiverLongitude);
        intent.putExtra("receiverAddress", order.receiverAddress);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_guid);

        Toolbar toolbar = findCommonToolbar("查看路线");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mMapView = findView(R.id.map);
        // MapView needs the lifecycle calls forwarded; the matching onResume, onPause,
        // onSaveInstanceState and onDestroy forwards are below.
        mMapView.onCreate(savedInstanceState);

        Map<String, String> params = new ArrayMap<>(2);
        params.put("deliverId", String.valueOf(getIntent().getIntExtra("deliverUserId", 0)));
        // The call is kept so that onDestroy can hand it to HttpUtil.destoryCall.
        getDeliverLocationCall = HttpUtil.sendPost(UrlConstant.getDeliverLocation, params, new HTTPCallback<BaseModel<DeliverLocation>>() {
            @Override
            protected void onSuccess(BaseModel<DeliverLocation> result) {
                // The response can arrive after the screen is gone; the check stops search() and
                // toasts from running on a destroyed activity.
                if (destroyed()) {
                    return;
                }
                mDeliverLocation = result.object;
                search();
            }

            @Override
            protected void onFailure(int code, @NonNull String error) {
                if (destroyed()) {
                    return;
                }
                showToast(error);
                // On failure the route is still planned, just without the deliverer's position, so
                // mDeliverLocation stays null.
                search();
            }

            @Override
            protected void onError(int code, @NonNull String error) {
                // Logged before the destroyed check, so errors are recorded even after the screen
                // has closed.
                YLog.e("getDeliverLocation", code + ":" + error);
                if (destroyed()) {
                    return;
                }
                showToast("网络异常");
                search();
            }
        });
    }

    private Call getDeliverLocationCall;

    /**
     * Icon resource ids and marker titles chosen by search() and read by the overlay overrides; an
     * id of 0 means the overlay's default icon is used.
     */
    private int amap_start;
    private String title_start;
    /**
     * Stays null unless the deliverer, sender and receiver positions are all known; the sender
     * then becomes the single waypoint.
     */
    private List<LatLonPoint> through = null;
    private int amap_through;
    private String title_through;
    private int amap_end;
    private String title_end;

    /**
     * The deliverer position is the start when it is known. With both order points known the route
     * is deliverer → sender (waypoint) → receiver. If only one order point is known, the route
     * goes from the deliverer to that point. Without a deliverer position, both order points are
     * required and the route runs sender → receiver.
     */
    private void search() {
        Intent intent = getIntent();
        LatLonPoint start = toLatLng(toDouble(intent.getStringExtra("senderLatitude")), toDouble(intent.getStringExtra("senderLongitude")));
        LatLonPoint end = toLatLng(toDouble(intent.getStringExtra("receiverLatitude")), toDouble(intent.getStringExtra("receiverLongitude")));
        // If both order points are missing, planning stops here even when the deliverer position
        // is known.
        if (start == null && end == null) {
            showToast("位置信息缺失，无法规划路线");
            return;
        }

        LatLonPoint now = mDeliverLocation == null ? null : toLatLng(toDouble(mDeliverLocation.latitude), toDouble(mDeliverLocation.longitude));
        RouteSearch.FromAndTo fromAndTo;
        if (now == null) {
            if (start == null || end == null) {
                showToast("位置信息缺失，无法规划路线");
                return;
            }

            // This only informs the user; planning continues from sender to receiver.
            showToast("获取小搬位置失败");
            fromAndTo = new RouteSearch.FromAndTo(start, end);
            //start
            amap_start = R.mipmap.icon_sender_1;
            title_start = intent.getStringExtra("senderAddress");
            //end
            amap_end = R.mipmap.icon_addressee_1;
            title_end = intent.getStringExtra("receiverAddress");
        } else {
            //start
            amap_start = R.mipmap.bg_sdy;
            title_start = mDeliverLocation.address;
            if (start == null) {
                //end
                fromAndTo = new RouteSearch.FromAndTo(now, end);
                amap_end = R.mipmap.icon_addressee_1;
                title_end = intent.getStringExtra("receiverAddress");
            } else if (end == null) {
                fromAndTo = new RouteSearch.FromAndTo(now, start);
                //end
                amap_end = R.mipmap.icon_sender_1;
                title_end = intent.getStringExtra("senderAddress");
            } else {
                fromAndTo = new RouteSearch.FromAndTo(now, end);
                //through
                through = new ArrayList<>();
                through.add(start);
                amap_through = R.mipmap.icon_sender_1;
                title_through = intent.getStringExtra("senderAddress");
                //end
                amap_end = R.mipmap.icon_addressee_1;
                title_end = intent.getStringExtra("receiverAddress");
            }
        }

        // through is passed as the pass-by point list and is null when there is no waypoint.
        RouteSearch.DriveRouteQuery drivePlanQuery = new RouteSearch.DriveRouteQuery(fromAndTo, 2, through, null, "");
        RouteSearch routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        // The result comes back through onDriveRouteSearched, since this activity is the listener.
        routeSearch.calculateDriveRouteAsyn(drivePlanQuery);
    }

    private LatLonPoint toLatLng(double latitude, double longitude) {
        return latitude > 0 && longitude > 0 ? new LatLonPoint(latitude, longitude) : null;
    }

    /**
     * Null or unparsable text, including the NullPointerException that null input causes, maps to
     * -1, which toLatLng then rejects.
     */
    public double toDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected void onDestroy() {
        // Called before teardown; callbacks that still arrive are filtered out by their
        // destroyed() checks.
        HttpUtil.destoryCall(getDeliverLocationCall);
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        // The search is asynchronous and may finish after the activity is destroyed.
        if (destroyed()) return;
        // Only a non-null result with code 1000 is drawn; any other code is shown in the failure
        // toast.
        if (result != null && errorCode == 1000) {
            List<DrivePath> paths = result.getPaths();
            if (paths == null || paths.isEmpty()) {
                showToast("抱歉，没有查询到合适路线");
                return;
            }
            // Only the first path is drawn, even if several are returned.
            DrivePath drivePath = paths.get(0);
            DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
                    mMapView.getMap(), drivePath, result.getStartPos(),
                    result.getTargetPos(), through) {
                @Override
                protected BitmapDescriptor getStartBitmapDescriptor() {
                    // amap_start is always set by search() before a query is sent, so the fallback
                    // covers a resource that cannot be decoded.
                    if (amap_start > 0) {
                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(amap_start);
                        if (descriptor != null) {
                            return descriptor;
                        }
                    }
                    return super.getStartBitmapDescriptor();
                }

                @Override
                protected BitmapDescriptor getEndBitmapDescriptor() {
                    if (amap_end > 0) {
                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(amap_end);
                        if (descriptor != null) {
                            return descriptor;
                        }
                    }
                    return super.getEndBitmapDescriptor();
                }

                @Override
                protected BitmapDescriptor getThroughPointBitDes() {
                    // amap_through stays 0 when there is no waypoint; the fallback here uses this
                    // app's own amap_through resource rather than the overlay default.
                    if (amap_through > 0) {
                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(amap_through);
                        if (descriptor != null) {
                            return descriptor;
                        }
                    }
                    return BitmapDescriptorFactory.fromResource(R.mipmap.amap_through);
                }

                @Override
                protected String getStartAndEndMarkerTitle(boolean isStartMarker) {
                    if (isStartMarker) {
                        // Titles come from getStringExtra and may be null, in which case the
                        // overlay's default title is used.
                        if (title_start != null) {
                            return title_start;
                        }
                    } else {
                        if (title_end != null) {
                            return title_end;
                        }
                    }
                    return super.getStartAndEndMarkerTitle(isStartMarker);
                }

                @Override
                protected String getThroughPointTitle() {
                    if (title_through != null) {
                        return title_through;
                    }
                    return super.getThroughPointTitle();
                }
            };
            // Waypoint icons are shown only when search() built a non-empty waypoint list.
            drivingRouteOverlay.setThroughPointIconVisibility(through != null && through.size() > 0);
            // Step node icons are drawn only for paths with fewer than 500 steps.
            drivingRouteOverlay.setNodeIconVisibility(drivePath.getSteps().size() < 500);
            drivingRouteOverlay.addToMap();
            drivingRouteOverlay.zoomToSpan();
            drivingRouteOverlay.setInfoWindowEnable(false);
        } else {
            showToast("路线规划失败：" + errorCode);
        }
    }

    /**
     * These are left empty because search() only issues drive queries.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {
    }
}
