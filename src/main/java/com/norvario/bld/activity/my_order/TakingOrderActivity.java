/*
 * Shows details of an already paid order using BaseOrderDetailActivity and the same layout as
 * SendingOrderActivity, with the second progress image. Unlike that screen, it wires the head
 * view's cancel and modify buttons to this activity. cancelOrder is overridden to take the
 * paid-order cancel path. setData forwards each order to the base views and then to the courier
 * contact bar.
 */
package com.norvario.bld.activity.my_order;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseOrderDetailActivity;
import com.norvario.bld.model.OrderViewModel;
import com.norvario.bld.model.bean.Order;

public class TakingOrderActivity extends BaseOrderDetailActivity {

    private OrderViewModel.ContactCourierView contactCourierView;

    public static void startActivity(Activity activity, int orderId, int expressOrderType) {
        startActivity(activity, TakingOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_taking_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress02);
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);
        View ll_call_button = findViewById(R.id.ll_call_button);
        contactCourierView = new OrderViewModel.ContactCourierView(ll_call_button, this);
        OrderViewModel.setMarginBottom(scrollview, ll_call_button);
        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);

        orderViewModel.tv_cancel.setOnClickListener(this);//已经付款，取消订单
        orderViewModel.tv_modify.setOnClickListener(this);
    }

    @Override
    protected void cancelOrder() {
        // Paid orders go through cancelHavePayOrder, while UnPayOrderActivity uses
        // cancelNotPayOrder for the same cancel button.
        cancelHavePayOrder();
    }

    @Override
    protected void setData(Order data) {
        super.setData(data);
        contactCourierView.setData(data);
    }
}
