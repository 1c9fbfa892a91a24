/*
 * Shows the coupon explanation layout with a back-arrow toolbar. Tapping tv_tel opens the phone
 * dialer with a fixed service number filled in. ACTION_DIAL only fills in the number and leaves
 * the call itself to the user.
 */
package com.norvario.bld.activity.my.coupon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;

/**
 * 优惠券说明
 *
 * @Package com.norvario.bld.activity.my.coupon
 */

public class CouponIllustrateActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illustrate_coupon);

        Toolbar titleBar = findCommonToolbar("优惠券");
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.tv_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialer shows the number but does not start the call until the user presses
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + "400-0000-000");
                intent.setData(data);
                startActivity(intent);
            }
        });
    }
}
