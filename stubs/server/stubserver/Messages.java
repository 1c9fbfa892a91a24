// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The user's messages: the list, newest first, and one message, which it marks read. */
final class Messages {

    static void register(StubServer s) {
        s.on("listUserNews", r -> {
            List<JsonObject> mine = Util.where(Util.arr(r.data(), "messages"), "userId", r.user().get("userId").getAsInt());
            mine.sort((a, b) -> Util.str(b, "createTime").compareTo(Util.str(a, "createTime")));
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonObject m : mine) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", m.get("id").getAsInt());
                item.put("title", Util.str(m, "title"));
                item.put("content", Util.str(m, "content"));
                item.put("createTime", Util.str(m, "createTime"));
                list.add(item);
            }
            return StubServer.Reply.page(list, r);
        });
        s.on("selectUserNewsDetails", r -> {
            int userId = r.user().get("userId").getAsInt();
            JsonObject m = Util.find(Util.arr(r.data(), "messages"), "id", r.i("id", 0));
            if (m == null || Util.num(m, "userId", 0) != userId) {
                throw new StubServer.Fail("消息不存在");
            }
            m.addProperty("read", true);
            String url = Util.str(m, "url");
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("id", m.get("id").getAsInt());
            detail.put("userId", userId);
            detail.put("title", Util.str(m, "title"));
            detail.put("content", Util.str(m, "content"));
            detail.put("briefIntroduction", Util.str(m, "briefIntroduction"));
            detail.put("url", url == null || url.isEmpty() ? null : Util.url(r.server, url));
            detail.put("createTime", Util.millis(Util.str(m, "createTime")));
            return detail;
        });
    }
}
