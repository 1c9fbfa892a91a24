/*
 * Shows the user's saved addresses in a paged, pull-to-refresh list and lets each one be edited,
 * deleted or toggled as the default. load() posts pageNo and pageSize to listOften. A refresh, the
 * first load, a RESULT_OK for request 10086 and a successful default toggle all reset pageNo to 1,
 * while scrolling to the end increments it. The server's currentPage and totalPage then decide
 * whether the list is cleared and which footer state the adapter shows. The inner Adapter owns the
 * calls for toggling the default and deleting, and onDestroy cancels them along with the list
 * call.
 */
package com.norvario.bld.activity.my.address_records;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.adapter.CommAdapter;
import com.norvario.bld.adapter.OnRecycleScrollListener;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.ListOften;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.norvario.bld.widget.pull2refresh.RefreshLayout;

import java.util.Map;

import okhttp3.Call;

public class AddressRecordsActivity extends BaseActivity implements DpOrSpConstant {

    private OnRecycleScrollListener mOnScrollListener;
    private Call listOftenCall;
    private RecyclerView recycler_view;
    private Adapter adapter;
    private View isEmpty;
    private RefreshLayout refresh_layout;
    /**
     * Page last requested, counting from 1. It is overwritten with the server's currentPage on
     * success and stepped back after an error or failure.
     */
    private int pageNo;
    private final int pageSize = 10;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_records);

        findCommonToolbar("我的地址簿").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        refresh_layout = findView(R.id.refresh_layout);
        NormalSelfHeaderViewManager normalSelfHeaderViewManager = new NormalSelfHeaderViewManager(this, refresh_layout);
        refresh_layout.setSelfHeaderViewManager(normalSelfHeaderViewManager);
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override
            public void onRefresh() {
                // Refresh starts over from page 1. The old rows stay on screen until onSuccess
                // clears them when page 1 arrives.
                pageNo = 1;
                adapter.setState(CommAdapter.HIDE);
                load();
            }
        });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                // Shows the loading footer and asks for the next page. A failed request steps
                // pageNo back, so the next attempt asks for the same page again.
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
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();
        Utils.getTextView(this, R.id.btn_add_address_records, _32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null opens the editor for a new address.
                EditAddressActivity.startActivity(AddressRecordsActivity.this, null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Any RESULT_OK under request code 10086 reloads the whole list from page 1.
            case 10086:
                pageNo = 1;
                adapter.setState(CommAdapter.HIDE);
                load();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(listOftenCall);
        // The adapter's calls are cancelled too, because their callbacks update the list and the
        // empty view.
        HttpUtil.destoryCall(adapter.delAddressCall);
        HttpUtil.destoryCall(adapter.setAddressCall);
        recycler_view.removeOnScrollListener(mOnScrollListener);
        super.onDestroy();
    }

    private void load() {
        Map<String, String> map = new ArrayMap<>(3);
        map.put("pageNo", String.valueOf(pageNo));
        map.put("pageSize", String.valueOf(pageSize));
        // Only one list request is live at a time, so a refresh during a load-more cancels the
        // older page request.
        HttpUtil.cancelCall(listOftenCall);
        listOftenCall = HttpUtil.sendPost(UrlConstant.listOften, map, new HTTPCallback<ListOften>() {
            @Override
            protected void onError(int code, @NonNull String errorMsg) {
                YLog.e("listOften", code + ":" + errorMsg);
                if (destroyed()) {
                    return;
                }
                showToast("网络异常");
                // Steps back from the page that failed. A load-more from page 2 to 3 that fails
                // returns pageNo to 2. A failed refresh at page 1 drops to 0, so pageNo is taken
                // from adapter.pagesShown(pageSize) instead.
                if (--pageNo < 1) {
                    pageNo = adapter.pagesShown(pageSize);
                }
                // An error shows the ERRO footer, while onFailure below hides the footer instead.
                adapter.setState(CommAdapter.ERRO);
                refresh_layout.endRefreshing();
            }

            @Override
            protected void onFailure(int code, @NonNull String errorMsg) {
                if (destroyed()) {
                    return;
                }
                showToast(errorMsg);
                if (--pageNo < 1) {
                    pageNo = adapter.pagesShown(pageSize);
                }
                refresh_layout.endRefreshing();
                adapter.setState(CommAdapter.HIDE);
            }

            @Override
            protected void onSuccess(final ListOften data) {
                if (destroyed()) {
                    return;
                }
                refresh_layout.endRefreshing();
                // The server's page number wins over the local counter.
                pageNo = data.currentPage;
                // Page 1 replaces the list; later pages are appended.
                if (pageNo == 1) {
                    adapter.clearData();
                }
                adapter.addItems(data.object);
                // For example, currentPage 3 of totalPage 3 ends paging: NOMORE if the adapter
                // reports more than one item, otherwise HIDE. currentPage 1 of 3 sets LOADMORE.
                if (data.totalPage <= pageNo) {
                    if (adapter.getItemCount() > 1) {
                        adapter.setState(CommAdapter.NOMORE);
                    } else {
                        adapter.setState(CommAdapter.HIDE);
                    }
                } else {
                    adapter.setState(CommAdapter.LOADMORE);
                }
                adapter.notifyDataSetChanged();
                // The same item-count threshold decides whether the empty view is shown.
                if (adapter.getItemCount() > 1) {
                    isEmpty.setVisibility(View.GONE);
                } else {
                    isEmpty.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Holds one row's views and routes taps on the setting, delete and edit views to the single
     * listener passed in, which is the Adapter.
     */
    private static class VH extends RecyclerView.ViewHolder {

        private View ib_delete;
        private View ib_edit;
        private TextView tv_name;
        private TextView tv_tel;
        private TextView tv_address;
        private TextView tv_setting;
        private TextView tv_address_flag;

        private VH(View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            tv_name = Utils.getTextView(itemView, R.id.tv_name, _28);
            tv_tel = Utils.getTextView(itemView, R.id.tv_tel, _28);
            ib_delete = itemView.findViewById(R.id.ib_delete);
            ib_edit = itemView.findViewById(R.id.ib_edit);
            tv_address = Utils.getTextView(itemView, R.id.tv_address, _24);
            tv_setting = Utils.getTextView(itemView, R.id.tv_setting, _26);
            tv_address_flag = Utils.getTextView(itemView, R.id.tv_address_flag, _26);
            tv_setting.setOnClickListener(onClickListener);
            ib_delete.setOnClickListener(onClickListener);
            ib_edit.setOnClickListener(onClickListener);
        }
    }

    private class Adapter extends CommAdapter<ListOften.OftenAddress> implements View.OnClickListener {

        /**
         * Text colours for the setting button: the first when the address is the default, the
         * second when it can be made the default.
         */
        private int color_default = Color.parseColor("#2870FF");
        private int color_sett = Color.parseColor("#333333");
        private Call setAddressCall;
        private Call delAddressCall;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VH) {
                VH vh = (VH) holder;
                // Reads the row by getLayoutPosition rather than by the position argument.
                final ListOften.OftenAddress oftenAddress = data.get(holder.getLayoutPosition());
                StringBuilder sb;
                // isDefault 1 offers cancelling the default and shows the default label, and 2
                // offers setting it. Any other value blanks the button with transparent text and
                // background, and onClick ignores taps on it.
                if (oftenAddress.isDefault == 1) {
                    vh.tv_setting.setTextColor(color_default);
                    vh.tv_setting.setBackgroundResource(R.drawable.shape_usually_address);
                    vh.tv_setting.setText("取消默认");
                    vh.tv_address_flag.setText("默认地址");
                } else if (oftenAddress.isDefault == 2) {
                    vh.tv_setting.setTextColor(color_sett);
                    vh.tv_setting.setBackgroundResource(R.drawable.shape_not_common_address);
                    vh.tv_setting.setText("设为默认");
                    vh.tv_address_flag.setText("");
                } else {
                    vh.tv_setting.setTextColor(Color.TRANSPARENT);
                    vh.tv_setting.setBackgroundColor(Color.TRANSPARENT);
                    vh.tv_setting.setText("");
                    vh.tv_address_flag.setText("");
                }
                // the address id and default flag are read back in onClick
                vh.tv_setting.setTag(oftenAddress.addressId);
                // Stored under the R.id.tv_setting key, so it does not clash with the plain tag
                // that holds addressId.
                vh.tv_setting.setTag(R.id.tv_setting, oftenAddress.isDefault);
                vh.tv_name.setText(oftenAddress.name);
                vh.tv_tel.setText(oftenAddress.mobile);
                // Address and detail are joined with no separator, and either is skipped when
                // null.
                sb = new StringBuilder();
                if (oftenAddress.address != null) {
                    sb.append(oftenAddress.address);
                }
                if (oftenAddress.detail != null) {
                    sb.append(oftenAddress.detail);
                }
                vh.tv_address.setText(sb.toString());
                // Both buttons carry the whole address object, which onClick tells apart from the
                // setting button's Integer tag.
                vh.ib_delete.setTag(oftenAddress);
                vh.ib_edit.setTag(oftenAddress);
            }
        }

        @Override
        protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_my_address_records_item, parent, false), this);
        }

        @Override
        public void onClick(View view) {
            // Dispatches by tag type: an OftenAddress tag comes from the delete or edit button,
            // and an Integer tag from the setting button.
            Object tag = view.getTag();
            if (tag instanceof ListOften.OftenAddress) {
                final ListOften.OftenAddress oftenAddress = (ListOften.OftenAddress) tag;
                switch (view.getId()) {
                    case R.id.ib_delete:
                        DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Only the positive button deletes, and both buttons then
                                        // cancel the dialog. With setCancelable(false), these
                                        // buttons are the only way to close it.
                                        delete(getApplicationContext(), oftenAddress);
                                        break;
                                }
                                dialog.cancel();
                            }
                        };
                        new AlertDialog.Builder(AddressRecordsActivity.this).setTitle("删除")
                                .setIcon(R.mipmap.ic_launcher)
                                .setMessage("确认删除该常用地址吗？")
                                .setNegativeButton("取消", onclickListener)
                                .setPositiveButton("确认", onclickListener)
                                .setCancelable(false)
                                .show();
                        break;
                    // Any view other than ib_delete that carries an address tag, which here is
                    // ib_edit, opens the editor with that address.
                    default:
                        EditAddressActivity.startActivity(AddressRecordsActivity.this, oftenAddress);
                        break;
                }
            } else if (tag instanceof Integer) {
                Object isDefault = view.getTag(R.id.tv_setting);
                Map<String, String> map = new ArrayMap<>(2);
                String url;
                // Compares against boxed Integers: 1 calls cancelDefaultAdd, 2 calls setDefault.
                if (isDefault.equals(1)) {
                    url = UrlConstant.cancelDefaultAdd;
                } else if (isDefault.equals(2)) {
                    url = UrlConstant.setDefault;
                } else {
                    return;
                }
                map.put("addressId", tag.toString());
                // The application context lets the toasts below be shown without holding a
                // reference to the activity.
                final Context context = view.getContext().getApplicationContext();
                // A new toggle cancels any toggle that is still pending.
                HttpUtil.cancelCall(setAddressCall);
                setAddressCall = HttpUtil.sendPost(url, map, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onError(int code, @NonNull String errorMsg) {
                        YLog.e("setAddress", code + ":" + errorMsg);
                        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String errorMsg) {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onSuccess(BaseModel data) {
                        if (destroyed()) {
                            return;
                        }
                        Toast.makeText(context, "设置默认地址成功", Toast.LENGTH_SHORT).show();
                        // Reloads everything from page 1 rather than patching the tapped row, so
                        // every row's flag comes from the server.
                        pageNo = 1;
                        adapter.setState(CommAdapter.HIDE);
                        load();
                    }
                });
            }
        }

        /**
         * Deletes by addressId. On success it removes the same object from the local list instead
         * of reloading, so pageNo and the footer state are left unchanged.
         */
        private void delete(final Context context, final ListOften.OftenAddress oftenAddress) {
            Map<String, String> map = new ArrayMap<>(2);
            map.put("addressId", String.valueOf(oftenAddress.addressId));
            HttpUtil.cancelCall(delAddressCall);
            delAddressCall = HttpUtil.sendPost(UrlConstant.delAddress, map, new HTTPCallback<BaseModel>() {
                @Override
                protected void onError(int code, @NonNull String errorMsg) {
                    YLog.e("delAddress", code + ":" + errorMsg);
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onFailure(int code, @NonNull String errorMsg) {
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onSuccess(BaseModel model) {
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    // If the object is no longer in data, for example after a reload replaced the
                    // list, remove returns false and the view is left as it is.
                    if (Adapter.this.data.remove(oftenAddress)) {
                        Adapter.this.notifyDataSetChanged();
                        // Only the empty case is handled here; the footer state set by the last
                        // load stays as it is.
                        if (Adapter.this.data.isEmpty()) {
                            isEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
}
