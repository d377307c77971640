/*
 * Returns n fresh bytes from a single shared SecureRandom.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.security.SecureRandom;

final class RandomSource
{
	private static final SecureRandom RANDOM = new SecureRandom();

	static byte[] generate(int n)
	{
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
