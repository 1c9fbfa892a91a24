/*
 * Confirmation page shown after a recharge or withdrawal. The caller passes the amount and a flag,
 * and the page builds its title, headline and timestamp from them. It returns RESULT_OK to the
 * caller under REQ_CODE.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvario.bld.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 支付结果
 */

public class PayAfterActivity extends BaseActivity{
    /**
     * Request code the caller should match in onActivityResult.
     */
    public static final int REQ_CODE = 1024;
    public static void startActivity(Activity activity, String money, boolean withdrawsCashFlag) {
        Intent intent = new Intent(activity, PayAfterActivity.class);
        intent.putExtra("withdrawsCashFlag", withdrawsCashFlag);
        intent.putExtra("money", money);
        activity.startActivityForResult(intent, REQ_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_finish);
        initView();
        // Set during creation, so the caller sees RESULT_OK whether the user taps OK or presses
        // back.
        setResult(RESULT_OK);
    }

    protected void initView() {
        boolean withdrawsCashFlag = getIntent().getBooleanExtra("withdrawsCashFlag", false);
        // true selects the recharge texts ("充值") and false the withdrawal texts ("提现"), both here
        // and in the headline below.
        findCommonToolbar(withdrawsCashFlag ? "充值" : "提现");
        TextView tv_1 = findView(R.id.tv_1);
        TextView tv_time = findView(R.id.tv_time);

        TextView tv_money = findView(R.id.tv_money);

        String money = getIntent().getStringExtra("money");
        if (money != null) tv_money.setText(money);

        String time_tip;
        if (withdrawsCashFlag) {
            tv_1.setText("充值成功");
            time_tip = "充值时间：";
        } else {
            tv_1.setText("提现成功");
            time_tip = "提现时间：";
        }
        // The timestamp is the moment the page is built, taken from the device clock and formatted
        // as yyyy-MM-dd HH:mm.
        tv_time.setText(time_tip + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));

        findView(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
