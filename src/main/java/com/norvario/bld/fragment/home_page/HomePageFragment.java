/*
 * Home screen for building a delivery order, with an auto-rotating advert carousel loaded from the
 * server at the top. Sender, recipient, order type, item details and remark are picked in child
 * activities started for a result, and onActivityResult writes each answer into one RequestData.
 * The price is re-requested through RequestData.checkPrice after address and item changes. Placing
 * an order prices once more, then opens PayOrderActivity, first fetching teams when a specific
 * team is required but none was chosen. The isDestroy and hadAdvertImg flags are shared by the
 * lifecycle methods, the network callbacks and the carousel timer, which runs from onResume to
 * onPause.
 */
package com.norvario.bld.fragment.home_page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.LoginActivity;
import com.norvario.bld.activity.common.NearExpressActivity;
import com.norvario.bld.activity.common.WebActivity;
import com.norvario.bld.activity.home_page.LocationInformationActivity;
import com.norvario.bld.activity.home_page.PayOrderActivity;
import com.norvario.bld.activity.home_page.RemarkActivity;
import com.norvario.bld.activity.home_page.SelectItemInfoActivity;
import com.norvario.bld.activity.home_page.SelectOrderTypeActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.AdvertImg;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.CalPrice;
import com.norvario.bld.model.bean.PlaceOrderModel;
import com.norvario.bld.model.bean.RequestData;
import com.norvario.bld.model.bean.TeamModel;
import com.norvario.bld.model.bean.UserInfoResult;
import com.norvario.bld.utils.GlideAPP;
import com.norvario.bld.utils.SPUtils;
import com.norvario.bld.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 首页
 */
public class HomePageFragment extends Fragment implements View.OnClickListener, DpOrSpConstant {

    /**
     * Delay in milliseconds before each automatic page advance. runImg uses it for the first post
     * and the task uses it for every repost, so a page stays for 7.5 s.
     */
    private final int postDelayed = 7500;//轮播图切换轮播时间
    private ViewPager vp_carousel_figure;
    private RadioGroup rg_indicate;
    private Handler mHandler;
    /**
     * Extra key that onActivityResult reads the returned PlaceOrderModel from, for both request
     * codes 0 and 1.
     */
    public static final String RESULT_KEY = "activity_result";
    /**
     * The order being built. Every result handler writes into it, and checkPrice,
     * SelectItemInfoActivity and PayOrderActivity all receive it.
     */
    private RequestData mRequestData;
    private TextView tv_sender_address;
    private TextView tv_sender_name_tel;
    private TextView tv_recipient_address;
    private TextView tv_recipient_name_tel;
    private TextView tv_item_information;
    private TextView tv_total;
    /**
     * Set in onDestroyView and checked first in each network callback and in the carousel task, so
     * a late response never touches views of a torn-down hierarchy.
     */
    private boolean isDestroy;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast mToast;
    private Call getTeamCall;
    private TextView tv_order_type;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private Call ListAdvertImgCall;
    /**
     * Once true, showAdvertImg returns at once, and runImg refuses to start while it is false. It
     * is also set when the server returns an empty list, so an empty result is not requested
     * again.
     */
    private boolean hadAdvertImg;//是否获取到轮播图
    private TextView tv_remark;
    /**
     * Remark last returned by RemarkActivity. It is copied into mRequestData.remark only when the
     * order is placed.
     */
    private String mRemark;
    /**
     * While true, setDefaultAppointTeam leaves isAppointTeam alone, so a mode chosen in item info
     * is not overwritten by the login default.
     */
    private boolean wasAppointTeamSeted;//是否设置过配送模式

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reset here because the same fragment instance can create a new view after onDestroyView
        // has set the flag; the new carousel has no images yet, so they are loaded again.
        isDestroy = false;
        hadAdvertImg = false;
        return inflater.inflate(R.layout.fragment_home_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rg_indicate = view.findViewById(R.id.rg_indicate);
        vp_carousel_figure = view.findViewById(R.id.vp_carousel_figure);
        vp_carousel_figure.getLayoutParams().height = Utils.pixel(301);
        // The height was changed on the existing LayoutParams object rather than through
        // setLayoutParams, so a layout pass must be requested explicitly.
        vp_carousel_figure.requestLayout();
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // showAdvertImg gives each indicator button an id equal to its page index, so the
                // page position can be checked directly as a RadioButton id.
                rg_indicate.check(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Nothing to restart or stop until runImg has created the handler and the task.
                // stopImg nulls the task, so after a stop only a later runImg call restarts
                // rotation: a touch release, onResume or a new advert load.
                if (mHandler == null || mCarouselFigureTask == null)
                    return;
                // Idle restarts the countdown from the full delay, and dragging cancels the
                // pending advance so the page does not jump under the finger. The settling state
                // is ignored.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        runImg();
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        stopImg();
                }
            }
        };
        vp_carousel_figure.addOnPageChangeListener(mOnPageChangeListener);
        // Touch down pauses rotation and touch up restarts it. Returning false leaves the event to
        // the ViewPager so swiping still works. Each touch also retries the advert load, which
        // returns immediately once hadAdvertImg is true.
        vp_carousel_figure.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stopImg();
                        break;
                    case MotionEvent.ACTION_UP:
                        runImg();
                }
                showAdvertImg();
                return false;
            }
        });
        //**searche courier**//
        TextView textView = Utils.getTextView(view, R.id.tv_searche_nearby_courier, _26);
        if (textView != null)
            textView.setOnClickListener(this);

        //**remark**//
        tv_remark = Utils.getTextView(getActivity(), R.id.tv_remark, _28);
        if (tv_remark != null)
            tv_remark.setOnClickListener(this);

        //**sender location information**//
        tv_sender_address = Utils.getTextView(view, R.id.tv_sender_address, _28);
        // The whole sender row is the click target. onClick tells it apart from the recipient row
        // by view id.
        view.findViewById(R.id.ll_sender_info).setOnClickListener(this);
        tv_sender_name_tel = Utils.getTextView(view, R.id.tv_sender_name_tel, _26);

        //**recipient location information**//
        tv_recipient_address = Utils.getTextView(view, R.id.tv_recipient_address, _28);
        view.findViewById(R.id.ll_recipient_info).setOnClickListener(this);
        tv_recipient_name_tel = Utils.getTextView(view, R.id.tv_recipient_name_tel, _26);

        //**Order type and item information**//
        Utils.getTextView(view, R.id.order_type, _28);
        tv_order_type = Utils.getTextView(view, R.id.tv_order_type, _28);
        if (tv_order_type != null)
            tv_order_type.setOnClickListener(this);

        Utils.getTextView(view, R.id.item_information, _28);
        tv_item_information = Utils.getTextView(view, R.id.tv_item_information, _28);
        if (tv_item_information != null)
            tv_item_information.setOnClickListener(this);

        //**Total and order**//
        Utils.getTextView(view, R.id.total, _28);
        tv_total = Utils.getTextView(view, R.id.tv_total, _28);
        if (tv_total != null)
            tv_total.setOnClickListener(this);

        // The same local variable is reused for the place-order button.
        textView = Utils.getTextView(view, R.id.tv_place_order, _26);
        if (textView != null)
            textView.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new RequestData for each created activity, so order data does not survive a
        // recreation, nor does the user's delivery mode: the login default applies to it again.
        // onDestroyView reads calPriceCall from it, so it must be set before the view is destroyed.
        mRequestData = new RequestData();
        wasAppointTeamSeted = false;
        // First carousel load. After this it is retried only on carousel touches until a response
        // arrives.
        showAdvertImg();
        // Both address rows start in the grey hint style with the name/phone line hidden. setUI
        // switches a row to the filled style once a location comes back.
        setAddressAndHint(tv_sender_address, "发件人信息", tv_sender_name_tel);
        setAddressAndHint(tv_recipient_address, "收件人信息", tv_recipient_name_tel);
        // Writes into the RequestData created above, so it must run after it.
        setDefaultAppointTeam();
    }

    /**
     * Sends at most one advert request at a time: any in-flight call is cancelled before a new one
     * starts, so only the latest response builds the pager. On success it replaces the indicator
     * buttons, installs a VPAdapter and starts rotation.
     */
    private void showAdvertImg() {
        if (hadAdvertImg)
            return;
        Map<String, String> map = new ArrayMap<>(3);
        map.put("appId", String.valueOf(UserInfo.getAppId()));
        map.put("appPlatform", String.valueOf(1));
        HttpUtil.cancelCall(ListAdvertImgCall);
        ListAdvertImgCall = HttpUtil.sendGet(UrlConstant.ListAdvertImg, map,
                new HTTPCallback<BaseModel<List<AdvertImg>>>() {
                    @Override
                    protected void onSuccess(BaseModel<List<AdvertImg>> model) {
                        if (isDestroy)
                            return;
                        // Old indicators are removed, and the loaded flag set, before the empty
                        // check. An empty response therefore clears the dots and stops further
                        // retries.
                        rg_indicate.removeAllViews();
                        hadAdvertImg = true;
                        if (model.object == null || model.object.isEmpty())
                            return;
                        VPAdapter adapter = new VPAdapter(model.object, HomePageFragment.this);
                        vp_carousel_figure.setAdapter(adapter);
                        int count = adapter.getCount();
                        for (int i = 0; i < count; i++) {
                            RadioButton radioButton = new AppCompatRadioButton(rg_indicate.getContext());
                            radioButton.setButtonDrawable(R.drawable.selector_index_cb);
                            // Ids run 0 to count-1, matching pager positions. Both onPageSelected
                            // and onCheckedChanged rely on this mapping.
                            radioButton.setId(i);
                            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = Utils.pixel(12);
                            radioButton.setLayoutParams(params);
                            rg_indicate.addView(radioButton);
                        }
                        rg_indicate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                                // Tapping a dot moves the pager. onPageSelected then checks the
                                // same id again, which RadioGroup ignores when it is already
                                // checked, so the two listeners do not loop.
                                vp_carousel_figure.setCurrentItem(checkedId);
                                group.getChildAt(checkedId).requestLayout();
                            }
                        });
                        // check fires the listener just installed, which moves the pager to page
                        // 0.
                        rg_indicate.check(0);//默认选择第一个
                        // stopImg nulls the task, so runImg builds a fresh one and posts it,
                        // discarding any countdown left from an earlier load.
                        stopImg();
                        runImg();
                    }

                    @Override
                    protected void onError(int code, @NonNull String msg) {
                        // Errors are reported exactly like failures, by toasting the server
                        // message.
                        onFailure(code, msg);
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String msg) {
                        if (isDestroy)
                            return;
                        showToast(msg);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rotation resumes only when adverts are loaded and there are at least two pages.
        // Otherwise runImg returns without posting.
        runImg();
    }

    /**
     * Schedules the next auto-advance postDelayed ms from now. An existing task first has its
     * pending post removed, so repeated calls leave one pending advance and reset the countdown
     * instead of stacking advances.
     */
    private void runImg() {
        if (!hadAdvertImg)
            return;
        PagerAdapter adapter = vp_carousel_figure.getAdapter();
        if (adapter == null || adapter.getCount() <= 1)
            return;
        if (mHandler == null)
            mHandler = new Handler();
        if (mCarouselFigureTask == null)
            mCarouselFigureTask = new Runnable() {
                @Override
                public void run() {
                    // Drops any other queued copy of itself before acting, so only this run's
                    // repost remains.
                    mHandler.removeCallbacks(this);
                    if (isDestroy)
                        return;
                    int count = vp_carousel_figure.getAdapter().getCount();
                    if (count > 1) {
                        int itemCurrent = vp_carousel_figure.getCurrentItem();
                        int nextItem = itemCurrent + 1;
                        // Wraps around at the end: with 3 pages, current 2 gives next 3, which is
                        // not below 3, so it becomes 0 and the order is 0,1,2,0.
                        nextItem = nextItem >= count ? 0 : nextItem;
                        vp_carousel_figure.setCurrentItem(nextItem);
                        // The task reposts itself to keep rotating. If the page count has dropped
                        // to 1 or fewer, the chain simply ends.
                        mHandler.postDelayed(this, postDelayed);
                    }
                }
            };
        else {
            mHandler.removeCallbacks(mCarouselFigureTask);
        }
        mHandler.postDelayed(mCarouselFigureTask, postDelayed);
    }

    /**
     * Pending advance task. Null means rotation is stopped, and runImg then creates a new one.
     */
    private Runnable mCarouselFigureTask;

    private void stopImg() {
        if (mHandler != null && mCarouselFigureTask != null) {
            mHandler.removeCallbacks(mCarouselFigureTask);
            mCarouselFigureTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops rotation so pages do not advance while the screen is not shown.
        stopImg();
    }

    @Override
    public void onDestroyView() {
        // In-flight pricing, team and advert requests are released before the view goes. isDestroy
        // still guards callbacks that were already dispatched.
        HttpUtil.destoryCall(mRequestData.calPriceCall);
        HttpUtil.destoryCall(getTeamCall);
        HttpUtil.destoryCall(ListAdvertImgCall);
        vp_carousel_figure.removeOnPageChangeListener(mOnPageChangeListener);
        isDestroy = true;
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only confirmed results are applied. A cancelled child activity keeps the previous
        // choices.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (data == null) {
            showToast("获取数据失败");
            return;
        }
        // Request code 0 carries the sender and falls through into 1, the recipient, with isSender
        // set. Code 2 carries the order type, 3 the item details and 8888 the remark.
        boolean isSender = false;
        PlaceOrderModel placeOrderModel;
        switch (requestCode) {
            case 0:
                isSender = true;
            case 1:
                placeOrderModel = data.getParcelableExtra(RESULT_KEY);
                if (placeOrderModel != null) {
                    if (isSender) {
                        mRequestData.sender = placeOrderModel;
                        // Seeds the weight from the sender's base weight only when none is set.
                        // For example, weight 0 and baseWeight 5 give weight 5, while a weight
                        // already chosen in item info is kept.
                        if (mRequestData.weight <= 0)
                            mRequestData.weight = placeOrderModel.baseWeight;
                    } else
                        mRequestData.recipients = placeOrderModel;
                    setUI();
                }
                // Reprices with distance cleared after any address result, even when no model came
                // back. tv_total is passed in a WeakReference so the pending request does not keep
                // the view alive, and the success listener here does nothing.
                mRequestData.distance = 0;
                mRequestData.checkPrice(new WeakReference<>(tv_total), new RequestData.OnCalPriceSuccessListener() {
                    @Override
                    public void onSuccess(CalPrice calPrice) {
                    }
                });
                break;
            case 2:
                // A missing extra means 1. Only 2 also reads a pick-up time.
                mRequestData.orderType = data.getIntExtra("orderType", 1);
                if (mRequestData.orderType == 2) {
                    mRequestData.pickUpTime = data.getStringExtra("pickUpTime");
                    if (mRequestData.pickUpTime == null)
                        tv_order_type.setText("预约订单");
                    else
                        tv_order_type.setText("预约订单");
                } else
                    tv_order_type.setText("实时订单");
                // Read for every order type, so a result without this extra clears the stored time
                // to null.
                mRequestData.appointServiceTime = data.getStringExtra("appointServiceTime");
                break;
            case 3:
                // Item info replaces all these fields at once. Any missing extra falls back to the
                // default given here: 0, or 1 for the type ids and the count.
                mRequestData.goodsValue = data.getDoubleExtra("value", 0);
                mRequestData.weight = data.getDoubleExtra("weight", 0);
                mRequestData.itemTypeId = data.getIntExtra("itemTypeId", 1);
                mRequestData.itemTypeName = data.getStringExtra("itemTypeName");
                mRequestData.distributionMode = data.getIntExtra("distributionMode", 1);
                mRequestData.distributionModeName = data.getStringExtra("distributionModeName");
                mRequestData.volume = data.getDoubleExtra("volume", 0);
                mRequestData.limitHeight = data.getStringExtra("limitHeight");
                mRequestData.priceType = data.getIntExtra("priceType", 1);
                mRequestData.upstairsType = data.getIntExtra("upstairsType", 1);
                mRequestData.horizontalDistance = data.getDoubleExtra("horizontalDistance", 0);
                mRequestData.floorNum = data.getIntExtra("floorNum", 0);
                mRequestData.num = data.getIntExtra("num", 1);
                // A null name or the "other" type keeps the prompt text instead of showing the
                // type name.
                if (mRequestData.itemTypeName == null || mRequestData.itemTypeName.equals("其它"))
                    tv_item_information.setText("请选择");
                else
                    tv_item_information.setText(mRequestData.itemTypeName);
                // The current value is the default, so a result without this extra keeps the login
                // default. Only mode 2 takes team ids and names, and any other mode clears lists
                // left from an earlier choice.
                mRequestData.isAppointTeam = data.getIntExtra("isAppointTeam", mRequestData.isAppointTeam);
                if (mRequestData.isAppointTeam == 2) {
                    mRequestData.teamIds = data.getIntArrayExtra("teamIds");
                    mRequestData.teamNames = data.getStringArrayExtra("teamNames");
                } else {
                    mRequestData.teamIds = null;
                    mRequestData.teamNames = null;
                }
                // SelectItemInfoActivity's preferences hold view visibility values. VISIBLE means
                // that section was shown, and an absent key reads as GONE, meaning not needed.
                boolean isNeedUpstair = SPUtils.getInstance(SelectItemInfoActivity.SP_NAME, getContext()).getInt(SelectItemInfoActivity.FLOOR_SHOW, View.GONE) == View.VISIBLE;
                mRequestData.isNeedUpstair = isNeedUpstair;
                boolean isNeedCarry = SPUtils.getInstance(SelectItemInfoActivity.SP_NAME, getContext()).getInt(SelectItemInfoActivity.CARRY_SHOW, View.GONE) == View.VISIBLE;
                mRequestData.isNeedCarry = isNeedCarry;
                // 不需要上楼时楼层为0；既不上楼也不搬运时水平距离为0（与计价一致）
                if (!isNeedUpstair) mRequestData.floorNum = 0;
                // For example, no upstairs but carrying needed gives floor 0 and keeps the
                // horizontal distance.
                if (!isNeedUpstair && !isNeedCarry) mRequestData.horizontalDistance = 0;
                mRequestData.checkPrice(new WeakReference<>(tv_total), new RequestData.OnCalPriceSuccessListener() {
                    @Override
                    public void onSuccess(CalPrice calPrice) {
                    }
                });
                // From here on, getLoginUI no longer resets isAppointTeam to the login default.
                wasAppointTeamSeted = true;
                break;
            case 8888:
                if (data == null)
                    break;
                String remark = data.getStringExtra("remark");
                // A null remark keeps the previous one, but an empty string replaces it.
                if (remark != null) {
                    tv_remark.setText(remark);
                    mRemark = remark;
                }
        }
    }

    /**
     * The toast is built with the application context, so the reused toast holds no reference to
     * the activity. If the activity is gone on the first call, nothing is shown.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            Activity activity = getActivity();
            if (Utils.isDestroyed(activity))
                return;
            mToast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else
            mToast.setText(msg);
        mToast.show();
    }

    /**
     * Joins name and phone with eight spaces between them, skipping null parts. For example, a
     * null name and tel "123" give eight spaces followed by "123".
     */
    private String name_tel(PlaceOrderModel placeOrderModel) {
        String name_tel = "";
        if (placeOrderModel.name != null)
            name_tel += placeOrderModel.name;
        if (placeOrderModel.tel != null)
            name_tel += "        " + placeOrderModel.tel;
        return name_tel;
    }

    /**
     * 以实现首页刷新
     */
    private void setUI() {
        // A side that was never set is left untouched. A side with address, name and tel all null
        // gets a hint; otherwise poiName is preferred over the raw address, and the name/phone
        // line is filled in.
        if (mRequestData.sender != null) {
            if (mRequestData.sender.address == null && mRequestData.sender.name == null && mRequestData.sender.tel == null)
                setAddressAndHint(tv_sender_address, "物品发件人信息", tv_sender_name_tel);
            else {
                String address = mRequestData.sender.poiName == null ? mRequestData.sender.address : mRequestData.sender.poiName;
                String name_tel = name_tel(mRequestData.sender);
                setAddressAndHint(tv_sender_address, address, tv_sender_name_tel, name_tel);
            }
        }
        if (mRequestData.recipients != null) {
            if (mRequestData.recipients.address == null && mRequestData.recipients.name == null && mRequestData.recipients.tel == null)
                setAddressAndHint(tv_recipient_address, "物品收件人信息", tv_recipient_name_tel);
            else {
                String address = mRequestData.recipients.poiName == null
                        ? mRequestData.recipients.address : mRequestData.recipients.poiName;
                String name_tel = name_tel(mRequestData.recipients);
                setAddressAndHint(tv_recipient_address, address, tv_recipient_name_tel, name_tel);
            }
        }
    }

    /**
     * Hint style: grey text at the _28 size with wider padding, and the name/phone line hidden so
     * the hint fills the row.
     */
    private void setAddressAndHint(TextView address, String name, TextView name_tel) {
        address.setTextColor(Color.parseColor("#A5A5A5"));
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, _28);
        address.setText(name);
        int left = Utils.pixel(39);
        int tbPadding = Utils.pixel(32);
        address.setPadding(left, tbPadding, left, tbPadding);
        address.requestLayout();
        name_tel.setVisibility(View.GONE);
    }

    /**
     * Filled style: darker text at the _26 size. The address's bottom padding is copied from the
     * name/phone line's top padding, and that line is shown.
     */
    private void setAddressAndHint(TextView address, String name, TextView name_tel, String s) {
        address.setTextColor(Color.parseColor("#333333"));
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, _26);
        address.setText(name);
        int left = Utils.pixel(30);
        int top = Utils.pixel(20);
        int bottom = name_tel.getPaddingTop();
        address.setPadding(left, top, left, bottom);
        address.requestLayout();
        name_tel.setVisibility(View.VISIBLE);
        name_tel.setText(s);
        // Only the horizontal padding changes, to match the address; vertical padding is kept.
        name_tel.setPadding(left, name_tel.getPaddingTop(), left, name_tel.getPaddingBottom());
        name_tel.requestLayout();
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // Every click is ignored while the activity is gone, since each branch starts an activity
        // or shows a toast.
        if (Utils.isDestroyed(activity))
            return;
        Intent it;
        switch (v.getId()) {
            case R.id.tv_searche_nearby_courier:
                NearExpressActivity.startActivity(activity);
                break;
            case R.id.ll_sender_info:
                // getLoginUI returns true after redirecting to login, and the action is then
                // dropped. Nearby couriers, total and remark skip this check.
                if (getLoginUI())
                    break;
                // The picker gets the other side's coordinates, or -1, -1 when the other side is
                // not set yet.
                if (mRequestData.recipients == null) {
                    LocationInformationActivity.startActivity(this, true, mRequestData.sender, -1, -1);
                } else if (mRequestData.recipients != null) {
                    LocationInformationActivity.startActivity(this, true, mRequestData.sender, mRequestData.recipients.latitude, mRequestData.recipients.longitude);
                }
                break;
            case R.id.ll_recipient_info:
                if (getLoginUI())
                    break;
                if (mRequestData.sender == null) {
                    LocationInformationActivity.startActivity(this, false, mRequestData.recipients, -1, -1);
                } else if (mRequestData.sender != null) {
                    LocationInformationActivity.startActivity(this, false, mRequestData.recipients, mRequestData.sender.latitude, mRequestData.sender.longitude);
                }
                break;
            case R.id.tv_order_type:
                if (getLoginUI())
                    break;
                SelectOrderTypeActivity.startActivity(this, mRequestData.orderType, mRequestData.pickUpTime, mRequestData.appointServiceTime);
                break;
            case R.id.tv_item_information:
                if (getLoginUI())
                    break;
                // Item info needs a sender with a base weight above 0, the value onActivityResult
                // copies into weight.
                if (mRequestData == null || mRequestData.sender == null || mRequestData.sender.baseWeight <= 0) {
                    showToast("请先填写发件人信息");
                    break;
                }
                SelectItemInfoActivity.startActivity(this, mRequestData);
                break;
            case R.id.tv_place_order:
                if (getLoginUI())
                    break;
                // Copied just before pricing, so PayOrderActivity receives the latest remark.
                mRequestData.remark = mRemark;
                // placeOrder runs only from the success callback of a fresh price check.
                mRequestData.checkPrice(new WeakReference<>(tv_total), new RequestData.OnCalPriceSuccessListener() {
                    @Override
                    public void onSuccess(CalPrice calPrice) {
                        if (isDestroy)
                            return;
                        placeOrder();
                    }
                });
                break;
            case R.id.tv_total:
                // Tapping the total reprices with distance cleared and confirms success with a
                // toast.
                mRequestData.distance = 0;
                mRequestData.checkPrice(new WeakReference<>(tv_total), new RequestData.OnCalPriceSuccessListener() {
                    @Override
                    public void onSuccess(CalPrice calPrice) {
                        if (isDestroy)
                            return;
                        showToast("计价成功");
                    }
                });
                break;
            case R.id.tv_remark:
                it = new Intent(getActivity(), RemarkActivity.class);
                it.putExtra("remark", mRemark);
                // 8888 is the request code matched in onActivityResult.
                startActivityForResult(it, 8888);
                break;
            default:
                // Any other id has its listener removed, so later clicks on that view do nothing.
                v.setOnClickListener(null);
        }
    }

    private void placeOrder() {
        if (Utils.isDestroyed(getActivity()))
            return;
        // Precondition: tv_total's tag holds an Integer price type, which the cast unboxes into
        // the order.
        mRequestData.priceType = (int) tv_total.getTag();
        // Mode 2 with no teams chosen fetches the team list and specifies every returned team. For
        // example, 2 teams give arrays of length 2. An empty list blocks the order with a toast.
        if (mRequestData.isAppointTeam == 2 && (mRequestData.teamIds == null || mRequestData.teamIds.length <= 0)) {
            HttpUtil.cancelCall(getTeamCall);
            getTeamCall = HttpUtil.sendPost(UrlConstant.getTeam, null, new HTTPCallback<BaseModel<List<TeamModel>>>() {
                @Override
                protected void onSuccess(BaseModel<List<TeamModel>> model) {
                    if (isDestroy)
                        return;
                    if (model.object == null || model.object.isEmpty())
                        showToast("指定配送时配送团队不能为空，请修改配送模式!");
                    else {
                        mRequestData.teamIds = new int[model.object.size()];
                        mRequestData.teamNames = new String[mRequestData.teamIds.length];
                        for (int i = 0; i < mRequestData.teamIds.length; i++) {
                            TeamModel team = model.object.get(i);
                            mRequestData.teamIds[i] = team.teamId;
                            mRequestData.teamNames[i] = team.name;
                        }
                        PayOrderActivity.startActivity(getActivity(), mRequestData, null, null);
                    }
                }

                @Override
                protected void onError(int code, @NonNull String msg) {
                    if (isDestroy)
                        return;
                    // Errors show a generic network message, while failures show the server text.
                    showToast("网络异常");
                }

                @Override
                protected void onFailure(int code, @NonNull String msg) {
                    if (isDestroy)
                        return;
                    showToast(msg);
                }
            });
        } else {
            PayOrderActivity.startActivity(getActivity(), mRequestData, null, null);
        }
    }

    /**
     * Copies distributionType from the UserInfoResult in the host activity's intent, keyed by the
     * app name string, into isAppointTeam. It is skipped once item info has set the mode, or when
     * the extra is absent.
     */
    private void setDefaultAppointTeam() {
        if (wasAppointTeamSeted)
            return;
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity))
            return;
        UserInfoResult userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        if (userInfoResult == null)
            return;
        mRequestData.isAppointTeam = userInfoResult.distributionType;
    }

    /**
     * Returns false when logged in, after refreshing the default delivery mode. Otherwise it
     * toasts, starts LoginActivity when possible and returns true, which tells callers to abandon
     * the action.
     */
    private boolean getLoginUI() {
        if (UserInfo.logged()) {
            setDefaultAppointTeam();
            return false;
        }
        showToast("账号尚未登录，请先登录");
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity))
            return true;
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        return true;
    }

    /***********adapter**********/
    private static class VPAdapter extends PagerAdapter implements View.OnClickListener {

        private List<AdvertImg> data;
        private WeakReference<HomePageFragment> fragment;
        private RequestOptions options;

        private VPAdapter(List<AdvertImg> data, HomePageFragment fragment) {
            this.data = data;
            this.fragment = new WeakReference<>(fragment);
            // Options are built only for a non-empty list. showAdvertImg creates the adapter only
            // for non-empty lists.
            if (getCount() > 0 && options == null)
                options = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.mipmap.uni_loading_circle_pic)
                        .error(R.mipmap.img_photo02);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new image view is created for each instantiated page and removed in destroyItem.
            // Nothing is recycled.
            AppCompatImageView imageView = new AppCompatImageView(container.getContext());
            container.addView(imageView);
            AdvertImg advertImg = data.get(position);
            // A page becomes clickable only when GlideAPP.load returns true. The jump URL is
            // stored under a layout resource id used as a tag key.
            if (GlideAPP.load(fragment.get(), advertImg.imgUrl, options, imageView)) {
                imageView.setTag(R.layout.fragment_home_page, advertImg.jumpUrl);
                imageView.setOnClickListener(this);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return data == null ? 0 : data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag(R.layout.fragment_home_page);
            Fragment fragment = this.fragment.get();
            // Opens the jump URL in WebActivity with a fixed title, only for a String tag and a
            // living fragment.
            if (tag instanceof String && fragment != null)
                WebActivity.startActivity(fragment.getActivity(), tag.toString(), "搬老大");
        }
    }
}
