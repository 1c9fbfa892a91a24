// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Takeaway orders handed over from Meituan (takeAwayType 1) and Ele.me (2) ("takeaways": orderId, userId,
 * takeAwayOrderId, takeAwayType, status 1 unpaid, 2 paid, 0 cancelled, and the Order fields the list and
 * detail show). Each account's "takeAwayTokenStatus" is the platforms' authorisation state the list
 * reports (0 neither, 1 Meituan only, 2 Ele.me only, 3 both).
 */
final class TakeAways {

    static void register(StubServer s) {
        s.on("queryTakeAwayOrder", r -> {
            List<JsonObject> unpaid = new ArrayList<>();
            for (JsonObject t : mine(r)) {
                if (t.get("status").getAsInt() == 1) {
                    unpaid.add(view(t));
                }
            }
            return StubServer.Reply.page(unpaid, r)
                    .with("takeAwayTokenStatus", Util.num(r.user(), "takeAwayTokenStatus", 0))
                    .with("discount", Discounts.current(r.data(), r.user().get("userId").getAsInt()));
        });
        s.on("batchPayTakeAwayOrder", r -> {
            JsonObject user = r.user();
            List<JsonObject> chosen = new ArrayList<>();
            double sum = 0;
            for (String id : Orders.text(r, "orderIdStr", "请选择要支付的订单").split(",")) {
                JsonObject t = id.trim().matches("\\d{1,9}") ? find(r, Integer.parseInt(id.trim())) : null;
                if (t == null || t.get("status").getAsInt() != 1 || chosen.contains(t)) {
                    throw new StubServer.Fail("订单不存在或已支付");
                }
                chosen.add(t);
                sum += t.get("price").getAsDouble();
            }
            Wallet.pay(r, user, Wallet.round(sum), "外卖订单支付");
            for (JsonObject t : chosen) {
                t.addProperty("status", 2);
            }
            return null;
        });
    }

    private static List<JsonObject> mine(StubServer.Req r) throws StubServer.Fail {
        List<JsonObject> mine = Util.where(Util.arr(r.data(), "takeaways"), "userId", r.user().get("userId").getAsInt());
        mine.sort((a, b) -> b.get("orderId").getAsInt() - a.get("orderId").getAsInt());
        return mine;
    }

    /** The user's takeaway order with this id, or null. */
    static JsonObject find(StubServer.Req r, int orderId) throws StubServer.Fail {
        for (JsonObject t : mine(r)) {
            if (t.get("orderId").getAsInt() == orderId) {
                return t;
            }
        }
        return null;
    }

    /** TakeAwayModel (an Order with the takeaway fields); also the detail UnPayOrderActivity shows. */
    static JsonObject view(JsonObject t) {
        int status = t.get("status").getAsInt();
        JsonObject view = t.deepCopy();
        view.addProperty("status", status == 0 ? Orders.CANCELLED : status);
        view.addProperty("statusName", Orders.STATUS_NAMES[status == 0 ? Orders.CANCELLED : status]);
        view.addProperty("remark", (t.get("takeAwayType").getAsInt() == 1 ? "美团" : "饿了么") + "订单 " + t.get("takeAwayOrderId"));
        return view;
    }
}
