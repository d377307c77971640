package com.dalleria.license;

import android.content.Context;

/**
 * STAND-IN for the licence checker (outside code). It always refuses: no licence file is valid,
 * the double check fails and no options are granted.
 */
public final class RSLicenseChecker {
	private static final int LICENSE_CHECK_FAILED = -8010;

	public static RSLicenseChecker getInstance(Context context) {
		return new RSLicenseChecker();
	}

	public int checkLicenseFile(String path) {
		return LICENSE_CHECK_FAILED;
	}

	public boolean doubleCheckLicense() {
		return false;
	}

	public String getSchema_Options() {
		return null;
	}

	public String getLicenseType() {
		return "none";
	}

	public String getExpireDate() {
		return null;
	}
}
