// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** The logged-in user's own account: user info, profile, device id, position and delivery mode. */
final class Profile {

    static void register(StubServer s) {
        s.on("getUserInfo", Profile::userInfo);
        s.on("updateUser", Profile::updateUser);
        s.on("updateDeviceId", r -> {
            String deviceId = r.header("deviceId");
            if (deviceId == null || deviceId.isEmpty()) {
                throw new StubServer.Fail(400, "缺少设备号");
            }
            r.user().addProperty("deviceId", deviceId);
            return null;
        });
        s.on("updatePosition", r -> {
            JsonObject user = r.user();
            String city = r.need("city");
            user.addProperty("province", r.p("province"));
            user.addProperty("city", city);
            user.addProperty("district", r.p("district"));
            int cityId = Catalogue.cityId(r.data(), city);
            if (cityId > 0) {
                user.addProperty("cityId", cityId);
            }
            return null;
        });
        s.on("setDisType", r -> {
            int type = r.i("distributionType", 0);
            if (type != 1 && type != 2) {
                throw new StubServer.Fail(400, "配送方式错误");
            }
            r.user().addProperty("distributionType", type);
            return null;
        });
    }

    private static Object userInfo(StubServer.Req r) throws StubServer.Fail {
        JsonObject user = r.user();
        int userId = user.get("userId").getAsInt();
        int coupons = 0;
        for (JsonObject c : Util.where(Util.arr(r.data(), "coupons"), "userId", userId)) {
            coupons += Coupons.state(c) == 0 ? 1 : 0;
        }
        int unread = 0;
        for (JsonObject m : Util.where(Util.arr(r.data(), "messages"), "userId", userId)) {
            unread += m.has("read") && m.get("read").getAsBoolean() ? 0 : 1;
        }
        int takeaways = 0;
        for (JsonObject t : Util.where(Util.arr(r.data(), "takeaways"), "userId", userId)) {
            takeaways += Util.num(t, "status", -1) == 1 ? 1 : 0;
        }
        JsonElement balance = user.get("balance");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("userId", userId);
        info.put("name", Util.str(user, "name"));
        info.put("mobile", Util.str(user, "mobile"));
        info.put("photoUrl", Util.ossUrl(r.server, Util.str(user, "photoUrl")));
        info.put("balance", balance == null || balance.isJsonNull() ? 0.0 : balance.getAsDouble());
        info.put("unusedCouponCount", coupons);
        info.put("totalMessage", unread);
        info.put("takeAwayOrderCount", takeaways);
        info.put("bizType", Util.num(user, "bizType", 1));
        info.put("distributionType", Util.num(user, "distributionType", 1));
        info.put("setPayPassword", Util.str(user, "payPassword") != null);
        info.put("sex", Util.num(user, "sex", 3));
        info.put("cityId", Util.num(user, "cityId", 0));
        return info;
    }

    private static Object updateUser(StubServer.Req r) throws StubServer.Fail {
        JsonObject user = r.user();
        String name = r.p("name");
        String sex = r.p("sex");
        String photo = r.p("photoUrl");
        if (name != null && name.trim().isEmpty()) {
            throw new StubServer.Fail(400, "请输入昵称");
        }
        if (sex != null && !sex.matches("[123]")) {
            throw new StubServer.Fail(400, "性别错误");
        }
        // an OSS key that must have been uploaded here first
        if (photo != null && !Oss.exists(photo)) {
            throw new StubServer.Fail("头像未上传成功，请重试");
        }
        if (name != null) {
            user.addProperty("name", name.trim());
        }
        if (sex != null) {
            user.addProperty("sex", Integer.parseInt(sex));
        }
        if (photo != null) {
            user.addProperty("photoUrl", photo);
        }
        return null;
    }
}
