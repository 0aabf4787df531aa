/*
 * Static wrappers: each level passes tag and message unchanged to the matching android.util.Log
 * call, and the three-argument error also passes the throwable so its stack trace is logged.
 */
package com.dx.util;

import android.util.Log;

/**
 * The project's log calls, handed on to android.util.Log.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
