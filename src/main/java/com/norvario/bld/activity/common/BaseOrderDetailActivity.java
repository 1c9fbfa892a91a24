/*
 * Shows one order's details. It loads the order by id from the server, fills the header, user and
 * goods views, and offers contact, cancel, modify, price-raise, pay and reorder actions through a
 * single click handler. onCreate binds the shared views and calls initData. initData requests the
 * detail, using the Quick endpoint when expressOrderType is 2, and preloads the allowed
 * price-raise range. setData then stores the order in mOrder, which most actions read. Balance
 * payment runs as a chain: a check that a password exists, then the password dialog, then
 * payOrder.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.my.HelpAnFeedbackActivity;
import com.norvario.bld.activity.my.setting.EditePayPswActivity;
import com.norvario.bld.activity.my_order.UpdateOrderActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.OrderViewModel;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.model.bean.OrderDetail;
import com.norvario.bld.model.bean.RequestData;
import com.norvario.bld.utils.BottomDialog;
import com.norvario.bld.utils.MD5;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.widget.PayPsdInputView;

import java.text.DecimalFormat;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DpOrSpConstant so its constants, such as _24 used in onCreate, are in scope
 * unqualified; subclasses supply the layout through getContentViewId.
 */
public abstract class BaseOrderDetailActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    /**
     * Dialogs are created lazily and reused; onDestroy cancels any that are showing and clears the
     * references.
     */
    private Dialog payDialog;
    private Dialog setPswDialog;
    private Dialog payPasswordDialog;

    /**
     * orderViewModel and goodsInfoView are dereferenced without null checks in onResume, onPause,
     * setData and the price dialog callback, so they must be non-null before those run;
     * userInfoView is built in onCreate.
     */
    protected OrderViewModel.OrderHeadView orderViewModel;
    protected OrderViewModel.UserInfoView userInfoView;
    protected OrderViewModel.GoodsInfoView goodsInfoView;
    protected OrderViewModel.RetractView retractView;
    protected OrderViewModel.PayButtonView payButtonView;

    /**
     * Each request is kept in a field so a repeat can cancel it first and onDestroy can tear it
     * down.
     */
    private Call getManagerPhoneByOrderCall;
    private Call getUserOrderDetail;
    protected ScrollView scrollview;
    protected ViewGroup fl_more;

    protected Call updateRealTimeRemarkRequest;

    protected TextView tv_retract;
    private Call cancelNotPayOrderCall;
    private Call cancelHavePayOrderCall;
    private Call checkAccountPasswordExistCall;
    private Call checkAccountPasswordCall;
    private Call getSubPayBeteenCall;

    /**
     * Kept so onDestroy can remove it from fl_more's message queue.
     */
    protected OrderViewModel.ExpandRetractAction expandRetractAction;
    protected Order mOrder;
    /**
     * Extra amount picked in the price dialog; it is added to the order's existing increase for
     * display.
     */
    protected double orderIncrease;
    /**
     * -1 marks the allowed price-raise range as not yet loaded; addPrice fetches it while either
     * bound is negative.
     */
    protected double minPrice = -1;
    private double maxPrice = -1;
    private Dialog mPriceDialog;

    protected abstract int getContentViewId();

    /**
     * orderId goes in as a String extra because initData reads it with getStringExtra and sends it
     * as a query value; request code 12345 is the one onActivityResult matches.
     */
    protected static void startActivity(Activity activity, Class<?> cls, int orderId, int expressOrderType) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("orderId", String.valueOf(orderId));
        intent.putExtra("expressOrderType", expressOrderType);
        activity.startActivityForResult(intent, 12345);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the view lookups below.
        setContentView(getContentViewId());

        findCommonToolbar("订单详情").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        userInfoView = new OrderViewModel.UserInfoView(findViewById(R.id.ll_user_info));
        scrollview = findView(R.id.scrollview);
        fl_more = (ViewGroup) findViewById(R.id.fl_more);
        // May be null for layouts without a retract toggle, hence the guard.
        tv_retract = Utils.getTextView(this, R.id.tv_retract, _24);
        if (tv_retract != null) {
            tv_retract.setOnClickListener(this);
        }

        // Runs after the views are bound because a successful detail response ends in setData,
        // which writes into them.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wave animation runs only while the screen is in the foreground.
        orderViewModel.wave_view.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        orderViewModel.wave_view.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 12345 that carry data are applied. The contact fields and both
        // remarks are overwritten, each with null if its extra is absent. If no order has loaded
        // yet, an empty Order is created so the edits still show.
        if (requestCode == 12345 && resultCode == RESULT_OK && data != null) {
            if (mOrder == null) {
                mOrder = new Order();
            }
            mOrder.senderName = data.getStringExtra("senderName");
            mOrder.senderMobile = data.getStringExtra("senderMobile");

            mOrder.receiverName = data.getStringExtra("receiverName");
            mOrder.receiverMobile = data.getStringExtra("receiverMobile");

            mOrder.remark = data.getStringExtra("remark");
            mOrder.receiveRemark = data.getStringExtra("receiveRemark");
            userInfoView.setUserInfo(mOrder);
            // The goods view gets the remark only when it is non-null, while userInfoView is
            // refreshed from the whole order.
            if (mOrder.remark != null && goodsInfoView.tv_remark != null) {
                goodsInfoView.tv_remark.setText(mOrder.remark);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs that are still showing are cancelled and their references dropped before the
        // activity goes away.
        if (payDialog != null) {
            if (payDialog.isShowing()) payDialog.cancel();
            payDialog = null;
        }
        if (setPswDialog != null) {
            if (setPswDialog.isShowing()) setPswDialog.cancel();
            setPswDialog = null;
        }
        if (payPasswordDialog != null) {
            if (payPasswordDialog.isShowing()) payPasswordDialog.cancel();
            payPasswordDialog = null;
        }
        if (mPriceDialog != null) {
            if (mPriceDialog.isShowing()) mPriceDialog.cancel();
            mPriceDialog = null;
        }

        // Outstanding requests are torn down here; the callbacks also return early when
        // destroyed() is true.
        HttpUtil.destoryCall(getManagerPhoneByOrderCall);
        HttpUtil.destoryCall(getUserOrderDetail);
        HttpUtil.destoryCall(cancelNotPayOrderCall);
        HttpUtil.destoryCall(cancelHavePayOrderCall);
        HttpUtil.destoryCall(checkAccountPasswordExistCall);
        HttpUtil.destoryCall(checkAccountPasswordCall);
        HttpUtil.destoryCall(getSubPayBeteenCall);

        // Removes a pending expand/retract runnable so it cannot touch views after destroy.
        if (fl_more != null && expandRetractAction != null) {
            fl_more.removeCallbacks(expandRetractAction);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both plus-price views open the price dialog, fetching the range first if it has not
            // loaded.
            case R.id.tv_plus:
            case R.id.ll_plus_price:
                addPrice(true);
                break;
            case R.id.ib_feedback:
                if (mOrder == null) {
                    showToast("获取不到订单状态和订单号");
                    return;
                }
                HelpAnFeedbackActivity.startActivity(BaseOrderDetailActivity.this, mOrder.status, mOrder.orderId);
                break;
            case R.id.ib_send_msg:
                // SMS and call both need the deliverer's mobile from the loaded order.
                if (mOrder == null || mOrder.deliverUserMobile == null) {
                    showToast("获取不到小搬联系方式");
                    return;
                }
                Uri uri = Uri.parse("smsto:" + mOrder.deliverUserMobile);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(intent);
                break;
            case R.id.ib_call:
                if (mOrder == null || mOrder.deliverUserMobile == null) {
                    showToast("获取不到小搬联系方式");
                    return;
                }
                // ACTION_DIAL only opens the dialer with the number filled in; the user places the
                // call.
                Intent intent1 = new Intent(Intent.ACTION_DIAL);
                intent1.setData(Uri.parse("tel:" + mOrder.deliverUserMobile));
                startActivity(intent1);
                break;
            case R.id.ib_customer_service:
                getManagerPhoneByOrder();
                break;
            case R.id.tv_cancel:
                // One listener serves both buttons. Only the positive button triggers cancelOrder,
                // and either button closes the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            cancelOrder();
                        }
                        dialog.cancel();
                    }
                };
                // Not cancelable, so the user must pick one of the two buttons.
                new AlertDialog.Builder(this)
                        .setTitle("取消").setIcon(R.mipmap.ic_launcher)
                        .setMessage("确认取消该订单吗？")
                        .setNegativeButton("取消", listener)
                        .setPositiveButton("确认", listener)
                        .setCancelable(false)
                        .show();
                break;
            case R.id.btn_cancel:
                // Dropping the reference makes the next btn_pay build a fresh dialog.
                if (payDialog != null) {
                    payDialog.cancel();
                    payDialog = null;
                }
                break;
            case R.id.btn_pay:
                // Created once and reused. This activity is passed as both arguments, and the
                // dialog's pay and cancel ids are handled in this switch.
                if (payDialog == null) {
                    payDialog = BottomDialog.createPayDialog(this, this);
                }
                payDialog.show();
                break;
            case R.id.btn_pay_alipay:
            // Alipay and WeChat go straight to payOrder with the button id; balance payment first
            // goes through the password checks.
            case R.id.btn_pay_wechat:
                payOrder(v.getId());
                break;
            case R.id.btn_pay_balance:
                preBalancePay();
                break;
            case R.id.tv_modify:
                if (mOrder == null) {
                    showToast("获取不到订单状态和订单号");
                    return;
                }
                UpdateOrderActivity.startActivity(this, mOrder);
                break;
            case R.id.tv_goods_position:
                if (mOrder == null) {
                    showToast("获取不到收发位置信息");
                    return;
                }
                AMapGuideActivity.startActivity(this, mOrder);
                break;
            case R.id.tv_retract:
                // dealShowMore may return a new retract view and runnable. Both are stored so
                // later refreshes and onDestroy use the current ones.
                Pair<OrderViewModel.RetractView, OrderViewModel.ExpandRetractAction> pair = OrderViewModel.dealShowMore(retractView, expandRetractAction, tv_retract, fl_more, scrollview);
                retractView = pair.first;
                expandRetractAction = pair.second;
                setRetractView();
                break;
            case R.id.btn_reorder:
                // Sends the order's parameters back to the caller as a fresh RequestData and
                // closes this screen.
                if (mOrder == null) break;
                Intent data = new Intent();
                RequestData datum = new RequestData();
                // mOrder.weight holds the measured amount for either price type. With priceType 1
                // it stays the weight and volume is 1.0. Otherwise it becomes the volume and
                // weight is 1.0, e.g. priceType 2 with weight 3.5 gives volume 3.5 and weight 1.0.
                if (mOrder.priceType == 1) {
                    datum.weight = mOrder.weight;
                    datum.volume = 1.0d;
                } else {
                    datum.volume = mOrder.weight;
                    datum.weight = 1.0d;
                }
                datum.priceType = mOrder.priceType;
                datum.limitHeight = mOrder.limitHeight;
                datum.num = mOrder.num;
                datum.goodsValue = mOrder.goodsValue;
                datum.floorNum = mOrder.floorNum;
                datum.horizontalDistance = mOrder.horizontalDistance;
                datum.upstairsType = mOrder.upstairsType;
                datum.appointServiceTime = mOrder.appointServiceTime;
                datum.distance = mOrder.distance;
                datum.itemTypeName = mOrder.itemTypeName;
                data.putExtra("REQUEST_DATA", datum);
                setResult(RESULT_OK, data);
                finish();
                break;
            // A click from any id not listed detaches this listener from that view.
            default:
                v.setOnClickListener(null);
                break;
        }
    }

    /**
     * The parameters shadow the minPrice and maxPrice fields. A dialog is built only when none is
     * cached, and a selection sets mPriceDialog to null, so each later opening builds a new one.
     */
    private void showPlusPriceDialog(double minPrice, double maxPrice) {
        if (mPriceDialog == null) {
            mPriceDialog = OrderViewModel.showPlusPriceDialog(this, minPrice, maxPrice, new OrderViewModel.OnPlusPriceListener() {
                @Override
                public void onSelected(double price) {
                    // Stores the pick; the text shown depends on whether an order has loaded.
                    orderIncrease = price;
                    if (mOrder == null) {
                        if (goodsInfoView.tv_plused != null) {
                            // Without an order only the picked amount is shown, e.g. 5 formats as
                            // 5元.
                            goodsInfoView.tv_plused.setText(new DecimalFormat("#.#元").format(orderIncrease));
                        }
                    } else {
                        if (goodsInfoView.tv_plused != null) {
                            // With an order the combined increase is shown. E.g. an existing 10
                            // plus a pick of 5 shows 15元, followed by 5.0 in parentheses, because
                            // plain concatenation prints the double as 5.0.
                            goodsInfoView.tv_plused.setText(new DecimalFormat("#.##").format(orderIncrease + mOrder.orderIncrease) + "元（追加加价" + orderIncrease + "元）");
                        }
                        if (payButtonView != null && payButtonView.tv_pay_money != null) {
                            // The pay amount is the order price plus the new pick, e.g. 100 + 5
                            // formats as ¥105.
                            double totalprice = orderIncrease + mOrder.price;
                            payButtonView.tv_pay_money.setText(new DecimalFormat("¥#.##").format(totalprice));
                        }
                    }
                    if (mPriceDialog != null) {
                        if (mPriceDialog.isShowing()) {
                            mPriceDialog.cancel();
                        }
                        mPriceDialog = null;
                    }
                    // After a selection tv_plus is hidden and its click listener removed.
                    if (goodsInfoView.tv_plus != null) {
                        goodsInfoView.tv_plus.setVisibility(View.INVISIBLE);
                        goodsInfoView.tv_plus.setOnClickListener(null);
                    }
                }
            });
        }
        mPriceDialog.show();
    }

    /**
     * Lazily loads the allowed raise range, then optionally opens the dialog. initData calls it
     * with false to preload, and taps call it with true. Once both bounds are non-negative the
     * request is skipped.
     */
    private void addPrice(final boolean showDialog) {
        if (minPrice < 0 || maxPrice < 0) {
            // Any earlier range request is cancelled first, so only one is outstanding.
            HttpUtil.cancelCall(getSubPayBeteenCall);
            getSubPayBeteenCall = HttpUtil.sendGet(UrlConstant.getSubPayBewteen, null, new HTTPCallback<BaseModel<String>>() {
                @Override
                protected void onSuccess(BaseModel<String> result) {
                    if (destroyed()) return;
                    try {
                        // result.object is parsed as JSON with minPrice and maxPrice keys. Bad
                        // text or a missing key ends in the JSONException branch and leaves the
                        // bounds at -1, so the next tap requests them again.
                        JSONObject jsonObject = new JSONObject(result.object);
                        double minPrice = jsonObject.getDouble("minPrice");
                        double maxPrice = jsonObject.getDouble("maxPrice");
                        // Copied into the fields so later taps reuse them without another request.
                        BaseOrderDetailActivity.this.minPrice = minPrice;
                        BaseOrderDetailActivity.this.maxPrice = maxPrice;
                        if (showDialog) {
                            showPlusPriceDialog(minPrice, maxPrice);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("解析加价配置范围错误");
                    }
                }

                @Override
                protected void onFailure(int code, @NonNull String failureMsg) {
                    if (destroyed()) return;
                    showToast(failureMsg);
                }

                @Override
                protected void onError(int code, @NonNull String errorMsg) {
                    // Network errors go through onFailure with a generic message, so its
                    // destroyed() check applies to them too.
                    onFailure(code, "网络异常");
                }
            });
        } else {
            if (showDialog) {
                showPlusPriceDialog(minPrice, maxPrice);
            }
        }
    }

    protected void initData() {
        Intent intent = getIntent();
        // expressOrderType defaults to 1; only 2 selects the Quick detail endpoint.
        final int expressOrderType = intent.getIntExtra("expressOrderType", 1);
        Map<String, String> params = new ArrayMap<>(2);
        params.put("orderId", intent.getStringExtra("orderId"));
        // Any earlier detail request is torn down before a new one is issued.
        HttpUtil.destoryCall(getUserOrderDetail);
        getUserOrderDetail = HttpUtil.sendGet(expressOrderType == 2 ? UrlConstant.getUserOrderDetailQuick : UrlConstant.getUserOrderDetail,
                params, new HTTPCallback<OrderDetail>() {
                    @Override
                    protected void onError(int code, @NonNull String errorMsg) {
                        onFailure(code, "网络异常");
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String failureMsg) {
                        if (destroyed()) return;
                        showToast(failureMsg);
                    }

                    @Override
                    protected void onSuccess(OrderDetail orderDetail) {
                        if (destroyed()) return;
                        if (orderDetail != null && orderDetail.object != null) {
                            // The type from the intent is stamped onto the order because setData
                            // and the cancel methods branch on it.
                            orderDetail.object.expressOrderType = expressOrderType;
                            setData(orderDetail.object);
                        }
                    }
                });
        // Preloads the price-raise range without showing the dialog.
        addPrice(false);
    }

    /**
     * A null order is ignored, which leaves the previous mOrder and views untouched. Otherwise the
     * order becomes mOrder, which the click handlers and cancel calls read.
     */
    protected void setData(Order data) {
        if (data == null) {
            return;
        }
        mOrder = data;
        orderViewModel.setData(data);
        userInfoView.setUserInfo(data);
        goodsInfoView.setData(data);
        setRetractView();

        // For Quick orders, tapping an image entry whose adapter item is a String opens it in
        // PhotoActivity; other item types are ignored.
        if (data.expressOrderType == 2) {
            userInfoView.siv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object item = parent.getAdapter().getItem(position);
                    if (item instanceof String) {
                        PhotoActivity.startActivity(BaseOrderDetailActivity.this, item.toString());
                    }
                }
            });
        }
    }

    /**
     * Refreshes the retract view only once both the order and the view exist; it is called after
     * loading and after each toggle.
     */
    protected void setRetractView() {
        if (mOrder != null && retractView != null) {
            retractView.setData(mOrder);
        }
    }

    /**
     * First step of balance payment: asks whether a pay password exists. false opens the
     * set-password prompt, true opens password entry.
     */
    private void preBalancePay() {
        HttpUtil.cancelCall(checkAccountPasswordExistCall);
        checkAccountPasswordExistCall = HttpUtil.sendGet(UrlConstant.checkAccountPasswordExist, null, new HTTPCallback<BaseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseModel<Boolean> result) {
                if (destroyed()) return;
                // result.object is unboxed directly, so the response must carry a Boolean.
                if (!result.object) {
                    showSetPswDialog();
                } else {
                    checkAccountPassword();
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String failureMsg) {
                if (destroyed()) return;
                showToast(failureMsg);
            }

            @Override
            protected void onError(int code, @NonNull String errorMsg) {
                onFailure(code, "网络异常");
            }
        });
    }

    private void showSetPswDialog() {
        // The prompt is cached. Its positive button opens the pay-password setting screen, and any
        // button closes it.
        if (setPswDialog == null) {
            setPswDialog = BottomDialog.showSetPswDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        EditePayPswActivity.accountPasswordSetting(BaseOrderDetailActivity.this, false);
                    }
                    dialog.cancel();
                }
            });
        }
        setPswDialog.show();
    }

    private void checkAccountPassword() {
        // The listener fires on every text change and acts only once the trimmed text is exactly 6
        // characters. The password is MD5-hashed before being sent. The dialog closes as soon as
        // the check is sent, before its answer arrives, and a success continues to payOrder with
        // the balance button id.
        if (payPasswordDialog == null) {
            payPasswordDialog = BottomDialog.inputDialog(this, new PayPsdInputView.OnTextChangedListener() {
                @Override
                public void onTextChanged(EditText view) {
                    String psw = view.getText().toString().trim();
                    if (psw.length() != 6) {
                        return;
                    }
                    String encode = MD5.encode(psw);
                    Map<String, String> param = new ArrayMap<>(2);
                    param.put("password", encode);
                    HttpUtil.cancelCall(checkAccountPasswordCall);
                    checkAccountPasswordCall = HttpUtil.sendGet(UrlConstant.checkAccountPassword, param, new HTTPCallback<BaseModel>() {
                        @Override
                        protected void onSuccess(BaseModel result) {
                            // The keyboard is hidden before the destroyed() check, so this runs
                            // even while the screen is going away.
                            Utils.hideSoftInput(BaseOrderDetailActivity.this);
                            if (destroyed()) return;
                            payOrder(R.id.btn_pay_balance);
                        }

                        @Override
                        protected void onFailure(int code, @NonNull String failureMsg) {
                            Utils.hideSoftInput(BaseOrderDetailActivity.this);
                            if (destroyed()) return;
                            showToast(failureMsg);
                        }

                        @Override
                        protected void onError(int code, @NonNull String errorMsg) {
                            onFailure(code, "网络异常");
                        }
                    });
                    Utils.hideSoftInput(view);
                    if (payPasswordDialog != null && payPasswordDialog.isShowing()) {
                        payPasswordDialog.cancel();
                    }
                }
            });
        }
        // Puts keyboard focus on the password field each time the dialog opens.
        payPasswordDialog.show();
        Utils.showSoftInput(payPasswordDialog.findViewById(R.id.et_input_psw));
    }

    /**
     * The base versions only show a toast. They are protected so subclasses can override them; the
     * tv_cancel confirmation and the pay buttons call them.
     */
    protected void cancelOrder() {
        showToast("空操作....");
    }

    protected void payOrder(int id) {
        showToast("空操作...");
    }

    /**
     * Fetches the support phone for the current order and opens the dialer with it; a null number
     * shows a toast instead.
     */
    private void getManagerPhoneByOrder() {
        if (mOrder == null) {
            showToast("获取不到订单号");
            return;
        }
        Map<String, String> params = new ArrayMap<>(2);
        params.put("orderId", String.valueOf(mOrder.orderId));
        HttpUtil.cancelCall(getManagerPhoneByOrderCall);
        getManagerPhoneByOrderCall = HttpUtil.sendGet(UrlConstant.getManagerPhoneByOrder, params, new HTTPCallback<BaseModel<String>>() {
            @Override
            protected void onError(int code, @NonNull String errorMsg) {
                onFailure(code, "网络异常");
            }

            @Override
            protected void onFailure(int code, @NonNull String failureMsg) {
                if (destroyed()) return;
                showToast(failureMsg);
            }

            @Override
            protected void onSuccess(BaseModel<String> result) {
                if (destroyed()) return;
                if (result.object == null) {
                    showToast("获取不到客服电话");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + result.object));
                startActivity(intent);
            }
        });
    }

    /**
     * Cancels an unpaid order by POST, using the Quick endpoint when expressOrderType is 2. On
     * success it returns RESULT_OK without data and closes the screen.
     */
    protected void cancelNotPayOrder() {
        if (mOrder == null) {
            showToast("获取不到订单id");
            return;
        }
        Map<String, String> params = new ArrayMap<>(2);
        params.put("orderId", String.valueOf(mOrder.orderId));
        HttpUtil.cancelCall(cancelNotPayOrderCall);
        cancelNotPayOrderCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.cancelNotPayOrderQuick : UrlConstant.cancelNotPayOrder, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onSuccess(BaseModel result) {
                        if (destroyed()) return;
                        showToast("订单已取消");
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    protected void onError(int code, @NonNull String errorMsg) {
                        onFailure(code, "网络异常");
                    }
                    @Override
                    protected void onFailure(int code, @NonNull String failureMsg) {
                        if (destroyed()) return;
                        showToast(failureMsg);
                    }
                }
        );
    }

    /**
     * Same flow for a paid order, with a fixed refundReason value sent alongside the id.
     */
    protected void cancelHavePayOrder() {
        if (mOrder == null) {
            showToast("获取不到订单id");
            return;
        }
        Map<String, String> params = new ArrayMap<>(3);
        params.put("orderId", String.valueOf(mOrder.orderId));
        params.put("refundReason", "1");
        HttpUtil.cancelCall(cancelHavePayOrderCall);
        cancelHavePayOrderCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.cancelHavePayOrderQuick : UrlConstant.cancelHavePayOrder, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel result) {
                if (destroyed()) return;
                showToast("订单已取消");
                setResult(RESULT_OK);
                Log.e("aaaaaaaaaaaaaaaaaaaaaa", getClass().getName());
                finish();
            }

            @Override
            protected void onError(int code, @NonNull String errorMsg) {
                // Handles errors directly instead of through onFailure, with the same visible
                // outcome.
                if (destroyed()) return;
                showToast("网络异常");
            }

            @Override
            protected void onFailure(int code, @NonNull String failureMsg) {
                if (destroyed()) return;
                showToast(failureMsg);
            }
        });
    }
}
