/*
 * Static factories for the app's dialogs: two bottom sheets that pick a photo source or a payment
 * method, a payment password dialog, a prompt to set a password, and a fee tips dialog. Each
 * bottom sheet routes all its buttons to the one caller-supplied listener, so the caller tells
 * buttons apart by view id. The payment sheet also starts a balance request and fills in the
 * balance text when the response arrives. Each factory only builds the dialog; showing it is left
 * to the caller.
 */
package com.norvario.bld.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.my.setting.ModifyPswByPhoneActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.widget.CustomDialog;
import com.norvario.bld.widget.PayPsdInputView;

import java.lang.ref.WeakReference;

public class BottomDialog {

    /**
     * The camera, album and cancel buttons all share the given listener. Each one is null-checked,
     * so a layout without one of them does not crash.
     */
    public static BottomSheetDialog createDialog(Activity activity, View.OnClickListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.layout_menu_take_picture);
        Window window = dialog.getWindow();
        if (window != null) {
            // design_bottom_sheet is the container that BottomSheetDialog wraps around the
            // content. Its background is tinted with a colour whose leading 7f is the alpha byte,
            // roughly half opaque.
            View sheetView = window.findViewById(R.id.design_bottom_sheet);
            sheetView.setBackgroundColor(Color.parseColor("#7fF8F9FA"));
        }
        View btn_camera = dialog.findViewById(R.id.btn_camera);
        View btn_album = dialog.findViewById(R.id.btn_album);
        View btn_cancel = dialog.findViewById(R.id.btn_cancel);
        if (btn_camera != null) {
            btn_camera.setOnClickListener(listener);
        }
        if (btn_album != null) {
            btn_album.setOnClickListener(listener);
        }
        if (btn_cancel != null) {
            btn_cancel.setOnClickListener(listener);
        }

        return dialog;
    }


    /**
     * This always returns null, so a caller can write dialog = closeDialog(dialog) to cancel and
     * clear its field in one step. A null dialog, or one that is not showing, is left alone.
     */
    public static BottomSheetDialog closeDialog(BottomSheetDialog dialog) {
        if (null != dialog && dialog.isShowing()) {
            dialog.cancel();
        }
        return null;
    }

    public static BottomSheetDialog createPayDialog(Activity activity, View.OnClickListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.layout_menu_pay);
        View btn_pay_balance = dialog.findViewById(R.id.btn_pay_balance);
        View btn_pay_wechat = dialog.findViewById(R.id.btn_pay_wechat);
        View btn_pay_alipay = dialog.findViewById(R.id.btn_pay_alipay);
        View btn_cancel = dialog.findViewById(R.id.btn_cancel);

        View tv_balance = dialog.findViewById(R.id.tv_balance);
        // The instanceof test also handles a missing view: when findViewById returns null, no
        // balance request is sent.
        if (tv_balance instanceof TextView) {
            // The TextView is held weakly, so a slow balance response does not keep a closed
            // dialog and its activity in memory. Each callback returns early once the view has
            // been collected.
            final WeakReference<TextView> textView = new WeakReference<>((TextView) tv_balance);
            HttpUtil.sendGet(UrlConstant.getCommonBalance, null, new HTTPCallback<BaseModel<String>>() {

                @Override
                protected void onError(int errorCode, @NonNull String message) {
                    YLog.e("getCommonBalance", errorCode + ":" + message);
                    TextView tv = textView.get();
                    if (null == tv) return;
                    // On a network error or a failure reply, the balance text is cleared rather
                    // than left showing any earlier value.
                    tv.setText("");
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String message) {
                    TextView tv = textView.get();
                    if (null == tv) return;
                    tv.setText("");
                }

                @Override
                protected void onSuccess(BaseModel<String> model) {
                    TextView tv = textView.get();
                    if (null == tv) return;
                    // The server's balance string is shown unformatted inside the label.
                    tv.setText("(剩余¥" + model.object + "元)");
                }
            });
        }

        if (btn_pay_balance != null) {
            btn_pay_balance.setOnClickListener(listener);
        }
        if (btn_pay_wechat != null) {
            btn_pay_wechat.setOnClickListener(listener);
        }
        if (btn_pay_alipay != null) {
            btn_pay_alipay.setOnClickListener(listener);
        }
        if (btn_cancel != null) {
            btn_cancel.setOnClickListener(listener);
        }
        // Back and outside taps do not close the payment sheet, so the caller's listener,
        // including its cancel button, is the only way out.
        dialog.setCancelable(false);
        return dialog;
    }

    public static CustomDialog inputDialog(final Activity activity, PayPsdInputView.OnTextChangedListener listener) {
        final CustomDialog dialog = new CustomDialog(activity, R.layout.layout_psw_dialog, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        final PayPsdInputView editText = (PayPsdInputView) dialog.findViewById(R.id.et_input_psw);
        // The height of the password field is forced to Utils.pixel(110), and requestLayout
        // applies the new size.
        editText.getLayoutParams().height = Utils.pixel(110);
        editText.requestLayout();

        final Window window = dialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog width is 90% of the full screen width, rounded; for example, 1080 px
            // gives 972 px. Resources.getSystem() reads the device metrics, not those of the
            // activity.
            lp.width = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels * 0.9f);
        }

        editText.setOnTextChangedListener(listener);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The typed password is cleared on every dismiss, including cancel and the close
                // button, so reopening the same dialog starts empty.
                editText.setText("");
            }
        });
        dialog.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        // The activity is held weakly and checked with Utils.isDestroyed before the password reset
        // screen is opened, so a stale tap after the activity is gone does nothing.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        dialog.findViewById(R.id.tv_forgot_psw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = activityRef.get();
                if (Utils.isDestroyed(activity)) return;
                ModifyPswByPhoneActivity.startActivity(activity);
            }
        });
        return dialog;
    }

    /**
     * Both buttons call the same listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static AlertDialog showSetPswDialog(Activity activity, DialogInterface.OnClickListener orderListener) {
        return new AlertDialog.Builder(activity)
                .setTitle("设置支付密码")
                .setIcon(R.drawable.push)
                .setMessage("未设置支付密码，是否现在设置？")
                .setPositiveButton("设置", orderListener)
                .setNegativeButton("取消", orderListener)
                .create();
    }

    public static CustomDialog feeTipDialog(Activity activity){
        final CustomDialog dialog = new CustomDialog(activity,R.layout.layout_dialg_fee_tips,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        Window window = dialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // This dialog is 80% of the screen width; for example, 1080 px gives 864 px.
            lp.width = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels * 0.8f);
        }
        TextView textView = (TextView) dialog.findViewById(R.id.tv_close);
        // The close text size comes from DpOrSpConstant._32 and is read as sp, so it follows the
        // user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DpOrSpConstant._32);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        return dialog;
    }

}
