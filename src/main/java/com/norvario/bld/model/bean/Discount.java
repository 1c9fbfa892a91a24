/*
 * Paged discount list response; each entry has a discount value, a time window and a status (-1
 * preselected, 0 expired, 1 usable).
 */
package com.norvario.bld.model.bean;

import java.util.List;

public class Discount extends BaseModel<List<Discount.DiscountItem>> {

    public int currentPage;
    public int totalPage;

    public static class DiscountItem {
        public int discount;
        public String startTime;
        public String endTime;

        /**
         * -1 预选 0已失效 1可使用
         */
        public int status;
    }

}
