package com.dalleria.crypto;

import java.math.BigInteger;

/**
 * PKCS#1 integer conversions: octet string to words (least significant word first) and back.
 */
public final class KSPkcs1 {
	public static int[] OS2IP(byte[] os) {
		return toWords(new BigInteger(1, os));
	}

	/** @return x as a big-endian octet string of len bytes */
	public static byte[] I2OSP(int[] x, int len) {
		return I2OSP(toBig(x, x.length), len);
	}

	static byte[] I2OSP(BigInteger x, int len) {
		byte[] v = x.toByteArray();
		byte[] out = new byte[len];
		int n = Math.min(len, v.length);
		System.arraycopy(v, v.length - n, out, len - n, n);
		return out;
	}

	static BigInteger toBig(int[] w, int len) {
		BigInteger v = BigInteger.ZERO;
		for (int i = len - 1; i >= 0; i--)
			v = v.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xffffffffL));
		return v;
	}

	static int[] toWords(BigInteger v) {
		int[] w = new int[Math.max(1, (v.bitLength() + 31) / 32)];
		for (int i = 0; i < w.length; i++)
			w[i] = v.shiftRight(32 * i).intValue();
		return w;
	}
}
