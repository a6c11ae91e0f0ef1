/*
 * The older app's API on the stand-in server (stubs/server/OLDER_API.md): accounts and tokens,
 * the product catalog and the user's gear, plans (OlderPlans computes them), runs and rests, and
 * the runs' routes on the second host. Everything is kept in memory.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OlderApi {
    static final String HOST = "api.runtracker.example";
    static final String ROUTE_HOST = "api.runapp.example";

    /** An error answer (section 1.3), thrown by the routes. */
    static final class Fail extends Exception {
        final int status;
        final String error;

        Fail(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    private static final class Account {
        int id;
        String email;
        String password;
        String originCode;
        boolean promotionalEmail;
        boolean emailConfirmed;
        boolean acceptTerms;
        Plan current;
        final List<Gear> gear = new ArrayList<Gear>();
        final List<Run> runs = new ArrayList<Run>();
    }

    private static final class Gear {
        int id;
        String name;
        JSONObject product;
    }

    private static final class Plan {
        int id;
        Account owner;
        Map<String, String> inputs;
        JSONObject document;
        String state = "current";
        String cancelReason;
        String cancelText;
    }

    private static final class Run {
        int id;
        Account owner;
        JSONObject document;
        String waypoints;
    }

    private static final String[][] PRODUCTS = {{"1", "Road Runner 5", "M", "yes"}, {"2", "Road Runner 5", "W", "yes"},
            {"3", "Trail Tracker 2", "M", "yes"}, {"4", "Trail Tracker 2", "W", "yes"}, {"5", "Tempo Racer", "unisex", "yes"},
            {"6", "Long Haul 9", "M", "no"}, {"7", "Long Haul 9", "W", "no"}, {"8", "Running Cap", "unisex", "no"},
            {"9", "Light Jacket", "unisex", "no"}};
    private static final String[] CANCEL_REASONS = {"too_easy", "too_busy", "too_hard", "changed_goal", "other"};

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<Account> accounts = new ArrayList<Account>();
    /** Token to account; null for an unassociated token. */
    private static final Map<String, Account> tokens = new HashMap<String, Account>();
    private static final Map<Integer, Plan> plans = new HashMap<Integer, Plan>();
    private static final Map<Integer, Run> runs = new HashMap<Integer, Run>();
    private static int lastGearId;
    /** This API's own path patterns, to tell an unknown path (404) from another method (405). */
    private static final List<Pattern> paths = new ArrayList<Pattern>();

    private OlderApi() {
    }

    static void register(StandInServer server) {
        add(server, HOST, "GET", "/", OlderApi::root);
        add(server, HOST, "POST", "/oauth/token", OlderApi::token);
        add(server, HOST, "GET", "/my", r -> ok(200, userDocument(user(r))));
        add(server, HOST, "POST", "/my", OlderApi::signUp);
        add(server, HOST, "POST", "/my/session/password", OlderApi::resetPassword);
        add(server, HOST, "GET", "/courses", r -> ok(200, OlderPlans.courses(LocalDate.now())));
        add(server, HOST, "GET", "/products", OlderApi::products);
        add(server, HOST, "GET", "/my/gear", OlderApi::gearList);
        add(server, HOST, "POST", "/my/gear", OlderApi::addGear);
        add(server, HOST, "DELETE", "/my/gear/(\\d+)", OlderApi::deleteGear);
        add(server, HOST, "GET", "/my/plan/preview", OlderApi::preview);
        add(server, HOST, "POST", "/my/plan", OlderApi::savePlan);
        add(server, HOST, "GET", "/my/plan/(\\d+)", r -> ok(200, planDocument(plan(user(r), r.groups[0]))));
        add(server, HOST, "PATCH", "/my/plan/(\\d+)", OlderApi::cancelPlan);
        add(server, HOST, "GET", "/my/runs", OlderApi::runList);
        add(server, HOST, "POST", "/my/runs", OlderApi::postRun);
        add(server, HOST, "GET", "/feedback", r -> ok(200, new JSONObject()));
        add(server, ROUTE_HOST, "GET", "/routes/(\\d+)", OlderApi::route);
        // Anything else on these hosts: an error body, 405 for a known path, else 404
        for (String host : new String[] {HOST, ROUTE_HOST}) {
            for (String method : new String[] {"GET", "POST", "PUT", "PATCH", "DELETE"}) {
                server.route(host, method, ".*", r -> {
                    for (Pattern path : paths) {
                        if (path.matcher(r.path).matches()) {
                            return error(405, "method_not_allowed", r.method + " is not allowed on " + r.path + ".");
                        }
                    }
                    return error(404, "not_found", "Nothing is at " + r.path + ".");
                });
            }
        }
    }

    private static void add(StandInServer server, String host, String method, String path, StandInServer.Route route) {
        paths.add(Pattern.compile(path));
        server.route(host, method, path, r -> {
            try {
                return route.handle(r);
            } catch (Fail f) {
                return error(f.status, f.error, f.getMessage());
            }
        });
    }

    // ---- answers and request helpers

    private static StandInServer.Response ok(int status, JSONObject body) {
        return new StandInServer.Response(status, body.toString());
    }

    private static StandInServer.Response error(int status, String error, String description) {
        try {
            return ok(status, new JSONObject().put("error", error).put("error_description", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object under key of the JSON body, decoded as ISO-8859-1 as the app encodes it. */
    private static JSONObject body(StandInServer.Request r, String key) throws Fail {
        try {
            JSONObject body = new JSONObject(new String(r.bytes, StandardCharsets.ISO_8859_1));
            if (key == null) {
                return body;
            }
            JSONObject inner = body.optJSONObject(key);
            if (inner == null) {
                throw new Fail(400, "invalid_request", "The body has no \"" + key + "\" object.");
            }
            return inner;
        } catch (JSONException e) {
            throw new Fail(400, "invalid_request", "The body is not a JSON object.");
        }
    }

    /** A value as text; null when missing or null. */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : String.valueOf(object.opt(key));
    }

    /** A number of a posted object, 0 when missing. */
    private static double number(JSONObject object, String key) throws Fail {
        Object value = object.isNull(key) ? null : object.opt(key);
        try {
            double number = value == null ? 0 : value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
            if (!Double.isNaN(number) && !Double.isInfinite(number)) {
                return number;
            }
        } catch (NumberFormatException e) {
            // below
        }
        throw new Fail(400, "invalid_request", key + " is not a number.");
    }

    /** An id of a path; -1 when it is too long to be one. */
    private static int id(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A link with its leading "/", as links are compared (section 1.4). */
    private static String link(String link) {
        return link == null || link.startsWith("/") ? link : "/" + link;
    }

    private static Map<String, String> query(StandInServer.Request r) throws Fail {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (r.query != null) {
            for (String pair : r.query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    throw new Fail(400, "invalid_request", "The query is malformed.");
                }
            }
        }
        return query;
    }

    private static String newToken(Account account) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), account);
        return token.toString();
    }

    /** The account of a user token (Bearer, or the given token). */
    private static Account user(String token) throws Fail {
        Account account = token == null || token.isEmpty() ? null : tokens.get(token);
        if (account == null) {
            throw new Fail(401, "invalid_token", "The access token is missing or not valid.");
        }
        return account;
    }

    private static Account user(StandInServer.Request r) throws Fail {
        return user(r.bearer());
    }

    /** Checks a user or unassociated token. */
    private static void anyToken(StandInServer.Request r) throws Fail {
        String token = r.bearer();
        if (token == null || token.isEmpty() || !tokens.containsKey(token)) {
            throw new Fail(401, "invalid_token", "The access token is missing or not valid.");
        }
    }

    private static Account account(String email) {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    // ---- root, tokens, user

    private static StandInServer.Response root(StandInServer.Request r) throws Exception {
        return ok(200, new JSONObject().put("user_link", "/my").put("registration_url", "/my")
                .put("site_url", "https://" + HOST + "/site").put("products_link", "/products").put("l10n_text_link", "/l10n")
                .put("oauth_access_token_endpoint_url", "//" + HOST + "/oauth/token").put("plan_preview_link", "/my/plan/preview")
                .put("courses_link", "/courses").put("password_reset_link", "/my/session/password")
                .put("feedback_url", "https://" + HOST + "/feedback"));
    }

    private static StandInServer.Response token(StandInServer.Request r) throws Exception {
        JSONObject body = body(r, null);
        String grant = text(body, "grant_type");
        Account account = null;
        if (grant == null) {
            throw new Fail(400, "invalid_request", "grant_type is missing.");
        } else if (grant.equals("password")) {
            String username = text(body, "username");
            String password = text(body, "password");
            if (username == null || password == null) {
                throw new Fail(400, "invalid_request", "username and password are required.");
            }
            account = account(username);
            if (account == null || !account.password.equals(password)) {
                throw new Fail(400, "invalid_grant", "The email address or password is incorrect.");
            }
        } else if (!grant.equals("none")) {
            throw new Fail(400, "unsupported_grant_type", "The grant type " + grant + " is not supported.");
        }
        return ok(200, new JSONObject().put("access_token", newToken(account)).put("token_type", "bearer"));
    }

    private static JSONObject userDocument(Account a) throws Exception {
        double distance = 0;
        for (Run run : a.runs) {
            distance += run.document.optDouble("distance_in_meters", 0);
        }
        return new JSONObject().put("id", a.id).put("email", a.email).put("email_confirmed", a.emailConfirmed)
                .put("first_name", "").put("last_name", "").put("gender", "U").put("distance_units", "km")
                .put("plan_course", a.current == null ? JSONObject.NULL : a.current.inputs.get("course"))
                .put("run_distance", Math.round(distance))
                .put("current_plan_link", a.current == null ? JSONObject.NULL : "/my/plan/" + a.current.id)
                .put("plan_link", "/my/plan").put("runs_link", "/my/runs").put("gear_link", "/my/gear")
                .put("profile_link", "/my/profile").put("feedback_url", "https://" + HOST + "/feedback?user=" + a.id);
    }

    private static StandInServer.Response signUp(StandInServer.Request r) throws Exception {
        anyToken(r);
        JSONObject user = body(r, "user");
        String email = text(user, "email");
        if (email == null) {
            throw new Fail(400, "invalid_request", "email is missing.");
        }
        email = email.trim();
        String password = text(user, "password");
        int at = email.indexOf('@');
        if (at < 1 || email.indexOf('.', at) < 0 || password == null || password.length() < 6) {
            throw new Fail(422, "invalid_user", "A valid email address and a password of at least 6 characters are required.");
        }
        if (account(email) != null) {
            throw new Fail(422, "email_taken", "This email address is already registered.");
        }
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.email = email;
        a.password = password;
        a.originCode = text(user, "origin_code");
        a.promotionalEmail = user.optBoolean("receive_promotional_email", false);
        a.emailConfirmed = user.optBoolean("email_confirmed", false);
        a.acceptTerms = user.optBoolean("accept_terms_and_conditions", false);
        accounts.add(a);
        return ok(201, userDocument(a));
    }

    private static StandInServer.Response resetPassword(StandInServer.Request r) throws Exception {
        anyToken(r);
        String email = text(body(r, "user"), "email");
        if (email == null) {
            throw new Fail(400, "invalid_request", "email is missing.");
        }
        if (account(email) == null) {
            throw new Fail(404, "not_found", "No account uses this email address.");
        }
        return ok(200, new JSONObject());
    }

    // ---- products and gear

    private static JSONObject product(String[] p) throws Exception {
        String images = "https://" + HOST + "/images/products/" + p[0] + "/";
        return new JSONObject().put("id", p[0]).put("name", p[1]).put("link", "/products/" + p[0]).put("gender", p[2])
                .put("image_urls", new JSONObject().put("icon", images + "icon.png").put("small", images + "small.png")
                        .put("medium", images + "medium.png").put("large", images + "large.png"));
    }

    private static StandInServer.Response products(StandInServer.Request r) throws Exception {
        boolean promoted = "true".equals(query(r).get("promoted"));
        JSONArray list = new JSONArray();
        for (String[] p : PRODUCTS) {
            if (!promoted || p[3].equals("yes")) {
                list.put(product(p));
            }
        }
        return ok(200, new JSONObject().put("products", list));
    }

    private static JSONObject gearDocument(Gear g) throws Exception {
        JSONObject gear = new JSONObject().put("name", g.name).put("link", "/my/gear/" + g.id);
        return g.product == null ? gear : gear.put("product", g.product);
    }

    private static StandInServer.Response gearList(StandInServer.Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (Gear g : user(r).gear) {
            list.put(gearDocument(g));
        }
        return ok(200, new JSONObject().put("gear", list));
    }

    private static StandInServer.Response addGear(StandInServer.Request r) throws Exception {
        Account a = user(r);
        JSONObject body = body(r, "gear");
        Gear g = new Gear();
        g.name = text(body, "name");
        if (g.name == null || g.name.trim().isEmpty()) {
            throw new Fail(400, "invalid_request", "name is missing.");
        }
        String productLink = link(text(body, "product_link"));
        if (productLink != null && !productLink.isEmpty()) {
            for (String[] p : PRODUCTS) {
                if (productLink.equals("/products/" + p[0])) {
                    g.product = product(p);
                }
            }
            if (g.product == null) {
                throw new Fail(422, "unknown_product", "product_link names no product of the catalog.");
            }
        }
        g.id = ++lastGearId;
        a.gear.add(g);
        return ok(201, gearDocument(g)).header("Location", "my/gear/" + g.id);
    }

    private static StandInServer.Response deleteGear(StandInServer.Request r) throws Exception {
        Account a = user(r);
        for (Gear g : a.gear) {
            if (String.valueOf(g.id).equals(r.groups[0])) {
                a.gear.remove(g);
                return ok(200, new JSONObject());
            }
        }
        throw new Fail(404, "not_found", "No such gear.");
    }

    // ---- plans

    private static Plan plan(Account a, String id) throws Fail {
        Plan plan = plans.get(id(id));
        if (plan == null || plan.owner != a) {
            throw new Fail(404, "not_found", "No such plan.");
        }
        return plan;
    }

    /** A plan's document; with links for a saved plan. */
    private static JSONObject planDocument(Plan plan) throws Exception {
        JSONObject doc = new JSONObject(plan.document.toString());
        String link = "/my/plan/" + plan.id;
        doc.put("link", link);
        JSONArray days = doc.getJSONArray("planned_runs");
        for (int i = 0; i < days.length(); i++) {
            days.getJSONObject(i).put("link", link + "/days/" + days.getJSONObject(i).getString("date"));
        }
        if (plan.state.equals("cancelled")) {
            doc.put("cancelled", true).put("cancel_reason", plan.cancelReason);
            if (plan.cancelText != null) {
                doc.put("cancel_text", plan.cancelText);
            }
        }
        return doc;
    }

    private static StandInServer.Response preview(StandInServer.Request r) throws Exception {
        Map<String, String> query = query(r);
        Map<String, String> given = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (entry.getKey().startsWith("plan[") && entry.getKey().endsWith("]")) {
                given.put(entry.getKey().substring(5, entry.getKey().length() - 1), entry.getValue());
            }
        }
        Map<String, String> previous = null;
        if (query.containsKey("authenticity_token")) {
            Account a = user(query.get("authenticity_token"));
            if (a.current == null) {
                throw new Fail(404, "not_found", "There is no current plan to edit.");
            }
            previous = a.current.inputs;
        }
        LocalDate today = LocalDate.now();
        return ok(200, OlderPlans.compute(OlderPlans.inputs(given, previous, today), today));
    }

    private static StandInServer.Response savePlan(StandInServer.Request r) throws Exception {
        Account a = user(r);
        JSONObject body = body(r, "plan");
        Map<String, String> given = new HashMap<String, String>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            given.put(key, text(body, key));
        }
        Map<String, String> previous = null;
        String previousLink = link(given.get("previous_plan_link"));
        if (previousLink != null && !previousLink.equals("/")) {
            Matcher m = Pattern.compile("/my/plan/(\\d+)/?").matcher(previousLink);
            if (!m.matches()) {
                throw new Fail(404, "not_found", "previous_plan_link names no plan of yours.");
            }
            previous = plan(a, m.group(1)).inputs;
        }
        LocalDate today = LocalDate.now();
        Plan plan = new Plan();
        plan.inputs = OlderPlans.inputs(given, previous, today);
        plan.document = OlderPlans.compute(plan.inputs, today);
        plan.id = plans.size() + 1;
        plan.owner = a;
        plans.put(plan.id, plan);
        if (a.current != null) {
            a.current.state = "replaced";
        }
        a.current = plan;
        return ok(201, planDocument(plan));
    }

    private static StandInServer.Response cancelPlan(StandInServer.Request r) throws Exception {
        Plan plan = plan(user(r), r.groups[0]);
        JSONObject body = body(r, "plan");
        String reason = text(body, "cancel_reason");
        if (!body.optBoolean("cancelled", false) || reason == null || !Arrays.asList(CANCEL_REASONS).contains(reason)) {
            throw new Fail(400, "invalid_request", "Send cancelled true and a cancel_reason of " + String.join(", ", CANCEL_REASONS) + ".");
        }
        plan.state = "cancelled";
        plan.cancelReason = reason;
        plan.cancelText = reason.equals("other") ? text(body, "cancel_text") : null;
        if (plan.owner.current == plan) {
            plan.owner.current = null;
        }
        return ok(200, planDocument(plan));
    }

    // ---- runs and routes

    private static StandInServer.Response runList(StandInServer.Request r) throws Exception {
        List<Run> list = new ArrayList<Run>(user(r).runs);
        Collections.sort(list, (x, y) -> {
            int byDate = x.document.optString("date").compareTo(y.document.optString("date"));
            return byDate != 0 ? byDate : Integer.compare(x.id, y.id);
        });
        int from = 0;
        int to = list.size();
        Matcher range = Pattern.compile("items=(\\d*)-(\\d*)").matcher(r.header("Range") == null ? "" : r.header("Range").trim());
        if (range.matches() && range.group(1).isEmpty() && !range.group(2).isEmpty()) {
            from = Math.max(0, to - Integer.parseInt(range.group(2)));
        } else if (range.matches() && !range.group(1).isEmpty()) {
            from = Math.min(to, Integer.parseInt(range.group(1)));
            to = range.group(2).isEmpty() ? to : Math.max(from, Math.min(to, Integer.parseInt(range.group(2)) + 1));
        }
        JSONArray items = new JSONArray();
        for (Run run : list.subList(from, to)) {
            items.put(run.document);
        }
        StandInServer.Response response = ok(200, new JSONObject().put("runs", items));
        return to > from ? response.header("Content-Range", "items " + from + "-" + (to - 1) + "/" + list.size()) : response;
    }

    private static StandInServer.Response postRun(StandInServer.Request r) throws Exception {
        Account a = user(r);
        JSONObject posted = body(r, "run");
        LocalDate date = OlderPlans.date(text(posted, "date"));
        if (date == null) {
            throw new Fail(400, "invalid_request", "date is missing or not a date (yyyy-MM-dd).");
        }
        Run run = new Run();
        run.id = runs.size() + 1;
        run.owner = a;
        boolean rest = posted.optBoolean("is_rest", false);
        JSONObject doc = new JSONObject().put("link", "/my/runs/" + run.id).put("date", date.toString());
        if (rest) {
            String reason = text(posted, "rest_reason");
            if (reason == null) {
                throw new Fail(400, "invalid_request", "A rest needs a rest_reason.");
            }
            doc.put("distance_in_meters", 0).put("time_in_seconds", 0).put("pace_in_seconds_per_km", 0)
                    .put("is_rest", true).put("rest_reason", reason);
        } else {
            doc.put("distance_in_meters", number(posted, "distance_in_meters"))
                    .put("time_in_seconds", Math.round(number(posted, "time_in_seconds")))
                    .put("pace_in_seconds_per_km", number(posted, "pace_in_seconds_per_km"))
                    .put("is_rest", false).put("rest_reason", JSONObject.NULL);
        }

        // The plan day the run was logged against, if it is one of the account's plans' days
        String plannedLink = link(text(posted, "planned_run_link"));
        JSONObject day = null;
        Matcher m = Pattern.compile("/my/plan/(\\d+)/days/(.+)").matcher(plannedLink == null ? "" : plannedLink);
        Plan plan = m.matches() ? plans.get(id(m.group(1))) : null;
        LocalDate dayDate = m.matches() ? OlderPlans.date(m.group(2)) : null;
        if (plan != null && plan.owner == a && dayDate != null) {
            JSONArray days = plan.document.getJSONArray("planned_runs");
            for (int i = 0; i < days.length(); i++) {
                if (days.getJSONObject(i).getString("date").equals(dayDate.toString())) {
                    day = days.getJSONObject(i);
                }
            }
        }
        doc.put("planned_run_link", day == null ? JSONObject.NULL : "/my/plan/" + plan.id + "/days/" + dayDate)
                .put("planned_run_menu_code", day == null ? JSONObject.NULL : day.getString("menu_code"))
                .put("planned_run_distance_in_metres", day == null ? JSONObject.NULL : day.get("distance_in_meters"));

        String waypoints = text(posted, "waypoints");
        run.waypoints = waypoints == null || waypoints.trim().isEmpty() ? null : waypoints;
        doc.put("route_map_link", run.waypoints == null ? JSONObject.NULL : "/routes/" + run.id);

        JSONArray laps = new JSONArray();
        JSONArray postedLaps = rest ? null : posted.optJSONArray("laps");
        for (int i = 0; postedLaps != null && i < postedLaps.length(); i++) {
            JSONObject lap = postedLaps.optJSONObject(i);
            if (lap == null) {
                throw new Fail(400, "invalid_request", "laps must hold objects.");
            }
            laps.put(new JSONObject().put("order", Math.round(lap.isNull("order") ? i + 1 : number(lap, "order")))
                    .put("distance_in_meters", number(lap, "distance_in_meters"))
                    .put("time_in_seconds", Math.round(number(lap, "time_in_seconds")))
                    .put("pace_in_seconds_per_km", number(lap, "pace_in_seconds_per_km")));
        }
        JSONArray gearLinks = new JSONArray();
        JSONArray postedLinks = posted.optJSONArray("gear_links");
        for (int i = 0; postedLinks != null && i < postedLinks.length(); i++) {
            if (!postedLinks.isNull(i)) {
                gearLinks.put(link(postedLinks.get(i).toString()));
            }
        }
        JSONArray gearAttributes = new JSONArray();
        JSONArray postedAttributes = posted.optJSONArray("gear_attributes");
        for (int i = 0; postedAttributes != null && i < postedAttributes.length(); i++) {
            JSONObject attributes = postedAttributes.optJSONObject(i);
            if (attributes != null && !attributes.isNull("product_link")) {
                attributes.put("product_link", link(attributes.get("product_link").toString()));
            }
            gearAttributes.put(attributes == null ? postedAttributes.get(i) : attributes);
        }
        run.document = doc.put("laps", laps).put("gear_links", gearLinks).put("gear_attributes", gearAttributes);
        runs.put(run.id, run);
        a.runs.add(run);
        return ok(201, doc);
    }

    private static StandInServer.Response route(StandInServer.Request r) throws Exception {
        Account a = user(r);
        Run run = runs.get(id(r.groups[0]));
        if (run == null || run.owner != a || run.waypoints == null) {
            throw new Fail(404, "not_found", "This run has no route.");
        }
        return ok(200, new JSONObject().put("waypoints", run.waypoints));
    }
}
