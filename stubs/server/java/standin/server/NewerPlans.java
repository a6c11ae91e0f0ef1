/*
 * The newer app's courses and training plans: the earliest race dates of the courses, and a plan
 * built from a plan request (course, race date, target and ability times, runs per week,
 * intensity, long-run day, shift). Plans are kept without texts; render() adds the menu and phase
 * texts in the language of the request that reads them.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class NewerPlans {
    static final List<String> COURSES = Arrays.asList("full", "half", "10km", "5km", "10mi", "5mi");
    private static final double[] DISTANCE = {42195, 21097.5, 10000, 5000, 16093.44, 8046.72};
    /** Weeks a plan needs for a runner who has raced; each beginner level adds STEP weeks. */
    private static final int[] WEEKS = {16, 12, 8, 6, 10, 6};
    private static final int[] STEP = {4, 3, 2, 2, 3, 2};
    private static final int[] TAPER_WEEKS = {3, 2, 1, 1, 2, 1};
    private static final double[] PEAK_KM = {60, 45, 35, 25, 40, 30};
    /** The long run of the peak week: at least LONG_MIN, at most LONG_CAP (metres). */
    private static final int[] LONG_MIN = {26000, 15000, 10000, 6000, 13000, 8000};
    private static final int[] LONG_CAP = {32000, 19000, 14000, 10000, 16000, 12000};
    private static final int[] FAST = {3000, 2000, 1500, 1000, 2000, 1000};

    /** What the runner can do now; the last three are beginner levels 3, 2 and 1. */
    private static final List<String> ABILITIES = Arrays.asList("full", "half", "10km", "5km", "60_minutes", "30_minutes", "20_minutes");
    /** A man's time over a race ability's distance when he doesn't know his own. */
    private static final double[] USUAL_TIME = {15300, 6900, 3120, 1500};
    /** A beginner's 10 km time, for 60, 30 and 20 minutes. */
    private static final double[] BEGINNER_10KM = {3900, 4500, 5100};

    private static final List<String> INTENSITIES = Arrays.asList("mild", "promising", "difficult");
    private static final List<String> DAYS = Arrays.asList("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday");
    /** The run days of a week for 1 to 7 runs, as days after the long run. */
    private static final int[][] WEEK_PATTERN = {{0}, {0, 3}, {0, 2, 4}, {0, 2, 3, 5}, {0, 2, 3, 5, 6}, {0, 2, 3, 4, 5, 6}, {0, 1, 2, 3, 4, 5, 6}};
    private static final double[] LONG_SHARE = {1.0, 0.55, 0.42, 0.35, 0.30, 0.27, 0.24};
    private static final double[] RUNS_VOLUME = {0.5, 0.7, 0.85, 1.0, 1.1, 1.2, 1.25};
    private static final List<String> TERMINATION_REASONS = Arrays.asList("too_easy", "too_busy", "too_hard", "changed_goal", "other");

    // Texts by language: English, Japanese, simplified and traditional Chinese.
    private static final List<String> MENU_CODES = Arrays.asList("E", "L", "T", "F/C", "RACE", "TT", "R");
    private static final String[][][] MENUS = {
        {{"Easy run", "Easy", "Run at a relaxed pace you could talk at."},
         {"Long run", "Long", "Run long at an easy, steady pace to build endurance."},
         {"Tempo run", "Tempo", "Run at a comfortably hard, steady pace."},
         {"Fast and comfortable", "Fast/Comf", "Run the first part fast, then the rest at a comfortable pace."},
         {"Race", "Race", "Race day: run at your race pace."},
         {"Time trial", "Trial", "Run the course distance at your best to see how far you have come."},
         {"Rest", "Rest", ""}},
        {{"イージーラン", "イージー", "会話ができる程度のペースで走りましょう。"},
         {"ロングラン", "ロング", "楽な一定のペースで長く走り、持久力をつけましょう。"},
         {"テンポラン", "テンポ", "ややきつい一定のペースで走りましょう。"},
         {"ファスト＆コンフォータブル", "ファスト/楽", "最初の区間を速く、残りを楽なペースで走りましょう。"},
         {"レース", "レース", "レース当日です。目標のペースで走りましょう。"},
         {"タイムトライアル", "TT", "コースの距離を全力で走り、成果を確かめましょう。"},
         {"休養", "休養", ""}},
        {{"轻松跑", "轻松", "以能够交谈的配速跑步。"},
         {"长距离跑", "长距离", "以轻松稳定的配速跑更长的距离，提高耐力。"},
         {"节奏跑", "节奏", "以略感吃力但稳定的配速跑步。"},
         {"快跑与舒适跑", "快/舒适", "先快速跑完第一段，其余以舒适的配速跑完。"},
         {"比赛", "比赛", "比赛日：以目标配速跑。"},
         {"计时跑", "计时", "全力跑完课程距离，检验训练成果。"},
         {"休息", "休息", ""}},
        {{"輕鬆跑", "輕鬆", "以能夠交談的配速跑步。"},
         {"長距離跑", "長距離", "以輕鬆穩定的配速跑更長的距離，提升耐力。"},
         {"節奏跑", "節奏", "以略感吃力但穩定的配速跑步。"},
         {"快跑與舒適跑", "快/舒適", "先快速跑完第一段，其餘以舒適的配速跑完。"},
         {"比賽", "比賽", "比賽日：以目標配速跑。"},
         {"計時跑", "計時", "全力跑完課程距離，檢驗訓練成果。"},
         {"休息", "休息", ""}}};
    private static final List<String> PHASE_CODES = Arrays.asList("base", "build", "peak", "taper");
    private static final String[][][] PHASES = {
        {{"Base", "Build the habit and your aerobic base with easy running."},
         {"Build", "More distance, and steady harder runs."},
         {"Peak", "The hardest weeks: the longest runs and fast work."},
         {"Taper", "Run less to reach the race fresh."}},
        {{"基礎期", "楽なランニングで習慣と基礎持久力をつくります。"},
         {"強化期", "距離を伸ばし、ややきつい練習を加えます。"},
         {"ピーク期", "最も長いランと速い練習を行う、最も厳しい期間です。"},
         {"調整期", "走る量を減らし、疲れを残さずにレースを迎えます。"}},
        {{"基础期", "通过轻松跑养成习惯并打好有氧基础。"},
         {"强化期", "增加跑量并加入稳定而较难的训练。"},
         {"巅峰期", "最艰苦的几周：最长的跑步和快速训练。"},
         {"减量期", "减少跑量，以充沛的体力迎接比赛。"}},
        {{"基礎期", "透過輕鬆跑養成習慣並打好有氧基礎。"},
         {"強化期", "增加跑量並加入穩定而較難的訓練。"},
         {"巔峰期", "最艱苦的幾週：最長的跑步和快速訓練。"},
         {"減量期", "減少跑量，以充沛的體力迎接比賽。"}}};

    private NewerPlans() {
    }

    /** The courses with the earliest race date of each level for a plan started on today. */
    static JSONArray courses(LocalDate today) throws JSONException {
        JSONArray courses = new JSONArray();
        for (int c = 0; c < COURSES.size(); c++) {
            courses.put(course(c, today));
        }
        return courses;
    }

    static JSONObject course(int c, LocalDate today) throws JSONException {
        JSONObject course = new JSONObject();
        course.put("code", COURSES.get(c));
        course.put("link", "/courses/" + COURSES.get(c));
        course.put("distance_in_meters", DISTANCE[c]);
        for (int level = 1; level <= 4; level++) {
            course.put("min_date_for_beginner_" + level, today.plusWeeks(WEEKS[c] + STEP[c] * (5 - level)).toString());
        }
        course.put("min_date_for_experienced", today.plusWeeks(WEEKS[c]).toString());
        return course;
    }

    /**
     * The plan a request gives when it starts on today, without links or texts. The race day is
     * the last planned run; days without an entry are rest days.
     */
    static JSONObject plan(JSONObject request, LocalDate today) throws Exception {
        int c = COURSES.indexOf(request.optString("course_code"));
        if (c < 0) {
            throw refusal("unknown_course", "The course_code is not a course.");
        }
        String courseLink = text(request, "course_link");
        if (courseLink != null && !courseLink.equals("/courses/" + COURSES.get(c))) {
            throw refusal("unknown_course", "The course_link is not the course of course_code.");
        }
        String reason = text(request, "training_reason");
        if (reason != null && !reason.equals("for_race") && !reason.equals("improve_my_skills")) {
            throw refusal("invalid_training_reason", "The training_reason is for_race or improve_my_skills.");
        }
        LocalDate race = day(text(request, "race_date"));
        if (race == null) {
            throw refusal("invalid_race_date", "The race_date is missing or not a yyyy-MM-dd day.");
        }
        long days = ChronoUnit.DAYS.between(today, race);
        if (days < 1) {
            throw refusal("race_date_passed", "The race date must come after today.");
        }
        if (days > 371) {
            throw refusal("race_date_too_far", "A plan can't be longer than a year.");
        }
        String abilityCode = text(request, "ability");
        int ability = (abilityCode == null) ? 4 : ABILITIES.indexOf(abilityCode);
        if (ability < 0) {
            throw refusal("invalid_ability", "The ability is not known.");
        }
        int runs = integer(request, "runs_per_week", 4);
        if (runs < 1 || runs > 7) {
            throw refusal("invalid_runs_per_week", "The runs_per_week are 1 to 7.");
        }
        String intensityCode = text(request, "intensity");
        int intensity = (intensityCode == null) ? 1 : INTENSITIES.indexOf(intensityCode);
        if (intensity < 0) {
            throw refusal("invalid_intensity", "The intensity is mild, promising or difficult.");
        }
        String longRunDay = text(request, "long_run_day");
        int longDay = (longRunDay == null) ? 0 : DAYS.indexOf(longRunDay);
        if (longDay < 0) {
            throw refusal("invalid_long_run_day", "The long_run_day is a day of the week.");
        }
        int shift = integer(request, "shift", 0);
        if (Math.abs(shift) > 6) {
            throw refusal("invalid_shift", "The shift is -6 to 6 days.");
        }
        int target = integer(request, "target_time_in_seconds", 0);
        int abilityTime = integer(request, "ability_time_in_seconds", 0);
        double distance = DISTANCE[c];
        if (target < 0 || (target > 0 && target < distance * 0.15)) {
            throw refusal("target_time_unreachable", "The target time is faster than anyone runs.");
        }
        double abilityDistance = (ability < 4) ? DISTANCE[COURSES.indexOf(ABILITIES.get(ability))] : 0;
        if (abilityTime < 0 || (abilityTime > 0 && abilityTime < abilityDistance * 0.15)) {
            throw refusal("invalid_ability_time", "The ability time is faster than anyone runs.");
        }
        boolean forRace = !"improve_my_skills".equals(reason) && !request.optBoolean("someday");

        // The race time the runner can do now, then the one the plan's weeks lead to.
        int level = (ability < 4) ? 0 : ability - 2;
        double now;
        if (ability < 4 && abilityTime > 0) {
            now = riegel(abilityTime, abilityDistance, distance);
        } else {
            double tenKm = (ability < 4) ? riegel(USUAL_TIME[ability], abilityDistance, 10000)
                    : BEGINNER_10KM[ability - 4];
            String gender = text(request, "gender");
            tenKm *= "W".equals(gender) ? 1.1 : "M".equals(gender) ? 1.0 : 1.05;
            tenKm *= 1 + 0.006 * Math.max(0, age(request, today) - 35);
            now = riegel(tenKm, 10000, distance);
        }
        double gain = Math.min(0.12, days / 7.0 * (0.003 + 0.0015 * intensity) * (level > 0 ? 1.5 : 1));
        int predicted = (int) Math.round(now * (1 - gain));
        double goal = (target > 0) ? Math.max(target, predicted * 0.95) : predicted;

        // Paces (seconds per km) from the 10 km pace the goal stands for.
        double tenKmPace = riegel(goal, distance, 10000) / 10 * new double[] {1.02, 1.0, 0.99}[intensity];
        JSONArray easy = paces(tenKmPace, 1.20, 1.30);
        JSONArray longRun = paces(tenKmPace, 1.15, 1.25);
        JSONArray tempo = paces(tenKmPace, 1.06);
        JSONArray fastComfortable = paces(tenKmPace, 0.97, 1.00, 1.20, 1.30);

        // Weeks count back from the race: week 0 holds the race and the six days before it.
        int weeks = (int) (days / 7) + 1;
        int taper = Math.max(1, Math.min(TAPER_WEEKS[c], weeks / 4));
        int training = weeks - taper;
        int peak = (training > 0) ? Math.max(1, training / 4) : 0;
        int build = (training - peak) / 2;
        double peakKm = PEAK_KM[c] * new double[] {1.0, 0.95, 0.9, 0.85, 0.8}[level]
                * new double[] {0.85, 1.0, 1.15}[intensity] * RUNS_VOLUME[runs - 1];
        double startKm = peakKm * (level >= 3 ? 0.4 : 0.55);
        int shortest = (level >= 3) ? 2000 : 3000;
        int longWeekday = Math.floorMod(longDay + shift, 7);
        boolean[] runDay = new boolean[7];
        for (int offset : WEEK_PATTERN[runs - 1]) {
            runDay[Math.floorMod(longDay + offset + shift, 7)] = true;
        }

        JSONArray planned = new JSONArray();
        for (int w = weeks - 1; w >= 0; w--) {
            String phase = (w < taper) ? "taper" : (w < taper + peak) ? "peak" : (w < taper + peak + build) ? "build" : "base";
            double km;
            if (w < taper) {
                km = peakKm * (w == 0 ? 0.35 : w == 1 ? 0.6 : 0.75);
            } else {
                int index = weeks - 1 - w;
                km = startKm + (peakKm - startKm) * (training > 1 ? index / (training - 1.0) : 1.0);
                if (index % 4 == 3 && w != taper) {
                    km *= 0.8;
                }
            }
            // The week's run days by date (the day before the race is a rest day), the long run
            // apart.
            List<LocalDate> week = new ArrayList<LocalDate>();
            LocalDate longRunDate = null;
            for (int d = 6; d >= 0; d--) {
                LocalDate date = race.minusDays(7L * w + d);
                int weekday = date.getDayOfWeek().getValue() % 7;
                if (!runDay[weekday] || !date.isBefore(race.minusDays(w == 0 ? 1 : 0))) {
                    continue;
                }
                if (weekday == longWeekday && w > 0) {
                    longRunDate = date;
                } else {
                    week.add(date);
                }
            }
            List<String> quality = new ArrayList<String>();
            if (phase.equals("base") && runs >= 3) {
                quality.add("F/C");
            } else if (phase.equals("build")) {
                quality.add("T");
                if (runs >= 5) {
                    quality.add("F/C");
                }
            } else if (phase.equals("peak")) {
                if (runs >= 4) {
                    quality.addAll(Arrays.asList("T", "F/C"));
                } else {
                    quality.add(runs == 3 && w % 2 == 1 ? "F/C" : "T");
                }
            } else if (phase.equals("taper") && w > 0 && runs >= 3) {
                quality.add("F/C");
            }

            // Each quality run takes the day farthest from the long run and the quality runs
            // placed before it.
            String[] menus = new String[week.size()];
            List<Integer> hardDays = new ArrayList<Integer>();
            hardDays.add(longWeekday);
            for (String menu : quality) {
                int best = -1;
                int bestGap = -1;
                for (int i = 0; i < week.size(); i++) {
                    int gap = 7;
                    for (int hard : hardDays) {
                        gap = Math.min(gap, circular(week.get(i).getDayOfWeek().getValue() % 7, hard));
                    }
                    if (menus[i] == null && gap > bestGap) {
                        best = i;
                        bestGap = gap;
                    }
                }
                if (best >= 0) {
                    menus[best] = menu;
                    hardDays.add(week.get(best).getDayOfWeek().getValue() % 7);
                }
            }

            double longMeters = (longRunDate == null) ? 0
                    : Math.min(LONG_CAP[c], Math.max(km * 1000 * LONG_SHARE[runs - 1], LONG_MIN[c] * km / peakKm));
            double other = week.isEmpty() ? 0 : (km * 1000 - longMeters) / week.size();
            int otherMeters = Math.max(shortest, round500(other));
            if (longRunDate != null && !longRunDate.isBefore(today)) {
                planned.put(plannedRun(longRunDate, "L", phase, longRun, Math.max(otherMeters, round500(longMeters))));
            }
            for (int i = 0; i < week.size(); i++) {
                if (week.get(i).isBefore(today)) {
                    continue;
                }
                String menu = (menus[i] != null) ? menus[i] : "E";
                JSONArray paces = menu.equals("T") ? tempo : menu.equals("F/C") ? fastComfortable : easy;
                int meters = menu.equals("F/C") ? Math.max(otherMeters, FAST[c] + 2000) : otherMeters;
                planned.put(plannedRun(week.get(i), menu, phase, paces, meters));
            }
        }
        int racePace = (int) Math.round((forRace ? goal : predicted) / (distance / 1000));
        planned.put(plannedRun(race, forRace ? "RACE" : "TT", "taper", new JSONArray().put(racePace), distance));

        // By date: each week's long run was put first.
        List<JSONObject> sorted = new ArrayList<JSONObject>();
        for (int i = 0; i < planned.length(); i++) {
            sorted.add(planned.getJSONObject(i));
        }
        sorted.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));

        JSONObject plan = new JSONObject();
        plan.put("course_code", COURSES.get(c));
        plan.put("course_link", "/courses/" + COURSES.get(c));
        plan.put("start_date", today.toString());
        plan.put("event_date", race.toString());
        plan.put("fast_distance_in_meters", FAST[c]);
        plan.put("predicted_time_in_seconds", predicted);
        plan.put("planned_runs", new JSONArray(sorted));
        return plan;
    }

    /** A copy of the plan with the menus and phases its planned runs use, in the language. */
    static JSONObject render(JSONObject plan, int language) throws JSONException {
        JSONObject copy = new JSONObject(plan.toString());
        Set<String> menuCodes = new HashSet<String>();
        Set<String> phaseCodes = new HashSet<String>();
        JSONArray planned = copy.getJSONArray("planned_runs");
        for (int i = 0; i < planned.length(); i++) {
            menuCodes.add(planned.getJSONObject(i).getString("menu_code"));
            phaseCodes.add(planned.getJSONObject(i).getString("phase_code"));
        }
        menuCodes.add("R");
        JSONArray menus = new JSONArray();
        for (String code : MENU_CODES) {
            if (!menuCodes.contains(code)) {
                continue;
            }
            String[] text = MENUS[language][MENU_CODES.indexOf(code)];
            menus.put(new JSONObject().put("code", code).put("name", text[0]).put("short_name", text[1]).put("description", text[2]));
        }
        JSONArray phases = new JSONArray();
        for (String code : PHASE_CODES) {
            if (!phaseCodes.contains(code)) {
                continue;
            }
            String[] text = PHASES[language][PHASE_CODES.indexOf(code)];
            phases.put(new JSONObject().put("code", code).put("name", text[0]).put("description", text[1]));
        }
        copy.put("menus", menus);
        copy.put("phases", phases);
        return copy;
    }

    static boolean isTerminationReason(String reason) {
        return TERMINATION_REASONS.contains(reason);
    }

    private static JSONObject plannedRun(LocalDate date, String menu, String phase, JSONArray paces, double meters) throws JSONException {
        return new JSONObject().put("date", date.toString()).put("menu_code", menu).put("phase_code", phase)
                .put("paces", paces).put("distance_in_meters", meters);
    }

    /** Riegel's estimate of the time over one distance from the time over another. */
    private static double riegel(double time, double from, double to) {
        return time * Math.pow(to / from, 1.06);
    }

    private static JSONArray paces(double base, double... factors) {
        JSONArray paces = new JSONArray();
        for (double factor : factors) {
            paces.put((int) Math.round(base * factor));
        }
        return paces;
    }

    private static int round500(double meters) {
        return (int) Math.round(meters / 500) * 500;
    }

    private static int circular(int weekday, int from) {
        int d = Math.floorMod(weekday - from, 7);
        return Math.min(d, 7 - d);
    }

    private static int age(JSONObject request, LocalDate today) {
        LocalDate birth = day(text(request, "birth_date"));
        return (birth != null) ? (int) ChronoUnit.YEARS.between(birth, today) : request.optInt("age", 30);
    }

    static LocalDate day(String text) {
        try {
            return (text == null) ? null : LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String text(JSONObject json, String key) {
        return (json.has(key) && !json.isNull(key)) ? json.optString(key) : null;
    }

    /** An integer field, or the default when it is missing or null; anything else is refused. */
    static int integer(JSONObject json, String key, int missing) throws NewerApi.Refusal {
        if (!json.has(key) || json.isNull(key)) {
            return missing;
        }
        Object value = json.opt(key);
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) {
            throw refusal("invalid_" + key, "The " + key + " is not an integer.");
        }
        return ((Number) value).intValue();
    }

    private static NewerApi.Refusal refusal(String code, String message) {
        return new NewerApi.Refusal(422, code, message);
    }
}
