/*
 * Hosts four order lists in a ViewPager, one per order query (all, in progress, finished,
 * canceled), with a bar of four clickable tabs above it. Tab taps and page swipes both lead to
 * setMenuUI, which highlights the matching tab, and a tap also moves the pager. onViewCreated
 * finds the views and onActivityCreated then attaches the pager adapter. refreshUI rebuilds the
 * adapter so all four lists are recreated while the current page is kept.
 */
package com.norvario.bld.fragment.my_orders;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.utils.Utils;

public class MyOrdersFragment extends Fragment implements View.OnClickListener, DpOrSpConstant {

    /**
     * Text color of the selected tab. The other tabs use unCheckColor.
     */
    private final int selectColor= Color.parseColor("#FFFFFF");
    private final int unCheckColor= Color.parseColor("#A0A8BD");

    private TextView tv_all;
    private View v_all;

    private TextView tv_sending;
    private View v_sending;

    private TextView tv_finished;
    private View v_finished;

    private TextView tv_canceled;
    private View v_canceled;

    private ViewPager viewpager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_orders, container, false);
    }

    @Override public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        View ll_all= v.findViewById(R.id.ll_all);
        tv_all= Utils.getTextView(ll_all, R.id.tv_all, _26);
        v_all= ll_all.findViewById(R.id.v_all);
        ll_all.setOnClickListener(this);

        View ll_sending= v.findViewById(R.id.ll_sending);
        tv_sending= Utils.getTextView(ll_sending, R.id.tv_sending, _26);
        v_sending= ll_sending.findViewById(R.id.v_sending);
        ll_sending.setOnClickListener(this);

        View ll_finished= v.findViewById(R.id.ll_finished);
        tv_finished= Utils.getTextView(ll_finished, R.id.tv_finished, _26);
        v_finished= ll_finished.findViewById(R.id.v_finished);
        ll_finished.setOnClickListener(this);

        View ll_canceled= v.findViewById(R.id.ll_canceled);
        tv_canceled= Utils.getTextView(ll_canceled, R.id.tv_canceled, _26);
        v_canceled= ll_canceled.findViewById(R.id.v_canceled);
        ll_canceled.setOnClickListener(this);

        viewpager= (ViewPager) v.findViewById(R.id.viewpager);
        // With four pages, a limit of 4 means none of the list fragments is destroyed while the
        // user moves between tabs.
        viewpager.setOffscreenPageLimit(4);
        mOnPageChangeListener= new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Keeps the tab bar in step when the user swipes instead of tapping.
            @Override public void onPageSelected(int position) {
                setMenuUI(position);
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        };
        viewpager.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager is used because the list fragments belong to this fragment.
        viewpager.setAdapter(new OrdersAdapter(getChildFragmentManager()));
    }

    @Override public void onDestroyView() {
        // viewpager is set to null so that refreshUI can detect the view is gone.
        viewpager.removeOnPageChangeListener(mOnPageChangeListener);
        viewpager= null;
        super.onDestroyView();
    }

    /**
     * Creates each page from its position: 0 to 3 map to the four order queries in tab order. Any
     * other position would get an empty Fragment, but getCount limits positions to 0 to 3.
     */
    private static class OrdersAdapter extends FragmentStatePagerAdapter {

        private OrdersAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment= null;
            switch (position) {
                case 0:
                    fragment= OrderListFragment.newInstance(UrlConstant.queryAllOrder);
                    break;
                case 1:
                    fragment= OrderListFragment.newInstance(UrlConstant.queryHaveInHandOrder);
                    break;
                case 2:
                    fragment= OrderListFragment.newInstance(UrlConstant.queryFinishOrder);
                    break;
                case 3:
                    fragment= OrderListFragment.newInstance(UrlConstant.queryCanceledOrder);
                    break;
                default:
                    fragment= new Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * A new adapter makes the pager build its pages again through getItem. The current index is
     * read first and restored afterwards. Nothing happens after onDestroyView.
     */
    public void refreshUI() {
        if (viewpager == null) return;
        int current= viewpager.getCurrentItem();
        viewpager.setAdapter(new OrdersAdapter(getChildFragmentManager()));
        viewpager.setCurrentItem(current);
    }

    /**
     * Each tab sets the highlight directly and then moves the pager. The resulting page change can
     * call setMenuUI again with the same index, which sets the same state.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_all:
                setMenuUI(0);
                viewpager.setCurrentItem(0);
                break;
            case R.id.ll_sending:
                setMenuUI(1);
                viewpager.setCurrentItem(1);
                break;
            case R.id.ll_finished:
                setMenuUI(2);
                viewpager.setCurrentItem(2);
                break;
            case R.id.ll_canceled:
                setMenuUI(3);
                viewpager.setCurrentItem(3);
                break;

            // A view that is not one of the four tabs has its listener removed, so later clicks on
            // it no longer reach this method.
            default:
                v.setOnClickListener(null);
                break;
        }
    }

    /**
     * Highlights tab i with white text and a visible indicator view, and greys the others. Their
     * indicators are INVISIBLE rather than GONE, so the layout keeps their space. An index outside
     * 0 to 3 changes nothing.
     */
    private void setMenuUI(int i) {
        switch (i) {
            case 0:
                tv_all.setTextColor(selectColor);
                tv_sending.setTextColor(unCheckColor);
                tv_finished.setTextColor(unCheckColor);
                tv_canceled.setTextColor(unCheckColor);
                v_all.setVisibility(View.VISIBLE);
                v_sending.setVisibility(View.INVISIBLE);
                v_finished.setVisibility(View.INVISIBLE);
                v_canceled.setVisibility(View.INVISIBLE);
                break;
            case 1:
                tv_all.setTextColor(unCheckColor);
                tv_sending.setTextColor(selectColor);
                tv_finished.setTextColor(unCheckColor);
                tv_canceled.setTextColor(unCheckColor);
                v_all.setVisibility(View.INVISIBLE);
                v_sending.setVisibility(View.VISIBLE);
                v_finished.setVisibility(View.INVISIBLE);
                v_canceled.setVisibility(View.INVISIBLE);
                break;
            case 2:
                tv_all.setTextColor(unCheckColor);
                tv_sending.setTextColor(unCheckColor);
                tv_finished.setTextColor(selectColor);
                tv_canceled.setTextColor(unCheckColor);
                v_all.setVisibility(View.INVISIBLE);
                v_sending.setVisibility(View.INVISIBLE);
                v_finished.setVisibility(View.VISIBLE);
                v_canceled.setVisibility(View.INVISIBLE);
                break;
            case 3:
                tv_all.setTextColor(unCheckColor);
                tv_sending.setTextColor(unCheckColor);
                tv_finished.setTextColor(unCheckColor);
                tv_canceled.setTextColor(selectColor);
                v_all.setVisibility(View.INVISIBLE);
                v_sending.setVisibility(View.INVISIBLE);
                v_finished.setVisibility(View.INVISIBLE);
                v_canceled.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }
}
