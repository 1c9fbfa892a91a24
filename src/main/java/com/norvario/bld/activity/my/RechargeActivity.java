/*
 * Lets the user top up a wallet by typing an amount and picking a payment method. The confirm
 * button checks the amount in et_money, then sends it with a remark either to the Alipay recharge
 * endpoint or through WXPay, depending on the checked radio button. Both paths first cancel any
 * pending rechargeCall, so only the latest request stays live, and onDestroy tears it down. The
 * Alipay path runs PayTask on the order string from the server and opens PayAfterActivity on
 * status 9000. The WeChat path registers a receiver whose broadcast sets RESULT_OK, and the Alipay
 * path reaches RESULT_OK through onActivityResult.
 */
package com.norvario.bld.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.common.PayAfterActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.WXPay;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class RechargeActivity extends BaseActivity implements DpOrSpConstant {

    /**
     * Pending recharge request for whichever payment path was used last; each tap cancels it
     * before replacing it.
     */
    private Call rechargeCall;
    private EditText et_money;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        findCommonToolbar("充值").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only the et_money and btn_sure lookups are kept; the other calls are made for their
        // effect on those views.
        Utils.getTextView(this, R.id.fuck_caifan, _28);
        Utils.getTextView(this, R.id.fuck_caifan_1, _28);
        et_money = Utils.getTextView(this, R.id.et_money, _28);
        Utils.getTextView(this, R.id.btn_wechat, _28);
        Utils.getTextView(this, R.id.btn_alipay, _28);
        View textView = Utils.getTextView(this, R.id.btn_sure, _32);
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                // Looked up once, when the listener is built; that happens after setContentView,
                // so the group already exists.
                private RadioGroup rg_pay_way = findView(R.id.rg_pay_way);

                @Override
                public void onClick(View v) {
                    String money = et_money.getText().toString();
                    // The parse only validates: "0.5" is rejected as below 1, and "abc" throws and
                    // asks for a valid number. "10" passes, and the original string, not the
                    // parsed double, is sent as the fee.
                    try {
                        double amount = Double.parseDouble(money);
                        if (amount < 1) {
                            et_money.setError("充值金额大于1元");
                            et_money.requestFocus();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        et_money.setError("请输入有效数值");
                        et_money.requestFocus();
                        return;
                    }
                    // Any choice other than btn_alipay, including no selection (-1), goes to
                    // WeChat.
                    int checkedRadioButtonId = rg_pay_way.getCheckedRadioButtonId();
                    if (checkedRadioButtonId == R.id.btn_alipay) {
                        alipay(money);
                    } else {//微信支付
                        wxpay(money);
                    }
                }
            });
        }
    }

    /**
     * Receiver registered once WXPay reports onPay; it is null whenever nothing is registered, and
     * unRegisterFinishReceiver relies on that.
     */
    private BroadcastReceiver wxpayOKReceiver;

    private void unRegisterFinishReceiver() {
        if (wxpayOKReceiver == null) {
            return;
        }
        // unregisterReceiver throws if the receiver is not registered. The finally block clears
        // the field either way, so a second call returns early.
        try {
            unregisterReceiver(wxpayOKReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wxpayOKReceiver = null;
        }
    }

    private void wxpay(String fee) {
        Map<String, String> map = new ArrayMap<>(2);
        map.put("fee", fee);
        map.put("remark", "发件端微信充值");
        // Drops any earlier recharge request so only the latest tap's order is handled.
        HttpUtil.cancelCall(rechargeCall);
        rechargeCall = new WXPay(UrlConstant.toBeWalletRecharge, new WXPay.OnPayListener() {

            @Override
            public void onPay() {
                // Callbacks can arrive after the activity is gone, and registering a receiver then
                // would outlive it.
                if (destroyed()) {
                    return;
                }
                // Removes a receiver left from an earlier tap, so at most one is registered.
                unRegisterFinishReceiver();
                // waits for the broadcast sent once the WeChat payment has succeeded
                wxpayOKReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only sets the result; the activity stays open, and the receiver removes
                        // itself after the first broadcast.
                        RechargeActivity.this.setResult(RESULT_OK);
                        unRegisterFinishReceiver();
                    }
                };
                // The action matched is the string WXPay.APP_ID, so the sender must broadcast with
                // exactly that action.
                registerReceiver(wxpayOKReceiver, new IntentFilter(WXPay.APP_ID));
            }

            @Override
            public void onCancel(String msg) {
                if (destroyed()) {
                    return;
                }
                showToast(msg);
            }
        }).pay(map, this);
    }

    private void alipay(final String fee) {
        Map<String, String> map = new ArrayMap<>(2);
        map.put("fee", fee);
        map.put("remark", "发件端支付宝充值");
        HttpUtil.cancelCall(rechargeCall);
        rechargeCall = HttpUtil.sendPost(UrlConstant.toBeWalletRechargeAli, map, new HTTPCallback<BaseModel<String>>(false) {

            @Override
            protected void onSuccess(BaseModel<String> model) {
                if (destroyed()) {
                    return;
                }
                // payV2 blocks until the Alipay flow returns, so the UI work below goes through
                // showToastUI and runOnUiThread. model.object is the order string returned by the
                // server.
                PayTask alipay = new PayTask(RechargeActivity.this);
                Map<String, String> result = alipay.payV2(model.object, true);
                //成功回调中获取支付结果
                if (result == null || result.isEmpty()) {
                    showToastUI("支付失败");
                    return;
                }
                String status = result.get("resultStatus");//返回码
                String memo = result.get("memo");//返回码描述
                // Only status 9000 opens PayAfterActivity with the amount text; any other status
                // shows the memo.
                if ("9000".equals(status)) {
                    // Checked again because the user may have left during the blocking payV2 call.
                    if (destroyed()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PayAfterActivity.startActivity(RechargeActivity.this, "充值金额：" + fee + "元", true);
                        }
                    });
                } else {
                    showToastUI(memo);
                }
            }

            @Override
            protected void onError(int code, @NonNull String errorMsg) {
                YLog.d("toBeWalletRechargeAli", code + ":" + errorMsg);
                if (destroyed()) {
                    return;
                }
                showToastUI("网络异常");
            }

            @Override
            protected void onFailure(int code, @NonNull String errorMsg) {
                if (destroyed()) {
                    return;
                }
                showToastUI(errorMsg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from PayAfterActivity.REQ_CODE is forwarded, which marks the recharge
        // as done for whoever started this activity.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case PayAfterActivity.REQ_CODE:
                setResult(RESULT_OK);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The request is torn down before the base class runs. The receiver is removed last, so no
        // late broadcast can set the result.
        HttpUtil.destoryCall(rechargeCall);
        super.onDestroy();
        unRegisterFinishReceiver();
    }
}
