// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Paying orders, tips and recharges. Only the balance confirms a payment here: Alipay and WeChat get an
 * order string / signed request for their apps, recorded unpaid in "payments" (outTradeNo, userId,
 * channel, subject, amount, orderId (0 for a recharge), status "unpaid", createTime), and nothing is marked
 * paid or credited until their confirmation, which never comes to this stand-in.
 */
final class Payments {

    static final String WX_APP_ID = "YOUR_WX_APP_ID";
    static final String WX_PARTNER_ID = "YOUR_WX_PARTNER_ID";

    static void register(StubServer s) {
        for (String name : new String[]{"payOrderByBalance", "payOrderByBalanceQuick"}) {
            s.on(name, r -> {
                JsonObject user = r.user();
                JsonObject order = unpaid(r);
                double price = order.get("price").getAsDouble();
                Wallet.pay(r, user, price, "订单支付");
                order.addProperty("status", 2);
                order.addProperty("paid", price);
                return null;
            });
        }
        for (String name : new String[]{"subPayOrderByBalance", "subPayOrderByBalanceQuick"}) {
            s.on(name, r -> {
                JsonObject user = r.user();
                JsonObject order = untaken(r);
                double fee = tip(r);
                Wallet.pay(r, user, fee, "订单加价");
                order.addProperty("paid", Wallet.round(paid(order) + fee));
                order.addProperty("orderIncrease", Wallet.round(Orders.dbl(order, "orderIncrease") + fee));
                order.addProperty("price", Wallet.round(order.get("price").getAsDouble() + fee));
                return null;
            });
        }
        for (String name : new String[]{"payOrderByAli", "payOrderByAliQuick"}) {
            s.on(name, r -> {
                JsonObject order = unpaid(r);
                return alipay(record(r, "alipay", "订单支付", order.get("price").getAsDouble(), order));
            });
        }
        for (String name : new String[]{"addOrderPriceByAli", "subPayOrderByAliQuick"}) {
            s.on(name, r -> {
                JsonObject order = untaken(r);
                return alipay(record(r, "alipay", "订单加价", tip(r), order));
            });
        }
        s.on("toBeWalletRechargeAli", r -> alipay(record(r, "alipay", "余额充值", recharge(r), null)));
        for (String name : new String[]{"payOrderByWx", "payOrderByWxQuick"}) {
            s.on(name, r -> {
                JsonObject order = unpaid(r);
                return wxSign(record(r, "wechat", "订单支付", order.get("price").getAsDouble(), order));
            });
        }
        // WXPay.payStr: a JSON string whose "url" holds the WXSign JSON
        for (String name : new String[]{"addOrderPriceByWechat", "subPayOrderByWx"}) {
            s.on(name, r -> {
                JsonObject order = untaken(r);
                JsonObject reply = new JsonObject();
                reply.addProperty("url", new Gson().toJson(wxSign(record(r, "wechat", "订单加价", tip(r), order))));
                return reply.toString();
            });
        }
        s.on("toBeWalletRecharge", r -> wxSign(record(r, "wechat", "余额充值", recharge(r), null)));
    }

    /** The user's unpaid order or takeaway order named by orderId. */
    private static JsonObject unpaid(StubServer.Req r) throws StubServer.Fail {
        int orderId = r.i("orderId", 0);
        JsonObject order = Orders.find(r, orderId);
        if (order == null) {
            order = TakeAways.find(r, orderId);
        }
        if (order == null) {
            throw new StubServer.Fail("订单不存在");
        }
        int status = order.get("status").getAsInt();
        if (status == Orders.CANCELLED || status == 0) {
            throw new StubServer.Fail("订单已取消");
        }
        if (status != 1) {
            throw new StubServer.Fail("订单已支付");
        }
        return order;
    }

    /** The user's paid order no courier has taken yet (status 2), which a tip can be added to. */
    private static JsonObject untaken(StubServer.Req r) throws StubServer.Fail {
        JsonObject order = Orders.find(r, r.i("orderId", 0));
        if (order == null) {
            throw new StubServer.Fail("订单不存在");
        }
        if (order.get("status").getAsInt() != 2) {
            throw new StubServer.Fail(order.get("status").getAsInt() == 1 ? "订单尚未支付" : "订单已被接单，无法加价");
        }
        return order;
    }

    private static double tip(StubServer.Req r) throws StubServer.Fail {
        double fee = r.d("fee", 0);
        Tariff.checkTip(r.data(), fee);
        return fee;
    }

    private static double recharge(StubServer.Req r) throws StubServer.Fail {
        double fee = r.d("fee", 0);
        if (fee < 1) {
            throw new StubServer.Fail(400, "充值金额须不少于1元");
        }
        return Wallet.round(fee);
    }

    /** What was paid for the order so far (the demo's paid orders: their price). */
    static double paid(JsonObject order) {
        if (order.has("paid")) {
            return order.get("paid").getAsDouble();
        }
        int status = order.get("status").getAsInt();
        return status >= 2 && status <= 6 ? order.get("price").getAsDouble() : 0;
    }

    /** Records a payment handed to a payment app, unpaid. */
    private static JsonObject record(StubServer.Req r, String channel, String subject, double amount, JsonObject order)
            throws StubServer.Fail {
        JsonObject payment = new JsonObject();
        payment.addProperty("outTradeNo", new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date())
                + r.server.nextId());
        payment.add("userId", r.user().get("userId"));
        payment.addProperty("channel", channel);
        payment.addProperty("subject", order == null ? subject : subject + "-" + order.get("orderId").getAsInt());
        payment.addProperty("amount", Wallet.round(amount));
        payment.addProperty("orderId", order == null ? 0 : order.get("orderId").getAsInt());
        payment.addProperty("status", "unpaid");
        payment.addProperty("createTime", Util.now());
        Util.add(r.data(), "payments", payment);
        return payment;
    }

    /** The order string PayTask.payV2 takes. */
    private static String alipay(JsonObject payment) {
        return "out_trade_no=" + Util.str(payment, "outTradeNo") + "&total_amount="
                + Wallet.money(payment.get("amount").getAsDouble()) + "&subject=" + Util.str(payment, "subject");
    }

    /** WXSign: the fields of WeChat's PayReq, signed with the MD5 of the others. */
    private static Map<String, Object> wxSign(JsonObject payment) {
        String prepayId = "wx" + Util.str(payment, "outTradeNo");
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signed = "appid=" + WX_APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + WX_PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp;
        Map<String, Object> sign = new LinkedHashMap<>();
        sign.put("appid", WX_APP_ID);
        sign.put("partnerid", WX_PARTNER_ID);
        sign.put("prepayid", prepayId);
        sign.put("packageValue", "Sign=WXPay");
        sign.put("noncestr", nonce);
        sign.put("timestamp", timestamp);
        sign.put("sign", Util.md5(signed).toUpperCase());
        return sign;
    }
}
