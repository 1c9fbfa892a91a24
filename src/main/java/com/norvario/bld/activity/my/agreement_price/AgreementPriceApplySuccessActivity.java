/*
 * Shows the details of an agreement-price application that was already submitted, passed in as
 * intent extras, and lets the user close the screen or withdraw the application. The confirm
 * button only goes back. The other button sends cancelDiscountApply with the application id and,
 * on success, returns RESULT_OK so the launching list screen queries the application status again.
 * Only the latest withdrawal request is kept, and onDestroy hands it to HttpUtil.destoryCall.
 */
package com.norvario.bld.activity.my.agreement_price;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.DiscountApply;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * 提交协议价成功
 */
public class AgreementPriceApplySuccessActivity extends BaseActivity implements DpOrSpConstant {
    private Call cancelDiscountApplyCall;

    /**
     * Copies only the fields this screen shows into extras. Request code 12345 matches the one
     * AgreementPriceActivity checks in onActivityResult.
     */
    public static void startActivity(Activity activity, DiscountApply discountApply) {
        Intent intent = new Intent(activity, AgreementPriceApplySuccessActivity.class);
        intent.putExtra("id", discountApply.id);
        intent.putExtra("updateTime", discountApply.updateTime);
        intent.putExtra("examineBiz", discountApply.examineBiz);
        intent.putExtra("name", discountApply.name);
        activity.startActivityForResult(intent, 12345);//RESULT_OK反馈
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_price_apply_success);

        findCommonToolbar("提交成功").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Utils.getTextView(this, R.id.fuck_caifan, DpOrSpConstant._28);
        Utils.getTextView(this, R.id.fuck_caifan_1, DpOrSpConstant._26);
        TextView tv_order_id = Utils.getTextView(this, R.id.tv_order_id, DpOrSpConstant._28);
        Utils.getTextView(this, R.id.fuck_caifan_2, DpOrSpConstant._26);
        TextView tv_apply_date = Utils.getTextView(this, R.id.tv_apply_date, DpOrSpConstant._28);
        Utils.getTextView(this, R.id.fuck_caifan_3, DpOrSpConstant._26);
        TextView tv_reviewer = Utils.getTextView(this, R.id.tv_reviewer, DpOrSpConstant._28);
        Utils.getTextView(this, R.id.fuck_caifan_4, DpOrSpConstant._26);

        //用户填写内容反馈
        final Intent intent = getIntent();
        // Missing extras fall back to 0 or null, and the checks below turn those into blank fields
        // instead of placeholder values.
        final int id = intent.getIntExtra("id", 0);
        long updateTime = intent.getLongExtra("updateTime", 0);
        String examineBiz = intent.getStringExtra("examineBiz");
        // The reviewer text uses examineBiz and falls back to name only when examineBiz is absent.
        if (examineBiz == null) examineBiz = intent.getStringExtra("name");
        if (id > 0) tv_order_id.setText(String.valueOf(id));
        else tv_order_id.setText("");
        // updateTime is read as epoch milliseconds and shown as a full date with a 24-hour time.
        if (updateTime > 0)
            tv_apply_date.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(updateTime)));
        else tv_apply_date.setText("");
        if (examineBiz == null) tv_reviewer.setText("");
        else tv_reviewer.setText(examineBiz);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // One listener serves both buttons. Confirm only goes back, and any other view it
                // is set on withdraws the application.
                if (R.id.btn_apply_confirm == v.getId()) {
                    onBackPressed();
                } else {
                    Map<String, String> params = new ArrayMap<>(2);
                    // The id comes from the intent, so with no id extra this request sends 0.
                    params.put("id", String.valueOf(id));
                    HttpUtil.cancelCall(cancelDiscountApplyCall);
                    // The button stays disabled until a failure or error re-enables it. On success
                    // the screen finishes instead.
                    v.setEnabled(false);
                    cancelDiscountApplyCall = HttpUtil.sendGet(UrlConstant.cancelDiscountApply, params, new HTTPCallback<BaseModel>() {
                        @Override
                        protected void onSuccess(BaseModel baseModel) {
                            if (destroyed()) return;
                            // RESULT_OK makes the list screen query the application status again
                            // and relabel its button.
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        protected void onFailure(int code, @NonNull String message) {
                            if (destroyed()) return;
                            v.setEnabled(true);
                            showToast(message);
                        }

                        @Override
                        protected void onError(int code, @NonNull String message) {
                            YLog.e("cancelDiscountApply", code + ":" + message);
                            if (destroyed()) return;
                            v.setEnabled(true);
                            showToast("网络异常");
                        }
                    });
                }
            }
        };
        TextView btn_apply_confirm = Utils.getTextView(this, R.id.btn_apply_confirm, DpOrSpConstant._32);
        // The width is changed on the existing layout params object, so requestLayout is needed
        // for the new width to take effect.
        btn_apply_confirm.getLayoutParams().width = Utils.pixel(280);
        btn_apply_confirm.requestLayout();
        btn_apply_confirm.setOnClickListener(onClickListener);

        TextView btn_apply_cancel = Utils.getTextView(this, R.id.btn_apply_cancel, DpOrSpConstant._32);
        btn_apply_cancel.setOnClickListener(onClickListener);
        // Same in-place width change as the confirm button, followed by requestLayout.
        btn_apply_cancel.getLayoutParams().width = Utils.pixel(280);
        btn_apply_cancel.requestLayout();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending withdrawal request. Its callbacks also return early once destroyed() is
        // true.
        HttpUtil.destoryCall(cancelDiscountApplyCall);
        super.onDestroy();
    }
}
