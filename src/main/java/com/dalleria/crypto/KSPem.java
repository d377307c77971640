/*
 * Converts between DER bytes and PEM text. encode wraps the Base64 at 64 characters between BEGIN
 * and END lines. decode strips the marker lines and Base64-decodes the rest, turning any failure
 * into one invalid-input error.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import java.util.Base64;

/** PEM text: "-----BEGIN label-----", Base64 in 64-column lines, "-----END label-----". */
public final class KSPem {
	public static String encode(String label, byte[] der) throws RSKSWException {
		if (der == null)
			throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
		return "-----BEGIN " + label + "-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + label + "-----\n";
	}

	public static byte[] decode(String pem) throws RSKSWException {
		try {
			// Removes every dash-delimited marker whose label has only uppercase letters, digits
			// or spaces; the MIME decoder then skips the leftover line breaks.
			String body = pem.replaceAll("-----[A-Z0-9 ]*-----", "");
			return Base64.getMimeDecoder().decode(body.trim());
		} catch (Exception e) {
			throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
		}
	}
}
