/*
 * Shows a paged, pull-to-refresh list of coupons of one kind (unused, used or invalid, chosen by
 * the "state" argument), and when opened with a positive order amount lets the user pick one to
 * return to the calling activity. onViewCreated sets up the refresh and load-more hooks.
 * onActivityCreated chooses the endpoint URL, builds the adapter and starts the first load. Every
 * load goes through load(), which posts pageNo, pageSize and orderMoney, and its reply handlers
 * share pageNo, the adapter and the destory flag with the rest of the fragment.
 */
package com.norvario.bld.fragment.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvario.bld.R;
import com.norvario.bld.adapter.CommAdapter;
import com.norvario.bld.adapter.OnRecycleScrollListener;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.Coupon;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.norvario.bld.widget.pull2refresh.RefreshLayout;

import java.util.Map;

import okhttp3.Call;

public class CouponFragment extends Fragment {

    /**
     * Rows requested per page. It is sent to the server as pageSize and passed to pagesShown when
     * a first-page request fails.
     */
    private final int pageSize = 10;
    private String url;
    private Adapter adapter;
    /**
     * Page to request next, counting from 1. Load-more raises it, refresh and the first load reset
     * it to 1, a failure steps it back, and a successful reply overwrites it with the server's
     * currentPage.
     */
    private int pageNo = 1;
    private View isEmpty;
    private RefreshLayout refresh_layout;
    private RecyclerView recycler_view;
    private OnRecycleScrollListener mOnScrollListener;
    /**
     * Set in onDestroyView and cleared in onCreateView. Each reply handler checks it first, so a
     * reply arriving after the view is gone touches no views.
     */
    private boolean destory;
    /**
     * A single toast reused by showToast, so a new message replaces the current one instead of
     * queueing behind it.
     */
    private Toast mToast;

    //如果 大于 0 说明 从订单 去 使用优惠券, 否则说明从 我的优惠券 过来
    private double orderMoney;
    /**
     * The request in flight. load cancels it before sending a new one, and onDestroyView hands it
     * to HttpUtil.destoryCall.
     */
    private Call mCall;

    /**
     * Entry for choosing a coupon for an order. State 0 lists unused coupons, and a money value
     * above 0 makes rows selectable.
     */
    public static CouponFragment newInstance(double money) {
        CouponFragment fragment= new CouponFragment();
        Bundle bundle= new Bundle();
        bundle.putInt("state", 0);
        bundle.putDouble("orderMoney", money);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Entry for the coupon list screens. No orderMoney is stored, so the later Bundle.getDouble
     * gives 0.0 and rows stay unselectable.
     */
    public static CouponFragment newInstance(int state) {
        CouponFragment fragment= new CouponFragment();
        Bundle bundle= new Bundle();
        bundle.putInt("state", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        destory = false;
        return inflater.inflate(R.layout.fragment_coupon, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        refresh_layout= (RefreshLayout) v.findViewById(R.id.refresh_layout);
        NormalSelfHeaderViewManager normalSelfHeaderViewManager= new NormalSelfHeaderViewManager(v.getContext(), refresh_layout);
        refresh_layout.setSelfHeaderViewManager(normalSelfHeaderViewManager);
        // Pull-down restarts at page 1 and hides the footer. The reply then clears the list,
        // because its currentPage is 1.
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override public void onRefresh() {
                pageNo = 1;
                adapter.setState(CommAdapter.HIDE);
                load();
            }
        });
        recycler_view= (RecyclerView) v.findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(v.getContext()));
        mOnScrollListener= new OnRecycleScrollListener() {
            // Fires when scrolling reaches the end. It shows the loading footer and requests the
            // following page, which onSuccess appends to the list.
            @Override protected void onLoadMore(RecyclerView recyclerView) {
                adapter.setState(CommAdapter.LOADING);
                pageNo += 1;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);

        isEmpty= v.findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty, R.id.fuck_caifan, DpOrSpConstant._28);
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must run after onViewCreated, because it sets the adapter on recycler_view. A state
        // outside 0 to 2 returns early and leaves url and adapter unset, so load does nothing.
        int state= getArguments().getInt("state", 0);
        switch (state) {
            case 0://未使用优惠券
                url= UrlConstant.listUnusedCoupon;
                break;
            case 1://已使用优惠券
                url= UrlConstant.listUsedCoupon;
                break;
            case 2://无效优惠券
                url= UrlConstant.listUselessCoupon;
                break;
            default:
                return;
        }

        // A key missing from the arguments, as with newInstance(int), gives 0.0, which keeps the
        // list read-only.
        try {
            orderMoney= getArguments().getDouble("orderMoney");
        } catch (Exception e) {
            e.printStackTrace();
        }

        View.OnClickListener returnListener= null;
        // Only the order path gets a listener. It rejects a coupon whose threshold is above the
        // order amount (for example an order of 80 against a threshold of 100) or whose quotaFlag
        // is not 1. Otherwise it returns money and couponId with RESULT_OK and finishes the
        // activity.
        if (orderMoney > 0) {
            returnListener= new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Activity activity= getActivity();
                    if (Utils.isDestroyed(activity)) return;

                    // The tag is the bound CouponItem, which onBindViewHolder sets only when this
                    // listener exists.
                    Object obj= v.getTag();
                    if (obj instanceof Coupon.CouponItem) {
                        Coupon.CouponItem item= (Coupon.CouponItem) obj;
                        if (orderMoney < item.satisfactionAmount) {
                            showToast("订单金额不满" + item.satisfactionAmount + "元,无法使用");
                            return;
                        }
                        if (item.quotaFlag != 1) {
                            showToast("优惠券金额过大,不可用");
                            return;
                        }
                        Intent data= new Intent();
                        data.putExtra("money", item.money);
                        data.putExtra("couponId", item.couponId);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                        YLog.e("couponId", "couponId=" + item.couponId);
                    }
                }
            };
        }
        adapter= new Adapter(state, returnListener);
        recycler_view.setAdapter(adapter);

        // 开始加载数据
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();
    }

    @Override
    public void onDestroyView() {
        destory= true;
        recycler_view.removeOnScrollListener(mOnScrollListener);
        HttpUtil.destoryCall(mCall);
        super.onDestroyView();
    }

    /**
     * Holds the four row views. Text sizes come from the DpOrSpConstant values passed to
     * Utils.getTextView.
     */
    private static class VH extends RecyclerView.ViewHolder implements DpOrSpConstant {

        private TextView tv_active_time;
        private TextView tv_discount;
        private TextView fuck_caifan;
        private ImageView iv_use_icon;

        private VH(View v) {
            super(v);
            tv_discount= Utils.getTextView(v, R.id.tv_discount, _38);
            iv_use_icon= (ImageView) v.findViewById(R.id.iv_use_icon);
            fuck_caifan= Utils.getTextView(v, R.id.fuck_caifan, _32);
            tv_active_time= Utils.getTextView(v, R.id.tv_active_time, _26);
        }
    }

    /**
     * Binds CouponItem rows. type is the fragment's state value, so every row in one list shares
     * one look.
     */
    private static class Adapter extends CommAdapter<Coupon.CouponItem> {

        private final int type;
        private final View.OnClickListener returnListener;

        private Adapter(int type, View.OnClickListener returnListener) {
            this.type= type;
            this.returnListener= returnListener;
        }

        @Override protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            VH vh= new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_agreement_price_item, parent, false));
            // Styling by type is applied once when a holder is created, not on each bind, since
            // all rows of this adapter share one type. Type 0 also moves the time and discount
            // text with margins from Utils.pixel, and types 1 and 2 set an extra image on
            // iv_use_icon.
            int textColor= 0;
            switch (type) {
                case 0:
                    vh.itemView.setBackgroundResource(R.mipmap.img_coupon);
                    textColor= Color.WHITE;

                    ((RelativeLayout.LayoutParams)vh.tv_active_time.getLayoutParams()).leftMargin= Utils.pixel(65F - 22F);
                    vh.tv_active_time.requestLayout();

                    ((RelativeLayout.LayoutParams)vh.tv_discount.getLayoutParams()).rightMargin= Utils.pixel(54F - 23F);
                    vh.tv_discount.requestLayout();
                    break;
                case 1:
                    vh.itemView.setBackgroundResource(R.mipmap.img_coupon03);
                    vh.iv_use_icon.setBackgroundResource(R.mipmap.img_already_in_use);
                    textColor= Color.parseColor("#A1A1A1");
                    break;
                case 2:
                    vh.itemView.setBackgroundResource(R.mipmap.img_coupon02);
                    vh.iv_use_icon.setBackgroundResource(R.mipmap.icon_beoverdue);
                    textColor= Color.parseColor("#F9FAEA");
                    break;
            }
            vh.tv_active_time.setTextColor(textColor);
            vh.fuck_caifan.setTextColor(textColor);
            vh.fuck_caifan.setText("优惠券");
            vh.tv_discount.setTextColor(textColor);

            // When the listener is null, rows are not clickable, as on the read-only screens.
            vh.itemView.setOnClickListener(returnListener);
            return vh;
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VH) {
                VH vh= (VH) holder;
                // The item is read at getLayoutPosition rather than at the position argument.
                Coupon.CouponItem item= data.get(holder.getLayoutPosition());
                vh.tv_discount.setText("¥" + item.money + "元");
                vh.tv_active_time.setText("有效期:" + item.startTimeStr + "至" + item.endTimeStr);
                // The text gets the threshold only when it is above 0. Otherwise it is the plain
                // text, as when the holder was created, so a reused row drops an earlier threshold.
                if (item.satisfactionAmount > 0) {
                    vh.fuck_caifan.setText("优惠券(满" + item.satisfactionAmount + "元可用)");
                } else {
                    vh.fuck_caifan.setText("优惠券");
                }

                if (returnListener != null) {
                    holder.itemView.setTag(item);
                }
            }
        }
    }

    /**
     * The first call creates the toast with the application context, and shows nothing if the
     * activity is already destroyed at that point. Later calls only change the text.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            Activity activity= getActivity();
            if (Utils.isDestroyed(activity)) return;
            mToast= Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    /**
     * The request is built from the current pageNo, so callers set pageNo first. It does nothing
     * until onActivityCreated has set url.
     */
    private void load() {
        if (url == null) return;
        Map<String, String> params= new ArrayMap<>(4);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("orderMoney", String.valueOf(orderMoney));//如果 大于 0 说明 从订单 去 使用优惠券, 否则说明从 我的优惠券 过来

        // The previous call is cancelled before sending, so a refresh started during a load-more
        // takes the place of that request.
        HttpUtil.cancelCall(mCall);
        mCall= HttpUtil.sendPost(url, params, new HTTPCallback<Coupon>() {

            // Network failure: shows a general notice and leaves the footer in its error state.
            @Override protected void onError(int code, @NonNull String error) {
                YLog.e("Coupon", code + ":" + error);
                if (destory) return;
                showToast("网络异常");
                // This steps back the page advanced by onLoadMore. For example, a failed page 3
                // returns pageNo to 2. A failed first load or refresh goes back to the last page
                // the shown rows fill (at least 1), as the rows stay.
                if (--pageNo < 1) {
                    pageNo = adapter.pagesShown(pageSize);
                }
                adapter.setState(CommAdapter.ERRO);
                refresh_layout.endRefreshing();
            }

            // Failure reported by the server: shows the server's message and hides the footer.
            // pageNo steps back the same way as in onError.
            @Override protected void onFailure(int code, @NonNull String msg) {
                if (destory) return;
                showToast(msg);
                if (--pageNo < 1) {
                    pageNo = adapter.pagesShown(pageSize);
                }
                refresh_layout.endRefreshing();
                adapter.setState(CommAdapter.HIDE);
            }

            @Override protected void onSuccess(Coupon result) {
                if (destory) return;
                refresh_layout.endRefreshing();

                // The server's currentPage replaces the local counter. It decides below both
                // whether to clear the list and the footer state.
                pageNo = result.currentPage;
                // Clearing happens before adding rows, so a page-1 reply replaces the list rather
                // than extending it.
                if (pageNo == 1) {//说明是下拉刷新
                    adapter.clearData();
                }
                adapter.addItems(result.object);
                // For example, with totalPage 3 and currentPage 3 there is nothing more to load.
                // The footer state then depends on whether the list now holds more than one row.
                if (result.totalPage <= pageNo) {
                    if (adapter.getItemCount() > 1) {
                        adapter.setState(CommAdapter.NOMORE);
                    } else {
                        adapter.setState(CommAdapter.HIDE);
                    }
                } else {
                    adapter.setState(CommAdapter.LOADMORE);
                }
                adapter.notifyDataSetChanged();

                // The empty view appears when the adapter reports at most one item, the same test
                // used for the footer choice above.
                if (adapter.getItemCount() > 1) {
                    isEmpty.setVisibility(View.GONE);
                } else {
                    isEmpty.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
