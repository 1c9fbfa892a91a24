// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The account's balance, its bill lines ("bills": userId, createTime, subjectName, tradeType 1 income /
 * 2 expense, amount) and the pay password (accounts[].payPassword: MD5 of the 6-digit PIN, as the app
 * sends it; null while unset).
 */
final class Wallet {

    static void register(StubServer s) {
        s.on("getCommonBalance", r -> money(balance(r.user())));
        s.on("listCommonBill", Wallet::listBill);
        s.on("checkAccountPasswordExist", r -> Util.str(r.user(), "payPassword") != null);
        s.on("checkAccountPassword", r -> {
            checkPassword(r.user(), r.need("password"), "支付密码错误");
            return null;
        });
        s.on("setAccountPassword", r -> {
            JsonObject user = r.user();
            if (Util.str(user, "payPassword") != null) {
                throw new StubServer.Fail("已设置支付密码，请使用修改支付密码");
            }
            user.addProperty("payPassword", md5(r, "password"));
            return null;
        });
        s.on("updateAccountPassword", r -> {
            JsonObject user = r.user();
            checkPassword(user, r.need("oldPassword"), "原支付密码错误");
            user.addProperty("payPassword", md5(r, "newPassword"));
            return null;
        });
        s.on("updateAccountPasswordBySms", r -> {
            JsonObject user = r.user();
            String password = md5(r, "newPassword");
            // the SMS code of type 2 sent to the account's phone must have passed validateCaptcha
            if (!Accounts.takeValidated(r.server, Util.str(user, "mobile"), 2)) {
                throw new StubServer.Fail(400, "请先获取并验证短信验证码");
            }
            user.addProperty("payPassword", password);
            return null;
        });
    }

    private static Object listBill(StubServer.Req r) throws StubServer.Fail {
        List<JsonObject> mine = Util.where(Util.arr(r.data(), "bills"), "userId", r.user().get("userId").getAsInt());
        // newest first; lines of the same second keep the later one first
        Collections.reverse(mine);
        mine.sort((a, b) -> Util.str(b, "createTime").compareTo(Util.str(a, "createTime")));
        List<Map<String, Object>> bills = new ArrayList<>();
        for (JsonObject b : mine) {
            Map<String, Object> bill = new LinkedHashMap<>();
            bill.put("createTime", Util.str(b, "createTime"));
            bill.put("subjectName", Util.str(b, "subjectName"));
            bill.put("tradeType", Util.num(b, "tradeType", 2));
            bill.put("amountStr", money(b.get("amount").getAsDouble()));
            bills.add(bill);
        }
        // CommonBill carries the number of lines in "count" instead of totalPage
        StubServer.Reply reply = StubServer.Reply.page(bills, r);
        reply.remove("totalPage");
        return reply.with("count", bills.size());
    }

    private static String md5(StubServer.Req r, String key) throws StubServer.Fail {
        String password = r.need(key);
        if (!password.matches("[0-9a-fA-F]{32}")) {
            throw new StubServer.Fail(400, "支付密码格式错误");
        }
        return password.toLowerCase();
    }

    private static void checkPassword(JsonObject user, String password, String wrong) throws StubServer.Fail {
        String set = Util.str(user, "payPassword");
        if (set == null) {
            throw new StubServer.Fail("尚未设置支付密码");
        }
        if (!set.equalsIgnoreCase(password.trim())) {
            throw new StubServer.Fail(wrong);
        }
    }

    static double balance(JsonObject user) {
        return user.has("balance") && !user.get("balance").isJsonNull() ? user.get("balance").getAsDouble() : 0;
    }

    /** Pays amount from the balance: a pay password must be set and the balance must cover it. */
    static void pay(StubServer.Req r, JsonObject user, double amount, String subject) throws StubServer.Fail {
        if (Util.str(user, "payPassword") == null) {
            throw new StubServer.Fail("请先设置支付密码");
        }
        if (balance(user) + 1e-9 < amount) {
            throw new StubServer.Fail("余额不足，请先充值");
        }
        user.addProperty("balance", round(balance(user) - amount));
        bill(r, user, subject, 2, amount);
    }

    /** Puts amount back on the balance. */
    static void refund(StubServer.Req r, JsonObject user, double amount, String subject) {
        if (amount > 0) {
            user.addProperty("balance", round(balance(user) + amount));
            bill(r, user, subject, 1, amount);
        }
    }

    private static void bill(StubServer.Req r, JsonObject user, String subject, int tradeType, double amount) {
        JsonObject bill = new JsonObject();
        bill.add("userId", user.get("userId"));
        bill.addProperty("createTime", Util.now());
        bill.addProperty("subjectName", subject);
        bill.addProperty("tradeType", tradeType);
        bill.addProperty("amount", round(amount));
        Util.add(r.data(), "bills", bill);
    }

    static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The amount with two decimals, e.g. "500.00". */
    static String money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
