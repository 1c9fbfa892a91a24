/*
 * Dialog built from a layout id or a ready view under a given theme. Its dismiss hides the soft
 * keyboard from the dialog's window before closing it.
 */
package com.norvario.bld.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int contentLayoutId, int themeId) {
        super(context,themeId);
        setContentView(contentLayoutId);
    }

    public CustomDialog(Context context, View contentView, int themeId) {
        super(context, themeId);
        setContentView(contentView);
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden first, using the decor view's window token. The dialog is
        // dismissed only if it is showing, and any exception from that call is printed, not
        // thrown.
        Window window = getWindow();
        if(window != null){
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
        }
        if(isShowing()){
            try {
                super.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
