package com.solrelia.smartmedic.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.solrelia.smartmedic.SmartMedicScanner;

import java.io.File;
import java.util.Properties;

/**
 * STAND-IN for the native scan engine. Verdicts come from the pattern file (see SmartMedicUpdaterImpl).
 * Rooting verdicts: ROOTING_NONE, ROOTING_APP (extraData[0] = the rooting app's package), ROOTING_SU.
 */
public class SmartMedicScannerImpl implements SmartMedicScanner {
	public static final String ROOTING_NONE = "0";
	public static final String ROOTING_APP = "1";
	public static final String ROOTING_SU = "2";

	private final Context context;

	public SmartMedicScannerImpl(Context context) {
		this.context = context;
	}

	public String scan(String packageName) {
		Properties p = SmartMedicUpdaterImpl.load(context);
		return p == null ? null : p.getProperty("malware." + packageName);
	}

	public String scan(boolean deepScan) {
		return scan(deepScan, new String[2]);
	}

	public String scan(boolean deepScan, String[] extraData) {
		Properties p = SmartMedicUpdaterImpl.load(context);
		if (p == null)
			return ROOTING_NONE;
		if (deepScan && SmartMedicJni.checkSUFile != 0) {
			for (String su : p.getProperty("su", "").split(":")) {
				if (su.length() > 0 && new File(su).exists()) {
					extraData[0] = su;
					return ROOTING_SU;
				}
			}
		}
		PackageManager pm = context.getPackageManager();
		for (String key : p.stringPropertyNames()) {
			if (!key.startsWith("rooting."))
				continue;
			String pkg = key.substring("rooting.".length());
			try {
				pm.getPackageInfo(pkg, 0);
				extraData[0] = pkg;
				return ROOTING_APP;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return ROOTING_NONE;
	}

	public void setFallbackMode(boolean fallback) {
	}
}
