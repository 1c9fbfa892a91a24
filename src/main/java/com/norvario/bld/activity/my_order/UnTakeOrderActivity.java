/*
 * Shows an express order that has not been taken yet, lets the user choose a price increase and
 * pay it by account balance, WeChat or Alipay, and shows a counter of the time since the order was
 * created. setTime computes the elapsed time from orderTime and posts the activity itself as a
 * Runnable on tv_ordered_time; run then advances the displayed text by one second and reposts
 * itself, and onPause removes it. Each payment path sends orderId and orderIncrease as "fee",
 * cancels the previous payCall, uses a quick-order URL when expressOrderType is 2, and on success
 * finishes with RESULT_OK. onDestroy releases payCall and the WeChat receiver.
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
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseOrderDetailActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.OrderViewModel;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.WXPay;
import com.norvario.bld.utils.YLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class UnTakeOrderActivity extends BaseOrderDetailActivity implements Runnable{
    private TextView tv_ordered_time;
    /**
     * Order creation time in epoch milliseconds. onCreate sets it to now, and setData replaces it
     * with the parsed createTime.
     */
    private long orderTime;
    /**
     * The single payment request in flight, shared by the three payment paths; each path cancels
     * it before replacing it.
     */
    private Call payCall;

    public static void startActivity(Activity activity,int orderId,int expressOrderType){
        startActivity(activity,UnTakeOrderActivity.class,orderId,expressOrderType);
    }
    @Override
    protected int getContentViewId() {
        return R.layout.activity_un_take_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until setData supplies the real creation time, the counter counts from the moment the
        // screen opened.
        orderTime = System.currentTimeMillis();
        orderViewModel = new OrderViewModel.OrderHeadView(this,R.mipmap.img_progress02);

        userInfoView = new OrderViewModel.UserInfoView(findViewById(R.id.ll_user_info));
        goodsInfoView = new OrderViewModel.GoodsInfoView(this,null);
        View tv = Utils.getTextView(this, R.id.btn_pay, _32);
        if (tv != null){
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The pay button rejects a zero or negative increase here before handing the
                    // click to the activity's own onClick.
                    if(orderIncrease <= 0){
                        showToast("请选择加价");
                    }else {
                        UnTakeOrderActivity.this.onClick(v);
                    }
                }
            });
        }
        View plusPriceCard = findViewById(R.id.ll_plus_price);
        plusPriceCard.setOnClickListener(this);
        Utils.getTextView(plusPriceCard,R.id.fuck_caifan,_28);
        tv_ordered_time = Utils.getTextView(plusPriceCard, R.id.tv_ordered_time, _22);
        OrderViewModel.setMarginBottom(scrollview,plusPriceCard);
        orderViewModel.tv_cancel.setOnClickListener(this);
        orderViewModel.tv_modify.setOnClickListener(this);
    }

    @Override
    protected void setData(Order order) {
        super.setData(order);
        try {
            // createTime must match "yyyy-MM-dd HH:mm", so seconds count from the start of the
            // creation minute. On ParseException, orderTime keeps its earlier value and the
            // counter is not restarted.
            orderTime = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA).parse(order.createTime).getTime();
            // Drops the pending tick before setTime posts a new one, so restarting here does not
            // start a second tick chain.
            tv_ordered_time.removeCallbacks(this);
            setTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void setTime() {
            // Example: an elapsed time of 3725000 ms gives t=3725, so h=1, m=2, s=5 and the text
            // "1:2:5". Parts are not zero-padded, and h keeps growing past 24.
            long t = System.currentTimeMillis()-orderTime;
            t/=1000;
            long h = t/3600;
            long m = t%3600/60;
            long s = t%60;
            String text = "距下单时间："+h+":"+m+":"+s;
            tv_ordered_time.setText(text);
            // Schedules run one second later; run continues the ticking from the text instead of
            // recomputing it.
            tv_ordered_time.postDelayed(UnTakeOrderActivity.this, 1000);
    }

    // Advances the displayed elapsed time "h:m:s" by one second, then reschedules itself
    @Override
    public void run() {
        // The label must be separated from h:m:s by exactly one full-width colon. If the split
        // does not give two parts, the text is written back unchanged and the tick is still
        // reposted.
        String text = tv_ordered_time.getText().toString();
        String[] split = text.split("：");
        if(split.length == 2){
            String[] hms = split[1].split(":");
            // Trace of "0:59:59": s becomes 60, so m becomes 60, so h becomes 1, giving "1:0:0".
            // When s stays below 60, the hour and minute parts are kept as the original text.
            int s = Integer.parseInt(hms[2]);
            s++;
            int m = 0;
            int h = 0;
            if(s>=60){
                m = Integer.parseInt(hms[1]);
                m++;
                s = 0;
                if(m>=60){
                    h = Integer.parseInt(hms[0]);
                    h++;
                    m = 0;
                    hms[0] = h+"";
                }
                hms[1] = m+"";
            }
            text = split[0]+"："+
                    hms[0]+":"+
                    hms[1]+":"+
                    s;
        }
        tv_ordered_time.setText(text);
        tv_ordered_time.postDelayed(this,1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the counter from orderTime so that time spent paused is included, then
        // restarts the tick chain.
        setTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second tick while the screen is not visible.
        tv_ordered_time.removeCallbacks(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the pending payment call and unregisters any WeChat result receiver.
        HttpUtil.destoryCall(payCall);
        unRegisterFinishReceiver();
    }

    @Override
    protected void cancelOrder() {
        // Cancelling this order uses the base class's cancellation for orders that have already
        // been paid.
        cancelHavePayOrder();
    }

    @Override
    protected void payOrder(int viewId) {
        // Payment requires the order to be loaded and the increase to be at least minPrice.
        // Unknown button ids go to the base implementation.
        if(mOrder == null){
            showToast("获取不到订单id");
        }else if (orderIncrease < minPrice){
            showToast("请选择加价");
        }else {
            switch (viewId){
                case R.id.btn_pay_balance:
                    payByBalance();
                    break;
                case R.id.btn_pay_wechat:
                    subPayOrderByWx();
                    break;
                case R.id.btn_pay_alipay:
                    addOrderPriceByAli();

                    break;
                default:
                    super.payOrder(viewId);
            }
        }
    }

    private void payByBalance() {
        Map<String,String> params = new ArrayMap<>(2);
        params.put("orderId",String.valueOf(mOrder.orderId));
        params.put("fee",String.valueOf(orderIncrease));
        HttpUtil.cancelCall(payCall);
        // Balance payment completes on the server, so a successful response finishes the screen at
        // once.
        payCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.subPayOrderByBalanceQuick : UrlConstant.subPayOrderByBalance, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel baseModel) {
                // The response can arrive after the activity is destroyed; this check keeps toasts
                // and finish from running on a dead activity.
                if(destroyed())return;
                showToast("订单支付成功");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(int errCode, @NonNull String msg) {
                if(destroyed())return;
                showToast(msg);
            }

            @Override
            protected void onError(int exceptionCode, @NonNull String msg) {
                YLog.e("subPayOrderByBalance",exceptionCode+":"+msg);
                if(destroyed())return;
                showToast("网络异常");
            }
        });
    }

    /**
     * Can be called repeatedly: it returns when no receiver is set, swallows unregister errors,
     * and clears the field in finally so the next call does nothing.
     */
    private void unRegisterFinishReceiver() {
        if(wxpayOKReceiver == null)return;
        try {
            unregisterReceiver(wxpayOKReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            wxpayOKReceiver = null;
        }
    }

    private BroadcastReceiver wxpayOKReceiver;
    private void subPayOrderByWx() {
        Map<String,String> params = new ArrayMap<>(2);
        params.put("orderId",String.valueOf(mOrder.orderId));
        params.put("fee",String.valueOf(orderIncrease));
        HttpUtil.cancelCall(payCall);
        String url = mOrder.expressOrderType == 2 ? UrlConstant.subPayOrderByWx : UrlConstant.addOrderPriceByWechat;
        // WXPay sends the request and starts payment. onPay registers a receiver for broadcasts
        // whose action is WXPay.APP_ID; when one arrives, the receiver unregisters itself and
        // finishes with RESULT_OK.
        payCall = new WXPay(url, new WXPay.OnPayListener() {
            @Override
            public void onPay() {
                if(destroyed())return;
                //如果已经注册了一个，防止多次注册
                unRegisterFinishReceiver();
                wxpayOKReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        unRegisterFinishReceiver();
                        UnTakeOrderActivity.this.setResult(RESULT_OK);
                        UnTakeOrderActivity.this.finish();
                    }
                };
                registerReceiver(wxpayOKReceiver,new IntentFilter(WXPay.APP_ID));
            }

            @Override
            public void onCancel(String msg) {
                if(destroyed())return;
                showToast(msg);

            }
        }).payStr(params,this);
    }

    private void addOrderPriceByAli() {
        Map<String,String> params = new ArrayMap<>(2);
        params.put("orderId",String.valueOf(mOrder.orderId));
        params.put("fee",String.valueOf(orderIncrease));
        HttpUtil.cancelCall(payCall);
        // The server returns the Alipay order string in model.object. Alipay's PayTask.payV2
        // blocks until the user finishes, so the UI work in this callback goes through
        // runOnUiThread and showToastUI.
        payCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.subPayOrderByAliQuick : UrlConstant.addOrderPriceByAli, params, new HTTPCallback<BaseModel<String>>(false) {
            @Override
            protected void onSuccess(BaseModel<String> model) {
                if(destroyed())return;
                PayTask authTask = new PayTask(UnTakeOrderActivity.this);
                Map<String, String> result = authTask.payV2(model.object, true);
                // A null or empty result means failure. A resultStatus of "9000" is treated as
                // success, and any other status shows the returned memo.
                if(result == null || result.isEmpty()){
                    showToastUI("支付失败");
                }else if ("9000".equals(result.get("resultStatus"))){
                    if(destroyed())return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("订单支付成功");
                            setResult(RESULT_OK);
                            finish();
                        }
                    });

                }else {
                    showToastUI(result.get("memo"));
                }
            }

            @Override
            protected void onFailure(int errCode, @NonNull String msg) {
                if(destroyed())return;
                showToastUI(msg);
            }

            @Override
            protected void onError(int exceptionCode, @NonNull String msg) {
                YLog.e("subPayOrderByBalance",exceptionCode+":"+msg);
                if(destroyed())return;
                showToastUI("网络异常");
            }
        });
    }
}
