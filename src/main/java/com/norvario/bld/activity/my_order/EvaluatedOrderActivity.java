/*
 * Detail screen for an order that has already been rated, built on BaseOrderDetailActivity. Its
 * header offers only deletion: every header click opens a confirmation dialog. The positive button
 * calls deleteOrder, which posts to the endpoint for the order's type and closes with RESULT_OK on
 * success. setRetractView fills the evaluation view from the loaded order's evaluation record.
 */
package com.norvario.bld.activity.my_order;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseOrderDetailActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.OrderViewModel;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class EvaluatedOrderActivity extends BaseOrderDetailActivity {
    private Call deleteOrderCall;

    public static void startActivity(Activity activity, int orderId, int expressOrderType){
        startActivity(activity, EvaluatedOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_evaluated_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setEvaluated listener has no branch on the clicked view, so every header click leads
        // to the delete confirmation.
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress04).setEvaluated(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; both dismiss. The dialog cannot be
                        // cancelled any other way.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            deleteOrder();
                        dialog.cancel();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(EvaluatedOrderActivity.this).setTitle("删除").setIcon(R.mipmap.ic_launcher).setMessage("确认删除该订单吗？")
                        .setNegativeButton("取消", listener).setPositiveButton("确认", listener).setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);

        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
    }

    @Override
    protected void setRetractView() {
        // If either the order or the inherited retractView is missing, nothing is filled in.
        if (mOrder == null || retractView == null) {
            return;
        }
        retractView.setData(mOrder);
        // The courier name is set before the record check, so it shows even for an order without
        // an evaluation record.
        retractView.mEvaluateView.setCourierName(mOrder.deliverUserName);
        if (mOrder.evaluationRecord == null) {
            // With no record, the content, labels and star rating keep whatever they held before.
            return;
        }
        retractView.mEvaluateView.setEvaluateContent(mOrder.evaluationRecord.content);
        retractView.mEvaluateView.setLabels(mOrder.evaluationRecord.labels);
        retractView.mEvaluateView.setStarRate(mOrder.evaluationRecord.score);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HttpUtil.destoryCall(deleteOrderCall);
    }

    private void deleteOrder() {
        // Deletion needs the loaded order's id and type, so it is refused with a toast before the
        // order loads.
        if (mOrder == null) {
            showToast("还没有获取到订单id");
            return;
        }
        Map<String, String> map = new ArrayMap<>(2);
        map.put("orderId", String.valueOf(mOrder.orderId));
        // Cancels any earlier delete call so only the latest one can report back.
        HttpUtil.cancelCall(deleteOrderCall);
        // expressOrderType 2 uses deleteOrderQuick; every other value uses deleteOrder.
        deleteOrderCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.deleteOrderQuick : UrlConstant.deleteOrder, map, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel baseModel) {
                if (destroyed())
                    return;
                showToast("订单删除成功");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(int code, @NonNull String desc) {
                if (destroyed())
                    return;
                // Shows the server's own failure description.
                showToast(desc);
            }

            @Override
            protected void onError(int code, @NonNull String desc) {
                // The error is logged before the destroyed check, so it is recorded even after the
                // screen has closed.
                YLog.e("deleteOrder", code + ":" + desc);
                if (destroyed())
                    return;
                showToast("网络错误");
            }
        });
    }

}
