package com.solrelia.smartmedic.core;

import android.content.Context;

import com.solrelia.smartmedic.SmartMedicUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * STAND-IN for the native engine's updater. The engine's data is a plain properties file,
 * files/smartmedic.pattern:
 *   version=3             pattern version (numeric)
 *   libVersion=1          engine library version (numeric)
 *   engineVersion=1.0.0
 *   engineDate=2026.12.01
 *   malware.PACKAGE=VIRUS NAME        a flagged package
 *   rooting.PACKAGE=1                 a rooting app
 *   su=/system/xbin/su:/system/bin/su su binaries the deep rooting scan looks for
 */
public class SmartMedicUpdaterImpl implements SmartMedicUpdater {
	private final Properties pattern;

	public SmartMedicUpdaterImpl(Context context) {
		pattern = load(context);
	}

	static File patternFile(Context context) {
		return new File(context.getFilesDir(), "smartmedic.pattern");
	}

	/** @return the pattern data, or null when the engine has none */
	static Properties load(Context context) {
		File f = patternFile(context);
		if (!f.isFile())
			return null;
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			p.load(in);
			return p;
		} catch (IOException e) {
			return null;
		} finally {
			Util.close(in);
		}
	}

	private String get(String key, String def) {
		return pattern == null ? def : pattern.getProperty(key, def);
	}

	public String getVersion() {
		return get("version", "0");
	}

	public String getLibVersion() {
		return get("libVersion", "0");
	}

	public String getPatternVersion() {
		return pattern == null ? null : getVersion();
	}

	public String getEngineVersion() {
		return get("engineVersion", null);
	}

	public String getEngineDate() {
		return get("engineDate", null);
	}
}
