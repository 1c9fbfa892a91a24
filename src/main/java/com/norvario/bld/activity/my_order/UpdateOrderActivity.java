/*
 * Edits the sender, receiver and remark details of an existing order, and offers a
 * customer-service dial button and a feedback entry. startActivity packs the order's fields into
 * extras and starts the screen for a result. onCreate loads them into the edit fields, and confirm
 * posts the edited values, then returns the same values in the result intent. When
 * expressOrderType is 2, the third field means receiveRemark instead of receiverName, consistently
 * in its label, the extra it reads, the request key and the result key.
 */
package com.norvario.bld.activity.my_order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.my.HelpAnFeedbackActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class UpdateOrderActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    private EditText et_sender_name;
    private EditText et_sender_tel;
    private EditText et_receiver_name;
    private EditText et_receiver_mobile;
    private EditText et_remark;
    private Call updateOrderCall;
    private Call getManagerPhoneByOrderCall;
    private int expressOrderType;

    public static void startActivity(Activity activity, Order order) {
        // Returns without starting anything if the calling activity is already destroyed.
        if (Utils.isDestroyed(activity)) return;
        Intent intent = new Intent(activity, UpdateOrderActivity.class);
        intent.putExtra("expressOrderType", order.expressOrderType);
        intent.putExtra("orderId", order.orderId);
        // Stored as "orderStatus"; only the feedback button reads it back.
        intent.putExtra("orderStatus", order.status);
        intent.putExtra("senderName", order.senderName);
        intent.putExtra("senderMobile", order.senderMobile);
        intent.putExtra("receiverName",order.receiverName);
        intent.putExtra("receiveRemark",order.receiveRemark);
        intent.putExtra("receiverMobile", order.receiverMobile);
        intent.putExtra("remark", order.remark);
        // The caller must match request code 12345 in onActivityResult to receive the edited
        // fields.
        activity.startActivityForResult(intent, 12345);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_order);
        findCommonToolbar("修改订单").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // With no extra, the field's default of 0 is used, so the screen behaves as a non-quick
        // order.
        expressOrderType = getIntent().getIntExtra("expressOrderType",expressOrderType);
        Utils.getTextView(this, R.id.fuck_caifan, _22);
        Utils.getTextView(this, R.id.fuck_caifan_1, _24);
        et_sender_name = Utils.getTextView(this, R.id.et_sender_name, _28);
        Utils.getTextView(this, R.id.fuck_caifan_2, _24);
        et_sender_tel = Utils.getTextView(this, R.id.et_sender_tel, _28);
        Utils.getTextView(this, R.id.fuck_caifan_3, _22);
        TextView tv4 = Utils.getTextView(this, R.id.fuck_caifan_4, _24);
        if(tv4!=null){
            // The label of the third field depends on the order type, matching the key chosen
            // further down.
            tv4.setText(expressOrderType == 2 ? "补充信息" : "姓名");
        }
        et_receiver_name = Utils.getTextView(this, R.id.et_receiver_name, _28);
        Utils.getTextView(this, R.id.fuck_caifan_5, _24);
        et_receiver_mobile = Utils.getTextView(this, R.id.et_receiver_mobile, _28);
        Utils.getTextView(this, R.id.fuck_caifan_6, _22);
        et_remark = Utils.getTextView(this, R.id.et_remark, _28);
        Utils.getTextView(this, R.id.fuck_caifan_7, _24);
        Utils.getTextView(this, R.id.btn_confirm, _32).setOnClickListener(this);
        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
        Intent intent = getIntent();
        String senderName = intent.getStringExtra("senderName");
        String senderMobile = intent.getStringExtra("senderMobile");
        // Reads the value shown in the third field from receiveRemark for type 2 orders and from
        // receiverName otherwise.
        String receiverName = intent.getStringExtra(expressOrderType == 2 ? "receiveRemark" : "receiverName");
        String receiverMobile = intent.getStringExtra("receiverMobile");
        String remark = intent.getStringExtra("remark");

        // A missing extra becomes empty text; otherwise setSelection(length) puts the cursor at
        // the end of the prefilled value.
        if(senderName == null){
            et_sender_name.setText("");
        }else {
            et_sender_name.setText(senderName);
            et_sender_name.setSelection(senderName.length());
        }
        if(senderMobile == null){
            et_sender_tel.setText("");
        }else {
            et_sender_tel.setText(senderMobile);
            et_sender_tel.setSelection(senderMobile.length());
        }
        if(receiverName == null){
            et_receiver_name.setText("");
        }else {
            et_receiver_name.setText(receiverName);
            et_receiver_name.setSelection(receiverName.length());
        }
        if(receiverMobile == null){
            et_receiver_mobile.setText("");
        }else {
            et_receiver_mobile.setText(receiverMobile);
            et_receiver_mobile.setSelection(receiverMobile.length());
        }
        if(remark == null){
            et_remark.setText("");
        }else {
            et_remark.setText(remark);
            et_remark.setSelection(remark.length());
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys both pending requests before the base teardown, so neither callback is left to
        // act on this screen.
        HttpUtil.destoryCall(updateOrderCall);
        HttpUtil.destoryCall(getManagerPhoneByOrderCall);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_customer_service:
                // -1 is the default for a missing extra, and any negative id is rejected before
                // the request.
                int ib_id = getIntent().getIntExtra("orderId", -1);
                if (ib_id < 0) {
                    showToast("获取不到订单id");
                    return;
                }
                Map<String,String> ib_params = new ArrayMap<>(2);
                ib_params.put("orderId",String.valueOf(ib_id));
                HttpUtil.cancelCall(getManagerPhoneByOrderCall);
                // Asks the server for the phone number responsible for this order, which comes
                // back in baseModel.object.
                getManagerPhoneByOrderCall = HttpUtil.sendGet(UrlConstant.getManagerPhoneByOrder, ib_params, new HTTPCallback<BaseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseModel<String> baseModel) {
                        if(destroyed())return;
                        if(baseModel.object == null){
                            showToast("获取不到客服电话");
                        }else {
                            // ACTION_DIAL only opens the dialer with the number filled in; it
                            // places no call and needs no call permission.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            Uri data = Uri.parse("tel:" + baseModel.object);
                            intent.setData(data);
                            startActivity(intent);
                        }
                    }

                    @Override
                    protected void onFailure(int errCode, @NonNull String msg) {
                        if(destroyed())return;
                        showToast(msg);
                    }

                    @Override
                    protected void onError(int exceptionCode, @NonNull String msg) {
                        YLog.e("getManagerPhoneByOrder",exceptionCode+":"+msg);
                        if(destroyed())return;
                        showToast("网络异常");
                    }
                });

                break;
            case R.id.ib_feedback:
                Intent intent = getIntent();
                int feedbackId = intent.getIntExtra("orderId", -1);
                if (feedbackId < 0) {
                    showToast("订单id必须大于0");
                    return;
                }
                // Both the order id and the status must be present and non-negative; zero passes
                // both checks.
                int status = intent.getIntExtra("orderStatus", -1);
                if (status < 0) {
                    showToast("订单状态必须大于0");
                    return;
                }
                HelpAnFeedbackActivity.startActivity(this, status, feedbackId);
                break;
            case R.id.btn_confirm:
                int orderId = getIntent().getIntExtra("orderId", -1);
                if (orderId < 0) {
                    showToast("获取不到订单id");
                    return;
                }
                // Values come from the current field text, so a cleared field is sent as an empty
                // string, not left out.
                Map<String, String> params = new ArrayMap<>(8);
                params.put("orderId", String.valueOf(orderId));
                params.put("senderName", et_sender_name.getText().toString());
                params.put("senderMobile", et_sender_tel.getText().toString());
                // Type 2 orders send the third field as receiveRemark, and others send it as
                // receiverName.
                params.put(expressOrderType == 2 ? "receiveRemark" : "receiverName", et_receiver_name.getText().toString());
                params.put("receiverMobile", et_receiver_mobile.getText().toString());
                params.put("remark", et_remark.getText().toString());
                HttpUtil.cancelCall(updateOrderCall);
                // The URL is chosen from the intent extra with a default of 1 rather than from the
                // field; when the extra is missing, both give the non-quick endpoint.
                updateOrderCall = HttpUtil.sendPost(getIntent().getIntExtra("expressOrderType",1) == 2 ? UrlConstant.updateOrderQuick : UrlConstant.updateOrder, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onSuccess(BaseModel o) {
                        if(destroyed())return;
                        showToast("订单更新成功");
                        Intent data = new Intent();
                        // Copies the values that were sent, under the same keys, so the caller can
                        // update its order without reloading it.
                        data.putExtra("senderName",params.get("senderName"));
                        data.putExtra("senderMobile",params.get("senderMobile"));
                        String receiverNameKey = expressOrderType == 2 ? "receiveRemark" : "receiverName";
                        data.putExtra(receiverNameKey,params.get(receiverNameKey));
                        data.putExtra("receiverMobile",params.get("receiverMobile"));
                        data.putExtra("remark",params.get("remark"));
                        setResult(RESULT_OK,data);
                        finish();
                    }

                    @Override
                    protected void onFailure(int errCode, @NonNull String msg) {
                        if(destroyed())return;
                        showToast(msg);
                    }

                    @Override
                    protected void onError(int exceptionCode, @NonNull String msg) {
                        YLog.e("updateOrder",exceptionCode+":"+msg);
                        if(destroyed())return;
                        showToast("网络异常");
                    }
                });

                break;
        }
    }
}
