/*
 * Compares two byte arrays by content through java.util.Arrays.equals.
 */
package com.soltato.jcaos.util;

public final class ByteUtil {
	public static boolean equals(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}
}
