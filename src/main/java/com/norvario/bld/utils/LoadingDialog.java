/*
 * Builds a ProgressDialog for an Activity through a chained builder that starts with a default
 * icon and title and is not cancelable unless changed; build only creates the dialog, and showing
 * and dismissing it are left to the caller.
 */
package com.norvario.bld.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.norvario.bld.R;

/**
 * Description: ProgressDialog 建造者
 */
public class LoadingDialog {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {

        private Activity activity;

        private int icon = R.drawable.push;
        private String title = "示例应用";
        private boolean cancelable;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialog build() {
            ProgressDialog progressDialog = new ProgressDialog(activity);

            // An icon of 0 or less means no icon, and a null title leaves the dialog untitled;
            // each build call makes a new dialog.
            if (this.icon > 0)
                progressDialog.setIcon(this.icon);

            if (this.title != null) {
                progressDialog.setTitle(this.title);
            }

            progressDialog.setCancelable(this.cancelable);

            return progressDialog;
        }
    }
}
