/*
 * Verifies a phone number before a password reset. An image captcha loads when the screen opens
 * and reloads on tap; an SMS code is requested for the entered number; and the next button checks
 * that code with the server. isLogin, read from the intent, sets the toolbar title, the captcha
 * type (4 for login, 2 otherwise) and the next screen: SetNewLoginPswActivity for login, or
 * EditePayPswActivity's SMS reset for payment. On success the screen sets RESULT_OK and finishes,
 * and a caller waiting on requestCode can react to that. The three request handles are cancelled
 * before reuse and destroyed in onDestroy.
 */
package com.norvario.bld.activity.my.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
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
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.CaptchaComm;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.VerificationCode;

import java.util.Map;

import okhttp3.Call;

/**
 * 手机验证修改密码
 */
public class ModifyPswByPhoneActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    private EditText et_v_img_code, et_vcode, et_phone;
    private VerificationCode verification_code;
    private ImageView auth_code_view;
    private Call getBase64ImgCaptchaCall;

    /**
     * Request code passed to startActivityForResult; EditePayPswActivity matches against it in
     * onActivityResult.
     */
    public static final int requestCode = 0;

    /**
     * A null phone falls back to UserInfo.getMobile(); onCreate prefills the field only when the
     * resulting extra is non-null.
     */
    public static void startActivity(Activity activity, String phone, boolean isLogin) {
        activity.startActivityForResult(new Intent(activity, ModifyPswByPhoneActivity.class)
                        .putExtra("isLogin", isLogin)
                        .putExtra("phone", phone == null ? UserInfo.getMobile() : phone)
                , requestCode);

    }

    /**
     * Payment variant: no explicit phone and isLogin false.
     */
    public static void startActivity(Activity activity) {
        startActivity(activity, null, false);
    }


    private boolean isLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_login_psw);
        isLogin = getIntent().getBooleanExtra("isLogin", false);
        findCommonToolbar(isLogin ? "修改登录密码" : "忘记支付密码").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.fuck_caifan, _26);

        et_phone = Utils.getTextView(this, R.id.et_phone, _28);
        String phone = getIntent().getStringExtra("phone");
        if (phone != null) {
            et_phone.setText(phone);
            // Puts the cursor after the prefilled number.
            et_phone.setSelection(phone.length());
        }

        Utils.getTextView(this, R.id.fuck_caifan_1, _26);
        et_v_img_code = Utils.getTextView(this, R.id.et_v_img_code, _28);
        et_vcode = Utils.getTextView(this, R.id.et_vcode, _28);
        verification_code = Utils.getTextView(this, R.id.verification_code, _28);
        verification_code.setOnClickListener(this);
        Utils.getTextView(this, R.id.btn_next, _32).setOnClickListener(this);
        auth_code_view = findView(R.id.auth_code_view);
        ViewGroup.LayoutParams layoutParams = auth_code_view.getLayoutParams();
        layoutParams.width = Utils.pixel(216);
        layoutParams.height = Utils.pixel(90);
        auth_code_view.setLayoutParams(layoutParams);
        auth_code_view.requestLayout();
        auth_code_view.setOnClickListener(this);
        getCaptcha();
    }

    private void getCaptcha() {
        // Cancels any pending image request so that only the newest one can update the image.
        HttpUtil.cancelCall(getBase64ImgCaptchaCall);
        getBase64ImgCaptchaCall = CaptchaComm.getCaptcha(auth_code_view);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.auth_code_view: {
                getCaptcha();
                return;
            }
            case R.id.btn_next: {
                final String phone = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    et_phone.setError("请输入手机号码");
                    et_phone.requestFocus();
                    return;
                }
                String vcode = et_vcode.getText().toString().trim();
                // Only a minimum length of four is checked here; the server decides whether the
                // code is right.
                if (vcode.length() < 4) {
                    et_vcode.setError("请输入验证码");
                    et_vcode.requestFocus();
                    return;
                }

                Map<String, String> map = new ArrayMap<>(4);
                map.put("phone", phone);
                // The type must match the one used when the SMS was sent in the verification_code
                // branch: 4 for login, 2 for payment.
                map.put("captchaType", isLogin ? "4" : "2");
                map.put("captcha", vcode);
                // Disabled while validating. Failure and error re-enable it; success leaves it off
                // because startActivity finishes the screen.
                v.setEnabled(false);
                HttpUtil.cancelCall(validateCaptchaCall);
                validateCaptchaCall = HttpUtil.sendGet(UrlConstant.validateCaptcha, map, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onSuccess(BaseModel model) {
                        if (destroyed()) return;
                        startActivity();
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String errorMsg) {
                        if (destroyed()) return;
                        et_vcode.setError(errorMsg);
                        et_vcode.requestLayout();
                        v.setEnabled(true);
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String errorMsg) {
                        YLog.e("sendCaptcha", errorCode + ":" + errorMsg);
                        if (destroyed()) return;
                        showToast("网络异常");
                        v.setEnabled(true);
                    }
                });
                return;
            }
            case R.id.verification_code: {
                String phone = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    et_phone.setError("请输入手机号码");
                    et_phone.requestLayout();
                    return;
                }
                // Copies the image view's tag onto the image-code field, which is passed to
                // sendCaptcha together with the number, the type and the countdown view.
                et_v_img_code.setTag(auth_code_view.getTag());
                HttpUtil.cancelCall(sendCaptchaCall);
                sendCaptchaCall = CaptchaComm.sendCaptcha(phone, isLogin ? 4 : 2, et_v_img_code, verification_code);
                break;
            }
            default:
                // Any other id that reaches this listener has the listener removed.
                v.setOnClickListener(null);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(sendCaptchaCall);
        HttpUtil.destoryCall(validateCaptchaCall);
        HttpUtil.destoryCall(getBase64ImgCaptchaCall);
        // Stops the SMS countdown on the verification_code view before the screen is torn down.
        verification_code.stopCountdown(null);
        super.onDestroy();
    }

    /**
     * Chooses the next screen from isLogin, then reports RESULT_OK before finishing.
     */
    private void startActivity() {
        if (isLogin) {
            SetNewLoginPswActivity.startActivity(this, et_phone.getText().toString().trim());
        } else {
            EditePayPswActivity.resetPassword(this);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    private Call sendCaptchaCall, validateCaptchaCall;
}
