// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;

/**
 * Prices from the "tariff" of the data file. Per city: baseWeight (kg), startPrice for the first
 * startDistance km, perKm beyond it, perKg above the base weight, and the quick-order prices by weight
 * ("quick": upTo kg → price). For all: perFloor (stairs only), carryPer10m (carrying, per started 10 m),
 * nightPrice from nightFrom to nightTo o'clock, weatherPrice (0: none), subPay (the tip range).
 */
final class Tariff {

    static void register(StubServer s) {
        s.on("getBaseWeight", r -> city(r.data(), r.p("city")).get("baseWeight").getAsDouble());
        s.on("calPrice", r -> {
            JsonObject user = r.user();
            double distance = r.d("distance", -1);
            if (distance < 0) {
                throw new StubServer.Fail(400, "配送距离未知，请重新选择地址");
            }
            return quote(r.data(), user, r.p("city"), distance, r.d("weight", 0), r.i("upstairsType", 1),
                    r.i("floorNum", 0), r.d("horizontalDistance", 0));
        });
        s.on("calQuickPrice", r -> quick(r.data(), r.p("city"), r.d("weight", 0)));
        // a JSON string, as the app parses it: {"minPrice":1,"maxPrice":20}
        s.on("getSubPayBewteen", r -> tariff(r.data()).getAsJsonObject("subPay").toString());
    }

    static JsonObject tariff(JsonObject data) {
        return data.getAsJsonObject("tariff");
    }

    /** The tariff of the city (by name, with or without 市), else "该城市暂未开通". */
    static JsonObject city(JsonObject data, String city) throws StubServer.Fail {
        String name = city == null ? "" : city.trim().replaceAll("市$", "");
        for (JsonElement e : tariff(data).getAsJsonArray("cities")) {
            if (Util.str(e.getAsJsonObject(), "city").replaceAll("市$", "").equals(name) && !name.isEmpty()) {
                return e.getAsJsonObject();
            }
        }
        throw new StubServer.Fail("该城市暂未开通");
    }

    /**
     * The price of a regular order as CalPrice fields, plus carryPrice (floors and carrying, which
     * CalPrice has no field for but the total includes). The account's agreement discount applies to
     * the whole.
     */
    static JsonObject quote(JsonObject data, JsonObject user, String cityName, double distance, double weight,
                            int upstairsType, int floorNum, double horizontalDistance) throws StubServer.Fail {
        JsonObject t = tariff(data);
        JsonObject city = city(data, cityName);
        if (weight <= 0) {
            throw new StubServer.Fail(400, "请填写物品重量");
        }
        double base = d(city, "startPrice");
        double addDistance = Math.max(0, distance - d(city, "startDistance")) * d(city, "perKm");
        double addWeight = Math.max(0, weight - d(city, "baseWeight")) * d(city, "perKg");
        // upstairsType 1: stairs (SelectItemInfoActivity's rb_man), 2: lift
        double floors = upstairsType == 1 ? Math.max(0, floorNum) * d(t, "perFloor") : 0;
        double carry = Math.ceil(Math.max(0, horizontalDistance) / 10) * d(t, "carryPer10m");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int from = t.get("nightFrom").getAsInt();
        int to = t.get("nightTo").getAsInt();
        boolean night = from > to ? hour >= from || hour < to : hour >= from && hour < to;
        double nightPrice = night ? d(t, "nightPrice") : 0;
        double weather = d(t, "weatherPrice");
        int discount = Discounts.current(data, user.get("userId").getAsInt());
        double price = base + addDistance + addWeight + floors + carry + nightPrice + weather;
        if (discount > 0 && discount < 100) {
            price = price * discount / 100;
        }
        JsonObject quote = calPrice(Wallet.round(price), Wallet.round(base));
        quote.addProperty("discount", discount);
        quote.addProperty("nightAdd", nightPrice > 0);
        quote.addProperty("nightAddPrice", Wallet.round(nightPrice));
        quote.addProperty("weatherAdd", weather > 0);
        quote.addProperty("weatherAddPrice", Wallet.round(weather));
        quote.addProperty("addDistancePrice", Wallet.round(addDistance));
        quote.addProperty("addWeightPrice", Wallet.round(addWeight));
        quote.addProperty("carryPrice", Wallet.round(floors + carry));
        return quote;
    }

    /** The quick-order fixed price by weight; above the last step, perKg for each kg beyond it. */
    static JsonObject quick(JsonObject data, String cityName, double weight) throws StubServer.Fail {
        JsonObject city = city(data, cityName);
        if (weight <= 0) {
            throw new StubServer.Fail(400, "请填写物品重量");
        }
        JsonObject last = null;
        for (JsonElement e : city.getAsJsonArray("quick")) {
            last = e.getAsJsonObject();
            if (weight <= d(last, "upTo")) {
                return calPrice(d(last, "price"), d(last, "price"));
            }
        }
        double price = Wallet.round(d(last, "price") + (weight - d(last, "upTo")) * d(city, "perKg"));
        return calPrice(price, price);
    }

    private static JsonObject calPrice(double price, double basePrice) {
        JsonObject quote = new JsonObject();
        quote.addProperty("priceType", 1);
        quote.addProperty("price", price);
        quote.addProperty("basePrice", basePrice);
        return quote;
    }

    /** Whether fee is a tip the tariff allows ("加价金额须在1到20元之间" otherwise). */
    static void checkTip(JsonObject data, double fee) throws StubServer.Fail {
        JsonObject range = tariff(data).getAsJsonObject("subPay");
        if (fee < d(range, "minPrice") || fee > d(range, "maxPrice")) {
            throw new StubServer.Fail(400, "加价金额须在" + range.get("minPrice") + "到" + range.get("maxPrice") + "元之间");
        }
    }

    private static double d(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }
}
