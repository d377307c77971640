package com.softsecurity.transkey;

/** STAND-IN for the secure keypad SDK (outside code). */
public final class KeypadView {
	public static String getVersion() {
		return "stand-in 1.0";
	}
}
