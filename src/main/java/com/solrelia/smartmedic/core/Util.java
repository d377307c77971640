package com.solrelia.smartmedic.core;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Util {
	public static String getSourceDir(Context context) {
		return context.getApplicationInfo().sourceDir;
	}

	/** Reads key from a properties-style file; a missing file or key reads as version "0". */
	public static String readValue(Context context, String file, String key) {
		File f = new File(file);
		if (!f.isFile())
			return "0";
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			props.load(in);
		} catch (IOException e) {
			return "0";
		} finally {
			close(in);
		}
		return props.getProperty(key, "0");
	}

	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/** The engine can scan when its pattern data is installed. */
	public static boolean isAvailable(Context context, boolean checkFiles) {
		return !checkFiles || new SmartMedicUpdaterImpl(context).getPatternVersion() != null;
	}
}
