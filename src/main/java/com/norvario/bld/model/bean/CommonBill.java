/*
 * Paged bill list response; each bill can derive its calendar month from its creation time.
 */
package com.norvario.bld.model.bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CommonBill extends BaseModel<List<CommonBill.Bill>> {

    public int currentPage;
    public int count;


    public static class Bill {
        public String createTime;
        public String subjectName;
        public int tradeType;
        public String amountStr;

        private int month;
        /**
         * Parses createTime as "yyyy-MM-dd HH:mm:ss" and caches the 1-based month, so 0 means not
         * yet computed; a parse error returns 0 without caching, so the next call tries again.
         */
        public int month() {
            if (month == 0) {
                Calendar calendar = Calendar.getInstance();
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    calendar.setTime(format.parse(createTime));
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
                month = calendar.get(Calendar.MONTH) + 1;
            }
            return month;
        }
    }

    public boolean isEndPage(int pageSize) {
        // True once earlier pages cover count: page 3 with pageSize 10 and count 20 gives 20 >=
        // 20.
        return (currentPage - 1) * pageSize >= count;
    }
}
