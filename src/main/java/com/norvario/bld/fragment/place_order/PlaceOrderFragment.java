/*
 * Builds a quick-order form for logged-in users whose user info has bizType 2. The user keeps a
 * default sender, enters the recipient phone and remark, attaches receipt photos, and picks order
 * type and item details in other screens before going on to payment. All form state lives in one
 * RequestData that the sender lookup, activity results and the order button fill in turn. onResume
 * fetches the default address; its success requests the base weight, which then prices the order
 * with tv_total. Pending HTTP calls are kept in fields, so a repeat request cancels the previous
 * one and onDestroyView destroys them, while isDestroy stops late callbacks.
 */
package com.norvario.bld.fragment.place_order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.LoginActivity;
import com.norvario.bld.activity.common.PhotoActivity;
import com.norvario.bld.activity.home_page.PayOrderActivity;
import com.norvario.bld.activity.home_page.SelectItemInfoActivity;
import com.norvario.bld.activity.home_page.SelectOrderTypeActivity;
import com.norvario.bld.activity.my.address_records.AddressRecordsActivity;
import com.norvario.bld.adapter.PhotoAdapter;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.CalPrice;
import com.norvario.bld.model.bean.DefaultAddress;
import com.norvario.bld.model.bean.PlaceOrderModel;
import com.norvario.bld.model.bean.RequestData;
import com.norvario.bld.model.bean.TeamModel;
import com.norvario.bld.model.bean.UserInfoResult;
import com.norvario.bld.utils.BottomDialog;
import com.norvario.bld.utils.CameraUitl;
import com.norvario.bld.utils.MPermission;
import com.norvario.bld.utils.RegUtils;
import com.norvario.bld.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * The fragment is also handed to BottomDialog.createDialog as a click listener, and onClick
 * handles btn_cancel, btn_camera and btn_album, which this fragment's own view setup never
 * registers.
 */
public class PlaceOrderFragment extends Fragment implements View.OnClickListener, DpOrSpConstant {
    private TextView tv_name, tv_vip, tv_tel, tv_address, tv_order_type, tv_item_information, tv_total;
    private EditText et_phone, et_remark;
    private PhotoAdapter adapter;
    private RequestData mRequestData;
    private Toast mToast;
    /**
     * wasAppointTeamSetUserInfo is set once item details come back, after which
     * setDefaultAppointTeam stops overwriting isAppointTeam. isDestroy is true from onDestroyView
     * until the next onViewCreated, and every HTTPCallback handler here returns early while it is
     * set.
     */
    private boolean wasAppointTeamSetUserInfo, isDestroy;
    /**
     * Handles of in-flight requests; each sender cancels the previous call of its kind before
     * storing the new one.
     */
    private Call getDefaultCallback, getBaseWeightCall, getTeamCall;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_place_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset because the fragment can outlive its view; a new RequestData also drops any form
        // state from an earlier view.
        isDestroy = false;
        mRequestData = new RequestData();
        Utils.getTextView(view, R.id.fuck_caifan, _28);
        tv_name = Utils.getTextView(view, R.id.tv_name, _28);
        tv_vip = Utils.getTextView(view, R.id.tv_vip, _22);
        tv_tel = Utils.getTextView(view, R.id.tv_tel, _24);
        tv_address = Utils.getTextView(view, R.id.tv_address, _24);

        Utils.getTextView(view, R.id.fuck_caifan_1, _28);
        et_phone = Utils.getTextView(view, R.id.et_phone, _28);
        et_remark = Utils.getTextView(view, R.id.et_remark, _28);

        Utils.getTextView(view, R.id.fuck_caifan_2, _28);
        Utils.getTextView(view, R.id.fuck_caifan_3, _22);
        GridView siv = (GridView) view.findViewById(R.id.siv);
        // The last adapter item is treated as the add cell and not a photo, both by the click
        // handler (non-String item) and by saveOrder (count - 1).
        adapter = new PhotoAdapter(183f, 2, R.mipmap.btn_camera);
        siv.setAdapter(adapter);
        siv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A String item is a photo path: a tap opens the viewer unless a close button is
                // showing, in which case the tap only hides it. Any other item needs login, VIP
                // status and storage permission before the photo source dialog appears.
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof String) {
                    if (adapter.closeBtnIndex() < 0) {
                        PhotoActivity.startActivity(getActivity(), item.toString());
                    } else {
                        adapter.resetCloseBtn();
                    }
                } else {
                    if (getLoginUI()) {
                        return;
                    }
                    // The returned request code is kept so onRequestPermissionsResult can match a
                    // later answer; both paths create the bottom dialog on first need and then
                    // reuse it.
                    WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(PlaceOrderFragment.this, new MPermission.OnGrantedListener() {
                        @Override
                        public void onGranted(int requestCode, String[] permissions) {
                            if (dialog == null) {
                                dialog = BottomDialog.createDialog(getActivity(), PlaceOrderFragment.this);
                            }
                            dialog.show();
                        }
                    });
                }
            }
        });
        siv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item, or the item already showing its close button, is left unhandled;
                // otherwise the close button moves to this position and the long press is
                // consumed.
                if (adapter.getItem(position) == null || adapter.closeBtnIndex() == position) {
                    return false;
                }
                adapter.setCloseBtnIndex(position);
                return true;
            }
        });

        Utils.getTextView(view, R.id.order_type, _28);
        tv_order_type = Utils.getTextView(view, R.id.tv_order_type, _28);
        Utils.getTextView(view, R.id.item_information, _28);
        tv_item_information = Utils.getTextView(view, R.id.tv_item_information, _28);
        Utils.getTextView(view, R.id.total, _28);
        tv_total = Utils.getTextView(view, R.id.tv_total, _28);

        view.findViewById(R.id.btn_modify).setOnClickListener(this);
        tv_order_type.setOnClickListener(this);
        tv_item_information.setOnClickListener(this);
        // view is reused for the place-order button; the null check covers a layout where
        // Utils.getTextView finds nothing.
        view = Utils.getTextView(view, R.id.tv_place_order, _28);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Styles the membership badge from the host activity's user info without the non-VIP
        // dialog; the views from onViewCreated already exist here.
        setUserInfo(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default sender is fetched on every resume, so an address changed through btn_modify
        // shows up on return.
        getDefault();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the codes MPermission returned: storage leads to the photo-source dialog, camera
        // straight to a capture whose file path is kept for onActivityResult.
        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (dialog == null) {
                    dialog = BottomDialog.createDialog(getActivity(), PlaceOrderFragment.this);
                }
                dialog.show();
            } else {
                showToast("没有磁盘读写权限，无法处理图片");
            }
        } else if (requestCode == CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photo_path = CameraUitl.takeFromCamera(this);
            } else {
                showToast("没有相机权限，无法拍照");
            }
        }
    }

    /**
     * Photo source dialog, created lazily and cancelled and dropped in onDestroyView.
     */
    private Dialog dialog;
    /**
     * File path given to the camera; onActivityResult adds it to the grid when the capture returns
     * OK.
     */
    private String photo_path;
    /**
     * Request codes returned by MPermission; -1 until a request has been made.
     */
    private int WRITE_EXTERNAL_STORAGE = -1, CAMERA = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the form keeps its previous values.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // A picked image's path is resolved from the returned intent, while a camera shot uses
            // the path stored when the capture began.
            case CameraUitl.REQ_PICK:// 多图选择成功回调
                String path = CameraUitl.pickPath(getActivity(), data);
                adapter.addPhoto(path);
                break;
            case CameraUitl.REQ_CAMERA:// 拍摄成功回调
                adapter.addPhoto(photo_path);
                break;
            // A missing orderType extra counts as 1. Only type 2 with a pickUpTime shows the
            // scheduled label; all other cases show the real-time label. appointServiceTime is
            // read for every type.
            case 2:// 订单类型
                if (data == null) {
                    showToast("获取数据失败");
                    return;
                }
                mRequestData.orderType = data.getIntExtra("orderType", 1);
                if (mRequestData.orderType == 2) {
                    mRequestData.pickUpTime = data.getStringExtra("pickUpTime");
                    if (mRequestData.pickUpTime == null) {
                        tv_order_type.setText("实时订单");
                    } else {
                        tv_order_type.setText("预约订单");
                    }
                } else {
                    tv_order_type.setText("实时订单");
                }
                mRequestData.appointServiceTime = data.getStringExtra("appointServiceTime");
                break;
            // Missing extras fall back to value and weight 0, item type 6 and distribution mode 1.
            // A null or '其它' type name shows the prompt label instead of a name.
            case 3:
                //物品信息
                if (data == null) {
                    showToast("获取数据失败");
                    return;
                }
                mRequestData.goodsValue = data.getDoubleExtra("value", 0d);
                mRequestData.weight = data.getDoubleExtra("weight", 0d);
                mRequestData.itemTypeId = data.getIntExtra("itemTypeId", 6);
                mRequestData.itemTypeName = data.getStringExtra("itemTypeName");

                mRequestData.distributionMode = data.getIntExtra("distributionMode", 1);
                mRequestData.distributionModeName = data.getStringExtra("distributionModeName");

                if (mRequestData.itemTypeName == null || mRequestData.itemTypeName.equals("其它")) {
                    tv_item_information.setText("请选择");
                } else {
                    tv_item_information.setText(mRequestData.itemTypeName);
                }

                // isAppointTeam keeps its current value when the extra is absent. Only value 2
                // keeps the returned team arrays; any other value clears them, so saveOrder cannot
                // pass on teams from an earlier choice.
                mRequestData.isAppointTeam = data.getIntExtra("isAppointTeam", mRequestData.isAppointTeam);
                //如果指定了团队
                if (mRequestData.isAppointTeam == 2) {
                    mRequestData.teamIds = data.getIntArrayExtra("teamIds");
                    mRequestData.teamNames = data.getStringArrayExtra("teamNames");
                } else {
                    mRequestData.teamIds = null;
                    mRequestData.teamNames = null;
                }
                // From here on, VIP checks no longer replace the user's delivery choice with the
                // account's distributionType.
                wasAppointTeamSetUserInfo = true;
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Calls are destroyed and isDestroy is set before mRequestData is nulled, so callbacks
        // that check isDestroy stop before touching the cleared data.
        HttpUtil.destoryCall(getDefaultCallback);
        HttpUtil.destoryCall(getBaseWeightCall);
        HttpUtil.destoryCall(getTeamCall);
        isDestroy = true;
        mRequestData = null;
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The three dialog buttons each close the dialog first. Camera goes through the permission
        // helper like storage does, keeping the code for onRequestPermissionsResult.
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                break;
            case R.id.btn_camera:
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                CAMERA = MPermission.CAMERA(this, new MPermission.OnGrantedListener() {
                    @Override
                    public void onGranted(int requestCode, String[] permissions) {
                        photo_path = CameraUitl.takeFromCamera(PlaceOrderFragment.this);
                    }
                });

                break;
            case R.id.btn_album:
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                CameraUitl.startPickActivity(this);
                break;
            case R.id.tv_place_order:
                saveOrder();
                break;
            //修改发件人地址
            case R.id.btn_modify:
                if (getLoginUI()) {
                    return;
                }
                Activity activity = getActivity();
                if (Utils.isDestroyed(activity)) {
                    return;
                }
                startActivity(new Intent(activity, AddressRecordsActivity.class));
                break;
            case R.id.tv_order_type:
                if (getLoginUI()) {
                    return;
                }
                SelectOrderTypeActivity.startActivity(this, mRequestData.orderType, mRequestData.pickUpTime, mRequestData.appointServiceTime);
                break;
            case R.id.tv_item_information:
                if (getLoginUI()) {
                    return;
                }
                // Item details need a sender whose base weight getBaseWeight has set above 0;
                // SelectItemInfoActivity is given the whole RequestData, including that weight.
                if (mRequestData == null || mRequestData.sender == null || mRequestData.sender.baseWeight <= 0) {
                    showToast("请先填写发件人信息");
                } else {
                    SelectItemInfoActivity.startActivity(this, mRequestData);
                }
                break;
            default:
                v.setOnClickListener(null);
        }
    }

    /**
     * Resets the form with a new RequestData: placeholder sender texts, empty phone and remark, no
     * photos, the real-time label, the item prompt and no total. It runs when the intent carries
     * no user info, and on failure code 20003 from any request here.
     */
    private void wasLogout() {
        mRequestData = new RequestData();
        setText(null, null, null);
        et_phone.setText("");
        et_remark.setText("");
        adapter.reset();
        tv_order_type.setText("实时订单");
        tv_item_information.setText("请选择");
        tv_total.setText("");
    }

    /**
     * One Toast is reused, so a new message replaces the current one instead of queueing. It is
     * built on the application context, and nothing shows if the activity is gone when the first
     * toast is needed.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            Activity activity = getActivity();
            if (Utils.isDestroyed(activity)) {
                return;
            }
            mToast = Toast.makeText(activity.getApplication(), msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    /**
     * Returns true when the caller must stop. That is the case when the user is not logged in,
     * which opens LoginActivity if the activity is alive. It is also the case when checkVIP fails;
     * for example, a logged-in bizType 1 user gets the VIP-only dialog and true.
     */
    private boolean getLoginUI() {
        if (UserInfo.logged()) {
            return !checkVIP();
        }
        showToast("账号尚未登录，请先登录");
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity)) {
            return true;
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Sends the sender's province, city and district and stores the returned weight on the sender.
     * It does nothing without a sender.
     */
    private void getBaseWeight() {
        if (mRequestData.sender == null) {
            return;
        }
        Map<String, String> params = new ArrayMap<>(4);
        params.put("province", mRequestData.sender.province);
        params.put("city", mRequestData.sender.city);
        params.put("district", mRequestData.sender.district);

        HttpUtil.cancelCall(getBaseWeightCall);
        getBaseWeightCall = HttpUtil.sendPost(UrlConstant.getBaseWeight, params, new HTTPCallback<BaseModel<Double>>() {

            @Override
            protected void onSuccess(BaseModel<Double> model) {
                // The view can be gone, or a later getDefault can have cleared the sender, before
                // this response arrives; the weight then belongs to no sender.
                if (isDestroy || mRequestData.sender == null) {
                    return;
                }
                mRequestData.sender.baseWeight = model.object;
                // Re-prices with no listener; tv_total is passed through a WeakReference, so the
                // pending work does not keep the view alive.
                mRequestData.calQuickPrice(new WeakReference<>(tv_total), null);
            }

            @Override
            protected void onFailure(int failureCode, @NonNull String msg) {
                if (isDestroy) return;
                showToast(msg);
                if (failureCode == 20003) {
                    wasLogout();
                }
            }

        });
    }

    /**
     * Only an address with isDefault 1 fills the sender. Anything else clears both the shown
     * sender and mRequestData.sender, which blocks item details and submission. Failures other
     * than 20003 show nothing.
     */
    private void getDefault() {
        HttpUtil.cancelCall(getDefaultCallback);
        getDefaultCallback = HttpUtil.sendPost(UrlConstant.getDefault, null, new HTTPCallback<BaseModel<DefaultAddress>>() {
            @Override
            protected void onSuccess(BaseModel<DefaultAddress> model) {
                if (isDestroy) return;
                if (model != null && model.object != null && model.object.isDefault == 1) {
                    // Display text joins address and detail with no separator, e.g. "A Road" and
                    // "No. 5" show as "A RoadNo. 5", while the sender keeps the two apart.
                    String addr = "";
                    if (model.object.address != null) {
                        addr = addr + model.object.address;
                    }
                    if (model.object.detail != null) {
                        addr = addr + model.object.detail;
                    }
                    PlaceOrderFragment.this.setText(model.object.name, model.object.mobile, addr);
                    // An existing sender object is reused, so its baseWeight stays until
                    // getBaseWeight replaces it.
                    if (mRequestData.sender == null) {
                        mRequestData.sender = new PlaceOrderModel();
                    }
                    mRequestData.sender.name = model.object.name;
                    mRequestData.sender.tel = model.object.mobile;
                    mRequestData.sender.address = model.object.address;
                    mRequestData.sender.detailAddress = model.object.detail;
                    try {
                        mRequestData.sender.latitude = Double.parseDouble(model.object.latitude);
                        mRequestData.sender.longitude = Double.parseDouble(model.object.longitude);
                    } catch (NumberFormatException | NullPointerException e) {
                        // If either coordinate is missing or fails to parse, both are set to -1.
                        mRequestData.sender.latitude = mRequestData.sender.longitude = -1;
                        e.printStackTrace();
                    }
                    mRequestData.sender.province = model.object.province;
                    mRequestData.sender.city = model.object.city;
                    mRequestData.sender.district = model.object.district;
                    // The base weight depends on the region just stored, so it is requested only
                    // after the sender fields are set.
                    getBaseWeight();
                } else {
                    PlaceOrderFragment.this.setText(null, null, null);
                    mRequestData.sender = null;
                }
            }

            @Override
            protected void onFailure(int failureCode, @NonNull String msg) {
                if (isDestroy) return;
                if (failureCode == 20003) {
                    wasLogout();
                }
            }
        });
    }

    /**
     * Copies the account's distributionType into isAppointTeam unless item details have already
     * set it. A null argument is replaced by the user info from the host activity's intent, and
     * the value stays unchanged if that is missing too.
     */
    private void setDefaultAppointTeam(UserInfoResult userInfoResult) {
        if (wasAppointTeamSetUserInfo) {
            return;
        }
        if (userInfoResult == null) {
            Activity activity = getActivity();
            if (Utils.isDestroyed(activity)) return;
            userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        }
        if (userInfoResult == null) {
            return;
        }
        mRequestData.isAppointTeam = userInfoResult.distributionType;
    }

    /**
     * Reads the user info the host activity carries under the app-name key; if there is none, the
     * form resets as after logout. Otherwise it sets the default team mode and styles the badge:
     * bizType 2 gets the business icon and orange text. Any other type gets the ordinary icon,
     * grey text and, when showNotVIPTip is true, the VIP-only dialog. If tv_vip is still null,
     * only the data step runs.
     */
    public void setUserInfo(boolean showNotVIPTip) {
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity)) return;
        UserInfoResult userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        if (userInfoResult == null) {
            wasLogout();
            return;
        } else {
            setDefaultAppointTeam(userInfoResult);
        }
        if (tv_vip == null) {
            return;
        }

        Drawable vip_bg;
        int vip_color;
        String vip_text;
        if (userInfoResult.bizType == 2) {
            //商家
            vip_bg = ContextCompat.getDrawable(activity, R.mipmap.icon_member);
            vip_color = Color.parseColor("#F9841D");
            vip_text = "VIP商家";
        } else {
            //普通会员
            vip_bg = ContextCompat.getDrawable(activity, R.mipmap.icon_ordinarymember);
            vip_color = Color.parseColor("#8C8C8C");
            vip_text = "普通会员";
            if (showNotVIPTip) {
                showNotVIPTip(activity);
            }
        }
        tv_vip.setText(vip_text);
        tv_vip.setCompoundDrawablesWithIntrinsicBounds(vip_bg, null, null, null);
        tv_vip.setTextColor(vip_color);
    }

    /**
     * Returns true only for bizType 2, and then refreshes the default team mode. A destroyed
     * activity returns false silently, missing info gives a toast and a non-VIP user gets the
     * dialog.
     */
    private boolean checkVIP() {
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity)) return false;
        UserInfoResult userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        if (userInfoResult == null) {
            showToast("未获取用户信息");
            return false;
        }
        if (userInfoResult.bizType != 2) {
            showNotVIPTip(activity);
            return false;
        }
        setDefaultAppointTeam(userInfoResult);
        return true;
    }

    /**
     * The dialog is not cancelable, so it closes only through its one button.
     */
    private void showNotVIPTip(Activity activity) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage("该功能仅对VIP客户开放，了解详细请咨询当地客服")
                .setIcon(R.drawable.push)
                .setPositiveButton("明白了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * 设置默认：发件人 姓名，电话，地址
     */
    private void setText(String name, String telephone, String address) {
        // Real values get dark text and nulls get grey placeholder text. Names over 16 characters
        // are cut, e.g. a 20-character name shows its first 16 characters followed by "...".
        int _333 = Color.parseColor("#333333");
        int _999 = Color.parseColor("#999999");
        if (tv_name != null) {
            if (name == null) {
                tv_name.setTextColor(_999);
                name = "请先设置默认发件人信息";
            } else {
                if (name.length() > 16) {
                    name = name.substring(0, 16) + "...";
                }
                tv_name.setTextColor(_333);
            }
            tv_name.setText(name);
        }

        if (tv_tel != null) {
            if (telephone == null) {
                tv_tel.setTextColor(_999);
                telephone = "例：13788888888";
            } else {
                tv_tel.setTextColor(_333);
            }
            tv_tel.setText(telephone);
        }

        if (tv_address != null) {
            if (address == null) {
                tv_address.setTextColor(_999);
                address = "默认地址信息";
            } else {
                tv_address.setTextColor(_333);
            }
            tv_address.setText(address);
        }
    }

    /**
     * Checks run in this order: activity alive, user info present, bizType 2, sender set,
     * recipient phone valid per RegUtils, at least one photo. The first check that fails shows its
     * toast and stops.
     */
    private void saveOrder() {
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity)) {
            return;
        }
        UserInfoResult userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        if (userInfoResult == null) {
            showToast("数据错误，无法确认用户身份");
            return;
        }
        if (userInfoResult.bizType != 2) {
            showToast("快捷下单仅限VIP商家使用");
            return;
        }

        if (mRequestData.sender == null) {
            showToast("发件人信息不能为空");
            return;
        }

        String tel = et_phone.getText().toString();
        if (!RegUtils.isPhoneNo(tel)) {
            showToast("请输入正确的收件人手机号码");
            return;
        }

        // The last item is the add cell, so a count of 1 means no photos; two photos give count 3
        // and a string like "p0,p1".
        int count = adapter.getCount();
        if (count <= 1) {
            showToast("请拍取小票并确保地址清晰");
            return;
        }

        final StringBuilder images = new StringBuilder();
        for (int i = 0; i < count - 1; i++) {
            images.append(adapter.getItem(i));
            images.append(",");
        }
        if (images.length() > 0) {
            images.deleteCharAt(images.length() - 1);
        }
        // The order is priced again, and the flow goes on only from the success listener, which
        // first stores the price on mRequestData.
        mRequestData.calQuickPrice(new WeakReference<>(tv_total), new RequestData.OnCalPriceSuccessListener() {
            @Override
            public void onSuccess(CalPrice calPrice) {
                mRequestData.calPrice = calPrice;
                // Team delivery (isAppointTeam 2) with no chosen teams fetches the team list and
                // uses every returned team; an empty list stops with a toast. Otherwise payment
                // starts at once with the existing data.
                if (mRequestData.isAppointTeam == 2 && (mRequestData.teamIds == null || mRequestData.teamIds.length <= 0)) {
                    HttpUtil.cancelCall(getTeamCall);
                    getTeamCall = HttpUtil.sendPost(UrlConstant.getTeam, null, new HTTPCallback<BaseModel<List<TeamModel>>>() {
                        @Override
                        protected void onSuccess(BaseModel<List<TeamModel>> model) {
                            if (isDestroy) return;
                            if (model.object == null || model.object.isEmpty()) {
                                showToast("指定配送时配送团队不能为空，请修改配送模式!");
                                return;
                            }
                            // Both arrays are filled in parallel, so index i of each comes from
                            // the same TeamModel.
                            mRequestData.teamIds = new int[model.object.size()];
                            mRequestData.teamNames = new String[mRequestData.teamIds.length];
                            for (int i = 0; i < mRequestData.teamIds.length; i++) {
                                TeamModel temp = model.object.get(i);
                                mRequestData.teamIds[i] = temp.teamId;
                                mRequestData.teamNames[i] = temp.name;
                            }
                            // PayOrderActivity gets the request, the comma-joined photo paths and
                            // a pair of the recipient phone and the trimmed remark.
                            PayOrderActivity.startActivity(getActivity(), mRequestData, images.toString(), Pair.create(tel, et_remark.getText().toString().trim()));
                        }

                        @Override
                        protected void onError(int failureCode, @NonNull String msg) {
                            if (isDestroy) return;
                            showToast("网络异常");
                        }

                        @Override
                        protected void onFailure(int failureCode, @NonNull String msg) {
                            if (isDestroy) return;
                            showToast(msg);
                            if (failureCode == 20003) {
                                wasLogout();
                            }
                        }
                    });
                } else {
                    PayOrderActivity.startActivity(getActivity(), mRequestData, images.toString(), Pair.create(tel, et_remark.getText().toString().trim()));
                }
            }
        });
    }

    /**
     * Replaces the whole form state; no view is updated here.
     */
    public void setRequestData(RequestData requestData) {
        this.mRequestData = requestData;
    }

}
