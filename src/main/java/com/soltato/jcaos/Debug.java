package com.soltato.jcaos;

import android.util.Log;

/** Debug log of the jcaos exceptions (off unless enabled). */
public final class Debug {
	public static int LEVEL = 1;
	static boolean enabled = false;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void log(int level, Class cls, String shortName, String method, String msg) {
		Log.d(shortName, method + " " + msg);
	}
}
