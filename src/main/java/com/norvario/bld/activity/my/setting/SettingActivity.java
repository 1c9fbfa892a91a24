/*
 * Settings screen that leads to changing the login or payment password, logging out, and checking
 * for an app update. Each row click reaches onClick. There it either starts another screen at once
 * or first makes an HTTP call whose callbacks re-enable the clicked view and act only if the
 * activity is not destroyed. The update path creates a checker that asks for storage permission
 * before downloading. The download then starts either in the grant callback or in
 * onRequestPermissionsResult, matched by the stored request code. onDestroy ends both pending HTTP
 * calls.
 */
package com.norvario.bld.activity.my.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.YHAPP;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.common.LoginActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.CheckUpdateApk;
import com.norvario.bld.utils.MPermission;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class SettingActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
    private Call commonLoginOutCall;
    private Call checkAccountPasswordExistCall;
    private CheckUpdateApk mApkUpdateChecker;
    /**
     * Holds the request code returned by MPermission, so onRequestPermissionsResult can tell its
     * own result from others. It stays 0 until an update download asks for permission.
     */
    private int WRITE_EXTERNAL_STORAGE;
    private TextView tv_app_version;

    /**
     * When acquireSetPayPassword is true, the pay-password row skips the server check and opens
     * the editor with true.
     */
    public static void startActivity(Activity activity, boolean acquireSetPayPassword) {
        Intent intent = new Intent(activity, SettingActivity.class);
        intent.putExtra("setPayPassword", acquireSetPayPassword);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findCommonToolbar("设置").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.modify_login_psw, _28).setOnClickListener(this);
        Utils.getTextView(this, R.id.modify_pay_psw, _28).setOnClickListener(this);
        Utils.getTextView(this, R.id.exit_app, _28).setOnClickListener(this);
        View view = findViewById(R.id.check_apk_update);
        view.setOnClickListener(this);
        // These two text views are looked up inside the update row, not in the whole layout.
        Utils.getTextView(view, R.id.fuck_caifan, _28);
        tv_app_version = Utils.getTextView(view, R.id.tv_app_version, _28);
        setVersionName();
    }

    private void setVersionName() {
        try {
            // Reads this app's own package info. If it throws, the stack trace is printed and the
            // version text keeps what the layout gave it.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // For example, versionName "2.1" is shown as "V 2.1".
            tv_app_version.setText("V " + pi.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.modify_login_psw:
                ModifyPswByPhoneActivity.startActivity(SettingActivity.this, null, true);
                break;
            case R.id.modify_pay_psw:
                // Reads the extra set by startActivity; false when the screen was started without
                // it.
                if (getIntent().getBooleanExtra("setPayPassword", false)) {
                    EditePayPswActivity.accountPasswordSetting(this, true);
                    break;
                }
                // Disabling the row blocks repeat taps until a callback re-enables it. Each
                // callback re-enables it unless the activity is destroyed.
                view.setEnabled(false);
                // Cancels any earlier existence check before replacing the field.
                HttpUtil.cancelCall(checkAccountPasswordExistCall);
                checkAccountPasswordExistCall = HttpUtil.sendGet(UrlConstant.checkAccountPasswordExist, null, new HTTPCallback<BaseModel<Boolean>>() {
                    @Override
                    protected void onSuccess(BaseModel<Boolean> baseModel) {
                        if (destroyed())
                            return;
                        view.setEnabled(true);
                        // The server's Boolean is passed as the editor's flag, the same flag the
                        // extra forces to true.
                        EditePayPswActivity.accountPasswordSetting(SettingActivity.this, baseModel.object);
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String desc) {
                        if (destroyed())
                            return;
                        view.setEnabled(true);
                        showToast(desc);
                    }

                    @Override
                    protected void onError(int code, @NonNull String desc) {
                        // The error is logged before the destroyed check, so it is recorded even
                        // after the screen is gone. Unlike onFailure, no toast is shown here.
                        YLog.e("checkAccountPasswordExist", code + ":" + desc);
                        if (destroyed())
                            return;
                        view.setEnabled(true);
                    }
                });
                break;
            case R.id.exit_app:
                // Cancels any earlier logout call before starting a new one.
                HttpUtil.cancelCall(commonLoginOutCall);
                view.setEnabled(false);
                Map<String, String> map = new ArrayMap<>(4);
                map.put("userId", String.valueOf(UserInfo.getUserId()));
                // The request carries the same three fields as the logout in
                // SetNewLoginPswSuccessActivity, with appPlatform fixed at 1.
                map.put("appPlatform", String.valueOf(1));
                map.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
                commonLoginOutCall = HttpUtil.sendPost(UrlConstant.commonLoginOut, map, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onResponse(BaseModel baseModel) {
                        if (destroyed())
                            return;
                        // Success or code 20003 clears user info, opens login, finishes this
                        // screen, then runs the app-level logout. Any other reply shows
                        // "code:message" and re-enables the row; for example code 500 with message
                        // "x" shows "500:x".
                        if (baseModel.success || baseModel.code == 20003) {
                            UserInfo.logout();
                            Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                            YHAPP.getApp().logout();
                        } else {
                            showToast(baseModel.code + ":" + baseModel.message);
                            view.setEnabled(true);
                        }
                    }

                    @Override
                    protected void onError(int code, @NonNull String desc) {
                        YLog.e("commonLoginOut", code + ":" + desc);
                        if (destroyed())
                            return;
                        // A network error only re-enables the row, with no message to the user.
                        view.setEnabled(true);
                    }
                });
                break;
            case R.id.check_apk_update:
                //下载更新
                mApkUpdateChecker = new CheckUpdateApk().checkUpdateApk(true, new CheckUpdateApk.OnPreDownloadListener() {
                    @Override
                    public void onPreDownload() {
                        WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(SettingActivity.this, new MPermission.OnGrantedListener() {
                            @Override
                            public void onGranted(int requestCode, String[] permissions) {
                                // The checker is nulled once the download starts, so this callback
                                // and onRequestPermissionsResult cannot both start it.
                                if (mApkUpdateChecker != null) {
                                    mApkUpdateChecker.downloadApk();
                                    mApkUpdateChecker = null;
                                }
                            }
                        });
                    }
                });
                break;
            default:
                // Any other id has its listener removed, so that view no longer reaches this
                // method.
                view.setOnClickListener(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on the result whose code matches the stored one.
        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            // An empty result array counts as denied and shows the toast asking for storage
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mApkUpdateChecker != null) {
                    mApkUpdateChecker.downloadApk();
                    mApkUpdateChecker = null;
                }
            } else
                showToast("下载apk需要磁盘读写权限来存放安装包，请前往系统设置权限");
        }
    }

    @Override
    protected void onDestroy() {
        // Ends both pending calls before the base class tears down.
        HttpUtil.destoryCall(commonLoginOutCall);
        HttpUtil.destoryCall(checkAccountPasswordExistCall);
        super.onDestroy();
    }
}
