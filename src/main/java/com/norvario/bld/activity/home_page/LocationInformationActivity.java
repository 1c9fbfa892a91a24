/*
 * Collects a contact name, phone and place for one side of an order and hands them back to the
 * calling fragment. onCreate fills the form from the current extra, then builds a PlaceList of
 * three sources (that current place, one location fix and the first address-book page) and starts
 * the fix and the listOften post together. Either result may arrive first, because PlaceList
 * rebuilds all rows from the three sources each time. confirm checks the fields with missing and
 * copies the selected place into a new PlaceOrderModel; only for the sender does it wait on
 * getBaseWeight before finishWith returns the model. onDestroy stops locating and cancels both
 * calls, and each HTTP callback that touches the screen first checks destroyed().
 */
package com.norvario.bld.activity.home_page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.adapter.AddressAdapter;
import com.norvario.bld.fragment.home_page.HomePageFragment;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.AddressModel;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.ListOften;
import com.norvario.bld.model.bean.PlaceOrderModel;
import com.norvario.bld.utils.RegUtils;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Sender or receiver details: name, phone, a place picked from the list (the current choice, the
 * device's location and the address book) and a detail address. Returns a PlaceOrderModel under
 * HomePageFragment.RESULT_KEY; for the sender it first fetches the base weight of the place's
 * district.
 */
public class LocationInformationActivity extends BaseActivity implements DpOrSpConstant {
    private EditText et_name, et_tel, et_detail;
    private PlaceList placeList;
    /**
     * Read once from the extra; it picks the toolbar title and decides whether confirm waits for
     * the base weight.
     */
    private boolean isSender;
    /**
     * Both calls are kept so onDestroy can cancel whichever is still in flight.
     */
    private Call listOftenCall, getBaseWeightCall;

    /**
     * Request code 0 for the sender, 1 for the receiver. The other party's coordinates are not
     * needed by this picker.
     */
    public static void startActivity(Fragment fragment, boolean isSender, PlaceOrderModel current, double otherLat, double otherLng) {
        FragmentActivity activity = fragment.getActivity();
        if (Utils.isDestroyed(activity)) return;
        Intent intent = new Intent(activity, LocationInformationActivity.class);
        intent.putExtra("isSender", isSender);
        // current may be null; onCreate then starts with empty fields and no first place.
        intent.putExtra("current", current);
        fragment.startActivityForResult(intent, isSender ? 0 : 1);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_information);
        // A missing extra counts as the receiver.
        isSender = getIntent().getBooleanExtra("isSender", false);
        findCommonToolbar(isSender ? "发件人信息" : "收件人信息").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        et_name = Utils.getTextView(this, R.id.et_name, _28);
        et_tel = Utils.getTextView(this, R.id.et_tel, _28);
        et_detail = Utils.getTextView(this, R.id.et_detail, _28);

        // The current choice, if it has a place, is listed first and selected.
        PlaceOrderModel current = getIntent().getParcelableExtra("current");
        AddressModel currentPlace = null;
        if (current != null) {
            et_name.setText(current.name);
            et_tel.setText(current.tel);
            et_detail.setText(current.detailAddress);
            // A current choice without an address lists no place, so nothing is preselected and
            // confirm asks for a place.
            if (current.address != null) {
                // Name, phone and detail are left off this place, so tapping it again does not
                // overwrite what the user has typed.
                currentPlace = new AddressModel();
                currentPlace.poiName = current.poiName;
                currentPlace.address = current.address;
                currentPlace.latitude = current.latitude;
                currentPlace.longitude = current.longitude;
                currentPlace.province = current.province;
                currentPlace.city = current.city;
                currentPlace.district = current.district;
            }
        }
        final ListView lv_address = findView(R.id.lv_address);
        placeList = new PlaceList(lv_address, currentPlace);
        lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the merged rows from PlaceList.show; with a current place and a
                // fix, position 2 is the first address-book entry.
                AddressModel place = placeList.select(position);
                // An address-book entry also brings its contact and detail.
                if (place.name != null) et_name.setText(place.name);
                if (place.mobile != null) et_tel.setText(place.mobile);
                if (place.detail != null) et_detail.setText(place.detail);
            }
        });
        placeList.locate(this);
        loadAddressBook();

        Utils.getTextView(this, R.id.btn_confirm, _32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the location client here keeps its listener from calling show after the screen
        // is gone.
        placeList.destroy();
        HttpUtil.destoryCall(listOftenCall);
        HttpUtil.destoryCall(getBaseWeightCall);
        super.onDestroy();
    }

    private void loadAddressBook() {
        // Only the first page of 20 entries is fetched; later entries never appear in the list.
        Map<String, String> map = new ArrayMap<>(2);
        map.put("pageNo", "1");
        map.put("pageSize", "20");
        listOftenCall = HttpUtil.sendPost(UrlConstant.listOften, map, new HTTPCallback<ListOften>() {
            @Override
            protected void onSuccess(ListOften data) {
                // A null object means no entries, and the list keeps its current rows.
                if (destroyed() || data.object == null) return;
                List<AddressModel> places = new ArrayList<>();
                for (ListOften.OftenAddress often : data.object) {
                    places.add(fromOften(often));
                }
                // setMore replaces the earlier entries rather than appending, so loading again
                // would not duplicate rows.
                placeList.setMore(places);
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (destroyed()) return;
                showToast(message);
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                // Errors are only logged; the picker still offers the current place and the fix.
                YLog.e("listOften", code + ":" + message);
            }
        });
    }

    private void confirm() {
        // Only name and phone are checked; the detail address may be left empty.
        String name = et_name.getText().toString().trim();
        String tel = et_tel.getText().toString().trim();
        AddressModel place = placeList.getSelected();
        // The checks run name, then phone, then place, so only the first gap found is shown.
        String missing = missing(name, tel, place);
        if (missing != null) {
            showToast(missing);
            return;
        }
        final PlaceOrderModel model = new PlaceOrderModel();
        model.name = name;
        model.tel = tel;
        model.address = place.address;
        // An empty POI name is stored as null, so the order carries either a real name or none.
        model.poiName = TextUtils.isEmpty(place.poiName) ? null : place.poiName;
        model.detailAddress = et_detail.getText().toString().trim();
        model.latitude = place.latitude;
        model.longitude = place.longitude;
        model.province = place.province;
        model.city = place.city;
        model.district = place.district;
        // The receiver needs nothing more from the server and returns at once.
        if (!isSender) {
            finishWith(model);
            return;
        }
        // The sender's place decides the base weight the order starts from.
        Map<String, String> params = new ArrayMap<>(3);
        // A place without a province, city or district goes out without that field, because
        // HttpUtil leaves null values out of the form.
        params.put("province", model.province);
        params.put("city", model.city);
        params.put("district", model.district);
        // A second tap cancels the request still running from the first, so an earlier response
        // does not finish the screen with older data.
        HttpUtil.cancelCall(getBaseWeightCall);
        getBaseWeightCall = HttpUtil.sendPost(UrlConstant.getBaseWeight, params, new HTTPCallback<BaseModel<Double>>() {
            @Override
            protected void onSuccess(BaseModel<Double> data) {
                if (destroyed()) return;
                // A null weight becomes 0 instead of throwing when the Double is unboxed.
                model.baseWeight = data.object == null ? 0 : data.object;
                finishWith(model);
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (destroyed()) return;
                // On failure the screen stays open, so the user can confirm again.
                showToast(message);
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                YLog.e("getBaseWeight", code + ":" + message);
                if (destroyed()) return;
                showToast("网络异常");
            }
        });
    }

    /** What the user still has to give for a contact and its place, or null when all is there. */
    public static String missing(String name, String tel, AddressModel place) {
        // Callers pass trimmed text, so a name of only spaces also fails here.
        if (TextUtils.isEmpty(name)) return "请填写姓名";
        // The same RegUtils rule checks the mobile field in EditAddressActivity.
        if (!RegUtils.isPhoneNo(tel)) return "请填写正确的手机号码";
        // The place is checked last, so with both name and place missing the user is told about
        // the name first.
        return place == null ? "请选择地址" : null;
    }

    private void finishWith(PlaceOrderModel model) {
        Intent data = new Intent();
        // The model goes back to the fragment under RESULT_KEY together with RESULT_OK.
        data.putExtra(HomePageFragment.RESULT_KEY, model);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * An address-book entry as a place; coordinates that do not parse become -1.
     */
    public static AddressModel fromOften(ListOften.OftenAddress often) {
        // poiName is not set, so an address-book place has no POI name and confirm stores null for
        // it.
        AddressModel place = new AddressModel();
        place.address = often.address;
        place.detail = often.detail;
        place.name = often.name;
        place.mobile = often.mobile;
        place.province = often.province;
        place.city = often.city;
        place.district = often.district;
        // Both parses share one try, so if the latitude is "31.2" but the longitude is empty, both
        // still end as -1; a null string makes parseDouble throw NullPointerException, which is
        // caught the same way.
        try {
            place.latitude = Double.parseDouble(often.latitude);
            place.longitude = Double.parseDouble(often.longitude);
        } catch (NumberFormatException | NullPointerException e) {
            place.latitude = place.longitude = -1;
        }
        return place;
    }

    /**
     * List of places, the selected one highlighted: a first place (the current one), the device's location once
     * it is found, then more places. Also used by EditAddressActivity.
     */
    public static class PlaceList {
        /**
         * A row is highlighted only when it is the same object as selected; an equal copy is not.
         */
        private final AddressAdapter adapter = new AddressAdapter(DpOrSpConstant._28, DpOrSpConstant._24) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // 选中的地址底色为浅橙
                view.setBackgroundColor(getItem(position) == selected ? Color.parseColor("#FFEBD9") : Color.WHITE);
                return view;
            }
        };
        private final List<AddressModel> more = new ArrayList<>();
        /**
         * first never changes; located and selected may stay null until a fix arrives or a row is
         * tapped.
         */
        private final AddressModel first;
        private AddressModel located, selected;
        private AMapLocationClient locationClient;

        public PlaceList(ListView listView, @Nullable AddressModel first) {
            // The first place starts out selected, so a place that was passed in can be confirmed
            // without a tap.
            this.first = selected = first;
            listView.setAdapter(adapter);
            // show runs here so the first place is listed before any fix or address book arrives.
            show();
        }

        /**
         * Asks for one location fix and lists it.
         */
        public void locate(Context context) {
            // The application context is passed, so the client does not hold this activity's
            // context.
            locationClient = new AMapLocationClient(context.getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            // Once mode asks for a single result, and nothing below requests another.
            option.setOnceLocation(true);
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    // A null location or any non-zero error code leaves the list unchanged, and
                    // nothing retries.
                    if (location == null || location.getErrorCode() != 0) return;
                    AddressModel place = new AddressModel();
                    place.poiName = location.getPoiName();
                    place.address = location.getAddress();
                    place.latitude = location.getLatitude();
                    place.longitude = location.getLongitude();
                    place.province = location.getProvince();
                    place.city = location.getCity();
                    place.district = location.getDistrict();
                    // A fix replaces any earlier one rather than adding a row.
                    located = place;
                    show();
                }
            });
            locationClient.startLocation();
        }

        public void setMore(List<AddressModel> places) {
            more.clear();
            more.addAll(places);
            show();
        }

        public AddressModel select(int position) {
            // The tapped row becomes the selection, and the redraw moves the highlight to it.
            selected = adapter.getItem(position);
            adapter.notifyDataSetChanged();
            return selected;
        }

        @Nullable
        public AddressModel getSelected() {
            return selected;
        }

        public void destroy() {
            // destroy may run without locate, or more than once; the null check and the reset make
            // both do nothing.
            if (locationClient != null) {
                locationClient.stopLocation();
                locationClient.onDestroy();
                locationClient = null;
            }
        }

        private void show() {
            List<AddressModel> places = new ArrayList<>();
            // Rows go first, located, more; with no current place but a fix, the fix is row 0 and
            // address-book entries start at 1.
            if (first != null) places.add(first);
            if (located != null) places.add(located);
            places.addAll(more);
            adapter.setData(places);
        }
    }
}
