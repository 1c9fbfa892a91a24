// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonObject;

/**
 * Feedback ("feedbacks": id, userId, kind "general" / "order", the request's fields, createTime): general
 * feedback (saveFeedback) and feedback on an order (receiveDeliverFeedback).
 */
final class Feedbacks {

    static void register(StubServer s) {
        s.on("saveFeedback", r -> {
            JsonObject feedback = feedback(r, "general");
            feedback.addProperty("reason", Orders.text(r, "reason", "请选择反馈原因"));
            feedback.addProperty("contactType", r.i("contactType", 1));
            feedback.addProperty("contact", Orders.phone(r, "contact", "联系方式为手机号"));
            feedback.addProperty("content", text(r, "content"));
            feedback.addProperty("imageUrl", images(r));
            Util.add(r.data(), "feedbacks", feedback);
            return null;
        });
        s.on("receiveDeliverFeedback", r -> {
            JsonObject feedback = feedback(r, "order");
            JsonObject order = Orders.find(r, r.i("orderId", 0));
            if (order == null) {
                throw new StubServer.Fail("订单不存在");
            }
            feedback.add("orderId", order.get("orderId"));
            feedback.addProperty("feedbackReason", Orders.text(r, "feedbackReason", "请选择反馈原因"));
            feedback.addProperty("feedbackOrderStatus", r.i("feedbackOrderStatus", order.get("status").getAsInt()));
            feedback.addProperty("remark", text(r, "remark"));
            feedback.addProperty("feedbackUserType", r.i("feedbackUserType", 1));
            if (r.p("mobile") != null && !r.p("mobile").trim().isEmpty()) {
                feedback.addProperty("mobile", Orders.phone(r, "mobile", "手机号码不合法"));
            }
            feedback.addProperty("imageUrl", images(r));
            Util.add(r.data(), "feedbacks", feedback);
            return null;
        });
    }

    private static JsonObject feedback(StubServer.Req r, String kind) throws StubServer.Fail {
        JsonObject feedback = new JsonObject();
        feedback.addProperty("id", r.server.nextId());
        feedback.add("userId", r.user().get("userId"));
        feedback.addProperty("kind", kind);
        feedback.addProperty("createTime", Util.now());
        return feedback;
    }

    private static String text(StubServer.Req r, String key) throws StubServer.Fail {
        String text = r.p(key) == null ? "" : r.p(key).trim();
        if (text.length() > 200) {
            throw new StubServer.Fail(400, "描述不能超过200字");
        }
        return text;
    }

    /** The comma-joined keys of the uploaded photos, each of which must have been uploaded. */
    private static String images(StubServer.Req r) throws StubServer.Fail {
        String keys = r.p("imageUrl");
        if (keys == null || keys.trim().isEmpty()) {
            return null;
        }
        for (String key : keys.split(",")) {
            if (!Oss.exists(key.trim())) {
                throw new StubServer.Fail("图片未上传成功，请重试");
            }
        }
        return keys.trim();
    }
}
