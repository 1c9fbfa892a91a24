// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Image captcha, SMS codes (printed, kept in {@link StubServer#smsCodes}), register, login, logout and
 * forgotten password. captchaType: 2 reset password, 3 register, 4 reset password while logged in.
 */
final class Accounts {

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    /** Whether phone's SMS code of this captchaType passed validateCaptcha; uses that up. */
    static boolean takeValidated(StubServer server, String phone, int type) {
        return server.validatedSms.remove(phone + "/" + type);
    }

    static void register(StubServer s) {
        Accounts a = new Accounts();
        s.on("getBase64ImgCaptcha", a::imageCaptcha);
        s.on("verifyImgCaptcha", r -> {
            a.checkImage(r.server, r.p("captchaKey"), r.need("captcha"));
            return null;
        });
        s.on("sendCaptcha", a::sendCaptcha);
        s.on("validateCaptcha", a::validateCaptcha);
        s.on("regPassport", a::regPassport);
        s.on("commonLogin", Accounts::login);
        s.on("commonLoginOut", r -> {
            r.server.revokeTokens(r.user().get("userId").getAsInt());
            return null;
        });
        s.on("forgetPwd", a::forgetPwd);
    }

    /** The account with this mobile, or null. */
    static JsonObject byMobile(JsonObject data, String mobile) {
        for (com.google.gson.JsonElement e : Util.arr(data, "accounts")) {
            if (mobile.equals(Util.str(e.getAsJsonObject(), "mobile"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String phone(StubServer.Req r, String key) throws StubServer.Fail {
        String phone = r.need(key);
        if (!phone.matches("1\\d{10}")) {
            throw new StubServer.Fail(400, "手机号格式不正确");
        }
        return phone;
    }

    private Object imageCaptcha(StubServer.Req r) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        r.server.imageCodes.put(key, code.toString());
        Color colour = new Color(40 + random.nextInt(120), 40 + random.nextInt(120), 40 + random.nextInt(120));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("captchaKey", key);
        // raw Base64 (the app decodes it with android.util.Base64, no "data:" prefix)
        reply.put("base64Captcha", Base64.getEncoder().encodeToString(Util.png(108, 45, colour, code.toString())));
        return reply;
    }

    private void checkImage(StubServer server, String key, String typed) throws StubServer.Fail {
        String code = key == null ? null : server.imageCodes.get(key);
        if (code == null || typed == null || !code.equalsIgnoreCase(typed.trim())) {
            throw new StubServer.Fail(400, "图形验证码错误");
        }
    }

    private Object sendCaptcha(StubServer.Req r) throws StubServer.Fail {
        String phone = phone(r, "phone");
        int type = r.i("captchaType", 0);
        if (type < 2 || type > 4) {
            throw new StubServer.Fail(400, "验证码类型错误");
        }
        if (r.p("imgCaptcha") != null || r.p("imgCaptchaKey") != null) {
            checkImage(r.server, r.p("imgCaptchaKey"), r.p("imgCaptcha"));
        }
        boolean exists = byMobile(r.data(), phone) != null;
        if (type == 3 && exists) {
            throw new StubServer.Fail("该手机号已注册");
        }
        if (type != 3 && !exists) {
            throw new StubServer.Fail("该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        r.server.smsCodes.put(phone + "/" + type, code);
        r.server.validatedSms.remove(phone + "/" + type);
        System.out.println("SMS to " + phone + ": " + code);
        return null;
    }

    private void checkSms(StubServer server, String phone, int type, String code) throws StubServer.Fail {
        String sent = server.smsCodes.get(phone + "/" + type);
        if (sent == null || code == null || !sent.equals(code.trim())) {
            throw new StubServer.Fail(400, "验证码错误");
        }
    }

    private Object validateCaptcha(StubServer.Req r) throws StubServer.Fail {
        String phone = r.need("phone");
        int type = r.i("captchaType", 0);
        checkSms(r.server, phone, type, r.p("captcha"));
        r.server.validatedSms.add(phone + "/" + type);
        return null;
    }

    private Object regPassport(StubServer.Req r) throws StubServer.Fail {
        String mobile = phone(r, "mobile");
        String password = r.need("password");
        if (byMobile(r.data(), mobile) != null) {
            throw new StubServer.Fail("该手机号已注册");
        }
        checkSms(r.server, mobile, 3, r.p("verificationCode"));
        r.server.smsCodes.remove(mobile + "/3");
        JsonObject account = new JsonObject();
        account.addProperty("userId", r.server.nextId());
        account.addProperty("passportId", r.server.nextId());
        account.addProperty("appId", r.i("appId", 1));
        account.addProperty("mobile", mobile);
        account.addProperty("password", password.toLowerCase());
        account.addProperty("name", "用户" + mobile.substring(7));
        account.addProperty("sex", 3);
        account.addProperty("photoUrl", "");
        account.addProperty("bizType", 1);
        account.addProperty("distributionType", 1);
        account.addProperty("cityId", 0);
        account.addProperty("balance", 0.0);
        account.add("payPassword", JsonNull.INSTANCE);
        Util.add(r.data(), "accounts", account);
        return null;
    }

    private static Object login(StubServer.Req r) throws StubServer.Fail {
        JsonObject account = byMobile(r.data(), r.need("mobile"));
        if (account == null || !r.need("password").equalsIgnoreCase(Util.str(account, "password"))) {
            throw new StubServer.Fail("账号或密码错误");
        }
        String deviceId = r.p("deviceId");
        if (deviceId != null && !deviceId.isEmpty()) {
            account.addProperty("deviceId", deviceId);
        }
        int userId = account.get("userId").getAsInt();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("userId", userId);
        reply.put("accessToken", r.server.issueToken(userId));
        reply.put("appId", account.get("appId").getAsInt());
        reply.put("passportId", Util.num(account, "passportId", 0));
        return reply;
    }

    private Object forgetPwd(StubServer.Req r) throws StubServer.Fail {
        String mobile = r.need("mobile");
        String password = r.need("newPassword");
        JsonObject account = byMobile(r.data(), mobile);
        if (account == null) {
            throw new StubServer.Fail("该手机号未注册");
        }
        // the SMS code (type 2, or 4 when logged in) must have passed validateCaptcha first
        boolean checked = takeValidated(r.server, mobile, 2) | takeValidated(r.server, mobile, 4);
        if (!checked) {
            throw new StubServer.Fail(400, "请先获取并验证短信验证码");
        }
        r.server.smsCodes.remove(mobile + "/2");
        r.server.smsCodes.remove(mobile + "/4");
        account.addProperty("password", password.toLowerCase());
        r.server.revokeTokens(account.get("userId").getAsInt());
        return null;
    }
}
