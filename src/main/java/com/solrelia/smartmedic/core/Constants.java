/*
 * Mutable static settings shared across packages; they start empty or false until code assigns
 * them.
 */
package com.solrelia.smartmedic.core;

public final class Constants {
	public static String site_id = "";
	public static String license_key = "";
	public static String realtimeCheckYN = "";
	public static boolean debug = false;
	public static boolean IS_PRELOAD = false;
}
