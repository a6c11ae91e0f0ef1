/*
 * Holds app-wide keys and codes: a local broadcast action, notification ids, request and check
 * codes, intent and preference keys, path strings and user-facing text. Only the broadcast action,
 * the three notification ids and ACTION_DISMISS are final. The other fields are static but can be
 * reassigned at runtime, and every class that reads them sees the change.
 */
package com.telvedex.myasics.common;

public class Constants {

    /**
     * The action string that each page fragment filters on to redraw itself from the shared model.
     * Senders and receivers must use this same value.
     */
    public final static String kNotification_wearDataModelUpdated = "kNotification_wearDataModelUpdated";

    public final static int GOAL_NOTIFICATION_ID = 212;
    public final static int PACE_NOTIFICATION_ID = 211;
    public final static int PLAN_NOTIFICATION_ID = 213;

    /**
     * These static, non-final flags hold one process-wide value. The values given here apply only
     * until some code assigns new ones.
     */
    public static boolean HAVE_PLAN = true;
    public static boolean LOGIN = true;

    public static int CODE_REQUEST_PLAN_WEEK = 1;
    public static int CODE_REQUEST_RUN_SCREEN = 2;
    public static int CODE_REQUEST_RUN_RECORD = 3;
    public static int CODE_CHECK_START_RUN_SCREEN = 4;
    public static int CODE_CHECK_OPEN_HOME_FRAGMENT = 5;

    public static String KEY_OPEN_HOME_FRAGMENTS = "key_code_check_open_home_fragment";

    public static int CODE_OPEN_PLAN_FRAGMENT_HOME = 0;
    public static int CODE_OPEN_MAP_FRAGMENT_HOME = 1;

    public static String ACTION_NEW_LOCATION = "new_location";
    public static String EXTRA_LOCATION = "extra_location";

    public static String START_TIME = "start time";
    public static String ACTION_GET_TIMER = "get time";
    public static int TIMER_START = 1;
    public static int TIMER_STOP = 2;
    public static int TIMER_RESET = 3;

    public static String INIT_TIME = "init time";

    public static int DISTANCE_PROCESS_NUMBER = 5;

    public static String IS_RUNNING = "IS_RUNNING";

    /**
     * This text is kept in code rather than in string resources, so the resource system does not
     * localize it.
     */
    public static String SIGN_UP_NOTI = "Sign up or log in with the MY ASICS app on your phone to track run on your watch";
    public static String SIGN_UP_NOTI_TITLE = "Get Started";

    /**
     * One process-wide value that starts as false when the class loads and keeps any value
     * assigned later.
     */
    public static boolean IS_PAUSE_CLICKED = false;

    public static String KEY_RUNNING_TIMER = "KEY_RUNNING_TIMER";

    public static final String ACTION_DISMISS = "com.telvedex.myasics.DISMISS";

    public static String PATH_NOTIFICATION = "/abcdefgh";

    public static String PATH_PLAN_JSON = "/plan_json";

    public static String PATH_LOGIN_STATE = "/login_state";
    public static String kLoginState_Loggedin = "Loggedin";
    public static String kLoginState_Loggedout = "Loggedout";

    /**
     * These are key names, each equal to its own field name. They are not the title, message or
     * icon themselves.
     */
    public static String PACE_NOTIFICATION_TITLE = "PACE_NOTIFICATION_TITLE";
    public static String PACE_NOTIFICATION_MESSAGE = "PACE_NOTIFICATION_MESSAGE";
    public static String PACE_NOTIFICATION_ICON_ID = "PACE_NOTIFICATION_ICON_ID";
}
