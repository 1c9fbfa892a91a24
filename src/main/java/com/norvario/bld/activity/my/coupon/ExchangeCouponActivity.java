/*
 * Exchanges a coupon code in two steps: the typed image captcha is checked with a GET, and only
 * after that succeeds is the coupon code sent in a POST. onCreate loads the first captcha image,
 * the exchange button checks that both fields are filled and starts the chain, and tapping the
 * image loads a new one. Each of the three Call fields holds one in-flight request; it is
 * cancelled before being replaced and destroyed in onDestroy. A successful exchange sets RESULT_OK
 * and finishes, and CouponActivity uses that result to reload its lists.
 */
package com.norvario.bld.activity.my.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.CaptchaComm;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/**
 * 优惠券兑换
 *
 * @Package com.norvario.bld.activity.my.coupon
 */

public class ExchangeCouponActivity extends BaseActivity implements View.OnClickListener,DpOrSpConstant {
    private EditText et_exchange_code;
    private EditText et_vcode;
    private ImageView auth_code_view;
    /**
     * Handles to the in-flight coupon exchange, captcha image and captcha check requests.
     */
    private Call exchangeCoupon;

    private Call getBase64ImgCaptchaCall;
    private Call verifyImgCaptchaCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_exchange);

        Toolbar titleBar = findCommonToolbar("兑换优惠券");
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Opens the same coupon explanation screen that CouponActivity offers.
        titleBar.findViewById(R.id.ib_preferential).setOnClickListener(this);

        et_exchange_code = Utils.getTextView(this,R.id.et_exchange_code,_28);
        et_vcode = Utils.getTextView(this,R.id.et_vcode,_28);
        auth_code_view = findView(R.id.auth_code_view);
        // Gives the captcha image a fixed size of Utils.pixel(216) by Utils.pixel(90).
        ViewGroup.LayoutParams params = auth_code_view.getLayoutParams();
        params.width = Utils.pixel(216);
        params.height = Utils.pixel(90);
        auth_code_view.setLayoutParams(params);
        auth_code_view.requestLayout();
        auth_code_view.setOnClickListener(this);

        Utils.getTextView(this,R.id.btn_exchange,_32).setOnClickListener(this);

        // Loads the first captcha image so the user has a code to type.
        getCaptcha();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_preferential:
                startActivity(new Intent(this,CouponIllustrateActivity.class));
                break;
            case R.id.btn_exchange:
                // The exchange code is checked before the captcha, so when both are empty only the
                // exchange code gets an error.
                String et_code = et_exchange_code.getText().toString();
                if(TextUtils.isEmpty(et_code)){
                    et_exchange_code.setError("请输入兑换码");
                    et_exchange_code.requestFocus();
                    return;
                }
                String code = et_vcode.getText().toString();
                if(TextUtils.isEmpty(code)){
                    et_vcode.setError("请输入验证码");
                    et_vcode.requestFocus();
                    return;
                }
                // The captcha key comes from the image view's tag, so it has to match the image
                // currently shown; while a new image loads there is none, and "null" is refused.
                verifyImgCaptcha(v,code,String.valueOf(auth_code_view.getTag()),et_code);
                break;
            case R.id.auth_code_view:
                // Tapping the image loads a new captcha when the current one is hard to read.
                getCaptcha();
                break;
            default:
                // Any other view that reaches this listener has its click listener removed.
                v.setOnClickListener(null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops all three requests so that none of them delivers to a finished screen.
        HttpUtil.destoryCall(exchangeCoupon);
        HttpUtil.destoryCall(getBase64ImgCaptchaCall);
        HttpUtil.destoryCall(verifyImgCaptchaCall);
        super.onDestroy();
    }

    private void getCaptcha(){
        // Cancels an unfinished image request before starting another, so only one is in flight at
        // a time.
        HttpUtil.cancelCall(getBase64ImgCaptchaCall);
        getBase64ImgCaptchaCall = CaptchaComm.getCaptcha(auth_code_view);
    }

    private void verifyImgCaptcha(final View v, String captcha, String captchaKey, final String code){
        // The button stays disabled from here until the chain ends; each error and failure path
        // turns it back on, and a successful captcha check keeps it off while the exchange runs.
        v.setEnabled(false);
        Map<String,String> params = new ArrayMap<>(3);
        params.put("captcha",captcha);
        params.put("captchaKey",captchaKey);
        HttpUtil.cancelCall(verifyImgCaptchaCall);
        // The captcha and its key go out as query parameters of a GET request.
        verifyImgCaptchaCall = HttpUtil.sendGet(UrlConstant.verifyImgCaptcha, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onError(int status, @NonNull String msg) {
                YLog.e("verifyImgCaptcha",status+":"+msg);
                // Callbacks can arrive after the screen is destroyed, so every branch returns
                // early before touching any views.
                if(destroyed()) return;
                showToast("网络异常");
                v.setEnabled(true);
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String error_msg) {
                if(destroyed()) return;
                v.setEnabled(true);
                et_vcode.setError(error_msg);
                et_vcode.requestFocus();
                getCaptcha();
            }

            @Override
            protected void onSuccess(BaseModel baseModel) {
                if(destroyed()) return;
                Map<String,String> params = new ArrayMap<>(3);
                params.put("code",code);
                HttpUtil.cancelCall(exchangeCoupon);
                // Sends only the exchange code; the captcha was already accepted by the preceding
                // check.
                exchangeCoupon = HttpUtil.sendPost(UrlConstant.exchangeCoupon, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onError(int status, @NonNull String msg) {
                        YLog.e("exchangeCoupon",status+":"+msg);
                        if(destroyed()) return;
                        showToast("网络异常");
                        v.setEnabled(true);
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String error_msg) {
                        if(destroyed()) return;
                        showToast(error_msg);
                        et_exchange_code.setError(error_msg);
                        et_exchange_code.requestFocus();
                        v.setEnabled(true);
                    }

                    @Override
                    protected void onSuccess(BaseModel baseModel) {
                        // RESULT_OK reaches CouponActivity.onActivityResult under request code 123
                        // and triggers the reload there.
                        setResult(RESULT_OK);
                        if(destroyed()) return;
                        Utils.hideSoftInput(et_vcode);
                        Utils.hideSoftInput(et_exchange_code);
                        showToast("兑换成功");
                        et_exchange_code.setText("");
                        v.setEnabled(true);
                        // Closes the screen once the exchange succeeds.
                        finish();
                    }
                });
                // Loads a new image right after the exchange is sent, so any retry after a failed
                // exchange needs the code from the new image.
                getCaptcha();
            }
        });
    }
}
