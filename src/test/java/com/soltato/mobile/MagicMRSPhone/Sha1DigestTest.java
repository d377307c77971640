/*
 * Compares Sha1Digest.hash with the JDK's SHA-1 at lengths around the 64-byte block: 0 is empty
 * input, 55 still fits padding and length in one block while 56 needs a second, and 63, 64 and 65
 * straddle a block edge.
 */
package com.soltato.mobile.MagicMRSPhone;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class Sha1DigestTest {
	@Test
	public void hashMatchesJdkAcrossBlockBoundaries() throws Exception {
		for (int len : new int[] {0, 1, 55, 56, 63, 64, 65, 200}) {
			byte[] data = new byte[len];
			// Adding len into every byte gives each length different content, not just a prefix of
			// a longer input.
			for (int i = 0; i < len; i++) data[i] = (byte) (i * 7 + len);
			assertArrayEquals("len " + len, MessageDigest.getInstance("SHA-1").digest(data), Sha1Digest.hash(data));
		}
	}
}
