package com.dalleria.license;

import android.util.Log;

/** STAND-IN for the licence checker's logger (outside code). */
public final class RSLLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
