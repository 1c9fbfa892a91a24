/*
 * Shows the orders whose receiver mobile matches the number passed in the "searchKey" extra.
 * onCreate fills the search field with that number, sets up the RecyclerView with OrderAdapter and
 * calls initData. initData sends a GET and either fills the adapter or shows the is_empty view
 * with a message. Tapping the search field returns to SearchOrderActivity for a new number, and a
 * RESULT_OK with request code 12345 repeats the query.
 */
package com.norvario.bld.activity.my_order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.adapter.OrderAdapter;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.ListModel;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.utils.Utils;

import java.util.Map;

import okhttp3.Call;

public class SearchOrderReslutActivity extends BaseActivity implements DpOrSpConstant {

    private String searchKey;
    private OrderAdapter mOrderAdapter;
    private Call mCall;
    private View isEmpty;
    private TextView tv_tip;

    public static void startActivity(Activity activity, String key) {
        Intent intent = new Intent(activity, SearchOrderReslutActivity.class);
        intent.putExtra("searchKey", key);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order_reslut);
        isEmpty = findViewById(R.id.is_empty);
        tv_tip = Utils.getTextView(isEmpty, R.id.fuck_caifan, _28);
        searchKey = getIntent().getStringExtra("searchKey");

        EditText et_search = Utils.getTextView(this, R.id.et_search, _24);
        if (et_search != null) {
            // The field acts as a button: tapping it opens a fresh SearchOrderActivity and
            // finishes this screen, so editing happens there.
            et_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideSoftInput(view);
                    startActivity(new Intent(SearchOrderReslutActivity.this, SearchOrderActivity.class));
                    finish();
                }
            });
            if (this.searchKey == null) {
                et_search.setError("请输入收件人手机号");
                et_search.requestFocus();
            } else {
                et_search.setText(this.searchKey);
                et_search.setSelection(this.searchKey.length());
            }
        }
        View cancelBtn = Utils.getTextView(this, R.id.btn_cancel, _28);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        RecyclerView listView = findView(R.id.lv_history);
        listView.setLayoutManager(new LinearLayoutManager(this));
        mOrderAdapter = new OrderAdapter();
        listView.setAdapter(mOrderAdapter);

        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 12345 together with RESULT_OK reloads; the query reuses the same
        // searchKey.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases any in-flight query; the callbacks also check destroyed() in case a response
        // still arrives after this point.
        HttpUtil.destoryCall(mCall);
        super.onDestroy();
    }

    private void initData() {
        // Cancels the previous request so only the latest query can update the list, for example
        // after a reload from onActivityResult.
        HttpUtil.cancelCall(mCall);
        Map<String, String> argMap = new ArrayMap<>(2);
        argMap.put("receiverMobile", searchKey);
        mCall = HttpUtil.sendGet(UrlConstant.queryOrderByRecevierMobile, argMap, new HTTPCallback<ListModel<Order>>() {

            @Override
            protected void onError(int code, @NonNull String errorMessage) {
                // Errors are funnelled to onFailure with a fixed network message, so both paths
                // show the same empty view.
                onFailure(code, "网络异常");
            }

            @Override
            protected void onFailure(int code, @NonNull String errorMessage) {
                if (destroyed()) return;
                showToast(errorMessage);
                // Failure leaves the adapter's current items untouched and only makes the empty
                // view visible with the message.
                isEmpty.setVisibility(View.VISIBLE);
                tv_tip.setText(errorMessage);
            }

            @Override
            protected void onSuccess(ListModel<Order> data) {
                if (destroyed()) return;
                // A null response, a null list or an empty list all clear the adapter and show the
                // no-results text, so orders from an earlier load don't remain.
                if (data == null || data.object == null || data.object.isEmpty()) {
                    mOrderAdapter.clearData();
                    mOrderAdapter.notifyDataSetChanged();
                    isEmpty.setVisibility(View.VISIBLE);
                    tv_tip.setText("无搜索结果");
                    return;
                }
                // Clears before adding, so a reload shows each order once instead of appending
                // duplicates.
                mOrderAdapter.clearData();
                mOrderAdapter.addItems(data.object);
                mOrderAdapter.notifyDataSetChanged();
                isEmpty.setVisibility(View.GONE);
            }
        });
    }
}
