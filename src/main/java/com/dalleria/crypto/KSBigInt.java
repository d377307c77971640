package com.dalleria.crypto;

import java.math.BigInteger;

/**
 * Multi-word unsigned integer arithmetic (least significant 32-bit word first) for the PKCS#12 KDF.
 * The static decode* / get methods are hidden-string decoders that hand on to KSHmacSha.decodeString.
 */
public final class KSBigInt {
	public int[] result;

	/** result = a + b; returns non-zero on success */
	public int add(int[] a, int aLen, int[] b, int bLen) {
		result = KSPkcs1.toWords(KSPkcs1.toBig(a, aLen).add(KSPkcs1.toBig(b, bLen)));
		return 1;
	}

	/** @return x + 1 */
	public int[] increments(int[] x) {
		return KSPkcs1.toWords(KSPkcs1.toBig(x, x.length).add(BigInteger.ONE));
	}

	/** @return the number of significant bytes of the first len words of x */
	public static int getByteLength(int[] x, int len) {
		return (KSPkcs1.toBig(x, len).bitLength() + 7) / 8;
	}

	public static String decode(String s) {
		return KSHmacSha.decodeString(s);
	}

	public static String decodeString(String s) {
		return KSHmacSha.decodeString(s);
	}

	public static String decodeText(String s) {
		return KSHmacSha.decodeString(s);
	}

	public static String get(String s) {
		return KSHmacSha.decodeString(s);
	}
}
