// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend server, which cannot be had here: a small HTTP server on this machine's
 * loopback that answers the endpoints the app calls, from state loaded out of stubs/server/data.json and
 * kept in memory. Every endpoint is routed by the last path segment of its URL (UrlConstant: BASE + name);
 * replies use the app's envelope {code, message, success, object}.
 */
public final class StubServer {

    /** One endpoint: answers a request with the reply's object, a {@link Reply}, or throws {@link Fail}. */
    public interface Endpoint {
        Object handle(Req req) throws Fail;
    }

    /** A failed request: success=false with a code and a message the user can read. */
    public static final class Fail extends Exception {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }

        public Fail(String message) {
            this(500, message);
        }
    }

    /** A successful reply whose envelope carries more top-level fields (currentPage, totalPage, count...). */
    public static final class Reply extends LinkedHashMap<String, Object> {
        public Reply(Object object) {
            put("code", 200);
            put("message", "成功");
            put("success", true);
            put("object", object);
        }

        public Reply with(String key, Object value) {
            put(key, value);
            return this;
        }

        /** One page of all, by the request's pageNo (from 1) and pageSize (default 10). */
        public static Reply page(List<?> all, Req req) {
            int size = Math.max(1, req.i("pageSize", 10));
            int pageNo = Math.max(1, req.i("pageNo", 1));
            int from = Math.min(all.size(), (pageNo - 1) * size);
            int to = (int) Math.min(all.size(), (long) from + size);
            return new Reply(all.subList(from, to)).with("currentPage", pageNo)
                    .with("totalPage", (int) ((all.size() + (long) size - 1) / size));
        }
    }

    /** One request: its parameters (query and form body merged), headers and the server's state. */
    public static final class Req {
        public final String path;
        public final Map<String, String> params;
        public final HttpExchange exchange;
        public final StubServer server;

        Req(HttpExchange exchange, StubServer server, Map<String, String> params) {
            this.exchange = exchange;
            this.server = server;
            this.path = exchange.getRequestURI().getPath();
            this.params = params;
        }

        public String p(String key) {
            return params.get(key);
        }

        /** The parameter, which must be there and not empty. */
        public String need(String key) throws Fail {
            String value = params.get(key);
            if (value == null || value.trim().isEmpty()) {
                throw new Fail(400, "缺少参数：" + key);
            }
            return value.trim();
        }

        public int i(String key, int def) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        public double d(String key, double def) {
            try {
                return Double.parseDouble(params.get(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JsonObject data() {
            return server.data;
        }

        /** The logged-in account named by the userId and accessToken headers, else code 20003. */
        public JsonObject user() throws Fail {
            String token = header("accessToken");
            Integer userId = token == null ? null : server.tokens.get(token);
            if (userId == null || !String.valueOf(userId).equals(header("userId"))) {
                throw new Fail(20003, "登录已失效，请重新登录");
            }
            return server.account(userId);
        }
    }

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** The whole state, as loaded from the data file and changed by the endpoints. */
    public final JsonObject data;
    private final Gson gson = new Gson();

    private StubServer(int port, JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    /** Starts the server on the loopback at port (0 = any free one), with the state of the data file. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port, load());
        Modules.register(server);
        server.http.start();
        return server;
    }

    private static JsonObject load() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/server/data.json"), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /** Puts the state back to the data file's and forgets every login (each test starts from there). */
    public synchronized void reset() throws IOException {
        JsonObject fresh = load();
        for (String key : new java.util.ArrayList<>(data.keySet())) {
            data.remove(key);
        }
        for (Map.Entry<String, com.google.gson.JsonElement> e : fresh.entrySet()) {
            data.add(e.getKey(), e.getValue());
        }
        tokens.clear();
        smsCodes.clear();
        imageCodes.clear();
        validatedSms.clear();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address the app's UrlConstant.BASE must hold to reach this server. */
    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Adds an endpoint under its UrlConstant name. */
    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** The account with this userId, or null. */
    public JsonObject account(int userId) {
        return Util.find(Util.arr(data, "accounts"), "userId", userId);
    }

    /** Logs the account in: returns a new access token that the app then sends in its headers. */
    public String issueToken(int userId) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public void revokeTokens(int userId) {
        tokens.values().removeIf(id -> id == userId);
    }

    /** SMS codes by phone + "/" + captchaType: no SMS gateway here, they are printed and kept for tests. */
    final Map<String, String> smsCodes = new HashMap<>();
    /** phone + "/" + captchaType whose SMS code passed validateCaptcha. */
    final java.util.Set<String> validatedSms = new java.util.HashSet<>();

    /** The last SMS code sent to phone for captchaType, or null. */
    public synchronized String sms(String phone, int captchaType) {
        return smsCodes.get(phone + "/" + captchaType);
    }

    /** Image captcha codes by captchaKey: drawn into the image, kept for tests like the SMS codes. */
    final Map<String, String> imageCodes = new HashMap<>();

    /** The code of the image captcha issued under this captchaKey, or null. */
    public synchronized String captcha(String captchaKey) {
        return imageCodes.get(captchaKey);
    }

    /** A new id, unique within this run. */
    public synchronized int nextId() {
        int id = data.has("nextId") ? data.get("nextId").getAsInt() : 1000;
        data.addProperty("nextId", id + 1);
        return id;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
            Req req = new Req(exchange, this, params);
            Raw raw = findRaw(path);
            if (raw != null) {
                synchronized (this) {
                    raw.serve(req, body);
                }
                return;
            }
            Endpoint endpoint = endpoints.get(path.substring(path.lastIndexOf('/') + 1));
            if (endpoint == null) {
                send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object reply;
            synchronized (this) {
                try {
                    Object object = endpoint.handle(req);
                    reply = object instanceof Reply ? object : new Reply(object);
                } catch (Fail fail) {
                    Map<String, Object> failed = new LinkedHashMap<>();
                    failed.put("code", fail.code);
                    failed.put("message", fail.getMessage());
                    failed.put("success", false);
                    failed.put("object", null);
                    reply = failed;
                }
            }
            send(exchange, 200, "application/json;charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A handler for paths that are not endpoints (pages, uploaded images), by path prefix. */
    public interface Raw {
        void serve(Req req, byte[] body) throws IOException;
    }

    private final Map<String, Raw> raws = new LinkedHashMap<>();

    public void raw(String pathPrefix, Raw raw) {
        raws.put(pathPrefix, raw);
    }

    private Raw findRaw(String path) {
        for (Map.Entry<String, Raw> e : raws.entrySet()) {
            if (path.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the server alone: StubServer [port], default 8765. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in server listening at " + server.base());
    }
}
