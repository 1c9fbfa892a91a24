/*
 * Collects a six-digit payment password on one screen that runs in three modes, chosen by the int
 * extra under key: set (0), confirm (1) and check (2). Set mode waits for the next button, then
 * relaunches this activity in confirm mode with the MD5 hash of the entry. Confirm and check modes
 * submit from the TV watcher as soon as six characters are entered. A passing check relaunches set
 * mode with the checked hash as oldPassword, so changing a password runs check, then set, then
 * confirm. Each request is held in mCall, cancelled before the next one starts and destroyed with
 * the activity.
 */
package com.norvario.bld.activity.my.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.MD5;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.PayPsdInputView;

import java.util.Map;

import okhttp3.Call;

/**
 * 支付密码
 */
public class EditePayPswActivity extends BaseActivity implements DpOrSpConstant {

    private PayPsdInputView et_input_psw;
    private View btn_next;
    private TextView tv_err;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edite_pay_psw);
        String title;
        TextView fuck_caifan = Utils.getTextView(this, R.id.fuck_caifan, _28);

        et_input_psw = findView(R.id.et_input_psw);
        et_input_psw.getLayoutParams().height = Utils.pixel(113);
        et_input_psw.requestLayout();

        tv_err = findView(R.id.tv_err);
        btn_next = Utils.getTextView(this, R.id.btn_next, _32);
        final View tv_forgot_psw = Utils.getTextView(this, R.id.tv_forgot_psw, _28);

        // An absent extra reads as 0, which is set mode; only values other than 0, 1 and 2 reach
        // the default branch, and it returns before any watcher or toolbar is attached.
        int type = getIntent().getIntExtra(key, 0);
        switch (type) {
            case setAccountPassword: //设置支付账户密码
                tv_forgot_psw.setVisibility(View.GONE);
                fuck_caifan.setText("请输入6位支付密码");
                btn_next.setVisibility(View.VISIBLE);
                // Only set mode uses the button. Just the hash is forwarded, and finish removes
                // this screen, so pressing back in confirm mode does not return to the first
                // entry.
                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pwd = et_input_psw.getText().toString();
                        if (pwd.length() == 6) {
                            Utils.hideSoftInput(et_input_psw);
                            Intent intent = new Intent(EditePayPswActivity.this, EditePayPswActivity.class)
                                    .putExtra("psw", MD5.encode(pwd))
                                    .putExtra(key, updateAccountPassword)
                                    .putExtra("oldPassword", getIntent().getStringExtra("oldPassword"))
                                    .putExtra("updateAccountPasswordBySms", getIntent().getBooleanExtra("updateAccountPasswordBySms", false));
                            startActivity(intent);
                            finish();
                        } else {
                            tv_err.setText("请输入6位数字密码");
                        }
                    }
                });
                title = "支付密码";
                break;
            case updateAccountPassword: //确认新的支付密码密码
                tv_forgot_psw.setVisibility(View.GONE);
                fuck_caifan.setText("确认新的交易密码");
                // Hiding the button is what lets the watcher's visibility test submit
                // automatically in confirm and check modes.
                btn_next.setVisibility(View.GONE);
                title = "新交易密码";
                break;
            case checkAccountPassword: //验证支付密码
                tv_forgot_psw.setVisibility(View.VISIBLE);
                fuck_caifan.setText("输入支付密码，完成身份验证");
                btn_next.setVisibility(View.GONE);
                // Opens phone verification for a result; onActivityResult closes this screen when
                // that flow returns RESULT_OK.
                tv_forgot_psw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModifyPswByPhoneActivity.startActivity(EditePayPswActivity.this);
                    }
                });
                title = "修改支付密码";
                break;
            default:
                return;
        }
        et_input_psw.addTextChangedListener(new TV(type));
        findCommonToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ModifyPswByPhoneActivity sets RESULT_OK just before it opens the SMS reset, so the check
        // screen leaves the back stack.
        if (requestCode == ModifyPswByPhoneActivity.requestCode && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(mCall);
        super.onDestroy();
    }

    private Call mCall;

    /**
     * Text watcher bound to the mode passed at construction; every edit clears the error line.
     */
    private class TV implements TextWatcher {
        private int state;

        TV(int type) {
            this.state = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            tv_err.setText("");
        }


        @Override
        public void afterTextChanged(Editable s) {
            // Acts at exactly six characters, and only while the next button is hidden, which
            // excludes set mode. For example, in check mode the sixth digit is hashed and posted;
            // in confirm mode the hash must equal the psw extra.
            if (btn_next.getVisibility() != View.VISIBLE && s.length() == 6) {
                String encode = MD5.encode(s.toString());
                // A null hash stops here with an error and is neither compared nor sent.
                if (encode == null) {
                    tv_err.setText("密码加密失败");
                    return;
                }
                if (state == updateAccountPassword) { //判断2次密码输入是否一致
                    if (!encode.equals(getIntent().getStringExtra("psw"))) {
                        tv_err.setText("2次密码不一致");
                    } else {
                        // If oldPassword is present (set by a passing check), the request updates
                        // with the old and new hashes. Otherwise the SMS flag from resetPassword
                        // selects updateAccountPasswordBySms with newPassword, and with neither
                        // the request goes to setAccountPassword with password.
                        String url;
                        Map<String, String> map = new ArrayMap<>(3);
                        String oldPassword = getIntent().getStringExtra("oldPassword");
                        if (oldPassword == null) {
                            if (getIntent().getBooleanExtra("updateAccountPasswordBySms", false)) {
                                url = UrlConstant.updateAccountPasswordBySms;
                                map.put("newPassword", encode);
                            } else { //设置密码
                                url = UrlConstant.setAccountPassword;
                                map.put("password", encode);
                            }
                        } else { //修改密码
                            url = UrlConstant.updateAccountPassword;
                            map.put("oldPassword", oldPassword);
                            map.put("newPassword", encode);
                        }
                        setUpdatePassword(url, map);
                    }
                } else if (state == checkAccountPassword) {
                    checkAccountPassword(encode);
                }
            }
        }
    }

    /**
     * SMS reset entry: opens set mode with the SMS flag true and no oldPassword, so the confirm
     * step posts to updateAccountPasswordBySms.
     */
    public static void resetPassword(Activity activity) { //重置
        activity.startActivity(new Intent(activity, EditePayPswActivity.class)
                .putExtra(key, setAccountPassword)
                .putExtra("updateAccountPasswordBySms", true)
        );
    }

    /**
     * has picks check mode, so an existing password is verified first; otherwise set mode is used
     * for a first password.
     */
    public static void accountPasswordSetting(Activity activity, boolean has) {
        activity.startActivity(new Intent(activity, EditePayPswActivity.class)
                .putExtra(key, has ? checkAccountPassword : setAccountPassword));
    }

    public static final String key = "Password";
    public static final int setAccountPassword = 0;
    public static final int updateAccountPassword = 1;
    public static final int checkAccountPassword = 2;

    /**
     * Used by all three confirm endpoints. On success it shows a toast and finishes; a server
     * failure shows its message under the input, and a transport error only shows a toast. The
     * earlier mCall is cancelled first, so deleting and retyping cannot leave two submissions
     * running.
     */
    private void setUpdatePassword(final String url, final Map<String, String> map) {
        Utils.hideSoftInput(et_input_psw);
        HttpUtil.cancelCall(mCall);
        mCall = HttpUtil.sendPost(url, map, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel model) {
                if (destroyed()) return;
                showToast("交易密码已更新");
                finish();
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String errorMsg) {
                if (destroyed()) return;
                tv_err.setText(errorMsg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String errorMsg) {
                YLog.e("setUpdatePassword", errorCode + ":" + errorMsg);
                if (destroyed()) return;
                showToast("网络异常");
            }
        });
    }

    /**
     * On success, opens set mode with this hash as oldPassword and finishes; the later confirm
     * step sends that hash to updateAccountPassword.
     */
    private void checkAccountPassword(final String encode) {
        Utils.hideSoftInput(et_input_psw);
        Map<String, String> map = new ArrayMap<>(2);
        map.put("password", encode);
        HttpUtil.cancelCall(mCall);
        mCall = HttpUtil.sendPost(UrlConstant.checkAccountPassword, map, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel model) {
                if (destroyed()) return;
                Intent intent = new Intent(EditePayPswActivity.this, EditePayPswActivity.class)
                        .putExtra(key, setAccountPassword)
                        .putExtra("oldPassword", encode);
                startActivity(intent);
                finish();
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String errorMsg) {
                if (destroyed()) return;
                tv_err.setText(errorMsg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String errorMsg) {
                YLog.e("checkAccountPassword", errorCode + ":" + errorMsg);
                if (destroyed()) return;
                showToast("网络异常");
            }
        });

    }
}
