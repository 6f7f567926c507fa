package com.m95e.utils;

/**
 * The app's own log: writes to the platform log only while enabled (debug builds).
 */
public class Log {
	/**
	 * Static and checked on every call, so switching it off drops every d and e message.
	 */
	public static boolean enabled = true;

	public static void d(String tag, String msg) {
		if (enabled) android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (enabled) android.util.Log.e(tag, msg);
	}
}
