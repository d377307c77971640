package com.solrelia.smartmedic;

import android.content.Context;

import com.solrelia.smartmedic.core.SmartMedicUpdaterImpl;

/**
 * STAND-IN for the native engine's integrity check: the installed engine data must be there and
 * carry the version the loader expects.
 */
final class CheckIntegrity {
	static boolean verify(Context context, String version, boolean legacy) {
		String installed = new SmartMedicUpdaterImpl(context).getPatternVersion();
		return installed != null && installed.equals(version);
	}
}
