/*
 * Writes debug log lines only while Constants.debug is true; log behaves exactly like d.
 */
package com.solrelia.smartmedic;

import android.util.Log;

import com.solrelia.smartmedic.core.Constants;

public final class VLog {
	public static void d(String tag, String msg) {
		if (Constants.debug)
			Log.d(tag, msg);
	}

	public static void log(String tag, String msg) {
		d(tag, msg);
	}
}
