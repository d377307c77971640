/*
 * Writes trace lines to the Android log, tagged with the calling class's simple name. enter and
 * exit mark a method's start and end with > and <. logMessage sends ERROR-level lines to Log.e and
 * any other level to Log.d. logData logs only a byte array's length, or "null".
 */
package com.soltato.jcaos;

import android.util.Log;

/** Trace log of the jcaos classes (off unless enabled). */
public final class Logger {
	public static final int DEBUG = 1;
	public static final int ERROR = 2;
	static boolean enabled = false;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void enter(Class cls, String method) {
		Log.d(cls.getSimpleName(), method + " >");
	}

	public static void exit(Class cls, String method) {
		Log.d(cls.getSimpleName(), method + " <");
	}

	public static void logMessage(int level, Class cls, String method, String label, String msg) {
		if (level == ERROR) {
			Log.e(cls.getSimpleName(), method + " " + label + " " + msg);
		} else {
			Log.d(cls.getSimpleName(), method + " " + label + " " + msg);
		}
	}

	public static void logData(int level, Class cls, String method, String label, byte[] data) {
		logMessage(level, cls, method, label, data == null ? "null" : data.length + " bytes");
	}
}
