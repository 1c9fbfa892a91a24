/*
 * Shows an order's details using BaseOrderDetailActivity and the taking-order layout. onCreate
 * sets the head view to the third progress image in sending mode and adds the courier contact bar.
 * It also routes the customer service and feedback buttons to this activity as click listener.
 * setData passes each loaded order to the base class and then to that bar.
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

public class SendingOrderActivity extends BaseOrderDetailActivity {

    private OrderViewModel.ContactCourierView contactCourierView;

    public static void startActivity(Activity activity, int orderId, int expressOrderType) {
        startActivity(activity, SendingOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_taking_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress03).setSending(this);
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);
        View ll_call_button = findViewById(R.id.ll_call_button);
        contactCourierView = new OrderViewModel.ContactCourierView(ll_call_button, this);
        OrderViewModel.setMarginBottom(scrollview, ll_call_button);
        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
    }

    @Override
    protected void setData(Order data) {
        super.setData(data);
        // The base class updates the shared views first; the contact bar then receives the same
        // order.
        contactCourierView.setData(data);
    }
}
