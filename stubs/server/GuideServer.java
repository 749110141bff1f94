/*
 * Stand-in for the guide's servers: api.guides.example (settings JSON, later the pictures and
 * point info) and www.guides.example (the guide database, the offline map zip, banner, icons and
 * pages); later issues add the other hosts the app calls (guides-api.example, contact.example,
 * api.example, the weather and geocoder hosts) as handlers in ROUTES.
 *
 * The app reaches it through the JVM proxy setting (http.proxyHost=localhost,
 * http.proxyPort=PORT), so requests arrive in absolute form; they are dispatched on host and path
 * (and on the `action` parameter of api.php). Answers come from the files under
 * stubs/server/data/ and, where that data lacks them, from the app's own assets
 * (src/main/assets/); both paths are relative to the repository root, where it must be started.
 *
 *   java stubs/server/GuideServer.java PORT        or, in a test, GuideServer.start(port)
 *
 * URL map:
 *   http://api.guides.example/api.php?action=getMainMenuV2&lang=L&appId=204
 *       the settings JSON: src/main/assets/L/main_json.txt (else en/) with the keys of
 *       data/api.guides.example/main_menu.json laid over it; sqlite_hash (SHA-1) and sqlite_size
 *       are computed from the file served at its "sqlite" URL, offlineMap.fileSize and
 *       fileSize_v2 from the file served at its "url" with ".zip" turned into "-v2.zip".
 *   http://HOST/PATH
 *       the file data/HOST/PATH; for www.guides.example/guides/204/REST also
 *       src/main/assets/REST (en/main.sqlite, offlineMap204-v2.zip).
 *
 * Its package names the folder so that tests can import it when stubs/server is a test source root.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class GuideServer {

    static final Path DATA = Paths.get("stubs", "server", "data").toAbsolutePath().normalize();
    static final Path ASSETS = Paths.get("src", "main", "assets").toAbsolutePath().normalize();
    static final String APP_ID = "204";

    /** Answers one route; query holds the decoded URL parameters. */
    interface Handler {
        void handle(HttpExchange ex, Map<String, String> query) throws IOException;
    }

    /**
     * Keys: "host/path?action=NAME" (api.php), "host/path", or "host/path-prefix*".
     * Anything not listed is looked up as a file (see file()).
     */
    static final Map<String, Handler> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("api.guides.example/api.php?action=getMainMenuV2", GuideServer::mainMenu);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GuideServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "GuideServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("GuideServer listening on port " + server.getAddress().getPort());
    }

    static void dispatch(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "/" : uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        try {
            Handler handler = ROUTES.get(host + path + "?action=" + query.get("action"));
            if (handler == null) {
                handler = ROUTES.get(host + path);
            }
            if (handler == null) {
                for (Map.Entry<String, Handler> route : ROUTES.entrySet()) {
                    String key = route.getKey();
                    if (key.endsWith("*") && (host + path).startsWith(key.substring(0, key.length() - 1))) {
                        handler = route.getValue();
                        break;
                    }
                }
            }
            if (handler != null) {
                handler.handle(ex, query);
            } else {
                Path file = file(host, path);
                if (file == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found: " + host + path);
                } else {
                    send(ex, 200, contentType(file), Files.readAllBytes(file));
                }
            }
        } catch (RuntimeException | IOException e) {
            System.err.println("GuideServer: " + host + path + ": " + e);
            send(ex, 500, "text/plain; charset=utf-8", e.toString());
        } finally {
            ex.close();
        }
    }

    // ---- issue 6: settings JSON, guide database, images ----

    static void mainMenu(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!APP_ID.equals(q.get("appId"))) {
            send(ex, 404, "text/plain; charset=utf-8", "unknown appId");
            return;
        }
        String lang = q.getOrDefault("lang", "en");
        Path source = ASSETS.resolve((lang.matches("[a-z]{2}") ? lang : "en") + "/main_json.txt");
        if (!Files.isRegularFile(source)) {
            source = ASSETS.resolve("en/main_json.txt");
        }
        Map<String, Object> json = jsonObject(source);
        Path overrides = DATA.resolve("api.guides.example/main_menu.json");
        if (Files.isRegularFile(overrides)) {
            json.putAll(jsonObject(overrides));
        }
        Path db = fileForUrl(String.valueOf(json.get("sqlite")));
        if (db != null) {
            json.put("sqlite_hash", sha1(db));
            json.put("sqlite_size", String.valueOf(Files.size(db)));
        }
        Object offlineMap = json.get("offlineMap");
        if (offlineMap instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) offlineMap;
            Path zip = fileForUrl(String.valueOf(map.get("url")).replace(".zip", "-v2.zip"));
            if (zip != null) {
                map.put("fileSize", String.valueOf(Files.size(zip)));
                map.put("fileSize_v2", String.valueOf(Files.size(zip)));
            }
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(json));
    }

    // ---- files ----

    /** The file served for host and path, or null. */
    static Path file(String host, String path) {
        Path file = inside(DATA, host + "/" + path);
        if (file != null && Files.isRegularFile(file)) {
            return file;
        }
        String guide = "/guides/" + APP_ID + "/";
        if (host.equals("www.guides.example") && path.startsWith(guide)) {
            file = inside(ASSETS, path.substring(guide.length()));
            if (file != null && Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    static Path fileForUrl(String url) {
        URI uri = URI.create(url);
        return uri.getHost() == null ? null : file(uri.getHost().toLowerCase(Locale.ROOT), uri.getPath());
    }

    /** root/relative, or null when it would leave root. */
    static Path inside(Path root, String relative) {
        Path file = root.resolve(relative.replaceAll("^/+", "").replaceAll("/+", "/")).normalize();
        return file.startsWith(root) ? file : null;
    }

    static String contentType(Path file) {
        String name = file.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "html": return "text/html; charset=utf-8";
            case "json": case "txt": return "application/json; charset=utf-8";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    static String sha1(Path file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP helpers ----

    static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonObject(Path file) throws IOException {
        return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Minimal JSON: objects are LinkedHashMaps, arrays ArrayLists, numbers BigDecimals. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw json.error();
            }
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw error();
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (s.startsWith("}", i)) {
                    i++;
                    return map;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (s.startsWith(",", i)) {
                        i++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                space();
                if (s.startsWith("]", i)) {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    space();
                    if (s.startsWith(",", i)) {
                        i++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (start == i) {
                throw error();
            }
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw error();
            }
            i++;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object value) {
            if (value instanceof Map) {
                b.append('{');
                String comma = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    b.append(comma);
                    quote(b, String.valueOf(entry.getKey()));
                    b.append(':');
                    write(b, entry.getValue());
                    comma = ",";
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    b.append(comma);
                    write(b, item);
                    comma = ",";
                }
                b.append(']');
            } else if (value instanceof String) {
                quote(b, (String) value);
            } else if (value instanceof BigDecimal) {
                b.append(((BigDecimal) value).toPlainString());
            } else {
                b.append(value);
            }
        }

        private static void quote(StringBuilder b, String text) {
            b.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}
