// The stub backend: a stand-in for the app's backend, written for tests and local runs. It serves the
// /api/v3/... requests app.network.ApiClient sends (GET parameters arrive as headers, POST/PUT
// parameters as a JSON or form body), answering from seed.json and from what earlier requests
// recorded, in the JSON shapes the app's parsers read. /media/... is served by Media.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubBackend {
    /** Lists of records kept in state(), each record carrying the user_id of the session that sent it. */
    private static final String[] RECORDS = {"sign_ups", "district_views", "opt_outs", "contests_started", "promo_views",
            "beacon_detections", "beacon_visits", "geofence_triggers", "contact_messages", "tours_started",
            "tours_finished", "tour_feedback"};
    /** consolidated_categories "type" codes as app.model.Category.CategoryType.fromCode reads them (the district menu codes). */
    private static final Map<String, Integer> CATEGORY_TYPES = Map.of("merchants", 705, "events", 702, "attractions", 704,
            "contests", 707, "tours", 708);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private interface Handler {
        JSONObject handle(Req r) throws JSONException;
    }

    /** One API request: its path match, its parameters (body first, then headers) and its session's user. */
    private static final class Req {
        final HttpExchange ex;
        final Matcher path;
        final JSONObject body;
        JSONObject user;

        Req(HttpExchange ex, Matcher path, JSONObject body) {
            this.ex = ex;
            this.path = path;
            this.body = body;
        }

        String str(String name) {
            Object value = body.opt(name);
            if (value != null && value != JSONObject.NULL)
                return value.toString().trim();
            String header = ex.getRequestHeaders().getFirst(name);
            return header == null ? "" : header.trim();
        }

        int num(String name, int fallback) {
            try {
                return (int) Double.parseDouble(str(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        double dbl(String name) {
            return parse(str(name));
        }

        int id() {
            return Integer.parseInt(path.group(path.groupCount()));
        }

        int uid() {
            return user.optInt("user_id");
        }
    }

    private final HttpServer server;
    private final ExecutorService workers;
    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();
    private final JSONObject data;
    private final JSONObject state = new JSONObject();

    private StubBackend(int port) throws IOException, JSONException {
        try (InputStream in = StubBackend.class.getResourceAsStream("seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String record : RECORDS)
            state.put(record, new JSONArray());
        state.put("likes", new JSONObject()).put("user_settings", new JSONObject()).put("sessions", new JSONObject());

        route("POST login", this::login);
        route("DELETE login", this::logout);
        route("POST user", this::signUp);
        route("PUT user/{id}", this::userSettings);
        route("GET district", this::districts);
        route("GET district/learnmore", this::learnMore);
        route("GET district/locateme", this::locateMe);
        route("GET district/parking", this::parking);
        route("GET district/{id}", this::district);
        route("PUT district/{id}", this::updateDistrict);
        route("GET events", this::events);
        route("GET beacon", this::beacons);
        route("POST beacon", this::beaconDetected);
        route("PUT beacon/{id}", this::beaconVisit);
        route("POST contact", this::contact);
        route("POST geofence_trigger", this::geofenceTrigger);
        route("GET category", this::categories);
        route("GET subcategory", this::subcategories);
        route("GET property", this::properties);
        route("GET property/{id}", this::property);
        route("PUT property/{id}", this::updateProperty);
        route("GET promo", this::promos);
        route("PUT promo/{id}", this::updatePromo);
        route("GET attraction", this::attractions);
        route("GET attraction/{id}", this::attraction);
        route("GET tour", this::tours);
        route("GET tour/{id}", this::tour);
        route("GET stop/{id}", this::stop);
        route("POST (start_tour|finish_tour|tour_feedback)/{id}", this::tourAction);
        route("GET contest", this::contests);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(workers);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static StubBackend start(int port) {
        try {
            return new StubBackend(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The stub backend did not start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    /** The live seed data the answers are computed from, for a test that adds to it (e.g. a long list) before the app asks. */
    public JSONObject data() {
        return data;
    }

    /** A copy of everything recorded so far: the RECORDS lists, likes ("property:101" -> user ids), user_settings, sessions. */
    public synchronized JSONObject state() {
        try {
            return new JSONObject(state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test helper: adds an item (a tour, say) to a collection of the seed data the answers are computed from. */
    public synchronized void add(String collection, JSONObject item) {
        data.optJSONArray(collection).put(item);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void route(String spec, Handler handler) {
        String[] parts = spec.split(" ");
        routes.put(Pattern.compile(parts[0] + " /api/v3/" + parts[1].replace("{id}", "(-?\\d+)")), handler);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            if (path.startsWith("/media/")) {
                Media.send(ex, path);
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
            byte[] body = ex.getRequestBody().readAllBytes();
            int code = 200;
            String text;
            try {
                JSONObject out;
                synchronized (this) {
                    out = answer(ex, path, body);
                }
                if (out == null) {
                    code = 404;
                    out = error("Unknown request " + ex.getRequestMethod() + " " + path);
                }
                text = absolute(out, base).toString();
            } catch (JSONException | RuntimeException e) {
                code = 500;
                text = "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(HttpExchange ex, String path, byte[] body) throws JSONException {
        String key = ex.getRequestMethod() + " " + path;
        for (Map.Entry<Pattern, Handler> route : routes.entrySet()) {
            Matcher m = route.getKey().matcher(key);
            if (!m.matches())
                continue;
            Req r = new Req(ex, m, params(ex, body));
            if (!key.equals("POST /api/v3/login") && !key.equals("POST /api/v3/user")) {
                String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
                int uid = state.getJSONObject("sessions").optInt(token == null ? "" : token, -1);
                if (uid < 0)
                    return obj("status", "not_authenticated", "message", "Your session has expired. Please log in again.");
                r.user = byId("users", "user_id", uid);
            }
            return route.getValue().handle(r);
        }
        return null;
    }

    /** The request body as a JSON object: ApiClient sends JSON (contentType 3 and 4) or a form (contentType 2). */
    private static JSONObject params(HttpExchange ex, byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{"))
            return new JSONObject(text);
        JSONObject form = new JSONObject();
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("x-www-form-urlencoded"))
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return form;
    }

    /** Copies the answer, turning every "/media/..." string into a URL on the host the request was sent to. */
    private static Object absolute(Object value, String base) throws JSONException {
        if (value instanceof JSONObject o) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, absolute(o.get(key), base));
            }
            return copy;
        }
        if (value instanceof JSONArray a) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < a.length(); i++)
                copy.put(absolute(a.get(i), base));
            return copy;
        }
        return value instanceof String s && s.startsWith("/media/") ? base + s : value;
    }

    // ---------------------------------------------------------------- users and sessions

    private JSONObject login(Req r) throws JSONException {
        String email = r.str("username");
        if (email.isEmpty())
            return error("Please enter your email address.");
        JSONObject user = userByEmail(email);
        if (user == null)
            return error("No account found for " + email + ".");
        return session(user, r, "Welcome back, " + user.optString("user_name") + "!");
    }

    private JSONObject signUp(Req r) throws JSONException {
        String email = r.str("email").toLowerCase(), name = r.str("fullname");
        if (name.isEmpty() || !email.contains("@"))
            return error("Please enter your name and a valid email address.");
        if (userByEmail(email) != null)
            return error("This email address is already registered.");
        int id = 0;
        for (JSONObject u : list(data, "users"))
            id = Math.max(id, u.optInt("user_id"));
        JSONObject near = nearest(r.dbl("latitude"), r.dbl("longitude"));
        String now = LocalDateTime.now().format(TIME);
        JSONObject user = obj("user_id", ++id, "user_name", name, "email", email, "is_recurring", "no",
                "district_id", (near != null ? near : list(data, "districts").get(0)).getInt("district_id"),
                "created_at", now, "updated_at", now);
        data.getJSONArray("users").put(user);
        record("sign_ups", id, "email", email, "user_name", name);
        return session(user, r, "Welcome, " + name + "!");
    }

    /** Opens a session; district_id is the district the user stands in, else the user's own. */
    private JSONObject session(JSONObject user, Req r, String message) throws JSONException {
        String token = UUID.randomUUID().toString();
        int uid = user.getInt("user_id");
        state.getJSONObject("sessions").put(token, uid);
        JSONObject near = nearest(r.dbl("latitude"), r.dbl("longitude"));
        boolean inside = near != null && miles(r.dbl("latitude"), r.dbl("longitude"), near.getJSONObject("location_details"))
                <= parse(near.getJSONObject("location_details").optString("radius"));
        JSONObject details = copy(new JSONObject(), user, "user_name", "email", "is_recurring", "created_at", "updated_at")
                .put("user_id", String.valueOf(uid)).put("deleted_at", JSONObject.NULL);
        return ok(message).put("user_id", String.valueOf(uid)).put("token_session", token)
                .put("district_id", inside ? near.getInt("district_id") : user.optInt("district_id")).put("user_details", details);
    }

    private JSONObject logout(Req r) throws JSONException {
        state.getJSONObject("sessions").remove(r.ex.getRequestHeaders().getFirst("X-Auth-Token"));
        return ok("You have been logged out.");
    }

    /** update_pushsettings / update_geofence_settings: stores a non-empty value and answers the stored one. */
    private JSONObject userSettings(Req r) throws JSONException {
        if (r.id() != r.uid())
            return error("You can only change your own settings.");
        String field = switch (r.str("action")) {
            case "update_pushsettings" -> "push_status";
            case "update_geofence_settings" -> "geofence_alert_status";
            default -> null;
        };
        if (field == null)
            return error("Unknown action.");
        JSONObject all = state.getJSONObject("user_settings");
        if (!all.has(String.valueOf(r.uid())))
            all.put(String.valueOf(r.uid()), copy(new JSONObject(), r.user, "push_status", "geofence_alert_status"));
        JSONObject settings = all.getJSONObject(String.valueOf(r.uid()));
        for (String key : new String[] {field, "device_id", "device_token"})
            if (!r.str(key).isEmpty())
                settings.put(key, r.str(key));
        return ok("Your settings have been saved.").put(field, settings.optString(field));
    }

    private JSONObject contact(Req r) throws JSONException {
        if (r.str("message").isEmpty())
            return error("Please enter a message.");
        record("contact_messages", r.uid(), "message", r.str("message"));
        return ok("Thank you! Your message has been sent.");
    }

    private JSONObject geofenceTrigger(Req r) throws JSONException {
        record("geofence_triggers", r.uid(), "geofence_id", r.str("geofence_id"), "latitude", r.str("latitude"),
                "longitude", r.str("longitude"));
        return ok("Geofence trigger recorded.");
    }

    // ---------------------------------------------------------------- districts and contests

    private JSONObject districts(Req r) throws JSONException {
        double lat = r.dbl("latitude"), lng = r.dbl("longitude"), radius = r.dbl("radius");
        String text = r.str("filter").equals("search") ? r.str("search-text").toLowerCase() : "", type = r.str("search-type");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject d : list(data, "districts")) {
            int id = d.getInt("district_id");
            List<JSONObject> tours = children("tours", "district_id", id), contests = children("contests", "parent_district_id", id);
            StringBuilder words = new StringBuilder(d.optString("district_name") + " " + d.optString("district_description") + " " + d.optString("state"));
            for (JSONObject t : tours)
                words.append(' ').append(t.optString("name"));
            for (JSONObject c : contests)
                words.append(' ').append(c.optString("district_name"));
            if (!words.toString().toLowerCase().contains(text) || type.equals("tour") && tours.isEmpty()
                    || type.equals("contest") && contests.isEmpty() || radius > 0 && miles(lat, lng, d.getJSONObject("location_details")) > radius)
                continue;
            found.add(d);
        }
        if (!Double.isNaN(lat) && !Double.isNaN(lng))
            found.sort(Comparator.comparingDouble(d -> miles(lat, lng, d.optJSONObject("location_details"))));
        JSONArray page = new JSONArray();
        for (JSONObject d : page(found, r))
            page.put(areaJson(d));
        return ok(found.size() + " districts found.").put("districts", obj("total_count", found.size(), "data", page));
    }

    private JSONObject district(Req r) throws JSONException {
        JSONObject d = area(r.id());
        if (d == null)
            return error("District not found.");
        int id = d.getInt("district_id");
        List<JSONObject> props = propsOf(d), events = list(d, "events"), tours = children("tours", "district_id", id),
                contests = children("contests", "parent_district_id", id);
        int recent = 0;
        for (JSONObject e : events)
            if (e.optInt("end_day") >= 0)
                recent++;
        JSONArray kinds = new JSONArray();
        for (JSONObject c : list(data, "categories"))
            for (JSONObject p : props)
                if (p.optInt("category_id") == c.optInt("category_id")) {
                    kinds.put(obj("name", c.optString("category_name"), "type", categoryType("merchants")));
                    break;
                }
        int[] sizes = {events.size(), list(d, "attractions").size(), contests.size(), tours.size()};
        String[] names = {"Events", "Attractions", "Contests", "Tours"};
        for (int i = 0; i < sizes.length; i++)
            if (sizes[i] > 0)
                kinds.put(obj("name", names[i], "type", categoryType(names[i].toLowerCase())));
        JSONObject details = copy(areaJson(d), d, "details_url", "district_images", "external_event_url")
                .put("experience_count", tours.size() + contests.size()).put("event_count", events.size())
                .put("offers_count", promosOf(props).size()).put("attraction_count", list(d, "attractions").size())
                .put("business_count", props.size()).put("parking_count", list(d, "parking").size())
                .put("tour_count", tours.size()).put("recent_event_count", recent).put("contest_district_count", contests.size())
                .put("show_learn_more", !d.optString("learn_more").isEmpty()).put("consolidated_categories", kinds);
        return ok("District details.").put("details", details);
    }

    /** update-type view, action opt_out, or action contest_district_started (answers the contest's merchants). */
    private JSONObject updateDistrict(Req r) throws JSONException {
        JSONObject d = area(r.id());
        if (d == null)
            return error("District not found.");
        int id = d.getInt("district_id");
        if (r.str("update-type").equals("view")) {
            record("district_views", r.uid(), "district_id", id);
            return ok("Visit recorded.");
        }
        switch (r.str("action")) {
            case "opt_out":
                record("opt_outs", r.uid(), "district_id", id);
                return ok("You will no longer get notifications from " + d.optString("district_name") + ".");
            case "contest_district_started":
                if (!d.has("parent_district_id"))
                    return error("This district has no contest.");
                record("contests_started", r.uid(), "district_id", id);
                JSONArray merchants = new JSONArray();
                for (JSONObject p : propsOf(d))
                    merchants.put(propertyJson(p, r).put("stop_number", String.valueOf(merchants.length() + 1)));
                return ok("Contest started. Good luck!").put("property_list", merchants);
            default:
                return error("Unknown update.");
        }
    }

    private JSONObject learnMore(Req r) throws JSONException {
        JSONObject d = area(r.num("district-id", -1));
        return d == null ? error("District not found.") : ok(d.optString("learn_more"));
    }

    private JSONObject contests(Req r) throws JSONException {
        int districtId = r.num("district-id", -1);
        List<JSONObject> found = districtId > 0 ? children("contests", "parent_district_id", districtId) : list(data, "contests");
        JSONArray page = new JSONArray();
        for (JSONObject c : page(found, r))
            page.put(areaJson(c));
        return ok(found.size() + " contests found.").put("districts", page).put("total_count", found.size());
    }

    private JSONObject events(Req r) throws JSONException {
        JSONObject d = area(r.num("district-id", -1));
        if (d == null)
            return error("District not found.");
        List<JSONObject> events = list(d, "events");
        if (r.str("recent-events").equals("true"))
            events.removeIf(e -> e.optInt("end_day") < 0);
        JSONArray page = new JSONArray();
        for (JSONObject e : page(events, r))
            page.put(promoJson(e, null, r));
        return ok(events.size() + " events found.").put("events", obj("total_count", events.size(), "data", page));
    }

    /** Where the user is: inside the district or not, and what the district has nearby. */
    private JSONObject locateMe(Req r) throws JSONException {
        double lat = r.dbl("latitude"), lng = r.dbl("longitude");
        JSONObject d = area(r.num("district-id", -1));
        d = d == null ? nearest(lat, lng) : home(d);
        if (d == null)
            return error("District not found.");
        JSONObject location = d.getJSONObject("location_details");
        boolean inside = miles(lat, lng, location) <= parse(location.optString("radius"));
        JSONArray tours = new JSONArray(), categories = new JSONArray();
        for (JSONObject t : children("tours", "district_id", d.getInt("district_id")))
            tours.put(copy(obj("tour_id", t.getInt("tour_id"), "name", t.optString("name")), t.getJSONObject("starting_point"),
                    "latitude", "longitude"));
        for (JSONObject c : list(data, "categories")) {
            JSONArray props = new JSONArray();
            for (JSONObject p : propsOf(d))
                if (p.optInt("category_id") == c.optInt("category_id"))
                    props.put(copy(obj("name", p.optString("property_name"), "is_participating", p.optBoolean("participating"),
                            "offer_count", list(p, "promos").size()), p, "property_id", "latitude", "longitude"));
            if (props.length() > 0)
                categories.put(obj("category_id", c.getInt("category_id"), "name", c.optString("category_name"), "properties", props));
        }
        return ok(inside ? "You are in " + d.optString("district_name") + "." : "You are outside " + d.optString("district_name") + ".")
                .put("inside_district", inside).put("parking_list", d.optJSONArray("parking")).put("tours_list", tours)
                .put("attraction_list", d.optJSONArray("attractions")).put("category_list", categories);
    }

    private JSONObject parking(Req r) throws JSONException {
        JSONObject d = area(r.num("district-id", -1));
        return d == null ? error("District not found.") : ok("Parking places.").put("parking_list", arr(list(home(d), "parking")));
    }

    private JSONObject attractions(Req r) throws JSONException {
        JSONObject d = area(r.num("district-id", -1));
        if (d == null)
            return error("District not found.");
        List<JSONObject> found = list(home(d), "attractions");
        return ok(found.size() + " attractions found.").put("attractions_list", arr(page(found, r))).put("total_count", found.size());
    }

    private JSONObject attraction(Req r) throws JSONException {
        for (JSONObject d : list(data, "districts"))
            for (JSONObject a : list(d, "attractions"))
                if (a.getInt("attraction_id") == r.id())
                    return ok("Attraction details.").put("details", a);
        return error("Attraction not found.");
    }

    // ---------------------------------------------------------------- beacons

    /** Beacon region identifiers (proximity UUIDs), those of the nearest districts first. */
    private JSONObject beacons(Req r) throws JSONException {
        double lat = r.dbl("latitude"), lng = r.dbl("longitude");
        List<JSONObject> districts = list(data, "districts");
        if (!Double.isNaN(lat) && !Double.isNaN(lng))
            districts.sort(Comparator.comparingDouble(d -> miles(lat, lng, d.optJSONObject("location_details"))));
        Set<String> seen = new HashSet<>();
        JSONArray ids = new JSONArray();
        for (JSONObject d : districts)
            for (JSONObject b : list(d, "beacons"))
                if (seen.add(b.optString("uuid")))
                    ids.put(b.optString("uuid"));
        return ok(ids.length() + " beacon regions.").put("beacon_list", ids);
    }

    private JSONObject beaconDetected(Req r) throws JSONException {
        if (!r.str("action").equals("update_beacon_detection"))
            return error("Unknown action.");
        for (JSONObject d : list(data, "districts"))
            for (JSONObject b : list(d, "beacons"))
                if (b.optString("uuid").equalsIgnoreCase(r.str("beacon_uuid")) && b.optInt("major") == r.num("major", -1)
                        && b.optInt("minor") == r.num("minor", -1)) {
                    record("beacon_detections", r.uid(), "beacon_id", b.getInt("beacon_id"), "district_id", d.getInt("district_id"),
                            "property_id", b.optInt("property_id"), "beacon_uuid", r.str("beacon_uuid"), "major", r.num("major", -1),
                            "minor", r.num("minor", -1));
                    return ok("Beacon detection recorded.");
                }
        return error("Unknown beacon.");
    }

    private JSONObject beaconVisit(Req r) throws JSONException {
        for (JSONObject d : list(data, "districts"))
            for (JSONObject b : list(d, "beacons"))
                if (b.getInt("beacon_id") == r.id()) {
                    if (!r.str("update-type").equals("visit"))
                        return error("Unknown update.");
                    record("beacon_visits", r.uid(), "beacon_id", r.id(), "property_id", b.optInt("property_id"));
                    return ok("Visit recorded.");
                }
        return error("Beacon not found.");
    }

    // ---------------------------------------------------------------- categories, properties, promos

    /** Categories with something in the district: properties (list-type property) or offers (list-type offer). */
    private JSONObject categories(Req r) throws JSONException {
        JSONObject d = area(r.num("district-id", -1));
        if (d == null)
            return error("District not found.");
        boolean offers = r.str("list-type").equals("offer");
        List<JSONObject> found = new ArrayList<>();
        int total = 0;
        for (JSONObject c : list(data, "categories")) {
            int count = 0;
            Set<Integer> subs = new HashSet<>();
            for (JSONObject p : propsOf(d)) {
                int n = offers ? list(p, "promos").size() : 1;
                if (p.optInt("category_id") == c.getInt("category_id") && n > 0) {
                    count += n;
                    subs.add(p.optInt("subcategory_id"));
                }
            }
            if (count > 0)
                found.add(copy(obj("count", count, "sub_category_count", subs.size()), c, "category_id", "category_name", "category_image"));
            total += count;
        }
        // total_count is the "all" row's count: every property (or offer) over the categories.
        return ok(found.size() + " categories found.").put("category_list", arr(page(found, r))).put("total_count", total);
    }

    private JSONObject subcategories(Req r) throws JSONException {
        JSONObject d = area(r.num("district-id", -1)), category = byId("categories", "category_id", r.num("category-id", -1));
        if (category == null)
            return error("Category not found.");
        List<JSONObject> props = d != null ? propsOf(d) : list(data, "properties"), found = new ArrayList<>();
        int total = 0;
        for (JSONObject s : list(category, "subcategories")) {
            int count = 0;
            for (JSONObject p : props)
                if (p.optBoolean("active") && p.optInt("subcategory_id") == s.getInt("subcategory_id"))
                    count++;
            if (count > 0)
                found.add(copy(obj("count", count), s, "subcategory_id", "subcategory_name", "subcategory_image"));
            total += count;
        }
        return ok(found.size() + " subcategories found.").put("subcategory_list", arr(page(found, r))).put("total_count", total);
    }

    /** A district's (or contest's) merchants: filter all or category (category-id, sub-category-id), consolidated-category-id; participating (featured) first. */
    private JSONObject properties(Req r) throws JSONException {
        JSONObject d = area(r.num("district-id", -1));
        if (d == null)
            return error("District not found.");
        boolean byCategory = r.str("filter").equals("category");
        int category = r.num("category-id", -1), sub = r.num("sub-category-id", -1);
        String merged = r.str("consolidated-category-id");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : propsOf(d))
            if (!(byCategory && category > 0 && p.optInt("category_id") != category || byCategory && sub > 0 && p.optInt("subcategory_id") != sub
                    || !merged.isEmpty() && !categoryName(p).equalsIgnoreCase(merged)))
                found.add(p);
        found.sort(Comparator.comparing(p -> !p.optBoolean("participating")));
        JSONArray page = new JSONArray();
        for (JSONObject p : page(found, r))
            page.put(propertyJson(p, r));
        JSONObject out = ok(found.size() + " businesses found.").put("property_list", page).put("total_count", found.size())
                .put("total_promo_count", promosOf(found).size())
                .put("district_details", areaJson(d).put("district_details_url", d.optString("details_url")));
        return out.put("ads", adJson(d));
    }

    private JSONObject property(Req r) throws JSONException {
        JSONObject p = byId("properties", "property_id", r.id());
        if (p == null || !p.optBoolean("active"))
            return error("This business is not available.");
        return ok("Business details.").put("property_details", propertyJson(p, r)).put("ads", adJson(area(p.optInt("district_id"))));
    }

    /** update-type like (toggles this user's like) or opt_out. */
    private JSONObject updateProperty(Req r) throws JSONException {
        JSONObject p = byId("properties", "property_id", r.id());
        if (p == null)
            return error("Business not found.");
        switch (r.str("update-type")) {
            case "like":
                boolean liked = toggleLike("property", p, r.uid());
                return ok(liked ? "You like " + p.optString("property_name") + "." : "Like removed.")
                        .put("like_status", liked ? 1 : 0).put("total_likes", likes("property", p));
            case "opt_out":
                record("opt_outs", r.uid(), "property_id", r.id());
                return ok("You will no longer get offers from " + p.optString("property_name") + ".");
            default:
                return error("Unknown update.");
        }
    }

    /** Offers of a district's merchants, optionally of one category. */
    private JSONObject promos(Req r) throws JSONException {
        JSONObject d = area(r.num("district-id", -1));
        if (d == null)
            return error("District not found.");
        int category = r.num("category-id", -1);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : propsOf(d))
            if (category <= 0 || p.optInt("category_id") == category)
                for (JSONObject promo : list(p, "promos"))
                    found.add(promoJson(promo, p, r));
        return ok(found.size() + " offers found.").put("promos", arr(page(found, r))).put("total_count", found.size());
    }

    /** update-type like (toggles this user's like) or view (counted), for offers and events. */
    private JSONObject updatePromo(Req r) throws JSONException {
        JSONObject promo = null;
        for (JSONObject p : list(data, "properties"))
            for (JSONObject candidate : list(p, "promos"))
                if (candidate.getInt("promo_id") == r.id())
                    promo = candidate;
        for (JSONObject d : list(data, "districts"))
            for (JSONObject candidate : list(d, "events"))
                if (candidate.getInt("promo_id") == r.id())
                    promo = candidate;
        if (promo == null)
            return error("Offer not found.");
        switch (r.str("update-type")) {
            case "like":
                boolean liked = toggleLike("promo", promo, r.uid());
                return ok(liked ? "Offer liked." : "Like removed.").put("like_status", liked ? 1 : 0).put("total_likes", likes("promo", promo));
            case "view":
                record("promo_views", r.uid(), "promo_id", r.id());
                return ok("View recorded.");
            default:
                return error("Unknown update.");
        }
    }

    // ---------------------------------------------------------------- tours

    private JSONObject tours(Req r) throws JSONException {
        int districtId = r.num("district-id", -1);
        List<JSONObject> found = districtId > 0 ? children("tours", "district_id", districtId) : list(data, "tours");
        JSONArray page = new JSONArray();
        for (JSONObject t : page(found, r))
            page.put(tourJson(t, false));
        return ok(found.size() + " tours found.").put("tours_list", page).put("total_count", found.size());
    }

    private JSONObject tour(Req r) throws JSONException {
        JSONObject t = byId("tours", "tour_id", r.id());
        return t == null ? error("Tour not found.") : ok("Tour details.").put("details", tourJson(t, true));
    }

    /** A stop as the tour detail shows it; the tour's last stop also carries the completion screen. */
    private JSONObject stop(Req r) throws JSONException {
        for (JSONObject t : list(data, "tours")) {
            List<JSONObject> stops = list(t, "stops");
            for (int i = 0; i < stops.size(); i++)
                if (stops.get(i).getInt("stop_id") == r.id()) {
                    JSONObject details = stopJson(stops.get(i), "video_url");
                    if (i == stops.size() - 1)
                        details.put("completion_screen", screen(t.getJSONObject("completion_screen"), "video_url"));
                    return ok("Stop details.").put("details", details);
                }
        }
        return error("Stop not found.");
    }

    private JSONObject tourAction(Req r) throws JSONException {
        if (byId("tours", "tour_id", r.id()) == null)
            return error("Tour not found.");
        switch (r.path.group(1)) {
            case "start_tour":
                record("tours_started", r.uid(), "tour_id", r.id());
                return ok("Enjoy the tour!");
            case "finish_tour":
                record("tours_finished", r.uid(), "tour_id", r.id());
                return ok("Tour completed.");
            default:
                if (r.str("content").isEmpty())
                    return error("Please write your feedback.");
                record("tour_feedback", r.uid(), "tour_id", r.id(), "content", r.str("content"));
                return ok("Thank you for your feedback!");
        }
    }

    // ---------------------------------------------------------------- answer shapes

    /**
     * A district as the district list, contest list and property list read it; contests (seed "contests")
     * add their texts, screens and starting point.
     */
    private JSONObject areaJson(JSONObject d) throws JSONException {
        int id = d.getInt("district_id"), likes = 0;
        List<JSONObject> props = propsOf(d);
        for (JSONObject p : props)
            likes += likes("property", p);
        boolean contest = d.has("parent_district_id");
        JSONObject o = copy(new JSONObject(), d, "district_id", "district_name", "district_description", "district_logo",
                "welcome_message", "state", "location_details")
                .put("district_logo_thumb", d.optString("district_logo")).put("district_type", contest ? "contest" : "district")
                .put("total_visits", d.optInt("total_visits") + count("district_views", "district_id", id))
                .put("property_count", props.size()).put("promo_count", promosOf(props).size()).put("total_likes", likes)
                .put("event_count", list(d, "events").size());
        if (contest)
            copy(o, d, "about", "rules", "prizes", "register", "starting_point")
                    .put("contest_participants_count", d.optInt("participants") + count("contests_started", "district_id", id))
                    .put("welcome_screen", screen(d.getJSONObject("welcome_screen"), "video_url"))
                    .put("completion_screen", screen(d.getJSONObject("completion_screen"), "video_url"));
        return o;
    }

    /** A merchant with its offers, carrying the keys of the property list, property detail and contest list parsers. */
    private JSONObject propertyJson(JSONObject p, Req r) throws JSONException {
        JSONObject o = copy(new JSONObject(), p, "property_id", "property_name", "color_code", "address1", "address2", "city",
                "description", "logo", "website", "phone", "property_details_url", "claim_url", "is_tour", "audio", "additional_images");
        copy(o, p.getJSONObject("hours"), "weekday_opening_time", "weekday_closing_time", "weekend_opening_time", "weekend_closing_time");
        int likes = likes("property", p);
        JSONArray promos = new JSONArray();
        for (JSONObject promo : list(p, "promos"))
            promos.put(promoJson(promo, p, r));
        return o.put("property_type", "property").put("category", categoryName(p)).put("logo_thumb", p.optString("logo"))
                .put("video_url", p.optString("video")).put("total_likes", likes).put("total_like", likes)
                .put("like_status", liked("property", p, r.uid()) ? 1 : 0).put("is_participating", p.optBoolean("participating"))
                .put("promo_count", promos.length()).put("promos", promos)
                .put("location_details", copy(new JSONObject(), p, "latitude", "longitude"));
    }

    /** An offer (with its merchant) or an event (merchant null, with colour, type and booth catalogue). */
    private JSONObject promoJson(JSONObject promo, JSONObject p, Req r) throws JSONException {
        int id = promo.getInt("promo_id");
        JSONObject o = copy(new JSONObject(), promo, "promo_id", "promo_title", "message", "promo_image", "promo_audio", "is_recurring",
                "ad_url", "color_code", "event_type", "exhibition_catalogue")
                .put("promo_image_thumb", promo.optString("promo_image")).put("video_url", promo.optString("video"))
                .put("total_likes", likes("promo", promo)).put("like_status", liked("promo", promo, r.uid()) ? 1 : 0)
                .put("total_views", promo.optInt("views") + count("promo_views", "promo_id", id))
                .put("start_time", time(promo, "start_day", 9)).put("end_time", time(promo, "end_day", 21)).put("redeem_status", 0);
        if (p != null)
            o.put("property_id", p.getInt("property_id")).put("property_name", p.optString("property_name"))
                    .put("property_image", p.optString("logo"));
        return o;
    }

    /** The district's current ad (a contest shows its district's), or null. */
    private JSONObject adJson(JSONObject d) throws JSONException {
        for (JSONObject ad : list(home(d), "ads"))
            if (ad.optInt("start_day") <= 0 && ad.optInt("end_day") >= 0)
                return copy(new JSONObject(), ad, "promo_id", "promo_title", "ad_url", "message", "promo_image")
                        .put("start_time", time(ad, "start_day", 9)).put("end_time", time(ad, "end_day", 21));
        return null;
    }

    /** The tour list names media "video", the tour detail "video_url"; only the detail reads the completion screen. */
    private JSONObject tourJson(JSONObject t, boolean detail) throws JSONException {
        String video = detail ? "video_url" : "video";
        JSONArray stops = new JSONArray();
        for (JSONObject s : list(t, "stops"))
            stops.put(stopJson(s, video));
        JSONObject o = copy(new JSONObject(), t, "tour_id", "name", "description", "details_url", "tour_images", "starting_point")
                .put("geofence_list", t.getJSONArray("geofences")).put("tour_stops", stops)
                .put("welcome_screen", screen(t.getJSONObject("welcome_screen"), video));
        return detail ? o.put("completion_screen", screen(t.getJSONObject("completion_screen"), video)) : o;
    }

    private static JSONObject stopJson(JSONObject s, String video) throws JSONException {
        return copy(new JSONObject(), s, "stop_id", "stop_number", "stop_name", "description", "details_url", "latitude", "longitude",
                "audio", "stop_images").put(video, s.optString("video"));
    }

    private static JSONObject screen(JSONObject s, String video) throws JSONException {
        return copy(new JSONObject(), s, "image_url", "details_url", "audio").put(video, s.optString("video"));
    }

    // ---------------------------------------------------------------- data look-ups and records

    private JSONObject byId(String collection, String key, int id) {
        for (JSONObject o : list(data, collection))
            if (o.optInt(key, Integer.MIN_VALUE) == id)
                return o;
        return null;
    }

    private List<JSONObject> children(String collection, String key, int id) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : list(data, collection))
            if (o.optInt(key) == id)
                found.add(o);
        return found;
    }

    /** A district, or a contest (contests are addressed by district_id like districts). */
    private JSONObject area(int id) {
        JSONObject d = byId("districts", "district_id", id);
        return d != null ? d : byId("contests", "district_id", id);
    }

    /** The district itself, or a contest's district. */
    private JSONObject home(JSONObject d) {
        return d.has("parent_district_id") ? byId("districts", "district_id", d.optInt("parent_district_id")) : d;
    }

    /** The nearest district to a point, or null without a point. */
    private JSONObject nearest(double lat, double lng) {
        JSONObject best = null;
        for (JSONObject d : list(data, "districts"))
            if (!Double.isNaN(miles(lat, lng, d.optJSONObject("location_details")))
                    && (best == null || miles(lat, lng, d.optJSONObject("location_details")) < miles(lat, lng, best.optJSONObject("location_details"))))
                best = d;
        return best;
    }

    /** Active merchants of a district, or of a contest in its own order. */
    private List<JSONObject> propsOf(JSONObject d) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray ids = d.optJSONArray("property_ids");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                JSONObject p = byId("properties", "property_id", ids.optInt(i));
                if (p != null && p.optBoolean("active"))
                    found.add(p);
            }
        } else {
            for (JSONObject p : children("properties", "district_id", d.optInt("district_id")))
                if (p.optBoolean("active"))
                    found.add(p);
        }
        return found;
    }

    private static List<JSONObject> promosOf(List<JSONObject> props) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : props)
            found.addAll(list(p, "promos"));
        return found;
    }

    private String categoryName(JSONObject p) {
        JSONObject c = byId("categories", "category_id", p.optInt("category_id"));
        return c == null ? "" : c.optString("category_name");
    }

    private static int categoryType(String name) {
        return CATEGORY_TYPES.get(name);
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject u : list(data, "users"))
            if (u.optString("email").equalsIgnoreCase(email))
                return u;
        return null;
    }

    /** Seed likes plus the users who like it now; kind is "property" or "promo". */
    private int likes(String kind, JSONObject o) {
        return o.optInt("likes") + likers(kind, o).length();
    }

    private boolean liked(String kind, JSONObject o, int uid) {
        JSONArray users = likers(kind, o);
        for (int i = 0; i < users.length(); i++)
            if (users.optInt(i) == uid)
                return true;
        return false;
    }

    /** Likes, or takes the like back when the user already likes it; true when it is now liked. */
    private boolean toggleLike(String kind, JSONObject o, int uid) throws JSONException {
        JSONArray users = likers(kind, o);
        for (int i = 0; i < users.length(); i++)
            if (users.optInt(i) == uid) {
                users.remove(i);
                return false;
            }
        state.getJSONObject("likes").put(kind + ":" + o.optInt(kind + "_id"), users.put(uid));
        return true;
    }

    private JSONArray likers(String kind, JSONObject o) {
        JSONArray users = state.optJSONObject("likes").optJSONArray(kind + ":" + o.optInt(kind + "_id"));
        return users != null ? users : new JSONArray();
    }

    private void record(String list, int uid, Object... fields) throws JSONException {
        state.getJSONArray(list).put(obj(fields).put("user_id", uid).put("time", LocalDateTime.now().format(TIME)));
    }

    private int count(String list, String key, int value) {
        int n = 0;
        for (JSONObject o : list(state, list))
            if (o.optInt(key) == value)
                n++;
        return n;
    }

    // ---------------------------------------------------------------- small helpers

    private static JSONObject ok(String message) throws JSONException {
        return obj("status", "success", "message", message);
    }

    private static JSONObject error(String message) throws JSONException {
        return obj("status", "error", "message", message);
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** Copies the named keys that src has into target. */
    private static JSONObject copy(JSONObject target, JSONObject src, String... keys) throws JSONException {
        for (String key : keys)
            if (src.has(key))
                target.put(key, src.get(key));
        return target;
    }

    private static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++)
            items.add(array.optJSONObject(i));
        return items;
    }

    private static JSONArray arr(List<JSONObject> items) {
        JSONArray array = new JSONArray();
        items.forEach(array::put);
        return array;
    }

    /** The offset/limit page of a list; limit 0 or missing means all. */
    private static <T> List<T> page(List<T> items, Req r) {
        int from = Math.min(items.size(), Math.max(0, r.num("offset", 0))), limit = r.num("limit", 0);
        return items.subList(from, limit > 0 ? Math.min(items.size(), from + limit) : items.size());
    }

    /** Seed times are days from today; starts at 09:00, ends at 21:00. */
    private static String time(JSONObject o, String key, int hour) {
        return o.has(key) ? LocalDate.now().plusDays(o.optInt(key)).atTime(hour, 0).format(TIME) : "";
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Great-circle distance in miles from a point to an object's latitude/longitude; NaN when either is unknown. */
    private static double miles(double lat, double lng, JSONObject at) {
        if (at == null)
            return Double.NaN;
        double lat2 = parse(at.optString("latitude")), lng2 = parse(at.optString("longitude"));
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng) / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }
}
