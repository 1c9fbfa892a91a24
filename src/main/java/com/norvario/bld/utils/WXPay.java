/*
 * Starts a WeChat app payment in two stages. A POST of the caller's parameters to the order url
 * returns a signed order, and sendReq turns that order into a PayReq for the WeChat SDK. pay
 * expects the response object to be the order itself, while payStr expects a JSON string whose
 * "url" field holds the order as JSON. Results reach the OnPayListener given at construction:
 * onPay when the request reaches WeChat, or onCancel with a message. The Activity is held only
 * weakly during the network call and is checked again before the SDK is used.
 */
package com.norvario.bld.utils;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.WXSign;

import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPay {
    /** The app id registered with WeChat; also the action of the pay-success broadcast the pay screens listen for. */
    public static final String APP_ID = "YOUR_WX_APP_ID";

    /**
     * Server endpoint that returns the signed order; both pay methods post to it.
     */
    private String url;
    private OnPayListener listener;

    public WXPay(@NonNull String url, @NonNull OnPayListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Returns the pending HTTP call so the caller can cancel it. It returns null when the Activity
     * is already gone, and in that case onCancel has already been called.
     */
    public Call pay(Map<String,String> map, Activity activity){
        if (Utils.isDestroyed(activity)) {
            listener.onCancel("界面已销毁，支付无法进行");
            return null;
        }
        // The weak reference keeps the pending request from holding the screen in memory. If the
        // reference is cleared before the reply comes, get() yields null, isDestroyed treats that
        // as destroyed, and sendReq cancels.
        final WeakReference<Activity> weakReference = new WeakReference<>(activity);
        return HttpUtil.sendPost(url, map, new HTTPCallback<BaseModel<WXSign>>() {
            @Override
            protected void onSuccess(BaseModel<WXSign> model) {
                // A reply without an order object is reported as a signing failure.
                if(model == null || model.object == null){
                    listener.onCancel("获取签名失败");
                }else{
                    sendReq(model.object,weakReference.get());
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                // A server failure passes its own message through, while onError logs the code and
                // reports a generic network message.
                listener.onCancel(msg);
            }

            @Override
            protected void onError(int code, @NonNull String msg) {
                YLog.e("wxPay",code + ":" + msg);
                listener.onCancel("网络异常");
            }
        });
    }

    /**
     * Variant for a wrapped order: the object is a string such as {"url":"{...order...}"}, so the
     * inner string is parsed a second time with Gson.
     */
    public Call payStr(Map<String,String> map, Activity activity){
        if (Utils.isDestroyed(activity)) {
            listener.onCancel("界面已销毁，支付无法进行");
            return null;
        }
        final WeakReference<Activity> weakReference = new WeakReference<>(activity);
        return HttpUtil.sendPost(url, map, new HTTPCallback<BaseModel<String>>() {
            @Override
            protected void onSuccess(BaseModel<String> model) {
                if(model == null || model.object == null){
                    listener.onCancel("获取签名失败");
                }else{
                    WXSign sign;
                    try {
                        // A malformed object or a missing "url" key throws JSONException, which
                        // ends in onCancel.
                        String str = new JSONObject(model.object).getString("url");
                        sign = new Gson().fromJson(str, WXSign.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onCancel("获取签名失败");
                        return;
                    }
                    if(sign == null){
                        listener.onCancel("获取签名失败");
                    }else{
                        sendReq(sign,weakReference.get());
                    }
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                listener.onCancel(msg);
            }

            @Override
            protected void onError(int code, @NonNull String msg) {
                YLog.e("wxPay",code + ":" + msg);
                listener.onCancel("网络异常");
            }
        });
    }

    /**
     * Checks run in order and the first failure cancels: screen gone, app registration refused,
     * WeChat not installed, then the SDK's own checkArgs on the filled request.
     */
    private void sendReq(WXSign sign, Activity activity){
        if(Utils.isDestroyed(activity)){
            listener.onCancel("界面已销毁，支付取消");
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity,null);
        boolean registerApp = api.registerApp(APP_ID);
        if(!registerApp){
            listener.onCancel("初始化微信接口失败");
            return;
        }
        if(!api.isWXAppInstalled()){
            listener.onCancel("微信未安装，无法完成支付");
            return;
        }
        PayReq payReq = new PayReq();
        payReq.appId = sign.appid;
        payReq.partnerId = sign.partnerid;
        payReq.prepayId = sign.prepayid;
        // An empty package value from the server falls back to the literal Sign=WXPay.
        if(TextUtils.isEmpty(sign.packageValue)){
            payReq.packageValue = "Sign=WXPay";
        }else{
            payReq.packageValue = sign.packageValue;
        }
        payReq.nonceStr = sign.noncestr;
        payReq.timeStamp = sign.timestamp;
        payReq.sign = sign.sign;
        YLog.e("PayReq",payReq.appId + "==>" + payReq.packageValue);
        boolean argsValid = payReq.checkArgs();
        if(!argsValid){
            listener.onCancel("微信支付参数有误");
            return;
        }
        // onPay means only that the SDK accepted the request for the WeChat app; the payment
        // result itself is not reported here.
        boolean sent = api.sendReq(payReq);
        if(sent){
            listener.onPay();
        }else{
            listener.onCancel("微信支付失败");
        }
    }

    public interface OnPayListener{
        void onPay();
        void onCancel(String msg);
    }

}
