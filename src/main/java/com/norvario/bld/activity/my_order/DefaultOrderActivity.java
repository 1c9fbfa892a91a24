/*
 * Order detail screen for an order in its default state, built on BaseOrderDetailActivity. The
 * base class takes the layout from getContentViewId, and the shared startActivity helper opens the
 * screen. onCreate sets a default header with a progress image and a goods view with no listener.
 * Only the customer service button is wired; the feedback button is hidden.
 */
package com.norvario.bld.activity.my_order;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseOrderDetailActivity;
import com.norvario.bld.model.OrderViewModel;

public class DefaultOrderActivity extends BaseOrderDetailActivity {

    public static void startActivity(Activity activity, int orderId, int expressOrderType){
        startActivity(activity, DefaultOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        // Uses the same layout as EvaluatedOrderActivity.
        return R.layout.activity_evaluated_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress04).setDefault();
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);

        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setVisibility(View.GONE);
    }
}
