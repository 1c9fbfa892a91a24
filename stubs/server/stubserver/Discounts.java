// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Agreement prices ("discounts": id, userId, discount e.g. 85 = 8.5折, startTime, endTime, status 1
 * approved / 0 withdrawn) and the applications for one ("discountApplies": status 0 pending, 1 approved,
 * 2 rejected, 3 cancelled).
 */
final class Discounts {

    static void register(StubServer s) {
        s.on("listDiscount", r -> {
            long now = System.currentTimeMillis();
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonObject d : Util.where(Util.arr(r.data(), "discounts"), "userId", r.user().get("userId").getAsInt())) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("discount", d.get("discount").getAsInt());
                item.put("startTime", Util.str(d, "startTime"));
                item.put("endTime", Util.str(d, "endTime"));
                // -1 not yet started, 0 no longer valid, 1 in use
                int status = Util.num(d, "status", 0);
                if (status == 1 && Util.millis(Util.str(d, "endTime")) < now) {
                    status = 0;
                } else if (status == 1 && Util.millis(Util.str(d, "startTime")) > now) {
                    status = -1;
                }
                item.put("status", status);
                list.add(item);
            }
            return StubServer.Reply.page(list, r);
        });
        s.on("selectDiscountApply", r -> {
            JsonObject apply = pending(r.data(), r.user().get("userId").getAsInt());
            return apply == null ? reply(new JsonObject()) : reply(apply);
        });
        s.on("applyDiscount", Discounts::apply);
        s.on("cancelDiscountApply", r -> {
            JsonObject apply = pending(r.data(), r.user().get("userId").getAsInt());
            if (apply == null || apply.get("id").getAsInt() != r.i("id", 0)) {
                throw new StubServer.Fail("没有待审核的申请");
            }
            apply.addProperty("status", 3);
            apply.addProperty("updateTime", System.currentTimeMillis());
            return null;
        });
    }

    /** The account's agreement discount in force now (e.g. 85), or 0 when it has none. */
    static int current(JsonObject data, int userId) {
        long now = System.currentTimeMillis();
        int best = 0;
        for (JsonObject d : Util.where(Util.arr(data, "discounts"), "userId", userId)) {
            int discount = d.get("discount").getAsInt();
            if (Util.num(d, "status", 0) == 1 && Util.millis(Util.str(d, "startTime")) <= now
                    && Util.millis(Util.str(d, "endTime")) >= now && (best == 0 || discount < best)) {
                best = discount;
            }
        }
        return best;
    }

    private static JsonObject pending(JsonObject data, int userId) {
        for (JsonObject a : Util.where(Util.arr(data, "discountApplies"), "userId", userId)) {
            if (Util.num(a, "status", -1) == 0) {
                return a;
            }
        }
        return null;
    }

    /** DiscountApply: id (0 = none), updateTime (ms), examineBiz (shown as the review state), name. */
    private static Map<String, Object> reply(JsonObject apply) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("id", Util.num(apply, "id", 0));
        reply.put("updateTime", apply.has("updateTime") ? apply.get("updateTime").getAsLong() : 0L);
        reply.put("examineBiz", Util.str(apply, "examineBiz"));
        reply.put("name", Util.str(apply, "name"));
        return reply;
    }

    private static Object apply(StubServer.Req r) throws StubServer.Fail {
        JsonObject user = r.user();
        int userId = user.get("userId").getAsInt();
        if (pending(r.data(), userId) != null) {
            throw new StubServer.Fail("您已有待审核的申请");
        }
        if (r.i("cityId", 0) <= 0) {
            throw new StubServer.Fail(400, "请选择城市");
        }
        if (r.i("districtId", 0) <= 0) {
            throw new StubServer.Fail(400, "请选择区域");
        }
        String[][] required = {{"address", "请填写详细地址"}, {"realName", "请填写真实姓名"},
                {"identityCardNo", "请填写身份证号"}, {"business", "请填写主营业务"},
                {"orderQuantity", "请填写日均发单量"}, {"name", "请填写企业名称"}};
        JsonObject apply = new JsonObject();
        apply.addProperty("id", r.server.nextId());
        apply.addProperty("userId", userId);
        apply.addProperty("cityId", r.i("cityId", 0));
        apply.addProperty("districtId", r.i("districtId", 0));
        for (String[] field : required) {
            String value = r.p(field[0]);
            if (value == null || value.trim().isEmpty()) {
                throw new StubServer.Fail(400, field[1]);
            }
            apply.addProperty(field[0], value.trim());
        }
        if (!Util.str(apply, "identityCardNo").matches("\\d{17}[\\dXx]")) {
            throw new StubServer.Fail(400, "身份证号格式不正确");
        }
        for (String image : new String[]{"identityCardKeep", "identityCardFront", "identityCardBack", "businessLicenceUrl"}) {
            String key = r.p(image);
            if (key != null && !key.isEmpty()) {
                if (!Oss.exists(key)) {
                    throw new StubServer.Fail("图片未上传成功，请重试");
                }
                apply.addProperty(image, key);
            }
        }
        apply.addProperty("status", 0);
        apply.addProperty("examineBiz", "");
        apply.addProperty("updateTime", System.currentTimeMillis());
        Util.add(r.data(), "discountApplies", apply);
        return reply(apply);
    }
}
