// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Couriers ("couriers": deliverId, realName, nickName, mobile, photoUrl, city, address, latitude,
 * longitude) and their teams ("teams": teamId, name, city, memberIds).
 */
final class Couriers {

    /** How far getNearExpress looks, in km. */
    private static final double NEAR_KM = 5;

    static void register(StubServer s) {
        s.on("getDeliverLocation", r -> {
            r.user();
            JsonObject courier = courier(r.data(), r.i("deliverId", 0));
            if (courier == null) {
                throw new StubServer.Fail("获取小搬位置失败");
            }
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("address", Util.str(courier, "address"));
            location.put("latitude", Util.str(courier, "latitude"));
            location.put("longitude", Util.str(courier, "longitude"));
            return location;
        });
        s.on("getNearExpress", r -> {
            double lat = r.d("lat", Double.NaN);
            double lon = r.d("lon", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                throw new StubServer.Fail(400, "位置信息缺失");
            }
            List<Map<String, Object>> near = new ArrayList<>();
            for (JsonElement e : Util.arr(r.data(), "couriers")) {
                JsonObject c = e.getAsJsonObject();
                double cLat = c.get("latitude").getAsDouble();
                double cLon = c.get("longitude").getAsDouble();
                if (km(lat, lon, cLat, cLon) <= NEAR_KM) {
                    Map<String, Object> courier = new LinkedHashMap<>();
                    courier.put("address", Util.str(c, "address"));
                    // [longitude, latitude], as NearExpressActivity reads it
                    courier.put("location", new double[]{cLon, cLat});
                    near.add(courier);
                }
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            // none near: no contents, as NearExpressActivity reads it
            reply.put("contents", near.isEmpty() ? null : near);
            return reply;
        });
        s.on("getTeam", r -> {
            JsonObject user = r.user();
            String city = Util.str(user, "city");
            if (city == null) {
                // no position reported yet: the city of the default address
                for (JsonObject a : Util.where(Util.arr(r.data(), "addresses"), "userId", user.get("userId").getAsInt())) {
                    city = a.get("isDefault").getAsInt() == 1 ? Util.str(a, "city") : city;
                }
            }
            List<Map<String, Object>> teams = new ArrayList<>();
            for (JsonElement e : Util.arr(r.data(), "teams")) {
                if (sameCity(Util.str(e.getAsJsonObject(), "city"), city)) {
                    teams.add(team(r.data(), e.getAsJsonObject()));
                }
            }
            return teams;
        });
    }

    static JsonObject courier(JsonObject data, int deliverId) {
        return deliverId > 0 ? Util.find(Util.arr(data, "couriers"), "deliverId", deliverId) : null;
    }

    /** TeamModel: teamId, name, delDetails [{realName, nickName}]. */
    static Map<String, Object> team(JsonObject data, JsonObject team) {
        List<Map<String, Object>> members = new ArrayList<>();
        for (JsonElement id : team.getAsJsonArray("memberIds")) {
            JsonObject courier = courier(data, id.getAsInt());
            if (courier != null) {
                Map<String, Object> member = new LinkedHashMap<>();
                member.put("realName", Util.str(courier, "realName"));
                member.put("nickName", Util.str(courier, "nickName"));
                members.add(member);
            }
        }
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("teamId", team.get("teamId").getAsInt());
        model.put("name", Util.str(team, "name"));
        model.put("delDetails", members);
        return model;
    }

    static boolean sameCity(String a, String b) {
        return a != null && b != null && a.trim().replaceAll("市$", "").equals(b.trim().replaceAll("市$", ""));
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
