package com.soltato.jcaos;

/** STAND-IN for the crypto module's self-check (outside code): it lets the code run. */
public final class ModuleCheck {
	public static void verify() {
	}
}
