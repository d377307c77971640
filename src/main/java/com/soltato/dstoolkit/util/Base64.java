/*
 * Instance wrapper over Android's Base64, encoding without line breaks.
 */
package com.soltato.dstoolkit.util;

public class Base64 {
	public String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
	}
}
