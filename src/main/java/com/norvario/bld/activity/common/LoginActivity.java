/*
 * Signs a user in with a phone number and password. Input comes from the password field's Go
 * action or the login button; login validates it, hashes the password with MD5 and posts it with
 * device and app details. On success, the returned ids and token go to UserInfo, MainActivity
 * starts and this screen closes. Otherwise the button is re-enabled and a message is shown.
 * Register and forgot-password screens open with the typed phone filled in when it is valid, and
 * registration can send back a mobile and password to fill the fields.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.my.setting.ModifyPswByPhoneActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.LoginResult;
import com.norvario.bld.utils.MD5;
import com.norvario.bld.utils.RegUtils;
import com.norvario.bld.utils.SystemUtil;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class LoginActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    private EditText et_user,et_psw;
    /**
     * The only login request in flight; it is cancelled before each new login and destroyed in
     * onDestroy.
     */
    private Call commonLoginCall;
    private View btn_login;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findCommonToolbar("登录").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View view = findViewById(R.id.fl_logo);
        // The logo area height is set in code from a scaled pixel value, so requestLayout is
        // needed for it to take effect.
        view.getLayoutParams().height = Utils.pixel(336);
        view.requestLayout();
        et_user = Utils.getTextView(this, R.id.et_user, _28);
        et_psw = Utils.getTextView(this, R.id.et_psw, _28);
        et_psw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles Go once per press: soft keyboards pass a null event, while hardware keys
                // fire for both down and up and only down is accepted.
                if (actionId == EditorInfo.IME_ACTION_GO && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)){
                    login();
                    return true;
                }
                return false;
            }
        });
        View btn_register = Utils.getTextView(this, R.id.btn_register, _28);
        if (btn_register != null)btn_register.setOnClickListener(this);
        View btn_forgot = Utils.getTextView(this, R.id.btn_forgot, _28);
        if (btn_forgot != null)btn_forgot.setOnClickListener(this);
        btn_login = Utils.getTextView(this, R.id.btn_login, _32);
        if (btn_login != null)btn_login.setOnClickListener(this);
        // Fills in the last stored mobile and places the cursor at its end.
        String mobile = UserInfo.getMobile();
        if (mobile != null){
            et_user.setText(mobile);
            et_user.setSelection(mobile.length());
        }
    }

    @Override
    public void onClick(View v) {
        String phone;
        switch (v.getId()){
            case R.id.btn_register:
                phone = et_user.getText().toString().trim();
                Intent intent = new Intent(this, RegisterActivity.class);
                // Only a valid phone number is forwarded; request code 0 is matched in
                // onActivityResult.
                if (RegUtils.isPhoneNo(phone))intent.putExtra("phone", phone);
                startActivityForResult(intent, 0);
                break;
            case R.id.btn_forgot:
                phone = et_user.getText().toString().trim();
                if (!RegUtils.isPhoneNo(phone))phone = null;
                ModifyPswByPhoneActivity.startActivity(this, phone, true);
                break;
            case R.id.btn_login:
                login();
                break;
            // Any other view routed here loses its click listener.
            default:
                v.setOnClickListener(null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registration can return a mobile and password, which fill the fields so the user can log
        // in straight away.
        if (resultCode == Activity.RESULT_OK && requestCode == 0 && data != null){
            String mobile = data.getStringExtra("mobile");
            if (mobile != null)et_user.setText(mobile);
            String psw = data.getStringExtra("password");
            if (psw != null)et_psw.setText(psw);
        }
    }

    /**
     * Checks the password before the phone number; an empty password stops there, and each failed
     * check sets an error on its field and focuses it.
     */
    private void login() {
        String user, password;
        password = et_psw.getText().toString();
        if (password.length() <= 0){
            et_psw.setError("请输入密码");
            et_psw.requestFocus();
            return;
        }
        user = et_user.getText().toString();
        if (!RegUtils.isPhoneNo(user)){
            et_user.setError("登录名为手机号");
            et_user.requestFocus();
            return;
        }
        // Only the MD5 hash of the password is passed on to the request.
        login(user, MD5.encode(password));
    }

    private void login(final String mobile, String md5Password) {
        Utils.hideSoftInput(et_psw);
        Utils.hideSoftInput(et_user);

        Map<String, String> parameter=new ArrayMap<>();
        parameter.put("mobile", mobile);
        parameter.put("password", md5Password);
        parameter.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
        parameter.put("deviceId", UserInfo.getClientId());
        // appPlatform is always sent as the fixed value 1.
        parameter.put("appPlatform", String.valueOf(1));
        parameter.put("appVersion", String.valueOf(SystemUtil.getAppVersionCode(this)));

        // Disabled to block repeat taps until a response arrives; every failure path re-enables
        // it.
        btn_login.setEnabled(false);

        HttpUtil.cancelCall(commonLoginCall);
        commonLoginCall = HttpUtil.sendPost(
                UrlConstant.commonLogin,
                parameter,
                new HTTPCallback<BaseModel<LoginResult>>() {

                    @Override
                    protected void onFailure(int code, @NonNull String msg) {
                        if (destroyed())return;
                        showToast(msg);
                        btn_login.setEnabled(true);
                    }

                    @Override
                    protected void onError(int code, @NonNull String error) {
                        // Logged before the destroyed check, so the error is recorded even after
                        // the screen is gone.
                        YLog.e("commonLogin", code + ":" + error);
                        if (destroyed())return;
                        btn_login.setEnabled(true);
                        showToast("网络异常");
                    }

                    @Override
                    protected void onSuccess(BaseModel<LoginResult> model) {
                        if (destroyed())return;
                        // A success response without an object is treated as a failure: its code
                        // and message are shown and the button is re-enabled.
                        if (model.object != null){
                            UserInfo.login(model.object.userId, model.object.accessToken, model.object.appId, model.object.passportId, mobile);
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            showToast("登录成功");
                            finish();
                            return;
                        }
                        showToast(model.code + ":" + model.message);
                        btn_login.setEnabled(true);
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(commonLoginCall);
        super.onDestroy();
    }
}
