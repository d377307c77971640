package com.soltato.jcaos;

import com.soltato.JCAOSProvider;

/**
 * The JCE provider that serves an algorithm: the "JCAOS" provider, installed on first use.
 */
public final class Environment {
	public static String getJCEProvider(String algorithm) {
		JCAOSProvider.installProvider();
		return JCAOSProvider.NAME;
	}
}
