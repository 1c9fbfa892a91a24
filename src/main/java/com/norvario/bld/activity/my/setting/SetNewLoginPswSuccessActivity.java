/*
 * Shows a countdown after the login password has been changed, then sends the user to the login
 * screen or the main screen. onCreate starts a one-second tick on the countdown view. Unless the
 * caller says the session has already ended, it also posts a logout request whose reply sets
 * exited. The toolbar arrow, the button, the back key and the countdown reaching zero all call
 * close(), which does nothing while that request is pending.
 */
package com.norvario.bld.activity.my.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.YHAPP;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.common.LoginActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.Utils;

import java.util.Map;

import okhttp3.Call;

/**
 * The activity is itself the Runnable posted to tv_cut_down, so run() is the countdown tick.
 */
public class SetNewLoginPswSuccessActivity extends BaseActivity implements DpOrSpConstant, Runnable {
    private Call commonLoginOutCall;
    private TextView tv_cut_down;
    /**
     * exited picks the route in close(): true goes to login, false goes to the main screen.
     * watting is true while the logout request is in flight. Both are volatile so writes made in
     * the HTTP callbacks are seen by the code that reads them.
     */
    private volatile boolean exited, watting;

    /**
     * Passing exited as true says the session is already closed, so no logout request is sent and
     * close() goes to the login screen.
     */
    public static void startActivity(Activity activity, boolean exited) {
        Intent intent = new Intent(activity, SetNewLoginPswSuccessActivity.class);
        intent.putExtra("exited", exited);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_login_psw_success);
        exited = getIntent().getBooleanExtra("exited", false);
        findCommonToolbar("修改成功").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        Utils.getTextView(this, R.id.fuck_caifan, _32);
        tv_cut_down = Utils.getTextView(this, R.id.tv_cut_down, _24);
        Utils.getTextView(this, R.id.fuck_caifan_1, _24);
        Utils.getTextView(this, R.id.btn_come_back, _32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The first tick fires one second after creation, and each tick posts the next one itself.
        tv_cut_down.postDelayed(this, 1000);
        if (!exited) {
            Map<String, String> map = new ArrayMap<>(4);
            map.put("userId", String.valueOf(UserInfo.getUserId()));
            map.put("appPlatform", String.valueOf(1));
            map.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
            // This is set before sending, so any close() in the meantime waits for the reply.
            watting = true;
            // Cancels any earlier request held in the field before the field is replaced.
            HttpUtil.cancelCall(commonLoginOutCall);
            commonLoginOutCall = HttpUtil.sendPost(UrlConstant.commonLoginOut, map, new HTTPCallback<BaseModel>() {
                @Override
                protected void onResponse(BaseModel baseModel) {
                    watting = false;
                    // After destroy the reply is ignored, but watting has already been cleared
                    // above.
                    if (destroyed())
                        return;
                    // Code 20003 counts the same as a successful logout. Any other reply leaves
                    // exited false, and so does onError, so close() later goes to the main screen.
                    exited = baseModel.success || baseModel.code == 20003;
                }

                @Override
                protected void onError(int code, @NonNull String desc) {
                    watting = false;
                }
            });
        }
    }

    @Override
    public void run() {
        String s = tv_cut_down.getText().toString();
        // The text must be an integer followed by exactly one trailing character. For example "5s"
        // becomes "5", then 4, so the view shows "4s" and posts again. "1s" gives 0 and closes. A
        // non-numeric prefix makes parseInt throw.
        int n = Integer.parseInt(s.substring(0, s.length() - 1)) - 1;
        if (n > 0) {
            tv_cut_down.setText(n + "s");
            tv_cut_down.postDelayed(this, 1000);
        } else {
            // Nothing is posted here, so this is the final tick.
            close();
        }
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(commonLoginOutCall);
        // Removes any pending tick so run() cannot fire after destroy.
        tv_cut_down.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // While the logout request is pending, every path into close() returns here without
        // acting.
        if (watting)
            return;
        if (exited) {
            // Clears local user info, opens the login screen, then calls the app-level logout.
            // This branch does not call finish() itself.
            UserInfo.logout();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            YHAPP.getApp().logout();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
