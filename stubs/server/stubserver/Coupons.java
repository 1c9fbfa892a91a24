// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Coupons ("coupons": couponId, userId, money, satisfactionAmount, startTimeStr, endTimeStr "yyyy-MM-dd",
 * state 0 unused, 1 used, 2 useless; an unused one past its end date counts as useless) and the codes
 * that give one ("couponCodes": code, money, satisfactionAmount, days, usedBy [userId...]).
 */
final class Coupons {

    private static final String DAY = "yyyy-MM-dd";

    static void register(StubServer s) {
        s.on("listUnusedCoupon", r -> list(r, 0));
        s.on("listUsedCoupon", r -> list(r, 1));
        s.on("listUselessCoupon", r -> list(r, 2));
        s.on("exchangeCoupon", Coupons::exchange);
    }

    /** The coupon's state now: an unused one whose end date has passed is useless (2). */
    static int state(JsonObject coupon) {
        int state = coupon.get("state").getAsInt();
        return state == 0 && day(Util.str(coupon, "endTimeStr")) + 24 * 3600 * 1000L <= System.currentTimeMillis() ? 2 : state;
    }

    private static long day(String day) {
        try {
            return new SimpleDateFormat(DAY, Locale.CHINA).parse(day).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The user's unused coupon usable on an order of orderMoney (its threshold met, started), else a
     * readable failure.
     */
    static JsonObject usable(StubServer.Req r, int userId, int couponId, double orderMoney) throws StubServer.Fail {
        JsonObject coupon = Util.find(Util.arr(r.data(), "coupons"), "couponId", couponId);
        if (coupon == null || coupon.get("userId").getAsInt() != userId) {
            throw new StubServer.Fail("优惠券不存在");
        }
        if (state(coupon) != 0 || day(Util.str(coupon, "startTimeStr")) > System.currentTimeMillis()) {
            throw new StubServer.Fail("该优惠券不可用");
        }
        double threshold = coupon.get("satisfactionAmount").getAsDouble();
        if (orderMoney < threshold) {
            throw new StubServer.Fail("订单金额不满" + threshold + "元,无法使用");
        }
        return coupon;
    }

    private static Object list(StubServer.Req r, int state) throws StubServer.Fail {
        double orderMoney = r.d("orderMoney", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject c : Util.where(Util.arr(r.data(), "coupons"), "userId", r.user().get("userId").getAsInt())) {
            if (state(c) != state) {
                continue;
            }
            double money = c.get("money").getAsDouble();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("couponId", c.get("couponId").getAsInt());
            item.put("money", money);
            item.put("satisfactionAmount", c.get("satisfactionAmount").getAsDouble());
            item.put("startTimeStr", Util.str(c, "startTimeStr"));
            item.put("endTimeStr", Util.str(c, "endTimeStr"));
            // orderMoney 0: browsing, every coupon shows as usable; else 0 when it is worth more than the order
            item.put("quotaFlag", orderMoney <= 0 || money <= orderMoney ? 1 : 0);
            list.add(0, item);
        }
        return StubServer.Reply.page(list, r);
    }

    private static Object exchange(StubServer.Req r) throws StubServer.Fail {
        JsonObject user = r.user();
        String code = r.need("code");
        JsonObject found = null;
        for (JsonElement e : Util.arr(r.data(), "couponCodes")) {
            if (code.equalsIgnoreCase(Util.str(e.getAsJsonObject(), "code"))) {
                found = e.getAsJsonObject();
            }
        }
        if (found == null) {
            throw new StubServer.Fail("兑换码无效");
        }
        JsonArray usedBy = found.getAsJsonArray("usedBy");
        for (JsonElement id : usedBy) {
            if (id.getAsInt() == user.get("userId").getAsInt()) {
                throw new StubServer.Fail("该兑换码已使用");
            }
        }
        usedBy.add(user.get("userId"));
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat(DAY, Locale.CHINA);
        JsonObject coupon = new JsonObject();
        coupon.addProperty("couponId", r.server.nextId());
        coupon.add("userId", user.get("userId"));
        coupon.add("money", found.get("money"));
        coupon.add("satisfactionAmount", found.get("satisfactionAmount"));
        coupon.addProperty("startTimeStr", format.format(new Date(now)));
        coupon.addProperty("endTimeStr", format.format(new Date(now + found.get("days").getAsLong() * 24 * 3600 * 1000)));
        coupon.addProperty("state", 0);
        Util.add(r.data(), "coupons", coupon);
        return null;
    }
}
