/*
 * Sets a new login password for the mobile number passed in the intent. The confirm button checks
 * both fields and posts the MD5 hash, with app id, version code and platform, to forgetPwd. On
 * success it posts commonLoginOut for the current user, and the result of that call opens
 * SetNewLoginPswSuccessActivity with a success flag before this screen finishes. Both request
 * handles are kept so they can be cancelled before reuse and in onDestroy.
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
import android.widget.EditText;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.MD5;
import com.norvario.bld.utils.SystemUtil;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/**
 * 重设登录密码
 */
public class SetNewLoginPswActivity extends BaseActivity implements DpOrSpConstant {

    private EditText new_psw, et_confirm_psw;
    private String mobile;

    /**
     * A null phone falls back to UserInfo.getMobile(), which becomes the mobile sent with
     * forgetPwd.
     */
    public static void startActivity(Activity activity, String phone) {
        activity.startActivity(new Intent(activity, SetNewLoginPswActivity.class)
                .putExtra("mobile", phone == null ? UserInfo.getMobile() : phone));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_login_psw);

        mobile = getIntent().getStringExtra("mobile");

        findCommonToolbar("修改登录密码").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Utils.getTextView(this, R.id.fuck_caifan, _26);
        new_psw = Utils.getTextView(this, R.id.new_psw, _28);

        Utils.getTextView(this, R.id.fuck_caifan_1, _26);
        et_confirm_psw = Utils.getTextView(this, R.id.et_confirm_psw, _28);

        Utils.getTextView(this, R.id.btn_apply_confirm, _32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPwd(v);
            }
        });
    }

    @Override
    protected void onDestroy() {
        HttpUtil.cancelCall(forgetPwdCall);
        HttpUtil.cancelCall(commonLoginOutCall);
        super.onDestroy();
    }

    private Call forgetPwdCall, commonLoginOutCall;

    private void forgetPwd(final View v) {
        String newPassword = new_psw.getText().toString().trim();
        // Both fields are trimmed first, so an entry of only spaces counts as empty. The only
        // checks are emptiness and equality; there is no length rule.
        if (TextUtils.isEmpty(newPassword)) {
            new_psw.setError("请输入密码");
            new_psw.requestLayout();
            return;
        }
        String confirmPassword = et_confirm_psw.getText().toString().trim();
        if (!confirmPassword.equals(newPassword)) {
            et_confirm_psw.setError("2次密码不同");
            et_confirm_psw.requestLayout();
            return;
        }
        // appPlatform is sent as 1 both here and in the logout request.
        Map<String, String> map = new ArrayMap<>(3);
        map.put("mobile", mobile);
        map.put("newPassword", MD5.encode(newPassword));
        map.put("appId", String.valueOf(UserInfo.getAppId()));
        map.put("appVersion", String.valueOf(SystemUtil.getAppVersionCode(this)));
        map.put("appPlatform", String.valueOf(1));
        // Disabled during the request. Failure and error re-enable it; the success path ends in
        // finish, so the button stays off.
        v.setEnabled(false);
        HttpUtil.cancelCall(forgetPwdCall);
        forgetPwdCall = HttpUtil.sendPost(UrlConstant.forgetPwd, map, new HTTPCallback<BaseModel>() {
            @Override
            protected void onFailure(int errorCode, @NonNull String errorMsg) {
                if (destroyed()) return;
                v.setEnabled(true);
                showToast(errorMsg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String errorMsg) {
                YLog.e("forgetPwd", errorCode + ":" + errorMsg);
                if (destroyed()) return;
                v.setEnabled(true);
            }

            @Override
            protected void onSuccess(BaseModel model) {
                // Once the password has changed, logs out the current session with userId,
                // platform 1 and the user agent as deviceType.
                Map<String, String> map = new ArrayMap<>(4);
                map.put("userId", String.valueOf(UserInfo.getUserId()));
                map.put("appPlatform", String.valueOf(1));
                map.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
                HttpUtil.cancelCall(commonLoginOutCall);
                commonLoginOutCall=HttpUtil.sendPost(UrlConstant.commonLoginOut, map, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onResponse(BaseModel response) {
                        if (destroyed()) return;
                        startActivity(response.success || response.code == 20003);
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String errorMsg) {
                        if (destroyed()) return;
                        // A transport error still opens the result screen, with false.
                        startActivity(false);
                    }
                });
            }
        });
    }

    /**
     * Common exit: shows the result screen with the given flag and removes this screen.
     */
    private void startActivity(boolean success) {
        SetNewLoginPswSuccessActivity.startActivity(this, success);
        finish();
    }
}
