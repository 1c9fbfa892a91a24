/*
 * Shows the user's balance and a paged list of balance bills, with pull-to-refresh, load-more on
 * scroll, and a link to recharging. load() always sends two GET requests together: one for the
 * balance text and one for a bill page selected by pageNo and pageSize. The first load in
 * onCreate, a pull-to-refresh, and a successful return from recharging all set pageNo to 1 and
 * hide the footer before calling load(). A scroll that reaches load-more raises pageNo first. The
 * callbacks write the results into the adapter and set its footer state. onDestroy destroys both
 * stored calls.
 */
package com.norvario.bld.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norvario.bld.model.bean.CommonBill;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.norvario.bld.widget.pull2refresh.RefreshLayout;

import java.util.Map;

import okhttp3.Call;

/**
 * 我的余额
 */
public class MyBalanceActivity extends BaseActivity implements DpOrSpConstant {
    private TextView tv_balance;
    private RefreshLayout refresh_layout;
    private RecyclerView recycler_view;
    /**
     * Sent with every page request, and also passed to isEndPage and pagesShown, so all three must
     * use the same page size.
     */
    private final int pageSize = 10;
    /**
     * Page number for the next list request. onSuccess overwrites it with the server's
     * currentPage, and a failed request steps it back one.
     */
    private int pageNo = 1;
    private Adapter mAdapter;
    private OnRecycleScrollListener mOnScrollListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_balance);
        findCommonToolbar("我的余额")
                .setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        TextView textView = Utils.getTextView(this, R.id.fuck_caifan, _32);
        tv_balance = Utils.getTextView(this, R.id.tv_balance, _62);
        // The same local variable is reused for the recharge button after binding the first text
        // view.
        textView = Utils.getTextView(this, R.id.btn_recharge, _32);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到充值
                startActivityForResult(
                        new Intent(MyBalanceActivity.this,
                                RechargeActivity.class),
                        1024);
            }
        });
        refresh_layout = findView(R.id.refresh_layout);
        NormalSelfHeaderViewManager mSelfHeaderViewManager = new NormalSelfHeaderViewManager(this, refresh_layout);
        refresh_layout.setSelfHeaderViewManager(mSelfHeaderViewManager);
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override
            public void onRefresh() {
                // Starting again from page 1 makes onSuccess clear the old rows before it adds the
                // new ones.
                pageNo = 1;
                mAdapter.setState(CommAdapter.HIDE);
                load();
            }
        });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                // The footer shows LOADING while the next page is fetched. pageNo is raised before
                // load() so that load() sends the new value.
                mAdapter.setState(CommAdapter.LOADING);
                pageNo += 1;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);
        mAdapter = new Adapter();
        recycler_view.setAdapter(mAdapter);
        pageNo = 1;
        mAdapter.setState(CommAdapter.HIDE);
        load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only after a recharge that returned RESULT_OK. A cancelled recharge leaves the
        // balance and the list as they are.
        if ((resultCode == RESULT_OK) && (requestCode == 1024)) {
            //充值成功，刷新余额和列表
            pageNo = 1;
            mAdapter.setState(CommAdapter.HIDE);
            load();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys both requests, so a response that arrives after the screen closes is not
        // delivered to views that no longer exist.
        HttpUtil.destoryCall(listCommonBillCall);
        HttpUtil.destoryCall(getCommonBalanceCall);
        recycler_view.removeOnScrollListener(mOnScrollListener);
        super.onDestroy();
    }

    /**
     * Holds the most recent balance request, so load() can cancel it and onDestroy can destroy it.
     */
    private Call getCommonBalanceCall;

    private Call listCommonBillCall;

    private void load() {
        //balance
        HttpUtil.cancelCall(getCommonBalanceCall);
        getCommonBalanceCall = HttpUtil.sendGet(UrlConstant.getCommonBalance,
                null,
                new HTTPCallback<BaseModel<String>>() {
                    @Override
                    protected void onError(int code, @NonNull String message) {
                        // A transport error goes through the same path as a server failure, but
                        // shows a fixed message instead of the raw one.
                        onFailure(code, "网络错误");
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String message) {
                        // Callbacks can arrive after the activity is gone, so every UI change is
                        // skipped once destroyed() is true.
                        if (destroyed()) return;
                        showToast(message);
                    }

                    @Override
                    protected void onSuccess(BaseModel<String> object) {
                        if (destroyed()) return;
                        // A null balance leaves the text view showing its previous value.
                        if (object.object != null)
                            tv_balance.setText(object.object);
                    }
                });
        //list
        final Map<String, String> pairs = new ArrayMap<>(3);
        pairs.put("pageNo", String.valueOf(pageNo));
        pairs.put("pageSize", String.valueOf(pageSize));
        HttpUtil.cancelCall(listCommonBillCall);
        listCommonBillCall = HttpUtil.sendGet(UrlConstant.listCommonBill,
                pairs,
                new HTTPCallback<CommonBill>() {
                    @Override
                    protected void onError(int code, @NonNull String message) {
                        // Logging comes before the destroyed() check, so errors are logged even
                        // after the screen closes.
                        YLog.e("listCommonBill", code + ":" + message);
                        if (destroyed()) return;
                        showToast("网络异常");
                        // Undoes the increment made in onLoadMore so the same page is requested
                        // again next time. A failed first-page load or refresh goes back to the
                        // last page the shown rows fill (at least 1), as the rows stay.
                        if (--pageNo < 1)
                            pageNo = mAdapter.pagesShown(pageSize);
                        mAdapter.setState(CommAdapter.ERRO);
                        refresh_layout.endRefreshing();
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String message) {
                        if (destroyed()) return;
                        showToast(message);
                        // This rollback is the same as in onError, but the footer is hidden
                        // instead of showing the ERRO state.
                        if (--pageNo < 1)
                            pageNo = mAdapter.pagesShown(pageSize);
                        refresh_layout.endRefreshing();
                        mAdapter.setState(CommAdapter.HIDE);
                    }

                    @Override
                    protected void onSuccess(CommonBill object) {
                        if (destroyed()) return;
                        refresh_layout.endRefreshing();
                        // Trusts the server's page number. A response for page 1 therefore clears
                        // the list even when it answers a load-more request.
                        pageNo = object.currentPage;
                        if (pageNo == 1)
                            mAdapter.clearData();
                        // New bills are appended after any existing rows, and notifyDataSetChanged
                        // then redraws the whole list.
                        mAdapter.addItems(object.object);
                        mAdapter.notifyDataSetChanged();
                        // When isEndPage says this is the last page, the footer shows NOMORE only
                        // if getItemCount reports more than one. Otherwise the footer is hidden.
                        // If more pages remain, the footer shows LOADMORE.
                        if (object.isEndPage(pageSize)) {
                            if (mAdapter.getItemCount() > 1) {
                                mAdapter.setState(CommAdapter.NOMORE);
                            } else {
                                mAdapter.setState(CommAdapter.HIDE);
                            }
                        } else {
                            mAdapter.setState(CommAdapter.LOADMORE);
                        }
                    }
                });
    }

    /**
     * Holds the four text views of one bill row, found once when the row is inflated.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private TextView tv_month;
        private TextView tv_title;
        private TextView tv_money;
        private TextView tv_datatime;

        private VH(View itemView) {
            super(itemView);
            tv_month = Utils.getTextView(itemView, R.id.tv_month, _24);
            tv_title = Utils.getTextView(itemView, R.id.tv_title, _28);
            tv_money = Utils.getTextView(itemView, R.id.tv_money, _28);
            tv_datatime = Utils.getTextView(itemView, R.id.tv_datatime, _24);
        }
    }

    /**
     * Fills each row from the adapter's data list. Rows are created by onCreateViewHolder, and the
     * footer states come from CommAdapter.
     */
    private static class Adapter extends CommAdapter<CommonBill.Bill> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_my_balance_item,
                            parent,
                            false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Any holder that is not a VH is left unbound here.
            if (holder instanceof VH) {
                // The bill is looked up by layout position, and the row above is read at that
                // position minus one, so month grouping depends on the data being in display
                // order.
                int layoutPosition = holder.getLayoutPosition();
                CommonBill.Bill bill = data.get(layoutPosition);
                VH itemUI = (VH) holder;
                int month = bill.month();
                itemUI.tv_month.setText(month + "月");
                // the month header is shown only on the first bill of each month
                if (layoutPosition > 0) {
                    // For example, if the rows' months are 5, 5, 4, the header appears on rows 0
                    // and 2 and is hidden on row 1.
                    int preMonth = data.get(layoutPosition - 1).month();
                    if (preMonth == month)
                        itemUI.tv_month.setVisibility(View.GONE);
                    else
                        itemUI.tv_month.setVisibility(View.VISIBLE);
                } else {
                    itemUI.tv_month.setVisibility(View.VISIBLE);
                }
                itemUI.tv_title.setText(bill.subjectName);
                // A tradeType of 1 gets "+" and any other value gets "-". For example, with
                // tradeType 1 and amountStr "12.00", the row shows "+12.00元".
                itemUI.tv_money.setText((bill.tradeType == 1 ? "+" : "-") + bill.amountStr + "元");
                itemUI.tv_datatime.setText(bill.createTime);
            }
        }
    }
}
