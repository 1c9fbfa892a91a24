/*
 * Shows the user's unpaid takeaway orders, loaded page by page from the server into a RecyclerView
 * and grouped by takeAwayType, and lets the user pay the checked ones. Ticking rows, or a group's
 * select-all toggle, sets the models' checked flags, and the adapter adds up a count and total for
 * the bottom pay bar. The pay button joins the checked order ids into orderIdStr, which payOrder
 * then sends to the balance, WeChat or Alipay path. The balance path first checks that a pay
 * password exists and then verifies a six-digit entry. Each successful payment sets RESULT_OK and
 * finishes the activity.
 */
package com.norvario.bld.activity.my;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.common.LoginActivity;
import com.norvario.bld.activity.my.setting.EditePayPswActivity;
import com.norvario.bld.activity.my_order.UnPayOrderActivity;
import com.norvario.bld.adapter.CommAdapter;
import com.norvario.bld.adapter.OnRecycleScrollListener;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.OrderViewModel;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.TakeAwayList;
import com.norvario.bld.model.bean.TakeAwayModel;
import com.norvario.bld.utils.BottomDialog;
import com.norvario.bld.utils.MD5;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.WXPay;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.PayPsdInputView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Also serves as the click listener for the pay dialog built by BottomDialog.createPayDialog, so
 * onClick handles both the pay bar button and that dialog's buttons.
 */
public class TakeAwayActivity extends BaseActivity implements DpOrSpConstant, View.OnClickListener {
    /**
     * Orders requested per page; also passed to adapter.pagesShown to recover a page number after
     * a failed load.
     */
    private static final int pageSize = 10;


    /**
     * One-based page number for the next or last request: onLoadMore increments it before load, a
     * successful response replaces it with the server's currentPage, and failures roll it back.
     */
    private int pageNo;
    private Adapter adapter;
    /**
     * Empty-state view, made visible only when no further page exists and the adapter reports one
     * item or fewer.
     */
    private View isEmpty;
    /**
     * One Call field per request kind, so a new request cancels the pending one of the same kind
     * and onDestroy can drop them all.
     */
    private Call queryTakeAwayOrderCall;
    private Call checkAccountPasswordExistCall;
    private Call checkAccountPasswordCall;
    /**
     * Comma-joined ids of the checked orders, rebuilt on each pay bar click and read by payOrder;
     * it is null until a selection succeeds.
     */
    private String orderIdStr;
    private Call payCall;
    private Call cancelOrderCall;
    private SwipeRefreshLayout refresh_layout;
    /**
     * Bottom bar holding the order count, total and discount texts; it stays hidden until addItems
     * finds at least one order.
     */
    private OrderViewModel.PayButtonView payButtonView;
    /**
     * Dialogs are created lazily and reused across clicks; payDialog is also dropped when its
     * cancel button is tapped.
     */
    private Dialog payDialog;
    private Dialog setPswDialog;
    private Dialog payPasswordDialog;
    /**
     * Receiver for the WeChat pay completion broadcast; at most one is registered at a time.
     */
    private BroadcastReceiver wxpayOKReceiver;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_away);
        findCommonToolbar("外卖订单").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TakeAwayActivity.this.onBackPressed();

            }
        });
        Utils.getTextView(this,R.id.fuck_caifan, _24);
        isEmpty=findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty,R.id.fuck_caifan_1, _28);
        // The bar starts at zero orders and zero money and stays hidden until data arrives.
        payButtonView = new OrderViewModel.PayButtonView(findViewById(R.id.ll_pay_button));
        payButtonView.tv_need_pay.setText("共0笔,需支付：");
        payButtonView.tv_pay_money.setText("¥0.00");
        payButtonView.itemView.setVisibility(View.GONE);
        Utils.getTextView(this,R.id.btn_pay,_32).setOnClickListener(this);
        refresh_layout= findView(R.id.swipe_refresh_widget);
        refresh_layout.setColorSchemeColors(Color.MAGENTA, Color.CYAN, Color.BLUE);
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        RecyclerView recyclerView= findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Shows the loading footer and advances pageNo before calling load, so the next page is
        // requested; load's failure callbacks undo the increment.
        recyclerView.addOnScrollListener(new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                adapter.setState(CommAdapter.LOADING);
                pageNo++;
                load();
            }
        });
        // The adapter must exist before load runs, because the load callbacks and onLoadMore use
        // it.
        adapter=new Adapter();
        recyclerView.setAdapter(adapter);
        pageNo=1;
        adapter.setState(CommAdapter.HIDE);
        load();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs and the WeChat receiver are released before the activity goes away, which
        // avoids a leaked window or receiver.
        if(setPswDialog != null){
            setPswDialog.cancel();
            setPswDialog = null;
        }
        if(payPasswordDialog != null){
            payPasswordDialog.cancel();
            payPasswordDialog = null;
        }
        if(payDialog != null){
            payDialog.cancel();
            payDialog = null;
        }
        unRegisterFinishReceiver();
        super.onDestroy();
        // Pending requests are dropped after super.onDestroy; the callbacks also check destroyed()
        // in case a response is already on its way.
        HttpUtil.destoryCall(queryTakeAwayOrderCall);
        HttpUtil.destoryCall(payCall);
        HttpUtil.destoryCall(cancelOrderCall);
        HttpUtil.destoryCall(checkAccountPasswordExistCall);
        HttpUtil.destoryCall(checkAccountPasswordCall);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 12345 and RESULT_OK is passed up as this activity's own
        // RESULT_OK, and the activity finishes.
        if(requestCode == 12345 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:
                // Cleared first, so a click with nothing selected leaves no stale ids for
                // payOrder.
                orderIdStr = null;
                if (adapter != null) {
                    List<TakeAwayModel> data = adapter.getData();
                    if (!data.isEmpty()) {
                        // Builds the ids in list order, separated by commas: checked orders 7 and
                        // 9 give "7,9" with size 2, which hides the WeChat and Alipay buttons
                        // below.
                        StringBuilder builder = new StringBuilder();
                        int size = 0;
                        for (TakeAwayModel takeAwayModel : data) {
                            if (takeAwayModel.checked) {
                                if (builder.length() > 0) {
                                    builder.append(",");
                                    builder.append(takeAwayModel.orderId);
                                } else {
                                    builder.append(takeAwayModel.orderId);
                                }
                                size++;
                            }
                        }
                        if (size == 0) {
                            showToast("请选择需支付的订单");
                            return;
                        }
                        orderIdStr = builder.toString();
                        YLog.e("orderIdStr", "orderIdStr=" + orderIdStr);
                        // The dialog is reused, so button visibility is reset on every click
                        // rather than kept from the previous selection.
                        if (payDialog == null) {
                            payDialog = BottomDialog.createPayDialog(this, this);
                        }
                        // WeChat and Alipay only pay a single order; batches go through the balance
                        if (size > 1) {
                            payDialog.findViewById(R.id.btn_pay_wechat).setVisibility(View.GONE);
                            payDialog.findViewById(R.id.btn_pay_alipay).setVisibility(View.GONE);
                        } else {
                            payDialog.findViewById(R.id.btn_pay_wechat).setVisibility(View.VISIBLE);
                            payDialog.findViewById(R.id.btn_pay_alipay).setVisibility(View.VISIBLE);
                        }
                        payDialog.show();
                        return;
                    }
                }
                // Reached when there is no adapter or its list is empty.
                showToast("没有可选择的订单");
                break;
            case R.id.btn_pay_balance:
                preBalancePay();
                break;
            case R.id.btn_pay_wechat:
                payOrder(R.id.btn_pay_wechat);
                break;
            case R.id.btn_pay_alipay:
                payOrder(R.id.btn_pay_alipay);
                break;
            case R.id.btn_cancel:
                // Dropping the reference makes the next pay click build a fresh dialog.
                if (payDialog != null) {
                    payDialog.cancel();
                    payDialog = null;
                }
                break;
        }
    }
    private void refreshList() {
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();
    }
    /**
     * Asks the server whether an account pay password exists: true leads to password entry, false
     * to a prompt to set one.
     */
    private void preBalancePay() {
        // Cancels an earlier check still in flight, so only the latest response opens a dialog.
        HttpUtil.cancelCall(checkAccountPasswordExistCall);
        checkAccountPasswordExistCall = HttpUtil.sendGet(UrlConstant.checkAccountPasswordExist, null, new HTTPCallback<BaseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseModel<Boolean> data) {
                if (destroyed()) return;
                if (data.object) {
                    checkAccountPassword();
                } else {
                    showSetPswDialog();
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) return;
                showToast(msg);
            }

            @Override
            protected void onError(int code, @NonNull String msg) {
                // Network errors reuse onFailure with a fixed message, so its destroyed() guard
                // applies.
                onFailure(code, "网络错误");
            }
        });
    }

    private void showSetPswDialog() {
        if (setPswDialog == null) {
            // Any button closes the dialog; only the positive button opens the pay password
            // setting screen.
            setPswDialog = BottomDialog.showSetPswDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        EditePayPswActivity.accountPasswordSetting(TakeAwayActivity.this, false);

                    }
                    dialog.cancel();
                }
            });
        }
        setPswDialog.show();
    }

    private void checkAccountPassword() {
        if (payPasswordDialog == null) {
            // Runs on every text change, but acts only once the trimmed input is exactly six
            // characters, and sends only its MD5 hash.
            payPasswordDialog = BottomDialog.inputDialog(this, new PayPsdInputView.OnTextChangedListener() {
                @Override
                public void onTextChanged(EditText editText) {
                    final String pwdStr = editText.getText().toString().trim();
                    int length = pwdStr.length();
                    if (length != 6) return;
                    String psw = MD5.encode(pwdStr);
                    Map<String, String> params = new ArrayMap<>(2);
                    params.put("password", psw);
                    // Repeated six-character entries cancel the earlier verification, so only the
                    // last one can trigger a payment.
                    HttpUtil.cancelCall(checkAccountPasswordCall);
                    checkAccountPasswordCall = HttpUtil.sendGet(UrlConstant.checkAccountPassword, params, new HTTPCallback<BaseModel>() {
                        @Override
                        protected void onSuccess(BaseModel data) {
                            if (destroyed()) return;
                            // A verified password goes straight to the balance payment, using the
                            // orderIdStr built on the pay bar click.
                            payOrder(R.id.btn_pay_balance);
                        }

                        @Override
                        protected void onFailure(int code, @NonNull String msg) {
                            if (destroyed()) return;
                            showToast(msg);
                        }

                        @Override
                        protected void onError(int code, @NonNull String msg) {
                            onFailure(code, "网络错误");
                        }
                    });
                    // Closes the input dialog as soon as the request is sent, whatever the
                    // outcome; after a failure the user starts again from the pay button.
                    if (payPasswordDialog != null && payPasswordDialog.isShowing()) {
                        payPasswordDialog.cancel();
                    }
                }
            });
        }
        payPasswordDialog.show();
        // Opens the keyboard on the input field each time the dialog is shown.
        Utils.showSoftInput(payPasswordDialog.findViewById(R.id.et_input_psw));
    }
    /**
     * The parameter key depends on the method: "orderId" for WeChat and Alipay, "orderIdStr" for
     * the balance batch call. An unknown id sends nothing.
     */
    private void payOrder(int checkedId) {
        Map<String, String> params = new ArrayMap<>(2);
        switch (checkedId) {
            case R.id.btn_pay_wechat:
                params.put("orderId", orderIdStr);
                payOrderByWx(params);
                break;
            case R.id.btn_pay_alipay:
                params.put("orderId", orderIdStr);
                payOrderByAli(params);
                break;
            case R.id.btn_pay_balance:
                params.put("orderIdStr", orderIdStr);
                batchPayTake(params);
                break;
        }
    }

    /**
     * Posts the comma-joined ids for balance payment; success reports RESULT_OK and finishes,
     * while failures only show a toast and leave the list as it is.
     */
    private void batchPayTake(Map<String,String>params){
        HttpUtil.cancelCall(payCall);
        payCall= HttpUtil.sendPost(UrlConstant.batchPayTakeAwayOrder, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel data) {
                if (destroyed()) return;
                showToast("订单支付成功");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) return;
                showToast(msg);
            }

            @Override
            protected void onError(int code, @NonNull String msg) {
                // Logs before the destroyed() guard, so errors are recorded even after the
                // activity has gone.
                YLog.e("payOrderByBalance", code + ":" + msg);
                if (destroyed()) return;
                showToast("网络异常");
            }
        });
    }

    /**
     * Safe to call repeatedly: it returns at once without a receiver. Any exception from
     * unregisterReceiver is printed and swallowed, and the field is cleared in finally so the same
     * receiver is never unregistered twice.
     */
    private void unRegisterFinishReceiver() {
        if (wxpayOKReceiver == null) return;
        try {
            unregisterReceiver(wxpayOKReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wxpayOKReceiver = null;
        }
    }
    private void payOrderByWx(Map<String, String> params) {
        HttpUtil.cancelCall(payCall);
        // WXPay.pay returns the Call that is kept in payCall, so onDestroy and later payments can
        // cancel it.
        payCall = new WXPay(UrlConstant.payOrderByWx, new WXPay.OnPayListener() {
            @Override
            public void onPay() {
                if (destroyed()) return;
                // Removes any earlier receiver, so only one completion listener exists at a time.
                unRegisterFinishReceiver();
                wxpayOKReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        unRegisterFinishReceiver();
                        TakeAwayActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                };
                // Listens for a broadcast whose action is WXPay.APP_ID; its arrival is treated as
                // payment success and the activity finishes with RESULT_OK.
                registerReceiver(wxpayOKReceiver, new IntentFilter(WXPay.APP_ID));
            }

            @Override
            public void onCancel(String msg) {
                if (destroyed()) return;
                showToast(msg);
            }
        }).pay(params, this);
    }
    private void payOrderByAli(Map<String, String> params) {
        HttpUtil.cancelCall(payCall);
        // The server returns the order string that is passed to the Alipay SDK in onSuccess.
        payCall = HttpUtil.sendPost(UrlConstant.payOrderByAli, params, new HTTPCallback<BaseModel<String>>(false) {
            @Override
            protected void onSuccess(BaseModel<String> data) {
                if (destroyed()) return;
                PayTask alipay = new PayTask(TakeAwayActivity.this);
                // payV2 blocks until the Alipay flow returns, so the UI updates that follow go
                // through showToastUI and runOnUiThread rather than straight calls.
                Map<String, String> result = alipay.payV2(data.object, true);
                // A null or empty result map is reported as a failed payment.
                if (result == null || result.isEmpty()) {
                    showToastUI("支付失败");
                    return;
                }
                // The status is compared as a string; any status other than "9000" shows the SDK's
                // memo text instead.
                String resultStatus = result.get("resultStatus");
                if ("9000".equals(resultStatus)) {//支付成功
                    // Checked again because payV2 can take a long time, during which the activity
                    // may have been destroyed.
                    if (destroyed()) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("支付成功");
                            setResult(RESULT_OK);
                            finish();
                        }
                    });

                    return;
                }
                showToastUI(result.get("memo"));
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) return;
                showToastUI(msg);
            }

            @Override
            protected void onError(int code, @NonNull String msg) {
                YLog.e("payOrderByAli", code + ":" + msg);
                if (destroyed()) return;
                showToastUI("网络异常");
            }
        });
    }
    /**
     * Handles the row and cancel clicks itself; row checkbox changes are handled by a listener set
     * in onCreateViewHolder.
     */
    private class Adapter extends CommAdapter<TakeAwayModel> implements View.OnClickListener{
        /**
         * Created on first use; "¥#.##" keeps at most two decimals and drops trailing zeros, so
         * 12.50 shows as "¥12.5" and 12.0 as "¥12".
         */
        private DecimalFormat priceDecimalFormat;
        /**
         * Maps each takeAwayType to whether its group's select-all toggle is on; a missing key
         * reads as false.
         */
        private SparseBooleanArray checkAllType;
        public Adapter() {
            checkAllType = new SparseBooleanArray(3);
        }

        /**
         * Returns the adapter's own list, so the pay button reads the current checked flags.
         */
        private List<TakeAwayModel> getData() {
            return data;
        }

        /**
         * After the base class appends, the whole list is regrouped with type 1 orders first and
         * type 2 orders second, each in its original order; other types are logged and dropped.
         * For example, [A(2), B(1), C(3), D(1)] becomes [B, D, A].
         */
        @Override
        public void addItems(List<TakeAwayModel> models) {
            super.addItems(models);
            List<TakeAwayModel> meituan = new ArrayList<>();
            List<TakeAwayModel> eleme = new ArrayList<>();
            for (TakeAwayModel datum : data) {
                if(datum.takeAwayType == 1){
                    meituan.add(datum);
                }else if(datum.takeAwayType == 2){
                    eleme.add(datum);
                }else{
                    YLog.e("addItems", "非外卖订单：" + datum.takeAwayType);
                }
            }
            data.clear();
            if(meituan.size() > 0) data.addAll(meituan);
            if(eleme.size() > 0) data.addAll(eleme);
            // The pay bar appears only while at least one order is listed.
            payButtonView.itemView.setVisibility(data.size() > 0 ? View.VISIBLE : View.GONE );
            // Toggles reset on every page added, while the items' checked flags are kept.
            checkAllType.clear();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_take_away_item, parent, false));
            // Recomputes the count and total over the whole list on every change, not by adding
            // the delta: checked prices 12.5 and 7.5 give a count of 2 and "¥20".
            viewHolder.cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Object tag = buttonView.getTag();
                    // The position comes from the tag set in onBindViewHolder; without an Integer
                    // tag the change is ignored.
                    if(tag instanceof Integer){
                        int position = (int) tag;
                        data.get(position).checked = isChecked;
                        double price = 0;
                        int size = 0;
                        for (TakeAwayModel datum : data) {
                            if(datum.checked){
                                price += datum.price;
                                size++;
                            }
                        }
                        payButtonView.tv_need_pay.setText("共" + size + "笔,需支付：");
                        if(priceDecimalFormat == null) priceDecimalFormat = new DecimalFormat("¥#.##");
                        payButtonView.tv_pay_money.setText(priceDecimalFormat.format(price));
                    }
                }
            });
            // The same adapter listener serves both the row and its cancel text, told apart by
            // view id.
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.tv_cancel.setOnClickListener(this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof ViewHolder){
                // Uses the holder's layout position in place of the position passed in.
                position = holder.getLayoutPosition();
                ViewHolder viewHolder = (ViewHolder) holder;
                TakeAwayModel takeAwayModel = data.get(position);
                // The group header is shown only on the first row of each type, found by comparing
                // with the previous item. Since addItems groups items by type, each type gets one
                // header.
                if(position > 0){
                    TakeAwayModel prevModel = data.get(position - 1);
                    if(prevModel.takeAwayType == takeAwayModel.takeAwayType){
                        viewHolder.ll_menu.setVisibility(View.GONE);
                        // Hidden headers lose their listener and tag, so a recycled view cannot
                        // toggle a stale group.
                        viewHolder.tv_check_all.setOnClickListener(null);
                        viewHolder.tv_check_all.setTag(null);
                    }else{
                        setType(takeAwayModel, viewHolder);
                    }
                }else{
                    setType(takeAwayModel, viewHolder);
                }
                // The toggle label follows the stored state for this row's type.
                viewHolder.tv_check_all.setText(checkAllType.get(takeAwayModel.takeAwayType) ? "取消全选" : "全选");
                // The tag is set before setChecked, because setChecked can fire the checked
                // listener, which looks up the item by this tag.
                viewHolder.cb_selected.setTag(position);
                viewHolder.cb_selected.setChecked(takeAwayModel.checked);
                // The prefix depends on the type; unknown types keep the generic label.
                String type = "订单号：";
                if(takeAwayModel.takeAwayType == 1){
                    type = "美团订单号：";
                }else if(takeAwayModel.takeAwayType == 2){
                    type = "饿了么订单号：";
                }
                viewHolder.tv_order_id.setText(type + takeAwayModel.takeAwayOrderId);
                type = takeAwayModel.receiverName;
                viewHolder.tv_recipient_name.setText(type == null ? "" : type);
                if(priceDecimalFormat == null) priceDecimalFormat = new DecimalFormat("¥#.##");
                viewHolder.tv_price.setText(priceDecimalFormat.format(takeAwayModel.price) + "元");
                // The order id is stored on both the row and the cancel view for onClick to read.
                viewHolder.itemView.setTag(takeAwayModel.orderId);
                viewHolder.tv_cancel.setTag(takeAwayModel.orderId);
            }
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            switch (v.getId()){
                case R.id.ll_item:
                    // Row clicks open the unpaid order detail for the tagged id. Without a login,
                    // the user goes to LoginActivity and this screen closes.
                    if(tag instanceof Integer){
                        if(UserInfo.logged()){
                            UnPayOrderActivity.startActivity(TakeAwayActivity.this, (Integer) tag, 1);
                        }else{
                            showToast("账号尚未登录，请先登录");
                            startActivity(new Intent(TakeAwayActivity.this, LoginActivity.class));
                            TakeAwayActivity.this.finish();
                        }
                    }
                    break;
                case R.id.tv_cancel:
                    // Asks for confirmation first; both buttons close the dialog, and only the
                    // positive one cancels the order.
                    if(tag instanceof Integer){
                        final int orderId = (int) tag;
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if(which == AlertDialog.BUTTON_POSITIVE){
                                    cancelOrder(orderId);
                                }
                            }
                        };
                        new AlertDialog.Builder(TakeAwayActivity.this)
                                .setMessage("确定取消订单？")
                                .setPositiveButton("确认", onClickListener)
                                .setNegativeButton("取消", onClickListener)
                                .show();
                    }
                    break;
            }
        }
        /**
         * Cancels one unpaid order. On success the list reloads from page 1, so the cancelled
         * order disappears and the checked flags are reset.
         */
        private void cancelOrder(int orderId) {
            Map<String,String>params=new ArrayMap<>(2);
            params.put("orderId", String.valueOf(orderId));
            HttpUtil.cancelCall(cancelOrderCall);
            cancelOrderCall = HttpUtil.sendPost(UrlConstant.cancelNotPayOrder, params, new HTTPCallback<BaseModel>() {
                @Override
                protected void onSuccess(BaseModel data) {
                    if (destroyed()) return;
                    showToast("订单取消成功");
                    refreshList();
                }
                @Override
                protected void onError(int code, @NonNull String msg) {
                    // Network errors pass their raw message to onFailure, which applies the
                    // destroyed() guard.
                    onFailure(code, msg);
                }
                @Override
                protected void onFailure(int code, @NonNull String msg) {
                    if (destroyed()) return;
                    showToast(msg);
                }
            });
        }
        /**
         * Fills the group header for the item's type. Other types get no icon, and the null
         * drawable clears any icon left on a recycled view.
         */
        private void setType(TakeAwayModel takeAwayModel, ViewHolder viewHolder) {
            Drawable icon = null;
            if(takeAwayModel.takeAwayType == 1){
                viewHolder.tv_take_away_type.setText("美团订单");
                icon = ContextCompat.getDrawable(viewHolder.tv_take_away_type.getContext(), R.mipmap.icon_meituan);
            }else if(takeAwayModel.takeAwayType == 2){
                viewHolder.tv_take_away_type.setText("饿了么订单");
                icon = ContextCompat.getDrawable(viewHolder.tv_take_away_type.getContext(), R.mipmap.icon_elm);
            }else{
                viewHolder.tv_take_away_type.setText("非外卖订单");
            }
            viewHolder.tv_take_away_type.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            viewHolder.ll_menu.setVisibility(View.VISIBLE);
            // The type is kept in the tag so the shared toggle listener knows which group it
            // controls.
            viewHolder.tv_check_all.setTag(takeAwayModel.takeAwayType);
            viewHolder.tv_check_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if(!(tag instanceof Integer)) return;
                    int takeAwayType = (int) tag;
                    // Flips the group's toggle, then sets every item of that type to the new
                    // state.
                    boolean checkAll = !checkAllType.get(takeAwayType);
                    checkAllType.put(takeAwayType,checkAll);
                    for (TakeAwayModel datum : data) {
                        if(datum.takeAwayType == takeAwayType){
                            datum.checked = checkAll;
                        }
                    }
                    // Rebinding calls setChecked on each visible checkbox, which fires the checked
                    // listener and refreshes the bar's count and total.
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Caches the row's views; the header texts are looked up inside ll_menu.
         */
        private class ViewHolder extends RecyclerView.ViewHolder{
            private final TextView tv_take_away_type;
            private final TextView tv_check_all;
            private final View ll_menu;
            private final CheckBox cb_selected;
            private final TextView tv_order_id;
            private final TextView tv_cancel;
            private final TextView tv_recipient_name;
            private final TextView tv_price;
            private ViewHolder(View itemView) {
                super(itemView);
                ll_menu = itemView.findViewById(R.id.ll_menu);
                tv_take_away_type = Utils.getTextView(ll_menu, R.id.tv_take_away_type,_28);
                tv_check_all = Utils.getTextView(ll_menu, R.id.tv_check_all,_28);
                cb_selected = (CheckBox) itemView.findViewById(R.id.cb_selected);
                tv_order_id = Utils.getTextView(itemView, R.id.tv_order_id,_22);
                tv_cancel = Utils.getTextView(itemView, R.id.tv_cancel,_24);
                Utils.getTextView(itemView, R.id.fuck_caifan,_28);
                tv_recipient_name = Utils.getTextView(itemView, R.id.tv_recipient_name,_28);
                tv_price = Utils.getTextView(itemView, R.id.tv_price,_28);
            }
        }
    }
    /**
     * Requests page pageNo of pageSize orders and cancels any earlier load, so only the latest
     * response fills the list.
     */
    private void load() {
        Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(TakeAwayActivity.pageSize));
        HttpUtil.cancelCall(queryTakeAwayOrderCall);
        queryTakeAwayOrderCall = HttpUtil.sendPost(UrlConstant.queryTakeAwayOrder, params, new HTTPCallback<TakeAwayList>() {
            @Override
            protected void onSuccess(TakeAwayList data) {
                if (destroyed()) return;
                // Token statuses 0, 1 and 2 each show their own prompt; any other value shows
                // nothing.
                if(data.takeAwayTokenStatus == 0){
                    showToast("美团和饿了么均未授权，请前往云栈商家后台操作授权");
                }else if(data.takeAwayTokenStatus == 1){
                    showToast("饿了么未授权，请前往云栈商家后台操作授权");
                }else if(data.takeAwayTokenStatus == 2){
                    showToast("美团未授权，请前往云栈商家后台操作授权");
                }

                // Only values from 1 to 99 are shown, divided by 10 with one decimal place at
                // most: 85 gives 8.5, and 90 gives 9.
                if(data.discount > 0 && data.discount < 100){
                    DecimalFormat decimalFormat = new DecimalFormat("已享受协议价折扣：#.#折");
                    String format = decimalFormat.format(data.discount / 10.0);
                    payButtonView.tv_discount.setText(format);
                }else{
                    payButtonView.tv_discount.setText("未享受协议价折扣");
                }
                refresh_layout.setRefreshing(false);
                // Takes the server's page number; page 1 clears the list first, so a refresh
                // replaces the items instead of appending to them.
                pageNo = data.currentPage;
                if (pageNo == 1) {
                    adapter.clearData();
                }
                adapter.addItems(data.object);
                adapter.notifyDataSetChanged();
                int visibility = View.GONE;
                // More pages keep the load-more footer. Otherwise, more than one adapter item
                // shows the no-more footer, and anything less shows the empty view.
                if (data.totalPage > pageNo) {
                    adapter.setState(CommAdapter.LOADMORE);
                }else if(adapter.getItemCount() > 1){
                    adapter.setState(CommAdapter.NOMORE);
                }else{
                    visibility = View.VISIBLE;
                    adapter.setState(CommAdapter.HIDE);
                }
                isEmpty.setVisibility(visibility);
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) return;
                showToast(msg);
                refresh_layout.setRefreshing(false);
                // Code 20003 resets to page 1 and clears the list. Other failures step pageNo
                // back, and if it drops below 1 it is rebuilt from the item count via pagesShown.
                if (code == 20003) {
                    pageNo = 1;
                    adapter.clearData();
                    adapter.notifyDataSetChanged();
                } else {
                    pageNo--;
                    if (pageNo < 1) {
                        pageNo = adapter.pagesShown(pageSize);
                    }
                }
                adapter.setState(CommAdapter.HIDE);
            }

            // Network errors roll pageNo back the same way but leave the list as it is, and the
            // footer shows the error state.
            @Override
            protected void onError(int code, @NonNull String msg) {
                if (destroyed()) return;
                showToast("网络异常");
                pageNo--;
                if (pageNo < 1) {
                    pageNo = adapter.pagesShown(pageSize);
                }
                adapter.setState(CommAdapter.ERRO);
                refresh_layout.setRefreshing(false);
            }
        });
    }
}
