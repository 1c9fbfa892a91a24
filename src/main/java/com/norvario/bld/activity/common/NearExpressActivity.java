/*
 * Shows couriers near the user on an AMap map. onCreate wires the map's lifecycle and a camera
 * listener. location() then takes a single fix, centres the map at zoom 16 and calls search. After
 * that, every time the camera stops moving, search posts the new centre's coordinates and redraws
 * one marker per courier. A new search cancels the call held in getNearExpressCall, so only the
 * latest lookup can draw. The MapView needs onCreate, onResume, onPause, onSaveInstanceState and
 * onDestroy from the activity, and the overrides below forward each of them.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ProgressBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.norvario.bld.R;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.NearExpress;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/**
 * 附近小搬
 */
public class NearExpressActivity extends BaseActivity {

    private MapView mMapView;

    /**
     * Holds the latest courier lookup so that a newer search or onDestroy can cancel it.
     */
    private Call getNearExpressCall;
    /**
     * Marker icon. It is decoded from resources on the first non-empty result and reused for every
     * later marker.
     */
    private BitmapDescriptor bg_sdy;
    private ProgressBar progress_bar;

    public static void startActivity(Activity context) {
        context.startActivity(new Intent(context, NearExpressActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_express);
        progress_bar = findView(R.id.progress_bar);
        findCommonToolbar("附近小搬").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mMapView = findView(R.id.map);
        // The map view must get the saved state before getMap is used below.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMap().setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition position) {
                // Searches around the new map centre whenever a pan or zoom settles.
                search(position.target);
            }
        });
        location();
    }

    /**
     * Set in location() and nulled once a fix succeeds or the activity is destroyed. The null
     * value tells the listener that the client is already released.
     */
    private AMapLocationClient mLocationClient;

    private void location() {
        mLocationClient = new AMapLocationClient(getApplicationContext());

        AMapLocationClientOption option = new AMapLocationClientOption();
        // Asks for one fix only, preferring the latest one; later positions come from camera
        // changes, not from the location client.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);

        mLocationClient.setLocationOption(option);
        mLocationClient.setLocationListener(new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Ignores any callback that arrives after the client has been released.
                if (mLocationClient == null) return;

                // A non-zero error code leaves the map where it is and keeps the client, which
                // onDestroy then releases.
                if (aMapLocation.getErrorCode() == 0) {
                    LatLng latlon = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    AMap map = mMapView.getMap();
                    map.moveCamera(CameraUpdateFactory.newLatLng(latlon));
                    // Centres first and then zooms to level 16; both are plain camera moves.
                    map.moveCamera(CameraUpdateFactory.zoomTo(16));

                    search(latlon);
                    // The client is torn down right after the first good fix, so the location is
                    // taken once per opening of the screen.
                    mLocationClient.stopLocation();
                    mLocationClient.onDestroy();
                    mLocationClient = null;
                }
            }
        });
        mLocationClient.startLocation();
    }

    private void search(LatLng latlon) {
        // The request body holds just the centre's latitude and longitude as decimal strings.
        Map<String, String> map = new ArrayMap<>(3);
        map.put("lat", String.valueOf(latlon.latitude));
        map.put("lon", String.valueOf(latlon.longitude));

        if (progress_bar.getVisibility() != View.VISIBLE) {
            progress_bar.setVisibility(View.VISIBLE);
        }
        // Cancelling first means a result for an older camera position cannot overwrite a newer
        // one.
        HttpUtil.cancelCall(getNearExpressCall);
        getNearExpressCall = HttpUtil.sendPost(UrlConstant.getNearExpress, map, new HTTPCallback<BaseModel<NearExpress>>() {
            @Override
            protected void onSuccess(BaseModel<NearExpress> model) {
                // Callbacks may land after the activity is gone; touching views is skipped then.
                if (destroyed()) return;
                progress_bar.setVisibility(View.GONE);
                // Old markers are cleared before the body is checked, so an empty answer leaves a
                // blank map and a toast.
                mMapView.getMap().clear();
                if (model == null || model.object == null || model.object.contents == null) {
                    showToast("附近没有小搬");
                    return;
                }

                if (bg_sdy == null) {
                    bg_sdy = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_sdy));
                }
                AMap map = mMapView.getMap();
                for (NearExpress.Courier courier : model.object.contents) {
                    if (courier.location != null && courier.location.length == 2) {
                        // The location array is read as [longitude, latitude], so index 1 becomes
                        // the latitude. Entries without exactly two values are skipped.
                        LatLng express = new LatLng(courier.location[1], courier.location[0]);
                        map.addMarker(new MarkerOptions()
                                .position(express)
                                .title(courier.address)
                                .icon(bg_sdy));
                    }
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) return;
                showToast(msg);
                progress_bar.setVisibility(View.GONE);
            }

            @Override
            protected void onError(int code, @NonNull String msg) {
                // Logged before the destroyed check, so transport errors are recorded even after
                // the screen has closed.
                YLog.e("getNearExpress", code + ":" + msg);
                if (destroyed()) return;
                showToast("网络异常");
                progress_bar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the pending lookup before the location client and views are torn down.
        HttpUtil.destoryCall(getNearExpressCall);

        if (mLocationClient != null) {
            mLocationClient.stopLocation();

            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        super.onDestroy();
        // The map view is destroyed last, after the base activity's teardown.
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
}
