/*
 * Detail screen for a delivered order. On top of BaseOrderDetailActivity it adds a rating dialog,
 * a delete action and a courier contact bar. The header's one click listener branches on the
 * clicked view: tv_modify opens the rating dialog, and any other header click asks to confirm
 * deletion. Both actions need the inherited mOrder loaded. Both end with RESULT_OK and finish on
 * success, so the caller can react. setData passes each loaded order on to the contact bar.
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
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.RateDialog;

import java.util.Map;

import okhttp3.Call;

public class DeliveredOrderActivity extends BaseOrderDetailActivity {
    /**
     * Created on the first rating tap and reused afterwards, built around mOrder as it was at that
     * moment.
     */
    private RateDialog evaluateDialog;
    private OrderViewModel.ContactCourierView contactCourierView;
    private Call deleteOrderCall;

    public static void startActivity(Activity activity, int orderId, int expressOrderType){
        startActivity(activity, DeliveredOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_taking_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress04).setDelivered(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == orderViewModel.tv_modify) {
                    // mOrder stays null until the base class has loaded the order, so rating is
                    // refused with a toast until then.
                    if (mOrder == null) {
                        showToast("获取不到小搬id和订单号");
                        return;
                    }
                    if (evaluateDialog == null) {
                        // When RateDialog calls this listener, it cancels the dialog, shows a
                        // success toast, sets RESULT_OK and closes the screen.
                        evaluateDialog = new RateDialog(DeliveredOrderActivity.this, mOrder, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                showToast("评价成功");
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                    // A second tap while the dialog is showing closes it instead of opening
                    // another.
                    if (evaluateDialog.isShowing()) {
                        evaluateDialog.cancel();
                    } else {
                        evaluateDialog.show();
                    }
                } else {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons share this listener, but only the positive button
                            // deletes; either one dismisses. setCancelable(false) means only these
                            // buttons can close the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                deleteOrder();
                            dialog.cancel();
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeliveredOrderActivity.this).setTitle("删除").setIcon(R.mipmap.ic_launcher).setMessage("确认删除该订单吗？")
                            .setNegativeButton("取消", listener).setPositiveButton("确认", listener).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }
        });
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);

        View callView = findViewById(R.id.ll_call_button);
        contactCourierView = new OrderViewModel.ContactCourierView(callView, this);
        OrderViewModel.setMarginBottom(scrollview, callView);

        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
    }

    @Override
    protected void setData(Order order) {
        super.setData(order);
        // The base class fills its views first, then the contact bar gets the same order.
        contactCourierView.setData(order);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending delete call is ended when the screen is destroyed.
        HttpUtil.destoryCall(deleteOrderCall);
    }


    private void deleteOrder() {
        // The order id comes from the loaded order, so deletion is refused with a toast before it
        // loads.
        if (mOrder == null) {
            showToast("还没有获取到订单id");
            return;
        }
        Map<String, String> map = new ArrayMap<>(2);
        map.put("orderId", String.valueOf(mOrder.orderId));
        // Cancels any earlier delete call before replacing the field.
        HttpUtil.cancelCall(deleteOrderCall);
        // expressOrderType 2 selects deleteOrderQuick; any other value, for example 1, uses
        // deleteOrder.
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
                // onFailure shows the server's description, while onError logs and shows a generic
                // network error toast.
                showToast(desc);
            }

            @Override
            protected void onError(int code, @NonNull String desc) {
                YLog.e("deleteOrder", code + ":" + desc);
                if (destroyed())
                    return;
                showToast("网络错误");
            }
        });
    }
}
