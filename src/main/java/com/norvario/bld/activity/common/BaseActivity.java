/*
 * Base activity that the app's screens extend. It initialises the push service on every create,
 * reports resume and pause to analytics, and tracks whether the activity has been destroyed. It
 * also shows toasts through one reused Toast and sets up a shared toolbar layout. Asynchronous
 * callbacks in subclasses rely on destroyed() to skip work after teardown.
 */
package com.norvario.bld.activity.common;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.norvario.bld.R;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.push.DemoIntentService;
import com.norvario.bld.push.PushService;
import com.norvario.bld.utils.Utils;

public class BaseActivity extends AppCompatActivity {

    /**
     * A fallback for API levels below 17, where Activity.isDestroyed() does not exist.
     */
    private boolean isDestroyed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;

        // Runs on every activity creation, using the application context rather than the activity.
        PushManager.getInstance().initialize(getApplicationContext(), PushService.class);
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    public boolean destroyed() {
        if (Build.VERSION.SDK_INT < 17) {
            return isDestroyed;
        }
        return isDestroyed();
    }

    /**
     * The cast is unchecked: if the caller's target type does not match the view, a
     * ClassCastException is raised where the result is assigned.
     */
    protected <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    protected void showToast(String text) {
        if (text == null) {
            return;
        }

        // One Toast is reused, so new text replaces what is showing instead of queueing another
        // toast.
        Toast toast = mToast;
        if (toast == null) {
            // The destroyed check applies only when creating the first toast; an existing toast is
            // still updated and shown.
            if (destroyed()) {
                return;
            }

            toast = mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Safe to call from background threads: the destroyed and null checks run on the caller's
     * thread, and the toast work is posted to the UI thread.
     */
    protected void showToastUI(final String text) {
        if (destroyed()) {
            return;
        }
        if (text == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = mToast;
                if (toast == null) {
                    toast = mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(text);
                }
                toast.show();
            }
        });
    }

    private Toast mToast;

    protected Toolbar findCommonToolbar(String title) {
        View view = findViewById(R.id.toolbar);
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            setSupportActionBar(toolbar);
            // The height comes from Utils.pixel and is set on the existing layout params, so
            // requestLayout is needed to apply it.
            toolbar.getLayoutParams().height = Utils.pixel(89.0F);
            toolbar.requestLayout();

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }

            if (title != null) {
                TextView tv_title = Utils.getTextView(toolbar, R.id.tv_title, DpOrSpConstant._32);
                if (tv_title != null) {
                    tv_title.setText(title);
                }
            }
            return toolbar;
        }
        // Returns null when the layout has no Toolbar with id toolbar. Callers such as
        // AMapGuideActivity use the result directly, so their layout must contain one.
        return null;
    }
}
