// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Image storage in place of the OSS service: temporary credentials (getAppSTSCredential), uploads by the
 * OSS SDK (PUT /yqh-photo-byb/&lt;key&gt;: the SDK uses path style for an IP endpoint) and the stored
 * objects served back at /oss/&lt;key&gt;. Objects are kept in target/stub-oss, outside the sources.
 */
final class Oss {

    static final String BUCKET = "yqh-photo-byb";
    static final Path DIR = Paths.get("target/stub-oss").toAbsolutePath();

    /** Issued security tokens by access key id, and when they expire (epoch seconds). */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Long> expires = new HashMap<>();

    static void register(StubServer s) {
        Oss oss = new Oss();
        s.on("getAppSTSCredential", r -> {
            r.user();
            String ak = "STS." + random();
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            oss.tokens.put(ak, random());
            oss.expires.put(ak, expiration);
            Map<String, Object> credential = new LinkedHashMap<>();
            credential.put("accessKeyId", ak);
            credential.put("accessKeySecret", random());
            credential.put("securityToken", oss.tokens.get(ak));
            credential.put("expiration", expiration);
            // OSSManager tests code == 1, not success
            return new StubServer.Reply(credential).with("code", 1);
        });
        s.raw("/" + BUCKET + "/", (r, body) -> oss.put(r, r.path.substring(BUCKET.length() + 2), body));
        s.raw("/oss/", (r, body) -> serve(r, r.path.substring("/oss/".length())));
    }

    /** Whether an object with this key was uploaded. */
    static boolean exists(String key) {
        Path file = file(key);
        return file != null && Files.isRegularFile(file);
    }

    private static Path file(String key) {
        Path file = DIR.resolve(key).normalize();
        return key.isEmpty() || !file.startsWith(DIR) ? null : file;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void put(StubServer.Req r, String key, byte[] body) throws IOException {
        String token = r.header("x-oss-security-token");
        String auth = r.header("Authorization");
        String ak = null;
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(token) && auth != null && auth.contains(e.getKey())) {
                ak = e.getKey();
            }
        }
        if (ak == null || expires.get(ak) < System.currentTimeMillis() / 1000) {
            error(r, 403, ak == null ? "InvalidAccessKeyId" : "SecurityTokenExpired", "凭证无效或已过期");
            return;
        }
        Path file = file(key);
        if (file == null) {
            error(r, 400, "InvalidObjectName", "文件名无效");
            return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, body);
        r.exchange.getResponseHeaders().set("ETag", "\"" + Util.md5Bytes(body).toUpperCase() + "\"");
        r.exchange.getResponseHeaders().set("x-oss-request-id", random());
        StubServer.send(r.exchange, 200, "application/xml", new byte[0]);
    }

    private static void serve(StubServer.Req r, String key) throws IOException {
        if (!exists(key)) {
            error(r, 404, "NoSuchKey", "文件不存在");
            return;
        }
        String name = key.toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        StubServer.send(r.exchange, 200, type, Files.readAllBytes(file(key)));
    }

    /** An error in the form the OSS SDK reads. */
    private static void error(StubServer.Req r, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + random() + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        StubServer.send(r.exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
