/*
 * Fills a new array of the requested length from one SecureRandom shared by all instances.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import java.security.SecureRandom;

public final class KSRand {
	private static final SecureRandom RANDOM = new SecureRandom();

	public byte[] getRand(int len) throws RSKSWException {
		byte[] r = new byte[len];
		RANDOM.nextBytes(r);
		return r;
	}
}
