// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the app shows (cities, districts, item types, delivery modes, feedback reasons, rating labels,
 * adverts), the app version, the local manager's phone, and the pages and images served with them.
 */
final class Catalogue {

    /** The city used when an order names none. */
    static final String DEFAULT_CITY = "深圳市";

    static void register(StubServer s) {
        s.on("listCity", r -> Util.arr(r.data(), "cities"));
        s.on("listDistrict", Catalogue::listDistrict);
        s.on("queryItemType", r -> Util.arr(r.data(), "itemTypes"));
        s.on("queryDistributionMode", r -> Util.arr(r.data(), "distributionModes"));
        s.on("listReason", r -> {
            List<Map<String, Object>> reasons = new ArrayList<>();
            for (JsonObject o : Util.where(Util.arr(r.data(), "reasons"), "type", r.i("type", 1))) {
                for (JsonElement status : o.getAsJsonArray("statuses")) {
                    if (status.getAsInt() == r.i("orderStatus", 1)) {
                        reasons.add(one("reason", Util.str(o, "reason")));
                    }
                }
            }
            return reasons;
        });
        s.on("listLabel", r -> {
            List<Map<String, Object>> labels = new ArrayList<>();
            for (JsonObject o : Util.where(Util.arr(r.data(), "labels"), "type", r.i("type", 1))) {
                labels.add(one("label", Util.str(o, "label")));
            }
            return StubServer.Reply.page(labels, r);
        });
        s.on("ListAdvertImg", r -> {
            List<Map<String, Object>> adverts = new ArrayList<>();
            for (JsonElement e : Util.arr(r.data(), "adverts")) {
                Map<String, Object> advert = one("imgUrl", Util.url(r.server, Util.str(e.getAsJsonObject(), "imgUrl")));
                advert.put("jumpUrl", Util.url(r.server, Util.str(e.getAsJsonObject(), "jumpUrl")));
                adverts.add(advert);
            }
            return adverts;
        });
        s.on("getAppVersion", r -> {
            JsonObject version = r.data().getAsJsonObject("appVersion").deepCopy();
            version.addProperty("downloadUrl", Util.url(r.server, Util.str(version, "downloadUrl")));
            return version;
        });
        s.on("getLocalManagerPhone", r -> getManagerPhone(r.data(), r.p("cityName")));
        s.on("getManagerPhoneByOrder", r -> {
            JsonObject order = Util.find(Util.arr(r.data(), "orders"), "orderId", r.i("orderId", 0));
            if (order == null) {
                throw new StubServer.Fail("订单不存在");
            }
            String city = Util.str(order, "thirdCityName");
            return getManagerPhone(r.data(), city == null || city.isEmpty() ? DEFAULT_CITY : city);
        });

        s.raw("/img/", (r, body) -> {
            String name = r.path.substring("/img/".length());
            if (!name.endsWith(".png")) {
                StubServer.send(r.exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            name = name.substring(0, name.length() - 4);
            Color colour = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            StubServer.send(r.exchange, 200, "image/png", Util.png(750, 300, colour, name));
        });
        s.raw("/page/", (r, body) -> {
            for (JsonElement e : Util.arr(r.data(), "adverts")) {
                if (r.path.equals("/" + Util.str(e.getAsJsonObject(), "jumpUrl"))) {
                    html(r, Util.str(e.getAsJsonObject(), "title"), Util.str(e.getAsJsonObject(), "body"));
                    return;
                }
            }
            StubServer.send(r.exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        });
        s.raw("/sender_reg_protocol.html", (r, body) -> html(r, "用户注册协议",
                "1. 用户应提供真实的手机号码并妥善保管账号和密码。</p><p>"
                        + "2. 用户下单时应如实填写物品信息，禁止托运违禁物品。</p><p>"
                        + "3. 订单费用按页面所示价格结算，已支付订单取消后按原路退回。"));
        s.raw("/shareRegisterQRCode", (r, body) -> {
            int userId = r.i("userId", 0);
            if (r.server.account(userId) == null) {
                StubServer.send(r.exchange, 404, "text/plain", "no such user".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StubServer.send(r.exchange, 200, "image/png", Util.png(300, 300, Color.DARK_GRAY, String.valueOf(userId)));
        });
        s.raw("/h5/html/share.html", (r, body) -> html(r, "邀请注册",
                "我的邀请码：" + r.p("code") + "</p><p><img src=\"" + r.p("imgUrl") + "\" width=\"300\">"));
        s.raw("/download/app.apk", (r, body) -> StubServer.send(r.exchange, 200,
                "application/vnd.android.package-archive", "stand-in apk".getBytes(StandardCharsets.UTF_8)));
    }

    /** The manager phone of the city (by name, with or without 市), or null when it has none. */
    public static String getManagerPhone(JsonObject data, String city) {
        JsonObject phones = data.getAsJsonObject("managerPhones");
        if (city == null || phones == null) {
            return null;
        }
        for (Map.Entry<String, JsonElement> e : phones.entrySet()) {
            if (sameCity(e.getKey(), city)) {
                return e.getValue().getAsString();
            }
        }
        return null;
    }

    /** The areaId of the city with this name, or 0. */
    static int cityId(JsonObject data, String city) {
        for (JsonElement group : Util.arr(data, "cities")) {
            for (JsonElement area : group.getAsJsonObject().getAsJsonArray("areas")) {
                if (sameCity(Util.str(area.getAsJsonObject(), "name"), city)) {
                    return area.getAsJsonObject().get("areaId").getAsInt();
                }
            }
        }
        return 0;
    }

    private static boolean sameCity(String a, String b) {
        return a != null && b != null && a.replaceAll("市$", "").equals(b.trim().replaceAll("市$", ""));
    }

    /** The districts of a city, grouped by their letter (A-Z). */
    private static Object listDistrict(StubServer.Req r) throws StubServer.Fail {
        String parentId = String.valueOf(r.i("parentId", 0));
        JsonObject districts = r.data().getAsJsonObject("districts");
        JsonArray areas = districts == null ? null : districts.getAsJsonArray(parentId);
        if (areas == null) {
            throw new StubServer.Fail(400, "没有该城市");
        }
        Map<String, JsonArray> groups = new TreeMap<>();
        for (JsonElement e : areas) {
            JsonObject area = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("areaId", area.get("areaId"));
            item.add("name", area.get("name"));
            String letter = Util.str(area, "letter");
            groups.computeIfAbsent(letter == null ? "#" : letter, k -> new JsonArray()).add(item);
        }
        List<Map<String, Object>> reply = new ArrayList<>();
        for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
            Map<String, Object> group = one("name", g.getKey());
            group.put("areas", g.getValue());
            reply.add(group);
        }
        return reply;
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static void html(StubServer.Req r, String title, String text) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h3>" + title + "</h3><p>" + text + "</p></body></html>";
        StubServer.send(r.exchange, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
