/*
 * Lists the user's coupons on three swipeable tabs (unused, used, expired), each a CouponFragment
 * held by the nested Adapter. Taps on the tab headers and swipes both end in setMenuState, through
 * setCurrentItem and the page listener, so the highlight always follows the visible page. A button
 * opens ExchangeCouponActivity for a result; when it reports success, a new adapter rebuilds every
 * page and the result is passed up to this screen's caller. The "orderMoney" extra travels from
 * startActivity through the intent into the adapter, and only the first tab uses it.
 */
package com.norvario.bld.activity.my.coupon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.fragment.mine.CouponFragment;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.utils.Utils;

/**
 * 优惠券
 *
 * @Package com.norvario.bld.activity.my.coupon
 */

public class CouponActivity extends BaseActivity implements View.OnClickListener,DpOrSpConstant {

    /**
     * Each tab has a label and an indicator view; setMenuState colors exactly one label and shows
     * exactly one indicator per valid position.
     */
    private TextView tv_un_use;
    private TextView tv_had_use;
    private TextView tv_expired;
    private View v_had_use;
    private View v_un_use;
    private View v_expired;
    private ViewPager view_pager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Highlight color for the active tab's label; the inactive labels are set to black.
     */
    private final int colorSelected = Color.parseColor("#2870FF");

    /**
     * Opens the coupon list. A positive moneyInclude is passed on as "orderMoney" and the screen
     * is started for a result (request 12345), so the caller gets the RESULT_OK this screen sets
     * after an exchange. Zero or negative only browses.
     */
    public static void startActivity(Activity activity, double moneyInclude) {
        Intent intent = new Intent(activity, CouponActivity.class);
        intent.putExtra("orderMoney", moneyInclude);
        if (moneyInclude > 0)
            activity.startActivityForResult(intent, 12345);
        else
            activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        // The toolbar's navigation icon behaves like the system back key.
        Toolbar titleBar = findCommonToolbar("我的优惠券");
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The toolbar's ib_preferential button opens the coupon explanation screen, which is also
        // handled in onClick.
        titleBar.findViewById(R.id.ib_preferential).setOnClickListener(this);

        // The tab strip gets equal left and right padding from Utils.pixel(84), then a relayout so
        // the new padding takes effect.
        int padding = Utils.pixel(84);
        View fuckCaiFan = findViewById(R.id.fuck_caifan);
        fuckCaiFan.setPadding(padding, 0, padding, 0);
        fuckCaiFan.requestLayout();
        tv_un_use = Utils.getTextView(fuckCaiFan, R.id.tv_un_use, _28);
        tv_had_use = Utils.getTextView(fuckCaiFan, R.id.tv_had_use, _28);
        tv_expired = Utils.getTextView(fuckCaiFan, R.id.tv_expired, _28);
        v_un_use = fuckCaiFan.findViewById(R.id.v_un_use);
        v_had_use = fuckCaiFan.findViewById(R.id.v_had_use);
        v_expired = fuckCaiFan.findViewById(R.id.v_expired);

        // Whole header rows are the click targets, not just the labels; onClick maps them to pages
        // 0, 1 and 2.
        fuckCaiFan.findViewById(R.id.ll_un_use).setOnClickListener(this);
        fuckCaiFan.findViewById(R.id.ll_had_use).setOnClickListener(this);
        fuckCaiFan.findViewById(R.id.ll_expired).setOnClickListener(this);

        view_pager = findView(R.id.view_pager);
        // With three pages, a limit of 3 keeps every fragment alive, so switching tabs does not
        // recreate them.
        view_pager.setOffscreenPageLimit(3);
        // An absent "orderMoney" extra reads as 0, which the adapter treats as plain browsing.
        view_pager.setAdapter(new CouponActivity.Adapter(getSupportFragmentManager(), getIntent().getDoubleExtra("orderMoney", 0)));

        // The listener is kept in a field so onDestroy can remove the same instance.
        listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setMenuState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        view_pager.addOnPageChangeListener(listener);
        // The pager does not report its initial page through onPageSelected, so the first tab is
        // highlighted by hand here.
        setMenuState(0);

        // The get-coupon button opens the exchange screen for a result under request code 123.
        Utils.getTextView(this,R.id.btn_get_coupon,_28).setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 123 is the request code used for ExchangeCouponActivity in onClick. On success a new
        // adapter makes every tab reload, and RESULT_OK is passed up to whoever opened this
        // screen. The highlight is then re-synced to whatever page the pager shows after the swap.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            //更新优惠券数据
            view_pager.setAdapter(new Adapter(getSupportFragmentManager(), getIntent().getDoubleExtra("orderMoney", 0)));
            setResult(RESULT_OK);
            setMenuState(view_pager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the page listener before the activity is torn down.
        view_pager.removeOnPageChangeListener(listener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Tab clicks only move the pager; the highlight changes afterwards through onPageSelected.
        switch (v.getId()) {
            case R.id.ib_preferential:
                startActivity(new Intent(this, CouponIllustrateActivity.class));
                break;
            case R.id.ll_un_use:
                view_pager.setCurrentItem(0);
                break;
            case R.id.ll_had_use:
                view_pager.setCurrentItem(1);
                break;
            case R.id.ll_expired:
                view_pager.setCurrentItem(2);
                break;
            case R.id.btn_get_coupon:
                startActivityForResult(new Intent(this,ExchangeCouponActivity.class),123);
                break;
            default:
                // Any other view that reaches this listener has its click listener removed.
                v.setOnClickListener(null);
                break;
        }
    }

    /**
     * Positions outside 0 to 2 match no case and leave the colors unchanged.
     */
    private void setMenuState(int position) {
        switch (position) {
            case 0:
                tv_un_use.setTextColor(colorSelected);
                v_un_use.setVisibility(View.VISIBLE);
                tv_had_use.setTextColor(Color.BLACK);
                v_had_use.setVisibility(View.INVISIBLE);
                tv_expired.setTextColor(Color.BLACK);
                v_expired.setVisibility(View.INVISIBLE);
                break;
            case 1:
                tv_un_use.setTextColor(Color.BLACK);
                v_un_use.setVisibility(View.INVISIBLE);
                tv_had_use.setTextColor(colorSelected);
                v_had_use.setVisibility(View.VISIBLE);
                tv_expired.setTextColor(Color.BLACK);
                v_expired.setVisibility(View.INVISIBLE);
                break;
            case 2:
                tv_un_use.setTextColor(Color.BLACK);
                v_un_use.setVisibility(View.INVISIBLE);
                tv_had_use.setTextColor(Color.BLACK);
                v_had_use.setVisibility(View.INVISIBLE);
                tv_expired.setTextColor(colorSelected);
                v_expired.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A state pager adapter, so replacing it in onActivityResult throws away the old fragments and
     * builds new ones.
     */
    private static class Adapter extends FragmentStatePagerAdapter {
        private double orderMoney;

        private Adapter(FragmentManager fm, double orderMoney) {
            super(fm);
            this.orderMoney = orderMoney;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 gets the order amount when it is positive, for example 88.5 gives
            // newInstance(88.5), and 0 otherwise; pages 1 and 2 always get 1 and 2.
            switch (position) {
                case 0:
                    if (orderMoney > 0) {
                        return CouponFragment.newInstance(orderMoney);
                    }
                    return CouponFragment.newInstance(0);
                case 1:
                    return CouponFragment.newInstance(1);
                case 2:
                    return CouponFragment.newInstance(2);
                default:
                    return CouponFragment.newInstance(3);
            }
        }

        @Override
        public int getCount() {
            // Fixed at three pages, which matches the three headers and the offscreen limit.
            return 3;
        }
    }
}
