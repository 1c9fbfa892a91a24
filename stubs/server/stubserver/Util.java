// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Small helpers shared by the endpoint modules. */
public final class Util {

    public static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private Util() {
    }

    /** Lower-case hex MD5 of the UTF-8 text, as the app sends passwords. */
    public static String md5(String text) {
        return md5Bytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5Bytes(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The time as "yyyy-MM-dd HH:mm:ss". */
    public static String time(long millis) {
        return new SimpleDateFormat(TIME, Locale.CHINA).format(new Date(millis));
    }

    public static String now() {
        return time(System.currentTimeMillis());
    }

    /** "yyyy-MM-dd HH:mm:ss" as epoch milliseconds, 0 when unreadable. */
    public static long millis(String time) {
        try {
            return new SimpleDateFormat(TIME, Locale.CHINA).parse(time).getTime();
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    /** The array under key in the state; an empty one (not stored) when there is none. */
    public static JsonArray arr(JsonObject data, String key) {
        JsonElement e = data.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Adds item to the state array under key, making the array when there is none yet. */
    public static void add(JsonObject data, String key, JsonElement item) {
        if (!data.has(key)) {
            data.add(key, new JsonArray());
        }
        data.getAsJsonArray(key).add(item);
    }

    /** The first object of the array whose field is the given number, or null. */
    public static JsonObject find(JsonArray array, String field, long id) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsLong() == id) {
                return o;
            }
        }
        return null;
    }

    /** The objects of the array whose field is the given number. */
    public static List<JsonObject> where(JsonArray array, String field, long id) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsLong() == id) {
                found.add(o);
            }
        }
        return found;
    }

    /** The string field, or null when missing or JSON null. */
    public static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public static int num(JsonObject o, String field, int def) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    /** A full URL for a path served here ("img/a.png"); full URLs stay, empty stays "". */
    public static String url(StubServer server, String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path == null ? "" : path;
        }
        return server.base() + path;
    }

    /** The URL of an uploaded OSS object key ("images/..."); empty stays "". */
    public static String ossUrl(StubServer server, String key) {
        return key == null || key.isEmpty() || key.startsWith("http") ? url(server, key) : url(server, "oss/" + key);
    }

    /** A PNG of the given size in one colour, with the text drawn in the middle (may be null). */
    public static byte[] png(int width, int height, Color background, String text) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        if (text != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 2)));
            int x = (width - g.getFontMetrics().stringWidth(text)) / 2;
            g.drawString(text, Math.max(0, x), (height + g.getFontMetrics().getAscent()) / 2 - 2);
        }
        g.dispose();
        return png(image);
    }

    public static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
