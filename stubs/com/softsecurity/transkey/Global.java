package com.softsecurity.transkey;

/** STAND-IN for the secure keypad SDK (outside code): its global switches. */
public final class Global {
	public static int useModule = 0;
	public static boolean debug = false;
}
