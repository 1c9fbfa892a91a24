/*
 * Shows the user's agreement-price discounts as a paged list and drives one button that either
 * starts an application or opens an existing one. Pull-to-refresh and the scroll listener both set
 * pageNo and call load(), which cancels any list request still in flight so only the newest page's
 * callback updates the rows, the footer state and the empty view. selectDiscountApplyCall has two
 * roles: called with null it only relabels the button, and called with the tapped view it opens a
 * screen. Both screens it opens return under request code 12345, and a RESULT_OK from either
 * relabels the button again.
 */
package com.norvario.bld.activity.my.agreement_price;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.adapter.CommAdapter;
import com.norvario.bld.adapter.OnRecycleScrollListener;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.Discount;
import com.norvario.bld.model.bean.DiscountApply;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.norvario.bld.widget.pull2refresh.RefreshLayout;

import java.text.DecimalFormat;
import java.util.Map;

import okhttp3.Call;

/**
 * 协议价
 */
public class AgreementPriceActivity extends BaseActivity implements DpOrSpConstant {
    private TextView btn_apply_agreetment_price;
    /**
     * Kept so a newer status query cancels the previous one and onDestroy can hand it to
     * HttpUtil.destoryCall.
     */
    private Call selectDiscountApplyCall;
    private RecyclerView recycler_view;
    private OnRecycleScrollListener mOnScrollListener;
    private RefreshLayout refresh_layout;
    /**
     * Page last requested or confirmed by the server. It starts at 1, is overwritten by the
     * server's currentPage on success and is moved back when a request fails.
     */
    private int pageNo;
    private View isEmpty;
    private Adapter adapter;
    /**
     * Kept so each load() cancels the previous list request, leaving only one callback that can
     * change the adapter.
     */
    private Call listDiscountCall;
    /**
     * Sent with every list request, and also used to work out how many pages the shown rows fill
     * after a failed first load.
     */
    private final int pageSize = 10;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_price);

        findCommonToolbar("协议价").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));

        //头部刷新
        refresh_layout = findView(R.id.refresh_layout);
        NormalSelfHeaderViewManager headerViewManager = new NormalSelfHeaderViewManager(this, refresh_layout);
        refresh_layout.setSelfHeaderViewManager(headerViewManager);
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1. The success callback then clears the old rows,
                // because the server reports currentPage 1.
                pageNo = 1;
                adapter.setState(CommAdapter.HIDE);
                load();
            }
        });

        //列表
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView view) {
                // The footer shows loading while the next page is fetched, for example 3 after 2.
                // A failure moves pageNo back to 2.
                adapter.setState(CommAdapter.LOADING);
                pageNo++;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);

        isEmpty = findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty, R.id.fuck_caifan, _28);

        adapter = new Adapter();
        recycler_view.setAdapter(adapter);

        // The first load works like a refresh: page 1 with the footer hidden.
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();

        btn_apply_agreetment_price = Utils.getTextView(this, R.id.btn_apply_agreetment_price, _28);
        btn_apply_agreetment_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDiscountApplyCall(v);
            }
        });
        // Passing null fetches the application status only to pick the button label, without
        // disabling anything or opening a screen.
        selectDiscountApplyCall(null);
    }

    private void selectDiscountApplyCall(final View v) {
        // A tapped button stays disabled until a callback re-enables it, which blocks repeat taps
        // while the request runs.
        if (v != null) v.setEnabled(false);
        HttpUtil.cancelCall(selectDiscountApplyCall);
        selectDiscountApplyCall = HttpUtil.sendPost(UrlConstant.selectDiscountApply, null, new HTTPCallback<BaseModel<DiscountApply>>() {
            @Override
            protected void onSuccess(BaseModel<DiscountApply> discountApply) {
                if (destroyed()) return;
                // An application counts as existing only when the response carries an object whose
                // id is above 0.
                if (v == null) {
                    if (discountApply.object != null && discountApply.object.id > 0) {
                        btn_apply_agreetment_price.setText("查看申请结果");
                    } else {
                        btn_apply_agreetment_price.setText("申请协议价");
                    }
                } else {
                    v.setEnabled(true);
                    if (discountApply.object != null && discountApply.object.id > 0) {
                        AgreementPriceApplySuccessActivity.startActivity(AgreementPriceActivity.this, discountApply.object);
                    } else {
                        // The result screen launches with the same request code, 12345, so
                        // onActivityResult handles returns from both screens.
                        startActivityForResult(new Intent(AgreementPriceActivity.this, ApplyAgreetPriceActivity.class), 12345);
                    }
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (destroyed()) return;
                showToast(message);
                if (v != null) v.setEnabled(true);
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                // The error is logged before the destroyed check, so it is recorded even after the
                // screen has gone.
                YLog.e("selectDiscountApply", code + ":" + message);
                if (destroyed()) return;
                showToast("网络异常");
                if (v != null) v.setEnabled(true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK comes from the apply screen or from the result screen after a withdrawal.
        // Either way the application state has changed, so the label is queried again.
        if (requestCode == 12345 && resultCode == RESULT_OK) {
            selectDiscountApplyCall(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Both calls are passed to HttpUtil.destoryCall before the screen goes away. The callbacks
        // also return early once destroyed() is true.
        HttpUtil.destoryCall(listDiscountCall);
        HttpUtil.destoryCall(selectDiscountApplyCall);
        recycler_view.removeOnScrollListener(mOnScrollListener);
        super.onDestroy();
    }

    private void load() {
        Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        HttpUtil.cancelCall(listDiscountCall);
        listDiscountCall = HttpUtil.sendPost(UrlConstant.listDiscount, params, new HTTPCallback<Discount>() {
            @Override
            protected void onSuccess(Discount discount) {
                if (destroyed()) return;
                refresh_layout.endRefreshing();
                // The server's currentPage replaces the local counter. When it is 1 the old rows
                // are cleared, so a refresh replaces the rows instead of appending to them.
                pageNo = discount.currentPage;
                if (pageNo == 1) adapter.clearData();
                adapter.addItems(discount.object);
                // Example: with totalPage 3, currentPage 3 ends paging, while currentPage 2 leaves
                // the footer offering more. The NOMORE footer and the hidden empty view both
                // depend on getItemCount() being above 1.
                if (discount.totalPage <= pageNo) {
                    if (adapter.getItemCount() > 1) adapter.setState(CommAdapter.NOMORE);
                    else adapter.setState(CommAdapter.HIDE);
                } else {
                    adapter.setState(CommAdapter.LOADMORE);
                }
                adapter.notifyDataSetChanged();
                if (adapter.getItemCount() > 1) isEmpty.setVisibility(View.GONE);
                else isEmpty.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (destroyed()) return;
                showToast(message);
                // Undoes the increment from onLoadMore; a failed first load or refresh goes back to
                // the last page the shown rows fill (at least 1), as the rows stay.
                if (--pageNo < 1) pageNo = adapter.pagesShown(pageSize);
                refresh_layout.endRefreshing();
                adapter.setState(CommAdapter.HIDE);
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                YLog.e("listDiscount", code + ":" + message);
                if (destroyed()) return;
                showToast("网络异常");
                // Same page rollback as onFailure, but the footer shows the error state instead of
                // being hidden.
                if (--pageNo < 1) pageNo = adapter.pagesShown(pageSize);
                adapter.setState(CommAdapter.ERRO);
                refresh_layout.endRefreshing();
            }
        });
    }

    private static class Adapter extends CommAdapter<Discount.DiscountItem> {
        /**
         * Grey used for items whose status is not 1.
         */
        private int color = Color.parseColor("#A1A1A1");

        @Override
        protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_agreement_price_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VH) {
                final VH vh = (VH) holder;
                // The item is looked up by layout position instead of by the position argument.
                final Discount.DiscountItem item = data.get(holder.getLayoutPosition());
                // Status 1 gets the in-use background, icon and white text. Every other status
                // gets the used-up look in grey.
                if (item.status == 1) {
                    vh.itemView.setBackgroundResource(R.mipmap.img_agreement01);
                    vh.iv_use_icon.setBackgroundResource(R.mipmap.img_in_use);
                    vh.tv_active_time.setTextColor(Color.WHITE);
                    vh.fuck_caifan.setTextColor(Color.WHITE);
                    vh.tv_discount.setTextColor(Color.WHITE);
                } else {
                    vh.itemView.setBackgroundResource(R.mipmap.img_agreement02);
                    vh.iv_use_icon.setBackgroundResource(R.mipmap.img_already_in_use);
                    vh.tv_active_time.setTextColor(color);
                    vh.fuck_caifan.setTextColor(color);
                    vh.tv_discount.setTextColor(color);
                }
                // A single formatter is created on the first bind and reused for every row.
                if (df == null) df = new DecimalFormat("#.#折");
                // The discount is divided by 10 before formatting. For example, 85 becomes 8.5 and
                // shows as 8.5折, while 90 becomes 9.0 and shows as 9折 because the # pattern drops
                // the zero.
                vh.tv_discount.setText(df.format(item.discount / 10f));
                vh.tv_active_time.setText("有效期:" + tiem(item.startTime) + "至" + tiem(item.endTime));
            }
        }

        private DecimalFormat df;

        /**
         * Keeps the text before the first run of whitespace, such as the date part of a date-time
         * string. An all-whitespace string makes split return an empty array, so the original is
         * returned, and a leading space yields an empty first token.
         */
        private String tiem(String time) {
            String[] split = time.split("\\s+");
            return split.length > 0 ? split[0] : time;
        }
    }

    private static class VH extends RecyclerView.ViewHolder {
        private TextView tv_discount;
        private ImageView iv_use_icon;
        private TextView tv_active_time;
        private TextView fuck_caifan;

        /**
         * Looks up the row's views once, so binding only sets text, colours and backgrounds.
         */
        private VH(View itemView) {
            super(itemView);
            this.tv_discount = Utils.getTextView(itemView, R.id.tv_discount, _38);
            this.iv_use_icon = (ImageView) itemView.findViewById(R.id.iv_use_icon);
            this.fuck_caifan = Utils.getTextView(itemView, R.id.fuck_caifan, _40);
            this.tv_active_time = Utils.getTextView(itemView, R.id.tv_active_time, _26);
        }
    }
}
