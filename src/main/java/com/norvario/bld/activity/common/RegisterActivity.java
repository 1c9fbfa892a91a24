/*
 * Registration form for a phone number, image captcha, SMS code, password and optional invitation
 * code. On open it fetches an image captcha; tapping the image refreshes it, and tapping the code
 * button sends an SMS code using the typed captcha. The register button checks the fields in order
 * and posts them. On success it returns the mobile and password to the caller in the result
 * intent. Each network call is kept in a field, so a repeated request cancels the older one and
 * onDestroy can release all three.
 */
package com.norvario.bld.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.norvario.bld.R;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.CaptchaComm;
import com.norvario.bld.utils.MD5;
import com.norvario.bld.utils.RegUtils;
import com.norvario.bld.utils.SystemUtil;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.VerificationCode;

import java.util.Map;

import okhttp3.Call;

/**
 * 注册
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener,DpOrSpConstant {
    private EditText et_user, et_v_img_code, et_vcode, et_psw,et_invitation_code;
    private CheckBox cb_agree;
    private ImageView auth_code_view;
    private VerificationCode tv_get_vcode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findCommonToolbar("注册").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Each field is looked up through Utils.getTextView with a size constant from
        // DpOrSpConstant.
        et_user = Utils.getTextView(this, R.id.et_user, _28);
        et_v_img_code = Utils.getTextView(this, R.id.et_v_img_code, _28);
        et_vcode = Utils.getTextView(this, R.id.et_vcode, _28);
        et_psw = Utils.getTextView(this, R.id.et_psw, _28);
        et_invitation_code = Utils.getTextView(this, R.id.et_invitation_code, _28);

        auth_code_view = findView(R.id.auth_code_view);
        // Fixes the captcha image at 216 by 90, converted through Utils.pixel, before it is first
        // filled.
        ViewGroup.LayoutParams lp = auth_code_view.getLayoutParams();
        lp.width = Utils.pixel(216);
        lp.height = Utils.pixel(90);
        auth_code_view.setLayoutParams(lp);
        auth_code_view.requestLayout();
        auth_code_view.setOnClickListener(this);
        // A valid phone number passed by the caller fills the field and puts the cursor at its
        // end; any other value leaves the field empty.
        String phone = getIntent().getStringExtra("phone");
        if (RegUtils.isPhoneNo(phone)) {
            et_user.setText(phone);
            et_user.setSelection(phone.length());
        }
        tv_get_vcode = Utils.getTextView(this, R.id.tv_get_vcode, _28);
        tv_get_vcode.setOnClickListener(this);
        cb_agree = Utils.getTextView(this, R.id.cb_agree, _24);
        Utils.getTextView(this, R.id.register_item, _24).setOnClickListener(this);
        Utils.getTextView(this, R.id.btn_register, _32).setOnClickListener(this);

        // The first captcha is fetched at once, so the image is ready when the form appears.
        getCaptcha();
    }

    private Call getBase64ImgCaptchaCall;

    private void getCaptcha() {
        // Cancels any older captcha request, so only the newest image is shown.
        HttpUtil.cancelCall(getBase64ImgCaptchaCall);
        getBase64ImgCaptchaCall = CaptchaComm.getCaptcha(auth_code_view);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.tv_get_vcode:
                // The agreement box must be checked before an SMS code is sent as well as before
                // registering.
                if (!cb_agree.isChecked()) {
                    showToast("请同意注册协议");
                    return;
                }
                final String mobile = et_user.getText().toString().trim();
                if (!RegUtils.isPhoneNo(mobile)) {
                    et_user.setError("请输入正确的手机号码");
                    et_user.requestFocus();
                } else {
                    // Copies the captcha image's tag onto the captcha input field, which
                    // sendCaptcha receives together with the phone number.
                    et_v_img_code.setTag(auth_code_view.getTag());
                    HttpUtil.cancelCall(sendCaptchaCall);
                    // Captcha type 3 here matches the captchaType sent with the registration
                    // below.
                    sendCaptchaCall = CaptchaComm.sendCaptcha(mobile, 3, et_v_img_code, tv_get_vcode);
                }
                break;
            case R.id.auth_code_view:
                getCaptcha();
                break;
            case R.id.register_item:
                WebActivity.startActivity(this, UrlConstant.sender_reg_protocol, "注册协议");
                break;
            case R.id.btn_register:
                if (!cb_agree.isChecked()) {
                    showToast("请同意注册协议");
                    return;
                }
                // Checks run in the order phone, SMS code, password, invitation code. The first
                // failure marks its field, takes focus and stops the registration.
                final String user = et_user.getText().toString().trim();
                if (!RegUtils.isPhoneNo(user)) {
                    et_user.setError("请输入正确的手机号码");
                    et_user.requestFocus();
                    return;
                }

                final String verCode = et_vcode.getText().toString().trim();
                if (TextUtils.isEmpty(verCode)) {
                    et_vcode.setError("请输入验证码");
                    et_vcode.requestFocus();
                    return;
                }
                final String psw = et_psw.getText().toString().trim();
                if (TextUtils.isEmpty(psw)) {
                    et_psw.setError("请设置登录密码");
                    et_psw.requestFocus();
                    return;
                }
                Map<String, String> params = new ArrayMap<>(8);
                params.put("mobile", user);
                // Only the MD5 of the password goes into the request; the plain text is kept for
                // the result intent.
                params.put("password", MD5.encode(psw));
                params.put("clientIp", SystemUtil.getClientIP());
                params.put("verificationCode", verCode);
                params.put("captchaType", "3");
                params.put("appId", String.valueOf(UserInfo.getAppId()));
                // The invitation code is optional and is not trimmed, and an empty code sends no
                // parentCode. A non-empty code must be at most 10 characters and parse as an int.
                // So "12345" is sent, while "12a" or an 11-character code is rejected.
                final String inviteCode = et_invitation_code.getText().toString();
                final int length = inviteCode.length();
                if(length>0){
                    if(length>10){
                        et_invitation_code.setError("邀请码不超过10位");
                        et_invitation_code.requestFocus();
                        return;
                    }else{
                        try {
                            Integer.parseInt(inviteCode);
                        } catch (NumberFormatException e) {
                            et_invitation_code.setError("邀请码为数字");
                            et_invitation_code.requestFocus();
                            return;
                        }
                    }
                    params.put("parentCode", inviteCode);
                }

                // The button stays disabled while the request runs and is enabled again only on
                // failure or error.
                view.setEnabled(false);
                HttpUtil.cancelCall(regPassportCall);
                regPassportCall = HttpUtil.sendPost(UrlConstant.regPassport, params, new HTTPCallback<BaseModel>() {

                    @Override
                    protected void onSuccess(BaseModel bean) {
                        showToast("注册成功！");

                        Intent data = new Intent();
                        data.putExtra("mobile", user);
                        data.putExtra("password", psw);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String msg) {
                        if (destroyed()) return;
                        // Server messages that mention the verification code are shown on the SMS
                        // code field instead of as a toast.
                        if (msg.contains("验证码")) {
                            et_vcode.setError(msg);
                            et_vcode.requestFocus();
                        } else {
                            showToast(msg);
                        }
                        view.setEnabled(true);
                    }

                    @Override
                    protected void onError(int code, @NonNull String msg) {
                        YLog.e("regPassport", code + ":" + msg);
                        if (destroyed()) return;
                        showToast("网络异常");
                        view.setEnabled(true);
                    }
                });
                break;
            default:
                view.setOnClickListener(null);
                break;
        }
    }

    private Call sendCaptchaCall, regPassportCall;

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(sendCaptchaCall);
        HttpUtil.destoryCall(regPassportCall);
        HttpUtil.destoryCall(getBase64ImgCaptchaCall);

        // Stops the SMS button's countdown before the activity is torn down.
        tv_get_vcode.stopCountdown(null);
        super.onDestroy();
    }
}
