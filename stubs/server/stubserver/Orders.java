// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Orders ("orders"): placing them (saveOrder, orderQuick), the four list tabs, the detail and the search
 * by receiver phone. A stored order holds the Order bean's fields (its userId is the customer's; the
 * reply's userId is the courier's) plus itemTypeId, distributionMode, orderType, teamIds, couponId, paid,
 * evaluation and deleted. status: 1 待支付, 2 待接单, 3 待取货, 4 配送中, 5 已送达, 6 已评价, 7 已取消.
 */
final class Orders {

    static final String[] STATUS_NAMES = {"", "待支付", "待接单", "待取货", "配送中", "已送达", "已评价", "已取消"};
    static final int CANCELLED = 7;

    static void register(StubServer s) {
        s.on("saveOrder", Orders::saveOrder);
        s.on("orderQuick", Orders::orderQuick);
        s.on("queryAllOrder", r -> list(r, 1, 2, 3, 4, 5, 6, 7));
        s.on("queryHaveInHandOrder", r -> list(r, 2, 3, 4));
        s.on("queryFinishOrder", r -> list(r, 5, 6));
        s.on("queryCanceledOrder", r -> list(r, CANCELLED));
        s.on("getUserOrderDetail", Orders::detail);
        s.on("getUserOrderDetailQuick", Orders::detail);
        s.on("queryOrderByRecevierMobile", r -> {
            String mobile = r.need("receiverMobile");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject o : mine(r)) {
                if (mobile.equals(Util.str(o, "receiverMobile"))) {
                    found.add(view(r, o));
                }
            }
            return new StubServer.Reply(found).with("currentPage", 1).with("totalPage", 1);
        });
    }

    /** The user's orders not deleted, newest first. */
    static List<JsonObject> mine(StubServer.Req r) throws StubServer.Fail {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : Util.where(Util.arr(r.data(), "orders"), "userId", r.user().get("userId").getAsInt())) {
            if (!o.has("deleted") || !o.get("deleted").getAsBoolean()) {
                mine.add(o);
            }
        }
        mine.sort((a, b) -> {
            int byTime = Util.str(b, "createTime").compareTo(Util.str(a, "createTime"));
            return byTime != 0 ? byTime : b.get("orderId").getAsInt() - a.get("orderId").getAsInt();
        });
        return mine;
    }

    /** The user's order with this id, or null. */
    static JsonObject find(StubServer.Req r, int orderId) throws StubServer.Fail {
        for (JsonObject o : mine(r)) {
            if (o.get("orderId").getAsInt() == orderId) {
                return o;
            }
        }
        return null;
    }

    private static Object list(StubServer.Req r, Integer... statuses) throws StubServer.Fail {
        List<Integer> wanted = Arrays.asList(statuses);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : mine(r)) {
            if (wanted.contains(o.get("status").getAsInt())) {
                list.add(view(r, o));
            }
        }
        return StubServer.Reply.page(list, r);
    }

    private static Object detail(StubServer.Req r) throws StubServer.Fail {
        int orderId = r.i("orderId", 0);
        JsonObject order = find(r, orderId);
        if (order != null) {
            return view(r, order);
        }
        // TakeAwayActivity opens its orders in UnPayOrderActivity
        JsonObject takeaway = TakeAways.find(r, orderId);
        if (takeaway == null) {
            throw new StubServer.Fail("订单不存在");
        }
        JsonObject view = TakeAways.view(takeaway);
        view.addProperty("discount", Discounts.current(r.data(), r.user().get("userId").getAsInt()));
        return view;
    }

    /** The Order bean of a stored order, with names, courier and full image URLs. */
    static JsonObject view(StubServer.Req r, JsonObject o) {
        JsonObject view = o.deepCopy();
        for (String internal : new String[]{"deleted", "evaluation", "teamIds", "couponId", "paid", "pickUpTime"}) {
            view.remove(internal);
        }
        int status = o.get("status").getAsInt();
        view.addProperty("statusName", status > 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : "已取消");
        view.addProperty("orderTypeName", Util.num(o, "orderType", 1) == 2 ? "预约订单" : "实时订单");
        view.addProperty("itemTypeName", name(r, "itemTypes", "itemTypeId", Util.num(o, "itemTypeId", 0), "itemTypeName", "其它"));
        view.addProperty("distributionModeName", name(r, "distributionModes", "iType", Util.num(o, "distributionMode", 0), "name", "不限"));
        view.addProperty("couponPrice", Wallet.money(dbl(o, "couponPrice")));
        if (!o.has("realTimeRemark")) {
            String[] remarks = {"", "订单待支付", "等待配送员接单", "配送员正赶往取货地址", "物品配送中", "物品已送达", "订单已评价", "订单已取消"};
            view.addProperty("realTimeRemark", status > 0 && status < remarks.length ? remarks[status] : "");
        }
        JsonObject courier = Couriers.courier(r.data(), Util.num(o, "deliverUserId", 0));
        view.addProperty("userId", courier == null ? 0 : courier.get("deliverId").getAsInt());
        view.addProperty("deliverUserId", courier == null ? 0 : courier.get("deliverId").getAsInt());
        view.addProperty("deliverUserName", courier == null ? null : Util.str(courier, "realName"));
        view.addProperty("deliverUserMobile", courier == null ? null : Util.str(courier, "mobile"));
        view.addProperty("photoUrl", courier == null ? "" : Util.url(r.server, Util.str(courier, "photoUrl")));
        for (String images : new String[]{"receiveInvoiceImage", "signImage", "receivedImage"}) {
            view.addProperty(images, urls(r, Util.str(o, images)));
        }
        if (o.has("evaluation")) {
            view.add("evaluationRecord", o.get("evaluation"));
        }
        if (Util.num(o, "isAppointTeam", 1) == 2 && o.has("teamIds")) {
            JsonArray teams = new JsonArray();
            for (JsonElement id : o.getAsJsonArray("teamIds")) {
                JsonObject team = Util.find(Util.arr(r.data(), "teams"), "teamId", id.getAsInt());
                if (team != null) {
                    teams.add(new Gson().toJsonTree(Couriers.team(r.data(), team)));
                }
            }
            view.add("appointTeamList", teams);
        }
        return view;
    }

    private static String name(StubServer.Req r, String list, String idField, int id, String nameField, String def) {
        JsonObject item = Util.find(Util.arr(r.data(), list), idField, id);
        return item == null ? def : Util.str(item, nameField);
    }

    /** Comma-joined image paths as full URLs: uploaded keys ("images/...") or images served here ("img/..."). */
    private static String urls(StubServer.Req r, String paths) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        StringBuilder urls = new StringBuilder();
        for (String path : paths.split(",")) {
            urls.append(urls.length() > 0 ? "," : "")
                    .append(path.startsWith("img/") ? Util.url(r.server, path) : Util.ossUrl(r.server, path));
        }
        return urls.toString();
    }

    private static Object saveOrder(StubServer.Req r) throws StubServer.Fail {
        JsonObject user = r.user();
        JsonObject o = common(r);
        o.addProperty("receiverName", text(r, "receiverName", "请填写收件人姓名"));
        o.addProperty("receiverMobile", phone(r, "receiverMobile", "请填写正确的收件人电话"));
        o.addProperty("receiverAddress", text(r, "receiverAddress", "请填写收件人地址"));
        o.addProperty("receiverLongitude", r.p("receiverLongitude"));
        o.addProperty("receiverLatitude", r.p("receiverLatitude"));
        double distance = r.d("distance", -1);
        if (distance < 0) {
            throw new StubServer.Fail(400, "配送距离未知，请重新选择地址");
        }
        o.addProperty("distance", distance);
        JsonObject quote = Tariff.quote(r.data(), user, Util.str(o, "thirdCityName"), distance, o.get("weight").getAsDouble(),
                Util.num(o, "upstairsType", 1), Util.num(o, "floorNum", 0), o.get("horizontalDistance").getAsDouble());
        return store(r, user, o, quote, 1);
    }

    private static Object orderQuick(StubServer.Req r) throws StubServer.Fail {
        JsonObject user = r.user();
        if (Util.num(user, "bizType", 1) != 2) {
            throw new StubServer.Fail("快捷下单仅限VIP商家使用");
        }
        JsonObject o = common(r);
        o.addProperty("receiverMobile", phone(r, "receiverMobile", "请填写正确的收件人手机号码"));
        o.addProperty("receiveRemark", r.p("receiveRemark"));
        String images = text(r, "receiveInvoiceImage", "请拍取小票并确保地址清晰");
        for (String key : images.split(",")) {
            if (!Oss.exists(key.trim())) {
                throw new StubServer.Fail("小票图片未上传成功，请重试");
            }
        }
        o.addProperty("receiveInvoiceImage", images);
        o.addProperty("distance", 0);
        JsonObject quote = Tariff.quick(r.data(), Util.str(o, "thirdCityName"), o.get("weight").getAsDouble());
        return store(r, user, o, quote, 2);
    }

    /** The sender, goods, time, team and receipt-return fields both kinds of order share, checked. */
    private static JsonObject common(StubServer.Req r) throws StubServer.Fail {
        JsonObject o = new JsonObject();
        o.addProperty("senderName", text(r, "senderName", "请填写发件人姓名"));
        o.addProperty("senderMobile", phone(r, "senderMobile", "请填写正确的发件人电话"));
        o.addProperty("senderAddress", text(r, "senderAddress", "请填写发件人地址"));
        o.addProperty("senderLongitude", r.p("senderLongitude"));
        o.addProperty("senderLatitude", r.p("senderLatitude"));
        o.addProperty("thirdProvinceName", r.p("thirdProvinceName"));
        o.addProperty("thirdCityName", text(r, "thirdCityName", "发件人所属城市未知，请重新选择发件地址"));
        o.addProperty("thirdDistrictName", r.p("thirdDistrictName"));
        Tariff.city(r.data(), Util.str(o, "thirdCityName"));
        int orderType = r.i("orderType", 1);
        if (orderType != 1 && orderType != 2) {
            throw new StubServer.Fail(400, "订单类型错误");
        }
        o.addProperty("orderType", orderType);
        if (orderType == 2) {
            long pickUp = Util.millis(text(r, "pickUpTime", "请选择预约取货时间"));
            if (pickUp <= System.currentTimeMillis()) {
                throw new StubServer.Fail(400, "预约时间须大于当前时间");
            }
            if (r.p("appointServiceTime") != null && Util.millis(r.p("appointServiceTime")) <= pickUp) {
                throw new StubServer.Fail(400, "送达时间须大于预约时间");
            }
            o.addProperty("pickUpTime", r.p("pickUpTime"));
        }
        o.addProperty("appointServiceTime", r.p("appointServiceTime"));
        double weight = r.d("weight", 0);
        if (weight <= 0) {
            throw new StubServer.Fail(400, "请选择物品重量");
        }
        double goodsValue = r.d("goodsValue", 0);
        if (goodsValue < 0 || goodsValue > 999999.99) {
            throw new StubServer.Fail(400, "物品价值在0到999999.99之间");
        }
        o.addProperty("itemTypeId", r.i("itemTypeId", 0));
        o.addProperty("distributionMode", r.i("distributionMode", 0));
        o.addProperty("goodsValue", goodsValue);
        o.addProperty("weight", weight);
        o.addProperty("volume", r.d("volume", 0));
        o.addProperty("num", Math.max(1, r.i("num", 1)));
        o.addProperty("priceType", 1);
        o.addProperty("upstairsType", r.i("upstairsType", 1));
        o.addProperty("floorNum", Math.max(0, r.i("floorNum", 0)));
        o.addProperty("horizontalDistance", Math.max(0, r.d("horizontalDistance", 0)));
        o.addProperty("limitHeight", r.p("limitHeight"));
        o.addProperty("remark", r.p("remark"));
        int isFeedBack = r.i("isFeedBack", 2);
        o.addProperty("isFeedBack", isFeedBack);
        o.addProperty("feedBackNum", isFeedBack == 1 ? r.i("feedBackNum", 0) : 0);
        o.addProperty("feedBackAddress", isFeedBack == 1 ? r.p("feedBackAddress") : null);
        if (isFeedBack == 1 && (r.i("feedBackNum", 0) < 1 || r.p("feedBackAddress") == null || r.p("feedBackAddress").trim().isEmpty())) {
            throw new StubServer.Fail(400, "请填写回单数量和回单地址");
        }
        int isAppointTeam = r.i("isAppointTeam", 0);
        if (isAppointTeam != 1 && isAppointTeam != 2) {
            throw new StubServer.Fail(400, "未能确认配送模式");
        }
        o.addProperty("isAppointTeam", isAppointTeam);
        if (isAppointTeam == 2) {
            JsonArray teamIds = new JsonArray();
            for (String id : text(r, "teamIds", "请选择配送团队").split(",")) {
                JsonObject team = id.trim().matches("\\d{1,9}")
                        ? Util.find(Util.arr(r.data(), "teams"), "teamId", Integer.parseInt(id.trim())) : null;
                if (team == null || !Couriers.sameCity(Util.str(team, "city"), Util.str(o, "thirdCityName"))) {
                    throw new StubServer.Fail(400, "配送团队不存在");
                }
                teamIds.add(team.get("teamId"));
            }
            o.add("teamIds", teamIds);
        }
        return o;
    }

    /**
     * Prices the order (the quote, plus the tip, minus the coupon, not below 0), marks the coupon used and
     * stores the order unpaid. The reply is a JSON string holding the orderId, as SaveOrder reads it.
     */
    private static Object store(StubServer.Req r, JsonObject user, JsonObject o, JsonObject quote, int expressOrderType)
            throws StubServer.Fail {
        double increase = r.d("orderIncrease", 0);
        if (increase != 0) {
            Tariff.checkTip(r.data(), increase);
        }
        double price = quote.get("price").getAsDouble();
        JsonObject coupon = null;
        String couponId = r.p("couponId");
        if (couponId != null && !couponId.trim().isEmpty() && !"0".equals(couponId.trim())) {
            try {
                coupon = Coupons.usable(r, user.get("userId").getAsInt(), Integer.parseInt(couponId.trim()), price);
            } catch (NumberFormatException e) {
                throw new StubServer.Fail(400, "优惠券不存在");
            }
        }
        double couponMoney = coupon == null ? 0 : coupon.get("money").getAsDouble();
        for (String part : new String[]{"basePrice", "addDistancePrice", "addWeightPrice", "nightAddPrice", "weatherAddPrice",
                "discount", "carryPrice"}) {
            o.add(part, quote.has(part) ? quote.get(part) : new JsonPrimitive(0));
        }
        o.addProperty("orderIncrease", increase);
        o.addProperty("couponPrice", couponMoney);
        o.addProperty("price", Wallet.round(Math.max(0, price + increase - couponMoney)));
        int orderId = r.server.nextId();
        o.addProperty("orderId", orderId);
        o.add("userId", user.get("userId"));
        o.addProperty("status", 1);
        o.addProperty("expressOrderType", expressOrderType);
        o.addProperty("createTime", Util.now());
        if (coupon != null) {
            coupon.addProperty("state", 1);
            o.add("couponId", coupon.get("couponId"));
        }
        Util.add(r.data(), "orders", o);
        JsonObject reply = new JsonObject();
        reply.addProperty("orderId", orderId);
        return reply.toString();
    }

    /** A number field of a stored order, 0 when missing. */
    static double dbl(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    /** The parameter, not empty, else the message. */
    static String text(StubServer.Req r, String key, String message) throws StubServer.Fail {
        String value = r.p(key);
        if (value == null || value.trim().isEmpty()) {
            throw new StubServer.Fail(400, message);
        }
        return value.trim();
    }

    /** A phone number (mobile or fixed line), else the message. */
    static String phone(StubServer.Req r, String key, String message) throws StubServer.Fail {
        String value = r.p(key);
        if (value == null || !value.trim().matches("[\\d\\-+ ]{7,20}")) {
            throw new StubServer.Fail(400, message);
        }
        return value.trim();
    }
}
