/*
 * ViewPager whose swipe paging can be switched on or off at run time.
 */
package com.norvario.bld.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义不滑动的ViewPager
 */

public class DontScrollViewPager extends ViewPager {

    /**
     * Starts false, so swiping stays off until setScroll(true) is called.
     */
    private boolean isScroll;

    public DontScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DontScrollViewPager(Context context) {
        super(context);
    }

    public void setScroll(boolean scroll) {
        isScroll = scroll;
    }

    /**
     * Returning false from both touch methods means the pager neither intercepts nor consumes the
     * gesture, so touches still reach its children; changing pages from code is not affected.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isScroll){
            return super.onTouchEvent(ev);
        }else{
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(isScroll){
            return super.onInterceptTouchEvent(ev);
        }else{
            return false;
        }
    }

}
