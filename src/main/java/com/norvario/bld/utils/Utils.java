/*
 * Static helpers for screens and views, with no state of their own. isDestroyed is the shared
 * lifecycle test: the Activity keyboard helper and the payment code call it before touching an
 * Activity. The other helpers cover short toasts, dp-to-pixel scaling, TextView lookup that also
 * sets the text size in sp, and hiding or showing the soft keyboard.
 */
package com.norvario.bld.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.model.DpOrSpConstant;

/**
 * 视图工具类
 */

public class Utils {

    /**
     * A null Activity counts as destroyed. A BaseActivity answers from its own destroyed() flag.
     * Any other Activity uses the framework isDestroyed on API 17 and above, and below 17 it is
     * always reported as alive.
     */
    public static boolean isDestroyed(Activity activity){
        if(activity == null){
            return true;
        }else if(activity instanceof BaseActivity){
            return ((BaseActivity) activity).destroyed();
        }
        return Build.VERSION.SDK_INT >= 17 && activity.isDestroyed();
    }

    /**
     * Uses the application context so the toast does not keep the caller's Activity alive. The
     * shown toast is returned so the caller can cancel it.
     */
    public static Toast shwoToast(@NonNull Context context, @NonNull String str){
        Toast toast = Toast.makeText(context.getApplicationContext(),str,Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * dp转换成px
     * @param dp
     * @return
     */
    public static int pixel(float dp){
        // Scales dp by densityDpi over ppi from DpOrSpConstant and rounds to the nearest pixel; if
        // that ratio were 2, then 1.3 dp gives 2.6, which rounds to 3.
        return Math.round(DpOrSpConstant.densityDpi * dp / DpOrSpConstant.ppi);
    }

    /**
     * Returns null when the id is absent or the found view is not a TextView; otherwise it applies
     * the size in sp before returning. The cast to T is unchecked, so a wrong T fails only where
     * the caller stores the result.
     */
    @Nullable
    public static <T extends TextView> T getTextView(View view, @IdRes int id, float sp){
        View view1 = view.findViewById(id);
        if(view1 instanceof TextView){
            T textView = (T) view1;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp);
            return textView;
        }else{
            return null;
        }
    }
    /**
     * Same lookup as the View overload, but it searches the Activity's content.
     */
    @Nullable
    public static <T extends TextView> T getTextView(Activity context, @IdRes int id, float sp){
        View view1 = context.findViewById(id);
        if(view1 instanceof TextView){
            T textView = (T) view1;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp);
            return textView;
        }else{
            return null;
        }
    }

    /**
     * 隐藏输入法
     * @param view
     */
    public static void hideSoftInput(View view){
        // Flag 0 asks for the keyboard to be hidden for the window that holds this view, whatever
        // way it was opened.
        if(view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 隐藏输入法
     * @param activity
     */
    public static void hideSoftInput(Activity activity){
        // Needs a focused view with a window token, because the keyboard is hidden from that
        // view's window. HIDE_NOT_ALWAYS leaves open a keyboard shown with SHOW_FORCED, so a
        // keyboard raised by showSoftInput stays up here, while the View overload closes it.
        if (isDestroyed(activity)) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null && imm.isActive() && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null){
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Posts the request on the view's queue to run 128 ms later instead of at once. SHOW_FORCED
     * keeps the keyboard up until it is hidden explicitly.
     */
    public static void showSoftInput(final View view){
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view,InputMethodManager.SHOW_FORCED);
            }
        },128);
    }

}
