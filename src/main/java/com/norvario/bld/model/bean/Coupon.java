/*
 * Paged coupon list response; each coupon has its money, a satisfactionAmount, validity text and
 * quotaFlag (1 usable, 2 used, 3 expired).
 */
package com.norvario.bld.model.bean;

import java.util.List;

public class Coupon extends BaseModel<List<Coupon.CouponItem>> {

    public int currentPage;
    public int totalPage;


    public static class CouponItem {
        public int couponId;
        public double money;
        public double satisfactionAmount;
        public String startTimeStr;
        public String endTimeStr;

        /**
         * 1:可用
         * 2:已使用
         * 3:已过期
         */
        public int quotaFlag;

    }
}
