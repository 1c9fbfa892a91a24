// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** What the user does to an order: cancel, delete, edit its contacts, add a tip before paying, rate it. */
final class OrderActions {

    static void register(StubServer s) {
        for (String name : new String[]{"cancelNotPayOrder", "cancelNotPayOrderQuick"}) {
            s.on(name, OrderActions::cancelNotPaid);
        }
        for (String name : new String[]{"cancelHavePayOrder", "cancelHavePayOrderQuick"}) {
            s.on(name, OrderActions::cancelPaid);
        }
        for (String name : new String[]{"deleteOrder", "deleteOrderQuick"}) {
            s.on(name, r -> {
                JsonObject order = order(r);
                int status = order.get("status").getAsInt();
                if (status < 5) {
                    throw new StubServer.Fail("订单未完成，无法删除");
                }
                order.addProperty("deleted", true);
                return null;
            });
        }
        for (String name : new String[]{"updateOrder", "updateOrderQuick"}) {
            s.on(name, OrderActions::update);
        }
        for (String name : new String[]{"addOrderIncrease", "addOrderIncreaseSecond"}) {
            s.on(name, r -> {
                JsonObject order = order(r);
                if (order.get("status").getAsInt() != 1) {
                    throw new StubServer.Fail("订单已支付或已取消，无法加价");
                }
                double fee = r.d("fee", 0);
                if (fee != 0) {
                    Tariff.checkTip(r.data(), fee);
                    double price = Orders.dbl(order, "price") - Orders.dbl(order, "orderIncrease") + fee;
                    order.addProperty("orderIncrease", fee);
                    order.addProperty("price", Wallet.round(Math.max(0, price)));
                }
                return null;
            });
        }
        for (String name : new String[]{"saveEvaluation", "saveEvaluationQuick"}) {
            s.on(name, OrderActions::evaluate);
        }
    }

    /** The user's order named by orderId, else "订单不存在". */
    private static JsonObject order(StubServer.Req r) throws StubServer.Fail {
        JsonObject order = Orders.find(r, r.i("orderId", 0));
        if (order == null) {
            throw new StubServer.Fail("订单不存在");
        }
        return order;
    }

    /** Cancels an unpaid order; TakeAwayActivity cancels its takeaway orders here too. */
    private static Object cancelNotPaid(StubServer.Req r) throws StubServer.Fail {
        JsonObject order = Orders.find(r, r.i("orderId", 0));
        if (order == null) {
            JsonObject takeaway = TakeAways.find(r, r.i("orderId", 0));
            if (takeaway == null) {
                throw new StubServer.Fail("订单不存在");
            }
            if (takeaway.get("status").getAsInt() != 1) {
                throw new StubServer.Fail("订单已支付或已取消");
            }
            takeaway.addProperty("status", 0);
            return null;
        }
        int status = order.get("status").getAsInt();
        if (status != 1) {
            throw new StubServer.Fail(status == Orders.CANCELLED ? "订单已取消" : "订单已支付，请申请取消已支付订单");
        }
        cancel(r, order);
        return null;
    }

    /** Cancels a paid order no courier has picked up yet (2, 3) and refunds what was paid to the balance. */
    private static Object cancelPaid(StubServer.Req r) throws StubServer.Fail {
        JsonObject user = r.user();
        JsonObject order = order(r);
        int status = order.get("status").getAsInt();
        if (status == 1) {
            throw new StubServer.Fail("订单尚未支付，请直接取消");
        }
        if (status == Orders.CANCELLED) {
            throw new StubServer.Fail("订单已取消");
        }
        if (status > 3) {
            throw new StubServer.Fail(status == 4 ? "订单配送中，无法取消" : "订单已完成，无法取消");
        }
        double paid = Payments.paid(order);
        order.addProperty("refundReason", r.p("refundReason"));
        order.addProperty("paid", 0);
        cancel(r, order);
        Wallet.refund(r, user, paid, "订单取消退款");
        return null;
    }

    /** Marks the order cancelled and gives its coupon back. */
    private static void cancel(StubServer.Req r, JsonObject order) {
        order.addProperty("status", Orders.CANCELLED);
        order.addProperty("cancelTime", Util.now());
        if (order.has("couponId")) {
            JsonObject coupon = Util.find(Util.arr(r.data(), "coupons"), "couponId", order.get("couponId").getAsInt());
            if (coupon != null && coupon.get("state").getAsInt() == 1) {
                coupon.addProperty("state", 0);
            }
        }
    }

    /** New sender / receiver contacts and remark, while no courier has the goods yet (1-3). */
    private static Object update(StubServer.Req r) throws StubServer.Fail {
        JsonObject order = order(r);
        if (order.get("status").getAsInt() > 3) {
            throw new StubServer.Fail("订单已在配送中，无法修改");
        }
        String[][] names = {{"senderName", "发件人姓名不能为空"}, {"receiverName", "收件人姓名不能为空"}};
        String[][] phones = {{"senderMobile", "请填写正确的发件人电话"}, {"receiverMobile", "请填写正确的收件人电话"}};
        JsonObject changed = new JsonObject();
        for (String[] name : names) {
            if (r.p(name[0]) != null) {
                changed.addProperty(name[0], Orders.text(r, name[0], name[1]));
            }
        }
        for (String[] phone : phones) {
            if (r.p(phone[0]) != null) {
                changed.addProperty(phone[0], Orders.phone(r, phone[0], phone[1]));
            }
        }
        for (String text : new String[]{"remark", "receiveRemark"}) {
            if (r.p(text) != null) {
                changed.addProperty(text, r.p(text).trim());
            }
        }
        for (String key : changed.keySet()) {
            order.add(key, changed.get(key));
        }
        return null;
    }

    /** Rates a delivered order (5 → 6): score 1-5, labels (comma-joined), content. */
    private static Object evaluate(StubServer.Req r) throws StubServer.Fail {
        JsonObject order = order(r);
        int status = order.get("status").getAsInt();
        if (status != 5) {
            throw new StubServer.Fail(status == 6 ? "订单已评价" : "订单尚未送达，无法评价");
        }
        int courierId = r.i("courierId", 0);
        if (courierId != 0 && courierId != Util.num(order, "deliverUserId", 0)) {
            throw new StubServer.Fail(400, "配送员信息有误");
        }
        int score = r.i("score", 0);
        if (score < 1 || score > 5) {
            throw new StubServer.Fail(400, "请选择评分");
        }
        String content = r.p("content") == null ? "" : r.p("content").trim();
        if (content.length() > 200) {
            throw new StubServer.Fail(400, "评价内容不能超过200字");
        }
        JsonArray labels = new JsonArray();
        if (r.p("labels") != null) {
            for (String label : r.p("labels").split(",")) {
                if (!label.trim().isEmpty()) {
                    labels.add(label.trim());
                }
            }
        }
        JsonObject evaluation = new JsonObject();
        evaluation.add("labels", labels);
        evaluation.addProperty("content", content);
        evaluation.addProperty("score", score);
        order.add("evaluation", evaluation);
        order.addProperty("status", 6);
        return null;
    }
}
