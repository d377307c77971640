package com.solrelia.smartmedic.core;

import java.io.File;

/**
 * STAND-IN for the native scan engine's JNI entry (the engine is a native library that is not here).
 * The stand-in engine is the pattern file read by SmartMedicScannerImpl; a library file at the path the
 * loader computes counts as the loaded engine.
 */
public final class SmartMedicJni {
	public static boolean loaded = false;
	/** 0: no su-binary check; otherwise the rooting scan also looks for su binaries */
	public static int checkSUFile = 0;

	public static void load(String path) {
		loaded = new File(path).exists();
	}
}
