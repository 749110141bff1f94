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
 *   http://api.worldweatheronline.com/free/v2/weather.ashx?key=K&q=LAT,LNG&num_of_days=N&tp=H&format=json
 *       current condition and N days (entries every H hours) at the station nearest to LAT,LNG,
 *       from its climate normals in data/api.worldweatheronline.com/stations.json (see weather()).
 *   http://www.guides.example/appsRelations/api/getList/module/M/v/V/
 *       [{name, package}] of module M from data/www.guides.example/appsRelations/modules.json.
 *   http://api.example/api.php?action=invitation&lang=L&appId=A&launchCounter=N&version=2
 *           [&userStatus=all|tourist|resident][&startDate=Y-M-D&endDate=Y-M-D]
 *       the offers of data/api.example/invitation/A.json for that visitor and trip (see offers()).
 *   http://api.guides.example/api.php?action=getPointInfo&appId=204&id=SERVER_ID
 *       {id, rating_plus, rating_minus, gallery: [{picture_url, author, authorLink, pictureLicense,
 *       picLink}]} of that point: data/api.guides.example/points/204/SERVER_ID.json plus its id.
 *   http://api.guides.example/api.php?action=getPics&lang=L&appId=204
 *       {gallery: [...]}: every point's gallery pictures in server_id order, each with its server_id.
 *   http://dev.virtualearth.net/REST/v1/Locations/?query=Q&key=K&userLocation=LAT,LON&culture=C&maxResults=N
 *   http://geocode-maps.yandex.ru/1.x/?geocode=Q&format=json&ll=LON,LAT&spn=5,5&lang=L&results=N
 *       Bing's and Yandex's geocoder answers (their JSON shapes) for the addresses of
 *       data/geocoder/addresses.json that match Q, nearest to the given place first (see geocode()).
 *   POST http://contact.example/contactUs/api/contactSender   name, email, app_id, lang
 *       200 when the fields are valid, else 400 naming the wrong ones (see contactSender()).
 *   http://guides-api.example/gid/api/getList/lang/L/appId/204
 *       the ready day plans [{title, description, points: [[server_id...] per day]}]: the files of
 *       data/guides-api.example/plans/204/L/ (else en/), then the plans uploaded in language L.
 *   POST http://api.guides.example/gid/api/saveNewRouter/lang/L/appId/204   json={title, description, points}
 *       stores a valid plan in memory for the running server ({"id": N}), else 400 and the reason.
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
        ROUTES.put("api.guides.example/api.php?action=getPointInfo", GuideServer::pointInfo);
        ROUTES.put("api.guides.example/api.php?action=getPics", GuideServer::pictures);
        ROUTES.put("api.example/api.php?action=invitation", GuideServer::offers);
        ROUTES.put("api.worldweatheronline.com/free/v2/weather.ashx", GuideServer::weather);
        ROUTES.put("www.guides.example/appsRelations/api/getList/module/*", GuideServer::appsRelations);
        ROUTES.put("guides-api.example/gid/api/getList/*", GuideServer::planList);
        ROUTES.put("api.guides.example/gid/api/saveNewRouter/*", GuideServer::savePlan);
        ROUTES.put("dev.virtualearth.net/REST/v1/Locations*", GuideServer::bing);
        ROUTES.put("geocode-maps.yandex.ru/1.x*", GuideServer::yandex);
        ROUTES.put("contact.example/contactUs/api/contactSender", GuideServer::contactSender);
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

    // ---- issue 14: weather, apps relations ----

    /**
     * The weather service: for q=lat,lng the station nearest to it (data/api.worldweatheronline.com/
     * stations.json, within maxDistanceKm), its monthly normals interpolated for each of num_of_days
     * days from today, with tp hours between the hourly entries; the current temperature follows the
     * day's curve (lowest at 5, highest at 15 local solar time).
     */
    @SuppressWarnings("unchecked")
    static void weather(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] place = q.getOrDefault("q", "").split(",");
        int days;
        int tp;
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(place[0].trim());
            lng = Double.parseDouble(place[1].trim());
            days = Integer.parseInt(q.getOrDefault("num_of_days", "1"));
            tp = Integer.parseInt(q.getOrDefault("tp", "3"));
        } catch (RuntimeException e) {
            weatherError(ex, "There is problem with the request.");
            return;
        }
        if (q.getOrDefault("key", "").isEmpty()) {
            weatherError(ex, "API key has not been supplied.");
            return;
        }
        if (days < 1 || days > 14 || (tp != 1 && tp != 3 && tp != 6 && tp != 12 && tp != 24)) {
            weatherError(ex, "There is problem with the request.");
            return;
        }
        Map<String, Object> data = jsonObject(DATA.resolve("api.worldweatheronline.com/stations.json"));
        Map<String, Object> station = null;
        double best = ((BigDecimal) data.get("maxDistanceKm")).doubleValue();
        for (Object o : (List<Object>) data.get("stations")) {
            Map<String, Object> s = (Map<String, Object>) o;
            double d = distanceKm(lat, lng, ((BigDecimal) s.get("lat")).doubleValue(), ((BigDecimal) s.get("lon")).doubleValue());
            if (d <= best) {
                best = d;
                station = s;
            }
        }
        if (station == null) {
            weatherError(ex, "Unable to find any matching weather location to the query submitted!");
            return;
        }
        java.time.LocalDateTime now = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).plusMinutes(Math.round(lng * 4));
        List<Object> weather = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            java.time.LocalDate date = now.toLocalDate().plusDays(i);
            double max = normal(station, "maxC", date);
            double min = normal(station, "minC", date);
            List<Object> hourly = new ArrayList<>();
            for (int h = 0; h < 24; h += tp) {
                Map<String, Object> hour = new LinkedHashMap<>();
                hour.put("time", String.valueOf(h * 100));
                putTemp(hour, "temp", dayCurve(min, max, h));
                hourly.add(hour);
            }
            Map<String, Object> day = new LinkedHashMap<>();
            day.put("date", date.toString());
            putTemp(day, "maxtemp", max);
            putTemp(day, "mintemp", min);
            day.put("hourly", hourly);
            weather.add(day);
        }
        Map<String, Object> current = new LinkedHashMap<>();
        current.put("observation_time", now.format(java.time.format.DateTimeFormatter.ofPattern("hh:mm a", Locale.ROOT)));
        double hourNow = now.getHour() + now.getMinute() / 60.0;
        putTemp(current, "temp_", dayCurve(normal(station, "minC", now.toLocalDate()), normal(station, "maxC", now.toLocalDate()), hourNow));
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", "LatLon");
        request.put("query", String.format(Locale.ROOT, "Lat %.2f and Lon %.2f", lat, lng));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("request", List.of(request));
        answer.put("current_condition", List.of(current));
        answer.put("weather", weather);
        send(ex, 200, "application/json; charset=utf-8", Json.write(Map.of("data", answer)));
    }

    static void weatherError(HttpExchange ex, String msg) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(Map.of("data", Map.of("error", List.of(Map.of("msg", msg))))));
    }

    /** The station's monthly normal for a date: linear between the mid-month values. */
    @SuppressWarnings("unchecked")
    static double normal(Map<String, Object> station, String key, java.time.LocalDate date) {
        List<Object> months = (List<Object>) station.get(key);
        double pos = date.getMonthValue() - 1 + (date.getDayOfMonth() - 0.5) / date.lengthOfMonth() - 0.5;
        int m = (int) Math.floor(pos);
        double f = pos - m;
        double a = ((BigDecimal) months.get((m + 12) % 12)).doubleValue();
        double b = ((BigDecimal) months.get((m + 13) % 12)).doubleValue();
        return a + (b - a) * f;
    }

    /** Temperature at an hour of a day with the given lowest (at 5) and highest (at 15) value. */
    static double dayCurve(double min, double max, double hour) {
        double t = hour >= 5 && hour <= 15 ? (hour - 5) / 10 : 1 + ((hour + 24 - 15) % 24) / 14;
        return min + (max - min) * (1 - Math.cos(Math.PI * t)) / 2;
    }

    /** name+"C" and name+"F" (maxtempC, temp_C, tempC ...) as the service's whole-number strings. */
    static void putTemp(Map<String, Object> target, String name, double celsius) {
        long c = Math.round(celsius);
        target.put(name + "C", String.valueOf(c));
        target.put(name + "F", String.valueOf(Math.round(c * 1.8 + 32)));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * The apps-relations list: /appsRelations/api/getList/module/M/v/V/ answers the apps of module M
     * (data/www.guides.example/appsRelations/modules.json) that list version V knows, as [{name, package}].
     */
    @SuppressWarnings("unchecked")
    static void appsRelations(HttpExchange ex, Map<String, String> q) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/appsRelations/api/getList/module/(\\d+)/v/(\\d+)/?")
                .matcher(ex.getRequestURI().getPath());
        Map<String, Object> modules = (Map<String, Object>) jsonObject(DATA.resolve("www.guides.example/appsRelations/modules.json")).get("modules");
        if (!m.matches() || !modules.containsKey(m.group(1))) {
            send(ex, 404, "text/plain; charset=utf-8", "unknown module");
            return;
        }
        int version = Integer.parseInt(m.group(2));
        List<Object> apps = new ArrayList<>();
        for (Object o : (List<Object>) modules.get(m.group(1))) {
            Map<String, Object> app = (Map<String, Object>) o;
            if (((BigDecimal) app.get("since")).intValue() <= version) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", app.get("name"));
                row.put("package", app.get("package"));
                apps.add(row);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(apps));
    }

    // ---- issue 10: day plans ----

    /** /gid/api/getList/lang/L/appId/A and /gid/api/saveNewRouter/lang/L/appId/A */
    static final java.util.regex.Pattern PLAN_PATH = java.util.regex.Pattern.compile("/gid/api/\\w+/lang/([a-z]{2,3})/appId/(\\w+)/?");

    /**
     * The ready plans of guide A: a JSON array of {title, description, points: [[server_id...] per
     * day]}, the files under data/guides-api.example/plans/A/L/ (else en/) by name, then the plans
     * uploaded to this running server for A in language L.
     */
    static void planList(HttpExchange ex, Map<String, String> q) throws IOException {
        java.util.regex.Matcher m = PLAN_PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches() || !APP_ID.equals(m.group(2))) {
            send(ex, 404, "text/plain; charset=utf-8", "unknown guide");
            return;
        }
        Path dir = DATA.resolve("guides-api.example/plans/" + APP_ID + "/" + m.group(1));
        if (!Files.isDirectory(dir)) {
            dir = dir.resolveSibling("en");
        }
        List<Object> plans = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                    plans.add(Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
                }
            }
        }
        plans.addAll(uploadedPlans(ex, m.group(1)));
        send(ex, 200, "application/json; charset=utf-8", Json.write(plans));
    }

    /**
     * A plan upload: POST, form field json = {title, description, points: [[server_id...] per day]}.
     * A valid plan is stored for its guide and language and listed by planList from then on; the
     * answer is {"id": its number}. An invalid one gets 400 and the reason.
     */
    @SuppressWarnings("unchecked")
    static void savePlan(HttpExchange ex, Map<String, String> q) throws IOException {
        java.util.regex.Matcher m = PLAN_PATH.matcher(ex.getRequestURI().getPath());
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain; charset=utf-8", "POST only");
            return;
        }
        if (!m.matches() || !APP_ID.equals(m.group(2))) {
            send(ex, 404, "text/plain; charset=utf-8", "unknown guide");
            return;
        }
        Object plan;
        try {
            plan = Json.parse(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getOrDefault("json", ""));
        } catch (RuntimeException e) {
            plan = null;
        }
        String error = planError(plan);
        if (error != null) {
            send(ex, 400, "text/plain; charset=utf-8", error);
            return;
        }
        Map<String, Object> stored = new LinkedHashMap<>();
        for (String key : new String[]{"title", "description", "points"}) {
            stored.put(key, ((Map<String, Object>) plan).get(key));
        }
        List<Object> uploaded = uploadedPlans(ex, m.group(1));
        uploaded.add(stored);
        send(ex, 200, "application/json; charset=utf-8", Json.write(Map.of("id", uploaded.size())));
    }

    /** The plans uploaded in language lang, kept in memory by the running server (its context). */
    @SuppressWarnings("unchecked")
    static List<Object> uploadedPlans(HttpExchange ex, String lang) {
        return (List<Object>) ex.getHttpContext().getAttributes()
                .computeIfAbsent("plans/" + APP_ID + "/" + lang, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }

    /** Why a posted plan can't be stored, or null: title and description set, every day holds points. */
    static String planError(Object plan) {
        if (!(plan instanceof Map)) {
            return "json: no plan object";
        }
        Map<?, ?> p = (Map<?, ?>) plan;
        for (String key : new String[]{"title", "description"}) {
            if (!(p.get(key) instanceof String) || ((String) p.get(key)).trim().isEmpty()) {
                return key + " is required";
            }
        }
        if (!(p.get("points") instanceof List) || ((List<?>) p.get("points")).isEmpty()) {
            return "points: no days";
        }
        for (Object day : (List<?>) p.get("points")) {
            if (!(day instanceof List) || ((List<?>) day).isEmpty()) {
                return "points: a day without points";
            }
            for (Object id : (List<?>) day) {
                if (id == null || !String.valueOf(id).matches("-?\\d+")) {
                    return "points: bad point id " + id;
                }
            }
        }
        return null;
    }

    // ---- issue 12: offers ----

    /** The offer keys the app reads; audience, valid_from and valid_until stay on the server. */
    static final String[] OFFER_KEYS = {"text", "server_id", "pic_url", "pic_url_crop", "phone", "name", "latitude",
            "longitude", "map_id", "icon_url", "code", "site", "coupon_id", "type"};

    /**
     * The offers of guide A (data/api.example/invitation/A.json) for the visitor, as a JSON array:
     * userStatus tourist or resident leaves out the offers whose audience is the other one (all, or
     * no userStatus, keeps every audience); an offer with valid_from/valid_until is kept when that
     * period overlaps the trip startDate..endDate, or, without trip dates, when it includes today.
     */
    @SuppressWarnings("unchecked")
    static void offers(HttpExchange ex, Map<String, String> q) throws IOException {
        Path file = DATA.resolve("api.example/invitation/" + q.get("appId") + ".json");
        if (!String.valueOf(q.get("appId")).matches("\\w+") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "unknown appId");
            return;
        }
        String status = q.getOrDefault("userStatus", "all");
        java.time.LocalDate from;
        java.time.LocalDate to;
        try {
            from = java.time.LocalDate.parse(q.getOrDefault("startDate", java.time.LocalDate.now().toString()));
            to = java.time.LocalDate.parse(q.getOrDefault("endDate", from.toString()));
        } catch (java.time.format.DateTimeParseException e) {
            send(ex, 400, "text/plain; charset=utf-8", "bad date: " + e.getParsedString());
            return;
        }
        if (!status.matches("all|tourist|resident") || to.isBefore(from)) {
            send(ex, 400, "text/plain; charset=utf-8", "bad userStatus or dates");
            return;
        }
        List<Object> offers = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))) {
            Map<String, Object> offer = (Map<String, Object>) o;
            Object audience = offer.getOrDefault("audience", "all");
            if (!status.equals("all") && !audience.equals("all") && !audience.equals(status)
                    || offer.containsKey("valid_from") && to.isBefore(java.time.LocalDate.parse((String) offer.get("valid_from")))
                    || offer.containsKey("valid_until") && from.isAfter(java.time.LocalDate.parse((String) offer.get("valid_until")))) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String key : OFFER_KEYS) {
                if (offer.containsKey(key)) {
                    row.put(key, offer.get(key));
                }
            }
            offers.add(row);
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(offers));
    }

    // ---- issue 9: point info, pictures ----

    /** data/api.guides.example/points/A/, one SERVER_ID.json a point. */
    static Path points(String appId) {
        return String.valueOf(appId).matches("\\w+") ? DATA.resolve("api.guides.example/points/" + appId) : null;
    }

    static void pointInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        Path dir = points(q.get("appId"));
        Path file = dir == null ? null : inside(dir, q.getOrDefault("id", "") + ".json");
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "unknown point");
            return;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", q.get("id"));
        info.putAll(jsonObject(file));
        send(ex, 200, "application/json; charset=utf-8", Json.write(info));
    }

    @SuppressWarnings("unchecked")
    static void pictures(HttpExchange ex, Map<String, String> q) throws IOException {
        Path dir = points(q.get("appId"));
        if (dir == null || !Files.isDirectory(dir)) {
            send(ex, 404, "text/plain; charset=utf-8", "unknown appId");
            return;
        }
        List<Object> gallery = new ArrayList<>();
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                String serverId = file.getFileName().toString().replace(".json", "");
                for (Object o : (List<Object>) jsonObject(file).getOrDefault("gallery", List.of())) {
                    Map<String, Object> picture = new LinkedHashMap<>((Map<String, Object>) o);
                    picture.put("server_id", serverId);
                    gallery.add(picture);
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("gallery", gallery);
        send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }

    // ---- issue 8: the geocoders (Bing, Yandex), the contact form ----

    /**
     * The addresses of data/geocoder/addresses.json that match text: each word of the query begins
     * a word of the address (street, house, locality, district, postal code, country), a number is one
 * of its numbers (house or postal code) as a whole. Fewest street
     * and house words left unmatched first ("linden street" puts the street before its houses), then
     * nearest to near (lat, lon; may be null). Each result has street, house, lat, lon, text (the
     * street and house), unmatched and the city's fields.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> geocode(String text, double[] near) throws IOException {
        Map<String, Object> city = jsonObject(DATA.resolve("geocoder/addresses.json"));
        List<String> query = words(text);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : (List<Object>) city.get("addresses")) {
            Map<String, Object> a = new LinkedHashMap<>(city);
            a.remove("addresses");
            a.putAll((Map<String, Object>) o);
            String place = (a.get("street") + " " + a.get("house")).trim();
            List<String> own = words(place);
            List<String> all = words(place + " " + a.get("locality") + " " + a.get("adminDistrict") + " "
                    + a.get("postalCode") + " " + a.get("countryRegion"));
            boolean matches = !query.isEmpty();
            for (String q : query) {
                matches &= all.stream().anyMatch(w -> q.matches("\\d+") ? w.equals(q) : w.startsWith(q));
            }
            if (matches) {
                a.put("text", place);
                a.put("unmatched", own.stream().filter(w -> query.stream().noneMatch(w::startsWith)).count());
                found.add(a);
            }
        }
        found.sort(java.util.Comparator.comparingLong((Map<String, Object> a) -> (Long) a.get("unmatched"))
                .thenComparingDouble(a -> near == null ? 0 : Math.hypot(number(a, "lat") - near[0],
                        (number(a, "lon") - near[1]) * Math.cos(Math.toRadians(near[0])))));
        return found;
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    static double round(double degrees) {
        return Math.round(degrees * 1e5) / 1e5;
    }

    static double number(Map<String, Object> map, String key) {
        return ((BigDecimal) map.get(key)).doubleValue();
    }

    /** "a,b" as two numbers, or null. */
    static double[] pair(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Bing Maps Locations by query: query (or q), key (required, any value: without one the
     * service answers 401), userLocation=lat,lon (ranks nearer results first), maxResults 1..20
     * (default 5), culture (the stand-in's names have one language). The answer's shape is Bing's:
     * resourceSets[0].resources[] with name, point.coordinates [lat, lon], address.formattedAddress.
     */
    static void bing(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("authenticationResultCode", q.getOrDefault("key", "").isEmpty() ? "InvalidCredentials" : "ValidCredentials");
        answer.put("brandLogoUri", "http://dev.virtualearth.net/Branding/logo_powered_by.png");
        answer.put("copyright", "Copyright (c) stand-in address list of Aldenburg");
        String text = q.getOrDefault("query", q.getOrDefault("q", ""));
        int max;
        try {
            max = Integer.parseInt(q.getOrDefault("maxResults", "5"));
        } catch (NumberFormatException e) {
            max = 0;
        }
        if (q.getOrDefault("key", "").isEmpty()) {
            answer.put("errorDetails", List.of("Access was denied. You may have entered your credentials incorrectly, or you might not have access to the requested resource or operation."));
            bingStatus(ex, answer, 401, "Unauthorized");
            return;
        }
        if (words(text).isEmpty() || max < 1 || max > 20) {
            answer.put("errorDetails", List.of("One or more parameters are not valid.",
                    words(text).isEmpty() ? "query: This parameter is missing or invalid." : "maxResults: This parameter is missing or invalid."));
            bingStatus(ex, answer, 400, "Bad Request");
            return;
        }
        List<Object> resources = new ArrayList<>();
        List<Map<String, Object>> found = geocode(text, pair(q.getOrDefault("userLocation", "")));
        for (Map<String, Object> a : found.subList(0, Math.min(max, found.size()))) {
            double lat = number(a, "lat");
            double lon = number(a, "lon");
            String formatted = a.get("text") + ", " + a.get("postalCode") + " " + a.get("locality");
            Map<String, Object> address = new LinkedHashMap<>();
            address.put("addressLine", a.get("text"));
            address.put("adminDistrict", a.get("adminDistrict"));
            address.put("countryRegion", a.get("countryRegion"));
            address.put("formattedAddress", formatted);
            address.put("locality", a.get("locality"));
            address.put("postalCode", a.get("postalCode"));
            boolean house = !"".equals(a.get("house"));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("__type", "Location:http://schemas.microsoft.com/search/local/ws/rest/v1");
            r.put("bbox", List.of(round(lat - 0.0009), round(lon - 0.0014), round(lat + 0.0009), round(lon + 0.0014)));
            r.put("name", formatted);
            r.put("point", Map.of("type", "Point", "coordinates", List.of(lat, lon)));
            r.put("address", address);
            r.put("confidence", (Long) a.get("unmatched") == 0 ? "High" : "Medium");
            r.put("entityType", house ? "Address" : "RoadBlock");
            r.put("geocodePoints", List.of(Map.of("type", "Point", "coordinates", List.of(lat, lon),
                    "calculationMethod", house ? "Rooftop" : "Interpolation", "usageTypes", List.of("Display"))));
            r.put("matchCodes", List.of("Good"));
            resources.add(r);
        }
        answer.put("resourceSets", List.of(Map.of("estimatedTotal", resources.size(), "resources", resources)));
        bingStatus(ex, answer, 200, "OK");
    }

    static void bingStatus(HttpExchange ex, Map<String, Object> answer, int code, String description) throws IOException {
        answer.putIfAbsent("resourceSets", List.of());
        answer.put("statusCode", code);
        answer.put("statusDescription", description);
        answer.put("traceId", java.util.UUID.randomUUID().toString().replace("-", ""));
        send(ex, code, "application/json; charset=utf-8", Json.write(answer));
    }

    /**
     * Yandex geocoder 1.x by address: geocode, format=json (the only format served here),
     * ll=lon,lat (ranks nearer results first; spn is taken as given), results (default 10), lang
     * (the names have one language). The answer's shape is Yandex's:
     * response.GeoObjectCollection.featureMember[].GeoObject with Point.pos "lon lat", name,
     * description and metaDataProperty.GeocoderMetaData (kind, text, Address).
     */
    static void yandex(HttpExchange ex, Map<String, String> q) throws IOException {
        String text = q.getOrDefault("geocode", "");
        int max;
        try {
            max = Integer.parseInt(q.getOrDefault("results", "10"));
        } catch (NumberFormatException e) {
            max = -1;
        }
        if (words(text).isEmpty() || max < 0 || !"json".equals(q.get("format"))) {
            String message = words(text).isEmpty() ? "Missing geocode parameter" : max < 0 ? "Invalid results parameter" : "Only format=json is served";
            send(ex, 400, "application/json; charset=utf-8", Json.write(Map.of("statusCode", 400, "error", "Bad Request", "message", message)));
            return;
        }
        double[] ll = pair(q.getOrDefault("ll", ""));
        List<Map<String, Object>> found = geocode(text, ll == null ? null : new double[]{ll[1], ll[0]});
        List<Object> members = new ArrayList<>();
        for (Map<String, Object> a : found.subList(0, Math.min(max, found.size()))) {
            double lat = number(a, "lat");
            double lon = number(a, "lon");
            boolean house = !"".equals(a.get("house"));
            String name = a.get("street") + (house ? ", " + a.get("house") : "");
            String full = a.get("countryRegion") + ", " + a.get("locality") + ", " + name;
            List<Object> components = new ArrayList<>(List.of(Map.of("kind", "country", "name", a.get("countryRegion")),
                    Map.of("kind", "province", "name", a.get("adminDistrict")), Map.of("kind", "locality", "name", a.get("locality")),
                    Map.of("kind", "street", "name", a.get("street"))));
            if (house) {
                components.add(Map.of("kind", "house", "name", a.get("house")));
            }
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("kind", house ? "house" : "street");
            meta.put("text", full);
            meta.put("precision", (Long) a.get("unmatched") == 0 ? "exact" : house ? "number" : "street");
            meta.put("Address", Map.of("postal_code", a.get("postalCode"), "formatted", full, "Components", components));
            Map<String, Object> geo = new LinkedHashMap<>();
            geo.put("metaDataProperty", Map.of("GeocoderMetaData", meta));
            geo.put("name", name);
            geo.put("description", a.get("locality") + ", " + a.get("countryRegion"));
            geo.put("boundedBy", Map.of("Envelope", Map.of("lowerCorner", round(lon - 0.0014) + " " + round(lat - 0.0009),
                    "upperCorner", round(lon + 0.0014) + " " + round(lat + 0.0009))));
            geo.put("Point", Map.of("pos", lon + " " + lat));
            members.add(Map.of("GeoObject", geo));
        }
        Map<String, Object> collection = new LinkedHashMap<>();
        collection.put("metaDataProperty", Map.of("GeocoderResponseMetaData",
                Map.of("request", text, "results", String.valueOf(max), "found", String.valueOf(found.size()))));
        collection.put("featureMember", members);
        send(ex, 200, "application/json; charset=utf-8", Json.write(Map.of("response", Map.of("GeoObjectCollection", collection))));
    }

    /**
     * The "add your company" form: POST, form-encoded name, email, app_id, lang. 200 {"status":"ok"}
     * when the name is given, the e-mail is name@domain.tld, app_id is this guide's and lang a
     * language code; otherwise 400 {"status":"error","fields":[the fields at fault]}.
     */
    static void contactSender(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "application/json; charset=utf-8", Json.write(Map.of("status", "error", "message", "POST only")));
            return;
        }
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        List<String> wrong = new ArrayList<>();
        if (form.getOrDefault("name", "").trim().isEmpty()) {
            wrong.add("name");
        }
        if (!form.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+")) {
            wrong.add("email");
        }
        if (!APP_ID.equals(form.get("app_id"))) {
            wrong.add("app_id");
        }
        if (!form.getOrDefault("lang", "").matches("[a-z]{2,3}")) {
            wrong.add("lang");
        }
        if (wrong.isEmpty()) {
            send(ex, 200, "application/json; charset=utf-8", Json.write(Map.of("status", "ok", "name", form.get("name"), "email", form.get("email"))));
        } else {
            send(ex, 400, "application/json; charset=utf-8", Json.write(Map.of("status", "error", "fields", wrong)));
        }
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
