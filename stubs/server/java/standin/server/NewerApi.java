/*
 * The newer app's API on the stand-in server (stubs/server/NEWER_API.md): the root document,
 * accounts with OAuth tokens (password and Facebook grants), the user, password reset and e-mail
 * confirmation, courses and plans (computed by NewerPlans), runs and rests with their routes,
 * gear with the product catalog, the notification setting and the rest reasons. Everything is
 * kept in memory, per account.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NewerApi {
    static final String HOST = "api.runplan.example";
    static final String ROOT = "https://" + HOST;
    static final DateTimeFormatter MOMENT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** One account and everything of it. */
    static final class Account {
        final int id;
        String email;
        String password;
        boolean promotionOptIn;
        String firstName;
        String lastName;
        String gender;
        String birthDate;
        String distanceUnits = "km";
        String locale;
        String location;
        Object height = JSONObject.NULL;
        String heightUnits = "cm";
        Object weight = JSONObject.NULL;
        String weightUnits = "kg";
        boolean profilePublic;
        boolean emailConfirmed;
        String confirmationCode;
        /** The Facebook account connected, known by its access token (there is no Graph here). */
        String facebookToken;
        String createdAt;
        String updatedAt;
        JSONObject notificationSetting;
        JSONObject plan;
        final List<JSONObject> endedPlans = new ArrayList<JSONObject>();
        final Map<Integer, JSONObject> runs = new LinkedHashMap<Integer, JSONObject>();
        final Map<Integer, JSONArray> routes = new HashMap<Integer, JSONArray>();
        final Map<Integer, JSONObject> gear = new LinkedHashMap<Integer, JSONObject>();

        Account(int id) {
            this.id = id;
        }
    }

    /** A refusal a route throws; the routes answer it. */
    static final class Refusal extends Exception {
        final StandInServer.Response response;

        Refusal(int status, String code, String message) {
            super(code, null, false, false);
            response = error(status, code, message);
        }

        Refusal(StandInServer.Response response) {
            super(null, null, false, false);
            this.response = response;
        }
    }

    static final List<Account> ACCOUNTS = new ArrayList<Account>();
    static final Map<String, Account> TOKENS = new HashMap<String, Account>();
    /** The mails the server has sent: to, subject, link. */
    static final List<JSONObject> MAILS = new ArrayList<JSONObject>();
    /** Ids of runs, gear and planned runs, unique over all accounts. */
    private static int sequence = 0;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String EMAIL = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
    private static final List<String> REST_REASONS = Arrays.asList("sick", "injured", "busy", "tired", "weather", "other");
    private static final String[][] REST_REASON_TEXTS = {
        {"I was sick", "I was injured", "I was too busy", "I was too tired", "Bad weather", "Other"},
        {"体調が悪かった", "けがをしていた", "忙しかった", "疲れていた", "天気が悪かった", "その他"},
        {"生病了", "受伤了", "太忙了", "太累了", "天气不好", "其他"},
        {"生病了", "受傷了", "太忙了", "太累了", "天氣不好", "其他"}};
    /** The product catalog: id, name, gender. */
    private static final String[][] PRODUCTS = {
        {"1", "Road Runner 5", "M"}, {"2", "Road Runner 5", "W"}, {"3", "Trail Tracker 2", "M"},
        {"4", "Trail Tracker 2", "W"}, {"5", "Tempo Racer", "U"}, {"6", "Long Haul 9", "M"},
        {"7", "Long Haul 9", "W"}, {"8", "Running Cap", "U"}, {"9", "Light Jacket", "U"}};

    private NewerApi() {
    }

    static void register(StandInServer server) {
        route(server, HOST, "GET", "/?", r -> ok(rootDocument()));
        route(server, HOST, "POST", "/oauth/token", NewerApi::token);
        route(server, HOST, "POST", "/registrations", NewerApi::registration);
        route(server, HOST, "GET", "/my", r -> ok(rootDocument().put("user", user(signedIn(r)))));
        route(server, HOST, "PATCH", "/my", NewerApi::updateUser);
        route(server, HOST, "PUT", "/my/services/facebook", NewerApi::linkFacebook);
        route(server, HOST, "POST", "/password_resets", NewerApi::passwordReset);
        route(server, HOST, "GET", "/confirmations/([^/]+)", NewerApi::confirm);

        route(server, HOST, "GET", "/courses", r -> ok(new JSONObject().put("courses", NewerPlans.courses(LocalDate.now()))));
        route(server, HOST, "GET", "/courses/([^/]+)", NewerApi::course);
        route(server, HOST, "POST", "/plan_previews", r -> ok(new JSONObject().put("plan",
                NewerPlans.render(NewerPlans.plan(planRequest(r), LocalDate.now()), language(r)))));
        route(server, HOST, "GET", "/my/plan", NewerApi::getPlan);
        route(server, HOST, "POST", "/my/plan", NewerApi::createPlan);
        route(server, HOST, "DELETE", "/my/plan", NewerApi::terminatePlan);

        route(server, HOST, "GET", "/l10n_text", NewerApi::texts);
        route(server, HOST, "GET", "/my/notification_setting", NewerApi::notificationSetting);
        route(server, HOST, "PUT", "/my/notification_setting", NewerApi::saveNotificationSetting);

        route(server, HOST, "GET", "/my/runs", NewerApi::runs);
        route(server, HOST, "POST", "/my/runs", r -> saveRun(r, null));
        route(server, HOST, "PUT", "/my/runs/(\\d+)", r -> saveRun(r, Integer.valueOf(r.groups[0])));
        route(server, HOST, "DELETE", "/my/runs/(\\d+)", NewerApi::deleteRun);
        route(server, HOST, "GET", "/my/runs/(\\d+)/route", NewerApi::runRoute);

        route(server, HOST, "GET", "/products", r -> ok(new JSONObject().put("products", products())));
        route(server, HOST, "GET", "/products/(\\d+)", NewerApi::product);
        for (String host : gearHosts()) {
            route(server, host, "GET", "/my/gear", NewerApi::gearList);
            route(server, host, "POST", "/my/gear", NewerApi::addGear);
            route(server, host, "DELETE", "/my/gear/(\\d+)", NewerApi::deleteGear);
        }
    }

    /**
     * The gear screens fall back to a second host of this API while the root is unknown: gear is
     * served on this API's host and on every host of the hosts file (the API hosts the code
     * names) that the other API doesn't serve.
     */
    private static List<String> gearHosts() {
        List<String> hosts = new ArrayList<String>(Arrays.asList(HOST));
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.dir", "target/server"), "hosts"))) {
                for (String name : line.trim().split("\\s+")) {
                    if (name.startsWith("api.") && !hosts.contains(name)
                            && !name.equals(OlderApi.HOST) && !name.equals(OlderApi.ROUTE_HOST)) {
                        hosts.add(name);
                    }
                }
            }
        } catch (IOException e) {
            // Without a hosts file, this API's host only.
        }
        return hosts;
    }

    /** Adds a route whose refusals are answered. */
    private static void route(StandInServer server, String host, String method, String path, StandInServer.Route route) {
        server.route(host, method, path, request -> {
            try {
                return route.handle(request);
            } catch (Refusal refusal) {
                return refusal.response;
            }
        });
    }

    // ---- Root, tokens, accounts ----

    static JSONObject rootDocument() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("user_link", "/my");
        root.put("registration_url", ROOT + "/registrations");
        root.put("site_url", "https://www.runplan.example");
        root.put("products_link", "/products");
        root.put("l10n_text_link", "/l10n_text");
        root.put("oauth_access_token_endpoint_url", "//" + HOST + "/oauth/token");
        root.put("plan_preview_link", "/plan_previews");
        root.put("courses_link", "/courses");
        root.put("password_reset_link", "/password_resets");
        return root;
    }

    private static StandInServer.Response token(StandInServer.Request request) throws Exception {
        Map<String, String> form = form(request.body);
        String grant = form.get("grant_type");
        Account account;
        if ("password".equals(grant)) {
            account = accountByEmail(form.get("username"));
            if (account == null || !account.password.equals(form.get("password"))) {
                throw oauthRefusal(400, "invalid_grant", "The e-mail address or password is incorrect.", null);
            }
        } else if ("facebook".equals(grant)) {
            String facebookToken = form.get("facebook_access_token");
            String email = form.get("email");
            if (facebookToken == null || facebookToken.isEmpty()) {
                throw oauthRefusal(400, "invalid_request", "The facebook_access_token is missing.", null);
            }
            account = accountByFacebook(facebookToken);
            if (email == null || email.trim().isEmpty()) {
                throw oauthRefusal(400, "facebook_permission_missing", "The Facebook login didn't grant the e-mail address.",
                        account == null ? null : account.email);
            }
            if (account != null && !account.email.equalsIgnoreCase(email.trim())) {
                throw oauthRefusal(400, "facebook_email_mismatch", "The Facebook account is connected to another e-mail address.",
                        account.email);
            }
            if (account == null) {
                Account byEmail = accountByEmail(email);
                if (byEmail != null) {
                    throw oauthRefusal(400, "facebook_email_registered",
                            "An account with this e-mail address exists; sign in with its password to connect Facebook.", byEmail.email);
                }
                throw oauthRefusal(400, "facebook_not_registered", "No account is connected to this Facebook account.", null);
            }
        } else {
            throw oauthRefusal(400, "unsupported_grant_type", "The grant_type is password or facebook.", null);
        }
        String token = randomCode();
        TOKENS.put(token, account);
        return ok(new JSONObject().put("access_token", token).put("token_type", "bearer"));
    }

    private static StandInServer.Response registration(StandInServer.Request request) throws Exception {
        JSONObject user = body(request, "user");
        String email = NewerPlans.text(user, "email");
        String password = NewerPlans.text(user, "password");
        String facebookToken = NewerPlans.text(user, "facebook_access_token");
        String units = NewerPlans.text(user, "distance_units");
        if (email == null || !email.trim().matches(EMAIL)) {
            throw new Refusal(422, "invalid_email", "The e-mail address is not valid.");
        }
        if (password == null || password.length() < 6) {
            throw new Refusal(422, "invalid_password", "The password needs at least 6 characters.");
        }
        if (units != null && !units.equals("km") && !units.equals("mi")) {
            throw new Refusal(422, "invalid_distance_units", "The distance_units are km or mi.");
        }
        if (accountByEmail(email) != null) {
            throw new Refusal(409, "email_taken", "This e-mail address is already registered.");
        }
        if (facebookToken != null && accountByFacebook(facebookToken) != null) {
            throw new Refusal(409, "facebook_account_in_use", "This Facebook account is connected to another account.");
        }
        Account account = new Account(ACCOUNTS.size() + 1);
        account.email = email.trim();
        account.password = password;
        account.promotionOptIn = user.optBoolean("promotion_opt_in");
        account.locale = NewerPlans.text(user, "locale");
        account.distanceUnits = (units != null) ? units : "km";
        account.facebookToken = facebookToken;
        account.createdAt = now();
        account.updatedAt = account.createdAt;
        account.confirmationCode = randomCode();
        ACCOUNTS.add(account);
        mail(account.email, "Confirm your e-mail address", ROOT + "/confirmations/" + account.confirmationCode);
        return new StandInServer.Response(201, new JSONObject().put("user", user(account)).toString());
    }

    /** The user document; links are paths under the root. */
    static JSONObject user(Account account) throws JSONException {
        double runDistance = 0;
        for (JSONObject run : account.runs.values()) {
            runDistance += run.optDouble("distance_in_meters", 0);
        }
        JSONObject user = new JSONObject();
        user.put("id", account.id);
        user.put("v2_id", 0);
        user.put("email", account.email);
        user.put("first_name", orNull(account.firstName));
        user.put("last_name", orNull(account.lastName));
        user.put("gender", orNull(account.gender));
        user.put("birth_date", orNull(account.birthDate));
        user.put("height", account.height);
        user.put("height_units", account.heightUnits);
        user.put("weight", account.weight);
        user.put("weight_units", account.weightUnits);
        user.put("distance_units", account.distanceUnits);
        user.put("locale", orNull(account.locale));
        user.put("location", orNull(account.location));
        user.put("email_confirmed", account.emailConfirmed);
        user.put("facebook_connected", account.facebookToken != null);
        user.put("profile_public", account.profilePublic);
        user.put("run_distance", (long) runDistance);
        user.put("plan_course", account.plan == null ? JSONObject.NULL : account.plan.get("course_code"));
        user.put("created_at", account.createdAt);
        user.put("updated_at", account.updatedAt);
        user.put("site_url", JSONObject.NULL);
        user.put("profile_url", JSONObject.NULL);
        user.put("preview_url", JSONObject.NULL);
        user.put("profile_link", "/my");
        user.put("service_type", account.facebookToken != null ? "facebook" : JSONObject.NULL);
        user.put("service_link", "/my/services/facebook");
        user.put("notification_settings_link", "/my/notification_setting");
        user.put("current_plan_link", "/my/plan");
        user.put("runs_link", "/my/runs");
        user.put("gear_link", "/my/gear");
        user.put("ical_link", "/my/plan.ics");
        return user;
    }

    /** Changes the fields sent; a field sent as null is cleared. */
    private static StandInServer.Response updateUser(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        JSONObject user = body(request, "user");
        String gender = NewerPlans.text(user, "gender");
        if (user.has("gender") && gender != null && !gender.equals("M") && !gender.equals("W")) {
            throw new Refusal(422, "invalid_gender", "The gender is M or W.");
        }
        String units = NewerPlans.text(user, "distance_units");
        if (user.has("distance_units") && !"km".equals(units) && !"mi".equals(units)) {
            throw new Refusal(422, "invalid_distance_units", "The distance_units are km or mi.");
        }
        String birthDate = NewerPlans.text(user, "birth_date");
        if (birthDate != null && NewerPlans.day(birthDate) == null) {
            throw new Refusal(422, "invalid_birth_date", "The birth_date is a yyyy-MM-dd day.");
        }
        for (String key : new String[] {"height", "weight"}) {
            if (user.has(key) && !user.isNull(key) && !(user.opt(key) instanceof Number)) {
                throw new Refusal(422, "invalid_" + key, "The " + key + " is a number.");
            }
        }
        account.firstName = user.has("first_name") ? NewerPlans.text(user, "first_name") : account.firstName;
        account.lastName = user.has("last_name") ? NewerPlans.text(user, "last_name") : account.lastName;
        account.gender = user.has("gender") ? gender : account.gender;
        account.birthDate = user.has("birth_date") ? birthDate : account.birthDate;
        account.distanceUnits = user.has("distance_units") ? units : account.distanceUnits;
        account.locale = user.has("locale") ? NewerPlans.text(user, "locale") : account.locale;
        account.location = user.has("location") ? NewerPlans.text(user, "location") : account.location;
        account.height = user.has("height") ? user.get("height") : account.height;
        account.weight = user.has("weight") ? user.get("weight") : account.weight;
        account.heightUnits = user.has("height_units") ? user.optString("height_units") : account.heightUnits;
        account.weightUnits = user.has("weight_units") ? user.optString("weight_units") : account.weightUnits;
        account.profilePublic = user.optBoolean("profile_public", account.profilePublic);
        account.updatedAt = now();
        return ok(new JSONObject().put("user", user(account)));
    }

    private static StandInServer.Response linkFacebook(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        JSONObject service = body(request, "service");
        String facebookToken = NewerPlans.text(service, "access_token");
        if (!"facebook".equals(NewerPlans.text(service, "type")) || facebookToken == null || facebookToken.isEmpty()) {
            throw new Refusal(422, "invalid_service", "The service is {\"type\": \"facebook\", \"access_token\": ...}.");
        }
        Account owner = accountByFacebook(facebookToken);
        if (owner != null && owner != account) {
            throw new Refusal(409, "facebook_account_in_use", "This Facebook account is connected to another account.");
        }
        account.facebookToken = facebookToken;
        account.updatedAt = now();
        return ok(new JSONObject().put("service", new JSONObject().put("type", "facebook").put("connected", true)));
    }

    /** Answers the same for an unknown address; only a registered one gets the mail. */
    private static StandInServer.Response passwordReset(StandInServer.Request request) throws Exception {
        String email = NewerPlans.text(body(request, "password_reset"), "email");
        if (email == null || !email.trim().matches(EMAIL)) {
            throw new Refusal(422, "invalid_email", "The e-mail address is not valid.");
        }
        Account account = accountByEmail(email);
        if (account != null) {
            mail(account.email, "Reset your password", "https://www.runplan.example/password_resets/" + randomCode());
        }
        return new StandInServer.Response(202, new JSONObject().put("password_reset",
                new JSONObject().put("email", email.trim()).put("status", "sent")).toString());
    }

    /** The link of the confirmation mail. */
    private static StandInServer.Response confirm(StandInServer.Request request) throws Exception {
        for (Account account : ACCOUNTS) {
            if (request.groups[0].equals(account.confirmationCode)) {
                account.emailConfirmed = true;
                account.updatedAt = now();
                return ok(new JSONObject().put("email", account.email).put("email_confirmed", true));
            }
        }
        throw notFound();
    }

    // ---- Courses and plans ----

    private static StandInServer.Response course(StandInServer.Request request) throws Exception {
        int c = NewerPlans.COURSES.indexOf(request.groups[0]);
        if (c < 0) {
            throw notFound();
        }
        return ok(new JSONObject().put("course", NewerPlans.course(c, LocalDate.now())));
    }

    /** The plan request, with the profile of the signed-in user where the request has none. */
    private static JSONObject planRequest(StandInServer.Request request) throws Exception {
        JSONObject planRequest = body(request, "plan_request");
        Account account = optionalAccount(request);
        if (account != null) {
            if (!planRequest.has("gender") && account.gender != null) {
                planRequest.put("gender", account.gender);
            }
            if (!planRequest.has("birth_date") && account.birthDate != null) {
                planRequest.put("birth_date", account.birthDate);
            }
        }
        return planRequest;
    }

    private static StandInServer.Response getPlan(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        if (account.plan == null) {
            throw new Refusal(404, "no_plan", "There is no current plan.");
        }
        return ok(new JSONObject().put("plan", NewerPlans.render(account.plan, language(request))));
    }

    /** Makes the plan of the request the user's plan, replacing the one there is. */
    private static StandInServer.Response createPlan(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        JSONObject planRequest = planRequest(request);
        JSONObject plan = NewerPlans.plan(planRequest, LocalDate.now());
        JSONArray planned = plan.getJSONArray("planned_runs");
        for (int i = 0; i < planned.length(); i++) {
            planned.getJSONObject(i).put("link", "/my/plan/runs/" + (++sequence));
        }
        plan.put("created_at", now());
        plan.put("plan_request", planRequest);
        if (account.plan != null) {
            account.endedPlans.add(account.plan.put("termination", new JSONObject().put("reason", "replaced")));
        }
        account.plan = plan;
        return new StandInServer.Response(201, new JSONObject().put("plan", NewerPlans.render(plan, language(request))).toString());
    }

    private static StandInServer.Response terminatePlan(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        if (account.plan == null) {
            throw new Refusal(404, "no_plan", "There is no current plan.");
        }
        JSONObject termination = body(request, "termination");
        if (!NewerPlans.isTerminationReason(NewerPlans.text(termination, "reason"))) {
            throw new Refusal(422, "invalid_reason", "The reason is too_easy, too_busy, too_hard, changed_goal or other.");
        }
        account.endedPlans.add(account.plan.put("termination", termination));
        account.plan = null;
        return new StandInServer.Response(204, "");
    }

    // ---- Texts and settings ----

    private static StandInServer.Response texts(StandInServer.Request request) throws Exception {
        JSONArray reasons = new JSONArray();
        for (int i = 0; i < REST_REASONS.size(); i++) {
            reasons.put(new JSONObject().put("key", REST_REASONS.get(i)).put("text", REST_REASON_TEXTS[language(request)][i]));
        }
        return ok(new JSONObject().put("rest_reasons", reasons));
    }

    private static StandInServer.Response notificationSetting(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        JSONObject setting = account.notificationSetting;
        if (setting == null) {
            setting = new JSONObject().put("enabled", true).put("time", "10:00").put("day_of_run", true)
                    .put("device_name", JSONObject.NULL).put("device_token", JSONObject.NULL);
        }
        return ok(new JSONObject().put("notification_setting", setting));
    }

    private static StandInServer.Response saveNotificationSetting(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        JSONObject sent = body(request, "notification_setting");
        String time = NewerPlans.text(sent, "time");
        if (!(sent.opt("enabled") instanceof Boolean) || !(sent.opt("day_of_run") instanceof Boolean)
                || time == null || !time.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]")) {
            throw new Refusal(422, "invalid_notification_setting", "enabled and day_of_run are booleans, time is H:MM.");
        }
        account.notificationSetting = new JSONObject().put("enabled", sent.getBoolean("enabled")).put("time", time)
                .put("day_of_run", sent.getBoolean("day_of_run"))
                .put("device_name", orNull(NewerPlans.text(sent, "device_name")))
                .put("device_token", orNull(NewerPlans.text(sent, "device_token")));
        return ok(new JSONObject().put("notification_setting", account.notificationSetting));
    }

    // ---- Runs and rests ----

    private static StandInServer.Response runs(StandInServer.Request request) throws Exception {
        JSONArray runs = new JSONArray();
        for (JSONObject run : signedIn(request).runs.values()) {
            runs.put(run);
        }
        return ok(new JSONObject().put("runs", runs));
    }

    /**
     * Stores a new run (id null) or a new version of one. The track is kept apart for the route;
     * an edit without locations keeps the track there is.
     */
    private static StandInServer.Response saveRun(StandInServer.Request request, Integer id) throws Exception {
        Account account = signedIn(request);
        if (id != null && !account.runs.containsKey(id)) {
            throw notFound();
        }
        JSONObject run = body(request, "run");
        String date = NewerPlans.text(run, "date");
        try {
            OffsetDateTime.parse(date == null ? "" : date, MOMENT);
        } catch (DateTimeParseException e) {
            throw new Refusal(422, "invalid_run", "The date is missing or not yyyy-MM-dd'T'HH:mm:ssZ.");
        }
        for (String key : new String[] {"distance_in_meters", "time_in_seconds", "pace_in_seconds_per_km"}) {
            if (run.has(key) && !run.isNull(key) && (!(run.opt(key) instanceof Number) || run.optDouble(key) < 0)) {
                throw new Refusal(422, "invalid_run", "The " + key + " is not a number of 0 or more.");
            }
        }
        String restReason = NewerPlans.text(run, "rest_reason");
        if (run.optBoolean("is_rest") && restReason != null && !REST_REASONS.contains(restReason)) {
            throw new Refusal(422, "invalid_rest_reason", "The rest_reason is not a key of the rest reasons.");
        }
        JSONArray locations = run.optJSONArray("locations");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            if (location == null || !(location.opt("latitude") instanceof Number) || !(location.opt("longitude") instanceof Number)) {
                throw new Refusal(422, "invalid_run", "A location has no latitude or longitude.");
            }
        }
        run.remove("locations");
        if (id == null) {
            id = ++sequence;
        }
        if (locations != null && locations.length() > 0) {
            account.routes.put(id, locations);
        }
        run.put("link", "/my/runs/" + id);
        run.put("route_map_link", account.routes.containsKey(id) ? "/my/runs/" + id + "/route" : JSONObject.NULL);
        boolean created = !account.runs.containsKey(id);
        account.runs.put(id, run);
        return new StandInServer.Response(created ? 201 : 200, new JSONObject().put("run", run).toString());
    }

    private static StandInServer.Response deleteRun(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        Integer id = Integer.valueOf(request.groups[0]);
        if (account.runs.remove(id) == null) {
            throw notFound();
        }
        account.routes.remove(id);
        return new StandInServer.Response(204, "");
    }

    private static StandInServer.Response runRoute(StandInServer.Request request) throws Exception {
        JSONArray locations = signedIn(request).routes.get(Integer.valueOf(request.groups[0]));
        if (locations == null) {
            throw notFound();
        }
        return ok(new JSONObject().put("route", new JSONObject().put("locations", locations)));
    }

    // ---- Gear and products ----

    private static StandInServer.Response gearList(StandInServer.Request request) throws Exception {
        JSONArray gear = new JSONArray();
        for (JSONObject item : signedIn(request).gear.values()) {
            gear.put(item);
        }
        return ok(new JSONObject().put("gear", gear));
    }

    /**
     * Adds gear by name; it is the catalog product of its product_link, or else of its name (the
     * one for the user's gender first), when there is one.
     */
    private static StandInServer.Response addGear(StandInServer.Request request) throws Exception {
        Account account = signedIn(request);
        JSONObject sent = body(request, "gear");
        String name = NewerPlans.text(sent, "name");
        if (name == null || name.trim().isEmpty()) {
            throw new Refusal(422, "invalid_gear", "The gear needs a name.");
        }
        String productLink = NewerPlans.text(sent, "product_link");
        JSONObject product = null;
        if (productLink != null) {
            String id = productLink.replaceFirst("^/?products/", "");
            product = id.matches("\\d+") ? product(Integer.parseInt(id)) : null;
            if (product == null) {
                throw new Refusal(422, "unknown_product", "The product_link is not a catalog product.");
            }
        } else {
            for (String[] entry : PRODUCTS) {
                if (entry[1].equalsIgnoreCase(name.trim()) && (product == null || entry[2].equals(account.gender))) {
                    product = product(Integer.parseInt(entry[0]));
                }
            }
        }
        int id = ++sequence;
        JSONObject gear = new JSONObject().put("name", name.trim()).put("link", "/my/gear/" + id);
        if (product != null) {
            gear.put("product", product);
        }
        account.gear.put(id, gear);
        return new StandInServer.Response(201, new JSONObject().put("gear", gear).toString());
    }

    /** Runs keep the gear they were logged with. */
    private static StandInServer.Response deleteGear(StandInServer.Request request) throws Exception {
        JSONObject gear = signedIn(request).gear.remove(Integer.valueOf(request.groups[0]));
        if (gear == null) {
            throw notFound();
        }
        return ok(new JSONObject().put("gear", gear));
    }

    static JSONArray products() throws JSONException {
        JSONArray products = new JSONArray();
        for (String[] entry : PRODUCTS) {
            products.put(product(Integer.parseInt(entry[0])));
        }
        return products;
    }

    private static StandInServer.Response product(StandInServer.Request request) throws Exception {
        JSONObject product = product(Integer.parseInt(request.groups[0]));
        if (product == null) {
            throw notFound();
        }
        return ok(new JSONObject().put("product", product));
    }

    /** A catalog product, or null. */
    static JSONObject product(int id) throws JSONException {
        if (id < 1 || id > PRODUCTS.length) {
            return null;
        }
        String[] entry = PRODUCTS[id - 1];
        JSONObject images = new JSONObject();
        for (String size : new String[] {"icon", "small", "medium", "large"}) {
            images.put(size, ROOT + "/images/products/" + id + "/" + size + ".png");
        }
        return new JSONObject().put("gender", entry[2]).put("link", "/products/" + id).put("name", entry[1])
                .put("id", entry[0]).put("image_urls", images);
    }

    // ---- Helpers ----

    static Account accountByEmail(String email) {
        for (Account account : ACCOUNTS) {
            if (email != null && account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    static Account accountByFacebook(String facebookToken) {
        for (Account account : ACCOUNTS) {
            if (facebookToken != null && facebookToken.equals(account.facebookToken)) {
                return account;
            }
        }
        return null;
    }

    /** The account of the request's Bearer token; refused with 401 without one. */
    static Account signedIn(StandInServer.Request request) throws Refusal {
        Account account = optionalAccount(request);
        if (account == null) {
            throw new Refusal(401, "invalid_token", "The access token is missing or not valid.");
        }
        return account;
    }

    static Account optionalAccount(StandInServer.Request request) {
        String token = request.bearer();
        return (token == null) ? null : TOKENS.get(token);
    }

    /** The object under key in the request's JSON body; refused with 422 when there is none. */
    static JSONObject body(StandInServer.Request request, String key) throws Refusal {
        try {
            JSONObject object = new JSONObject(request.body).optJSONObject(key);
            if (object != null) {
                return object;
            }
        } catch (JSONException e) {
            // Not JSON: refused below.
        }
        throw new Refusal(422, "invalid_request", "The body is not a JSON object with \"" + key + "\".");
    }

    /** The Accept-Language as a text index: English, Japanese, simplified, traditional Chinese. */
    static int language(StandInServer.Request request) {
        String tag = request.header("Accept-Language");
        tag = (tag == null) ? "" : tag.split(",")[0].trim().toLowerCase().replace('_', '-');
        if (tag.startsWith("ja")) {
            return 1;
        }
        if (tag.startsWith("zh")) {
            return (tag.contains("tw") || tag.contains("hk") || tag.contains("hant")) ? 3 : 2;
        }
        return 0;
    }

    /** A form-encoded body or query. */
    static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : (text == null) ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void mail(String to, String subject, String link) throws JSONException {
        MAILS.add(new JSONObject().put("to", to).put("subject", subject).put("link", link).put("sent_at", now()));
    }

    static String randomCode() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder code = new StringBuilder();
        for (byte b : bytes) {
            code.append(String.format("%02x", b));
        }
        return code.toString();
    }

    static String now() {
        return ZonedDateTime.now().format(MOMENT);
    }

    private static Object orNull(Object value) {
        return (value == null) ? JSONObject.NULL : value;
    }

    static StandInServer.Response ok(JSONObject body) {
        return new StandInServer.Response(200, body.toString());
    }

    static StandInServer.Response error(int status, String code, String message) {
        try {
            return new StandInServer.Response(status, new JSONObject().put("error", code).put("message", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Refusal notFound() {
        return new Refusal(404, "not_found", "There is nothing at this link.");
    }

    /** An OAuth error: error, error_description and, for the Facebook refusals, the account's e-mail. */
    private static Refusal oauthRefusal(int status, String code, String description, String email) throws JSONException {
        JSONObject error = new JSONObject().put("error", code).put("error_description", description);
        if (email != null) {
            error.put("email", email);
        }
        return new Refusal(new StandInServer.Response(status, error.toString()));
    }
}
