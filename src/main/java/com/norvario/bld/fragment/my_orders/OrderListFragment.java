/*
 * Shows a paged list of orders fetched from the URL given to newInstance, with pull-to-refresh
 * that reloads from page 1 and scroll-triggered loading of the next page. The refresh listener,
 * the scroll listener and onActivityCreated each set pageNo and the adapter's footer state, then
 * call load. load posts pageNo and pageSize and keeps the request in mCall. Its callback writes
 * rows into the shared OrderAdapter, rolls pageNo back on failure and switches the empty view. The
 * destroyed flag makes replies that arrive after onDestroyView do nothing.
 */
package com.norvario.bld.fragment.my_orders;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import com.norvario.bld.R;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.adapter.CommAdapter;
import com.norvario.bld.adapter.OnRecycleScrollListener;
import com.norvario.bld.adapter.OrderAdapter;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.bean.ListModel;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.norvario.bld.widget.pull2refresh.RefreshLayout;

import java.util.Map;

import okhttp3.Call;

public class OrderListFragment extends Fragment {
    private RecyclerView recycler_view;
    private OrderAdapter mOrderAdapter;
    /**
     * Page counted from 1. It is raised before a load-more request and replaced by the server's
     * currentPage on success.
     */
    private int pageNo;
    private final int pageSize = 10;
    private Call mCall;
    private RefreshLayout refresh_layout;
    /**
     * URL read from the "url" argument. While it is null, load only shows a toast and sends
     * nothing.
     */
    private String ulr;
    private OnRecycleScrollListener mOnScrollListener;
    private View isEmpty;
    /**
     * Set in onDestroyView and cleared in onCreateView. Every HTTP callback returns at once while
     * it is true, because the views those callbacks touch are gone.
     */
    private boolean destroyed;


    public static OrderListFragment newInstance(String ulr) {
        Bundle bundle = new Bundle();
        OrderListFragment fragment = new OrderListFragment();


        // With a null URL the fragment gets no arguments, so ulr stays null and each load stops at
        // its first check.
        if (ulr != null) {
            bundle.putString("url", ulr);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Reads the URL passed through newInstance. onCreate runs before the view callbacks, so
        // the first load already sees it.
        if (bundle != null && ulr == null) {
            this.ulr = bundle.getString("url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        destroyed = false;
        return inflater.inflate(R.layout.fragment_order_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refresh_layout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
        NormalSelfHeaderViewManager headerViewManager = new NormalSelfHeaderViewManager(view.getContext(), refresh_layout);
        refresh_layout.setSelfHeaderViewManager(headerViewManager);
        // A pull resets to page 1 and hides the footer. onSuccess drops old rows only when the
        // reply's currentPage is 1.
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override
            public void onRefresh() {
                pageNo = 1;
                mOrderAdapter.setState(CommAdapter.HIDE);
                load();
            }
        });

        recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // When the listener reports load-more, this shows the loading footer and asks for the next
        // page.
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                mOrderAdapter.setState(CommAdapter.LOADING);
                pageNo++;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);

        isEmpty = view.findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty, R.id.fuck_caifan, DpOrSpConstant._28);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listeners set in onViewCreated use mOrderAdapter, which exists only from this point
        // on.
        mOrderAdapter = new OrderAdapter();
        recycler_view.setAdapter(mOrderAdapter);

        pageNo = 1;
        mOrderAdapter.setState(CommAdapter.HIDE);
        load();
    }

    @Override
    public void onDestroyView() {
        // Hands the pending call to HttpUtil and sets destroyed, so a reply already queued for the
        // main thread is dropped. Removing the scroll listener keeps it from starting a load after
        // the view is gone.
        HttpUtil.destoryCall(mCall);
        destroyed = true;
        recycler_view.removeOnScrollListener(mOnScrollListener);
        super.onDestroyView();
    }

    @SuppressWarnings("ConstantConditions")
    private void load() {
        if (ulr == null) {
            showToast("url 为空...");
            return;
        }
        // Sends pageNo and pageSize as decimal strings; for example, page 3 sends "3" and "10".
        Map<String, String> ps = new ArrayMap<>(3);
        ps.put("pageNo", String.valueOf(pageNo));
        ps.put("pageSize", String.valueOf(pageSize));

        // The previous request is passed to cancelCall before mCall is overwritten, so mCall
        // tracks the latest request.
        HttpUtil.cancelCall(mCall);
        mCall = HttpUtil.sendPost(ulr, ps, new HTTPCallback<ListModel<Order>>() {
            @Override
            protected void onError(int errorCode, @NonNull String message) {
                // Logged before the destroyed check, so the error is recorded even after the view
                // is gone.
                YLog.e(ulr, errorCode + ":" + message);
                if (destroyed) return;

                showToast("网络异常");

                // Undoes the pageNo++ from load-more. A failed page 1 request, as from a refresh,
                // goes back to the last page the shown rows fill (at least 1), as the rows stay.
                if (--pageNo < 1) pageNo = mOrderAdapter.pagesShown(pageSize);
                mOrderAdapter.setState(CommAdapter.ERRO);
                refresh_layout.endRefreshing();
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (destroyed) return;

                // Same pageNo rollback as in onError, but the footer is hidden instead of being
                // set to the error state.
                if (--pageNo < 1) pageNo = mOrderAdapter.pagesShown(pageSize);
                refresh_layout.endRefreshing();
                mOrderAdapter.setState(CommAdapter.HIDE);

                // HTTPCallback has already called UserInfo.logout for code 20003. Here the
                // activity is also told to log out, by broadcast.
                if (20003 == code) {
                    Activity activity = getActivity();
                    if (!Utils.isDestroyed(activity)) {
                        activity.sendBroadcast(new Intent(MainActivity.ACTION_LOGOUT));
                    }
                    // The first 20003 failure for this fragment object shows no toast; later ones
                    // show the server message.
                    if (!firstIn) {
                        showToast(message);
                    }
                    firstIn = false;

                } else {
                    showToast(message);
                }
            }

            @Override
            protected void onSuccess(ListModel<Order> listModel) {
                if(destroyed)return;

                refresh_layout.endRefreshing();

                // The page number in the reply replaces the one that was sent, so pageNo follows
                // what was actually returned.
                int currentPage = (pageNo = listModel.currentPage);
                if (currentPage == 1) {
                    mOrderAdapter.clearData();
                }
                mOrderAdapter.addItems(listModel.object);
                mOrderAdapter.notifyDataSetChanged();

                int i = View.GONE;

                // Example: with totalPage 3 and currentPage 2 the footer is set to LOADMORE. With
                // currentPage 3 it becomes NOMORE if the adapter counts more than one item;
                // otherwise the footer is hidden and the empty view is shown.
                if (listModel.totalPage > pageNo) {
                    mOrderAdapter.setState(CommAdapter.LOADMORE);
                } else {
                    if (mOrderAdapter.getItemCount() > 1) {
                        mOrderAdapter.setState(CommAdapter.NOMORE);
                    } else {
                        mOrderAdapter.setState(CommAdapter.HIDE);
                        i = View.VISIBLE;
                    }
                }

                isEmpty.setVisibility(i);
            }
        });
    }

    /**
     * Cleared by the first 20003 failure and never set back to true for this fragment object.
     */
    private boolean firstIn = true;
    private Toast mToast;

    /**
     * Reuses one Toast, so a new message replaces the text of the shown one instead of stacking.
     * The Toast is built on the application context, and nothing is shown when there is no live
     * activity to get that context from.
     */
    private void showToast(String msg) {
        Toast mToast = this.mToast;
        if (mToast == null) {
            Activity activity = getActivity();
            if (Utils.isDestroyed(activity)) return;
            this.mToast = mToast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }
}
