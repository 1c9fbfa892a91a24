// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book ("addresses": addressId, userId, name, mobile, address, detail, province, city,
 * district, longitude, latitude (strings), isDefault 1 default / 2 not). One default per user.
 */
final class Addresses {

    private static final String[] FIELDS = {"name", "mobile", "address", "detail", "province", "city", "district",
            "longitude", "latitude"};

    static void register(StubServer s) {
        s.on("listOften", r -> {
            List<JsonObject> mine = mine(r);
            // the default first, then the newest
            mine.sort((a, b) -> a.get("isDefault").getAsInt() != b.get("isDefault").getAsInt()
                    ? a.get("isDefault").getAsInt() - b.get("isDefault").getAsInt()
                    : b.get("addressId").getAsInt() - a.get("addressId").getAsInt());
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject a : mine) {
                list.add(view(a));
            }
            return StubServer.Reply.page(list, r);
        });
        s.on("addAddress", Addresses::add);
        s.on("delAddress", r -> {
            JsonObject address = mine(r, r.i("addressId", 0));
            Util.arr(r.data(), "addresses").remove(address);
            return null;
        });
        s.on("setDefault", r -> {
            JsonObject address = mine(r, r.i("addressId", 0));
            for (JsonObject a : mine(r)) {
                a.addProperty("isDefault", 2);
            }
            address.addProperty("isDefault", 1);
            return null;
        });
        s.on("cancelDefaultAdd", r -> {
            mine(r, r.i("addressId", 0)).addProperty("isDefault", 2);
            return null;
        });
        s.on("getDefault", r -> {
            for (JsonObject a : mine(r)) {
                if (a.get("isDefault").getAsInt() == 1) {
                    return view(a);
                }
            }
            JsonObject none = new JsonObject();
            none.addProperty("isDefault", 0);
            return none;
        });
    }

    private static List<JsonObject> mine(StubServer.Req r) throws StubServer.Fail {
        return Util.where(Util.arr(r.data(), "addresses"), "userId", r.user().get("userId").getAsInt());
    }

    private static JsonObject mine(StubServer.Req r, int addressId) throws StubServer.Fail {
        for (JsonObject a : mine(r)) {
            if (a.get("addressId").getAsInt() == addressId) {
                return a;
            }
        }
        throw new StubServer.Fail("地址不存在");
    }

    /** OftenAddress / DefaultAddress fields. */
    private static JsonObject view(JsonObject a) {
        JsonObject view = new JsonObject();
        view.add("addressId", a.get("addressId"));
        for (String field : FIELDS) {
            view.addProperty(field, Util.str(a, field));
        }
        view.add("isDefault", a.get("isDefault"));
        return view;
    }

    /**
     * A new entry, or with addressId an update of that entry. isDefault 1 makes it the default; 3 (the
     * receiver remembered by PayOrderActivity) is stored as not default, and updates an entry with the
     * same name, mobile and address instead of adding it again; none keeps an entry's flag.
     */
    private static Object add(StubServer.Req r) throws StubServer.Fail {
        int userId = r.user().get("userId").getAsInt();
        String name = r.p("name");
        String mobile = r.p("mobile");
        String address = r.p("address");
        if (name == null || name.trim().isEmpty()) {
            throw new StubServer.Fail(400, "请填写联系人姓名");
        }
        if (mobile == null || !mobile.trim().matches("[\\d\\-+ ]{7,20}")) {
            throw new StubServer.Fail(400, "请填写正确的联系电话");
        }
        if (address == null || address.trim().isEmpty()) {
            throw new StubServer.Fail(400, "请填写地址");
        }
        int isDefault = r.i("isDefault", 0);
        JsonObject entry = null;
        if (r.i("addressId", 0) > 0) {
            entry = mine(r, r.i("addressId", 0));
        } else if (isDefault == 3) {
            for (JsonObject a : mine(r)) {
                if (name.trim().equals(Util.str(a, "name")) && mobile.trim().equals(Util.str(a, "mobile"))
                        && address.trim().equals(Util.str(a, "address"))) {
                    entry = a;
                }
            }
        }
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("addressId", r.server.nextId());
            entry.addProperty("userId", userId);
            entry.addProperty("isDefault", 2);
            Util.add(r.data(), "addresses", entry);
        }
        for (String field : FIELDS) {
            String value = r.p(field);
            if (value != null) {
                entry.addProperty(field, value.trim());
            }
        }
        if (Util.str(entry, "city") == null) {
            region(r.data(), entry);
        }
        if (isDefault == 1) {
            for (JsonObject a : mine(r)) {
                a.addProperty("isDefault", 2);
            }
            entry.addProperty("isDefault", 1);
        } else if (isDefault == 2) {
            entry.addProperty("isDefault", 2);
        }
        return null;
    }

    /**
     * Sets province, city and district of an entry sent without them (PayOrderActivity's remembered
     * receiver) from the city and district names its address text holds; the province is the text
     * before the city, or the city itself (北京市朝阳区...).
     */
    private static void region(JsonObject data, JsonObject entry) {
        String address = Util.str(entry, "address");
        for (JsonElement group : Util.arr(data, "cities")) {
            for (JsonElement e : group.getAsJsonObject().getAsJsonArray("areas")) {
                String city = Util.str(e.getAsJsonObject(), "name");
                int at = address.indexOf(city.replaceAll("市$", ""));
                if (at < 0) {
                    continue;
                }
                entry.addProperty("city", city);
                entry.addProperty("province", at > 0 ? address.substring(0, at) : city);
                String cityId = e.getAsJsonObject().get("areaId").getAsString();
                for (JsonElement d : Util.arr(data.getAsJsonObject("districts"), cityId)) {
                    if (address.contains(Util.str(d.getAsJsonObject(), "name"))) {
                        entry.addProperty("district", Util.str(d.getAsJsonObject(), "name"));
                    }
                }
                return;
            }
        }
    }
}
