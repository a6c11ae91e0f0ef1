/*
 * The older app's courses and training plans: the course catalog with its earliest event dates,
 * the check of a plan's inputs and the computation of its days (OLDER_API.md, sections 8 and 13).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OlderPlans {
    static final String[] CODES = {"full", "half", "10km", "5km", "10mi", "5mi"};
    static final String[] NAMES = {"Marathon", "Half marathon", "10 km", "5 km", "10 miles", "5 miles"};
    static final int[] METRES = {42195, 21098, 10000, 5000, 16093, 8047};
    static final String[] LEVELS = {"experienced", "beginner_3", "beginner_2", "beginner_1", "beginner_4"};
    static final int[][] WEEKS = {{16, 20, 24, 28, 32}, {12, 14, 16, 18, 20}, {8, 10, 12, 14, 16},
            {6, 8, 10, 12, 14}, {10, 12, 14, 16, 18}, {6, 8, 10, 12, 14}};

    static final String[] PHASES = {"prep", "balanced", "speed", "mileage", "simulation", "tapering"};
    static final String[][] PHASE_TEXTS = {
            {"Preparation", "Easy running to get the body used to regular training."},
            {"Balanced", "Easy and steady runs in balance to build a base."},
            {"Speed", "Faster sessions to raise the running speed."},
            {"Mileage", "Longer runs to build endurance for the distance."},
            {"Simulation", "Runs at race pace to rehearse the event."},
            {"Tapering", "Less running so the body is fresh on race day."}};
    static final String[][] CYCLES = {{"J"}, {"J", "C"}, {"F", "J", "BU"}, {"C", "J", "P"}, {"RP", "J", "P"}, {"J", "RP"}};

    /** Menu code, name, description, share of the course distance. */
    static final Object[][] MENUS = {
            {"R", "Rest", "No running today: let the body recover.", 0.0},
            {"J", "Jog", "An easy run at a pace that allows talking.", 0.25},
            {"C", "Continuous run", "A steady run without stopping at a comfortable pace.", 0.35},
            {"BU", "Build-up run", "A run that starts easy and speeds up to race pace.", 0.30},
            {"F", "Fartlek", "A run mixing fast stretches with easy jogging.", 0.25},
            {"P", "Pace run", "A run a little slower than race pace.", 0.30},
            {"RP", "Race-pace run", "A long run at the pace planned for the race.", 0.40},
            {"E", "Race day", "The event: run it at race pace.", 1.0}};

    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    private OlderPlans() {
    }

    static int course(String code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /** The courses document (section 8): dates are today plus the level's weeks. */
    static JSONObject courses(LocalDate today) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < CODES.length; i++) {
            JSONObject dates = new JSONObject();
            for (int l = 0; l < LEVELS.length; l++) {
                dates.put(LEVELS[l], today.plusWeeks(WEEKS[i][l]).toString());
            }
            list.put(new JSONObject().put("code", CODES[i]).put("link", "/courses/" + CODES[i]).put("name", NAMES[i])
                    .put("distance_in_meters", METRES[i]).put("minimum_event_dates", dates));
        }
        return new JSONObject().put("courses", list);
    }

    /** A yyyy-MM-dd date, padded or not; null when it isn't one. */
    static LocalDate date(String text) {
        Matcher m = text == null ? null : DATE.matcher(text.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        try {
            return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } catch (DateTimeException e) {
            return null;
        }
    }

    /**
     * A plan's inputs (section 13.2): the given values (an empty string counts as absent) over the
     * previous plan's, checked and normalised. Keys: course, event_date, experience,
     * performance_time, gender, age, days, training_intensity, slide, distance_units.
     */
    static Map<String, String> inputs(Map<String, String> given, Map<String, String> previous, LocalDate today) throws OlderApi.Fail {
        Map<String, String> in = new LinkedHashMap<String, String>();
        String course = value(given, "course_link", previous, "course");
        if (course == null) {
            throw invalid("course_link is missing.");
        }
        course = course.replaceFirst("/+$", "");
        course = course.substring(course.lastIndexOf('/') + 1);
        if (course(course) < 0) {
            throw invalid("course_link names no course.");
        }
        in.put("course", course);
        String event = value(given, "event_date", previous, "event_date");
        // No date yet: the earliest date the course allows any runner (beginner_1)
        LocalDate eventDate = event == null ? today.plusWeeks(WEEKS[course(course)][3]) : date(event);
        if (eventDate == null) {
            throw invalid("event_date is not a date (yyyy-MM-dd).");
        }
        if (eventDate.isBefore(today)) {
            throw invalid("event_date is in the past.");
        }
        in.put("event_date", eventDate.toString());
        in.put("experience", value(given, "experience", previous, "experience"));
        in.put("performance_time", integer(value(given, "performance_time", previous, "performance_time"), "performance_time"));
        in.put("gender", value(given, "gender", null, null));
        in.put("age", integer(value(given, "age", null, null), "age"));
        String days = value(given, "days", previous, "days");
        days = days == null ? "3" : days;
        if (!days.matches("[234]")) {
            throw invalid("days must be 2, 3 or 4.");
        }
        in.put("days", days);
        String intensity = value(given, "training_intensity", previous, "training_intensity");
        intensity = intensity == null ? "promising" : intensity;
        if (!intensity.matches("mild|promising|difficult")) {
            throw invalid("training_intensity must be mild, promising or difficult.");
        }
        in.put("training_intensity", intensity);
        String slide = integer(value(given, "slide", null, null), "slide");
        in.put("slide", slide == null ? "0" : slide);
        String units = value(given, "distance_units", null, null);
        in.put("distance_units", units == null ? "km" : units);
        return in;
    }

    private static String value(Map<String, String> given, String key, Map<String, String> previous, String previousKey) {
        String value = given.get(key);
        if (value == null || value.trim().isEmpty()) {
            value = previous == null || previousKey == null ? null : previous.get(previousKey);
        }
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String integer(String value, String name) throws OlderApi.Fail {
        if (value == null) {
            return null;
        }
        try {
            return String.valueOf(Long.parseLong(value.replaceFirst("\\.0+$", "")));
        } catch (NumberFormatException e) {
            throw new OlderApi.Fail(400, "invalid_request", name + " is not a whole number.");
        }
    }

    private static OlderApi.Fail invalid(String description) {
        return new OlderApi.Fail(422, "invalid_plan", description);
    }

    /** The plan document without links (section 13.1), computed from checked inputs (13.3). */
    static JSONObject compute(Map<String, String> in, LocalDate today) throws Exception {
        int course = course(in.get("course"));
        int length = METRES[course];
        LocalDate event = LocalDate.parse(in.get("event_date"));
        int n = (int) ChronoUnit.DAYS.between(today, event) + 1;

        // Run weekdays, 0 = Monday: Tuesday, Saturday (+ Thursday for 3, + Sunday for 4), slid
        int[] base = in.get("days").equals("2") ? new int[] {1, 5} : in.get("days").equals("3") ? new int[] {1, 3, 5} : new int[] {1, 3, 5, 6};
        boolean[] runDay = new boolean[7];
        for (int day : base) {
            runDay[Math.floorMod(day + Integer.parseInt(in.get("slide")), 7)] = true;
        }

        long pace;
        String time = in.get("performance_time");
        String experience = in.get("experience") == null ? "" : in.get("experience");
        if (time != null && Long.parseLong(time) > 0) {
            pace = Math.round(Long.parseLong(time) / (length / 1000.0));
        } else {
            pace = experience.startsWith("perf_") ? 330 : experience.equals("beginner_3") ? 390
                    : experience.equals("beginner_2") ? 420 : experience.equals("beginner_1") ? 480 : 360;
        }
        String intensity = in.get("training_intensity");
        pace += intensity.equals("mild") ? 15 : intensity.equals("difficult") ? -15 : 0;

        JSONObject menus = new JSONObject();
        JSONObject phases = new JSONObject();
        JSONArray days = new JSONArray();
        int[] runsInPhase = new int[PHASES.length];
        for (int i = 0; i < n; i++) {
            LocalDate date = today.plusDays(i);
            int phase = (int) ((long) i * PHASES.length / n);
            String menu = "R";
            if (i == n - 1) {
                menu = "E";
            } else if (runDay[date.getDayOfWeek().getValue() - 1]) {
                menu = CYCLES[phase][runsInPhase[phase]++ % CYCLES[phase].length];
            }
            Object[] texts = menu(menu);
            long distance = menu.equals("R") ? 0 : menu.equals("E") ? length
                    : Math.max(2000, Math.round(length * (Double) texts[3] / 100.0) * 100);
            days.put(new JSONObject().put("date", date.toString()).put("original_date", date.toString())
                    .put("menu_code", menu).put("phase_code", PHASES[phase]).put("distance_in_meters", distance)
                    .put("paces", paces(menu, pace)));
            if (!menus.has(menu)) {
                menus.put(menu, new JSONObject().put("name", texts[1]).put("short_name", texts[1]).put("description", texts[2]));
            }
            if (!phases.has(PHASES[phase])) {
                phases.put(PHASES[phase], new JSONObject().put("name", PHASE_TEXTS[phase][0]).put("description", PHASE_TEXTS[phase][1]));
            }
        }
        return new JSONObject().put("course_code", CODES[course]).put("course_link", "/courses/" + CODES[course])
                .put("event_date", event.toString()).put("start_date", today.toString()).put("days", in.get("days"))
                .put("training_intensity", intensity).put("distance_units", in.get("distance_units"))
                .put("predicted_time_in_seconds", Math.round(pace * (double) length / 1000.0)).put("fast_distance", 0)
                .put("cancelled", false).put("menus", menus).put("phases", phases).put("planned_runs", days);
    }

    private static Object[] menu(String code) {
        for (Object[] menu : MENUS) {
            if (menu[0].equals(code)) {
                return menu;
            }
        }
        throw new IllegalArgumentException(code);
    }

    private static JSONArray paces(String menu, long p) {
        long[] paces;
        switch (menu) {
            case "E":
            case "RP":
                paces = new long[] {p};
                break;
            case "J":
                paces = new long[] {p + 60, p + 90};
                break;
            case "C":
                paces = new long[] {p + 40, p + 60};
                break;
            case "P":
                paces = new long[] {p + 15, p + 25};
                break;
            case "F":
                paces = new long[] {p - 10, p + 60};
                break;
            case "BU":
                paces = new long[] {p + 60, p + 30, p + 10, p};
                break;
            default:
                paces = new long[0];
        }
        JSONArray list = new JSONArray();
        for (long pace : paces) {
            list.put(pace);
        }
        return list;
    }
}
