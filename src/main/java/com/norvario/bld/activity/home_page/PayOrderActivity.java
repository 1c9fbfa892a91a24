/*
 * Shows a priced delivery order for confirmation, submits it to the server, and then takes payment
 * from the account balance, Alipay or WeChat Pay. The activity's own Intent holds the order fields
 * as extras and also serves as mutable state: coupon and surcharge choices are written back into
 * it, and setPayMoney recomputes the total from it. A regular order (type 1) is posted directly. A
 * type-2 order first compresses its receipt photos and uploads them to OSS on a single-thread
 * executor, waits on a latch, and only then posts. Both paths store the result in mSaveOrder and
 * open the pay dialog, whose buttons route back through onClick to the payment methods; each of
 * those methods needs mSaveOrder to be set first.
 */
package com.norvario.bld.activity.home_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alipay.sdk.app.PayTask;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.common.PhotoActivity;
import com.norvario.bld.activity.my.coupon.CouponActivity;
import com.norvario.bld.activity.my.setting.EditePayPswActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.OrderViewModel;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.CalPrice;
import com.norvario.bld.model.bean.RequestData;
import com.norvario.bld.model.bean.SaveOrder;
import com.norvario.bld.model.bean.UserInfoResult;
import com.norvario.bld.oss.OSSManager;
import com.norvario.bld.utils.BottomDialog;
import com.norvario.bld.utils.CheckOrder;
import com.norvario.bld.utils.Compressor;
import com.norvario.bld.utils.LoadingDialog;
import com.norvario.bld.utils.MD5;
import com.norvario.bld.utils.RegUtils;
import com.norvario.bld.utils.SPUtils;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.WXPay;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.PayPsdInputView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付订单详情
 */
public class PayOrderActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    private Dialog progressDialog;
    private OrderViewModel.UserInfoView userInfoView;
    /**
     * 2 when the order carries receipt photos, otherwise 1. It selects the display layout in
     * initData, the save path in saveOrder(View), and the "Quick" payment URLs.
     */
    private int expressOrderType;
    private BottomSheetDialog payDialog;
    private TextView tv_express_charges;
    private View ll_plus_price;
    private TextView tv_plus;

    private TextView btn_coupon_balance_cancel;
    private Dialog feeTipDialog;
    private Dialog setPswDialog;
    private Dialog payPasswordDialog;
    /**
     * In-flight HTTP calls are kept so that a repeated action can cancel the previous request, and
     * so that onDestroy can release them.
     */
    private Call checkAccountPasswordCall, saveOrderCall;
    private Call checkAccountPasswordExistCall;
    private OrderViewModel.RetractView retractView;
    private TextView tv_distance;
    private ScrollView scrollview;
    private ViewGroup fl_more;
    private OrderViewModel.ExpandRetractAction expandRetractAction;
    private Call addAddressCall;
    private OrderViewModel.PayButtonView payButtonView;
    private TextView tv_retract;
    private TextView tv_select_coupon;
    private Call payCall, getUnusedCashCouponCountCall, getSubPayBewteenCall;
    private BottomSheetDialog mPriceDialog;
    private EditText etFeedbackNum;
    private ImageButton btnNumAdd, btnNumReduce;
    private RadioGroup mRgFeedback;
    private EditText etAddress;
    /**
     * Pending OSS uploads for the current type-2 submission. It is read and replaced only while
     * holding the activity's monitor, through the synchronized cancelUploadTask or the
     * synchronized block in the upload loop. A null value means "cancelled", and any task created
     * afterwards is cancelled at once.
     */
    private List<OSSAsyncTask> uploadTasks;
    /**
     * Created lazily for type-2 orders only, and shut down in closeOss.
     */
    private ExecutorService mExe;
    /**
     * Future of the compress-and-upload job; cancelling it with interrupt ends the latch wait
     * without submitting.
     */
    private Future uploadTask;
    /**
     * Server response from order creation, and the source of orderId for every payment method. It
     * stays null until a save succeeds.
     */
    private SaveOrder mSaveOrder;
    /**
     * One-shot receiver that ends the screen after WeChat Pay succeeds. unRegisterFinishReceiver
     * replaces or clears it.
     */
    private BroadcastReceiver wxpayOKReceiver;

    /**
     * Validates the order through CheckOrder and, only if validation returns a map, launches this
     * screen for result with request code 45678. Type 2 is chosen only when a receipt-image string
     * and a creator pair are both present and the pair's first value passes RegUtils.isPhoneNo. In
     * every other case, type 1 uses the two-argument check. The validated map is copied into
     * extras along with display and pricing values from the RequestData.
     */
    public static void startActivity(Activity activity, RequestData requestdata, String
            receiveInvoiceImage, Pair<String, String> createPair) {
        Intent intent = null;
        int expressOrderType;
        Map<String, String> values;
        CheckOrder checkOrder = new CheckOrder();
        if (receiveInvoiceImage != null && createPair != null && RegUtils.isPhoneNo(createPair.first)) {
            expressOrderType = 2;
            values = checkOrder.check(activity, requestdata, createPair);
        } else {
            expressOrderType = 1;
            values = checkOrder.check(activity, requestdata);
        }
        // A null map from CheckOrder means validation failed, and nothing is launched.
        if (values == null) return;
        intent = new Intent(activity, PayOrderActivity.class);
        intent.putExtra("expressOrderType", expressOrderType);
        intent.putExtra("receiveInvoiceImage", receiveInvoiceImage);
        String itemTypeName = requestdata.itemTypeName;
        String distributionModeName = requestdata.distributionModeName;
        CalPrice calPrice = requestdata.calPrice;
        if (calPrice != null) {
            // The caller's own Intent may carry a UserInfoResult keyed by the app_name string. Its
            // bizType is copied into calPrice so that the fee breakdown can pick the base-price
            // label (bizType 2 gets the fixed-price label).
            UserInfoResult infoResult = activity.getIntent().getParcelableExtra(
                    activity.getString(R.string.app_name));
            if (infoResult != null) calPrice.bizType = infoResult.bizType;
        }
        // Validated values go in first as string extras. saveOrder later reads most of them back
        // by the same keys.
        for (Map.Entry<String, String> item : values.entrySet()) {
            intent.putExtra(item.getKey(), item.getValue());
        }
        //是否指定了团队
        if ("2".equals(values.get("isAppointTeam")))
            intent.putExtra("teamNames", requestdata.teamNames);
        // Display fallbacks are used when the request carries no item type or delivery mode name.
        intent.putExtra("itemTypeName", itemTypeName == null ? "其它" : itemTypeName);
        if (requestdata.recipients != null) {
            String address = requestdata.recipients.address;
            // When a POI name exists, it is appended directly to the address, with no separator.
            // addAddress sends this value as "address".
            intent.putExtra("address", requestdata.recipients.poiName == null ? address : (address + requestdata.recipients
                    .poiName));
            intent.putExtra("detail", requestdata.recipients.detailAddress);
        }
        intent.putExtra("distributionModeName", distributionModeName == null ? "不限" :
                distributionModeName);
        intent.putExtra("calPrice", calPrice);
        intent.putExtra("remark", requestdata.remark);
        if (requestdata.sender != null) {
            // baseWeight is read back in the fee breakdown to compute the overweight amount,
            // weightDouble minus baseWeight.
            intent.putExtra("baseWeight", requestdata.sender.baseWeight);
        }
        intent.putExtra("weightDouble", requestdata.weight);
        intent.putExtra("volume", requestdata.volume);
        intent.putExtra("upstairsType", requestdata.upstairsType);
        intent.putExtra("horizontalDistance", requestdata.horizontalDistance);
        intent.putExtra("floorNum", requestdata.floorNum);
        intent.putExtra("num", requestdata.num);
        intent.putExtra("limitHeight", requestdata.limitHeight);
        intent.putExtra("priceType", requestdata.priceType);
        activity.startActivityForResult(intent, 45678);
    }

    /**
     * Binds views and listeners, then fills them from the Intent. initData must run last because
     * it writes into the views found here.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_order);

        // The toolbar back arrow behaves like the system back key.
        findCommonToolbar("订单支付").setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // This wrapper shows sender and receiver details. Its layout differs by order type, and
        // initData chooses which one to use.
        userInfoView = new OrderViewModel.UserInfoView(findViewById(R.id.ll_user_info));
        Utils.getTextView(this, R.id.fuck_caifan, _26);
        tv_express_charges = Utils.getTextView(this, R.id.tv_express_charges, _28);
        tv_distance = Utils.getTextView(this, R.id.tv_distance, _22);
        TextView tv_fee_tips = Utils.getTextView(this, R.id.tv_fee_tips, _26);
        // Some views are null-checked before listeners are attached. The coupon-cancel button and
        // the feedback controls are used directly and must exist in the layout.
        if (tv_fee_tips != null) tv_fee_tips.setOnClickListener(this);
        ll_plus_price = findViewById(R.id.ll_plus_price);
        Utils.getTextView(this, R.id.fuck_caifan_2, _26);
        tv_plus = Utils.getTextView(this, R.id.tv_plus, _28);
        if (tv_plus != null) tv_plus.setOnClickListener(this);
        Utils.getTextView(this, R.id.tv_coupon_balance, _26);
        btn_coupon_balance_cancel = Utils.getTextView(this, R.id.btn_coupon_balance_cancel, _24);
        tv_select_coupon = Utils.getTextView(this, R.id.tv_select_coupon, _28);
        if (tv_select_coupon != null) tv_select_coupon.setOnClickListener(this);
        btn_coupon_balance_cancel.setOnClickListener(this);
        Utils.getTextView(this, R.id.fuck_caifan_4, _26);
        scrollview = findView(R.id.scrollview);
        fl_more = (ViewGroup) findViewById(R.id.fl_more);
        tv_retract = Utils.getTextView(this, R.id.tv_retract, _24);
        if (tv_retract != null) tv_retract.setOnClickListener(this);

        // The pay button shows the current total in tv_pay_money. setPayMoney and the fee
        // breakdown both read and write that text.
        payButtonView = new OrderViewModel.PayButtonView(findViewById(R.id.ll_pay_button));
        if (payButtonView.btn_pay != null)
            payButtonView.btn_pay.setOnClickListener(this);

        btnNumAdd = (ImageButton) findViewById(R.id.ib_feedback_plus);
        btnNumAdd.setOnClickListener(this);
        btnNumReduce = (ImageButton) findViewById(R.id.ib_feedback_reduce);
        btnNumReduce.setOnClickListener(this);

        // Feedback (return-slip) count, address and yes/no choice. saveOrder reads these as
        // feedBackNum, feedBackAddress and isFeedBack.
        etFeedbackNum = (EditText) findViewById(R.id.et_feedback_num);
        etAddress = (EditText) findViewById(R.id.et_feedback_address);
        mRgFeedback = (RadioGroup) findViewById(R.id.rg_feedback);

        initData();
    }

    /**
     * Builds the surcharge picker once, with the min/max range passed on the first call, and
     * caches it. Later calls reshow the cached dialog. The selected price becomes the
     * "orderIncrease" extra.
     */
    private void showPlusPriceDialog(double minPrice, double maxPrice) {
        if (mPriceDialog == null) {
            mPriceDialog = OrderViewModel.showPlusPriceDialog(this, minPrice, maxPrice, new OrderViewModel.OnPlusPriceListener() {
                @Override
                public void onSelected(double price) {
                    // For example, choosing 5.5 displays "5.5元" and stores "5.5". Storing it as a
                    // string matches how setPayMoney, the fee breakdown and saveOrder parse it.
                    tv_plus.setText(new DecimalFormat("#.##元").format(price));
                    getIntent().putExtra("orderIncrease", String.valueOf(price));
                    setPayMoney();
                }
            });
        }
        mPriceDialog.show();
    }

    /**
     * A single listener serves both this page and the pay dialog built by
     * BottomDialog.createPayDialog, which is given this activity as its listener. The dialog's
     * balance, Alipay, WeChat and cancel buttons therefore arrive here too.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:
                saveOrder(v);
                break;
            case R.id.btn_pay_balance:
                pay();
                break;
            case R.id.btn_pay_alipay:
                aliPay();
                break;
            case R.id.btn_pay_wechat:
                wxPay();
                break;
            case R.id.btn_cancel:
                // Cancelling the pay dialog still returns RESULT_OK. By this point the order has
                // already been saved on the server.
                if (payDialog != null) {
                    payDialog.cancel();
                    payDialog = null;
                }
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.tv_fee_tips:
                // The tips dialog is cached, but its rows are cleared and rebuilt on every open,
                // so they always reflect the current total, surcharge and coupon.
                if (feeTipDialog == null) feeTipDialog = BottomDialog.feeTipDialog(this);
                feeTipDialog.show();
                LinearLayout ll_item = (LinearLayout) feeTipDialog.findViewById(R.id.ll_item);
                ll_item.removeAllViews();//移除所有view
                LayoutInflater inflater = LayoutInflater.from(ll_item.getContext());
                View layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                Utils.getTextView(layout, R.id.tv_left, _28).setText("支付合计：");
                Utils.getTextView(layout, R.id.tv_right, _27).setText(payButtonView.tv_pay_money.getText());
                ll_item.addView(layout);
                Intent intent = getIntent();
                String orderIncrease = intent.getStringExtra("orderIncrease");
                // Surcharge and coupon rows are added only when the extra parses to a positive
                // number. A parse failure is logged and the row is skipped.
                if (orderIncrease != null) {
                    try {
                        double increase = Double.parseDouble(orderIncrease);
                        if (increase > 0) {
                            layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                            Utils.getTextView(layout, R.id.tv_left, _28).setText("加价：");
                            Utils.getTextView(layout, R.id.tv_right, _27).setText("¥" + orderIncrease);
                            ll_item.addView(layout);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String couponMoney = intent.getStringExtra("couponMoney");
                if (couponMoney != null) {
                    try {
                        double coupon = Double.parseDouble(couponMoney);
                        if (coupon > 0) {
                            layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                            Utils.getTextView(layout, R.id.tv_left, _28).setText("优惠券：");
                            Utils.getTextView(layout, R.id.tv_right, _27).setText("-" + couponMoney + "元");
                            ll_item.addView(layout);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                CalPrice calPrice = intent.getParcelableExtra("calPrice");
                // Without a calculated price, only the total, surcharge and coupon rows are shown.
                // This return leaves onClick entirely.
                if (calPrice == null) return;
                DecimalFormat df = new DecimalFormat("¥#.##");
                //起步价
                layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                // The base price and night surcharge rows are always shown. The weather, distance,
                // overweight and discount rows appear only when they apply.
                Utils.getTextView(layout, R.id.tv_left, _28).setText(calPrice.bizType == 2 ? "同城固定价格" :
                        "起步价：");
                Utils.getTextView(layout, R.id.tv_right, _27).setText(df.format(calPrice.basePrice));
                ll_item.addView(layout);
                //夜间加价
                layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                Utils.getTextView(layout, R.id.tv_left, _28).setText("夜间加价：");
                Utils.getTextView(layout, R.id.tv_right, _27).setText(df.format(calPrice
                        .nightAddPrice));
                ll_item.addView(layout);
                //特殊天气
                if (calPrice.weatherAdd) {
                    layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                    Utils.getTextView(layout, R.id.tv_left, _28).setText("特殊天气：");
                    Utils.getTextView(layout, R.id.tv_right, _27).setText(df.format(calPrice
                            .weatherAddPrice));
                    ll_item.addView(layout);
                }
                //里程费
                if (calPrice.addDistancePrice > 0) {
                    layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                    Utils.getTextView(layout, R.id.tv_left, _28).setText("里程费：");
                    Utils.getTextView(layout, R.id.tv_right, _27).setText(df.format(calPrice
                            .addDistancePrice));
                    ll_item.addView(layout);
                }
                //超重价格
                if (calPrice.addWeightPrice > 0) {
                    layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                    double baseWeight = intent.getDoubleExtra("baseWeight", 0);
                    double weightDouble = intent.getDoubleExtra("weightDouble", 0);
                    // The overweight label shows the weight above the base. For example, 12.5 kg
                    // against a 10 kg base is formatted as "超重增价（2.5公斤）：".
                    weightDouble -= baseWeight;
                    Utils.getTextView(layout, R.id.tv_left, _28).setText(new DecimalFormat
                            ("超重增价（#.##公斤）：").format(weightDouble));
                    Utils.getTextView(layout, R.id.tv_right, _27).setText(df.format(calPrice
                            .addWeightPrice));
                    ll_item.addView(layout);
                }
                //折扣
                if (calPrice.discount > 0 && calPrice.discount < 100) {
                    layout = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                    Utils.getTextView(layout, R.id.tv_left, _28).setText("折扣：");
                    TextView textView = Utils.getTextView(layout, R.id.tv_right, _27);
                    DecimalFormat df1 = new DecimalFormat("#.#折");
                    textView.setText(df1.format(calPrice.discount / 10d));
                    ll_item.addView(layout);
                }
                break;
            case R.id.tv_plus:
                // Fetches the allowed surcharge range before opening the picker. The server
                // returns it as a JSON string inside model.object, with minPrice and maxPrice.
                HttpUtil.cancelCall(getSubPayBewteenCall);
                getSubPayBewteenCall = HttpUtil.sendGet(UrlConstant.getSubPayBewteen, null,
                        new HTTPCallback<BaseModel<String>>() {
                            protected void onSuccess(BaseModel<String> model) {
                                if (destroyed()) return;
                                try {
                                    JSONObject jsonObject = new JSONObject(model.object);
                                    double minPrice = jsonObject.getDouble("minPrice");
                                    double maxPrice = jsonObject.getDouble("maxPrice");
                                    showPlusPriceDialog(minPrice, maxPrice);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showToast("解析加价配置范围错误");
                                }
                            }

                            protected void onFailure(int code, @NonNull String error) {
                                if (destroyed()) return;
                                showToast(error);
                            }

                            protected void onError(int code, @NonNull String error) {
                                if (destroyed()) return;
                                showToast("网络异常");
                            }
                        });
                break;
            case R.id.btn_coupon_balance_cancel:
                // Dropping the coupon removes both extras, so setPayMoney and saveOrder stop
                // applying it. The count request then replaces the "-X元" label.
                getIntent().removeExtra("couponId");
                getIntent().removeExtra("couponMoney");
                btn_coupon_balance_cancel.setVisibility(View.GONE);
                getValidCashCouponCount();
                setPayMoney();
                break;
            case R.id.tv_select_coupon:
                Intent intent1 = getIntent();
                CalPrice calPrice1 = intent1.getParcelableExtra("calPrice");
                if (calPrice1 == null) {
                    showToast("尚未计价");
                } else CouponActivity.startActivity(this, calPrice1.price);
                break;
            case R.id.tv_retract:
                //展开和收起更多信息界面
                Pair<OrderViewModel.RetractView, OrderViewModel.ExpandRetractAction>
                        pair =
                        OrderViewModel.dealShowMore(retractView, expandRetractAction,
                                tv_retract, fl_more, scrollview);
                retractView = pair.first;
                expandRetractAction = pair.second;
                if (retractView != null) {
                    Intent intent2 = getIntent();
                    String appointServiceTime = intent2.getStringExtra("appointServiceTime");
                    //服务时间格式化
                    if (appointServiceTime != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        try {
                            Date date = sdf.parse(appointServiceTime);
                            SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
                            appointServiceTime = sdf2.format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    String orderType = intent2.getStringExtra("orderType");
                    String itemTypeName = intent2.getStringExtra("itemTypeName");//物品类型
                    String goodsValue = intent2.getStringExtra("goodsValue");//货品价值
                    String weight = intent2.getStringExtra("weight");//重量
                    String distributionModeName =
                            intent2.getStringExtra("distributionModeName");//配送方式
                    String[] team_names = intent2.getStringArrayExtra("teamNames");
                    //楼层类型
                    int floorNum = intent2.getIntExtra("floorNum", 0);
                    int priceType = intent2.getIntExtra("priceType", 1);
                    String limitHeight = intent2.getStringExtra("limitHeight");
                    double horizontalDistance = intent2.getDoubleExtra("horizontalDistance", 0);
                    int upstairsType = intent2.getIntExtra("upstairsType", 1);

                    retractView.setMoreData(
                            orderType,
                            appointServiceTime,
                            itemTypeName,
                            goodsValue,
                            weight,
                            distributionModeName,
                            team_names,
                            floorNum,
                            priceType,
                            limitHeight,
                            horizontalDistance,
                            upstairsType);
                }
                break;
            case R.id.ib_feedback_plus:
                feedbackNumAddOrReduce(true);
                break;
            case R.id.ib_feedback_reduce:
                feedbackNumAddOrReduce(false);
                break;
            default:
                // A click from any unlisted view detaches that view's listener.
                v.setOnClickListener(null);
        }
    }

    /**
     * Steps the feedback count in the text field by one, with a floor of 0. For example, "3" plus
     * gives 4, and "0" minus gives -1, which is clamped to 0. When the text is not an integer, a
     * toast is shown and the count starts from 0, so plus yields 1.
     */
    public void feedbackNumAddOrReduce(boolean isAdd) {
        String s = etFeedbackNum.getText().toString();
        Integer num = 0;
        try {
            num = Integer.parseInt(s);
        } catch (Exception e) {
            Toast.makeText(this, "回单数量有误", Toast.LENGTH_SHORT).show();
        }
        if (isAdd) {
            num++;
        } else {
            num--;
            if (num < 0) {
                num = 0;
            }
        }

        etFeedbackNum.setText(num + "");
    }

    /**
     * Only successful results for request 12345 are handled. A coupon id above 0 applies that
     * coupon. Any other successful result refreshes the available-coupon count instead.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 12345) {
                if (data != null) {
                    int couponId = data.getIntExtra("couponId", 0);
                    if (couponId > 0) {
                        double money = data.getDoubleExtra("money", 0);
                        // The id and amount are stored as strings, because saveOrder sends
                        // couponId and setPayMoney parses couponMoney.
                        getIntent().putExtra("couponId", String.valueOf(couponId));
                        getIntent().putExtra("couponMoney", String.valueOf(money));
                        tv_select_coupon.setText("-" + money + "元");
                        btn_coupon_balance_cancel.setVisibility(View.VISIBLE);
                        setPayMoney();
                        return;
                    }
                }
                getValidCashCouponCount();
            }
        }
    }

    /**
     * Any unregister exception is swallowed. The field is nulled in finally, so repeated calls,
     * including the one in onDestroy, become no-ops.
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

    /**
     * Pays the saved order through WeChat Pay, using the quick URL for type 2. The WXPay helper
     * makes the request. Once the payment UI has been launched, onPay registers a receiver for the
     * WXPay.APP_ID action, and any such broadcast ends this screen with RESULT_OK.
     */
    private void wxPay() {
        if (mSaveOrder == null) {
            showToast("获取不到订单id");
            return;
        }
        Map<String, String> map = new ArrayMap<>(2);
        map.put("orderId", String.valueOf(mSaveOrder.orderId()));
        HttpUtil.cancelCall(payCall);
        String url = expressOrderType == 2 ? UrlConstant.payOrderByWxQuick :
                UrlConstant.payOrderByWx;
        payCall = new WXPay(url, new WXPay.OnPayListener() {
            public void onPay() {
                if (destroyed()) return;
                // An earlier receiver is dropped before a new one is registered, so repeated pay
                // attempts leave only one receiver active.
                unRegisterFinishReceiver();
                wxpayOKReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        unRegisterFinishReceiver();
                        PayOrderActivity.this.setResult(Activity.RESULT_OK);
                        finish();
                    }
                };
                registerReceiver(wxpayOKReceiver, new IntentFilter(WXPay.APP_ID));
            }

            public void onCancel(String error) {
                if (destroyed()) return;
                showToast(error);
            }
        }).pay(map, this);
    }

    /**
     * Pays the saved order through Alipay. The server returns an order string in model.object,
     * which is handed to PayTask.payV2 with its loading UI enabled.
     */
    private void aliPay() {
        if (mSaveOrder == null) {
            showToast("获取不到订单id");
            return;
        }
        Map<String, String> map = new ArrayMap<>(2);
        map.put("orderId", String.valueOf(mSaveOrder.orderId()));
        HttpUtil.cancelCall(payCall);
        String aliurl = expressOrderType == 2 ? UrlConstant.payOrderByAliQuick :
                UrlConstant.payOrderByAli;
        payCall = HttpUtil.sendPost(aliurl, map, new HTTPCallback<BaseModel<String>>(false) {
            protected void onSuccess(BaseModel<String> model) {
                if (destroyed()) return;
                // payV2 blocks until the Alipay flow returns. For that reason, toasts here use
                // showToastUI and finishing is posted with runOnUiThread.
                Map<String, String> result = new PayTask(PayOrderActivity.this).payV2(model.object,
                        true);
                if (result == null || result.isEmpty()) showToastUI("支付失败");
                else {
                    String code = result.get("resultStatus");
                    // Only resultStatus "9000" is treated as success. Any other status shows the
                    // SDK's memo text, and an empty result shows a generic failure.
                    if ("9000".equals(code)) {
                        if (destroyed()) return;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showToast("支付成功");
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    } else showToastUI(result.get("memo"));
                }
            }

            protected void onFailure(int code, @NonNull String error) {
                if (destroyed()) return;
                showToastUI(error);
            }

            protected void onError(int code, @NonNull String error) {
                YLog.e("payOrderByBalance", code + ":" + error);
                if (destroyed()) return;
                showToastUI("网络异常");
            }
        });
    }

    /**
     * Recomputes the displayed total as price + surcharge − coupon, reading all three from Intent
     * extras. For example, 30 + 5 − 10 shows "¥25". Without a calPrice extra, nothing changes.
     */
    private void setPayMoney() {
        Intent intent = getIntent();
        CalPrice calPrice = intent.getParcelableExtra("calPrice");
        if (calPrice == null) return;
        double money, price = calPrice.price;
        String couponMoney = intent.getStringExtra("couponMoney");
        //优惠券
        double coupon = couponMoney == null ? 0 : Double.parseDouble(couponMoney);
        String orderIncrease = intent.getStringExtra("orderIncrease");
        //加价
        double increase = orderIncrease == null ? 0 : Double.parseDouble(orderIncrease);
        // The result is not clamped, so a coupon larger than price plus surcharge displays a
        // negative amount.
        money = price + increase - coupon;
        payButtonView.tv_pay_money.setText(new DecimalFormat("¥#.##").format(money));
    }

    /**
     * Cancels uploads, dialogs and every tracked HTTP call, and removes the pending expand/retract
     * animation, so that no callback touches views after destruction. Callbacks also check
     * destroyed() for the same reason.
     */
    protected void onDestroy() {
        closeOss();
        if (setPswDialog != null) {
            if (setPswDialog.isShowing()) setPswDialog.cancel();
            setPswDialog = null;
        }
        if (payDialog != null) {
            if (payDialog.isShowing()) payDialog.cancel();
            payDialog = null;
        }
        if (feeTipDialog != null) {
            if (feeTipDialog.isShowing()) feeTipDialog.cancel();
            feeTipDialog = null;
        }
        HttpUtil.destoryCall(getUnusedCashCouponCountCall);
        HttpUtil.destoryCall(getSubPayBewteenCall);
        HttpUtil.destoryCall(payCall);
        HttpUtil.destoryCall(checkAccountPasswordCall);
        HttpUtil.destoryCall(checkAccountPasswordExistCall);
        HttpUtil.destoryCall(saveOrderCall);
        HttpUtil.destoryCall(addAddressCall);
        if (mPriceDialog != null) {
            if (mPriceDialog.isShowing()) mPriceDialog.cancel();
            mPriceDialog = null;
        }
        if (fl_more != null && expandRetractAction != null) {
            fl_more.removeCallbacks(expandRetractAction);
        }
        super.onDestroy();
        // The WeChat receiver is unregistered even after super.onDestroy. If it was already
        // unregistered on success, the null field makes this a no-op.
        unRegisterFinishReceiver();
    }

    /**
     * 是否有支付密码
     */
    private void pay() {
        HttpUtil.cancelCall(checkAccountPasswordExistCall);
        checkAccountPasswordExistCall = HttpUtil.sendGet(UrlConstant.checkAccountPasswordExist, null,
                new HTTPCallback<BaseModel<Boolean>>() {
                    protected void onSuccess(BaseModel<Boolean> model) {
                        if (destroyed()) return;
                        if (model.object) checkAccountPassword();//有密码，验证密码
                        else showSetPswDialog();//没有密码，去设置密码
                    }

                    protected void onFailure(int code, @NonNull String error) {
                        if (destroyed()) return;
                        showToast(error);
                    }

                    protected void onError(int code, @NonNull String error) {
                        onFailure(code, "网络异常");
                    }
                });
    }

    /**
     * Cached dialog. Only the positive button opens the password setup screen, but every button
     * closes the dialog.
     */
    private void showSetPswDialog() {
        if (setPswDialog == null)
            setPswDialog = BottomDialog.showSetPswDialog(this, new DialogInterface.OnClickListener() {//去设置密码
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        EditePayPswActivity.accountPasswordSetting(PayOrderActivity.this, false);
                    dialog.cancel();
                }
            });
        setPswDialog.show();
    }

    /**
     * 验证用户账户密码
     */
    private void checkAccountPassword() {
        if (payPasswordDialog == null)
            payPasswordDialog = BottomDialog.inputDialog(this, new PayPsdInputView.OnTextChangedListener() {
                public void onTextChanged(EditText editText) {
                    String password = editText.getText().toString().trim();
                    if (password.length() != 6) return;
                    //密码加密
                    String md5Psw = MD5.encode(password);
                    Map<String, String> map = new ArrayMap<>(2);
                    map.put("password", md5Psw);
                    HttpUtil.cancelCall(checkAccountPasswordCall);
                    checkAccountPasswordCall = HttpUtil.sendGet(UrlConstant.checkAccountPassword,
                            map, new HTTPCallback<BaseModel>() {
                                protected void onError(int code, @NonNull String error) {
                                    onFailure(code, "网络异常");
                                }

                                protected void onFailure(int code, @NonNull String error) {
                                    if (destroyed()) return;
                                    showToast(error);
                                }

                                protected void onSuccess(BaseModel model) {
                                    if (destroyed()) return;
                                    payByBalance();
                                }
                            });
                    Utils.hideSoftInput(editText);
                    if (payPasswordDialog != null && payPasswordDialog.isShowing()) {
                        payPasswordDialog.cancel();
                    }
                }
            });
        payPasswordDialog.show();
        Utils.showSoftInput(payPasswordDialog.findViewById(R.id.et_input_psw));
    }

    /**
     * 余额支付
     */
    private void payByBalance() {
        if (mSaveOrder == null || mSaveOrder.object == null) {
            showToast("获取不到订单id");
            return;
        }
        Map<String, String> map = new ArrayMap<>(2);
        map.put("orderId", String.valueOf(mSaveOrder.orderId()));
        HttpUtil.cancelCall(payCall);
        String url = expressOrderType == 2 ? UrlConstant.payOrderByBalanceQuick : UrlConstant
                .payOrderByBalance;
        payCall = HttpUtil.sendPost(url, map, new HTTPCallback<BaseModel>() {
            protected void onSuccess(BaseModel model) {
                // On success, the pay dialog closes and the screen finishes with RESULT_OK, just
                // as it does after Alipay and WeChat success.
                if (destroyed()) return;
                //订单支付成功，隐藏支付弹出框
                if (payDialog != null && payDialog.isShowing()) payDialog.cancel();
                showToast("订单支付成功");
                setResult(Activity.RESULT_OK);
                finish();
            }

            protected void onFailure(int code, @NonNull String error) {
                if (destroyed()) return;
                showToast(error);
            }

            protected void onError(int code, @NonNull String error) {
                onFailure(code, "网络异常");
            }
        });
    }

    /**
     * Collects the order fields from Intent extras and the feedback controls into a request map,
     * then picks the save path by order type. Type 2 adds receiveRemark and goes to photo upload.
     * Other types add receiver details and distance and post directly.
     */
    @SuppressWarnings("ConstantConditions")
    private void saveOrder(View button) {
        final Intent intent = getIntent();
        Map<String, String> values = new ArrayMap<>();
        //优惠券
        String couponId = intent.getStringExtra("couponId");
        // couponId is absent unless a coupon was chosen in onActivityResult, and it is removed
        // again by the cancel button.
        values.put("couponId", couponId);
        values.put("senderName", intent.getStringExtra("senderName"));//发货人
        values.put("senderMobile", intent.getStringExtra("senderMobile"));//发件人手机
        values.put("senderAddress", intent.getStringExtra("senderAddress"));//发货地址
        values.put("senderLongitude", intent.getStringExtra("senderLongitude"));//发货经度
        values.put("senderLatitude", intent.getStringExtra("senderLatitude"));//发货纬度
        values.put("receiverMobile", intent.getStringExtra("receiverMobile"));//收货人手机
        String weight = intent.getStringExtra("weight");
        values.put("weight", weight);
        values.put("thirdDistrictName", intent.getStringExtra("thirdDistrictName"));//发货区域
        values.put("thirdCityName", intent.getStringExtra("thirdCityName"));//发货城市
        values.put("thirdProvinceName", intent.getStringExtra("thirdProvinceName"));//发货省份
        String orderType = intent.getStringExtra("orderType");
        values.put("orderType", orderType);
        String itemTypeId = intent.getStringExtra("itemTypeId");
        values.put("itemTypeId", itemTypeId);
        String goodsValue = intent.getStringExtra("goodsValue");
        values.put("goodsValue", goodsValue);//货品价值
        values.put("guaranteedPrice", intent.getStringExtra("guaranteedPrice"));//保价金额

        String distributionmode = intent.getStringExtra("distributionMode");
        values.put("distributionMode", distributionmode);//配送方式
        values.put("orderIncrease", intent.getStringExtra("orderIncrease"));//加价
        String pickuptime = intent.getStringExtra("pickUpTime");
        values.put("pickUpTime", pickuptime);//取货时间
        String appointservicetime = intent.getStringExtra("appointServiceTime");
        values.put("appointServiceTime", appointservicetime);//服务时间
        values.put("remark", intent.getStringExtra("remark"));//配送备注
        values.put("limitHeight", intent.getStringExtra("limitHeight"));//限高高度（m）


        // Numeric extras are turned into strings with defaults when absent: upstairsType 1, volume
        // 0, num 1, distance 0 and floorNum 0.
        values.put("upstairsType", "" + intent.getIntExtra("upstairsType", 1));//楼层类型
        values.put("volume", "" + intent.getDoubleExtra("volume", 0));//体积
        values.put("num", "" + intent.getIntExtra("num", 1));//货品数量
        values.put("horizontalDistance", "" + intent.getDoubleExtra("horizontalDistance", 0));//横向距离
        values.put("floorNum", "" + intent.getIntExtra("floorNum", 0));//支持楼层类型
        values.put("feedBackNum", etFeedbackNum.getText().toString());//回单数量
        // The radio group is mapped to 1 when the "yes" button is checked. Any other state,
        // including nothing checked, maps to 2.
        values.put("isFeedBack", "" + (mRgFeedback.getCheckedRadioButtonId() ==
                R.id.rb_yes ? 1 : 2));//是否回单（1是需要，2是不需要）
        values.put("feedBackAddress", etAddress.getText().toString());//回单地址

        values.put("isAppointTeam", intent.getStringExtra("isAppointTeam"));//是否指定团队
        //是否指定了团队
        if ("2".equals(values.get("isAppointTeam")))
            values.put("teamIds", intent.getStringExtra("teamIds"));
        if (expressOrderType == 2) {
            values.put("receiveRemark", intent.getStringExtra("receiveRemark"));
            saveOrder(intent.getStringExtra("receiveInvoiceImage"), values);
        } else {
            values.put("receiverName", intent.getStringExtra("receiverName"));//收件人
            values.put("receiverAddress", intent.getStringExtra("receiverAddress"));//收头地址
            values.put("receiverLongitude", intent.getStringExtra("receiverLongitude"));//收头经度
            values.put("receiverLatitude", intent.getStringExtra("receiverLatitude"));//收头纬度
            values.put("distance", intent.getStringExtra("distance"));//寄件距离
            saveOrder(button, values);
        }
    }

    /**
     * Posts a regular order. The button stays disabled until a reply arrives, which blocks
     * duplicate submissions. onError delegates to onFailure, so the button is re-enabled there as
     * well.
     */
    private void saveOrder(View button, Map<String, String> values) {
        HttpUtil.cancelCall(saveOrderCall);
        button.setEnabled(false);
        saveOrderCall =
                HttpUtil.sendPost(UrlConstant.saveOrder, values, new HTTPCallback<SaveOrder>() {

                    protected void onError(int code, @NonNull String error) {
                        onFailure(code, "网络异常");
                    }

                    protected void onFailure(int code, @NonNull String error) {
                        if (destroyed()) return;
                        showToast(error);
                        button.setEnabled(true);
                    }

                    protected void onSuccess(SaveOrder model) {
                        //提交下单，清除SP中搬运、楼层
                        SPUtils.getInstance(SelectItemInfoActivity.SP_NAME, PayOrderActivity.this).remove(SelectItemInfoActivity.CARRY_SHOW);
                        SPUtils.getInstance(SelectItemInfoActivity.SP_NAME, PayOrderActivity.this).remove(SelectItemInfoActivity.FLOOR_SHOW);
                        if (destroyed()) return;
                        button.setEnabled(true);
                        if (payDialog == null)
                            payDialog = BottomDialog.createPayDialog(PayOrderActivity.this, PayOrderActivity.this);
                        payDialog.show();
                        mSaveOrder = model;
                        // The pay dialog opens before the receiver address is recorded. The
                        // addAddress reply is ignored.
                        addAddress();
                    }
                });
    }

    /**
     * Releases upload resources. The progress dialog and OSS tasks are always cleared. The future
     * and executor are handled only for type 2, since only the photo path creates them.
     */
    private void closeOss() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.cancel();
            progressDialog = null;
        }
        cancelUploadTask();
        if (expressOrderType != 2) return;
        if (uploadTask != null) {
            if (!uploadTask.isCancelled()) uploadTask.cancel(true);
            uploadTask = null;
        }
        if (mExe != null) {
            if (!mExe.isShutdown()) mExe.shutdown();
            mExe = null;
        }
    }

    /**
     * Type-2 save. The comma-separated image paths are compressed and uploaded on the
     * single-thread executor, and the order is posted only after every upload finishes. The
     * resulting OSS keys are sent as receiveInvoiceImage. Any earlier pending job is cancelled
     * before a new one is submitted.
     */
    @SuppressWarnings("ConstantConditions")
    private void saveOrder(String receiveInvoiceImage, final Map<String, String> values) {
        //取出照片，并且上传
        if (receiveInvoiceImage == null) {
            showToast("没有地址小票的拍照");
            return;
        }
        // For example, "a.jpg,b.png" becomes two images, and a string without commas becomes one.
        String[] pictures = receiveInvoiceImage.split(",");
        final List<String> images;
        if (pictures.length > 0) {
            images = Arrays.asList(pictures);
        } else {
            images = new ArrayList<>();
            images.add(receiveInvoiceImage);
        }
        if (progressDialog == null) progressDialog = LoadingDialog.with(this)
                .title("正在下单，请稍后...").icon(R.drawable.push).build();
        progressDialog.show();
        if (mExe == null) mExe = Executors.newSingleThreadExecutor();
        if (uploadTask != null && !uploadTask.isCancelled()) uploadTask.cancel(true);
        uploadTask = mExe.submit(new Runnable() {
            public void run() {
                //图片压缩
                List<File> files = new ArrayList<>();
                int i = 0;
                for (String image : images) {
                    String userId = String.valueOf(UserInfo.getUserId());
                    String date = String.valueOf(System.currentTimeMillis());
                    // The cache file name is userId-millis-index plus the source extension. For
                    // example, user 42 with source "IMG_1.png" at index 0 gives
                    // "42-<millis>-0.png". A source without an extension gets ".jpg".
                    String name = userId + '-' + date + '-' + (i++);
                    final File source = new File(image);
                    String oldName = source.getName();
                    final int index = oldName.lastIndexOf(".");
                    if (index > 0) name += oldName.substring(index);
                    else name += ".jpg";
                    File targetFile = new File(getCacheDir(), name);
                    File file = Compressor.file(image, targetFile.getAbsolutePath()).compress();
                    // If compression returns null, the original file is uploaded instead, so files
                    // always lines up one-to-one with images.
                    if (file == null) files.add(source);
                    else files.add(file);
                }
                // Checked again after compression, because compressing can take long enough for
                // the screen to close.
                if (Utils.isDestroyed(PayOrderActivity.this)) return;
                final OSS mOss = OSSManager.createOSSClient(getApplicationContext());
                // Any uploads still pending from an earlier run are cancelled before a fresh list
                // replaces them.
                cancelUploadTask();
                uploadTasks = new ArrayList<>();
                StringBuilder stringBuilder = new StringBuilder();
                // The latch starts at one count per image. Each success counts down once, and a
                // failure drains it to zero. Either way, await returns once every upload has
                // finished or one has failed.
                final CountDownLatch mLatch = new CountDownLatch(images.size());
                final AtomicBoolean allUploaded = new AtomicBoolean(true);
                for (File file : files) {
                    String ossKey = "images/receiveInvoice/" + file.getName();
                    YLog.e("key", ossKey);
                    // Each key is appended with a trailing comma, which is removed after the wait.
                    // For example, two uploads give
                    // "images/receiveInvoice/x.jpg,images/receiveInvoice/y.jpg".
                    stringBuilder.append(ossKey).append(",");
                    OSSAsyncTask task = OSSManager.upload(mOss, "yqh-photo-byb",
                            ossKey, file.getAbsolutePath(), new
                                    OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                        public void onSuccess(PutObjectRequest request, PutObjectResult
                                                result) {
                                            mLatch.countDown();
                                        }

                                        public void onFailure(PutObjectRequest request, ClientException
                                                clientExcepion, ServiceException serviceException) {
                                            if (clientExcepion != null) clientExcepion.printStackTrace();
                                            if (serviceException != null) serviceException.printStackTrace();
                                            // Cleared on any failure, before the latch is drained;
                                            // the thread waiting on the latch submits the order
                                            // only while this stays true.
                                            allUploaded.getAndSet(false);
                                            // Draining the latch while holding its monitor ensures
                                            // that only one failing callback cancels the remaining
                                            // tasks and counts down to zero.
                                            synchronized (mLatch) {
                                                //如果有一个失败，则终止执行
                                                cancelUploadTask();
                                                while (mLatch.getCount() > 0) {
                                                    mLatch.countDown();
                                                    YLog.e("receiveInvoice", ">>>>未完成任务=|||");
                                                }
                                            }
                                            // After a failure, the progress dialog is closed on
                                            // the UI thread. The waiting thread then shows the
                                            // failure toast.
                                            if (destroyed()) return;
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (progressDialog != null && progressDialog.isShowing())
                                                        progressDialog.cancel();
                                                }
                                            });
                                        }
                                    });
                    // This uses the same monitor as the synchronized cancelUploadTask. If a
                    // failure or closeOss has already nulled the list, a task created afterwards
                    // is cancelled instead of being tracked.
                    synchronized (PayOrderActivity.this) {
                        if (uploadTasks == null) task.cancel();
                        else uploadTasks.add(task);
                    }
                }
                try {
                    // An interrupt, from uploadTask.cancel(true) in closeOss or from a
                    // resubmission, ends the job without posting the order.
                    mLatch.await();
                } catch (InterruptedException e) {//中断了
                    e.printStackTrace();
                    return;
                }
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                values.put("receiveInvoiceImage", stringBuilder.toString());
                if (destroyed()) return;
                // The order is posted from the executor thread, and the HTTP callbacks handle UI
                // updates.
                if (allUploaded.get()) submit(values);
                else showToastUI("图片上传失败");
            }
        });
    }

    /**
     * Cancels and forgets every tracked upload. Setting the list to null is what tells the upload
     * loop to cancel tasks created later.
     */
    private synchronized void cancelUploadTask() {
        if (uploadTasks == null) return;
        for (OSSAsyncTask task : uploadTasks) task.cancel();
        uploadTasks.clear();
        uploadTasks = null;
    }

    /**
     * Posts a type-2 order with its uploaded image keys. Every outcome closes the progress dialog.
     * On success, the pay dialog opens and mSaveOrder is set, as on the regular path, but no
     * address is recorded.
     */
    private void submit(Map<String, String> values) {
        //提交下单
        HttpUtil.cancelCall(saveOrderCall);
        saveOrderCall = HttpUtil.sendPost(UrlConstant.orderQuick, values,
                new HTTPCallback<SaveOrder>() {
                    protected void onError(int code, @NonNull String error) {
                        YLog.e("saveOrder", code + ":" + error);
                        if (destroyed()) return;
                        showToast("网络异常");
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();
                    }

                    protected void onFailure(int code, @NonNull String error) {
                        if (destroyed()) return;
                        showToast(error);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();
                    }

                    protected void onSuccess(SaveOrder model) {
                        if (destroyed()) return;
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();
                        if (payDialog == null)
                            payDialog = BottomDialog.createPayDialog(PayOrderActivity.this, PayOrderActivity.this);
                        payDialog.show();
                        mSaveOrder = model;
                    }
                });
    }

    /**
     * Records the receiver as a saved address after a regular order is created, with isDefault
     * "3". The empty callback ignores the outcome, and a new call cancels any one still pending.
     */
    private void addAddress() {
        final Intent intent = getIntent();
        Map<String, String> map = new ArrayMap<>();
        map.put("name", intent.getStringExtra("receiverName"));
        map.put("mobile", intent.getStringExtra("receiverMobile"));
        map.put("longitude", intent.getStringExtra("receiverLongitude"));
        map.put("latitude", intent.getStringExtra("receiverLatitude"));
        map.put("detail", intent.getStringExtra("detail"));
        map.put("address", intent.getStringExtra("address"));
        map.put("isDefault", "3");
        HttpUtil.cancelCall(addAddressCall);
        addAddressCall = HttpUtil.sendPost(UrlConstant.addAddress, map, new
                HTTPCallback<BaseModel>() { });
    }

    /**
     * Fills the screen from the Intent, which must run after the views are bound in onCreate. Type
     * 1 shows both addresses and both contacts. Other types show the sender, the receiver's
     * mobile, the remark and a tappable image strip.
     */
    private void initData() {
        final Intent intent = getIntent();
        expressOrderType = intent.getIntExtra("expressOrderType", 1);
        String senderName = intent.getStringExtra("senderName");
        String senderMobile = intent.getStringExtra("senderMobile");
        // Name and mobile are joined with a run of spaces. A missing extra shows as the text
        // "null".
        String sender = senderName + "       " + senderMobile;
        if (expressOrderType == 1) {
            String receiverName = intent.getStringExtra("receiverName");
            String receiverMobile = intent.getStringExtra("receiverMobile");
            String sendAddress = intent.getStringExtra("senderAddress");
            String receiverAddress = intent.getStringExtra("receiverAddress");
            String receiver = receiverName + "       " + receiverMobile;
            userInfoView.setUserInfo(sendAddress, receiverAddress, sender, receiver);
        } else {
            String sendAddress = intent.getStringExtra("senderAddress");
            String receiverMobile = intent.getStringExtra("receiverMobile");
            String receiveRemark = intent.getStringExtra("receiveRemark");
            String receiveInvoiceImage = intent.getStringExtra("receiveInvoiceImage");
            userInfoView.setUserInfo(sendAddress, sender, receiverMobile, receiveRemark, receiveInvoiceImage);
            userInfoView.siv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object item = parent.getAdapter().getItem(position);
                    // Only string items open the photo viewer, with the tapped path.
                    if (item instanceof String)
                        PhotoActivity.startActivity(PayOrderActivity.this, item.toString());
                }
            });
        }

        // The feedback address is prefilled with the sender address, and the user can still edit
        // it.
        etAddress.setText(intent.getStringExtra("senderAddress"));
        CalPrice calPrice = intent.getParcelableExtra("calPrice");
        if (calPrice != null) {
            // The night surcharge row is always shown once a price exists. The weather row appears
            // only when weatherAdd is set.
            tv_express_charges.setText(calPrice.price + "元");
            //加价（夜间，天气）
            ll_plus_price.setVisibility(View.VISIBLE);
            Utils.getTextView(ll_plus_price, R.id.fuck_caifan_1, _24);
            TextView tv_plus_night = Utils.getTextView(ll_plus_price, R.id.tv_plus_night, _24);
            TextView tv_plus_weather = Utils.getTextView(ll_plus_price, R.id.tv_plus_weather, _24);
            tv_plus_night.setVisibility(View.VISIBLE);
            tv_plus_night.setText("夜间：" + calPrice.nightAddPrice + "元");
            if (calPrice.weatherAdd) {
                tv_plus_weather.setVisibility(View.VISIBLE);
                tv_plus_weather.setText("特殊天气：" + calPrice.weatherAddPrice + "元");
            } else {
                tv_plus_weather.setVisibility(View.GONE);
            }
            payButtonView.setPrice(calPrice);
        }
        String distance = intent.getStringExtra("distance");
        // A numeric distance is shown with at most two decimals, so "12.3456" becomes "（12.35公里）".
        // A non-numeric value is shown as is, and a missing value leaves the field blank.
        if (distance == null) tv_distance.setText("");
        else {
            try {
                double d = Double.parseDouble(distance);
                DecimalFormat df = new DecimalFormat("#.##");
                tv_distance.setText("（" + df.format(d) + "公里）");
            } catch (NumberFormatException e) {
                tv_distance.setText("（" + distance + "公里）");
            }
        }
        //获取账户优惠券个数
        getValidCashCouponCount();
    }

    /**
     * Fetches user info and shows the unused coupon count in the coupon field, overwriting any
     * "-X元" label. The selected state of the field is true only after a successful fetch.
     */
    private void getValidCashCouponCount() {
        HttpUtil.cancelCall(getUnusedCashCouponCountCall);
        getUnusedCashCouponCountCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null,
                new HTTPCallback<BaseModel<UserInfoResult>>() {
                    protected void onSuccess(BaseModel<UserInfoResult> model) {
                        if (destroyed()) return;
                        UserInfoResult userInfoResult = model.object;
                        tv_select_coupon.setText(userInfoResult.unusedCouponCount + "张可用优惠券");
                        tv_select_coupon.setSelected(true);
                    }

                    protected void onFailure(int code, @NonNull String error) {
                        if (destroyed()) return;
                        showToast(error);
                        tv_select_coupon.setSelected(false);
                    }

                    protected void onError(int code, @NonNull String error) {
                        YLog.e("getUserInfo", code + ":" + error);
                        if (destroyed()) return;
                        showToast("网络异常");
                        tv_select_coupon.setSelected(false);
                    }
                });
    }
}
