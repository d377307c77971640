/*
 * A JCE provider named JCAOS that answers lookups from a private Bouncy Castle instance.
 * getService rewrites the padding name and asks Bouncy Castle. It wraps the result so it reports
 * this provider and the requested name but still creates Bouncy Castle's objects.
 */
package com.soltato;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The "JCAOS" JCE provider: hands each request on to Bouncy Castle's implementation of the same name
 * ("RSA/ECB/PKCSV1_5Padding" is RSA with PKCS#1 v1.5 padding).
 */
public final class JCAOSProvider extends Provider {
	public static final String NAME = "JCAOS";
	private static final Provider BC = new BouncyCastleProvider();

	public JCAOSProvider() {
		super(NAME, "1.0", "JCAOS provider over Bouncy Castle");
	}

	/**
	 * Adds the provider once, at the lowest priority; synchronized so two threads cannot both pass
	 * the null check.
	 */
	public static synchronized void installProvider() {
		if (Security.getProvider(NAME) == null) {
			Security.addProvider(new JCAOSProvider());
		}
	}

	@Override
	public synchronized Service getService(String type, String algorithm) {
		// For example, RSA/ECB/PKCSV1_5Padding becomes RSA/ECB/PKCS1Padding; other names pass
		// through unchanged.
		String name = algorithm.replace("PKCSV1_5Padding", "PKCS1Padding");
		final Service s = BC.getService(type, name);
		if (s == null) {
			return null;
		}
		// No aliases or attributes are copied, so the wrapper answers only to the requested name.
		return new Service(this, type, algorithm, s.getClassName(), null, null) {
			@Override
			public Object newInstance(Object param) throws java.security.NoSuchAlgorithmException {
				return s.newInstance(param);
			}

			@Override
			public boolean supportsParameter(Object param) {
				return s.supportsParameter(param);
			}
		};
	}
}
