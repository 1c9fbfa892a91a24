/*
 * Order detail screen for an unpaid order that lets the user pay by WeChat, Alipay or account
 * balance. A pay button click reaches payOrder with the chosen button id. payOrder may first post
 * a price increase, then hands the same argument map to pay, which dispatches on that id. Each
 * request is kept in payCall, and any earlier one is cancelled before a new one starts; each
 * request picks its URL by whether expressOrderType is 2. A successful payment sets RESULT_OK and
 * finishes, which for WeChat happens only when a broadcast arrives.
 */
package com.norvario.bld.activity.my_order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.alipay.sdk.app.PayTask;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseOrderDetailActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.OrderViewModel;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.utils.WXPay;

import java.util.Map;

import okhttp3.Call;

public class UnPayOrderActivity extends BaseOrderDetailActivity {

    /**
     * Single slot for the current increase or payment request, cancelled when the next one starts
     * and released in onDestroy.
     */
    private Call payCall;
    private BroadcastReceiver wxpayOKReceiver;

    public static void startActivity(Activity activity, int orderId, int expressOrderType) {
        startActivity(activity, UnPayOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_un_pay_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress01);
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, this);
        payButtonView = new OrderViewModel.PayButtonView(findViewById(R.id.ll_pay_button));
        if (payButtonView.btn_pay != null) {
            payButtonView.btn_pay.setOnClickListener(this);
        }

        orderViewModel.tv_cancel.setOnClickListener(this);//未支付，取消订单
        orderViewModel.tv_modify.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the pending request and the WeChat receiver so neither can act on a finished
        // screen.
        super.onDestroy();
        HttpUtil.destoryCall(payCall);
        unRegisterFinishReceiver();
    }

    @Override
    protected void cancelOrder() {
        cancelNotPayOrder();
    }

    @Override
    protected void setData(Order data) {
        super.setData(data);
        payButtonView.setData(data);
    }

    @Override
    protected void payOrder(final int payId) {
        // mOrder stays null until the order detail loads, so no payment can start before then.
        if (mOrder == null) {
            showToast("获取不到订单id");
            return;
        }
        final Map<String, String> argMap = new ArrayMap<>(2);
        argMap.put("orderId", String.valueOf(mOrder.orderId));

        // Raise the order price first when the total increase reaches the minimum, then pay
        double increase = orderIncrease + mOrder.orderIncrease;
        // Adds the pending increase to the one already on the order: with orderIncrease 2,
        // mOrder.orderIncrease 3 and minPrice 1 the sum 5 passes and fee "5.0" is posted. With
        // minPrice 10 the order is paid directly with only orderId. A minPrice of 0 sends even a
        // zero increase.
        if (increase >= minPrice) {
            argMap.put("fee", String.valueOf(increase));
            HttpUtil.cancelCall(payCall);
            String url = mOrder.expressOrderType == 2 ? UrlConstant.addOrderIncreaseSecond : UrlConstant.addOrderIncrease;
            payCall = HttpUtil.sendPost(url, argMap, new HTTPCallback<BaseModel>() {

                @Override
                protected void onSuccess(BaseModel data) {
                    if (destroyed()) return;
                    // The toast appears only when orderIncrease is positive; the label shows the
                    // combined total either way.
                    if (orderIncrease > 0) showToast("订单加价成功，正在支付...");
                    if (goodsInfoView.tv_plused != null)
                        goodsInfoView.tv_plused.setText((orderIncrease + mOrder.orderIncrease) + "元");
                    // fee is dropped from the shared map so the payment request carries only
                    // orderId.
                    argMap.remove("fee");
                    pay(argMap, payId);
                }

                @Override
                protected void onError(int code, @NonNull String errorMessage) {
                    onFailure(code, "网络异常");
                }

                @Override
                protected void onFailure(int code, @NonNull String errorMessage) {
                    if (destroyed()) return;
                    showToast(errorMessage);
                }
            });
        } else {
            pay(argMap, payId);
        }
    }

    /**
     * Dispatches on the clicked button id; any other id sends nothing.
     */
    private void pay(Map<String, String> argMap, int payId) {
        switch (payId) {
            case R.id.btn_pay_wechat: {
                payOrderByWx(argMap);
            }
            break;

            case R.id.btn_pay_alipay: {
                payOrderByAli(argMap);
            }
            break;

            case R.id.btn_pay_balance: {
                payOrderByBalance(argMap);
            }
            break;
        }
    }

    private void payOrderByBalance(Map<String, String> argMap) {
        if (mOrder == null) {
            showToast("暂未获取订单信息，请稍后...");
            return;
        }
        HttpUtil.cancelCall(payCall);
        String url = mOrder.expressOrderType == 2 ? UrlConstant.payOrderByBalanceQuick : UrlConstant.payOrderByBalance;
        payCall = HttpUtil.sendPost(url, argMap, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel data) {
                if (destroyed()) return;
                showToast("订单支付成功");
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            protected void onError(int code, @NonNull String errorMessage) {
                onFailure(code, "网络异常");
            }

            @Override
            protected void onFailure(int code, @NonNull String errorMessage) {
                if (destroyed()) return;
                showToast(errorMessage);
            }
        });
    }

    private void unRegisterFinishReceiver() {
        // Returns early when nothing is registered. unregisterReceiver throws for a receiver that
        // isn't registered, so the exception is caught and the field cleared in finally, which
        // makes repeat calls no-ops.
        if (wxpayOKReceiver == null) return;
        try {
            unregisterReceiver(wxpayOKReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wxpayOKReceiver = null;
        }
    }

    private void payOrderByWx(Map<String, String> argMap) {
        if (mOrder == null) {
            showToast("暂未获取订单信息，请稍后...");
            return;
        }
        HttpUtil.cancelCall(payCall);
        String url;
        if (mOrder.expressOrderType == 2) {
            url = UrlConstant.payOrderByWxQuick;
        } else {
            url = UrlConstant.payOrderByWx;
        }
        // WXPay sends the request to url and reports through the listener; the call it returns
        // takes the payCall slot so it can be cancelled like the others.
        payCall = new WXPay(url, new WXPay.OnPayListener() {
            @Override
            public void onPay() {
                if (destroyed()) return;
                // Drops any receiver left from an earlier attempt so at most one waits for the
                // result.
                unRegisterFinishReceiver();
                // Finishes the activity once the WeChat payment result is broadcast
                wxpayOKReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Unregisters itself first so a second broadcast cannot finish the screen
                        // again.
                        unRegisterFinishReceiver();
                        UnPayOrderActivity.this.setResult(Activity.RESULT_OK);
                        finish();
                    }
                };
                // The filter's action is WXPay.APP_ID; a broadcast with that action finishes this
                // screen with RESULT_OK.
                registerReceiver(wxpayOKReceiver, new IntentFilter(WXPay.APP_ID));
            }

            @Override
            public void onCancel(String errorMessage) {
                if (destroyed()) return;
                showToast(errorMessage);
            }
        }).pay(argMap, this);
    }

    private void payOrderByAli(Map<String, String> argMap) {
        if (mOrder == null) {
            showToast("暂未获取订单信息，请稍后...");
            return;
        }
        HttpUtil.cancelCall(payCall);
        String url = mOrder.expressOrderType == 2 ? UrlConstant.payOrderByAliQuick : UrlConstant.payOrderByAli;
        payCall = HttpUtil.sendPost(url, argMap, new HTTPCallback<BaseModel<String>>(false) {

            @Override
            protected void onSuccess(BaseModel<String> data) {
                if (destroyed()) return;
                PayTask aliPay = new PayTask(UnPayOrderActivity.this);
                // payV2 blocks until the Alipay flow returns, so the UI work after it goes through
                // runOnUiThread or showToastUI.
                final Map<String, String> payResult = aliPay.payV2(data.object, true);
                if (payResult != null && !payResult.isEmpty()) {
                    String resultStatus = payResult.get("resultStatus");
                    // Only resultStatus "9000" counts as paid; any other status shows the returned
                    // memo, and a null or empty result map shows a generic failure.
                    if ("9000".equals(resultStatus)) {
                        // Checked again because the screen may have been destroyed while payV2 was
                        // blocking.
                        if (destroyed()) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("支付成功");
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        showToastUI(payResult.get("memo"));
                    }
                } else {
                    showToastUI("支付失败");
                }
            }

            @Override
            protected void onError(int code, @NonNull String errorMessage) {
                onFailure(code, "网络异常");
            }

            @Override
            protected void onFailure(int code, @NonNull String errorMessage) {
                if (destroyed()) return;
                showToastUI(errorMessage);
            }
        });
    }
}
