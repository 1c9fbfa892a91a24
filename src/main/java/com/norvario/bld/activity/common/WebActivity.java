/*
 * Opens the page named by the url extra in a JavaScript-enabled WebView, titled by the title extra
 * under the shared toolbar. The toolbar's navigation icon and the back key take the same path,
 * onBackPressed, so both step through the WebView's history first, and onDestroy releases the
 * WebView before the activity goes.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvario.bld.R;
import com.norvario.bld.utils.Utils;

/**
 * Shows a web page under the common toolbar. Links open inside the page; back goes back in the
 * page's history before closing the screen.
 */
public class WebActivity extends BaseActivity {
    private WebView web_view;

    public static void startActivity(Activity activity, String url, String title) {
        // When Utils.isDestroyed reports the caller gone, nothing is started.
        if (Utils.isDestroyed(activity)) return;
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findCommonToolbar(getIntent().getStringExtra("title")).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        web_view = findView(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes clicked links load in this same view instead of being handed
        // to another app.
        web_view.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without a url extra the WebView is created but stays blank.
        if (url != null) web_view.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The null check lets a back press fall through to closing the screen if the WebView was
        // never found.
        if (web_view != null && web_view.canGoBack()) {
            web_view.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        web_view.destroy();
        super.onDestroy();
    }
}
