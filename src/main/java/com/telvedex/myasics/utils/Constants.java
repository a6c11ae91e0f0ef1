/*
 * Compile-time constants for the phone app: four pace bounds that mark the ends of the pace scale
 * and split paces into three bands, and store links in app and web form.
 */
package com.telvedex.myasics.utils;

/**
 * Fixed values of the phone app: pace bounds and store links.
 */
public class Constants {

	/*
	 * Pace bounds in seconds per kilometre. A lower value is a faster pace. Paces under
	 * PACE_MEDIUM_MAX are fast, paces under PACE_SLOW_MAX medium, the rest slow; PACE_SLOWEST and
	 * PACE_FASTEST are the ends of the pace scale (0 and 100 percent).
	 */
	public static final int PACE_SLOWEST = 600;
	/**
	 * With these values, 300 s/km is fast, 360 is medium and 450 is slow.
	 */
	public static final int PACE_SLOW_MAX = 420;
	public static final int PACE_MEDIUM_MAX = 330;
	public static final int PACE_FASTEST = 180;

	/*
	 * Store links of the app: the store app's link first, the web page when no store app is
	 * installed.
	 */
	public static final String ASICS_PLAY_URL = "market://details?id=com.telvedex.myasics";
	/**
	 * Both links name the same package; only the scheme and host differ.
	 */
	public static final String ASICS_PLAY_WEB_URL = "https://play.google.com/store/apps/details?id=com.telvedex.myasics";

	/*
	 * Store link starts; the package name is appended.
	 */
	public static final String URL_PRODUCTLINK_ANDROID_APPEND_START = "market://details?id=";
	/**
	 * Appending com.telvedex.myasics to these two prefixes gives the two full links above.
	 */
	public static final String URL_PRODUCTLINK_WEBSITE_APPEND_START = "https://play.google.com/store/apps/details?id=";
}
