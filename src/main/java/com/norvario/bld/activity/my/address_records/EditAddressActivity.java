/*
 * Edits or creates one address-book entry. startActivity passes an existing entry as Gson JSON,
 * and onCreate decodes it to fill the form and to list the entry's place first, then starts one
 * location fix through the shared PlaceList. save checks the fields with
 * LocationInformationActivity.missing, posts the entry to addAddress and finishes on success.
 * onDestroy stops locating and cancels the post.
 */
package com.norvario.bld.activity.my.address_records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.home_page.LocationInformationActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.AddressModel;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.ListOften;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/**
 * Adds an address-book entry, or edits the one passed in. The place is picked from the entry's
 * own place and the device's location. Returns RESULT_OK once saved.
 */
public class EditAddressActivity extends BaseActivity implements DpOrSpConstant {
    private EditText et_name, et_mobile, et_detail;
    private CheckBox cb_default;
    private LocationInformationActivity.PlaceList placeList;
    /**
     * Null for a new entry; when set, its addressId is sent with the save.
     */
    private ListOften.OftenAddress oftenAddress;
    private Call addAddressCall;

    /**
     * A null address opens an empty form for a new entry. Request code 10086.
     */
    public static void startActivity(Activity activity, ListOften.OftenAddress address) {
        if (Utils.isDestroyed(activity)) return;
        Intent intent = new Intent(activity, EditAddressActivity.class);
        // The entry travels as a JSON string, and onCreate reads it back with Gson into the same
        // class.
        if (address != null) intent.putExtra("address", new Gson().toJson(address));
        activity.startActivityForResult(intent, 10086);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        String json = getIntent().getStringExtra("address");
        oftenAddress = json == null ? null : new Gson().fromJson(json, ListOften.OftenAddress.class);
        findCommonToolbar(oftenAddress == null ? "新增地址" : "编辑地址").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        et_name = Utils.getTextView(this, R.id.et_name, _28);
        et_mobile = Utils.getTextView(this, R.id.et_mobile, _28);
        et_detail = Utils.getTextView(this, R.id.et_detail, _28);
        cb_default = Utils.getTextView(this, R.id.cb_default, _28);
        AddressModel entryPlace = null;
        if (oftenAddress != null) {
            et_name.setText(oftenAddress.name);
            et_mobile.setText(oftenAddress.mobile);
            et_detail.setText(oftenAddress.detail);
            // isDefault 1 marks the default entry; save writes back 1 or 2.
            cb_default.setChecked(oftenAddress.isDefault == 1);
            // An entry without an address lists no place of its own, so the user has to pick the
            // fix before saving.
            if (oftenAddress.address != null) {
                // fromOften also sets name, mobile and detail on this place, but tapping it here
                // only selects it and the fields are not refilled.
                entryPlace = LocationInformationActivity.fromOften(oftenAddress);
            }
        }
        ListView lv_address = findView(R.id.lv_address);
        placeList = new LocationInformationActivity.PlaceList(lv_address, entryPlace);
        lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                placeList.select(position);
            }
        });
        placeList.locate(this);

        Utils.getTextView(this, R.id.btn_confirm, _32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onDestroy() {
        placeList.destroy();
        HttpUtil.destoryCall(addAddressCall);
        super.onDestroy();
    }

    private void save() {
        String name = et_name.getText().toString().trim();
        String mobile = et_mobile.getText().toString().trim();
        AddressModel place = placeList.getSelected();
        // These are the same checks as the order screen: name, then a valid phone, then a place.
        String missing = LocationInformationActivity.missing(name, mobile, place);
        if (missing != null) {
            showToast(missing);
            return;
        }
        Map<String, String> map = new ArrayMap<>();
        // Only an existing entry sends addressId; a new one leaves it out.
        if (oftenAddress != null) map.put("addressId", String.valueOf(oftenAddress.addressId));
        map.put("name", name);
        map.put("mobile", mobile);
        // A place whose coordinates did not parse in fromOften sends -1.0 for both.
        map.put("longitude", String.valueOf(place.longitude));
        map.put("latitude", String.valueOf(place.latitude));
        map.put("detail", et_detail.getText().toString().trim());
        // As the order screen saves it: the POI name follows the address.
        map.put("address", TextUtils.isEmpty(place.poiName) ? place.address : place.address + place.poiName);
        map.put("province", place.province);
        map.put("city", place.city);
        map.put("district", place.district);
        // A non-default entry is sent as 2, not 0.
        map.put("isDefault", cb_default.isChecked() ? "1" : "2");
        // A tap while a save is still running cancels the earlier post before sending again.
        HttpUtil.cancelCall(addAddressCall);
        addAddressCall = HttpUtil.sendPost(UrlConstant.addAddress, map, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel data) {
                if (destroyed()) return;
                showToast("保存成功");
                // RESULT_OK carries no data; the saved entry is not returned to the caller.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (destroyed()) return;
                showToast(message);
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                YLog.e("addAddress", code + ":" + message);
                if (destroyed()) return;
                showToast("网络异常");
            }
        });
    }
}
