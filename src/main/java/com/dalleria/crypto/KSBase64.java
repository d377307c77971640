package com.dalleria.crypto;

import java.util.Base64;

public final class KSBase64 {
	public static byte[] encode(byte[] in) {
		return Base64.getEncoder().encode(in);
	}

	/** @return the decoded bytes, or null when the text is not Base64 */
	public static byte[] decode(String in) {
		try {
			return Base64.getMimeDecoder().decode(in);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
