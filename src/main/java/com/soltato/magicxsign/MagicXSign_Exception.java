package com.soltato.magicxsign;

import android.util.Log;

/**
 * Error of the MagicXSign API (2004: wrong password), and its trace log:
 * phase 1 enter / 2 message / 3 leave, level 101 info / 201 warning / 301 error.
 */
public class MagicXSign_Exception extends Exception {
	private static final long serialVersionUID = 1L;
	static boolean traceEnabled = false;
	private final int errorCode;

	public MagicXSign_Exception(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}

	public static void trace(String tag, String msg, int phase, int level) {
		if (level >= 301) {
			Log.e(tag, msg);
		} else if (traceEnabled) {
			Log.d(tag, (phase == 1 ? "> " : phase == 3 ? "< " : "") + msg);
		}
	}

	public static void trace(String tag, int errorCode, String msg, int phase, int level) {
		trace(tag, "[" + errorCode + "] " + msg, phase, level);
	}
}
